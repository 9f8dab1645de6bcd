/*
 * Turns DDI 3.1 XML text into a typed XmlBeans maintainable object, choosing the concrete
 * generated type from the DDI class named by a URN. One entry point takes that URN from the caller
 * and parses the text directly with the matching factory. The other parses the text as the
 * abstract base type, reads the URN from the document itself, and then re-types the parsed object
 * with changeType. Both reject URNs whose class type is not Maintainable, and both rethrow
 * URN-format and XmlBeans parse failures as ParserException with the original as its cause.
 */
package org.priledor.ddi_3_1.util.xml.beans.impl;

import org.apache.xmlbeans.XmlException;
import org.belvatra.ddi_3_1.xml.xmlbeans.archive.ArchiveType;
import org.belvatra.ddi_3_1.xml.xmlbeans.archive.OrganizationSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.comparative.ComparisonType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptualComponentType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.GeographicLocationSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.GeographicStructureSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.UniverseSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.ControlConstructSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.DataCollectionType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.InstrumentType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.InterviewerInstructionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.GroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.LocalHoldingPackageType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.ResourcePackageType;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CategorySchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CodeSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.NCubeLogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.NCubeSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalDataProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalStructureSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.RecordLayoutSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicalinstance.PhysicalInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.studyunit.StudyUnitType;
import org.priledor.ddi.util.DdiClassType;
import org.priledor.ddi.util.exceptions.URNFormatException;
import org.priledor.ddi.util.xml.beans.XmlObjectParser;
import org.priledor.ddi.util.xml.beans.exceptions.ParserException;
import org.priledor.ddi_3_1.util.DdiClass;
import org.priledor.ddi_3_1.util.URN;

/**
 * Has no fields, so each result depends only on the arguments of that call.
 */
public class DDI31MaintainableParser implements
		XmlObjectParser<AbstractMaintainableType> {

	/**
	 * Uses the caller's urn only to choose which generated factory parses the text. For example, a
	 * VariableScheme urn leads to VariableSchemeType.Factory.parse(xml). The urn is never compared
	 * with any urn inside the xml.
	 */
	public AbstractMaintainableType parseXmlString(String urn, String xml)
			throws ParserException {

		try {
			// A malformed urn surfaces as URNFormatException somewhere in this chain, and the
			// catch at the end of the method wraps it.
			DdiClass ddiClass = URN.getURN(urn).getDDIClass();

			// Checking the type before the switch gives a class whose type is not Maintainable
			// this specific message, rather than letting it fall to the generic default branch.
			if (!ddiClass.getType().equals(DdiClassType.Maintainable))
				throw new ParserException(
						"URN must identify a maintainable object.");

			// Each case maps one DdiClass constant to the generated type of the same name. A newly
			// supported maintainable class needs a case both here and in the single-argument
			// method, or it reaches default.
			switch (ddiClass) {
			case Archive:
				return ArchiveType.Factory.parse(xml);
			case OrganizationScheme:
				return OrganizationSchemeType.Factory.parse(xml);
			case Comparison:
				return ComparisonType.Factory.parse(xml);
			case ConceptualComponent:
				return ConceptualComponentType.Factory.parse(xml);
			case ConceptScheme:
				return ConceptSchemeType.Factory.parse(xml);
			case UniverseScheme:
				return UniverseSchemeType.Factory.parse(xml);
			case GeographicStructureScheme:
				return GeographicStructureSchemeType.Factory.parse(xml);
			case GeographicLocationScheme:
				return GeographicLocationSchemeType.Factory.parse(xml);
			case DataCollection:
				return DataCollectionType.Factory.parse(xml);
			case InterviewerInstructionScheme:
				return InterviewerInstructionSchemeType.Factory.parse(xml);
			case Instrument:
				return InstrumentType.Factory.parse(xml);
			case ControlConstructScheme:
				return ControlConstructSchemeType.Factory.parse(xml);
			case QuestionScheme:
				return QuestionSchemeType.Factory.parse(xml);
			case ResourcePackage:
				return ResourcePackageType.Factory.parse(xml);
			case Group:
				return GroupType.Factory.parse(xml);
			case LocalHoldingPackage:
				return LocalHoldingPackageType.Factory.parse(xml);
			case DDIInstance:
				return DDIInstanceType.Factory.parse(xml);
			case LogicalProduct:
				return LogicalProductType.Factory.parse(xml);
			case NCubeLogicalProduct:
				return NCubeLogicalProductType.Factory.parse(xml);
			case VariableScheme:
				return VariableSchemeType.Factory.parse(xml);
			case CodeScheme:
				return CodeSchemeType.Factory.parse(xml);
			case CategoryScheme:
				return CategorySchemeType.Factory.parse(xml);
			case NCubeScheme:
				return NCubeSchemeType.Factory.parse(xml);
			case PhysicalDataProduct:
				return PhysicalDataProductType.Factory.parse(xml);
			case PhysicalStructureScheme:
				return PhysicalStructureSchemeType.Factory.parse(xml);
			case RecordLayoutScheme:
				return RecordLayoutSchemeType.Factory.parse(xml);
			case PhysicalInstance:
				return PhysicalInstanceType.Factory.parse(xml);
			case StudyUnit:
				return StudyUnitType.Factory.parse(xml);
			// Reached only by a Maintainable-typed DdiClass that has no case above.
			default:
				throw new ParserException("Could not parse " + ddiClass + " " +
						"to an XML object.");
			}
		}
		catch (URNFormatException ufe) {
			// Wrapping keeps the URN error as the cause, so callers need to handle only
			// ParserException.
			throw new ParserException(ufe);
		}
		catch (XmlException xe) {
			// XmlException from any factory parse above, for example malformed XML, is wrapped the
			// same way.
			throw new ParserException(xe);
		}
	}

	/**
	 * Lets the document decide its own type: the concrete class is unknown until the urn attribute
	 * has been parsed out of the XML.
	 */
	public AbstractMaintainableType parseXmlString(String xml) throws
			ParserException {
		try {
			// Parsing as the abstract base type succeeds without knowing the concrete type, but
			// the result is typed only as the base until it is re-typed below.
			AbstractMaintainableType amt = AbstractMaintainableType.Factory.parse(xml);

			// Without a urn there is nothing to pick the concrete type from, so the object is
			// rejected before any URN parsing.
			if (!amt.isSetUrn())
				throw new ParserException("Object must have the urn field set.");

			// The urn read from the document goes through the same URN parsing and Maintainable
			// check as in the two-argument method.
			DdiClass ddiClass = URN.getURN(amt.getUrn()).getDDIClass();
			if (!ddiClass.getType().equals(DdiClassType.Maintainable))
				throw new ParserException("URN must identify a maintainable object.");

			// Unlike the other method, this one does not parse the text again: changeType re-types
			// the already parsed amt, and the cast exposes the concrete interface to the caller.
			switch (ddiClass) {
			case Archive:
				return (ArchiveType)amt.changeType(ArchiveType.type);
			case OrganizationScheme:
				return (OrganizationSchemeType)amt.changeType(OrganizationSchemeType.type);
			case Comparison:
				return (ComparisonType)amt.changeType(ComparisonType.type);
			case ConceptualComponent:
				return (ConceptualComponentType)amt.changeType(ConceptualComponentType.type);
			case ConceptScheme:
				return (ConceptSchemeType)amt.changeType(ConceptSchemeType.type);
			case UniverseScheme:
				return (UniverseSchemeType)amt.changeType(UniverseSchemeType.type);
			case GeographicStructureScheme:
				return (GeographicStructureSchemeType)amt.changeType(GeographicStructureSchemeType.type);
			case GeographicLocationScheme:
				return (GeographicLocationSchemeType)amt.changeType(GeographicLocationSchemeType.type);
			case DataCollection:
				return (DataCollectionType)amt.changeType(DataCollectionType.type);
			case InterviewerInstructionScheme:
				return (InterviewerInstructionSchemeType)amt.changeType(InterviewerInstructionSchemeType.type);
			case Instrument:
				return (InstrumentType)amt.changeType(InstrumentType.type);
			case ControlConstructScheme:
				return (ControlConstructSchemeType)amt.changeType(ControlConstructSchemeType.type);
			case QuestionScheme:
				return (QuestionSchemeType)amt.changeType(QuestionSchemeType.type);
			case ResourcePackage:
				return (ResourcePackageType)amt.changeType(ResourcePackageType.type);
			case Group:
				return (GroupType)amt.changeType(GroupType.type);
			case LocalHoldingPackage:
				return (LocalHoldingPackageType)amt.changeType(LocalHoldingPackageType.type);
			case DDIInstance:
				return (DDIInstanceType)amt.changeType(DDIInstanceType.type);
			case LogicalProduct:
				return (LogicalProductType)amt.changeType(LogicalProductType.type);
			case NCubeLogicalProduct:
				return (NCubeLogicalProductType)amt.changeType(NCubeLogicalProductType.type);
			case VariableScheme:
				return (VariableSchemeType)amt.changeType(VariableSchemeType.type);
			case CodeScheme:
				return (CodeSchemeType)amt.changeType(CodeSchemeType.type);
			case CategoryScheme:
				return (CategorySchemeType)amt.changeType(CategorySchemeType.type);
			case NCubeScheme:
				return (NCubeSchemeType)amt.changeType(NCubeSchemeType.type);
			case PhysicalDataProduct:
				return (PhysicalDataProductType)amt.changeType(PhysicalDataProductType.type);
			case PhysicalStructureScheme:
				return (PhysicalStructureSchemeType)amt.changeType(PhysicalStructureSchemeType.type);
			case RecordLayoutScheme:
				return (RecordLayoutSchemeType)amt.changeType(RecordLayoutSchemeType.type);
			case PhysicalInstance:
				return (PhysicalInstanceType)amt.changeType(PhysicalInstanceType.type);
			case StudyUnit:
				return (StudyUnitType)amt.changeType(StudyUnitType.type);
			// As in the other method, reached only by a Maintainable-typed class with no case
			// above.
			default:
				throw new ParserException("Could not parse " + ddiClass + " " +
						"to an XML object.");
			}
		}
		catch (URNFormatException ufe) {
			// A urn attribute that is present but malformed ends up here.
			throw new ParserException(ufe);
		}
		catch (XmlException xe) {
			// Only the initial generic parse can raise this, for example on XML that is not
			// well-formed.
			throw new ParserException(xe);
		}
	}
}
