/*
 * Routes each request whose exact request URI has a registered Handler to that Handler, wrapping
 * the request and response in a new Conversation. Requests with no match are left unhandled, so
 * the next handler in the Jetty chain can serve them.
 */
package server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class AjaxHandler extends AbstractHandler {
	/**
	 * Keyed by the exact request URI, which does not include the query string. Each URI has one
	 * listener.
	 */
	private Map<String,Handler> handlers = new HashMap<String,Handler>();

	@Override
	public void handle(String target,Request baseRequest,HttpServletRequest request,HttpServletResponse response) throws IOException,ServletException {
		if (handlers.containsKey(request.getRequestURI())) {
			Handler listener = handlers.get(request.getRequestURI());
			listener.handle(new Conversation(request,response));
			// Marking the request handled stops Jetty from passing it on to later handlers.
			baseRequest.setHandled(true);
		}
	}
	
	public void registerHandler(String URI,Handler listener) {
		// A second registration for the same URI throws instead of replacing the earlier listener.
		if (handlers.containsKey(URI)) {
			throw new IllegalArgumentException("URI is al geregistreerd!");
		} else {
			handlers.put(URI,listener);
		}
	}
}
