/*
 * Checked exception that carries only a message text.
 */
package com.welmevio.spec.code;

public class WelmevioCodeException extends Exception {

	public WelmevioCodeException(String message) {
		super(message);
	}
}
