/*
 * Validates a view by name against a federation layer and returns groups of qualified column
 * names.
 */
package com.sap.datafederator.inputcolumns;

import com.sap.datafederator.consumption.FederationLayer;

import java.util.List;

public interface InputColumnService {
    
  List<List<IQualifiedColumnName>> validateView(
            String viewName, FederationLayer documentContext)
            throws InputColumnsValidationException;
    
    

}
