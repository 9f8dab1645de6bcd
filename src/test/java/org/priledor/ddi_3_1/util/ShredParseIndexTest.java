/*
 * Tests a round trip over the shared test instance: the shredder splits it into maintainables, the
 * parser reads their XML text back, and the reference indexer maps each referring URN to the set
 * of URNs it references. shred() rebuilds its list from a freshly loaded instance on each call, so
 * no test sees another's changes. Expected values are written as URN tails after AGENCY and turned
 * back into full URNs before comparing. The parser is checked in both forms: one given the URN to
 * expect, one reading the URN from the fragment itself.
 */
package org.priledor.ddi_3_1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.priledor.ddi_3_1.util.TestDocuments.AGENCY;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.XmlCursor;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CodeSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;
import org.junit.Test;
import org.priledor.ddi.util.xml.beans.exceptions.ParserException;
import org.priledor.ddi_3_1.util.references.ReferenceIndexer;
import org.priledor.ddi_3_1.util.xml.beans.impl.DDI31MaintainableParser;

/**
 * Shredding an instance into maintainables, parsing them back and indexing their references.
 */
public class ShredParseIndexTest {

	private static final String[] SHREDDED = {
			"extensions:studyunit StudyUnit.SU1", "extensions:archive Archive.AR1",
			"archive OrganizationScheme.OS1", "extensions:logicalproduct LogicalProduct.LP1",
			"logicalproduct CategoryScheme.CatS1", "logicalproduct CodeScheme.CodS1",
			"logicalproduct VariableScheme.VS1", "extensions:conceptualcomponent ConceptualComponent.CC1",
			"conceptualcomponent ConceptScheme.CS1", "conceptualcomponent UniverseScheme.US1",
			"extensions:datacollection DataCollection.DC1", "datacollection QuestionScheme.QS1",
			"datacollection ControlConstructScheme.CCS1",
			"extensions:physicaldataproduct PhysicalDataProduct.PDP1",
			"physicaldataproduct RecordLayoutScheme.RLS1", "physicalinstance PhysicalInstance.PI1",
			"extensions:conceptualcomponent ConceptualComponent.CC2", "conceptualcomponent ConceptScheme.CS2",
			"extensions:logicalproduct LogicalProduct.LP2", "logicalproduct VariableScheme.VS2" };

	/**
	 * Copies the shredder's result into an ArrayList so tests can read it by position.
	 */
	private static List<AbstractMaintainableType> shred() throws Exception {
		return new ArrayList<AbstractMaintainableType>(
				new DDI31MaintainableShredder().shred(TestDocuments.instance()));
	}

	@Test
	public void shredsContainersIntoReferencesAndListsTheirContent() throws Exception {
		List<AbstractMaintainableType> maintainables = shred();
		List<String> found = new ArrayList<String>();
		for (AbstractMaintainableType maintainable : maintainables) {
			String namespace = maintainable.schemaType().getName().getNamespaceURI();
			found.add(namespace.replaceAll("^ddi:|:3_1$", "") + " "
					+ maintainable.getUrn().replaceAll("^" + AGENCY + "|\\.1\\.0\\.0$", ""));
			if (namespace.startsWith("ddi:extensions:")) {
				// A container holds references only: no maintainable stands below it.
				XmlCursor cursor = maintainable.newCursor();
				cursor.selectPath("./*");
				while (cursor.toNextSelection()) {
					assertFalse(cursor.getName().toString(), cursor.getObject() instanceof AbstractMaintainableType);
				}
				// Releases the cursor once every child has been checked.
				cursor.dispose();
			}
		}
		assertEquals(Arrays.asList(SHREDDED), found);
		// Containers point at the maintainables taken out of them by URN. Positions follow
		// SHREDDED: 1 is the archive, 16 is ConceptualComponent CC2 and 0 is the study unit.
		assertTrue(maintainables.get(1).xmlText().contains("<r:URN>" + AGENCY + "OrganizationScheme.OS1.1.0.0</r:URN>"));
		assertTrue(maintainables.get(16).xmlText().contains("<r:URN>" + AGENCY + "ConceptScheme.CS2.1.0.0</r:URN>"));
		assertTrue(maintainables.get(0).xmlText().contains("<r:URN>" + AGENCY + "LogicalProduct.LP1.1.0.0</r:URN>"));

		// Moved into a resource package, the physical instance is listed from there, once.
		DDIInstanceDocument moved = TestDocuments.instance();
		DDI31Utils.studyUnitToResourcePakcage(moved);
		List<String> urns = new ArrayList<String>();
		for (AbstractMaintainableType maintainable : new DDI31MaintainableShredder().shred(moved)) {
			urns.add(maintainable.getUrn());
		}
		// A count of exactly 1 fails both when the instance is lost and when it is listed from the
		// study unit as well as from the package.
		assertEquals(1, Collections.frequency(urns, AGENCY + "PhysicalInstance.PI1.1.0.0"));
	}

	@Test
	public void parsesShreddedMaintainablesBackIntoTheirTypes() throws Exception {
		DDI31MaintainableParser parser = new DDI31MaintainableParser();
		for (AbstractMaintainableType maintainable : shred()) {
			String urn = maintainable.getUrn();
			// Reads the static "type" field of the bean class registered for the URN's class
			// through reflection. If the field is absent, getField throws and the test fails.
			Object type = URN.getURN(urn).getDDIClass().getXmlBeanClass().getField("type").get(null);
			// Parses the same text twice: once against the expected URN and once taking the URN
			// from the fragment.
			for (AbstractMaintainableType parsed : new AbstractMaintainableType[] {
					parser.parseXmlString(urn, maintainable.xmlText()),
					parser.parseXmlString(maintainable.xmlText()) }) {
				// Identity is compared because both sides should be the one static SchemaType of
				// that bean class.
				assertSame(urn, type, parsed.schemaType());
				assertEquals(urn, parsed.getUrn());
			}
		}
	}

	@Test
	public void parserRejectsWhatIsNoMaintainable() {
		DDI31MaintainableParser parser = new DDI31MaintainableParser();
		String scheme = "<xml-fragment urn=\"" + AGENCY + "CodeScheme.CodS1.1.0.0\"/>";
		// Each row is {expected URN or null, XML}, and a null first element selects the
		// one-argument parse. The rows are: a Code URN expected for a scheme fragment, a malformed
		// expected URN, unterminated XML, an id with no urn, an identifiable urn, a malformed urn,
		// and text that is not XML.
		String[][] calls = { { AGENCY + "CodeScheme.CodS1.1.0.0:Code.C1.1.0.0", scheme },
				{ "urn:ddi:bad", scheme }, { AGENCY + "CodeScheme.CodS1.1.0.0", "<xml-fragment" },
				{ null, "<xml-fragment id=\"CodS1\"/>" },
				{ null, "<xml-fragment urn=\"" + AGENCY + "CodeScheme.CodS1.1.0.0:Code.C1.1.0.0\"/>" },
				{ null, "<xml-fragment urn=\"urn:ddi:bad\"/>" }, { null, "not xml" } };
		for (String[] call : calls) {
			try {
				if (call[0] == null) {
					parser.parseXmlString(call[1]);
				} else {
					parser.parseXmlString(call[0], call[1]);
				}
				// Reached only when parsing returned normally; the failing row is printed in the
				// message.
				fail(Arrays.toString(call));
			} catch (ParserException expected) {
			}
		}
	}

	/**
	 * Records the entry for one referrer: its full URN maps to the set of referenced URNs. Tails
	 * that already start with "urn:", such as other agencies' URNs, are kept as they are, and the
	 * rest get AGENCY in front. With no tails the set is empty, so the referrer is still expected
	 * as a key.
	 */
	private static void expect(Map<String, Set<String>> index, String referrer, String... referenced) {
		Set<String> urns = new HashSet<String>();
		for (String tail : referenced) {
			urns.add(tail.startsWith("urn:") ? tail : AGENCY + tail);
		}
		index.put(AGENCY + referrer, urns);
	}

	@Test
	public void indexesReferencesOfShreddedAndParsedMaintainables() throws Exception {
		String c1 = "ConceptScheme.CS1.1.0.0:Concept.C1.1.0.0";
		String qi1 = "QuestionScheme.QS1.1.0.0:QuestionItem.QI1.1.0.0";
		String vs2 = "VariableScheme.VS2.1.0.0";
		String lp2 = "LogicalProduct.LP2.1.0.0";
		Map<String, Set<String>> expected = new HashMap<String, Set<String>>();
		// The study unit also references a universe of another agency, so that URN is given in
		// full.
		expect(expected, "StudyUnit.SU1.1.0.0", "Archive.AR1.1.0.0", "PhysicalInstance.PI1.1.0.0",
				"PhysicalDataProduct.PDP1.1.0.0", "DataCollection.DC1.1.0.0", "ConceptualComponent.CC1.1.0.0",
				"LogicalProduct.LP1.1.0.0",
				"urn:ddi:org.other:UniverseScheme.US9.1.0.0:Universe.U9.1.0.0");
		expect(expected, "LogicalProduct.LP1.1.0.0", "CategoryScheme.CatS1.1.0.0",
				"CodeScheme.CodS1.1.0.0", "VariableScheme.VS1.1.0.0");
		expect(expected, "CodeScheme.CodS1.1.0.0", "CategoryScheme.CatS1.1.0.0");
		expect(expected, "VariableScheme.VS1.1.0.0:Variable.V1.1.0.0", c1, qi1,
				"CodeScheme.CodS1.1.0.0", "UniverseScheme.US1.1.0.0:Universe.U1.1.0.0");
		expect(expected, "VariableScheme.VS1.1.0.0:VariableGroup.VG1.1.0.0",
				"VariableScheme.VS1.1.0.0:Variable.V1.1.0.0");
		expect(expected, "ConceptualComponent.CC1.1.0.0", "ConceptScheme.CS1.1.0.0", "UniverseScheme.US1.1.0.0");
		expect(expected, "ConceptScheme.CS1.1.0.0:ConceptGroup.CG1.1.0.0", c1,
				"ConceptScheme.CS1.1.0.0:Concept.C2.1.0.0");
		expect(expected, "DataCollection.DC1.1.0.0", "QuestionScheme.QS1.1.0.0",
				"ControlConstructScheme.CCS1.1.0.0");
		expect(expected, qi1, c1);
		expect(expected, "ControlConstructScheme.CCS1.1.0.0:QuestionConstruct.QC1.1.0.0", qi1);
		expect(expected, "ControlConstructScheme.CCS1.1.0.0:Sequence.SQ1.1.0.0",
				"ControlConstructScheme.CCS1.1.0.0:QuestionConstruct.QC1.1.0.0");
		expect(expected, "PhysicalDataProduct.PDP1.1.0.0", "RecordLayoutScheme.RLS1.1.0.0");
		expect(expected, "PhysicalInstance.PI1.1.0.0", "RecordLayoutScheme.RLS1.1.0.0:RecordLayout.RL1.1.0.0");
		expect(expected, "ConceptualComponent.CC2.1.0.0", "ConceptScheme.CS2.1.0.0");
		expect(expected, "ConceptScheme.CS2.1.0.0:ConceptGroup.CG2.1.0.0", "ConceptScheme.CS2.1.0.0:Concept.C3.1.0.0");
		expect(expected, lp2, vs2);
		expect(expected, lp2 + ":Note.N1.1.0.0", vs2 + ":Variable.V21.1.0.0");
		expect(expected, lp2 + ":Note.N2.1.0.0", vs2 + ":Variable.V22.1.0.0");
		expect(expected, lp2 + ":Note.N3.1.0.0", vs2 + ":Variable.V21.1.0.0");
		// The variables reference nothing, but they are expected to appear in the index as keys
		// with empty sets.
		expect(expected, vs2 + ":Variable.V21.1.0.0");
		expect(expected, vs2 + ":Variable.V22.1.0.0");

		DDI31MaintainableParser parser = new DDI31MaintainableParser();
		Map<String, Set<String>> shredded = new HashMap<String, Set<String>>();
		Map<String, Set<String>> parsed = new HashMap<String, Set<String>>();
		for (AbstractMaintainableType maintainable : shred()) {
			// putAll merges each maintainable's index into one map, and a key indexed twice keeps
			// the later set. Both maps must equal the same expectation, so shredding and reparsing
			// must yield the same references.
			shredded.putAll(ReferenceIndexer.indexMaintainable(maintainable));
			parsed.putAll(ReferenceIndexer.indexMaintainable(parser.parseXmlString(maintainable.xmlText())));
		}
		assertEquals(expected, shredded);
		assertEquals(expected, parsed);
	}

	@Test(expected = RuntimeException.class)
	public void indexRejectsAReferenceWithoutUrn() {
		// The reference gets only an ID and no URN, and indexMaintainable must then throw the
		// RuntimeException the annotation expects.
		CodeSchemeType scheme = CodeSchemeType.Factory.newInstance();
		scheme.addNewCategorySchemeReference().addNewID().setStringValue("CatS1");
		ReferenceIndexer.indexMaintainable(scheme);
	}
}
