package org.priledor.ddi_3_1.util;

import java.util.UUID;

import org.priledor.ddi.util.exceptions.DDIUtilsException;

/**
 * Builds DDI URNs of the form "urn:ddi:<agency>:<object>.<id>.<version>" with the default agency,
 * and a fresh ID on every call that is not given one, so such calls never reuse an ID.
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
  public void setDefaultAgency(String agency) {
    this.defaultAgency = agency;
  }

  @Override
  public String buildNewMaintainableUrn(DdiClass object) {
    return buildNewMaintainableUrn(object, generateUniqueID());
  }

  @Override
  public String buildNewMaintainableUrn(DdiClass object, String id) {
    return buildNewMaintainableUrn(object, id, "1.0.0");
  }

  @Override
  public String buildNewMaintainableUrn(DdiClass object, String id,
      String version) {
    // A null or empty default agency fails with an unchecked exception instead of producing
    // "urn:ddi::...".
    if (!isSetDefaultAgency()) {
      throw new RuntimeException("Default agency ID is not set.");
    } else {
      return new StringBuilder("urn:ddi:").append(defaultAgency).append(":")
          .append(object).append(".").append(id).append(".")
          .append(version).toString();
    }
  }

  @Override
  public String buildNewIdentifiableUrn(DdiClass object, String maintainableUrn,
      String id) {
    // String.valueOf turns a null maintainable URN into the text "null" rather than throwing.
    return new StringBuilder(String.valueOf(maintainableUrn)).append(":")
        .append(object).append(".").append(id).append(".")
        .append("1.0.0").toString();
  }

  @Override
  public String buildNewIdentifiableUrn(DdiClass object,
      String maintainableUrn) {
    return buildNewIdentifiableUrn(object, maintainableUrn, generateUniqueID());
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
