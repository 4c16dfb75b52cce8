/*
 * Sets up an embedded Jetty server on one port. Each request is first offered to the AJAX
 * dispatcher, and if no registered URI matches, static files are served from a directory. The
 * constructor validates the directory and builds the handler chain. registerHandler adds URI
 * listeners to the shared AjaxHandler, and start launches the server.
 */
package server;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class JSONFileServer {
	/**
	 * Used only for the startup message.
	 */
	private int port;
	private Server server;
	/**
	 * The same instance sits in the handler chain and receives registerHandler calls, so listeners
	 * added through this class are the ones the chain dispatches to.
	 */
	private AjaxHandler ajaxHandler = new AjaxHandler();
	
    public JSONFileServer(File wwwhome,int port) {
    	if (wwwhome==null) {
    		throw new IllegalArgumentException("wwwhome cannot be null!");
    	} else if (!wwwhome.exists()) {
    		throw new IllegalArgumentException("Not existing path: "+wwwhome.getAbsolutePath());
    	} else if (!wwwhome.isDirectory()) {
    		throw new IllegalArgumentException("Not a directory: "+wwwhome.getAbsolutePath());
    	}
    	this.port = port;
        this.server = new Server(port);
        HandlerList handlers = new HandlerList();
        // Added before the file handler because HandlerList tries handlers in order and stops once
        // one marks the request handled. A registered URI therefore wins over a file with the same
        // path.
        handlers.addHandler(ajaxHandler);
 		handlers.addHandler(this.createResourceHandler(wwwhome.getAbsolutePath()));
 		server.setHandler(handlers);
    }
    
    public void start() {
    	try {
            server.start();
            System.out.println(String.format("Server started on http://localhost:%d/",port));
    	} catch (Exception e) {
    		// Any startup failure, such as the port being in use, is rethrown unchecked.
    		throw new RuntimeException(e);
    	}
    } 
    
    // TODO: methode misschien met rechten op pakketniveau (private?)
 	org.eclipse.jetty.server.Handler createResourceHandler(String fileBase) {
 	    ResourceHandler resource_handler = new ResourceHandler();
 	    // A request for a directory without index.html gets a generated listing.
 	    resource_handler.setDirectoriesListed(true);
 	    resource_handler.setWelcomeFiles(new String[]{ "index.html" });
 	    // A value of -1 turns off memory-mapped serving of files.
 	    resource_handler.setMinMemoryMappedContentLength(-1);
 	    resource_handler.setResourceBase(fileBase);
 	    return resource_handler;
 	}
 	
 	public void registerHandler(String URI,Handler listener) {
 		ajaxHandler.registerHandler(URI,listener);
 	}
}
