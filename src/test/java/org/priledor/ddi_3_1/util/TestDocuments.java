package org.priledor.ddi_3_1.util;

import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.studyunit.StudyUnitType;

/**
 * Loads the test DDI 3.1 instance.
 */
final class TestDocuments {

	static final String AGENCY = "urn:ddi:org.example:";

	private TestDocuments() {
	}

	/**
	 * Returns a new copy of src/test/resources/instance.xml.
	 */
	static DDIInstanceDocument instance() throws Exception {
		return DDIInstanceDocument.Factory.parse(TestDocuments.class.getResource("/instance.xml"));
	}

	/**
	 * Returns the logical product of the given study unit.
	 */
	static LogicalProductType logicalProduct(StudyUnitType su) {
		return (LogicalProductType) su.getBaseLogicalProductArray(0);
	}
}
