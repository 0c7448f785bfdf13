package com.torvevia.datafederator.sourcedefiner.definers.sas;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.ConfigurationProperty;

/**
 * This interface gathers methods responsible for managing ConfigurationProperties of type
 * LibRefsConfigurationProperty.
 *
 */
public interface LibRefsConfigurationProperty extends ConfigurationProperty {
  /**
   * Gets all librefs mapping for this property.
   * @return An array of LibRefs
   */
  LibRef[] getLibRefs();

  /**
   * Assign librefs for this property. The previous librefs are replaced by the given ones.
   * @param libRefs An array of LibRefs  
   * @throws CheckerException if one of the library name or location is not valid
   */
  void setLibRefs(LibRef[] libRefs) throws CheckerException;

  /**
   * Delete a libref. If it does not exist, input is ignored.
   * @param libRef The libref to delete
   */
  void deleteLibRef(LibRef libRef);
}
