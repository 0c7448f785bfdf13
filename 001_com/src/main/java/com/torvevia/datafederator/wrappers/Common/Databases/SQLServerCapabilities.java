/*
 * Adapts the JDBC expression translator to SQL Server: ODBC-style date and time escapes,
 * N-prefixed Unicode strings, '#' temporary tables, integer division through INT casts, and LIKE
 * patterns whose '[' wildcards are neutralised. The comparison, sort and binary collation names
 * come from the datasource properties at construction. Each name is null when not configured, and
 * a null name turns off the matching COLLATE clause because the requires methods test it. The LIKE
 * methods and the ordering option read these fields.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;
import com.sap.tracelog.TraceLog;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

public class SQLServerCapabilities 
	extends JdbcExpressionTranslator 
{

    /**
     * Compared case-insensitively with the inherited comp and sort collations to decide whether
     * they fall back to the binary collation.
     */
    private static final String DF_BINARY_COLLATION = "BINARY";

    private static final String DATASOURCE_COMP_COLLATION_PARAMETER = "datasourceCompCollation";

    private static final String DATASOURCE_SORT_COLLATION_PARAMETER = "datasourceSortCollation";

    private static final String DATASOURCE_BINARY_COLLATION_PARAMETER = "datasourceBinaryCollation";

    private static final String NULL_DATETIME = "CAST(NULL AS DATETIME)";

    /**
     * Null when neither the property nor the fallback supplies a name; requiresBinaryCollateClause
     * is then false.
     */
    private String dbBinaryCollation;

    private String dbCompCollation;

    private String dbSortCollation;

    /**
     * Translator dedicated per database.
     */
    public SQLServerCapabilities(
            TranslationContext context,
            Translator functionTranslator, 
            Map<String, String> properties
            ) throws WrapperException
    {
        super(context, "SQLServer", functionTranslator);
        // Must follow the super call, because configureCollations reads the inherited
        // compCollation and sortCollation fields and calls equalsIgnoreCase on them.
        configureCollations(properties);
    }

    /**
     * Translates integer division as a division of both operands cast to INT.
     */
    public String arithmeticToString(String op, int[] argumentTypes, String[] arguments)
        throws WrapperException
    {
        if(op.equals("//")) {
            // Casting both operands truncates them and makes SQL Server divide integers, e.g. 7.9
            // // 2 becomes CAST(7.9 AS INT) / CAST(2 AS INT) = 7 / 2 = 3.
            return "CAST("+arguments[0] + " AS INT) / CAST("+arguments[1] + " AS INT)";
        }
        return super.arithmeticToString(op, argumentTypes, arguments);
    }

    public int getOrderByOption(int type)
    {
        if (type != WrapperTypes.STRING) {
            return super.getOrderByOption(type);
        }

        // Non-string types, and strings with no sort collation configured, keep the superclass
        // option.
        boolean ignoreCollation = dbSortCollation == null;

        if(!ignoreCollation){
            // a database sort collation is configured for strings
            return ORDER_BY_OPTION_COLUMN_EXPRESSION;
        }

        return super.getOrderByOption(type);
    }

    public String stringToString(String value, boolean isNull)
        throws WrapperException
    {
        if (isNull) {
            return "cast(NULL as varchar)";
        }
        else {
            String quotedValue = super.stringToString(value, isNull);
            // useUnicodeStrings is inherited; the N prefix marks a national Unicode literal, so
            // non-Latin characters survive.
            if(useUnicodeStrings){
                return "N" + quotedValue;
            }
            return quotedValue;
        }
    }

    public String likeToString(
            String[]                    arguments,
            WrapperExpressionMetaData[]    metaData
            ) 
    	throws DatabaseWrapperException
    {
        StringBuffer s = new StringBuffer();
        s.append("(");
        // When a binary collation is configured, the left operand gets it, so matching follows
        // that collation rather than the column default.
        if(requiresBinaryCollateClause(WrapperTypes.STRING)){
            s.append(addBinaryCollateClause(arguments[0]));
        } else {
            s.append(arguments[0]);
        }        
        s.append(" LIKE ");
        // With no ESCAPE argument, each '[' is first rewritten to '[[]', and then each
        // searchStringEscape character is wrapped in brackets so SQL Server reads it literally.
        // The order matters: reversing it would turn the inserted '[' into '[[]' again. Example:
        // pattern a[b becomes a[[]b.
        if (arguments[2] == null) {
            s.append("REPLACE(" +
                    "REPLACE(" + arguments[1] + ", '[', '[[]')," +
                    "'" + searchStringEscape + "', '[" + searchStringEscape + "]')");
        } else  {
            // escape '[' in the pattern as '[[]'
            s.append("REPLACE(" + arguments[1] + ", " + "'['," + "'[[]')" +
                         " ESCAPE " + arguments[2]);
        }

        // The parentheses keep the predicate whole when it is combined with other conditions.
        s.append(")");
        return s.toString();
    }

    /**
     * Mirrors likeToString with NOT LIKE, so changes to the pattern rewriting must be made in
     * both.
     */
    public String notLikeToString(
            String[]                    arguments,
            WrapperExpressionMetaData[]    metaData
            ) throws DatabaseWrapperException
    {
        StringBuffer s = new StringBuffer();
        s.append("(");
        if(requiresBinaryCollateClause(WrapperTypes.STRING)){
            s.append(addBinaryCollateClause(arguments[0]));
        } else {
            s.append(arguments[0]);
        }        
        s.append(" NOT LIKE ");

        if (arguments[2] == null) {
            s.append("REPLACE(" +
                    "REPLACE(" + arguments[1] + ", '[', '[[]')," +
                    "'" + searchStringEscape + "', '[" + searchStringEscape + "]')");
        } else  {
            // escape '[' in the pattern as '[[]'
            s.append("REPLACE(" + arguments[1] + ", " +
                    "'[',"      + "'[[]')" +
                " ESCAPE " + arguments[2]);
        }

        s.append(")");
        return s.toString();
    }

    public String dateToString(Date value, boolean isNull)
        throws WrapperException
    {
        if (isNull) {
            // Null dates, timestamps and times are all typed as DATETIME.
            return NULL_DATETIME;
        }
        else {
            // JDBC escape syntax, which the driver turns into a native date value.
            return "{d '" + value.toString() + "'}";
        }
    }

    public String timestampString(Timestamp value, boolean isNull)
        throws WrapperException
    {
        if (isNull) {
            return NULL_DATETIME;
        }
        else {
            return "{ts '" + value.toString() + "'}";
        }        
    }

    public String timeToString(Time value, boolean isNull)
        throws WrapperException
    {
        if (isNull) {
            return NULL_DATETIME;
        }
        else {
            return "{t '" + value.toString() + "'}";
        }        
    }

    protected String addBinaryCollateClause(String argument)
    {
        return addDBCollateClause(argument, dbBinaryCollation);
    }

    protected String addCompCollateClause(String argument)
    {
        return addDBCollateClause(argument, dbCompCollation);
    }

    protected String addSortCollateClause(String argument)
    {
        return addDBCollateClause(argument, dbSortCollation);
    }

    protected boolean requiresCompCollateClause(int type)
    {
        // True only for strings, and false whenever no comparison collation was configured.
        return type == WrapperTypes.STRING && dbCompCollation != null;
    }

    protected boolean requiresSortCollateClause(int type)
    {
        return type == WrapperTypes.STRING && dbSortCollation != null;
    }

    protected boolean requiresBinaryCollateClause(int type)
    {
        return type == WrapperTypes.STRING && dbBinaryCollation != null;
    }

    private String addDBCollateClause(String argument, String dbCollation)
    {
        final String collateClause = " COLLATE " + dbCollation;
        // Skipping an identical trailing clause makes the call idempotent, so "name COLLATE X"
        // stays as it is instead of getting COLLATE twice.
        if (!argument.endsWith(collateClause)) {
            return argument + collateClause;
        }

        return argument;
    }

    private void configureCollations(Map<String, String> properties)
    {
        dbCompCollation = properties.get(DATASOURCE_COMP_COLLATION_PARAMETER);
        dbSortCollation = properties.get(DATASOURCE_SORT_COLLATION_PARAMETER);
        dbBinaryCollation = properties.get(DATASOURCE_BINARY_COLLATION_PARAMETER);

        // When the federator compares in BINARY and the datasource gives no comparison collation,
        // the datasource's binary collation is used, which may itself be null.
        if(compCollation.equalsIgnoreCase(DF_BINARY_COLLATION) && dbCompCollation == null)
        {
            dbCompCollation = dbBinaryCollation;
        }

        if(sortCollation.equalsIgnoreCase(DF_BINARY_COLLATION) && dbSortCollation == null)
        {
            dbSortCollation = dbBinaryCollation;
        }

        // The values are built and logged only when tracing is on.
        if (TraceLog.S.wouldTrace()) {              
            TraceLog.S("dbCompCollation: " + dbCompCollation);
            TraceLog.S("dbSortCollation: " + dbSortCollation);
            TraceLog.S("dbBinaryCollation: " + dbBinaryCollation);
        }
    }

    @Override
    public String getTemporaryTableName(int count) {
        // The # prefix makes a session-local temporary table in SQL Server, so count 3 gives
        // #TMP3.
        return "#TMP"+count;
    }
    
    
}
