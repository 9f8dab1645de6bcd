/*
 * Gives a DDI object a new id and returns it. Maintainable objects get an id from the maintainable
 * generator in DDI31Utils, and other identifiable objects get one from the identifiable generator.
 * The reserved field is passed to whichever generator is called.
 */
package org.priledor.ddi_3_1.idgenerators;

import java.util.HashSet;

import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractIdentifiableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;
import org.priledor.ddi.util.exceptions.DDIUtilsException;
import org.priledor.ddi_3_1.util.DDI31Utils;
import org.priledor.util.IdGeneratorException;
import org.priledor.util.idgenerator.IdGenerator;

public class RandomIdGenerator implements IdGenerator {

    HashSet<String> reserved = null;
    
    public String generateId(Object object) throws IdGeneratorException {

        String id = null;

        try {
            // This test comes before the identifiable one so that maintainable objects get a
            // maintainable id. Either way, the id is set through the AbstractIdentifiableType
            // cast.
            if (object instanceof AbstractMaintainableType) {
                id = DDI31Utils.generateUniqueMaintainableId(reserved);
                ((AbstractIdentifiableType) object).setId(id);
            } else if (object instanceof AbstractIdentifiableType) {
                id = DDI31Utils.generateUniqueIdentifiableId(reserved);
                ((AbstractIdentifiableType) object).setId(id);
            }

            else {
                // Any object that is neither maintainable nor identifiable is rejected, and no id
                // is set on it.
                throw new IdGeneratorException("Unsupported object type " +
                                               object.getClass().getName());
            }
        } catch (DDIUtilsException e) {
            // Only the message of the utility failure is carried over, and its cause is not
            // chained.
            throw new IdGeneratorException(e.getMessage());
        }

        return id;
    }
}
