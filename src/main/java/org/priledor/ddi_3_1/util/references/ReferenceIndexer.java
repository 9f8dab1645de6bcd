/*
 * Builds, for one maintainable element of a DDI 3.1 XMLBeans document, a map from the URN of each
 * referring element to the set of URNs it references. indexMaintainable tests the element against
 * a fixed sequence of types and hands it to the index method of the first one that matches. Each
 * index method walks that type's reference lists, and sometimes its child items, and feeds them
 * into addReference. getUrns and getUrn turn each reference into its first URN. The map is created
 * fresh on each call and is shared only by the helpers working on that call.
 */
package org.priledor.ddi_3_1.util.references;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptGroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptualComponentType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.ControlConstructSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.ControlConstructType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionConstructType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionItemType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.SequenceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.BaseLogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CodeRepresentationType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CodeSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.RepresentationType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableGroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicalinstance.PhysicalInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.NoteType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.ReferenceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.RelationshipType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.URNType;
import org.belvatra.ddi_3_1.xml.xmlbeans.studyunit.StudyUnitType;
import org.priledor.ddi_3_1.extensions.xml.xmlbeans.datacollection.DataCollectionType;
import org.priledor.ddi_3_1.extensions.xml.xmlbeans.physicaldataproduct.PhysicalDataProductType;
import org.priledor.util.xmlbeans.XmlObjectCaster;

/**
 * Holds only static methods and no fields, so no state survives from one indexing call to the
 * next.
 */
public class ReferenceIndexer {
	/**
	 * Checks run in a fixed order and the first passing check wins, so an element that passes more
	 * than one check is indexed only by the earlier branch. If no check passes, the returned map
	 * is empty rather than null.
	 */
	public static Map<String, Set<String>> indexMaintainable(
			AbstractMaintainableType amt) {
		HashMap<String, Set<String>> referenceMap = new HashMap<String, Set<String>>();

		if (XmlObjectCaster.canCast(StudyUnitType.class, amt, true)) {
			indexStudyUnit(referenceMap, (StudyUnitType) XmlObjectCaster.cast(
					StudyUnitType.class, amt));
		} else if (XmlObjectCaster.canCast(CodeSchemeType.class, amt, true)) {
			indexCodeScheme(referenceMap, (CodeSchemeType) XmlObjectCaster.cast(
					CodeSchemeType.class, amt));
		} else if (XmlObjectCaster.canCast(VariableSchemeType.class, amt, true)) {
			indexVariableScheme(referenceMap, (VariableSchemeType) XmlObjectCaster
					.cast(VariableSchemeType.class, amt));
		} else if (XmlObjectCaster.canCast(ControlConstructSchemeType.class, amt,
				true)) {
			indexControlConstructScheme(referenceMap,
					(ControlConstructSchemeType) XmlObjectCaster.cast(
							ControlConstructSchemeType.class, amt));
		} else if (XmlObjectCaster.canCast(ConceptSchemeType.class, amt, true)) {
			indexConceptScheme(referenceMap, (ConceptSchemeType) XmlObjectCaster
					.cast(ConceptSchemeType.class, amt));
		} else if (XmlObjectCaster.canCast(BaseLogicalProductType.class, amt,
				true)) {
			indexLogicalProduct(referenceMap,
					(BaseLogicalProductType) XmlObjectCaster.cast(
							BaseLogicalProductType.class, amt));
		} else if (XmlObjectCaster.canCast(ConceptualComponentType.class, amt,
				true)) {
			indexConceptualComponent(referenceMap,
					(ConceptualComponentType) XmlObjectCaster.cast(
							ConceptualComponentType.class, amt));
		} else if (XmlObjectCaster.canCast(DataCollectionType.class, amt, true)) {
			indexDataCollection(referenceMap,
					(DataCollectionType) XmlObjectCaster.cast(
							DataCollectionType.class, amt));
		} else if (XmlObjectCaster.canCast(QuestionSchemeType.class, amt, true)) {
			indexQuestionScheme(referenceMap, (QuestionSchemeType) XmlObjectCaster
					.cast(QuestionSchemeType.class, amt));
		} else if (XmlObjectCaster.canCast(PhysicalInstanceType.class, amt, true)) {
			indexPhysicalInstance(referenceMap,
					(PhysicalInstanceType) XmlObjectCaster.cast(
							PhysicalInstanceType.class, amt));
		} else if (XmlObjectCaster.canCast(PhysicalDataProductType.class, amt,
				true)) {
			indexPhysicalDataProduct(referenceMap,
					(PhysicalDataProductType) XmlObjectCaster.cast(
							PhysicalDataProductType.class, amt));
		}

		return referenceMap;
	}

	private static void indexStudyUnit(
			Map<String, Set<String>> referenceMap, StudyUnitType study) {
		// All seven lists are filed under the study's own URN, so its set is their union. A study
		// with no references still gets a key with an empty set, because addReference stores the
		// key even when it is given no URNs.
		addReference(referenceMap, study.getUrn(),
				getUrns(study.getUniverseReferenceList()));
		addReference(referenceMap, study.getUrn(),
				getUrns(study.getConceptualComponentReferenceList()));
		addReference(referenceMap, study.getUrn(),
				getUrns(study.getDataCollectionReferenceList()));
		addReference(referenceMap, study.getUrn(),
				getUrns(study.getLogicalProductReferenceList()));
		addReference(referenceMap, study.getUrn(),
				getUrns(study.getArchiveReferenceList()));
		addReference(referenceMap, study.getUrn(),
				getUrns(study.getPhysicalInstanceReferenceList()));
		addReference(referenceMap, study.getUrn(),
				getUrns(study.getPhysicalDataProductReferenceList()));
	}

	private static void indexLogicalProduct(
			Map<String, Set<String>> referenceMap, BaseLogicalProductType blp) {
		addReference(referenceMap, blp.getUrn(),
				getUrns(blp.getVariableSchemeReferenceList()));
		addReference(referenceMap, blp.getUrn(),
				getUrns(blp.getCategorySchemeReferenceList()));
		addReference(referenceMap, blp.getUrn(),
				getUrns(blp.getCodeSchemeReferenceList()));

		// NoteTypes
		for (NoteType note : blp.getNoteList()) {
			for (RelationshipType relationship : note.getRelationshipList()) {
				ReferenceType refType = relationship.getRelatedToReference();
				for (URNType urnType : refType.getURNList()) {
					String relatedUrn = urnType.getStringValue();
					addReference(referenceMap, note.getUrn(), relatedUrn);
				}
			}
		}
	}

	private static void indexCodeScheme(
			Map<String, Set<String>> referenceMap, CodeSchemeType cst) {
		// getUrn throws if the category scheme reference carries no URN, which aborts the whole
		// indexMaintainable call. The single string reaches addReference as a one-element varargs
		// array.
		String ctgSchemeUrn = getUrn(cst.getCategorySchemeReference());
		addReference(referenceMap, cst.getUrn(),
				ctgSchemeUrn);
	}

	private static void indexControlConstructScheme(
			Map<String, Set<String>> referenceMap, ControlConstructSchemeType ccst) {
		// Each construct is keyed by its own URN. Interviewer instructions are recorded for every
		// construct, and question and sequence constructs then add more URNs to the same set.
		for (ControlConstructType cct : ccst.getControlConstructList()) {
			addReference(referenceMap, cct.getUrn(),
					getUrns(cct.getInterviewerInstructionReferenceList()));

			// Constructs other than questions and sequences contribute only their interviewer
			// instruction references.
			if (cct instanceof QuestionConstructType) {
				QuestionConstructType qct = (QuestionConstructType) cct;
				addReference(referenceMap, qct.getUrn(),
						getUrn(qct.getQuestionReference()));
			} else if (cct instanceof SequenceType) {
				SequenceType sqt = (SequenceType) cct;
				addReference(referenceMap, sqt.getUrn(),
						getUrns(sqt.getControlConstructReferenceList()));
			}
		}
	}

	private static void indexConceptScheme(
			Map<String, Set<String>> referenceMap, ConceptSchemeType cst) {
		// Only concept groups are walked, and references to both concepts and nested groups land
		// in the group's one set.
		for (ConceptGroupType cgt : cst.getConceptGroupList()) {
			addReference(referenceMap, cgt.getUrn(),
					getUrns(cgt.getConceptReferenceList()));
			addReference(referenceMap, cgt.getUrn(),
					getUrns(cgt.getConceptGroupReferenceList()));
		}
	}

	private static void indexVariableScheme(
			Map<String, Set<String>> referenceMap, VariableSchemeType vst) {
		for (VariableType vt : vst.getVariableList()) {
			// The single concept reference is tested with isSet before getUrn reads it. The list
			// references below need no guard, because an empty list simply adds nothing.
			if (vt.isSetConceptReference()) {
				addReference(referenceMap, vt.getUrn(),
						getUrn(vt.getConceptReference()));
			}

			addReference(referenceMap, vt.getUrn(),
					getUrns(vt.getUniverseReferenceList()));
			addReference(referenceMap, vt.getUrn(),
					getUrns(vt.getQuestionReferenceList()));

			if (vt.isSetRepresentation()) {
				RepresentationType representation = vt.getRepresentation();
				// The fully qualified name is needed because the imported logical-product
				// RepresentationType has the same simple name.
				org.belvatra.ddi_3_1.xml.xmlbeans.reusable.RepresentationType valueRepType = representation
						.getValueRepresentation();

				// Only a code representation adds a reference, namely its code scheme's URN. Other
				// value representations leave the variable's set as it is.
				if (valueRepType instanceof CodeRepresentationType) {
					CodeRepresentationType crt = (CodeRepresentationType) valueRepType;
					String codeSchemeUrn = getUrn(crt.getCodeSchemeReference());
					addReference(referenceMap, vt.getUrn(), codeSchemeUrn);
				}
			}
		}

		// Variable groups are handled after variables, but since addReference merges into sets,
		// this order does not change the result.
		for (VariableGroupType vgt : vst.getVariableGroupList()) {
			addReference(referenceMap, vgt.getUrn(),
					getUrns(vgt.getVariableReferenceList()));
			addReference(referenceMap, vgt.getUrn(),
					getUrns(vgt.getVariableGroupReferenceList()));
		}
	}

	private static void indexDataCollection(
			Map<String, Set<String>> referenceMap, DataCollectionType dc) {
		// The four lists go into one set keyed by the data collection's URN, so duplicates across
		// the lists appear only once.
		addReference(referenceMap, dc.getUrn(),
				getUrns(dc.getInstrumentReferenceList()));
		addReference(referenceMap, dc.getUrn(),
				getUrns(dc.getQuestionSchemeReferenceList()));
		addReference(referenceMap, dc.getUrn(),
				getUrns(dc.getControlConstructSchemeReferenceList()));
		addReference(referenceMap, dc.getUrn(),
				getUrns(dc.getInterviewerInstructionSchemeReferenceList()));
	}

	private static void indexConceptualComponent(
			Map<String, Set<String>> referenceMap, ConceptualComponentType cc) {
		// Concept scheme and universe scheme references are merged under the component's URN.
		addReference(referenceMap, cc.getUrn(),
				getUrns(cc.getConceptSchemeReferenceList()));
		addReference(referenceMap, cc.getUrn(),
				getUrns(cc.getUniverseSchemeReferenceList()));
	}

	private static void indexQuestionScheme(
			Map<String, Set<String>> referenceMap, QuestionSchemeType qs) {
		// Each question item is keyed by its own URN, and the scheme itself gets no entry.
		for (QuestionItemType qi : qs.getQuestionItemList()) {
			addReference(referenceMap, qi.getUrn(),
					getUrns(qi.getConceptReferenceList()));
		}
	}

	private static void indexPhysicalInstance(
			Map<String, Set<String>> referenceMap, PhysicalInstanceType amt) {
		// Only record layout references are indexed for a physical instance.
		addReference(referenceMap, amt.getUrn(),
				getUrns(amt.getRecordLayoutReferenceList()));
	}

	private static void indexPhysicalDataProduct(
			Map<String, Set<String>> referenceMap, PhysicalDataProductType amt) {
		// Both scheme lists merge into the product's single set.
		addReference(referenceMap, amt.getUrn(),
				getUrns(amt.getPhysicalStructureSchemeReferenceList()));
		addReference(referenceMap, amt.getUrn(),
				getUrns(amt.getRecordLayoutSchemeReferenceList()));
	}

	// Returns the first URN of the reference; fails if it has none.
	private static String getUrn(ReferenceType refType) {
		// The loop body returns on its first pass, so a reference with URNs a then b yields a, and
		// b is ignored. Only an empty URN list reaches the throw.
		for (Iterator<URNType> iterator = refType.getURNList().iterator(); iterator
				.hasNext();) {
			return iterator.next().getStringValue();
		}

		throw new RuntimeException("Reference is not set properly.");
	}

	/**
	 * Produces one URN per reference, in list order. Duplicates stay in the array but collapse
	 * once addReference puts them into a set. An empty list gives an empty array, and any
	 * reference without a URN makes the exception propagate.
	 */
	private static String[] getUrns(List<? extends ReferenceType> refTypeList) {
		List<String> result = new ArrayList<String>();

		for (ReferenceType refType : refTypeList) {
			result.add(getUrn(refType));
		}

		return result.toArray(new String[0]);
	}

	/**
	 * Merges into whatever set the referrer already has. For example, adding a and b for x and
	 * then b and c for x leaves x mapped to {a, b, c}. With no references, a missing key is still
	 * added with an empty set.
	 */
	private static void addReference(
			Map<String, Set<String>> referenceMap, String referrer,
			String... references) {
		if (referenceMap.containsKey(referrer)) {
			referenceMap.get(referrer).addAll(Arrays.asList(references));
		} else {
			referenceMap.put(referrer, new HashSet<String>(Arrays
					.asList(references)));
		}
	}
}
