package org.priledor.ddi.util.exceptions;

/**
 * Thrown when a DDI URN does not name an object of the class or class type asked for.
 */
public class URNVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message the given message
	 */
	public URNVerificationException(String message) {
		super(message);
	}

	/**
	 * Constructs the exception with the given cause.
	 * 
	 * @param cause the given cause
	 */
	public URNVerificationException(Throwable cause) {
		super(cause);
	}
}
