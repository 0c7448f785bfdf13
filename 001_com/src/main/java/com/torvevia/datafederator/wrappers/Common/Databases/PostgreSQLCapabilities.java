package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

/**
 * Translates literals and projections into PostgreSQL SQL on top of the JDBC translator.
 */
public class PostgreSQLCapabilities extends JdbcExpressionTranslator   
{
    private static final String NULL_VARCHAR = "CAST(NULL AS VARCHAR)";

	/**
	 * Translator dedicated per database.
	 */
    public PostgreSQLCapabilities(
			TranslationContext context,
			Translator functionTranslator
		       ) throws WrapperException
	{
		super(context, "PostgreSQL", functionTranslator);
	}

    
	public String stringToString(String value, boolean isNull)
        throws WrapperException
	{
		if (isNull) {
		    return NULL_VARCHAR;
		}		
		
        // The varchar length is the literal's character count, at least 1, so an empty string
        // becomes CAST('' AS VARCHAR(1)).
        int size = value.length();
        if (size == 0) {
            size ++;
        }
         
        // Each single quote is doubled so the value stays within one SQL string literal, e.g. it's
        // becomes 'it''s'.
        return "CAST('" 
            // Protect single quotes
            + value.replaceAll("'", "''")
            + "' AS VARCHAR(" + size + "))";
	}

	public String variableToString(int type, String argument) {
		return argument; // variables are passed through unchanged
	}

    /**
     * Translates a project expression. A boolean expression at level 0 is
     * projected as:
     *    CASE WHEN p1 THEN 1 
     *         WHEN NOT p1 THEN 0 
     *         ELSE NULL 
     *    END
     * 
     * @param type type of project to produce
     * @param expression the expression to project
     * @param distinct DISTINCT clause?
     * @param inSetOperator is the projection inside a set operator?
     * @param wrapFlag nesting level of the projection
     * @return a SQL projection expression
     */
    public String projectToString(
    		int type, 
    		String expression, 
    		boolean distinct, 
			boolean inSetOperator,
			int wrapFlag 
			) {
        // String projections that need a comparison collation skip the boolean rewrite and go
        // straight to the base translator.
        if (requiresCompCollateClause(type)) {
            return super.projectToString(type, expression, distinct, inSetOperator, wrapFlag);            
        }
        // A type 2 expression at the outermost level is mapped to 1, 0 or NULL, keeping an unknown
        // predicate NULL rather than 0.
        if (type == WrapperTypes.BOOLEAN && wrapFlag == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("CASE ");
            sb.append(" WHEN ");
            sb.append(expression);
            sb.append(" THEN 1 WHEN NOT ");
            sb.append(expression);
            sb.append(" THEN 0");
            sb.append(" ELSE NULL");
            sb.append(" END");
            return sb.toString();
        }
        return super.projectToString(type, expression, distinct, inSetOperator, wrapFlag);
    }

    public String evaluateToString(
            int                        type,
            String                     expression,
            WrapperExpressionMetaData    metaData
            ) 
    {
        // Only applies when the expression's metadata is not null and the target lacks boolean
        // support; otherwise the expression is returned unchanged.
        if (type == WrapperTypes.BOOLEAN
            && !metaData.isNull()
            && !supportsBoolean) {
            
            StringBuffer s = new StringBuffer();
            // treat false <-> nullable false
            s.append("CASE ");
            s.append(" WHEN ");
            s.append(expression);
            s.append(" THEN true WHEN NOT ");
            s.append(expression);
            s.append(" THEN false");
            s.append(" ELSE NULL");
            s.append(" END");
            return s.toString();
        }
        return expression;
    }
}
