package org.priledor.ddi.util.xml.beans;

import org.priledor.ddi.util.xml.beans.exceptions.ParserException;

/**
 * Parses XML text into XML objects of a given kind.
 * 
 * @param <T> the kind of XML object parsed
 */
public interface XmlObjectParser<T> {

	/**
	 * Parses the given XML into the XML object of the class that the given URN names.
	 * 
	 * @param urn the URN of the object
	 * @param xml the XML text of the object
	 * 
	 * @return the XML object parsed
	 * 
	 * @throws ParserException when the URN or the XML cannot be parsed
	 */
	public T parseXmlString(String urn, String xml) throws ParserException;

	/**
	 * Parses the given XML into the XML object of the class that its own URN names.
	 * 
	 * @param xml the XML text of the object
	 * 
	 * @return the XML object parsed
	 * 
	 * @throws ParserException when the XML or its URN cannot be parsed
	 */
	public T parseXmlString(String xml) throws ParserException;
}
