/*
 * Wraps one servlet request/response pair for a Handler. The constructor reads the whole request
 * body into memory, so it can be returned as bytes, UTF-8 text or parsed JSON any number of times.
 * Parameters are read straight from the request. Replies go out through sendJSONMessage, which
 * writes a 200 JSON response with fixed headers. Construction throws IllegalStateException when
 * the body is too large, cut short or unreadable.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonStructure;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Conversation {
	private HttpServletRequest request;
	private HttpServletResponse response;
	/**
	 * Stays null when there is no Content-Length header or its value is zero, and the body getters
	 * then return null.
	 */
	private byte[] requestBody;
	
	Conversation(HttpServletRequest request,HttpServletResponse response) {
		this.request = request;
		this.response = response;
		// init requestbody
		if (request.getHeader("Content-Length")!=null) {
			long contentLength = Long.parseLong(request.getHeader("Content-Length"));
			if (contentLength>0) {
				int bodySizeLimit = 25000000;
				// Bodies of 25,000,000 bytes or more are refused. Because this bound is below
				// Integer.MAX_VALUE, the int cast below cannot overflow.
				if (contentLength >= bodySizeLimit) {
					throw new IllegalStateException("Messagebody limit exceeded (limit: "+bodySizeLimit+" bytes)!");
				}
				requestBody = new byte[(int)contentLength];
				try {
					// a single read may return only part of the body, so keep reading until full or end of stream
					InputStream in = request.getInputStream();
					int readBytes = 0;
					int n;
					// The loop ends early when read returns -1 at end of stream. For example, a
					// Content-Length of 100 with only 60 bytes sent leaves readBytes at 60, and
					// the check below throws.
					while (readBytes<requestBody.length && (n = in.read(requestBody,readBytes,requestBody.length-readBytes))>0) {
						readBytes += n;
					}
					if (readBytes!=contentLength) {
						throw new IllegalStateException("Cannot read messagebody completely, length: "+contentLength+", read: "+readBytes+"!");
					}
				} catch (IOException ioe) {
					// I/O failures are rethrown unchecked, keeping only the message.
					throw new IllegalStateException(ioe.getMessage());
				}
			}
		}
	}
	
	public String getRequestedURI() {
		return request.getRequestURI();
	}
	
	public String getParameter(String param) {
		return request.getParameter(param);
	}
	
	public List<String> getParameterValues(String param) {
		String[] values = request.getParameterValues(param);
		// An absent parameter gives an empty list rather than null. The list is fixed-size because
		// it is backed by the array.
		return Arrays.asList(values!=null ? values : new String[0]);
	}
	
	public String getRequestBodyAsString() {
		return requestBody!=null ? new String(requestBody,StandardCharsets.UTF_8) : null;
	}
	
	public byte[] getRequestBodyAsBytes() {
		// Returns the internal array itself, so a caller's changes show up in later string and
		// JSON reads.
		return requestBody;
	}
	
	public JsonStructure getRequestBodyAsJSON() throws JsonException {
		// Parses again on every call. Malformed JSON surfaces as JsonException.
		return requestBody!=null ? Json.createReader(new ByteArrayInputStream(requestBody)).read() : null;
	}

	public void sendJSONMessage(String JSON) {
		if (JSON==null) {
			throw new IllegalArgumentException("JSON message cannot be null!");
		} else {
			try {
				// Content-Length comes from the UTF-8 byte count, not the string length. For
				// example, "é" is one char but two bytes.
				byte[] body = JSON.getBytes(StandardCharsets.UTF_8);
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("application/json");
				response.setContentLength(body.length);
				response.setDateHeader("Date",new Date().getTime());
				response.addHeader("Server","EIJ-B JSONFileServer 2.0");
				// Lets pages from any origin read the response.
				response.addHeader("Access-Control-Allow-Origin","*");
				response.addHeader("Cache-Control","no-cache");
				response.getOutputStream().write(body);
			} catch (IOException ioe) {
				throw new IllegalStateException(ioe.getMessage());
			}
		}
	}
}
