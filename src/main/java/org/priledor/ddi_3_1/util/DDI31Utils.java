package org.priledor.ddi_3_1.util;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.belvatra.ddi_3_1.xml.xmlbeans.archive.ArchiveType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptualComponentType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.GeographicLocationSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.GeographicStructureSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.UniverseSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.ControlConstructSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.DataCollectionType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.InterviewerInstructionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.ConceptType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.ResourcePackageType;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.BaseLogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CategorySchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CodeSchemeReferenceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CodeSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalDataProductDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalDataProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalStructureSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.RecordLayoutSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicalinstance.PhysicalInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractIdentifiableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractVersionableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.CodeValueType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.IDType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.IdentifiableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.IdentifiedStructuredStringType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.MaintainableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.NoteType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.NoteTypeCodeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.ReferenceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.RelationshipType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.SchemeReferenceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.URNType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.VersionType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.VersionableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.studyunit.StudyUnitType;
import org.priledor.ddi.util.exceptions.DDIUtilsException;
import org.w3c.dom.Document;

/**
 * Utilities for DDI 3.1.
 * 
 * <p>
 * <b>Warning:</b> utilities in this class make assumptions about DDI use in
 * order to function.
 * </p>
 */
public class DDI31Utils {

	public static Map<String, String> getDDI31PrefixMap() {
		// A new map is built on every call, so callers may change the result freely.
		return getDDI31RecommendedPrefixMap();
	}

	public static Map<String, String> getDDI31RecommendedPrefixMap() {
		Map<String, String> prefixMap = new Hashtable<String, String>();

		prefixMap.put("http://www.icpsr.umich.edu/DDI", "ddi2");
		prefixMap.put("ddi:archive:3_1", "a");
		prefixMap.put("ddi:conceptualcomponent:3_1", "c");
		prefixMap.put("ddi:comparative:3_1", "cm");
		prefixMap.put("ddi:dcelements:3_1", "dc");
		prefixMap.put("ddi:dataset:3_1", "ds");
		prefixMap.put("ddi:datacollection:3_1", "d");
		// The empty prefix makes the instance namespace the default namespace. Hashtable rejects
		// null values, so "" is used instead.
		prefixMap.put("ddi:instance:3_1", "");
		prefixMap.put("ddi:group:3_1", "g");
		prefixMap.put("ddi:logicalproduct:3_1", "l");
		prefixMap.put("ddi:physicaldataproduct:3_1", "p");
		prefixMap.put("ddi:physicaldataproduct_ncube_inline:3_1", "m3");
		prefixMap.put("ddi:physicaldataproduct_ncube_normal:3_1", "m1");
		prefixMap.put("ddi:physicaldataproduct_ncube_tabular:3_1", "m2");
		prefixMap.put("ddi:physicaldataproduct_proprietary:3_1", "m4");
		prefixMap.put("ddi:physicalinstance:3_1", "pi");
		prefixMap.put("ddi:profile:3_1", "pr");
		prefixMap.put("ddi:studyunit:3_1", "s");
		prefixMap.put("ddi:reusable:3_1", "r");

		prefixMap.put("http://www.w3.org/1999/xhtml", "xhtml");
		prefixMap.put("http://www.w3.org/XML/1998/namespace", "xs");

		return prefixMap;
	}

	/**
	 * Generate a valid Maintainable URN from supplied
	 * Maintainable Type. Set version as 1.0.0 if not set in object instance.
	 * Prefix a partial agency with "org.".
	 * 
	 * @throws DDIUtilsException 
	 */
	public static String getURN(AbstractMaintainableType elem) throws DDIUtilsException {
		String agency = findAgency(elem);
		String urn = null;

		if (elem.getUrn() != null && !elem.getUrn().isEmpty()) {
			// An existing URN is returned unchanged when the agency already contains a period.
			if (!agency.contains(".")) { // Found agency has no period
				urn = elem.getUrn();

				if (urn.contains(agency)) { // Contains partial agency
					// Only the agency field is prefixed: agency "abc" turns "urn:ddi:abc:..." into
					// "urn:ddi:org.abc:...", and an id holding "abc" stays as it is.
					urn = urn.replace("urn:ddi:" + agency + ":", "urn:ddi:org." + agency + ":"); //Use the full agency instead
				}
			}
			else {  // Specified agency already dotted, nothing to do
				urn = elem.getUrn();
			}
		}
		else {
			// Local name of the element is used as the object type in the URN.
			XmlCursor cursor = elem.newCursor();
			String object = cursor.getName().getLocalPart();
			cursor.dispose();
									
			String version = elem.getVersion();
			if (version == null || version.isEmpty())
				version = "1.0.0";
			String id = elem.getId(); // Must be set for valid object

			// Prefix partial agency
			if (!agency.contains(".")) {
				agency = "org." + agency;
			}

			urn = "urn:ddi:" + agency + ":" + object + "." + id + "." + version;
		}

		return urn;
	}

	/**
	 * Return a urn for the specified element. If the URN is not directly set,
	 * concatenate the URN of the first parent maintainable element, the
	 * element name, the element id, and the version.
	 * 
	 * @param elem
	 * @return
	 * @throws DDIUtilsException
	 */
	public static String getURN(AbstractVersionableType elem) throws DDIUtilsException {
		MaintainableType parentMaintainable = null;
		String version = "1.0.0";
		String urn;

		if (elem.getUrn() == null || elem.getUrn().isEmpty()) {
			// Switch to cursor model
			XmlCursor cursor = elem.newCursor();
			// Go to parent of current object
			do {
				cursor.toParent();
				XmlObject obj = cursor.getObject();

				// Stop if general abstract maintainable
				if (obj instanceof MaintainableType) {
					parentMaintainable = (MaintainableType) obj;
				}
			} while (parentMaintainable == null && !cursor.isStartdoc());

			cursor.dispose();

			if (elem.getVersion() != null && !elem.getVersion().isEmpty()) {
				version = elem.getVersion();
			}
			if (parentMaintainable != null) {
				// As in the identifiable case, the parent maintainable must have an @urn. The
				// element's own version is used, defaulting to 1.0.0, not the parent's version.
				urn = parentMaintainable.getUrn() + ":" + elem.getDomNode().getLocalName() + "." + elem.getId() + "." + version;
			}
			else { 
				throw new DDIUtilsException("Parent maintainable not found for " + elem.getDomNode().getLocalName() + " with @id "  +elem.getId());
			}
		}
		else {
			urn = elem.getUrn();
		}

		return urn;
	}

	/**
	 * Return a urn for the specified element. If the URN is not directly set,
	 * concatenate the URN of the first parent maintainable element, the
	 * element name, the element id, and the version.
	 * 
	 * The version is taken from the nearest versionable or maintainable
	 * parent and defaults to 1.0.0.
	 * 
	 * @param elem
	 * @return
	 * @throws DDIUtilsException
	 */
	public static String getURN(AbstractIdentifiableType elem) throws DDIUtilsException {
		String urn = "";
		MaintainableType parentMaintainable = null;
		String version = null;
		
		if (elem.getUrn() == null || elem.getUrn().isEmpty()) {
			// Switch to cursor model
			XmlCursor cursor = elem.newCursor();
			// Go to parent of current object
			do {
				// The walk stops at the first MaintainableType ancestor or at the document start.
				// toParent at the start does not move, so the isStartdoc check ends the loop.
				cursor.toParent();

				XmlObject obj = cursor.getObject();

				if (obj instanceof MaintainableType) {
					parentMaintainable = (MaintainableType) obj;

					// A version found on a maintainable is used only when no versionable ancestor
					// below it has already supplied one.
					if (version == null) {
						version = parentMaintainable.getVersion();
						if (version == null)
							version = "1.0.0";
					}
				}
				else if (version == null && obj instanceof VersionableType) { // Check in case a non-maintainable parent (e.g. variable group)								
						version = ((VersionableType)obj).getVersion();
						if (version == null)
							version = "1.0.0";
				}				
			} while (parentMaintainable == null && !cursor.isStartdoc());

			cursor.dispose();

			if (parentMaintainable != null) {
				urn = parentMaintainable.getUrn() + ":" + elem.getDomNode().getLocalName() + "." + elem.getId() + "." + version;
			}
			else { 
				throw new DDIUtilsException("Parent maintainable not found for " + elem.getDomNode().getLocalName() + " with @id "  +elem.getId());
			}			
		}
		else {
			urn = elem.getUrn();
		}
		
		return urn;
	}

	/**
	 * Generate a scheme reference from a maintainable.
	 * 
	 * @param object
	 *            The parent object to reference.
	 * @param generateUrn
	 *            Should a URN field be set?
	 * @param generateId
	 *            Should an ID field be set?
	 * @return The reference
	 * @throws DDIUtilsException
	 */
	public static SchemeReferenceType getSchemeReference(
			MaintainableType object, boolean generateUrn, boolean generateId) throws DDIUtilsException {
		// The reference is copied and retyped as a SchemeReferenceType. Only the URN and ID fields
		// built from the URN are carried over.
		return (SchemeReferenceType) getReference(object, generateUrn, generateId).copy().changeType(SchemeReferenceType.type);
	}

	
	public static ReferenceType getReference(MaintainableType object, boolean generateUrn, boolean generateId) throws DDIUtilsException {
		return getReferenceFromUrn(object.getUrn(), generateUrn, generateId);
	}
		
	public static ReferenceType getReference(VersionableType object, boolean generateUrn, boolean generateId) throws DDIUtilsException {
		return getReferenceFromUrn(object.getUrn(), generateUrn, generateId);
	}

	public static ReferenceType getReference(IdentifiableType object, boolean generateUrn, boolean generateId) throws DDIUtilsException {
		return getReferenceFromUrn(object.getUrn(), generateUrn, generateId);
	}
	
	/**
	 * Build a reference from a URN, optionally setting the URN and/or the
	 * ID fields.
	 * 
	 * Note: Does not check for validity.
	 * 
	 * @param urnValue
	 * @param generateUrn
	 * @param generateId
	 * @return 
	 * @throws DDIUtilsException 
	 */
	public static ReferenceType getReferenceFromUrn(String urnValue,			
			boolean generateUrn, boolean generateId) throws DDIUtilsException {
		
		// A null or empty URN is rejected. With both flags false, the result is an empty
		// reference.
		if (urnValue == null || urnValue.isEmpty()) {
			throw new DDIUtilsException("Null or empty URN specified");
		}
	
		ReferenceType ref = ReferenceType.Factory.newInstance();

		if (generateUrn) {
			URNType urn = ref.addNewURN();
			urn.setStringValue(urnValue);
		}

		if (generateId) {
			referenceUrnToId(ref, urnValue);
		}

		return ref;
	}

	public static void referenceUrnToId(ReferenceType ref, String urn) throws DDIUtilsException {
			String[] urnParts = urn.split(":");
			// urnParts[0] = urn
			// urnParts[1] = ddi
			// urnParts[2] = identifying agency

			// urnParts[3] = Maintainable part
			//
			// [0] = object
			// [1] = user id
			// [2] = version

			// urnParts[4] = Identifiable part (present if Identifiable of a referenced scheme)
			// 
			// [0] = object
			// [1] = user id
			// [2] = version

			if (urnParts.length < 4 || urnParts.length > 5) {
				throw new DDIUtilsException("Incorrect number of components in URN " + urn + ". Reference has not been set.");
			}

			String[] maintainableParts = urnParts[3].split("\\.", 3); // Split into three		
	
			// Reference to a maintainable element (e.g. a CodeList)
			if (urnParts.length == 4) {
				IDType id = ref.addNewID();
				id.setStringValue(maintainableParts[1]); // User id
				ref.addIdentifyingAgency(urnParts[2]);

				// Version 1.0.0 is the default, so it is left out of the reference; any other
				// version is written out.
				if (!maintainableParts[2].equals("1.0.0")) // Maintainable version				
				{
					VersionType version = ref.addNewVersion();
					version.setStringValue(maintainableParts[2]);
				}
			}
			else { // Reference to an identifiable within a maintainable scheme
				// The identifiable part is split the same way as the maintainable part, and with
				// the same precondition that its id holds no period.
				String[] identifiableParts = urnParts[4].split("\\.", 3); // Split into three

				// urnParts 3 and 4
				// MaintainableType_id.version
				// IdentifiableType_id.version
				ReferenceType schemeRef = ref.addNewScheme();
				IDType schemeId = schemeRef.addNewID();

				schemeId.setStringValue(maintainableParts[1]); // maintainable id
				schemeRef.addIdentifyingAgency(urnParts[2]);

				if (!maintainableParts[2].equals("1.0.0")) // Maintainable version				
				{
					VersionType schemeVersion = schemeRef.addNewVersion();
					schemeVersion.setStringValue(maintainableParts[2]);
				}
				
				// Set the element id, and its version unless it is the default.
				
				IDType id = ref.addNewID();
				id.setStringValue(identifiableParts[1]);

				if (!identifiableParts[2].equals("1.0.0")) // Identifiable version				
				{
					VersionType version = ref.addNewVersion();
					version.setStringValue(identifiableParts[2]);
				}								
			}			
	}
	
	/**
	 * Attempt to find the first level parent agency using different mechanisms.
	 * 
	 * Find strategies are:
	 * <ul>
	 * <li>@agency attribute from a Maintainable
	 * <li>agency from URN from any identifiable
	 * <li>agency from parent maintainable
	 * </ul>
	 *
	 * @throws DDIUtilsException 
	 */
	public static String findAgency(XmlObject elem) throws DDIUtilsException {
		// The strategies run in order and each runs only while agency is still null. A
		// maintainable's own @agency therefore takes precedence over the agency in its URN.
		String agency = null;

		// Try agency from maintainable
		if (agency == null && elem instanceof MaintainableType) {
			agency = ((MaintainableType) elem).getAgency();
		}

		// Get the agency for this identifiable
		if (agency == null && elem instanceof AbstractIdentifiableType) {
			AbstractIdentifiableType identifiable = (AbstractIdentifiableType) elem;

			if (identifiable.getUrn() != null
					&& !identifiable.getUrn().isEmpty()) {
				StringTokenizer tokenizer = new StringTokenizer(
						identifiable.getUrn(), ":");

				// The third ":"-separated token of "urn:ddi:<agency>:..." is the agency. A URN
				// with fewer than three tokens falls through to the parent walk.
				if (tokenizer.countTokens() >= 3) {
					tokenizer.nextToken(); // urn
					tokenizer.nextToken(); // ddi
					agency = tokenizer.nextToken(); // agency
				}
			}
		}

		// Find parent maintainable and its agency
		if (agency == null) {
			XmlCursor cursor = elem.newCursor();

			// Go to parent
			do {
				cursor.toParent();
				XmlObject obj = cursor.getObject();

				if (obj instanceof MaintainableType) {
					agency = ((MaintainableType) obj).getAgency();
				}
			} while (agency == null && !cursor.isStartdoc());

			// Reaching the document start without an agency is an error. No partial result is
			// returned.
			boolean startdoc = cursor.isStartdoc();
			cursor.dispose();
			if (startdoc)
				throw new DDIUtilsException("Agency could not be determined");
		}

		return agency;
	}

	/**
	 * Check that @urn values are unique and that local URN references point
	 * to an existing @urn.
	 * 
	 * Notes: This version will not test references to external maintainables
	 * 
	 * @param elem
	 * @return
	 */
	public static boolean checkReferentialIntegrity(AbstractMaintainableType elem, List<String> messages) {
		// External references are counted but never checked, because no external URN set is
		// passed.
		return checkReferentialIntegrity(elem, messages, null);
	}
	
	/**
	 * 
	 * @param elem
	 * @param messages
	 * @param externalUrns Optional set of URNs to test for validity of external references. Specify null to ignore external references.
	 * @return
	 */
	public static boolean checkReferentialIntegrity(AbstractMaintainableType elem, List<String> messages, HashSet<String> externalUrns) {
		// Findings are printed to standard output. The return value is false if any duplicate or
		// unresolved reference is found.
		boolean isValid = true;
		String reusableNamespace = "declare namespace r='ddi:reusable:3_1';";

		XmlCursor cursor = elem.newCursor();

		cursor.toFirstChild();

		// 1. Capture and test local URNs
		cursor.push();
		HashSet<String> localUrns = new HashSet<String>(2000);
		// Every @urn is recorded. A value seen twice makes the result false.
		cursor.selectPath("//@urn");

		long start = System.currentTimeMillis();
		long localCount = 0;
		while (cursor.toNextSelection()) {
			localCount++;

			if (!localUrns.add(cursor.getTextValue())) {
				System.out.println("Duplicate @urn found:"
						+ cursor.getTextValue());
				isValid = false;
			}
		}
		System.out.println("Processed " + localCount + " @urn in "
				+ (System.currentTimeMillis() - start) + "ms.");
		cursor.pop();

		// 2. Test text of local references for presence within
		// local URN list.
		start = System.currentTimeMillis();
		localCount = 0;
		// A reference is local when its parent has no @isExternal or has @isExternal='false'. Each
		// such URN must match an @urn collected above.
		cursor
				.selectPath(reusableNamespace
						+ "//r:URN[not(../@isExternal) or ../@isExternal='false']");

		while (cursor.toNextSelection()) {
			localCount++;

			if (!localUrns.contains(cursor.getTextValue())) {
				System.out.println("Local URN not found:"
						+ cursor.getTextValue());
				isValid = false;
			}
		}
		System.out.println("Processed " + localCount + " local references in "
				+ (System.currentTimeMillis() - start) + "ms.");

		// 3. See if external references exist in external urn set (if passed in), and test for validity.
		start = System.currentTimeMillis();
		long externalCount = 0;
		cursor.selectPath(reusableNamespace
				+ "//r:URN[../@isExternal='true']");

		while (cursor.toNextSelection()) {
			externalCount++;
			// With a null external set, external references are only counted, not checked, and
			// never affect the result.
			if (externalUrns != null && !externalUrns.contains(cursor.getTextValue())) {
				System.out.println("External URN not found:"
						+ cursor.getTextValue());
				isValid = false;				
			}
		}
		
		if (externalUrns == null) {
			System.out.println("Found " + externalCount + " external references in "
					+ (System.currentTimeMillis() - start) + "ms but did not process (no valid set provide).");			
		}
		else {
			System.out.println("Processed " + externalCount + " external references in "
					+ (System.currentTimeMillis() - start) + "ms.");			
		}
								
		cursor.dispose();

		if (isValid)
			System.out.println("Document is valid");

		return isValid;
	}

	/**
	 * Convert a Study Unit to a Resource Package.
	 * 
	 * <b>Important:</b> Does not copy and go. Promotes objects out of Study
	 * Unit into Resource Package and leaves references in Study Unit.
	 * 
	 * @param instanceDoc
	 * @throws DDIUtilsException 
	 */
	public static void studyUnitToResourcePakcage(DDIInstanceDocument instanceDoc) throws DDIUtilsException {
		DDIInstanceType instance = instanceDoc.getDDIInstance();

		// The instance is changed in place. A new resource package is appended for each study
		// unit.
		for (StudyUnitType su : instance.getStudyUnitList()) {
			ResourcePackageType rp = instance.addNewResourcePackage();

			// Copy bare metal of study unit
			rp.setVersion(su.getVersion());
			rp.setId(su.getId());

			// Generate a URN for the new resource package
			rp.setUrn(getURN(rp));

			// Resource package requires a purpose in its content model, so generate one
			IdentifiedStructuredStringType purpose = rp.addNewPurpose();
			// The purpose id is the same literal for every resource package made here.
			purpose.setId("purpose");
			purpose.addNewContent();

			// Now to move stuff.
			
			// 1. Move extants, and generate a reference in the Study Unit to replace the element.
			// Process top down through Study Unit ====================================================================
			
			// Move extants from Conceptual Component
			for (ConceptualComponentType cc : su.getConceptualComponentList()) {
				// Move Universe Schemes
				for (UniverseSchemeType univSch : cc.getUniverseSchemeList()) {
					rp.getUniverseSchemeList().add(univSch);
					// Each moved scheme must already carry an @urn: the reference is built from
					// it, and getReferenceFromUrn throws on a null or empty URN.
					cc.getUniverseSchemeReferenceList().add(getSchemeReference(univSch, true, false));
				}
				// Items are added to the resource package first and removed from their old parent
				// only after the loop, so the loop never iterates a list it is shrinking.
				cc.getUniverseSchemeList().removeAll(cc.getUniverseSchemeList());

				// Move Concept Schemes
				for (ConceptSchemeType conceptSch : cc.getConceptSchemeList()) {
					rp.getConceptSchemeList().add(conceptSch);
					cc.getConceptSchemeReferenceList().add(getSchemeReference(conceptSch, true, false));
				}
				cc.getConceptSchemeList().removeAll(cc.getConceptSchemeList());

				// Geographic structure schemes
				for (GeographicStructureSchemeType geoStrSch : cc.getGeographicStructureSchemeList()) {
					rp.getGeographicStructureSchemeList().add(geoStrSch);
					cc.getGeographicStructureSchemeReferenceList().add(getSchemeReference(geoStrSch, true, false));
				}
				cc.getGeographicStructureSchemeList().removeAll(cc.getGeographicStructureSchemeList());

				// Geographic Location Schemes
				for (GeographicLocationSchemeType geoLocSch : cc.getGeographicLocationSchemeList()) {
					rp.getGeographicLocationSchemeList().add(geoLocSch);
					cc.getGeographicLocationSchemeReferenceList().add(getSchemeReference(geoLocSch, true, false));
				}
				cc.getGeographicLocationSchemeList().removeAll(cc.getGeographicLocationSchemeList());

				// Add holder element to move conceptual component to
				ConceptType groupElem = rp.addNewConcepts();
				// The whole conceptual component is copied into the group's holder element, and a
				// reference to it replaces it in the study unit.
				groupElem.setConceptualComponent(cc); // Copy within package representation

				// Set reference in Study Unit to group extant
				su.getConceptualComponentReferenceList().add(getReference(cc, true, false));
			}
			su.getConceptualComponentList().removeAll(su.getConceptualComponentList());

			// Data Collection - process each, copy contents to target group, and replace removed extants with note references.
			for (DataCollectionType dc : su.getDataCollectionList()) {
				// Move Question Schemes
				for (QuestionSchemeType questScheme : dc.getQuestionSchemeList()) {
					// Move from Data collection to group
					rp.getQuestionSchemeList().add(questScheme);										
					// Data collection schemes are replaced by a SYSTEM note whose subject names
					// the reference element and whose relationship points at the moved scheme.
					setNoteAsReferenceType(dc.addNewNote(), "QuestionSchemeReference", questScheme);					
				}
				dc.getQuestionSchemeList().removeAll(dc.getQuestionSchemeList());

				// Move Control Construct Schemes from Data Collection to group, and add reference notes for them remaining in the data collection.
				for (ControlConstructSchemeType csScheme : dc.getControlConstructSchemeList()) {
					rp.getControlConstructSchemeList().add(csScheme);					
					setNoteAsReferenceType(dc.addNewNote(), "ControlConstructSchemeReference", csScheme);
				}
				dc.getControlConstructSchemeList().removeAll(dc.getControlConstructSchemeList());

				// Move Interviewer Instruction Schemes from Data Collection to group, and add reference notes for them remaining in the data collection.
				for (InterviewerInstructionSchemeType isScheme : dc.getInterviewerInstructionSchemeList()) {					
					rp.getInterviewerInstructionSchemeList().add(isScheme);
					setNoteAsReferenceType(dc.addNewNote(), "InterviewerInstructionSchemeReference", isScheme);
				}
				dc.getInterviewerInstructionSchemeList().removeAll(dc.getInterviewerInstructionSchemeList());
				
				org.belvatra.ddi_3_1.xml.xmlbeans.group.DataCollectionType groupElem;
				groupElem = rp.addNewDataCollection();
				groupElem.setDataCollection(dc);

				// Set reference in Study Unit to group extant
				su.getDataCollectionReferenceList().add(getReference(dc, true, false));
			}
			su.getDataCollectionList().removeAll(su.getDataCollectionList());

			// Move Base Logical Product.
			// NOTE: Since this is a generic and abstract wrapper type,
			// it needs to be converted into its actual type, then a substituted element
			
			for (BaseLogicalProductType blp : su.getBaseLogicalProductList()) {
				// substitute returns a new object with the LogicalProduct element name and type,
				// and the scheme lists below are read from that object rather than from blp.
				LogicalProductType lp = (LogicalProductType)blp.substitute(LogicalProductDocument.type.getDocumentElementName(), LogicalProductType.type);
				
				// Need to promote embedded variable and category schemes
				// Move Category Schemes
				for (CategorySchemeType catSch : lp.getCategorySchemeList()) {
					rp.getCategorySchemeList().add(catSch);
					lp.getCategorySchemeReferenceList().add(getSchemeReference(catSch, true, false));
				}
				lp.getCategorySchemeList().removeAll(lp.getCategorySchemeList());

				// Move Code Schemes
				for (CodeSchemeType codeSch : lp.getCodeSchemeList()) {
					rp.getCodeSchemeList().add(codeSch);
					
					// Code scheme references use their own type, so the plain reference is retyped
					// to CodeSchemeReferenceType instead of SchemeReferenceType.
					CodeSchemeReferenceType ref = (CodeSchemeReferenceType)getReference(codeSch, true, false).copy().changeType(CodeSchemeReferenceType.type);
					lp.getCodeSchemeReferenceList().add(ref);
				}
				lp.getCodeSchemeList().removeAll(lp.getCodeSchemeList());

				// Move Variable Schemes
				for (VariableSchemeType varSch : lp.getVariableSchemeList()) {
					rp.getVariableSchemeList().add(varSch);					
					lp.getVariableSchemeReferenceList().add(getSchemeReference(varSch, true, false));
				}
				lp.getVariableSchemeList().removeAll(lp.getVariableSchemeList());

				org.belvatra.ddi_3_1.xml.xmlbeans.group.LogicalProductType groupElem;
				groupElem = rp.addNewLogicalProduct();				
				groupElem.setBaseLogicalProduct(lp);

				// Need to fix element name to match
				XmlCursor cursor = groupElem.getBaseLogicalProduct().newCursor();
				cursor.setName(new QName(lp.getDomNode().getNamespaceURI(), lp.getDomNode().getLocalName()));
				cursor.dispose();
				
				// Set reference in Study Unit to group extant
				su.getLogicalProductReferenceList().add(getReference(lp, true, false));
			}
			su.getBaseLogicalProductList().removeAll(su.getBaseLogicalProductList());

			// Move Physical Data Product
			for (PhysicalDataProductType pdp : su.getPhysicalDataProductList()) {
				// Move Physical Structure Schemes
				for (PhysicalStructureSchemeType psScheme : pdp.getPhysicalStructureSchemeList()) {
					// Move from Physical Data Product to its group
					rp.getPhysicalStructureSchemeList().add(psScheme);
					
					setNoteAsReferenceType(pdp.addNewNote(), "PhysicalStructureSchemeReference", psScheme);
				}
				pdp.getPhysicalStructureSchemeList().removeAll(pdp.getPhysicalStructureSchemeList());

				// Move Record Layout Scheme
				for (RecordLayoutSchemeType rlScheme : pdp.getRecordLayoutSchemeList()) {
					rp.getRecordLayoutSchemeList().add(rlScheme);					
					setNoteAsReferenceType(pdp.addNewNote(), "RecordLayoutSchemeReference", rlScheme);
				}
				pdp.getRecordLayoutSchemeList().removeAll(pdp.getRecordLayoutSchemeList());

				org.belvatra.ddi_3_1.xml.xmlbeans.group.PhysicalDataProductType groupElem = rp.addNewPhysicalDataProduct();
				groupElem.setPhysicalDataProduct(pdp);

				// Set reference in Study Unit to group extant
				su.getPhysicalDataProductReferenceList().add(getReference(pdp, true, false));
			}
			su.getPhysicalDataProductList().removeAll(su.getPhysicalDataProductList());

			// Move other things directly referenced from Study Unit...

			// Move Physical Instance
			for (PhysicalInstanceType pi : su.getPhysicalInstanceList()) {
				rp.getPhysicalInstanceList().add(pi);
				su.getPhysicalInstanceReferenceList().add(getReference(pi, true, false));
			}
			su.getPhysicalInstanceList().removeAll(su.getPhysicalInstanceList());

			// Get and unset/store archive for move to new organizational units
			// level
			ArchiveType archive = su.getArchive();

			// The reference is built from the archive's @urn before unsetArchive, because the
			// archive is detached from the study unit once it is unset.
			if (archive != null) {
				su.getArchiveReferenceList().add(getReference(archive, true, false));
				rp.setArchive(archive);
				su.unsetArchive();
			}
		}
	}

	/**
	 * Set a note to contain a reference to its maintainable
	 * 
	 * @param note
	 * @param subject
	 * @param maintainable
	 * @throws DDIUtilsException 
	 */
	private static void setNoteAsReferenceType(NoteType note, String subject,
			MaintainableType maintainable) throws DDIUtilsException {
		note.setId(maintainable.getId());
		// The id is set first because getURN builds the note's URN from it, as "<parent
		// maintainable URN>:Note.<id>.<version>". The data collection or product holding the note
		// must therefore already have an @urn.
		note.setUrn(getURN(note));

		note.setType(NoteTypeCodeType.SYSTEM);

		// Set Subject
		CodeValueType cvt = CodeValueType.Factory.newInstance();
		cvt.setStringValue(subject);
		note.setSubject(cvt);

		RelationshipType rel = note.addNewRelationship();
		// The relationship points at the moved scheme through its @urn, so that scheme must carry
		// one.
		rel.setRelatedToReference(getReference(maintainable, true, false));

		// Have to add empty content to ensure validity
		note.addNewContent();
	}

	public static void writeDDI3File(DDIInstanceDocument ddi3doc, File ddi3File) throws DDIUtilsException {
		try {
			XmlOptions xmlOptions = new XmlOptions();
			xmlOptions.setSavePrettyPrint();
			// Aggressive namespaces moves declarations to the root, and the suggested prefixes
			// come from the recommended map.
			xmlOptions.setSaveAggressiveNamespaces();
			xmlOptions.setSaveSuggestedPrefixes(DDI31Utils.getDDI31PrefixMap()
					);

			ddi3doc.save(ddi3File, xmlOptions);					
		} catch (IOException e) {
			// Only the IOException message is kept in the wrapped exception.
			throw new DDIUtilsException(e.getMessage());
		}
	}

	/**
	 * Generate a random 16 character id with restricted first character (ensure
	 * that it is a proper Name type).
	 * 
	 * @return
	 * @throws DDIUtilsException 
	 */

	public static String generateUniqueMaintainableId(HashSet<String> reserved) throws DDIUtilsException {
		return generateUniqueId(16, reserved);
	}

	/**
	 * Generate an 8 character id with restricted first character (ensure that it
	 * is a proper Name type).
	 * 
	 * @return
	 * @throws DDIUtilsException 
	 */
	public static String generateUniqueIdentifiableId(HashSet<String> reserved) throws DDIUtilsException {
		return generateUniqueId(8, reserved);
	}

	
	/**
	 * Creates a unique (by randomization) identifier of the specified length
	 * whose first character is a letter.
	 * 
	 * @param length
	 * @param reserved
	 *            Set of reserved IDs if no duplicates are wanted.
	 * @return
	 * @throws DDIUtilsException 
	 */
	public static String generateUniqueId(int length, HashSet<String> reserved) throws DDIUtilsException {
		String charsStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		char[] chars = charsStr.toCharArray();

		// Seed with time, class hash and UUID bits.
		Random generator = new Random(System.currentTimeMillis() + DDI31Utils.class.hashCode() + UUID.randomUUID().getLeastSignificantBits());
		
		String id = "";
		boolean isUnique = false;
		int iter = 0;

		// First character is taken from the 52 letters only
		while (!isUnique) {
			// The first character comes from the 52 letters only, so the id starts with a letter.
			// The rest come from all 62 characters, giving 52 * 62^(length-1) possible ids.
			id += chars[generator.nextInt(52)];
			for (int i = 1; i < length; i++) {
				id += chars[generator.nextInt(chars.length)];
			}

			// With a null reserved set no uniqueness check is made.
			if (reserved == null) {
				isUnique = true;
			} else {
				if (!reserved.contains(id)) {
					isUnique = true;

					// The caller's reserved set is updated with each accepted id, so repeated
					// calls with the same set never return a duplicate.
					reserved.add(id);
				} else {
					// The id is built by appending, so it must be cleared before each retry.
					id = ""; // Reset ID to try again
				
					// After 50 consecutive collisions generation gives up rather than looping
					// forever on a crowded reserved set.
					if (++iter >= 50) {
						throw new DDIUtilsException("Too many iterations in id generator (" + iter + "). Key length is " + length + ", reserved list contains " + reserved.size() + " keys.");
					}					
				}
			}
		}
		
		return id;
	}

	public static String iso8106Timestamp(Date date) {
		// A new SimpleDateFormat is made per call because instances are not thread-safe. The time
		// zone is fixed to GMT so the literal 'Z' suffix is accurate.
		DateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * Write a file
	 * 
	 * @param doc
	 * @param filename
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static void writeXmlFile(Document doc, String filename)
			throws TransformerFactoryConfigurationError, TransformerException {
		// Prepare the DOM document for writing
		Source source = new DOMSource(doc);

		// Prepare the output file
		File file = new File(filename);
		Result result = new StreamResult(file);

		// Write the DOM document to the file
		Transformer xformer = TransformerFactory.newInstance().newTransformer();
		xformer.transform(source, result);
	}

	public static void writeXmlFile(LogicalProductDocument logicalProduct,
			String filename) throws IOException {
		File file = new File(filename);
		XmlOptions ops = new XmlOptions();
		ops.setSavePrettyPrint();
		logicalProduct.save(file, ops);
	}

	public static void writeXmlFile(PhysicalDataProductDocument physProduct,
			String filename) throws IOException {
		File file = new File(filename);
		XmlOptions ops = new XmlOptions();
		ops.setSavePrettyPrint();
		physProduct.save(file, ops);
	}

	public static void writeXmlFile(DDIInstanceDocument ddiLifecycle31,
			String filename) throws IOException {
		File file = new File(filename);
		// This is a subset of the recommended map, plus the xsi prefix for schema-instance
		// attributes.
		HashMap<String, String> suggestedPrefixes = new HashMap<String, String>();
		suggestedPrefixes.put("ddi:instance:3_1", "");
		suggestedPrefixes.put("ddi:group:3_1", "g");
		suggestedPrefixes.put("ddi:studyunit:3_1", "s");
		suggestedPrefixes.put("ddi:reusable:3_1", "r");
		suggestedPrefixes.put("ddi:conceptualcomponent:3_1", "c");
		suggestedPrefixes.put("ddi:datacollection:3_1", "d");
		suggestedPrefixes.put("http://www.w3.org/2001/XMLSchema-instance",
				"xsi");
		suggestedPrefixes.put("ddi:logicalproduct:3_1", "l");
		suggestedPrefixes.put("ddi:physicaldataproduct:3_1", "p");
		suggestedPrefixes.put("ddi:physicalinstance:3_1", "pi");
		suggestedPrefixes.put("ddi:archive:3_1", "a");
		XmlOptions ops = new XmlOptions();
		ops.setSavePrettyPrint();
		ops.setSaveSuggestedPrefixes(suggestedPrefixes);
		ops.setSaveAggressiveNamespaces();
		ops.setValidateOnSet();
		ddiLifecycle31.save(file, ops);
	}

	public static void writeXmlFile(PhysicalInstanceType physInst,
			String filename) throws IOException {
		File file = new File(filename);
		XmlOptions ops = new XmlOptions();
		ops.setSavePrettyPrint();

		physInst.save(file, ops);
	}
}
