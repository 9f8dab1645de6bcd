package org.priledor.ddi_3_1.util;

import java.util.UUID;

import org.priledor.ddi.util.exceptions.DDIUtilsException;

/**
 * Builds DDI URNs of the form "urn:ddi:<agency>:<object>.<id>.<version>", with a fresh ID on every
 * call, so repeated calls never reuse an ID.
 */
public class URNBuilderImpl implements URNBuilder {
  private String defaultAgency;

  public boolean isSetDefaultAgency() {
    if (defaultAgency == null || defaultAgency.isEmpty()) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void setDefaultAgency(String id) {
    this.defaultAgency = id;
  }

  @Override
  public String buildNewMaintainableUrn(DdiClass object) {
    // A null or empty default agency fails with an unchecked exception instead of producing
    // "urn:ddi::...".
    if (defaultAgency == null || defaultAgency.isEmpty()) {
      throw new RuntimeException("Default agency ID is not set.");
    } else {
      return buildNewMaintainableUrn(object, defaultAgency);
    }
  }

  @Override
  public String buildNewMaintainableUrn(DdiClass object, String agencyId) {
    return buildNewMaintainableUrn(object, agencyId, "1.0.0");
  }

  @Override
  public String buildNewMaintainableUrn(DdiClass object, String agencyId,
      String version) {
    return new StringBuilder("urn:ddi:").append(agencyId).append(":")
        .append(object).append(".").append(generateUniqueID()).append(".")
        .append(version).toString();
  }

  @Override
  public String buildNewIdentifiableUrn(DdiClass object, String maintainableUrn,
      String version) {
    // String.valueOf turns a null maintainable URN into the text "null" rather than throwing.
    return new StringBuilder(String.valueOf(maintainableUrn)).append(":")
        .append(object).append(".").append(generateUniqueID()).append(".")
        .append(version).toString();
  }

  @Override
  public String buildNewIdentifiableUrn(DdiClass object,
      String maintainableUrn) {
    return buildNewIdentifiableUrn(object, maintainableUrn, "1.0.0");
  }

  /**
   * Generate a Unique ID using DDI31Utils; if that fails, a random UUID
   * will be returned standing alone.
   * 
   * @return A Unique ID.
   */
  public static String generateUniqueID() {
    String newUniqueId = null;
    try {
      // Only DDIUtilsException falls back to a random UUID; other failures propagate.
      newUniqueId = DDI31Utils.generateUniqueIdentifiableId(null);
    } catch (DDIUtilsException e) {
      newUniqueId = UUID.randomUUID().toString();
    }
    return newUniqueId;
  }
}
