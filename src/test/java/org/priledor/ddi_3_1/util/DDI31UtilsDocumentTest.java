/*
 * Exercises the document jobs of DDI31Utils on the test instance: building URNs and agencies from
 * ids, versions and enclosing objects, turning URNs and objects into references, and checking
 * referential integrity. It also moves a study unit's contents into a resource package and writes
 * files that must parse back to the same content. Each test fetches documents from
 * TestDocuments.instance() and edits them in place, so the expectations assume each call yields
 * its own document. Expected URN strings are built on the AGENCY prefix and on VS1, so they follow
 * the test data.
 */
package org.priledor.ddi_3_1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.priledor.ddi_3_1.util.TestDocuments.AGENCY;
import static org.priledor.ddi_3_1.util.TestDocuments.logicalProduct;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.apache.xmlbeans.XmlOptions;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.DataCollectionType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.MultipleQuestionItemType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.ResourcePackageType;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalDataProductDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicalinstance.PhysicalInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.NoteType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.NoteTypeCodeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.OtherMaterialType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.ReferenceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.SchemeReferenceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.studyunit.StudyUnitType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.priledor.ddi.util.exceptions.DDIUtilsException;

/**
 * The document jobs of DDI31Utils on the test instance.
 */
public class DDI31UtilsDocumentTest {

	private static final String VS1 = AGENCY + "VariableScheme.VS1.1.0.0";

	/**
	 * JUnit creates a new temporary directory before each test and deletes it after, so files
	 * written by one test never meet those of another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void urnsOfElements() throws Exception {
		StudyUnitType su = TestDocuments.instance().getDDIInstance().getStudyUnitArray(0);
		assertEquals(AGENCY + "StudyUnit.SU1.1.0.0", DDI31Utils.getURN(su));

		VariableSchemeType vs = logicalProduct(su).getVariableSchemeArray(0);
		VariableType variable = vs.getVariableArray(0);
		assertEquals(VS1 + ":Variable.V1.1.0.0", DDI31Utils.getURN(variable));
		variable.unsetUrn();
		variable.setVersion("2.0.0");
		assertEquals(VS1 + ":Variable.V1.2.0.0", DDI31Utils.getURN(variable));
		assertEquals("org.example", DDI31Utils.findAgency(variable));

		// A maintainable with neither URN nor version still gets VS1, so a missing version is
		// written as 1.0.0.
		vs.unsetUrn();
		vs.unsetVersion();
		assertEquals(VS1, DDI31Utils.getURN(vs));

		// A partial agency becomes "org." + agency in the agency field only.
		vs.setAgency("example");
		vs.setId("example1");
		assertEquals("urn:ddi:org.example:VariableScheme.example1.1.0.0", DDI31Utils.getURN(vs));
		// A stored URN with the partial agency is not returned as set: the agency is still
		// widened, giving the same URN as the line above.
		vs.setUrn("urn:ddi:example:VariableScheme.example1.1.0.0");
		assertEquals("urn:ddi:org.example:VariableScheme.example1.1.0.0", DDI31Utils.getURN(vs));
	}

	@Test
	public void identifiableTakesTheVersionOfItsNearestVersionable() throws Exception {
		StudyUnitType su = TestDocuments.instance().getDDIInstance().getStudyUnitArray(0);
		DataCollectionType dc = su.getDataCollectionArray(0);
		QuestionSchemeType qs = dc.getQuestionSchemeArray(0);
		// Two nested versionable items with versions of their own, so the test can show which one
		// the inner identifiable takes.
		MultipleQuestionItemType outer = qs.addNewMultipleQuestionItem();
		outer.setVersion("2.0.0");
		MultipleQuestionItemType inner = outer.addNewMultipleQuestionItem();
		inner.setVersion("3.0.0");
		OtherMaterialType material = inner.addNewOtherMaterial();
		material.setId("OM1");
		// OtherMaterial has no version of its own, so it takes 3.0.0 from the inner item, the
		// nearer one, while its maintainable part is still the question scheme's URN.
		assertEquals(qs.getUrn() + ":OtherMaterial.OM1.3.0.0", DDI31Utils.getURN(material));
		assertEquals("org.example", DDI31Utils.findAgency(material));

		// The same rule one level up: a note held directly by the data collection takes the
		// collection's version 4.0.0 and the collection's URN.
		dc.setVersion("4.0.0");
		NoteType note = dc.addNewNote();
		note.setId("N9");
		assertEquals(dc.getUrn() + ":Note.N9.4.0.0", DDI31Utils.getURN(note));
	}

	/**
	 * A variant of Supplier that may throw the checked DDIUtilsException, so the lambdas below can
	 * be tried in one loop.
	 */
	private interface Call {
		Object call() throws DDIUtilsException;
	}

	@Test
	public void urnsNeedAParentMaintainableAndAnAgency() {
		VariableType variable = VariableType.Factory.newInstance();
		variable.setId("V9");
		// Each call lacks a parent maintainable: a variable with only an id, an OtherMaterial with
		// nothing set, and an agency lookup on the lone variable. Every one must throw
		// DDIUtilsException.
		for (Call call : new Call[] { () -> DDI31Utils.getURN(variable),
				() -> DDI31Utils.getURN(OtherMaterialType.Factory.newInstance()),
				() -> DDI31Utils.findAgency(variable) }) {
			try {
				call.call();
				fail("no parent maintainable");
			} catch (DDIUtilsException expected) {
			}
		}
	}

	@Test
	public void referencesFromUrns() throws Exception {
		// The first flag asks for the URN element and the second for id fields; with only the
		// first, the reference holds the URN and no ID.
		ReferenceType byUrn = DDI31Utils.getReferenceFromUrn(VS1, true, false);
		assertEquals(VS1, byUrn.getURNArray(0).getStringValue());
		assertFalse(byUrn.isSetID());

		// With only the second flag, the URN is split into ID and agency; version 1.0.0 leaves
		// Version unset, while 2.0.0 below is written out.
		ReferenceType maintainable = DDI31Utils.getReferenceFromUrn(VS1, false, true);
		assertEquals(0, maintainable.sizeOfURNArray());
		assertEquals("VS1", maintainable.getID().getStringValue());
		assertEquals("org.example", maintainable.getIdentifyingAgencyArray(0));
		assertFalse(maintainable.isSetVersion());
		ReferenceType versioned = ReferenceType.Factory.newInstance();
		DDI31Utils.referenceUrnToId(versioned, AGENCY + "VariableScheme.VS1.2.0.0");
		assertEquals("2.0.0", versioned.getVersion().getStringValue());

		// For an identifiable's URN the reference gets the item's ID and version, plus a Scheme
		// sub-reference for the maintainable part, VS1 at 2.0.0.
		ReferenceType identifiable = DDI31Utils.getReferenceFromUrn(
				AGENCY + "VariableScheme.VS1.2.0.0:Variable.V1.3.0.0", true, true);
		assertEquals(1, identifiable.sizeOfURNArray());
		assertEquals("V1", identifiable.getID().getStringValue());
		assertEquals("3.0.0", identifiable.getVersion().getStringValue());
		assertEquals("VS1", identifiable.getScheme().getID().getStringValue());
		assertEquals("org.example", identifiable.getScheme().getIdentifyingAgencyArray(0));
		assertEquals("2.0.0", identifiable.getScheme().getVersion().getStringValue());
		ReferenceType defaults = DDI31Utils.getReferenceFromUrn(VS1 + ":Variable.V1.1.0.0", false, true);
		assertFalse(defaults.isSetVersion() || defaults.getScheme().isSetVersion());

		// Null, empty, a URN with only its agency, and one with a third colon-separated part must
		// all be rejected.
		for (String bad : new String[] { null, "", "urn:ddi:org.example", VS1 + ":Variable.V1.1.0.0:x" }) {
			try {
				DDI31Utils.getReferenceFromUrn(bad, true, true);
				fail(bad);
			} catch (DDIUtilsException expected) {
			}
		}
	}

	@Test
	public void referencesToObjects() throws Exception {
		StudyUnitType su = TestDocuments.instance().getDDIInstance().getStudyUnitArray(0);
		VariableSchemeType vs = logicalProduct(su).getVariableSchemeArray(0);
		// With both flags set, the scheme reference carries the URN and the ID together.
		SchemeReferenceType schemeRef = DDI31Utils.getSchemeReference(vs, true, true);
		assertEquals(VS1, schemeRef.getURNArray(0).getStringValue());
		assertEquals("VS1", schemeRef.getID().getStringValue());
		assertEquals(su.getUrn(), DDI31Utils.getReference(su, true, false).getURNArray(0).getStringValue());
		assertEquals("V1", DDI31Utils.getReference(vs.getVariableArray(0), false, true).getID().getStringValue());
		// A note built alone with only a URN set still yields a reference, its ID read from that
		// URN since it has no parent.
		NoteType note = NoteType.Factory.newInstance();
		note.setUrn(AGENCY + "LogicalProduct.LP2.1.0.0:Note.N1.1.0.0");
		assertEquals("N1", DDI31Utils.getReference(note, false, true).getID().getStringValue());
	}

	@Test
	public void referentialIntegrity() throws Exception {
		// A URN of another agency that the sound instance refers to. The two-argument check
		// passes, the three-argument check passes when this URN is in the given set, and it fails
		// with an empty set.
		String external = "urn:ddi:org.other:UniverseScheme.US9.1.0.0:Universe.U9.1.0.0";
		DDIInstanceType sound = TestDocuments.instance().getDDIInstance();
		assertTrue(DDI31Utils.checkReferentialIntegrity(sound, new ArrayList<String>()));
		assertTrue(DDI31Utils.checkReferentialIntegrity(sound, null, new HashSet<String>(
				Collections.singleton(external))));
		assertFalse(DDI31Utils.checkReferentialIntegrity(sound, null, new HashSet<String>()));

		DDIInstanceType duplicate = TestDocuments.instance().getDDIInstance();
		VariableType variable = duplicate.getResourcePackageArray(0).getVariableSchemeArray(0).getVariableArray(1);
		// Giving a variable the resource package's URN makes two elements share one URN, which the
		// check must report.
		variable.setUrn(duplicate.getResourcePackageArray(0).getUrn());
		assertFalse(DDI31Utils.checkReferentialIntegrity(duplicate, null));

		DDIInstanceType dangling = TestDocuments.instance().getDDIInstance();
		// Points a variable group's reference at V9, which no element in the instance holds.
		logicalProduct(dangling.getStudyUnitArray(0)).getVariableSchemeArray(0).getVariableGroupArray(0)
				.getVariableReferenceArray(0).getURNArray(0).setStringValue(VS1 + ":Variable.V9.1.0.0");
		assertFalse(DDI31Utils.checkReferentialIntegrity(dangling, null));
	}

	@Test
	public void studyUnitMovesIntoANewResourcePackage() throws Exception {
		DDIInstanceDocument doc = TestDocuments.instance();
		// The moved document is written and parsed back, so every assertion below runs on the
		// serialized form.
		DDI31Utils.studyUnitToResourcePakcage(doc);
		File file = folder.newFile("moved.xml");
		DDI31Utils.writeDDI3File(doc, file);
		DDIInstanceType instance = DDIInstanceDocument.Factory.parse(file).getDDIInstance();

		StudyUnitType su = instance.getStudyUnitArray(0);
		// The study unit keeps none of its modules inline and no archive; each is replaced by a
		// reference, such as the one to ConceptualComponent CC1.
		assertEquals(0, su.sizeOfConceptualComponentArray() + su.sizeOfDataCollectionArray()
				+ su.sizeOfBaseLogicalProductArray() + su.sizeOfPhysicalDataProductArray()
				+ su.sizeOfPhysicalInstanceArray());
		assertFalse(su.isSetArchive());
		assertEquals(AGENCY + "ConceptualComponent.CC1.1.0.0",
				su.getConceptualComponentReferenceArray(0).getURNArray(0).getStringValue());
		assertEquals(1, su.sizeOfDataCollectionReferenceArray());
		assertEquals(AGENCY + "LogicalProduct.LP1.1.0.0",
				su.getLogicalProductReferenceArray(0).getURNArray(0).getStringValue());
		assertEquals(1, su.sizeOfPhysicalDataProductReferenceArray());
		assertEquals(1, su.sizeOfPhysicalInstanceReferenceArray());
		assertEquals(AGENCY + "Archive.AR1.1.0.0", su.getArchiveReferenceArray(0).getURNArray(0).getStringValue());

		// The new package comes after the existing one, at index 1, and takes the study unit's id:
		// ResourcePackage.SU1.1.0.0.
		ResourcePackageType rp = instance.getResourcePackageArray(1);
		assertEquals(AGENCY + "ResourcePackage.SU1.1.0.0", rp.getUrn());
		assertEquals("AR1", rp.getArchive().getId());
		// The conceptual component inside the package now refers to its concept scheme, which sits
		// at the package's top level.
		assertEquals(AGENCY + "ConceptScheme.CS1.1.0.0", rp.getConceptsArray(0)
				.getConceptualComponent().getConceptSchemeReferenceArray(0).getURNArray(0).getStringValue());
		assertEquals("CS1", rp.getConceptSchemeArray(0).getId());
		assertEquals("US1", rp.getUniverseSchemeArray(0).getId());
		assertEquals("QS1", rp.getQuestionSchemeArray(0).getId());
		assertEquals("CCS1", rp.getControlConstructSchemeArray(0).getId());
		assertEquals("CatS1", rp.getCategorySchemeArray(0).getId());
		assertEquals("CodS1", rp.getCodeSchemeArray(0).getId());
		assertEquals("VS1", rp.getVariableSchemeArray(0).getId());
		assertEquals("RLS1", rp.getRecordLayoutSchemeArray(0).getId());
		assertEquals("PI1", rp.getPhysicalInstanceArray(0).getId());

		DataCollectionType dc = rp.getDataCollectionArray(0).getDataCollection();
		assertEquals(0, dc.sizeOfQuestionSchemeArray() + dc.sizeOfControlConstructSchemeArray());
		NoteType note = dc.getNoteArray(0);
		assertEquals(NoteTypeCodeType.SYSTEM, note.getType());
		assertEquals("QuestionSchemeReference", note.getSubject().getStringValue());
		assertEquals(AGENCY + "QuestionScheme.QS1.1.0.0",
				note.getRelationshipArray(0).getRelatedToReference().getURNArray(0).getStringValue());
		assertEquals(dc.getUrn() + ":Note.QS1.1.0.0", note.getUrn());
		assertEquals("RecordLayoutSchemeReference", rp.getPhysicalDataProductArray(0)
				.getPhysicalDataProduct().getNoteArray(0).getSubject().getStringValue());
		LogicalProductType lp = (LogicalProductType) rp.getLogicalProductArray(0).getBaseLogicalProduct();
		assertEquals(VS1, lp.getVariableSchemeReferenceArray(0).getURNArray(0).getStringValue());
		assertEquals(0, lp.sizeOfVariableSchemeArray());
		// After the move, every reference must still resolve.
		assertTrue(DDI31Utils.checkReferentialIntegrity(instance, null));
	}

	/**
	 * The instance as text, without its namespace declarations, whose order may change.
	 */
	private static String content(DDIInstanceDocument doc) {
		// The optional (:\w+)? group matches both default and prefixed declarations, such as
		// xmlns="…" and xmlns:pi="…", each with its leading space.
		return doc.getDDIInstance().xmlText().replaceAll(" xmlns(:\\w+)?=\"[^\"]*\"", "");
	}

	@Test
	public void filesParseBack() throws Exception {
		DDIInstanceDocument doc = TestDocuments.instance();
		// Whitespace-only text is stripped on both sides, so indentation added by the writers does
		// not count as a difference.
		XmlOptions strip = new XmlOptions().setLoadStripWhitespace();
		String expected = content(DDIInstanceDocument.Factory.parse(doc.xmlText(), strip));

		File ddi3 = folder.newFile("ddi3.xml");
		DDI31Utils.writeDDI3File(doc, ddi3);
		String written = new String(Files.readAllBytes(ddi3.toPath()), "UTF-8");
		assertTrue(written.contains("<DDIInstance") && written.contains("xmlns=\"ddi:instance:3_1\""));
		// getDDI31PrefixMap maps namespace to prefix, so each prefix's namespace is found by
		// searching the values; Optional.get throws if a prefix is missing.
		for (String prefix : new String[] { "r", "s", "g", "a", "c", "d", "l", "p", "pi" }) {
			String namespace = DDI31Utils.getDDI31PrefixMap().entrySet().stream()
					.filter(e -> e.getValue().equals(prefix)).findFirst().get().getKey();
			assertTrue(prefix, written.contains("xmlns:" + prefix + "=\"" + namespace + "\""));
		}
		assertEquals(expected, content(DDIInstanceDocument.Factory.parse(ddi3, strip)));

		String instanceFile = folder.getRoot() + "/instance.xml";
		// The path-string overload must give a file that parses to the same content as the DDI3
		// file.
		DDI31Utils.writeXmlFile(doc, instanceFile);
		assertEquals(expected, content(DDIInstanceDocument.Factory.parse(new File(instanceFile), strip)));

		String domFile = folder.getRoot() + "/dom.xml";
		// The DOM node of the whole document, cast to Document, goes through the DOM overload of
		// writeXmlFile.
		DDI31Utils.writeXmlFile((org.w3c.dom.Document) doc.getDomNode(), domFile);
		assertEquals(expected, content(DDIInstanceDocument.Factory.parse(new File(domFile), strip)));

		StudyUnitType su = doc.getDDIInstance().getStudyUnitArray(0);
		// Module documents and a bare PhysicalInstanceType are written too; each check reads one
		// id or URN back rather than comparing whole text.
		LogicalProductDocument lpDoc = LogicalProductDocument.Factory.newInstance();
		lpDoc.setLogicalProduct(logicalProduct(su));
		String lpFile = folder.getRoot() + "/lp.xml";
		DDI31Utils.writeXmlFile(lpDoc, lpFile);
		assertEquals("VS1", LogicalProductDocument.Factory.parse(new File(lpFile)).getLogicalProduct()
				.getVariableSchemeArray(0).getId());

		PhysicalDataProductDocument pdpDoc = PhysicalDataProductDocument.Factory.newInstance();
		pdpDoc.setPhysicalDataProduct(su.getPhysicalDataProductArray(0));
		String pdpFile = folder.getRoot() + "/pdp.xml";
		DDI31Utils.writeXmlFile(pdpDoc, pdpFile);
		assertEquals("RLS1", PhysicalDataProductDocument.Factory.parse(new File(pdpFile))
				.getPhysicalDataProduct().getRecordLayoutSchemeArray(0).getId());

		String piFile = folder.getRoot() + "/pi.xml";
		DDI31Utils.writeXmlFile(su.getPhysicalInstanceArray(0), piFile);
		assertEquals(su.getPhysicalInstanceArray(0).getRecordLayoutReferenceArray(0).getURNArray(0)
				.getStringValue(), PhysicalInstanceType.Factory.parse(new File(piFile))
				.getRecordLayoutReferenceArray(0).getURNArray(0).getStringValue());
	}
}
