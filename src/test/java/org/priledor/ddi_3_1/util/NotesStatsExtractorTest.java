/*
 * Tests three helpers on the test instance: DDI31IdentifiableExtractor, which lists the
 * identifiables inside an object, and DDI31Stats, whose counts are checked against known figures.
 * The third, DDI31NotesDuplicator, copies the notes held by the first resource package's logical
 * product from one instance's variables to the matching variables of another, by name or by id and
 * through optional filters. The helpers notes(), variables(), target() and copied() set up the
 * copying cases so each starts from fresh source and target documents.
 */
package org.priledor.ddi_3_1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.priledor.ddi_3_1.util.TestDocuments.AGENCY;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableGroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractIdentifiableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.NoteType;
import org.junit.Test;
import org.priledor.ddi_3_1.util.DDI31NotesDuplicator.OPTION;

/**
 * Identifiable extraction, note copying and statistics.
 */
public class NotesStatsExtractorTest {

	/**
	 * The URN of variable V21 in scheme VS2, which the name-matched notes N1 and N3 refer to in
	 * the target.
	 */
	private static final String V21 = AGENCY + "VariableScheme.VS2.1.0.0:Variable.V21.1.0.0";

	@Test
	public void extractsCopiesOfIdentifiablesDepthFirst() throws Exception {
		VariableSchemeType scheme = TestDocuments.logicalProduct(TestDocuments.instance().getDDIInstance()
				.getStudyUnitArray(0)).getVariableSchemeArray(0);
		String before = scheme.xmlText();
		// found[0] is variable V1 and found[1] a variable group; the scheme itself is not among
		// them.
		AbstractIdentifiableType[] found = new DDI31IdentifiableExtractor().getIdentifiables(scheme);
		assertEquals(2, found.length);
		assertTrue(found[0] instanceof VariableType);
		assertEquals("V1", found[0].getId());
		assertTrue(found[1] instanceof VariableGroupType);
		// Changing the returned objects leaves the scheme's text as it was, so the extractor hands
		// back copies.
		found[0].setId("changed");
		((VariableType) found[0]).getVariableNameArray(0).setStringValue("changed");
		assertEquals(before, scheme.xmlText());
	}

	private static LogicalProductType notes(DDIInstanceType instance) {
		return (LogicalProductType) instance.getResourcePackageArray(0).getLogicalProductArray(0)
				.getBaseLogicalProduct();
	}

	private static VariableSchemeType variables(DDIInstanceType instance) {
		return instance.getResourcePackageArray(0).getVariableSchemeArray(0);
	}

	/**
	 * A target like the source, without notes, whose variable V22 is named "gender", not "sex".
	 */
	private static DDIInstanceType target() throws Exception {
		DDIInstanceType target = TestDocuments.instance().getDDIInstance();
		// The list view is live, so clearing it removes every note from the target's logical
		// product.
		notes(target).getNoteList().clear();
		variables(target).getVariableArray(1).getVariableNameArray(0).setStringValue("gender");
		return target;
	}

	/**
	 * Copies the notes by id, keeping their ids, through the given filter, and returns the ids
	 * copied.
	 */
	private static List<String> copied(OPTION filter, Object value) throws Exception {
		Map<OPTION, Object> options = new EnumMap<OPTION, Object>(OPTION.class);
		// Flags carry a null value; only the filter under test has a value of its own.
		options.put(OPTION.MATCH_BY_ID, null);
		options.put(OPTION.PRESERVE_ID, null);
		options.put(filter, value);
		DDIInstanceType source = TestDocuments.instance().getDDIInstance();
		DDIInstanceType target = target();
		DDI31NotesDuplicator.copyVariableNotes(notes(source), notes(target), variables(source),
				variables(target), options);
		List<String> ids = new ArrayList<String>();
		for (NoteType note : notes(target).getNoteList()) {
			ids.add(note.getId());
		}
		return ids;
	}

	@Test
	public void copiesNotesToTheMatchingVariables() throws Exception {
		DDIInstanceType source = TestDocuments.instance().getDDIInstance();
		DDIInstanceType target = target();
		// The two-instance call matches by name and gives each copy a new 8-character id.
		DDI31NotesDuplicator.copyVariableNotes(source, target);

		// By name, "sex" has no match: N1 and N3 are copied, with new ids.
		LogicalProductType lp = notes(target);
		assertEquals(2, lp.sizeOfNoteArray());
		assertEquals("Income before tax", lp.getNoteArray(0).getContent().getStringValue());
		assertEquals("Yearly", lp.getNoteArray(1).getContent().getStringValue());
		for (NoteType note : lp.getNoteList()) {
			assertEquals(8, note.getId().length());
			// A copied note's URN is the target logical product's URN plus Note, its new id and
			// version 1.0.0.
			assertEquals(lp.getUrn() + ":Note." + note.getId() + ".1.0.0", note.getUrn());
			assertEquals(V21, note.getRelationshipArray(0).getRelatedToReference().getURNArray(0).getStringValue());
		}
		assertNotEquals(lp.getNoteArray(0).getId(), lp.getNoteArray(1).getId());

		// By id all three match; a note whose id the target holds already is not copied again.
		Map<OPTION, Object> options = new EnumMap<OPTION, Object>(OPTION.class);
		options.put(OPTION.MATCH_BY_ID, null);
		options.put(OPTION.PRESERVE_ID, null);
		DDI31NotesDuplicator.copyVariableNotes(source, target, options);
		// N1, N2 and N3 are appended after the two earlier copies, keeping their ids; a second
		// identical call finds those ids taken and adds nothing.
		assertEquals(5, lp.sizeOfNoteArray());
		assertEquals(Arrays.asList("N1", "N2", "N3"), Arrays.asList(lp.getNoteArray(2).getId(),
				lp.getNoteArray(3).getId(), lp.getNoteArray(4).getId()));
		DDI31NotesDuplicator.copyVariableNotes(source, target, options);
		assertEquals(5, lp.sizeOfNoteArray());
	}

	@Test
	public void filtersNotesBySubjectAndType() throws Exception {
		// Filters ignore case, as LABEL and label, system and SYSTEM show. N3 has no subject, so
		// it passes both subject filters and is dropped only by SUBJECT_REQUIRED. A value may be a
		// string, a string array or a collection.
		assertEquals(Arrays.asList("N1", "N3"), copied(OPTION.SUBJECT_EQUALS, "LABEL"));
		assertEquals(Arrays.asList("N2", "N3"), copied(OPTION.SUBJECT_NOT_EQUALS, new String[] { "label" }));
		assertEquals(Arrays.asList("N1", "N2"), copied(OPTION.SUBJECT_REQUIRED, null));
		assertEquals(Arrays.asList("N2"), copied(OPTION.TYPE_EQUALS, "system"));
		assertEquals(Arrays.asList("N1", "N3"), copied(OPTION.TYPE_NOT_EQUALS, Collections.singleton("SYSTEM")));
		// No filter of an earlier call is left in force.
		assertEquals(Arrays.asList("N1", "N2", "N3"), copied(OPTION.MATCH_BY_NAME, null));
	}

	@Test
	public void refusesNotesAndVariablesItCannotMatch() throws Exception {
		// Three sources that cannot be copied from: one with a note pointing at a V29 no variable
		// holds, one with a variable without a URN, and one with V22 renamed INCOME, which the
		// test expects to clash by name.
		DDIInstanceType dangling = TestDocuments.instance().getDDIInstance();
		notes(dangling).getNoteArray(0).getRelationshipArray(0).getRelatedToReference().getURNArray(0)
				.setStringValue(AGENCY + "VariableScheme.VS2.1.0.0:Variable.V29.1.0.0");
		DDIInstanceType noUrn = TestDocuments.instance().getDDIInstance();
		variables(noUrn).getVariableArray(0).unsetUrn();
		DDIInstanceType sameName = TestDocuments.instance().getDDIInstance();
		variables(sameName).getVariableArray(1).getVariableNameArray(0).setStringValue("INCOME");
		for (DDIInstanceType source : new DDIInstanceType[] { dangling, noUrn, sameName }) {
			try {
				DDI31NotesDuplicator.copyVariableNotes(source, target());
				fail();
			} catch (RuntimeException expected) {
			}
		}
		try {
			// A filter value that is not text must be refused with a RuntimeException.
			copied(OPTION.SUBJECT_EQUALS, 1);
			fail("a filter takes strings");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void countsMaintainablesIdsAndReferences() throws Exception {
		LinkedHashMap<String, String> stats = DDI31Stats.allStats(
				new File(TestDocuments.class.getResource("/instance.xml").toURI()));
		assertEquals("18", stats.get("MaintainablesCount"));
		assertEquals("2", stats.get("VariableSchemeCount"));
		assertEquals("1", stats.get("StudyUnitCount"));
		// Each class's share is 100 × its length ÷ the total maintainable length, to two decimals,
		// so the total itself reads 100.00.
		assertEquals("100.00", stats.get("MaintainableLength%"));
		assertEquals(String.format("%.2f", 100f * Integer.parseInt(stats.get("StudyUnitLength"))
				/ Integer.parseInt(stats.get("MaintainableLength"))), stats.get("StudyUnitLength%"));
		assertEquals("42", stats.get("IdCount"));
		assertEquals("0", stats.get("DuplicateIdCount"));
		assertEquals("2", stats.get("MinIdLength"));
		assertEquals("5", stats.get("MaxIdLength"));
		// With 42 ids the overhead is the total id length plus 6 × 42 = 252.
		assertEquals(String.valueOf(Integer.parseInt(stats.get("TotIdLength")) + 6 * 42), stats.get("TotIdOverhead"));
		assertEquals("41", stats.get("UrnCount"));
		assertEquals("17", stats.get("LocalUrnReferences"));
		assertEquals("0", stats.get("UnresolvedLocalUrnReferences"));
		assertEquals("1", stats.get("ExternalUrnReferences"));
		// 18 = 17 local references, all resolved, plus 1 external.
		assertEquals("18", stats.get("UrnReferences"));

		// A smaller document after it gives its own figures only, and the first result stands.
		DDIInstanceType small = TestDocuments.instance().getDDIInstance();
		// Without the resource packages the count drops from 18 to 16 and there is no
		// ResourcePackageCount key; the first map keeps 18, so each call builds its own result.
		small.getResourcePackageList().clear();
		LinkedHashMap<String, String> smallStats = DDI31Stats.allStats(small);
		assertEquals("18", stats.get("MaintainablesCount"));
		assertEquals(null, smallStats.get("ResourcePackageCount"));
		assertEquals("16", smallStats.get("MaintainablesCount"));

		DDIInstanceType faulty = TestDocuments.instance().getDDIInstance();
		VariableType v22 = variables(faulty).getVariableArray(1);
		// V22 takes V21's id and URN, giving one duplicate of each.
		v22.setId("V21");
		v22.setUrn(V21);
		LinkedHashMap<String, String> ids = DDI31Stats.identifierStats(faulty);
		assertEquals("1", ids.get("DuplicateIdCount"));
		assertEquals("1", ids.get("DuplicateUrnCount"));
		// The note on V22 now refers to a URN that no element holds.
		assertEquals("1", ids.get("UnresolvedLocalUrnReferences"));

		// Output is captured to check the dump; the finally block restores System.out even when
		// the dump throws.
		PrintStream out = System.out;
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		System.setOut(new PrintStream(dump, true, "UTF-8"));
		try {
			DDI31Stats.dumpStats(ids);
		} finally {
			System.setOut(out);
		}
		// Each entry prints as key = value on its own line, in map order, which for
		// identifierStats starts with IdCount.
		assertTrue(dump.toString("UTF-8").startsWith("IdCount = 42" + System.lineSeparator()
				+ "DuplicateIdCount = 1" + System.lineSeparator()));
	}
}
