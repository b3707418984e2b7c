// Stand-in for the net.ihg utility library (not served by any registry): data is not in the expected format.
package net.ihg.serializable;

public class InvalidFormatException extends Exception {
	public InvalidFormatException(String message) {
		super(message);
	}
}
