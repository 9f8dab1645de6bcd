/*
 * Checks the DdiClass constants against the compiled XMLBeans type system, reached through
 * AbstractIdentifiableType.type. Each constant must resolve by its own name, and its bean class
 * must carry a schema type. A global element of the same name must have that same type, and each
 * maintainable's QName must name a global element.
 */
package org.priledor.ddi_3_1.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractIdentifiableType;
import org.junit.Test;
import org.priledor.ddi.util.DdiClassType;

/**
 * The DDI classes against the compiled schema.
 */
public class DdiClassTest {

	@Test
	public void everyConstantLoadsAndResolvesByName() throws Exception {
		for (DdiClass ddiClass : DdiClass.values()) {
			assertSame(ddiClass, DdiClass.forString(ddiClass.name()));
			assertEquals(ddiClass.getParent() != null, ddiClass.hasParent());
			// Code is the one constant without a bean class, as asserted below.
			if (ddiClass != DdiClass.Code) {
				assertNotNull(ddiClass.name(), ddiClass.getXmlBeanClass().getField("type").get(null));
			}
			// A class held by a global element in its parent's namespace, as StatementItem is, has
			// that element's type for its bean class.
			SchemaGlobalElement element = AbstractIdentifiableType.type.getTypeSystem().findElement(
					new QName(ddiClass.hasParent() ? ddiClass.getParent().getNamespace() : "", ddiClass.name()));
			// findElement returns null when no global element has that name, so classes held only
			// as local elements are skipped.
			if (element != null) {
				assertSame(ddiClass.name(), element.getType(), ddiClass.getXmlBeanClass().getField("type").get(null));
			}
		}
		assertNull(DdiClass.Code.getXmlBeanClass());
		// An unknown name gives null rather than an exception.
		assertNull(DdiClass.forString("NoSuchClass"));
		assertSame(DdiClass.VariableScheme, DdiClass.Variable.getParent());
		assertSame(DdiClassType.Versionable, DdiClass.Variable.getType());
		assertFalse(DdiClass.VariableScheme.hasParent());
		assertEquals("ddi:logicalproduct:3_1", DdiClass.VariableScheme.getNamespace());
	}

	@Test
	public void maintainableQNamesNameTheirElements() throws Exception {
		for (DdiClass ddiClass : DdiClass.values()) {
			// Only maintainables are checked, since only they are expected to have a global
			// element.
			if (ddiClass.getType() != DdiClassType.Maintainable) {
				continue;
			}
			SchemaGlobalElement element = AbstractIdentifiableType.type.getTypeSystem()
					.findElement(ddiClass.getQName());
			assertNotNull(ddiClass.getQName().toString(), element);
			assertSame(ddiClass.name(), ddiClass.getXmlBeanClass().getField("type").get(null),
					element.getType());
		}
	}
}
