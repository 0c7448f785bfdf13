package com.torvevia.datafederator.server.engine.executor.expressions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implements a check for a pattern. The SQL LIKE pattern is
 * translated into a regular expression; the result is true when the
 * string does not match it.
 */
public class NotLikeNode extends AbstractBinaryNode
{
	private BooleanHolder value;
    private ValueHolder stringValue; // The value of the String, which
    									// should be checked
    private ValueHolder patternValue; // The value of the Pattern to
    								// be checked
    private ValueHolder escapeValue; // The value of the String, which
    									// is used for 'escaping'
    									// _ and %
    private Pattern pattern = null; // Compiled pattern; compiled only once
									// when the pattern is constant

    /**
     * Constructor for the class. Needs two ExpressionNodes:
     * 
     * @param left
     *            Node that returns a String.
     * @param right
     *            Node that returns a String, which is interpreted as
     *            an SQL- LIKE pattern.
     * @throws LeSelectException
     */
    public NotLikeNode(ExpressionNode left, ExpressionNode right)
            throws LeSelectException
    {
        // result type 2 = boolean
        super(left, right, WrapperTypes.BOOLEAN);
    }

    /**
     * Connects the checked string and the pattern and escape values
     * of the right node.
     * 
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#connectOutputHolders(ValueHolder[])
     */
    public ValueHolder connectOutputHolders(ValueHolder[] variables)
            throws LeSelectException
    {
    	// right must be a LikeParamNode; the pattern and escape values are read from its own
    	// holders, not from the holder returned by its connection.
    	stringValue = left.connectOutputHolders(variables);
    	right.connectOutputHolders(variables);
        patternValue = ((LikeParamNode) right).getPatternValue();
        escapeValue = ((LikeParamNode) right).getEscapeCharValue();
        value = new BooleanHolder();

        return value;
    }

    /**
     * Matches the column read by left against the pattern.
     * 
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#compute()
     */
    public void compute() throws LeSelectException
    {
    	left.compute();
        right.compute();

        // A null string or pattern gives a null result; a null escape is not a null case and just
        // means no escaping.
        if (stringValue.isNull || patternValue.isNull)
        {
            value.isNull = true;
            value.value = false;
            return;
        }

        value.isNull = false;
        String toCheck = stringValue.stringValue();
        String patternS = null;
        String escapeCharacter = null;
        // A constant pattern is translated and compiled once, on the first row, and then reused
        // from this.pattern for every later row.
        if (right.isConstant())
        {
            
            if (this.pattern == null)
            {
                patternS = patternValue.stringValue();
                escapeCharacter = escapeValue.stringValue();
                // If an EscapeCharacter is used, but not contained within
				// this String, it is NOT used.
                if (escapeCharacter != null)
                {
                    // If the escape character does not occur in the pattern, the plain translation
                    // gives the same result, so the escape-aware path is skipped.
                    if ((patternS.indexOf(escapeCharacter)) == -1)
                    {
                        patternS = transformSQLToRegex(patternS);
                    }
                    else
                    {
                        patternS = transformSQLToRegex(patternS,
                                escapeCharacter);
                    }
                }
                else
                {
                    patternS = transformSQLToRegex(patternS);
                }
                this.pattern = Pattern.compile(patternS, Pattern.DOTALL);
            }
        }
        else
        {
            // A non-constant pattern can change per row, so it is translated and recompiled on
            // every row.
            patternS = patternValue.stringValue();
            escapeCharacter = escapeValue.stringValue();
            // If an EscapeCharacter is used, but not contained within this
			// String, it is NOT used.
            if (escapeCharacter != null)
            {
                if ((patternS.indexOf(escapeCharacter)) == -1)
                {
                    patternS = transformSQLToRegex(patternS);
                }
                else
                {
                    patternS = transformSQLToRegex(patternS, escapeCharacter);
                }
            }
            else
            {
                patternS = transformSQLToRegex(patternS);
            }
            this.pattern = Pattern.compile(patternS, Pattern.DOTALL);
        }

        // matches() must cover the whole string, as LIKE does, e.g. 'a%' matches 'abc', so NOT
        // LIKE yields false.
        java.util.regex.Matcher matcher = this.pattern.matcher(toCheck);

        value.value = !matcher.matches();
    }

    /**
     * This method returns a 'regex-'conform String, that equals the original
	 * 'SQL-LIKE' String in its pattern. The difference between this method
	 * and the other converting method is, that THIS method respects an
	 * EscapeCharacter and thus also removes them and treats the following
	 * letter as an ordinary one WITHOUT considering it in any sense for a
	 * conversion!
     * 
     * @param pattern
     *            The pattern which should be transformed
     * @param escapeCharacter
     *            The character, which is used as an 'escape' to "%" or "_"
     * @return This 'regex-'conform String
     * @throws LeSelectException
     */
    private String transformSQLToRegex(String pattern, String escapeCharacter)
            throws LeSelectException
    {
        StringBuffer newPattern = new StringBuffer();

        // Delimiters are returned as tokens, so each occurrence of the escape character comes back
        // as its own token.
        StringTokenizer tokenizer = new StringTokenizer(pattern, escapeCharacter, true);

        boolean separatorBefore = false;
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if (token.equals(escapeCharacter) == true)
            {
                // The flag makes only the first character of the next token literal.
                separatorBefore = true;
            }
            else if (separatorBefore)
            {
                if ((token.startsWith("%")==true)||(token.startsWith("_")== true))
                {
                    // The escaped % or _ is appended raw; neither is a regex metacharacter, so it
                    // matches itself.
                    newPattern.append(token.substring(0, 1));
                    newPattern.append(transformSQLToRegex(token.substring(1,
                            token.length())));
                }
                // The escape character is not followed by '_' or '%', so an
				// exception is thrown
                else
                {
                    // An escape character followed by anything other than % or _ is rejected.
                    throw new LeSelectException("Invalid escape sequence: "
                            + escapeCharacter);
                }
                separatorBefore = false;
            }
            else
            {
                newPattern.append(transformSQLToRegex(token));
                separatorBefore = false;
            }
        }
        return newPattern.toString();
    }

    /**
     * This method returns a 'regex-'conform String, that equals the original
	 * 'SQL-LIKE' String in its pattern.
     * 
     * @param pattern
     *            The pattern which should be transformed
     * @return This 'regex-'conform String
     * @throws LeSelectException
     */
    private String transformSQLToRegex(String pattern)
            throws LeSelectException
    {
       StringBuffer newPattern = new StringBuffer();
        // Example: 'a_b%' becomes \Qa\E.\Qb\E.* ; % maps to .* and _ to one character.
        StringTokenizer tokenizer = new StringTokenizer(pattern, "%_", true);

        String part = "";
        while (tokenizer.hasMoreTokens())
        {

            part = tokenizer.nextToken();
            if (part.equals("%") == true)
            {
                newPattern.append(".*");
            }
            else if (part.equals("_") == true)
            {
                newPattern.append(".");
            }
            else
            {
                // Literal text is quoted so regex metacharacters in it, such as . or *, match only
                // themselves.
                newPattern.append(Pattern.quote(part));
            }
        }
        return newPattern.toString();
    }

    /**
     * @return "(" + column + " not like " + pattern + ")"
     */
    public String toString(String[] variableNames)
    {
        return "(" + left.toString(variableNames) + " not like "
                + right.toString(variableNames) + ")";
    }

    /** 
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#toString(com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator, java.lang.String[])
     */
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
    {
    	// The translator receives the value, pattern and escape strings, plus metadata for left
    	// and the LikeParamNode's two children, in the same order.
    	return wrapperTranslator.notLikeToString(new String[]{left.toString(wrapperTranslator, variableNames),
    			                                              ((LikeParamNode)right).patternToString(wrapperTranslator, variableNames),
								                              ((LikeParamNode)right).escapeCharToString(wrapperTranslator, variableNames)
								                             },
								                  
                                new WrapperExpressionMetaData[]{left, 
     	                                                        ((AbstractBinaryNode)right).left, 
     	                                                        ((AbstractBinaryNode)right).right
                                                               }
                                               );
    }
    
    /** 
     * @see com.torvevia.datafederator.server.engine.ExpressionNode#getNodeType()
     */
    public ExpressionNode.ExpressionNodeType getNodeType()
    {
        return ExpressionNode.ExpressionNodeType.NOT_LIKE;
    }
}
