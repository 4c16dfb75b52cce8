/*
 * Starts one JSONFileServer on a free loopback port with three handlers, then checks file serving,
 * routing, request parsing and JSON replies by writing raw HTTP over sockets. The folder, port and
 * server are built once in start and shared by every test. The /ajax handler stores what it read
 * in seen, which readsRequest inspects after each request. Console output from start is captured
 * so the startup message can be checked later.
 */
package server;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs one server on a free loopback port and talks raw HTTP to it.
 */
public class JSONFileServerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File www;
	private static int port;
	private static JSONFileServer server;
	private static String printed;
	/**
	 * The handler writes this on a server thread and the test thread reads it, hence volatile.
	 */
	private static volatile List<Object> seen;
	private static final String REPLY = "{\"naam\":\"café ☕\"}";

	@BeforeClass
	public static void start() throws Exception {
		www = folder.newFolder("www");
		Files.write(new File(www,"index.html").toPath(),"<h1>home</h1>".getBytes());
		Files.write(new File(www,"ajax").toPath(),"file".getBytes());
		new File(www,"sub").mkdir();
		Files.write(new File(www,"sub/a.txt").toPath(),"text".getBytes());
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// server can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new JSONFileServer(www,port);
		server.registerHandler("/ajax",c -> {
			seen = Arrays.asList(c.getRequestedURI(),c.getParameter("p"),c.getParameterValues("v"),c.getRequestBodyAsString(),c.getRequestBodyAsBytes(),c.getRequestBodyAsJSON());
			c.sendJSONMessage("{}");
		});
		server.registerHandler("/reply",c -> c.sendJSONMessage(REPLY));
		server.registerHandler("/null",c -> c.sendJSONMessage(null));
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Standard output is swapped only around start, and finally restores it even if start
		// throws.
		System.setOut(new PrintStream(buffer));
		try {
			server.start();
		} finally {
			System.setOut(out);
		}
		printed = buffer.toString();
	}

	/** Sends a raw request and returns the whole response, one char a byte. */
	private static String send(String request) throws Exception {
		try (Socket socket = new Socket("localhost",port)) {
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			// Half-closing tells the server no more bytes follow; the loop below then reads until
			// the server closes its side.
			socket.shutdownOutput();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			int b;
			while ((b = in.read())!=-1) {
				response.write(b);
			}
			// ISO-8859-1 maps each byte to exactly one char, so the string's length equals the
			// byte count.
			return new String(response.toByteArray(),StandardCharsets.ISO_8859_1);
		}
	}

	private static String get(String path) throws Exception {
		return send("GET "+path+" HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
	}

	private static String post(String path,String body) throws Exception {
		// Content-Length counts UTF-8 bytes, not chars: é in a body takes two bytes.
		return send("POST "+path+" HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Type: application/json\r\nContent-Length: "+body.getBytes(StandardCharsets.UTF_8).length+"\r\n\r\n"+body);
	}

	@Test
	public void servesFiles() throws Exception {
		assertTrue(get("/sub/a.txt").endsWith("\r\n\r\ntext"));
		String home = get("/");
		// The root may answer with a redirect; the path after scheme and host in Location is
		// fetched instead.
		if (home.startsWith("HTTP/1.1 302")) {
			home = get(home.split("Location: http://[^/]*")[1].split("\r\n")[0]);
		}
		assertTrue(home.endsWith("<h1>home</h1>"));
		assertTrue(get("/sub/").contains("a.txt"));
		assertTrue(get("/none").startsWith("HTTP/1.1 404"));
	}

	@Test
	public void refusesBadFolder() {
		// A null folder, a missing path and a plain file must each be refused.
		for (File wwwhome : new File[]{null,new File(www,"none"),new File(www,"ajax")}) {
			try {
				new JSONFileServer(wwwhome,port);
				fail("accepted "+wwwhome);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test(expected = RuntimeException.class)
	public void startsOnPortAndRefusesUsedPort() {
		assertEquals("Server started on http://localhost:"+port+"/",printed.trim());
		// The shared server still holds this port, so a second start must throw.
		new JSONFileServer(www,port).start();
	}

	@Test
	public void routesExactURIOnly() throws Exception {
		assertTrue(get("/ajax?v=1").endsWith("\r\n\r\n{}"));
		assertTrue(get("/ajax2").startsWith("HTTP/1.1 404"));
		try {
			// Registering the same URI twice must be refused.
			server.registerHandler("/ajax",c -> {});
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void readsRequest() throws Exception {
		post("/ajax?p=1&v=a&v=b","{\"k\":\"é\"}");
		assertEquals(Arrays.asList("/ajax","1",Arrays.asList("a","b"),"{\"k\":\"é\"}"),seen.subList(0,4));
		assertArrayEquals("{\"k\":\"é\"}".getBytes(StandardCharsets.UTF_8),(byte[])seen.get(4));
		assertEquals("{\"k\":\"é\"}",seen.get(5).toString());
		post("/ajax?v=a","[1,2]");
		assertEquals("[1,2]",seen.get(5).toString());
		get("/ajax");
		// A GET without query or body yields an empty list for v and nulls for the missing
		// parameter and bodies.
		assertEquals(Arrays.asList(Arrays.asList(),null,null,null),seen.subList(2,6));

		// Cleared so assertNull below proves the handler never ran for either malformed request.
		seen = null;
		assertTrue(send("POST /ajax?v=a HTTP/1.1\r\nHost: localhost\r\nContent-Length: 25000000\r\n\r\n").contains("Messagebody limit exceeded"));
		// Declares 10 bytes but sends 3 before closing, so reading the body fails and the server
		// answers 500.
		assertTrue(send("POST /ajax?v=a HTTP/1.1\r\nHost: localhost\r\nContent-Length: 10\r\n\r\n[1]").startsWith("HTTP/1.1 500"));
		assertNull(seen);
	}

	@Test
	public void repliesWithJSON() throws Exception {
		String response = get("/reply");
		String body = response.split("\r\n\r\n",2)[1];
		// REPLY's UTF-8 bytes read one char per byte, matching how send decodes the response.
		assertEquals(new String(REPLY.getBytes(StandardCharsets.UTF_8),StandardCharsets.ISO_8859_1),body);
		for (String header : new String[]{"HTTP/1.1 200 OK","Content-Type: application/json","Content-Length: "+body.length(),
				"Server: EIJ-B JSONFileServer 2.0","Access-Control-Allow-Origin: *","Cache-Control: no-cache"}) {
			assertTrue(header,response.contains(header+"\r\n"));
		}
		assertTrue(get("/null").startsWith("HTTP/1.1 500"));
	}
}
