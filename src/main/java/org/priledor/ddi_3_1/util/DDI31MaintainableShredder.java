/*
 * Breaks a DDI 3.1 instance into a flat collection of maintainable objects. Study units, archives,
 * conceptual components, data collections, logical products and physical data products are each
 * copied and retyped to a priledor extension type, and that copy is listed. Their nested
 * maintainables are listed separately and replaced in the copy by URN references. The shred
 * overloads call each other top-down, from the instance document through study units and resource
 * packages. Nested objects are usually listed as the same objects the input holds rather than
 * copies. Resource package scheme lists are added directly, without references.
 */
package org.priledor.ddi_3_1.util;

import java.util.ArrayList;
import java.util.Collection;

import org.belvatra.ddi_3_1.xml.xmlbeans.archive.ArchiveType;
import org.belvatra.ddi_3_1.xml.xmlbeans.archive.OrganizationSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.ConceptualComponentType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.GeographicLocationSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.GeographicStructureSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.conceptualcomponent.UniverseSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.ControlConstructSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.InstrumentType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.InterviewerInstructionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.QuestionSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.ddiprofile.DDIProfileType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.ConceptType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.DataCollectionType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.LogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.PhysicalDataProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.group.ResourcePackageType;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceDocument;
import org.belvatra.ddi_3_1.xml.xmlbeans.instance.DDIInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.BaseLogicalProductType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CategorySchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.CodeSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.DataRelationshipType;
import org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.VariableSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalStructureSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.RecordLayoutSchemeType;
import org.belvatra.ddi_3_1.xml.xmlbeans.physicalinstance.PhysicalInstanceType;
import org.belvatra.ddi_3_1.xml.xmlbeans.reusable.AbstractMaintainableType;
import org.belvatra.ddi_3_1.xml.xmlbeans.studyunit.StudyUnitType;

public class DDI31MaintainableShredder {

    /**
     * Study units are processed before resource packages, so the result holds each study's objects
     * and then each package's objects, in document order.
     */
    public Collection<AbstractMaintainableType> shred(DDIInstanceDocument instance) {

        ArrayList<AbstractMaintainableType> mtnList = new ArrayList();

        DDIInstanceType instanceType = instance.getDDIInstance();

        for (StudyUnitType study : instanceType.getStudyUnitList()) {
            Collection<AbstractMaintainableType> coll = shred(study);
            mtnList.addAll(coll);
        }

        for (ResourcePackageType rpt : instanceType.getResourcePackageList()) {
            Collection<AbstractMaintainableType> coll = shred(rpt);
            mtnList.addAll(coll);
        }

        return mtnList;
    }

    /**
     * Unlike the study-unit overload, the package itself is not listed and no reference copy of it
     * is built. Only the container wrappers are shredded into extension copies.
     */
    public Collection<AbstractMaintainableType> shred(ResourcePackageType rpt) {

        ArrayList<AbstractMaintainableType> mtnList = new ArrayList();

        // The archive is optional, so it is shredded only when present.
        if (rpt.isSetArchive()) {
            Collection<AbstractMaintainableType> coll = shred(rpt.getArchive());
            mtnList.addAll(coll);
        }

        // Conceptual components are shredded like the other containers, so their schemes are
        // listed and replaced by references.
        for (ConceptType ct : rpt.getConceptsList()) {
            mtnList.addAll(shred(ct.getConceptualComponent()));
        }

        // The package's own scheme lists are added as the same objects rpt holds, with no copy or
        // retyping.
        mtnList.addAll(rpt.getCategorySchemeList());

        mtnList.addAll(rpt.getCodeSchemeList());

        mtnList.addAll(rpt.getConceptSchemeList());

        mtnList.addAll(rpt.getControlConstructSchemeList());

        // A group-level data collection wrapper may lack its inner data collection, and only
        // wrappers that have one are shredded.
        for (DataCollectionType gDct : rpt.getDataCollectionList()) {
            if (gDct.isSetDataCollection()) {

                // The fully qualified name separates this datacollection type from the group
                // DataCollectionType imported above.
                org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.DataCollectionType dct = gDct.getDataCollection();

                Collection<AbstractMaintainableType> coll = shred(dct);
                mtnList.addAll(coll);
            }
        }

        mtnList.addAll(rpt.getDDIProfileList());

        mtnList.addAll(rpt.getGeographicLocationSchemeList());

        mtnList.addAll(rpt.getGeographicStructureSchemeList());

        mtnList.addAll(rpt.getInterviewerInstructionSchemeList());

        for (LogicalProductType gLpt : rpt.getLogicalProductList()) {
            // Only base logical products of the concrete logicalproduct.LogicalProductType are
            // shredded, and other subtypes are skipped.
            if (gLpt.getBaseLogicalProduct() instanceof org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType) {
                org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType lpt = (org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType) gLpt.getBaseLogicalProduct();

                // The product is copied before shredding, so the scheme objects listed here come
                // from that copy and not from rpt.
                Collection<AbstractMaintainableType> coll = shred((org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType) lpt.copy());
                mtnList.addAll(coll);
            }
        }

        mtnList.addAll(rpt.getNCubeSchemeList());

        mtnList.addAll(rpt.getOrganizationSchemeList());

        // Wrappers without an inner physical data product are skipped.
        for (PhysicalDataProductType gPdpt: rpt.getPhysicalDataProductList()) {
            if (gPdpt.isSetPhysicalDataProduct()) {
                Collection<AbstractMaintainableType> coll = shred(gPdpt.getPhysicalDataProduct());
                mtnList.addAll(coll);
            }
        }

        mtnList.addAll(rpt.getPhysicalInstanceList());

        mtnList.addAll(rpt.getPhysicalStructureSchemeList());

        mtnList.addAll(rpt.getQuestionSchemeList());

        mtnList.addAll(rpt.getRecordLayoutSchemeList());

        mtnList.addAll(rpt.getUniverseSchemeList());

        mtnList.addAll(rpt.getVariableSchemeList());

        return mtnList;
    }

    /**
     * Returns the extension study copy first. It is followed by the maintainables of the archive,
     * logical products, conceptual components, data collections, profiles, physical data products
     * and physical instances, in that order. Each part is removed from the copy and replaced by a
     * URN reference, so the listed study holds only references to them.
     */
    public Collection<AbstractMaintainableType> shred(StudyUnitType sut) {

        ArrayList<AbstractMaintainableType> mtnList = new ArrayList();

        // copy() detaches the study from the input and changeType retypes it to the extension
        // study unit, which has the reference elements added below. sut is only read.
        org.priledor.ddi_3_1.extensions.xml.xmlbeans.studyunit.StudyUnitType eSut = (org.priledor.ddi_3_1.extensions.xml.xmlbeans.studyunit.StudyUnitType) sut.copy().changeType(org.priledor.ddi_3_1.extensions.xml.xmlbeans.studyunit.StudyUnitType.type);
        mtnList.add(eSut);

        if (sut.isSetArchive()) {
            Collection<AbstractMaintainableType> coll = shred(sut.getArchive());
            mtnList.addAll(coll);

            // The URN is read from sut's archive, and the matching archive inside eSut is removed
            // just below.
            eSut.addNewArchiveReference().addNewURN().setStringValue(sut.getArchive().getUrn());
        }

        // The copy holds an archive exactly when sut does, since it was copied from sut.
        if (eSut.isSetArchive()) {
            eSut.unsetArchive();
        }

        // Logical products are read from the copy, while the other parts are read from sut. Each
        // concrete logical product is retyped and copied again before shredding. Other base
        // logical product subtypes get no reference, but the clear below still removes them.
        for (BaseLogicalProductType bLpt : eSut.getBaseLogicalProductList()) {
            if (bLpt instanceof org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType) {
                org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType lpt = (org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType) bLpt.changeType(org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType.type).copy();
                mtnList.addAll(shred(lpt));

                // The copy keeps the original's content, so its URN matches the one in the source
                // study.
                eSut.addNewLogicalProductReference().addNewURN().setStringValue(lpt.getUrn());
            }
        }

        // The live list is cleared only after the loop over it ends, removing every base logical
        // product from eSut.
        eSut.getBaseLogicalProductList().clear();

        // Conceptual components are shredded from sut, and their copies in eSut are cleared once
        // all references are added.
        for (ConceptualComponentType cct : sut.getConceptualComponentList()) {
            mtnList.addAll(shred(cct));

            eSut.addNewConceptualComponentReference().addNewURN().setStringValue(cct.getUrn());
        }
        eSut.getConceptualComponentList().clear();

        // Data collections follow the same pattern, read from sut, with references added and
        // inline copies cleared afterwards.
        for (org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.DataCollectionType dct : sut.getDataCollectionList()) {
            mtnList.addAll(shred(dct));
            eSut.addNewDataCollectionReference().addNewURN().setStringValue(dct.getUrn());
        }

        eSut.getDataCollectionList().clear();

        // A profile has no nested parts here, so the profile object from sut is listed as it is.
        for (DDIProfileType dpt : sut.getDDIProfileList()) {
            mtnList.add(dpt);

            eSut.addNewDDIProfileReference().addNewURN().setStringValue(dpt.getUrn());
        }

        eSut.getDDIProfileList().clear();

        for (org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalDataProductType pdpt : sut.getPhysicalDataProductList()) {
            mtnList.addAll(shred(pdpt));

            eSut.addNewPhysicalDataProductReference().addNewURN().setStringValue(pdpt.getUrn());
        }

        eSut.getPhysicalDataProductList().clear();

        // Physical instances are also listed unchanged from sut, each leaving only a URN reference
        // in eSut.
        for (PhysicalInstanceType pit : sut.getPhysicalInstanceList()) {
            mtnList.add(pit);
            eSut.addNewPhysicalInstanceReference().addNewURN().setStringValue(pit.getUrn());
        }

        eSut.getPhysicalInstanceList().clear();

        return mtnList;
        
    }

    /**
     * Always returns two items: the extension archive copy first, then the organization scheme
     * object taken from art.
     */
    public Collection<AbstractMaintainableType> shred(ArchiveType art) {

        ArrayList<AbstractMaintainableType> mtnList = new ArrayList();

        // Retyping to the extension archive gives the copy the organization scheme reference
        // element set below.
        org.priledor.ddi_3_1.extensions.xml.xmlbeans.archive.ArchiveType eArt= (org.priledor.ddi_3_1.extensions.xml.xmlbeans.archive.ArchiveType)art.copy().changeType(org.priledor.ddi_3_1.extensions.xml.xmlbeans.archive.ArchiveType.type);
        mtnList.add(eArt);

        // Exactly one organization scheme is listed, and a URN reference to it replaces it in the
        // extension copy.
        OrganizationSchemeType ost = art.getOrganizationScheme();
        mtnList.add(ost);
        eArt.addNewOrganizationSchemeReference().addNewURN().setStringValue(ost.getUrn());
        eArt.unsetOrganizationScheme();

        return mtnList;
    }

    /**
     * Lists the extension copy first, then concept, geographic location, geographic structure and
     * universe schemes, each taken from cct itself. For example, a component with two concept
     * schemes and one universe scheme yields four items. Its copy then keeps two concept scheme
     * references and one universe scheme reference.
     */
    public Collection<AbstractMaintainableType> shred(ConceptualComponentType cct) {

        ArrayList<AbstractMaintainableType> mtnList = new ArrayList();

        org.priledor.ddi_3_1.extensions.xml.xmlbeans.conceptualcomponent.ConceptualComponentType eCct = (org.priledor.ddi_3_1.extensions.xml.xmlbeans.conceptualcomponent.ConceptualComponentType) cct.copy().changeType(org.priledor.ddi_3_1.extensions.xml.xmlbeans.conceptualcomponent.ConceptualComponentType.type);
        mtnList.add(eCct);

        for (ConceptSchemeType cst : cct.getConceptSchemeList()) {
            mtnList.add(cst);
            eCct.addNewConceptSchemeReference().addNewURN().setStringValue(cst.getUrn());
        }
        // The loop reads cct and writes eCct, so clearing the copy's list afterwards drops the
        // inline schemes but keeps the new references.
        eCct.getConceptSchemeList().clear();

        for (GeographicLocationSchemeType glst : cct.getGeographicLocationSchemeList()) {
            mtnList.add(glst);
            eCct.addNewGeographicLocationSchemeReference().addNewURN().setStringValue(glst.getUrn());
        }
        eCct.getGeographicLocationSchemeList().clear();

        for (GeographicStructureSchemeType gsst : cct.getGeographicStructureSchemeList()) {
            mtnList.add(gsst);
            eCct.addNewGeographicStructureSchemeReference().addNewURN().setStringValue(gsst.getUrn());
        }
        eCct.getGeographicStructureSchemeList().clear();

        for (UniverseSchemeType ust : cct.getUniverseSchemeList()) {
            mtnList.add(ust);
            eCct.addNewUniverseSchemeReference().addNewURN().setStringValue(ust.getUrn());
        }

        eCct.getUniverseSchemeList().clear();

        return mtnList;
    }

    /**
     * Question, control construct and interviewer instruction schemes, and instruments, are listed
     * from dct and replaced by URN references in the extension copy. The result has one item plus
     * one for each of these.
     */
    public Collection<AbstractMaintainableType> shred(org.belvatra.ddi_3_1.xml.xmlbeans.datacollection.DataCollectionType dct) {

        ArrayList<AbstractMaintainableType> mtnList = new ArrayList();

        org.priledor.ddi_3_1.extensions.xml.xmlbeans.datacollection.DataCollectionType eDct= (org.priledor.ddi_3_1.extensions.xml.xmlbeans.datacollection.DataCollectionType)dct.copy().changeType(org.priledor.ddi_3_1.extensions.xml.xmlbeans.datacollection.DataCollectionType.type);
        mtnList.add(eDct);

        for (QuestionSchemeType qst : dct.getQuestionSchemeList()) {
            mtnList.add(qst);
            eDct.addNewQuestionSchemeReference().addNewURN().setStringValue(qst.getUrn());
        }

        eDct.getQuestionSchemeList().clear();

        for (ControlConstructSchemeType ccst: dct.getControlConstructSchemeList()) {
            mtnList.add(ccst);
            eDct.addNewControlConstructSchemeReference().addNewURN().setStringValue(ccst.getUrn());
        }

        eDct.getControlConstructSchemeList().clear();

        for (InterviewerInstructionSchemeType iist: dct.getInterviewerInstructionSchemeList()) {
            mtnList.add(iist);
            eDct.addNewInterviewerInstructionSchemeReference().addNewURN().setStringValue(iist.getUrn());
        }

        eDct.getInterviewerInstructionSchemeList().clear();

        // Instruments are handled exactly like the schemes, so the result can hold maintainables
        // that are not schemes.
        for (InstrumentType ist: dct.getInstrumentList()) {
            mtnList.add(ist);
            eDct.addNewInstrumentReference().addNewURN().setStringValue(ist.getUrn());
        }

        eDct.getInstrumentList().clear();

        return mtnList;
    }

    /**
     * Category, code and variable schemes become references. Other content, such as data
     * relationships, stays inline in the copy because its lists are not cleared.
     */
    public Collection<AbstractMaintainableType> shred(org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType lpt) {

        ArrayList<AbstractMaintainableType> mtnList = new ArrayList();

        org.priledor.ddi_3_1.extensions.xml.xmlbeans.logicalproduct.LogicalProductType eLpt= (org.priledor.ddi_3_1.extensions.xml.xmlbeans.logicalproduct.LogicalProductType)lpt.copy().changeType(org.priledor.ddi_3_1.extensions.xml.xmlbeans.logicalproduct.LogicalProductType.type);
        mtnList.add(eLpt);

        for (CategorySchemeType cst: lpt.getCategorySchemeList()) {
            mtnList.add(cst);
            eLpt.addNewCategorySchemeReference().addNewURN().setStringValue(cst.getUrn());

        }

        // Cleared after the loop, which reads lpt, so the references added to eLpt are kept.
        eLpt.getCategorySchemeList().clear();

        for (CodeSchemeType cst: lpt.getCodeSchemeList()) {
            mtnList.add(cst);
            eLpt.addNewCodeSchemeReference().addNewURN().setStringValue(cst.getUrn());
        }

        eLpt.getCodeSchemeList().clear();

        for (VariableSchemeType vst: lpt.getVariableSchemeList()) {
            mtnList.add(vst);
            eLpt.addNewVariableSchemeReference().addNewURN().setStringValue(vst.getUrn());
        }

        eLpt.getVariableSchemeList().clear();

        return mtnList;
    }

    /**
     * Physical structure and record layout schemes become references. For example, one structure
     * scheme and two layout schemes give four items: the copy and the three schemes.
     */
    public Collection<AbstractMaintainableType> shred(org.belvatra.ddi_3_1.xml.xmlbeans.physicaldataproduct.PhysicalDataProductType pdpt) {

        ArrayList<AbstractMaintainableType> mtnList = new ArrayList();

        org.priledor.ddi_3_1.extensions.xml.xmlbeans.physicaldataproduct.PhysicalDataProductType ePdpt= (org.priledor.ddi_3_1.extensions.xml.xmlbeans.physicaldataproduct.PhysicalDataProductType)pdpt.copy().changeType(org.priledor.ddi_3_1.extensions.xml.xmlbeans.physicaldataproduct.PhysicalDataProductType.type);
        mtnList.add(ePdpt);

        for (PhysicalStructureSchemeType psst: pdpt.getPhysicalStructureSchemeList()) {
            mtnList.add(psst);
            ePdpt.addNewPhysicalStructureSchemeReference().addNewURN().setStringValue(psst.getUrn());

        }

        ePdpt.getPhysicalStructureSchemeList().clear();

        for (RecordLayoutSchemeType rlst: pdpt.getRecordLayoutSchemeList()) {
            mtnList.add(rlst);
            ePdpt.addNewRecordLayoutSchemeReference().addNewURN().setStringValue(rlst.getUrn());
        }

        ePdpt.getRecordLayoutSchemeList().clear();

        return mtnList;
    }

    /*
     * Recreates data relationships on the extension logical product,
     * copying only their id and urn.
     */
    private void forceRecreateDataRelationships(org.belvatra.ddi_3_1.xml.xmlbeans.logicalproduct.LogicalProductType lpt,
            org.priledor.ddi_3_1.extensions.xml.xmlbeans.logicalproduct.LogicalProductType eLpt) {

        // New relationships are appended, so any already on eLpt remain next to them.
        for (DataRelationshipType dr: lpt.getDataRelationshipList()) {
            DataRelationshipType newDr = eLpt.addNewDataRelationship();
            newDr.setId(dr.getId());
            newDr.setUrn(dr.getUrn());
        }
    }
}
