package org.priledor.util;

/**
 * Thrown when an id generator cannot give an id to an object.
 */
public class IdGeneratorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message the given message
	 */
	public IdGeneratorException(String message) {
		super(message);
	}
}
