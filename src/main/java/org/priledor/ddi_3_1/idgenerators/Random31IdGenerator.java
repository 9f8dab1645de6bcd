/*
 * Assigns a new id to a DDI object and returns it: maintainable objects get a maintainable id and
 * other identifiable objects get an identifiable id, both from DDI31Utils checked against the
 * reserved set. Any other type is rejected, and utility failures are rethrown as
 * IdGeneratorException.
 */
package org.priledor.ddi_3_1.idgenerators;

import java.util.HashSet;

import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractIdentifiableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;
import org.priledor.ddi.util.exceptions.DDIUtilsException;
import org.priledor.ddi_3_1.util.DDI31Utils;
import org.priledor.util.IdGeneratorException;
import org.priledor.util.idgenerator.IdGenerator;

public class Random31IdGenerator implements IdGenerator {
	HashSet<String> reserved = null;
	@Override
	public String generateId(Object object) throws IdGeneratorException {
		try{
			String id = null;
			// The maintainable test comes first, so these objects get the maintainable form of id
			// rather than falling into the general identifiable branch.
			if (object instanceof AbstractMaintainableType) {
				id = DDI31Utils.generateUniqueMaintainableId(reserved);
				((AbstractIdentifiableType)object).setId(id);
			} else if(object instanceof AbstractIdentifiableType){
				id = DDI31Utils.generateUniqueIdentifiableId(reserved);
				((AbstractIdentifiableType)object).setId(id);
			} else {
				throw new IdGeneratorException("Unsupported object type "+object.getClass().getName());
			}
			return id;
		}catch(DDIUtilsException e){
			// Only the message of the utility failure is carried into the new exception.
			throw new IdGeneratorException(e.getMessage());
		}
	}
}
