/*
 * A callback, run once per matching request with that request's Conversation.
 */
package server;

public interface Handler {
	public void handle(Conversation conversation);
}
