package org.priledor.ddi.util.exceptions;

/**
 * Thrown when a DDI utility cannot do what it is asked.
 */
public class DDIUtilsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs the exception with the given message.
	 * 
	 * @param message the given message
	 */
	public DDIUtilsException(String message) {
		super(message);
	}
}
