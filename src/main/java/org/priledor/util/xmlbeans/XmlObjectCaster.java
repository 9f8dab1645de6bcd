package org.priledor.util.xmlbeans;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;

/**
 * Casts XML objects to the XMLBeans interface of another schema type.
 */
public class XmlObjectCaster {

	/**
	 * Returns the given object as an instance of the given XMLBeans interface: the object itself
	 * when it already is one, else the object with its schema type changed to the interface's.
	 * 
	 * @param c the given XMLBeans interface
	 * @param o the given object
	 * 
	 * @return the object as an instance of the interface
	 */
	public static XmlObject cast(Class c, XmlObject o) {
		if (c.isInstance(o)) {
			return o;
		}
		return o.changeType(schemaType(c));
	}

	/**
	 * Returns whether the given object can be cast to the given XMLBeans interface: it already is
	 * one, or, when derived types are allowed, the interface's schema type is derived from the
	 * object's own schema type.
	 * 
	 * @param c the given XMLBeans interface
	 * @param o the given object
	 * @param allowDerived whether a type derived from the object's own type is allowed
	 * 
	 * @return whether the object can be cast to the interface
	 */
	public static boolean canCast(Class c, XmlObject o, boolean allowDerived) {
		if (c.isInstance(o)) {
			return true;
		}
		return allowDerived && o.schemaType().isAssignableFrom(schemaType(c));
	}

	/**
	 * Returns the schema type held in the static field type of the given XMLBeans interface.
	 */
	private static SchemaType schemaType(Class c) {
		try {
			return (SchemaType) c.getField("type").get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(c.getName() + " is not an XMLBeans type", e);
		}
	}
}
