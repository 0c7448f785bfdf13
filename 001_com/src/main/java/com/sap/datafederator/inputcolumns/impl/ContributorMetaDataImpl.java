package com.sap.datafederator.inputcolumns.impl;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.analyser.BindingPatternImpl;
import com.torvevia.datafederator.server.engine.analyser.BindingPatternsImpl;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.BindingPatterns;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.ForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.server.metadata.KeyMetaData;
import com.sap.datafederator.consumption.Column;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold the contributor's metadata information (column names, input
 * status).<br/>
 * It implements {@link TableMetaData}.
 * <p>
 * All methods only support what is required for serialization of InputColumn's
 * data types and assessment of input status. Other methods return null or
 * empty arrays.
 */
public class ContributorMetaDataImpl implements TableMetaData {

    /**
     * The list is stored as given, not copied, so later changes by the caller show through here;
     * every index argument is passed straight to columns.get.
     */
    private List<Column> columns;
    private String name;

    /**
     * Constructor
     * 
     * @param name name of the contributor
     * @param columns list of columns
     */
    public ContributorMetaDataImpl(String name, List<Column> columns) {
        this.columns = columns;
        this.name = name;
    }

    /**
     * @return column count
     */
    @Override
    public int getColumnCount() {
        // Throws NullPointerException if the constructor received a null list.
        return columns.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columns.get(columnIndex).getName();
    }

    @Override
    public String getColumnDescription(int columnIndex) {
        return columns.get(columnIndex).getDescription();
    }

    @Override
    public int getColumnSize(int columnIndex) {
        return columns.get(columnIndex).getSize();
    }

    @Override
    public int getColumnScale(int columnIndex) {
        return columns.get(columnIndex).getScale();
    }

    @Override
    public InputStatus getColumnInputStatus(int columnIndex) {
        return convertInputStatus(columns.get(columnIndex).getInputStatus());
    }

    /**
     * Converts {@link com.sap.datafederator.consumption.InputStatus} to
     * {@link InputStatus}
     * 
     * @param inputStatus {@link com.sap.datafederator.consumption.InputStatus}
     * @return corresponding {@link InputStatus}
     */
    private InputStatus convertInputStatus(com.sap.datafederator.consumption.InputStatus inputStatus) {
        // Anything other than MANDATORY or OPTIONAL, null included, maps to NONE.
        if (inputStatus == com.sap.datafederator.consumption.InputStatus.MANDATORY) {
            return InputStatus.MANDATORY;
        }
        else if (inputStatus == com.sap.datafederator.consumption.InputStatus.OPTIONAL) {
            return InputStatus.OPTIONAL;
        }
        else {
            return InputStatus.NONE;
        }
    }

    /**
     * Converts the column's type to the engine's type code
     */
    @Override
    public int getColumnType(int columnIndex) {
        // These are fixed engine type codes, and 5 is never returned. Any type not listed here
        // falls back to 4, the STRING code.
        switch (columns.get(columnIndex).getType()) {
            case INTEGER:
                return 1;
            case BOOLEAN:
                return 2;
            case DOUBLE:
                return 3;
            case STRING:
                return 4;
            case DECIMAL:
                return 10;
            case TIMESTAMP:
                return 6;
            case TIME:
                return 7;
            case DATE:
                return 8;
            case NULL:
                return 9;
            case BLOB:
                return 11;
            // Types without a mapping are reported as strings rather than rejected.
            default:
                return 4;
        }
    }

    @Override
    public boolean getColumnIsNullable(int columnIndex) {
        return columns.get(columnIndex).isIsNullable();
    }

    /**
     * Returns a {@link BindingPatterns} containing only one
     * {@link BindingPattern} of all binding types. <br/>
     * If the binding type of the column is unset, the method consider that it is
     * capable of outputting to other columns.
     * 
     * @return BindingPatterns
     */
    @Override
    public BindingPatterns getRestrictedAccesses() {
        // Exactly one pattern covers every column. Per column, only one of the three flags is set:
        // MANDATORY sets rb, OPTIONAL sets ob, and everything else sets ab. For example, the
        // statuses MANDATORY, NONE give rb={true,false} and ab={false,true}.
        List<BindingPattern> abindingPatterns = new ArrayList<BindingPattern>();
        boolean[] rb = new boolean[getColumnCount()];
        boolean[] ab = new boolean[getColumnCount()];
        boolean[] ob = new boolean[getColumnCount()];
        for (int i = 0; i < rb.length; i++) {
            switch (getColumnInputStatus(i)) {
                case MANDATORY:
                    rb[i] = true;
                    ab[i] = false;
                    ob[i] = false;
                    break;
                case OPTIONAL:
                    rb[i] = false;
                    ab[i] = false;
                    ob[i] = true;
                    break;
                case NONE:
                default:
                    rb[i] = false;
                    ab[i] = true;
                    ob[i] = false;
                    break;
            }
        }	
        // The constructor takes ab first, then rb, then ob; that order differs from the order in
        // which the arrays are declared.
        BindingPattern bp = new BindingPatternImpl(ab, rb, ob);
        abindingPatterns.add(bp);
        return new BindingPatternsImpl(abindingPatterns);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Not supported, returns null.
     */
    @Override
    public QualifiedName getQualifiedTableName() {
        return null;
    }

    /**
     * Not supported, returns null.
     */
    @Override
    public String getSourceQualifiedTableName() {
        return null;
    }

    /**
     * Not supported, returns null.
     */
    @Override
    public String getSourceQualifiedColumnName(int columnIndex) {
        return null;
    }

    /**
     * Empty arrays, not null, so callers can iterate over them without a null check.
     */
    @Override
    public ForeignKeyMetaData[] getForeignKeysMetaData() throws LeSelectException {
        return new ForeignKeyMetaData[0];
    }

    @Override
    public KeyMetaData[] getKeysMetaData() throws LeSelectException {
        return new KeyMetaData[0];
    }

    /**
     * Not supported, returns null.
     */
    @Override
    public KeyMetaData getPrimaryKeysMetaData() throws LeSelectException {
        return null;
    }

}
