/*
 * Tests random ids, which must have the length asked for, start with a letter and be added to the
 * given reserved set. It also tests the generators that set an id on a DDI object according to its
 * kind, and the ISO timestamp in GMT.
 */
package org.priledor.ddi_3_1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.HashSet;

import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.NoteType;
import org.junit.Test;
import org.priledor.ddi.util.exceptions.DDIUtilsException;
import org.priledor.ddi_3_1.idgenerators.Random31IdGenerator;
import org.priledor.ddi_3_1.idgenerators.RandomIdGenerator;
import org.priledor.util.IdGeneratorException;
import org.priledor.util.idgenerator.IdGenerator;

/**
 * Random ids, the id generators and timestamps.
 */
public class IdsTest {

	@Test
	public void uniqueIdsStartWithALetterAndAreReserved() throws Exception {
		HashSet<String> reserved = new HashSet<String>();
		String maintainableId = DDI31Utils.generateUniqueMaintainableId(reserved);
		String identifiableId = DDI31Utils.generateUniqueIdentifiableId(reserved);
		// A maintainable id is 16 characters and an identifiable id 8, and both are now in the
		// reserved set.
		assertEquals(16, maintainableId.length());
		assertEquals(8, identifiableId.length());
		assertTrue(Character.isLetter(maintainableId.charAt(0)));
		assertEquals(2, reserved.size());
		assertTrue(reserved.contains(maintainableId) && reserved.contains(identifiableId));

		// One-character ids: each new one must avoid all those already reserved.
		HashSet<String> single = new HashSet<String>();
		for (int i = 0; i < 20; i++) {
			String id = DDI31Utils.generateUniqueId(1, single);
			assertTrue(Character.isLetter(id.charAt(0)));
		}
		assertEquals(20, single.size());
		// The reserved set may be null.
		assertEquals(5, DDI31Utils.generateUniqueId(5, null).length());
	}

	@Test(expected = DDIUtilsException.class)
	public void uniqueIdGivesUpWhenEveryIdIsReserved() throws Exception {
		HashSet<String> reserved = new HashSet<String>();
		// With all 52 ASCII letters reserved there is no one-character id left, since the first
		// character must be a letter, so the call must throw rather than retry forever.
		for (char c = 'A'; c <= 'Z'; c++) {
			reserved.add(String.valueOf(c));
			reserved.add(String.valueOf(Character.toLowerCase(c)));
		}
		DDI31Utils.generateUniqueId(1, reserved);
	}

	@Test
	public void generatorsSetIdsByKind() throws Exception {
		for (IdGenerator generator : new IdGenerator[] { new RandomIdGenerator(),
				new Random31IdGenerator() }) {
			VariableSchemeType scheme = VariableSchemeType.Factory.newInstance();
			NoteType note = NoteType.Factory.newInstance();
			String schemeId = generator.generateId(scheme);
			String noteId = generator.generateId(note);
			assertEquals(16, schemeId.length());
			assertEquals(schemeId, scheme.getId());
			assertEquals(8, noteId.length());
			assertEquals(noteId, note.getId());
			// Each call draws a new id, even for an object that already has one.
			assertNotEquals(schemeId, generator.generateId(scheme));
			try {
				// An object that is not a DDI type must be refused with IdGeneratorException.
				generator.generateId("not a DDI object");
				fail("an object of another kind has no id");
			} catch (IdGeneratorException expected) {
			}
		}
	}

	@Test
	public void timestampIsIsoInGmt() {
		// (24+3)*60+4 = 1624 minutes; times 60000 that is 97,440,000 ms, and adding 5000 gives one
		// day, 3 h 4 min 5 s after the epoch, printed in GMT whatever the local zone.
		assertEquals("1970-01-02T03:04:05Z",
				DDI31Utils.iso8106Timestamp(new Date(((24 + 3) * 60 + 4) * 60000L + 5000)));
	}
}
