/*
 * Tests URN parsing into agency, class, id, version and parent, the class and class-type checks,
 * and URNBuilderImpl. The tests expect URN.getURN to return the same instance for an equal string,
 * so a parsed parent is the very object returned for the parent's text. Failed verifications must
 * throw URNVerificationException rather than return false; assertVerificationFails enforces this.
 */
package org.priledor.ddi_3_1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.priledor.ddi.util.DdiClassType;
import org.priledor.ddi.util.exceptions.URNFormatException;
import org.priledor.ddi.util.exceptions.URNVerificationException;

/**
 * URN parsing, verification and building.
 */
public class URNTest {

	/**
	 * The scheme's version 2.0.0 differs from the variable's 1.0.0, so the parent's version can be
	 * told apart from the child's.
	 */
	private static final String SCHEME = "urn:ddi:org.example:VariableScheme.VS1.2.0.0";
	private static final String VARIABLE = SCHEME + ":Variable.V1.1.0.0";

	@Test
	public void parsesMaintainableAndIdentifiableUrns() throws Exception {
		// VARIABLE yields agency org.example, class Variable, id V1 and version 1.0.0. The part
		// before its last "Variable" segment is the parent scheme URN.
		URN variable = URN.getURN(VARIABLE);
		assertEquals("org.example", variable.getAgency());
		assertEquals("V1", variable.getId());
		assertEquals("1.0.0", variable.getVersion());
		assertSame(DdiClass.Variable, variable.getDDIClass());
		assertEquals(VARIABLE, variable.toString());
		assertTrue(variable.hasParent());

		URN scheme = variable.getParent();
		assertSame(URN.getURN(SCHEME), scheme);
		assertSame(DdiClass.VariableScheme, scheme.getDDIClass());
		assertEquals("VS1", scheme.getId());
		assertEquals("2.0.0", scheme.getVersion());
		assertFalse(scheme.hasParent());
	}

	@Test
	public void rejectsMalformedUrns() {
		// In order: no class part, a wrong "urn" prefix, a wrong "ddi" namespace, and an unknown
		// class name.
		for (String bad : new String[] { "urn:ddi:org.example", "urx:ddi:a:VariableScheme.V.1",
				"urn:dda:a:VariableScheme.V.1", "urn:ddi:a:NoSuchClass.V.1" }) {
			try {
				URN.getURN(bad);
				fail(bad);
			} catch (URNFormatException expected) {
			}
		}
	}

	@Test
	public void verifiesClassTypes() throws Exception {
		// A maintainable passes as versionable and identifiable too, a versionable not as maintainable.
		for (DdiClassType type : DdiClassType.values()) {
			// A maintainable URN passes for every DdiClassType value.
			assertTrue(URN.verifyUrnClassType(SCHEME, type));
		}
		assertTrue(URN.verifyUrnClassType(VARIABLE, DdiClassType.Identifiable));
		assertTrue(URN.verifyUrnClassType(VARIABLE, DdiClassType.Versionable));
		assertVerificationFails(() -> URN.verifyUrnClassType(VARIABLE, DdiClassType.Maintainable));
		// A Note under a LogicalProduct is expected to fail as Versionable. An unparsable string
		// also fails by throwing.
		assertVerificationFails(() -> URN.verifyUrnClassType(
				"urn:ddi:a:LogicalProduct.L.1:Note.N.1", DdiClassType.Versionable));
		assertVerificationFails(() -> URN.verifyUrnClassType("bad", DdiClassType.Identifiable));
	}

	@Test
	public void verifiesClasses() throws Exception {
		assertTrue(URN.verifyUrnClass(VARIABLE, DdiClass.Variable));
		assertVerificationFails(() -> URN.verifyUrnClass(VARIABLE, DdiClass.VariableScheme));
		assertVerificationFails(() -> URN.verifyUrnClass("urn:ddi", DdiClass.Variable));
	}

	@Test
	public void buildsUrnsThatParseBack() throws Exception {
		// A new builder has no default agency, so building a maintainable URN first throws a
		// RuntimeException.
		URNBuilderImpl builder = new URNBuilderImpl();
		assertFalse(builder.isSetDefaultAgency());
		try {
			builder.buildNewMaintainableUrn(DdiClass.CodeScheme);
			fail("no default agency");
		} catch (RuntimeException expected) {
		}
		builder.setDefaultAgency("org.example");
		assertTrue(builder.isSetDefaultAgency());

		// A generated URN gets the default agency, version 1.0.0 and an 8-character id. A second
		// call must produce a different id.
		String first = builder.buildNewMaintainableUrn(DdiClass.CodeScheme);
		URN scheme = URN.getURN(first);
		assertEquals("org.example", scheme.getAgency());
		assertSame(DdiClass.CodeScheme, scheme.getDDIClass());
		assertEquals("1.0.0", scheme.getVersion());
		assertEquals(8, scheme.getId().length());
		assertNotEquals(scheme.getId(), URN.getURN(builder.buildNewMaintainableUrn(DdiClass.CodeScheme)).getId());

		// A given id is used with the default agency.
		assertEquals("urn:ddi:org.example:ConceptScheme.CS1.1.0.0",
				builder.buildNewMaintainableUrn(DdiClass.ConceptScheme, "CS1"));
		assertEquals("urn:ddi:org.example:ConceptScheme.CS1.3.0.0",
				builder.buildNewMaintainableUrn(DdiClass.ConceptScheme, "CS1", "3.0.0"));
		URN other = URN.getURN("urn:ddi:org.example:ConceptScheme.CS1.1.0.0");

		// The parent is passed as a URN string, and the child parses back with that very parent
		// instance.
		URN concept = URN.getURN(builder.buildNewIdentifiableUrn(DdiClass.Concept, other.toString()));
		assertSame(other, concept.getParent());
		assertSame(DdiClass.Concept, concept.getDDIClass());
		assertEquals("1.0.0", concept.getVersion());
		assertEquals(8, concept.getId().length());
		assertEquals(other + ":Concept.C1.1.0.0",
				builder.buildNewIdentifiableUrn(DdiClass.Concept, other.toString(), "C1"));
		assertEquals(8, URNBuilderImpl.generateUniqueID().length());
	}

	/**
	 * Runnable.run cannot throw the checked URNVerificationException, so the lambdas need their
	 * own interface.
	 */
	private interface Verification {
		boolean verify() throws URNVerificationException;
	}

	/**
	 * Passes only when verify throws URNVerificationException. Returning either true or false
	 * fails, and other exceptions propagate.
	 */
	private static void assertVerificationFails(Verification verification) {
		try {
			verification.verify();
			fail("verification passed");
		} catch (URNVerificationException expected) {
		}
	}
}
