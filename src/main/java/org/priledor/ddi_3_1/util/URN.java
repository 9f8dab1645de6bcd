package org.priledor.ddi_3_1.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.priledor.ddi.util.DdiClassType;
import org.priledor.ddi.util.exceptions.URNFormatException;
import org.priledor.ddi.util.exceptions.URNVerificationException;

/**
 * The URN class defines a specialized structure that represents and 
 * organizes information related to the identification and description 
 * of DDI objects.
 */
public class URN {
	
	/**
	 * A mapping of URN strings to URN instances.
	 */
	private static Map<String, URN> urnMap = 
			new HashMap<String, URN>();
	
	/**
	 * The identifier of this URN instance.
	 */
	private String id;
	
	/**
	 * The agency associated with this URN instance.
	 */
	private String agency;
	
	/**
	 * The version of this URN instance.
	 */
	private String version;
	
	/**
	 * The DDI class referenced by this URN instance.
	 */
	private DdiClass ddiClass;
	
	/**
	 * A string representation of this URN instance.
	 */
	private String urn;
	
	/**
	 * The referenced parent URN, if any.
	 */
	private URN parent;
	
	/**
	 * Constructs a URN instance from the specified URN 
	 * string.  This constructor will validate the 
	 * DDI URN to ensure it's in the correct form.
	 * 
	 * <p>Expected form: urn:ddi:agency[:maintainablePart]:ddiClass.id.version</p>
	 * 
	 * @param urn the given urn
	 * 
	 * @throws URNFormatException when the given URN is not in 
	 * the correct form
	 */
	private URN(String urn) throws URNFormatException {
		// StringTokenizer drops empty tokens, so repeated colons count as one separator, and a
		// colon inside the agency or id would split it.
		StringTokenizer tokenizer = new StringTokenizer(urn, ":");
		int tokensCount = tokenizer.countTokens();
		
		// Four tokens are urn, ddi, the agency and the object part. A fifth adds the maintainable
		// part in front of the object part.
		if (tokensCount < 4) {
			throw new URNFormatException("Invalid DDI URN format: " + urn);
		}
		
		if(!tokenizer.nextToken().equals("urn")) {
			throw new URNFormatException("Invalid DDI URN format: " + urn);
		}
		
		if(!tokenizer.nextToken().equals("ddi")) {
			throw new URNFormatException("Invalid DDI URN format: " + urn);
		}
		
		agency = tokenizer.nextToken();
		
		// Example: "urn:ddi:ag:VariableScheme.VS1.1:Variable.V1.1" gives the parent
		// "urn:ddi:ag:VariableScheme.VS1.1". That string has four tokens, so its own parse takes
		// no parent and the recursion stops after one level. The parent stays cached even if this
		// child later fails.
		if (tokensCount > 4) {
			String maintainableObjectPart = tokenizer.nextToken();
			parent = getURN("urn:ddi:" + agency + ":" + maintainableObjectPart);
		}
		
		// Tokens after this one are not read.
		String specificObjectPart = tokenizer.nextToken();
		parseObjectIdVersion(specificObjectPart);
		
		// toString returns this exact input string, not a rebuilt form.
		this.urn = urn;
	}
	
	/**
	 * Parses the string parameter into an object id and version, and sets that information
	 * which is held in this URN class instance.
	 * 
	 * @param partOfUrn The part of the URN that has the object id and version
	 * 
	 * @throws URNFormatException when the string is not in the correct form
	 */
	private void parseObjectIdVersion(String partOfUrn) throws URNFormatException {
		StringTokenizer tokenizer = new StringTokenizer(partOfUrn, ".");

		// The class name is the text before the first dot and must match a DdiClass constant name
		// exactly.
		String objSource = tokenizer.nextToken();
		this.ddiClass = DdiClass.forString(objSource);
	
		if(ddiClass == null) {
			throw new URNFormatException("Invalid DDI URN format. Class not valid: " + partOfUrn);
		}

		// An id and a version must follow the class name.
		if(tokenizer.countTokens() < 2) {
			throw new URNFormatException("Invalid DDI URN format. Id or version missing: " + partOfUrn);
		}

		this.id = tokenizer.nextToken();
		int versionPartIndex = objSource.length() + id.length() + 2;
		version = partOfUrn.substring(versionPartIndex);		
	}
	
	/**
	 * Gets and returns the URN associated with this URN string.
	 * 
	 * @param urn the given URN string
	 * 
	 * @return the URN associated with this URN string
	 * 
	 * @throws URNFormatException when the given URN string is not in the correct form
	 */
	public static URN getURN(String urn) throws URNFormatException {
		// Results are cached per exact string, so the same string always returns the same
		// instance. A string that fails to parse is never stored and is parsed again on every
		// call.
		if(urnMap.containsKey(urn)) {
			return urnMap.get(urn);
		}
		
		URN urnInstance = new URN(urn);
		urnMap.put(urn, urnInstance);
		
		return urnInstance;
	}
	
	/**
	 * Gets and returns the agency associated with this URN.
	 * 
	 * @return the agency associated with this URN
	 */
	public String getAgency() {
		return agency;
	}
	
	/**
	 * Gets and returns the identifier associated with this URN.
	 * 
	 * @return the identifier associated with this URN
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Gets and returns the version associated with this URN.
	 * 
	 * @return the version associated with this URN
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Returns whether this URN instance has a parent.
	 * 
	 * @return whether this URN instance has a parent
	 */
	public boolean hasParent() {
		if(parent != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the parent URN of this URN instance.
	 * 
	 * @return the parent URN of this URN instance
	 */
	public URN getParent() {
		return parent;
	}
	
	/**
	 * Gets and returns the DDI class associated with this URN.
	 * 
	 * @return the DDI class associated with this URN
	 */
	public DdiClass getDDIClass() {
		return ddiClass;
	}
	
	/**
	 * Gets and returns this URN instance expressed as a string.
	 * 
	 * @return this URN instance expressed as a string
	 */
	@Override
	public String toString() {
		return urn;
	}
	
	
	
	/**
	 * Verifies that the given URN references an object with a certain given 
	 * DDI class type.
	 * 
	 * @param urn the given URN
	 * @param classTypeToVerify the given DDI class type 
	 * 
	 * @return <code>true</code> if the given URN references an object with the given DDI class type
	 * 
	 * @throws URNVerificationException when the given URN does not reference a DDI object with type
	 * same as that of the given DDI class type
	 */
	public static boolean verifyUrnClassType(String urn, DdiClassType classTypeToVerify) throws URNVerificationException {
		// This never returns false. A mismatch or an unparsable URN ends in
		// URNVerificationException.
		try {
			DdiClassType objectClassType = URN.getURN(urn).getDDIClass().getType();
			// Cases fall through: a maintainable is also versionable, a versionable also identifiable
			switch (classTypeToVerify) {
				// Identifiable therefore accepts all three types, Versionable accepts Versionable
				// or Maintainable, and Maintainable accepts only Maintainable.
				case Identifiable:
					if(objectClassType.equals(DdiClassType.Identifiable)) {
						return true;
					}
				case Versionable:
					if(objectClassType.equals(DdiClassType.Versionable)) {
						return true;
					}
				case Maintainable:
					if(objectClassType.equals(DdiClassType.Maintainable)) {
						return true;
					}
			}
		} catch (URNFormatException ufe) {
			throw new URNVerificationException(ufe);
		}
		
		throw new URNVerificationException("The urn, " + urn
				+ ", is not of type " + classTypeToVerify + ".");
	}
	
	/**
	 * Verifies that the given URN references an object with a certain DDI class, and returns 
	 * true if the condition is satisfied.
	 * 
	 * @param urn the given URN
	 * @param classToVerify the DDI class declared for verification
	 * 
	 * @return <code>true</code> if the given URN does indeed reference a DDI class that is 
	 * the same as the DDI class declared for verification
	 * 
	 * @throws URNVerificationException when the given URN does not reference a DDI object of
	 * the DDI class declared for verification
	 */
	public static boolean verifyUrnClass(String urn, DdiClass classToVerify) throws URNVerificationException {
		// This never returns false. A different class or an unparsable URN ends in
		// URNVerificationException.
		try {
			if(URN.getURN(urn).getDDIClass().equals(classToVerify)) {
				return true;
			}
		} catch (URNFormatException ufe) {
			throw new URNVerificationException(ufe);
		}
		throw new URNVerificationException("The urn, " + urn
				+ ", is not a " + classToVerify + ".");
	}
}
