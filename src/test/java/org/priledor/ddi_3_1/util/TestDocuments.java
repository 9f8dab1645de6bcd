package org.priledor.ddi_3_1.util;

import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceDocument;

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
}
