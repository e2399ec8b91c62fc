/*
 * Checked import failure that carries a message and its cause, with the cause passed first.
 */
package com.brabeza;

public class ImportException extends Exception {
	public ImportException(Exception cause, String message) {
		super(message, cause);
	}
}
