// Stand-in for the net.ihg utility library (not served by any registry): a message could not be made.
package net.ihg.framework.message;

public class MessageException extends Exception {
	public MessageException(String message) {
		super(message);
	}
}
