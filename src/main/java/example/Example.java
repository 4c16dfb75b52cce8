package example;

import java.io.File;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonStructure;

import server.JSONFileServer;

/**
 * Serves the folder of the first argument on the port of the second, and answers /echo with JSON
 * built from the request.
 */
public class Example {
	public static void main(String[] args) {
		JSONFileServer server = new JSONFileServer(new File(args[0]),Integer.parseInt(args[1]));
		server.registerHandler("/echo",conversation -> {
			JsonArrayBuilder names = Json.createArrayBuilder();
			for (String name : conversation.getParameterValues("name")) {
				names.add(name);
			}
			JsonObjectBuilder reply = Json.createObjectBuilder().add("uri",conversation.getRequestedURI()).add("name",names);
			JsonStructure body = conversation.getRequestBodyAsJSON();
			if (body!=null) {
				reply.add("body",body);
			} else {
				reply.addNull("body");
			}
			conversation.sendJSONMessage(reply.build().toString());
		});
		server.start();
	}
}
