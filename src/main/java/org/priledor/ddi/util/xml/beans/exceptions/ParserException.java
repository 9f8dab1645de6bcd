package org.priledor.ddi.util.xml.beans.exceptions;

/**
 * Thrown when XML cannot be parsed into the XML object asked for.
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message the given message
	 */
	public ParserException(String message) {
		super(message);
	}

	/**
	 * Constructs the exception with the given cause.
	 * 
	 * @param cause the given cause
	 */
	public ParserException(Throwable cause) {
		super(cause);
	}
}
