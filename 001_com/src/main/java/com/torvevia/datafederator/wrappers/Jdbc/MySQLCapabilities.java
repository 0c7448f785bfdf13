/*
 * Turns the federator's expressions and literals into MySQL SQL text, overriding the generic JDBC
 * translator where MySQL needs its own syntax. Collation names are read once from the properties
 * map in the constructor. They decide whether string operands get COLLATE clauses, whether string
 * ORDER BY uses column expressions, and which charset string function results are converted to.
 * Literals become ODBC-escape casts or typed NULL casts, and power and string '+' map to MySQL
 * functions. LIKE patterns with no explicit escape get their escape characters doubled through
 * REPLACE.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.server.util.WildcardQuoter;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Databases.JdbcExpressionTranslator;
import com.torvevia.datafederator.wrappers.Common.Translator;
import com.sap.tracelog.TraceLog;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

public class MySQLCapabilities extends JdbcExpressionTranslator {
    public MySQLCapabilities(final TranslationContext translationContext, 
                             final Translator functionTranslator, 
                             final Map<String, String> properties) throws WrapperException {
        super(translationContext, "MYSQL", functionTranslator);
        // configureCollations reads the inherited compCollation and sortCollation fields, so it
        // has to run after the superclass constructor.
        configureCollations(properties);
    }

	public String nullToString() {
	    return NULL_STRING;
	}

	public String dateToString(final Date value, final boolean isNull) throws WrapperException {
	    // The following implementation of a constant date time value uses the ODBC escape
	    // sequence.
	    return isNull ? NULL_DATE : "CAST({d '" + value.toString() + "'} AS DATE)";
	}
	
	public String timestampString(final Timestamp value, final boolean isNull) throws WrapperException {
	    // The following implementation of a constant date time value uses the ODBC escape
	    // sequence.
	    return isNull ? NULL_DATETIME : "CAST({ts '" + value.toString() + "'} AS DATETIME)";
	}
	
	public String timeToString(final Time value, final boolean isNull) throws WrapperException {
	    // The following implementation of a constant date time value uses the ODBC escape
	    // sequence.
	    return isNull ? NULL_TIME : "CAST({t '" + value.toString() + "'} AS TIME)";
	}
	
	public String doubleToString(final double value, final boolean isNull) throws WrapperException {
	    // Double.toString switches to exponent form for very large or very small magnitudes; for
	    // example, ten billion prints as 1.0E10.
	    return isNull ? NULL_NUMERIC : Double.toString(value);
	}

	public String decimalToString(final BigDecimal value, final boolean isNull) throws WrapperException {
	    return isNull ? NULL_NUMERIC : value.toString();
	}
	
	public String intToString(final int value, final boolean isNull) throws WrapperException {
	    return isNull ? NULL_NUMERIC : Integer.toString(value);
	}

	// Overrides the parent method to add database specific functions translation
    public String arithmeticToString(final String op, final int[] argumentTypes, final String[] arguments) throws WrapperException {
        // Only the first argument's type is checked for '+'. A string first operand makes CONCAT
        // of all the arguments, '//' is passed to the parent as plain '/', and any other operator
        // goes to the parent unchanged.
        if (op.equals("^"))
            return translatePower("POWER", argumentTypes, arguments);
        else if (op.equals("+") && argumentTypes[0] == WrapperTypes.STRING)
            return exactFunctionToString("CONCAT", arguments);
        else if (op.equals("//"))
            return super.arithmeticToString("/", argumentTypes, arguments);
        else 
            return super.arithmeticToString(op, argumentTypes, arguments);
    }

    /**
     * translate POWER function, to handle POWER(0, 2-4) (which is defined by ANSI standard).
     */
    private static String translatePower(final String functionName, final int[] functionArgumentType, final String[] arguments) {
        // For arguments x and -2 the result is CASE WHEN x = 0.0 AND -2 < 0.0 THEN NULL ELSE
        // POWER(x, -2) END, so zero raised to a negative exponent gives NULL. Each argument text
        // appears twice in the SQL.
        StringBuffer sb = new StringBuffer();

        // construct function evaluation
        sb.append("CASE WHEN ");
        sb.append(arguments[0]);
        sb.append(" = 0.0 AND ");
        sb.append(arguments[1]);
        sb.append(" < 0.0 THEN NULL ELSE ");
        sb.append("POWER(");
        sb.append(arguments[0]);
        sb.append(", ");
        sb.append(arguments[1]);
        sb.append(") END");

        return sb.toString();
    }


    public int getOrderByOption(final int type) {
        // No problem for numbers.
        if (type != WrapperTypes.STRING) {
            return super.getOrderByOption(type);
        } else {
         // Only string keys with a sort collation get ORDER_BY_OPTION_COLUMN_EXPRESSION; the sort
         // collation may be set directly or copied from the binary collation. Every other case
         // uses the parent's choice.
         boolean ignoreCollation = dbSortCollation == null;
            if (!ignoreCollation) {
                return ORDER_BY_OPTION_COLUMN_EXPRESSION;
            } else {
                return super.getOrderByOption(type);
            }
        }
    }
    
    protected String addBinaryCollateClause(final String argument) {
        return addDBCollateClause(argument, dbBinaryCollation);
    }

    protected String addCompCollateClause(final String argument) {
        return addDBCollateClause(argument, dbCompCollation);
    }
    
    protected String addSortCollateClause(final String argument) {
        return addDBCollateClause(argument, dbSortCollation);
    }

      protected boolean requiresCompCollateClause(final int type) {
          return type == WrapperTypes.STRING && dbCompCollation != null;
      }
      
      protected boolean requiresSortCollateClause(final int type) {
          return type == WrapperTypes.STRING && dbSortCollation != null;
      }

    protected boolean requiresBinaryCollateClause(final int type) {
        return type == WrapperTypes.STRING && dbBinaryCollation != null;
    }
    
    public String functionToString(
                       final String functionName, 
                       final int resultType, 
                       final int[] argumentsType,
                       final String[] arguments, 
                       final WrapperExpressionMetaData[] metadata,
                       final Locale locale
                       ) throws WrapperException {
        String baseTranslation = super.functionToString(functionName, resultType, argumentsType, arguments, metadata, locale);

        // Only string results are wrapped, and only when a charset was derived from the binary
        // collation. For example, with charset utf8, f(x) becomes CONVERT(f(x) USING utf8).
        if (resultType != WrapperTypes.STRING) {
            return baseTranslation;
        }

        // Convert result, note that the charset name should not be an expression.
        if (charsetName == null) {
            return baseTranslation;
        }
       
        return "CONVERT(" + baseTranslation + " USING " + charsetName + ")";
    }
    
    public String stringToString(final String value, final boolean isNull) throws WrapperException {
        // In the case that the string literal is null, return a NULL literal
        if(isNull) {
            return NULL_STRING;
        }
        
        // Wildcards in the value are quoted with the search escape before the parent builds the
        // literal. When useUnicodeStrings is set, the parent's literal gets an N prefix.
        String quotedValue = super.stringToString(WildcardQuoter.quote(value, String.valueOf(searchStringEscape), searchStringEscape), isNull);

        if (useUnicodeStrings) {
            return "N" + quotedValue;
        } else {
            return quotedValue;   
        }
    }                             

    // Overriden to enable MySQL-specific handling of CAST operator.
    public String projectToString(final int type, final String argument, final boolean distinct, 
            final boolean inSetOperator, final int level) {
        // When the type is bigint, the statistical functions avg, count and sum return type
        // should be an unsigned value. For example avg(-20) should return 18446744073709551596.
        // Using CAST( <functioncall> AS UNSIGNED) should do the trick

        if( type == 2 && !inSetOperator && level == 0) {
            return "CAST(" + argument + " AS UNSIGNED)";
        } 
        
        return super.projectToString(type, argument, distinct, inSetOperator, level);
    }

    public String likeToString(final String[] arguments, final WrapperExpressionMetaData[] metadata) throws WrapperException {
        StringBuffer sb = new StringBuffer();

        sb.append("(");
        // This is true exactly when a binary collation was configured, so the left operand is
        // compared under it; for example, name becomes name COLLATE utf8_bin.
        if (requiresBinaryCollateClause(WrapperTypes.STRING)){
            sb.append(addBinaryCollateClause(arguments[0]));
        } else {
            sb.append(arguments[0]);
        }  
        sb.append(" LIKE ");

        // arguments[2] is the escape expression. When it is null, the pattern becomes
        // REPLACE(pattern,'ee', 'eeee'), where e is the search escape character.
        if(arguments[2] == null) {
            // NativeSQL uses the default escape character. MySQL does not have default 
            // escape so we need to explicitely double the search escape character, else it does not work.
            sb.append("REPLACE(");
            sb.append(arguments[1]);
            sb.append(",'" + 
                        searchStringEscape + 
                        searchStringEscape + 
                        "', '" + 
                        searchStringEscape + 
                        searchStringEscape + 
                        searchStringEscape +
                        searchStringEscape);
            sb.append("')");
        } else {
            sb.append(arguments[1]);
            sb.append(" ESCAPE ");
            sb.append(arguments[2]);
        }
        sb.append(")");

        return sb.toString();
    }

    public String notLikeToString(final String[] arguments, final WrapperExpressionMetaData[] metadata) throws WrapperException {
        StringBuffer sb = new StringBuffer();

        sb.append("(");
        if (requiresBinaryCollateClause(WrapperTypes.STRING)){
            sb.append(addBinaryCollateClause(arguments[0]));
        } else {
            sb.append(arguments[0]);
        } 
        sb.append(" NOT LIKE ");
        if(arguments[2] == null) {
            // NativeSQL uses the default escape character. MySQL does not have default 
            // escape so we need to explicitely double the search escape character, else it does not work.
            // Replacing ('\\','\\') by ('\\\\','\\\\\\\\')
            sb.append("REPLACE(");
            sb.append(arguments[1]);
            sb.append(",'" + 
                      searchStringEscape + 
                      searchStringEscape + 
                      "', '" + 
                      searchStringEscape + 
                      searchStringEscape + 
                      searchStringEscape +
                      searchStringEscape);
            sb.append("')");
        } else {
            sb.append(arguments[1]);
            sb.append(" ESCAPE ");
            sb.append(arguments[2]);
        }
        sb.append(")");

        return sb.toString();
    }
    
    private String addDBCollateClause(final String argument, final String dbCollation) {
        String collateClause = " COLLATE " + dbCollation;
        // The suffix check stops the clause from being added twice. With utf8_bin, name becomes
        // name COLLATE utf8_bin, and passing that result in again returns it unchanged.
        if (!argument.endsWith(collateClause)) {
            return argument + collateClause;
        } else  {
            return argument;
        }
    }


    private void configureCollations(Map<String, String> properties) {
            dbCompCollation = properties.get(DATASOURCE_COMP_COLLATION_PARAMETER);
            dbSortCollation = properties.get(DATASOURCE_SORT_COLLATION_PARAMETER);
            dbBinaryCollation = properties.get(DATASOURCE_BINARY_COLLATION_PARAMETER);
            
            // When the federator's comp or sort collation is BINARY, in any case, and no
            // data-source collation was given for it, the binary collation is reused, which may
            // itself be null.
            if (compCollation.equalsIgnoreCase(DF_BINARY_COLLATION) && dbCompCollation == null) {
                dbCompCollation = dbBinaryCollation;
            }
            
            if (sortCollation.equalsIgnoreCase(DF_BINARY_COLLATION) && dbSortCollation == null) {
                dbSortCollation = dbBinaryCollation;
            }

            charsetName = null;
            // The charset is the text before the first underscore, so utf8_bin gives utf8. A name
            // with no underscore, or one that starts with an underscore, leaves charsetName null,
            // and functionToString then adds no CONVERT.
            if (dbBinaryCollation != null) {
                int offset = dbBinaryCollation.indexOf('_');
                if (offset > 0) {
                    charsetName = dbBinaryCollation.substring(0,offset);
                }
            }
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("dbCompCollation: " + dbCompCollation);
                TraceLog.S("dbSortCollation: " + dbSortCollation);
                TraceLog.S("dbBinaryCollation: " + dbBinaryCollation);
                TraceLog.S("charsetName: " + charsetName);
            }
    }
    
      private static final String DF_BINARY_COLLATION = "BINARY";
      private static final String DATASOURCE_COMP_COLLATION_PARAMETER = "datasourceCompCollation";
      private static final String DATASOURCE_SORT_COLLATION_PARAMETER = "datasourceSortCollation";
      private static final String DATASOURCE_BINARY_COLLATION_PARAMETER = "datasourceBinaryCollation";
      
    /**
     * These typed NULL literals let a NULL constant carry the type of the value it replaces.
     */
    private static final String NULL_STRING = "CAST(NULL AS CHAR)";
    private static final String NULL_DATE = "CAST(NULL AS DATE)";
    private static final String NULL_TIME = "CAST(NULL AS TIME)";
    private static final String NULL_DATETIME = "CAST(NULL AS DATETIME)";
    private static final String NULL_NUMERIC = "CAST(NULL AS DECIMAL)";

      private String dbBinaryCollation;
      private String dbCompCollation;
      private String dbSortCollation;
      private String  charsetName;
      
}
