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
 * String expression "like" expression node.
 */
public class LikeNode extends AbstractBinaryNode
{
  /**
   * Boolean result
   */
  private BooleanHolder value;

  /**
   * Input string value(s) to match
   */
  private ValueHolder stringValue;

  /**
   * Input pattern to match with
   */
  private ValueHolder patternValue;

  /**
   * Escape character
   */
  private ValueHolder escapeValue;

  /**
   * Compiled matching pattern. When the right node is a constant it is
   * computed only once.
   */
  private Pattern pattern = null;

  /**
   * 
   * Like operator
   * @param left The string to match
   * @param right The pattern and escape character to match with
   * @throws LeSelectException
   */
  public LikeNode(ExpressionNode left, ExpressionNode right) throws LeSelectException
  {
    super(left, right, WrapperTypes.BOOLEAN);
  }

  public ValueHolder connectOutputHolders(ValueHolder[] variables) throws LeSelectException
  {
    // The right child must be a LikeParamNode; the casts below fail with a ClassCastException
    // otherwise.
    stringValue = left.connectOutputHolders(variables);
    right.connectOutputHolders(variables);
    // The pattern and escape holders are taken from the right child after its own wiring.
    patternValue = ((LikeParamNode) right).getPatternValue();
    escapeValue = ((LikeParamNode) right).getEscapeCharValue();

    value = new BooleanHolder();
    return value;
  }

  public void compute() throws LeSelectException
  {
    left.compute();
    right.compute();

    /**
     * In SQL, when one the operands is null then the result is null.
     */
    if (stringValue.isNull || patternValue.isNull)
    {
      // The value is reset to false so a null result never carries a stale match.
      value.isNull = true;
      value.value = false;
    }
    else
    {
      value.isNull = false;
      String toCheck = stringValue.stringValue();
      String patternS = null;
      String escapeCharacter = null;
      // For a constant pattern the regex is compiled once and reused on every later row.
      if (right.isConstant())
      {
        if (pattern == null)
        {
          // pre-compile the pattern since we know it's a constant
          patternS = patternValue.stringValue();

          // handle escape character

          escapeCharacter = escapeValue.stringValue();
          // A null escape string means no ESCAPE clause was given.
          if (escapeCharacter != null)
          {
            // if the pattern does not contain the escape character
            // treat the string as if there was not escape character
            if (patternS.indexOf(escapeCharacter) == -1)
              patternS = transformSQLToRegex(patternS);
            else
              patternS = transformSQLToRegex(patternS, escapeCharacter);
          }
          else
          {
            patternS = transformSQLToRegex(patternS);
          }
          pattern = Pattern.compile(patternS, Pattern.DOTALL);
        }
      }
      else
      {
        patternS = patternValue.stringValue();

        // handle escape character

        escapeCharacter = escapeValue.stringValue();
        if (escapeCharacter != null)
        {
          // if the pattern doesn't contain the escape character
          // treat the string as if there was not escape character
          if (patternS.indexOf(escapeCharacter) == -1)
            patternS = transformSQLToRegex(patternS);
          else
            patternS = transformSQLToRegex(patternS, escapeCharacter);

        }
        else
        {
          patternS = transformSQLToRegex(patternS);
        }
        // A non-constant pattern is recompiled on every row and overwrites the cached one.
        pattern = Pattern.compile(patternS, Pattern.DOTALL);
      }
      Matcher matcher = pattern.matcher(toCheck);
      // matches requires the whole string to match, as SQL LIKE does, not just a substring.
      value.value = matcher.matches();
    }

  }

  private String transformSQLToRegex(String pattern, String escapeCharacter) throws LeSelectException
  {

    StringBuffer newPattern = new StringBuffer();
    // The escape string itself is a delimiter, so each escape comes back as its own token.
    StringTokenizer tokeniser = new StringTokenizer(pattern, escapeCharacter, true);
    boolean escapeBefore = false;
    while (tokeniser.hasMoreTokens())
    {
      String s = tokeniser.nextToken();
      // Two escapes in a row give one literal escape character.
      if (s.equals(escapeCharacter))
      {
        if (escapeBefore)
        {
          // the escape character is escaped itself, so the escape is done
          newPattern.append(transformSQLToRegex(s));
          escapeBefore = false;
        }
        else
        {
          escapeBefore = true;
        }
      }
      else
      {
        if (escapeBefore)
        {
          // Only the first character after an escape is taken literally; the rest of the token is
          // translated as usual. For example with escape "!", "a!%b%" becomes a literal "a", a
          // literal "%", then "b" and ".*".
          if (s.startsWith("%") || s.startsWith("_"))
          {
            // escape pattern is correct, so copy the second pattern
            // character to the new pattern "as is"
            newPattern.append(s.substring(0, 1));
            newPattern.append(transformSQLToRegex(s.substring(1, s.length())));
          }
          else
          {
            // escape pattern is wrong raise a syntax error
            // Not escaped special character in the escape sequence
            throw new LeSelectException("Invalid escape sequence: " + escapeCharacter);
          }
        }
        else
        {
          newPattern.append(transformSQLToRegex(s));
        }
        escapeBefore = false;
      }
    }

    return newPattern.toString();
  }

  private String transformSQLToRegex(String pattern) throws LeSelectException
  {

    StringBuffer newPattern = new StringBuffer();
    // specific regex characters '%' and '_' are escaped separately from the
    // string
    StringTokenizer tokeniser = new StringTokenizer(pattern, "%_", true);
    while (tokeniser.hasMoreTokens())
    {
      String s = tokeniser.nextToken();
      if (s.equals("%"))
      {
        // % matches any run of characters, including none.
        newPattern.append(".*");
      }
      else if (s.equals("_"))
      {
        // _ matches exactly one character.
        newPattern.append(".");
      }
      else
      {
        // Literal text is quoted so regex metacharacters in it, a trailing backslash included,
        // match literally.
        newPattern.append(Pattern.quote(s));
       
      }
    }

    return newPattern.toString();
  }

  /**
   * Server like node
   * {@inheritDoc}
   */
  public String toString(String[] variableNames)
  {
    return "(" + left.toString(variableNames) + " like " + right.toString(variableNames)
      + ")";
  }

  public String toString(WrapperExpressionTranslator wrapperTranslator, String[] variableNames) throws WrapperException
  {
    // The metadata array lines up with the strings: the string operand, the pattern node and the
    // escape node.
    return wrapperTranslator.likeToString(new String[]{left.toString(wrapperTranslator, variableNames),
      ((LikeParamNode) right).patternToString(wrapperTranslator, variableNames),
      ((LikeParamNode) right).escapeCharToString(wrapperTranslator, variableNames)}, new WrapperExpressionMetaData[]{left,
      ((AbstractBinaryNode) right).left, ((AbstractBinaryNode) right).right});
  }

  public ExpressionNode.ExpressionNodeType getNodeType()
  {
    return ExpressionNode.ExpressionNodeType.LIKE;
  }
}
