/*
 * Lists the DDI 3.1 object classes as constants, each holding its kind (Maintainable, Versionable
 * or Identifiable), the maintainable class that contains it if any, an XML namespace string and
 * the XMLBeans type that models it. While each constant is built, the constructor registers it by
 * its name in a static map, so forString can turn a class name, such as the one
 * URN.parseObjectIdVersion cuts from a URN, back into its constant. getQName joins the namespace
 * with the constant name. Every parent given here is a Maintainable constant with no parent of its
 * own, so containment is at most one step deep.
 */
package org.priledor.ddi_3_1.util;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.belvatra.ddi_3_1.xml.xmlbeans.archive.ArchiveType;
import org.belvatra.ddi_3_1.xml.xmlbeans.archive.IndividualType;
import org.belvatra.ddi_3_1.xml.xmlbeans.archive.LocationType;
import org.belvatra.ddi_3_1.xml.xmlbeans.archive.OrganizationSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.archive.OrganizationType;
import org.belvatra.ddi_3_1.xml.xmlbeans.comparative.CodeMapType;
import org.belvatra.ddi_3_1.xml.xmlbeans.comparative.ComparisonType;
import org.belvatra.ddi_3_1.xml.xmlbeans.comparative.GenericMapType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptGroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptualComponentType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.DataElementConceptType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.GeographicLocationSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.GeographicStructureSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.UniverseSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.UniverseType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.CollectionEventType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.ControlConstructSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.ControlConstructType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.DataCollectionType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.InstructionType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.InstrumentType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.InterviewerInstructionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.MethodologyType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.MultipleQuestionItemType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.ProcessingType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionConstructType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionItemType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.SequenceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.StatementItemType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.GroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.LocalHoldingPackageType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.ResourcePackageType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.SubGroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CategoryGroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CategorySchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CategoryType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CodeSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.DataRelationshipType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalRecordType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.NCubeGroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.NCubeLogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.NCubeSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.NCubeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.RecordRelationshipType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableGroupType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.GrossRecordStructureType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalDataProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalRecordSegmentType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalStructureSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalStructureType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.RecordLayoutSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.RecordLayoutType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicalinstance.DataFileIdentificationType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicalinstance.GrossFileStructureType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicalinstance.PhysicalInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractIdentifiableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.GeographicLocationType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.GeographicStructureType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.GeographyType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.IdentifiedStructuredStringType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.NoteType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.OtherMaterialType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.SoftwareType;
import org.belvatra.ddi_3_1.xml.xmlbeans.studyunit.StudyUnitType;
import org.priledor.ddi.util.DdiClassType;

/**
 * The DdiClass defines an enumerated type of DDI classes that are defined on XMLBeans.
 */
public enum DdiClass {

	/**
	 * Arguments are kind, parent, namespace and bean class, in that order. A parent must be a
	 * constant declared above the child, because Java rejects a forward reference to a later enum
	 * constant in these arguments. Every Maintainable constant here has a null parent and a
	 * namespace.
	 */
	Archive(DdiClassType.Maintainable, null, "ddi:archive:3_1", ArchiveType.class),
	OrganizationScheme(DdiClassType.Maintainable, null, "ddi:archive:3_1",
			OrganizationSchemeType.class),
	/**
	 * Most Versionable children pass a null namespace. getQName then builds a QName whose
	 * namespace URI is the empty string, since QName swaps null for XMLConstants.NULL_NS_URI.
	 */
	Organization(DdiClassType.Versionable, OrganizationScheme, null,
			OrganizationType.class),
	Individual(DdiClassType.Versionable, OrganizationScheme, null,
			IndividualType.class),
	/**
	 * Identifiable, with neither a parent nor a namespace, so hasParent is false and getNamespace
	 * returns null.
	 */
	Software(DdiClassType.Identifiable, null, null, SoftwareType.class),
	Comparison(DdiClassType.Maintainable, null, "ddi:comparative:3_1",
			ComparisonType.class),
	/**
	 * CategoryMap, ConceptMap, QuestionMap, UniverseMap and VariableMap all use GenericMapType.
	 * The bean class alone therefore does not tell these constants apart; only the constant name
	 * does.
	 */
	CategoryMap(DdiClassType.Versionable, Comparison, null,
			GenericMapType.class),
	ConceptMap(DdiClassType.Versionable, Comparison, null,
			GenericMapType.class),
	/**
	 * Unlike the four generic maps, this one uses its own CodeMapType.
	 */
	CodeMap(DdiClassType.Versionable, Comparison, null,
			CodeMapType.class),
	QuestionMap(DdiClassType.Versionable, Comparison, null,
			GenericMapType.class),
	UniverseMap(DdiClassType.Versionable, Comparison, null,
			GenericMapType.class),
	VariableMap(DdiClassType.Versionable, Comparison, null,
			GenericMapType.class),	
	ConceptualComponent(DdiClassType.Maintainable, null,
			"ddi:conceptualcomponent:3_1", ConceptualComponentType.class),
	ConceptScheme(DdiClassType.Maintainable, null,
			"ddi:conceptualcomponent:3_1", ConceptSchemeType.class),
	DataElementConcept(DdiClassType.Versionable, ConceptScheme, null,
			DataElementConceptType.class),
	Concept(DdiClassType.Versionable, ConceptScheme, null, 
			ConceptType.class),
	ConceptGroup(DdiClassType.Versionable, ConceptScheme, null,
			ConceptGroupType.class),
	UniverseScheme(DdiClassType.Maintainable, null,
			"ddi:conceptualcomponent:3_1", UniverseSchemeType.class),
	/**
	 * One of only three non-Maintainable constants with a namespace; the others are QuestionItem
	 * and Variable. getQName gives {ddi:conceptualcomponent:3_1}Universe here, where Concept gets
	 * a QName with an empty namespace.
	 */
	Universe(DdiClassType.Versionable, UniverseScheme,
			"ddi:conceptualcomponent:3_1", UniverseType.class),
	GeographicStructureScheme(DdiClassType.Maintainable, null,
			"ddi:conceptualcomponent:3_1", GeographicStructureSchemeType.class),
	GeographicStructure(DdiClassType.Versionable, GeographicStructureScheme, null,
			GeographicStructureType.class),
	Geography(DdiClassType.Versionable, GeographicStructureScheme, null,
			GeographyType.class),
	GeographicLocationScheme(DdiClassType.Maintainable, null,
			"ddi:conceptualcomponent:3_1", GeographicLocationSchemeType.class),
	GeographicLocation(DdiClassType.Versionable, GeographicLocationScheme, null,
			GeographicLocationType.class),
	DataCollection(DdiClassType.Maintainable, null, "ddi:datacollection:3_1",
			DataCollectionType.class),
	Methodology(DdiClassType.Versionable, DataCollection, null,
			MethodologyType.class),			
	InterviewerInstructionScheme(DdiClassType.Maintainable, null, 
			"ddi:datacollection:3_1", InterviewerInstructionSchemeType.class),
	Instruction(DdiClassType.Versionable, InterviewerInstructionScheme, null,
			InstructionType.class),
	Instrument(DdiClassType.Maintainable, null, "ddi:datacollection:3_1",
			InstrumentType.class),
	/**
	 * Identifiable yet given a parent, as are Processing, RecordRelationship and Code. Parent
	 * links therefore do not depend on the kind.
	 */
	CollectionEvent(DdiClassType.Identifiable, DataCollection, null,
			CollectionEventType.class),
	Processing(DdiClassType.Identifiable, DataCollection, null,
			ProcessingType.class),
	ControlConstructScheme(DdiClassType.Maintainable, null, 
			"ddi:datacollection:3_1", ControlConstructSchemeType.class),
	ControlConstruct(DdiClassType.Versionable, ControlConstructScheme, null,
			ControlConstructType.class),
	QuestionConstruct(DdiClassType.Versionable, ControlConstructScheme, null,
			QuestionConstructType.class),
	Sequence(DdiClassType.Versionable, ControlConstructScheme, null,
			SequenceType.class),
	StatementItem(DdiClassType.Versionable, ControlConstructScheme, null,
			StatementItemType.class),
	QuestionScheme(DdiClassType.Maintainable, null, "ddi:datacollection:3_1",
			QuestionSchemeType.class),
	/**
	 * Has a namespace like its parent QuestionScheme. The sibling MultipleQuestionItem has none,
	 * so getNamespace differs between the two.
	 */
	QuestionItem(DdiClassType.Versionable, QuestionScheme, "ddi:datacollection:3_1",
			QuestionItemType.class),
	MultipleQuestionItem(DdiClassType.Versionable, QuestionScheme, null,
			MultipleQuestionItemType.class),
	ResourcePackage(DdiClassType.Maintainable, null, "ddi:group:3_1",
			ResourcePackageType.class),
	Group(DdiClassType.Maintainable, null, "ddi:group:3_1", GroupType.class),
	SubGroup(DdiClassType.Versionable, Group, null, SubGroupType.class),
	LocalHoldingPackage(DdiClassType.Maintainable, null, "ddi:group:3_1",
			LocalHoldingPackageType.class),
	/**
	 * DDIInstance and Instance share their kind, namespace and bean class. forString still returns
	 * a different constant for each name, and their QName local parts differ.
	 */
	DDIInstance(DdiClassType.Maintainable, null, "ddi:instance:3_1",
			DDIInstanceType.class),
	Instance(DdiClassType.Maintainable, null, "ddi:instance:3_1",
			DDIInstanceType.class),
	LogicalProduct(DdiClassType.Maintainable, null,
			"ddi:logicalproduct:3_1", LogicalProductType.class),
	NCubeLogicalProduct(DdiClassType.Maintainable, null,
			"ddi:logicalproduct:3_1", NCubeLogicalProductType.class),
	DataRelationship(DdiClassType.Versionable, LogicalProduct, null,
			DataRelationshipType.class),
	/**
	 * Identifiable inside LogicalProduct, while its sibling DataRelationship is Versionable.
	 */
	RecordRelationship(DdiClassType.Identifiable, LogicalProduct, null,
			RecordRelationshipType.class),
	LogicalRecord(DdiClassType.Versionable, LogicalProduct, null,
			LogicalRecordType.class),
	VariableScheme(DdiClassType.Maintainable, null,
			"ddi:logicalproduct:3_1", VariableSchemeType.class),
	/**
	 * Carries a namespace, giving the QName {ddi:logicalproduct:3_1}Variable.
	 */
	Variable(DdiClassType.Versionable, VariableScheme,
			"ddi:logicalproduct:3_1", VariableType.class),
	VariableGroup(DdiClassType.Versionable, VariableScheme, null,
			VariableGroupType.class),
	CodeScheme(DdiClassType.Maintainable, null,
			"ddi:logicalproduct:3_1", CodeSchemeType.class),
	/**
	 * The only constant with a null bean class, so getXmlBeanClass returns null for Code and
	 * callers that reflect on the class must check for that.
	 */
	Code(DdiClassType.Identifiable, CodeScheme, null,
			null),
	CategoryScheme(DdiClassType.Maintainable, null,
			"ddi:logicalproduct:3_1", CategorySchemeType.class),
	Category(DdiClassType.Versionable, CategoryScheme, null, CategoryType.class),
	CategoryGroup(DdiClassType.Versionable, CategoryScheme, null,
			CategoryGroupType.class),
	NCubeScheme(DdiClassType.Maintainable, null,
			"ddi:logicalproduct:3_1", NCubeSchemeType.class),
	NCube(DdiClassType.Versionable, NCubeScheme, null, NCubeType.class),
	NCubeGroup(DdiClassType.Versionable, NCubeScheme, null, NCubeGroupType.class),
	PhysicalDataProduct(DdiClassType.Maintainable, null,
			"ddi:physicaldataproduct:3_1", PhysicalDataProductType.class),
	PhysicalStructureScheme(DdiClassType.Maintainable, null, 
			"ddi:physicaldataproduct:3_1", PhysicalStructureSchemeType.class),
	PhysicalStructure(DdiClassType.Versionable, PhysicalStructureScheme, null,
			PhysicalStructureType.class),
	RecordLayoutScheme(DdiClassType.Maintainable, null,
			"ddi:physicaldataproduct:3_1", RecordLayoutSchemeType.class),
	RecordLayout(DdiClassType.Versionable, RecordLayoutScheme, null,
			RecordLayoutType.class),
	/**
	 * Like DataFileIdentification, GrossRecordStructure and GrossFileStructure, this Identifiable
	 * has no parent and no namespace, so hasParent is false.
	 */
	PhysicalRecordSegment(DdiClassType.Identifiable, null,
			null, PhysicalRecordSegmentType.class),
	DataFileIdentification(DdiClassType.Identifiable, null,
			null, DataFileIdentificationType.class),
	GrossRecordStructure(DdiClassType.Identifiable, null,
			null, GrossRecordStructureType.class),
	PhysicalInstance(DdiClassType.Maintainable, null, "ddi:physicalinstance:3_1",
			PhysicalInstanceType.class),
	GrossFileStructure(DdiClassType.Identifiable, null, null,
			GrossFileStructureType.class),
	StudyUnit(DdiClassType.Maintainable, null, "ddi:studyunit:3_1",
			StudyUnitType.class),
	Note(DdiClassType.Identifiable, null, null,
			NoteType.class),
	OtherMaterial(DdiClassType.Identifiable, null, null,
			OtherMaterialType.class),
	IdentifiedStructuredString(DdiClassType.Identifiable, null, null,
			IdentifiedStructuredStringType.class),
	/**
	 * The semicolon ends the constant list. Each constant above has already gone through the
	 * constructor, and so into strMap, before any other static code of the enum runs.
	 */
	Location(DdiClassType.Identifiable, null, null,
			LocationType.class);
	
	/**
	 * The enumerated type of this instance.
	 */
	private DdiClassType type;
	/**
	 * The parent referenced by this instance.
	 */
	private DdiClass parent;
	/**
	 * The namespace related to this instance.
	 */
	private String namespace;
	/**
	 * A mapping of strings to DDI class instances.
	 */
	private static Map<String, DdiClass> strMap;
	/**
	 * The XML bean class related to this instance.
	 */
	private Class<? extends AbstractIdentifiableType> xmlBeanClass;
	
	/**
	 * Constructs a DDI class instance with a given enumerated type, parent, namespace and
	 * XML bean class.
	 * 
	 * @param type the given enumerated type
	 * @param parent the given parent
	 * @param namespace the given namespace
	 * @param xmlBeanClass the given XML bean class
	 */
	private DdiClass(DdiClassType type,DdiClass parent, String namespace,
			Class<? extends AbstractIdentifiableType> xmlBeanClass) {
		// The fields are assigned once here and never changed afterward, so each getter returns
		// what the constant's declaration passed in.
		this.type = type;
		this.parent = parent;
		this.namespace = namespace;
		this.xmlBeanClass = xmlBeanClass;	
		// The enum does not override toString, so this is the constant name exactly as declared,
		// e.g. "QuestionItem". That is the key forString expects.
		String className = this.toString();
		// An enum constructor may not read a static field that is not a constant, so registration
		// goes through a static method. Every constant is therefore in the map once class
		// initialization ends.
		mapDdiClass(className,this);
	}
	
	/**
	 * Returns whether this DDI class instance has a parent.
	 * 
	 * @return whether this DDI class instance has a parent
	 */
	public boolean hasParent() {
		// True only for constants declared with a parent, e.g. Concept whose parent is
		// ConceptScheme. False for every Maintainable and for the Identifiables declared with
		// null, such as Note.
		if (parent != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the referenced parent.
	 * 
	 * @return the referenced parent
	 */
	public DdiClass getParent() {
		// Returns null when hasParent is false. Callers walking upward must check first, and one
		// step up always reaches a constant whose own parent is null.
		return parent;
	}
	
	/**
	 * Returns the enumerated type of this DDI class instance.
	 * 
	 * @return the enumerated type of this DDI class instance
	 */
	public DdiClassType getType() {
		// Each constant is declared with a non-null kind. URN.verifyUrnClassType compares this
		// value against the kind the caller asks for.
		return type;
	}
	
	/**
	 * Returns the namespace of this DDI class instance.
	 * 
	 * @return the namespace of this DDI class instance
	 */
	public String getNamespace() {
		// Non-null for each Maintainable constant and for Universe, QuestionItem and Variable. It
		// is null for every other Versionable or Identifiable constant.
		return namespace;
	}
	
	/**
	 * Returns the qualified name of this DDI class instance.
	 * 
	 * @return the qualified name of this DDI class instance
	 */
	public QName getQName() {
		// A new QName is built on each call. The local part comes from name(), not toString(),
		// although the two match because toString is not overridden. For example, StudyUnit yields
		// {ddi:studyunit:3_1}StudyUnit, and Code yields a QName with an empty namespace and local
		// part Code.
		return new QName(getNamespace(), this.name());
	}
	
	/**
	 * Returns the XML bean class of this DDI class instance.
	 * 
	 * @return the XML bean class of this DDI class instance
	 */
	public Class<? extends AbstractIdentifiableType> getXmlBeanClass() {
		// Several constants may return the same class, and Code returns null.
		return xmlBeanClass;
	}
	
	/**
	 * Returns the DDI class associated with the given string.
	 * 
	 * @param classNameStr the given string
	 * 
	 * @return the DDI class associated with the given string
	 */
	public static DdiClass forString(String classNameStr) {
		// A plain HashMap lookup on the exact, case-sensitive constant name. "Variable" finds
		// Variable, while "variable", an unknown name or null returns null.
		// URN.parseObjectIdVersion relies on that null to reject an unknown class segment.
		return strMap.get(classNameStr);
	}
	
	/**
	 * Adds to or updates the mapping of DDI classes to strings.
	 * 
	 * @param className the given string
	 * @param ddiClass the given DDI class
	 */
	private static void mapDdiClass(String className, DdiClass ddiClass) {
		// The map is created lazily on the first registration, not in a field initializer. Static
		// field initializers run after all enum constants are built, so an initializer on strMap
		// would replace the filled map with an empty one and forString would then find nothing.
		if ( strMap == null ) {
			strMap = new HashMap<String, DdiClass>();
		}
		// put replaces an existing entry for the same key. Enum constant names are unique, so each
		// constant ends up stored once under its own name.
		strMap.put(className, ddiClass);
	}
}
