/*
 * Presents the table links held by the metadata as a read-only result set of join definitions, one
 * row per link. The constructor checks the strategy key and takes an iterator over the links; each
 * next() advances to a link, and getString() derives every column value from that link on demand,
 * recording in wasNull whether the value just returned was null. Only string access is supported,
 * and every typed getter throws. Callers must call next() before getString(), because no link is
 * current until then.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.spi.wrapper.WrapperWarning;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/** 
 * Dimensional joins strategy for SAP NetWeaver Business Intelligence wrapper. 
 */ 
public class SapNWBIDimensionalJoinsStrategy implements WrapperResultSet {
    
    /**
     * Column indexes for links virtual table.
     */
    private static final int TABLE_CAT1_INDEX   =  1; // always null
    private static final int TABLE_SCHEM1_INDEX =  2; // always null
    private static final int TABLE_NAME1_INDEX  =  3;
    private static final int TABLE_CAT2_INDEX   =  4; // always null
    private static final int TABLE_SCHEM2_INDEX =  5; // always null
    private static final int TABLE_NAME2_INDEX  =  6;
    /**
     * Holds the join condition text that getString builds from the link's column pairs, with ${1}
     * and ${2} standing for the two joined tables.
     */
    private static final int CONDITION_INDEX    =  7;
    private static final int OUTERTYPE_INDEX    =  8;
    private static final int CARDINALITY_INDEX  =  9; // NN or N1



    private SapNWBIMetadata nwMetadata;
    /**
     * Obtained once in the constructor and consumed forward only, so the rows can be read a single
     * time and cannot be rewound.
     */
    private Iterator<SapNWBIWrapperTableLink> wrapperTableLinks;
    /**
     * Stays null until the first successful next(); getString dereferences it without a check, so
     * reading a column before next() ends in a NullPointerException.
     */
    private SapNWBIWrapperTableLink currentLink;
    /**
     * Set by every getString branch that returns a value, so wasNull() reports on the most recent
     * getString call only; it is false before any read.
     */
    private boolean wasNull;
    /**
     * Set only by close(); getString and isClosed() read it, while next() does not.
     */
    private boolean isClosed;


    /**
     * SapNWBIDimensionalJoinsStrategy constructor.
     *      
     * @param nwMetadata        metadata contains table links
     * @param strategyKey        the name of strategy of returning joins
     */
    public SapNWBIDimensionalJoinsStrategy(SapNWBIMetadata nwMetadata, String strategyKey) throws WrapperException {
        // Check the API user is expecting the proper JoinsStrategy
        if (strategyKey != null && ! "SAP_BW_JOIN_STRATEGY".equalsIgnoreCase(strategyKey)) {
            // A null key is accepted as the default strategy, and any other key that does not
            // match SAP_BW_JOIN_STRATEGY, ignoring case, is rejected.
            throw SapNWBIWrapperExceptionHelper.invalidStrategyKey(strategyKey);
        }
        this.nwMetadata = nwMetadata;
        wrapperTableLinks = this.nwMetadata.getWrapperTableLinks().iterator();
    }

    /*
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#next()
     */
    @Override
    public boolean next() throws WrapperException {
        // if there is no table links, return false
        if (wrapperTableLinks != null && wrapperTableLinks.hasNext()) {
            currentLink = wrapperTableLinks.next();
            return true;
        }
        // Once the iterator is exhausted this keeps returning false, and the current link stays on
        // the last row.
        return false;
    }

    /*
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#wasNull()
     */
    @Override
    public boolean wasNull() throws WrapperException {
        return wasNull;
    }


    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getString(int)
     */
    @Override
    public String getString(int columnIndex) throws WrapperException {
        // The closed check runs before the current link is touched, so a closed result set fails
        // with a wrapper error rather than reading link data.
        if (isClosed) {
            throw SapNWBIWrapperExceptionHelper.internalError("WrapperResultSet is closed.");
        }

        // The alias wins when present; only an exact empty alias falls back to the table name, so
        // alias "" with table name SALES gives SALES, while a null alias is returned as is.
        String fromTableName = currentLink.getFromTableAlias();
        if ("".equals(fromTableName)) {
            fromTableName = currentLink.getFromTableName();
        }

        String toTableName = currentLink.getToTableAlias();
        if ("".equals(toTableName)) {
            toTableName = currentLink.getToTableName();
        }

        // Column positions are fixed at 1 to 9 and match the constants above.
        switch (columnIndex) {
            case SapNWBIDimensionalJoinsStrategy.CARDINALITY_INDEX:
                // A link that is N on its right side reports many-to-many, and every other link
                // reports many-to-one.
                if (currentLink.link.isNRelationshipOnRight()) {
                    wasNull = false;
                    return "NN";
                }

                wasNull = false;
                return "N1";

            case SapNWBIDimensionalJoinsStrategy.OUTERTYPE_INDEX:
                if (currentLink.link.isLeftOuterJoin()) {
                    wasNull = false;
                    return "L";
                }

                // Links that are not left outer report no outer type as an SQL null rather than a
                // code.
                wasNull = true;
                return null;

            case SapNWBIDimensionalJoinsStrategy.TABLE_CAT1_INDEX:
            case SapNWBIDimensionalJoinsStrategy.TABLE_SCHEM1_INDEX:
            case SapNWBIDimensionalJoinsStrategy.TABLE_CAT2_INDEX:
            case SapNWBIDimensionalJoinsStrategy.TABLE_SCHEM2_INDEX:
                // Catalog and schema are never filled in for either table.
                wasNull = true;
                return null;

            case SapNWBIDimensionalJoinsStrategy.TABLE_NAME1_INDEX:
                wasNull = false;
                return fromTableName;

            case SapNWBIDimensionalJoinsStrategy.TABLE_NAME2_INDEX:
                wasNull = false;
                return toTableName;

            case SapNWBIDimensionalJoinsStrategy.CONDITION_INDEX:
                wasNull = false;
                StringBuffer sb = new StringBuffer();
                List<String[]> colLinks = currentLink.link.getColumnLinks();
                // Each entry is a two-element array of from column and to column; pairs (A,B) and
                // (C,D) give ${1}."A" = ${2}."B" AND ${1}."C" = ${2}."D".
                for (int i=0; i<colLinks.size(); i++) {
                    String fromColName = colLinks.get(i)[0];
                    String toColName   = colLinks.get(i)[1];
                    addCondition(sb, fromTableName, fromColName, toTableName, toColName);
                }
                
                // if it is a time-dependent link, join on REFERENCE_DATE as well
                if (currentLink.isTimeDependentLink()) {
                    // The REFERENCE_DATE term is appended after all column pairs, so it always
                    // comes last in the condition.
                    addCondition(sb, fromTableName, "REFERENCE_DATE", toTableName, "REFERENCE_DATE");
                }
                return sb.toString();

            default:
                // Any index outside 1 to 9 is an error rather than a null value.
                throw SapNWBIWrapperExceptionHelper.columnIndexOutOfRange(columnIndex);
        }

    }

    // table names are not written; placeholders ${1} and ${2} stand for the joined tables
    private void addCondition(StringBuffer sb, String fromTableName, String fromColName,
                              String toTableName  , String toColName) {
        // The separator goes only between terms, so the first term has no prefix; with no column
        // pairs and a link that is not time dependent the condition is an empty string.
        if (sb.length() > 0) {
            sb.append(" AND ");
        }
        sb.append("${1}");
        sb.append('.');
        sb.append('"');
        sb.append(fromColName);
        sb.append('"');
        sb.append(" = ");
        sb.append("${2}");
        sb.append('.');
        sb.append('"');
        sb.append(toColName);
        sb.append('"');
    }


    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#close()
     */
    @Override
    public void close() {
        // Only flags the result set; the iterator and current link are kept as they are.
        isClosed = true;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getBigDecimal(int)
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws WrapperException {
        // Each typed getter throws for any column index, naming the requested wrapper type in the
        // error, since all columns are read as strings.
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.DECIMAL);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getBinaryStream(int)
     */
    @Override
    public InputStream getBinaryStream(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.BINARY);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getBlob(int)
     */
    @Override
    public Blob getBlob(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.BLOB);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getBoolean(int)
     */
    @Override
    public boolean getBoolean(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.BOOLEAN);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getDate(int)
     */
    @Override
    public Date getDate(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.DATE);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getDouble(int)
     */
    @Override
    public double getDouble(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.DOUBLE);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getInt(int)
     */
    @Override
    public int getInt(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.INTEGER);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getMetaData()
     */
    @Override
    public WrapperResultSetMetaData getMetaData() throws WrapperException {
        // No metadata object is provided; callers address the columns by the fixed positions
        // above.
        return null;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getTime(int)
     */
    @Override
    public Time getTime(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.TIME);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#getTimestamp(int)
     */
    @Override
    public Timestamp getTimestamp(int columnIndex) throws WrapperException {
        throw SapNWBIWrapperExceptionHelper.dataTypeNotSupported(WrapperTypes.TIMESTAMP);
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.spi.wrapper.WrapperResultSet#isClosed()
     */
    @Override
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Returns false, meaning this joins strategy does not support Conversions.
     */
    @Override
    public boolean supportsConversions() throws WrapperException {
        return false;
    }

    /**
     * Returns no warnings.
     */
    @Override
    public WrapperWarning getWarnings() throws WrapperException {
        return null;
    }
}
