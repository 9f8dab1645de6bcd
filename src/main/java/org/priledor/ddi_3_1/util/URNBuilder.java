package org.priledor.ddi_3_1.util;

/**
 * The URNBuilder interface defines the behavior that a builder of DDI URNs should have.
 */
public interface URNBuilder {
	
	/**
	 * Sets the default agency.
	 * 
	 * @param agency the default agency to be set
	 */
	public void setDefaultAgency(String agency);
	
	/**
	 * Builds a new URN for a new instance of a maintainable DDI class using the default agency.
	 * 
	 * @param ddiClass the DDI class whose URN is to be built
	 * 
	 * @return the URN built
	 */
	public String buildNewMaintainableUrn(DdiClass ddiClass);
	
	/**
	 * Builds a new URN for a new instance of a maintainable DDI class using a given identifier
	 * and the default agency.
	 * 
	 * @param ddiClass the DDI class whose URN is to be built
	 * @param id the identifier to be used by URN
	 * 
	 * @return the URN built
	 */
	public String buildNewMaintainableUrn(DdiClass ddiClass, String id);
	
	/**
	 * Builds a new URN for a new instance of a maintainable DDI class using a given identifier
	 * and version.
	 * 
	 * @param ddiClass the DDI class whose URN is to be built
	 * @param id the identifier to be used by URN
	 * @param version the version to be used by URN
	 * 
	 * @return the URN built
	 */
	public String buildNewMaintainableUrn(DdiClass ddiClass, String id, String version);
	
	/**
	 * Builds a new URN for a new instance of a versionable or identifiable DDI class
	 * within a given parent maintainable object.
	 * 
	 * @param ddiClass the DDI class whose URN is to be built
	 * @param parentUrn the URN of the parent maintainable object
	 * 
	 * @return the URN built
	 */
	public String buildNewIdentifiableUrn(DdiClass ddiClass, String parentUrn);
	
	/**
	 * Builds a new URN for a new instance of a versionable or identifiable DDI class
	 * within a given parent maintainable object, using a given identifier.
	 * 
	 * @param ddiClass the DDI class whose URN is to be built
	 * @param parentUrn the URN of the parent maintainable object
	 * @param id the identifier to be used by URN
	 * 
	 * @return the URN built
	 */
	public String buildNewIdentifiableUrn(DdiClass ddiClass, String parentUrn, String id);
}
