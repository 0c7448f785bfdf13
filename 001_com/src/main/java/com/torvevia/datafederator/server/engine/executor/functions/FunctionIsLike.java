/*
 * Tests a string against a SQL LIKE pattern by rebuilding that pattern as a Java regular
 * expression on each compute. Runs of plain text are quoted so that regex metacharacters stay
 * literal. The optional third argument is checked and then used to tokenize the pattern around
 * escape characters. The final match uses String.matches, which must cover the whole input, and
 * the (?s) flag lets "." and ".*" also match line terminators.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * isLike(str, pattern[, escape]) returns true if str matches the SQL LIKE pattern
 * (% and _ wildcards, optional escape character)
 * 
 */

public class FunctionIsLike extends AbstractFunction {

  public static final String NAME = "isLike";
  static final private String DESCRIPTION_KEY = "DESCRIPTION_FN_ISLIKE";
  static final private FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.STRING;

  private FunctionIsLike(int resultType, ExpressionNode[] args) throws LeSelectException {
    super(resultType, args);
  }

  public String getName() {
    return NAME;
  }

  public short getFunctionId() {
    return FunctionRepository.IS_LIKE;
  }

  public void compute() throws LeSelectException {

    if (computeArguments()) return;

    String toCheck = ((StringHolder) argumentHolders[0]).stringValue();
    String pattern = ((StringHolder) argumentHolders[1]).stringValue();
    // The escape character must be exactly one character and may not be a wildcard itself. If it
    // does not occur in the pattern, the plain translation gives the same result.
    if (arguments.length > 2) {
      String escapeCharacter = ((StringHolder) argumentHolders[2]).stringValue();
      if (escapeCharacter.length() != 1)
        throw ExecutorExceptionHelper.invalidEscapeCharacterLength(escapeCharacter);
      else {
        if(escapeCharacter.equals("%") || escapeCharacter.equals("_"))
          throw new LeSelectException("Invalid escape sequence: " + escapeCharacter);
        else if (pattern.indexOf(escapeCharacter) == -1)
          pattern = transformSQLToRegex(pattern);
        else
          pattern = transformSQLToRegex(pattern, escapeCharacter);
      }
    }
    else
      pattern = transformSQLToRegex(pattern);

    ((BooleanHolder) result).value = toCheck.matches("(?s)" + pattern);
  }

  /**
   * The tokenizer returns the escape character as its own token. Two escapes in a row emit one
   * literal escape character. An escape before a token that starts with % or _ emits that wildcard
   * as a literal, since neither character is special in a regex, and translates the rest of the
   * token normally. An escape before anything else throws. Example with escape "!": "a!%b" splits
   * into "a", "!" and "%b", so it matches only the literal "a%b".
   */
  private String transformSQLToRegex(String pattern, String escapeCharacter) throws LeSelectException {
    StringBuffer newPattern = new StringBuffer();
    StringTokenizer tokenizer = new StringTokenizer(pattern, escapeCharacter, true);
    boolean escapeBefore = false;
    String token;
    while (tokenizer.hasMoreTokens()) {
      token = tokenizer.nextToken();
      if (token.equals(escapeCharacter)) {
        if (escapeBefore) {
          newPattern.append(transformSQLToRegex(token));
          escapeBefore = false;
        }
        else
          escapeBefore = true;
      }
      else {
        if (escapeBefore) {
          if (token.startsWith("%") || token.startsWith("_")) {
            newPattern.append(token.substring(0, 1));
            newPattern.append(transformSQLToRegex(token.substring(1, token.length())));
          }
          else {
            throw new LeSelectException("Invalid escape sequence: " + escapeCharacter);
          }
        }
        else
          newPattern.append(transformSQLToRegex(token));
        
        // The flag is cleared after every non-escape token, so an escape applies only to the first
        // character that follows it.
        escapeBefore = false;
      }
    }
    return newPattern.toString();
  }
    
  /**
   * The tokenizer keeps % and _ as separate tokens; % becomes ".*", _ becomes ".", and the text
   * between them is quoted. For example, "a_c%" matches "abc" and "abcdef" but not "ac".
   */
  private String transformSQLToRegex(String pattern) throws LeSelectException {
    StringBuffer newPattern = new StringBuffer();
    StringTokenizer tokenizer = new StringTokenizer(pattern, "%_", true);
    String token;
    while (tokenizer.hasMoreTokens()) {
      token = tokenizer.nextToken();
      if (token.equals("%"))
        newPattern.append(".*");
      else if (token.equals("_"))
        newPattern.append(".");
      else {
        // Pattern.quote also keeps a trailing backslash literal
        newPattern.append(Pattern.quote(token));
      }
    }
    return newPattern.toString();
  }

  static public FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {

      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING, ScalarTypeId.STRING}),
        new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[] {ScalarTypeId.STRING, ScalarTypeId.STRING})
      };

      public String getName() {
        return NAME;
      }

      @Override
      public String getDescription(Locale locale) {
        return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
      }

      @Override
      public String getCategory(Locale locale) {
        return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
      }

      public Signature[] getSignatures() {
        return signatures;
      }

      public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException {
        return new FunctionIsLike(conversionType, arguments);
      }
    };

  }
}
