package org.priledor.ddi.util.exceptions;

/**
 * Thrown when a string is not a DDI URN of a known DDI class.
 */
public class URNFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message the given message
	 */
	public URNFormatException(String message) {
		super(message);
	}
}
