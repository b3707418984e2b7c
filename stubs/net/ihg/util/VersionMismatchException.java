// Stand-in for the net.ihg utility library (not served by any registry): a version check failed.
package net.ihg.util;

public class VersionMismatchException extends Exception {
	public VersionMismatchException(String message) {
		super(message);
	}
}
