package org.priledor.util.idgenerator;

import org.priledor.util.IdGeneratorException;

/**
 * Gives ids to objects.
 */
public interface IdGenerator {

	/**
	 * Generates an id for the given object.
	 * 
	 * @param object the given object
	 * 
	 * @return the id generated
	 * 
	 * @throws IdGeneratorException when no id can be given to the object
	 */
	public String generateId(Object object) throws IdGeneratorException;
}
