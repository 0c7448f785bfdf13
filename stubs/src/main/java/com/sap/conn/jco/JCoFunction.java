/* Stand-in for the SAP JCo 3 library com.sap.conn.jco (proprietary, not served by any registry): one call of a function
   module, with its import, export and table parameter lists. execute runs it in the BW system of the destination. */
package com.sap.conn.jco;

public class JCoFunction {
    private final String name;

    private final JCoParameterList imports;

    private final JCoParameterList exports;

    private final JCoParameterList tables;

    JCoFunction(String name, String importSpec, String exportSpec, String tableSpec) {
        this.name = name;
        this.imports = new JCoParameterList(JCoMetaData.parse(importSpec));
        this.exports = new JCoParameterList(JCoMetaData.parse(exportSpec));
        this.tables = new JCoParameterList(JCoMetaData.parse(tableSpec));
    }

    public String getName() {
        return name;
    }

    public JCoParameterList getImportParameterList() {
        return imports;
    }

    public JCoParameterList getExportParameterList() {
        return exports;
    }

    public JCoParameterList getTableParameterList() {
        return tables;
    }

    /** Runs the module; afterwards every table stands before its first row, so that nextRow() visits all rows. */
    public void execute(JCoDestination destination) throws JCoException {
        // Runs in this JVM; JCo sends the call to the destination over RFC.
        RemoteFunctionModules.run(destination.system(), this);
        exports.rewindTables();
        tables.rewindTables();
    }
}
