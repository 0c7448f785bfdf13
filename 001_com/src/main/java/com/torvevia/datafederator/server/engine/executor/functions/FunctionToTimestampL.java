/*
 * Parses a string into a timestamp using the short date and short time style of the locale taken
 * from the call's collation. The entry's getInstance reads that locale, and the constructor builds
 * one DateFormat that stays with the node. compute reuses that formatter on each evaluation after
 * computeArguments has filled the argument holders. Blank strings give null, unparseable strings
 * give a conversion error, and a first argument that is not a string gives an internal error.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Function toTimestampL
 */
public class FunctionToTimestampL extends AbstractLocaleSensitiveFunction {

  /** Locale-dependent timestamp parser */
  private DateFormat timestampFormat;

  public static final String NAME = "toTimestampL";

  private FunctionToTimestampL(int resultType, Locale locale, ExpressionNode[] args)
      throws LeSelectException {
    super(resultType, locale, args);
    // The formatter is built once here rather than per row, so every evaluation of this node
    // parses with the same locale and styles.
    this.timestampFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
  }

  public String getName() {
    return NAME;
  }

  public short getFunctionId() {
    return FunctionRepository.TO_TIMESTAMP_L;
  }

  public void compute() throws LeSelectException {
    if (computeArguments()) {
      return;
    }

    // check for empty string
    if (argumentTypes[0] == ScalarTypeId.STRING) {
      if (argumentHolders[0].stringValue().trim().length() == 0) {
        result.isNull = true;
        return;
      }
    }

    java.util.Date date = null;
    // This uses the argument node's output type; anything other than STRING falls through to the
    // internal error below.
    if  (arguments[0].getOutputType() == ScalarTypeId.STRING) {
      String stringTimestamp = argumentHolders[0].stringValue();
      try {
        date = this.timestampFormat.parse(stringTimestamp);
      } catch (ParseException e) {
        // The error records the original text and the JDBC TIMESTAMP type code, not the parse
        // position.
        LeSelectConversionException le = new LeSelectConversionException(stringTimestamp, Types.TIMESTAMP);
        throw le;
      }
      // convert to sql date
      java.sql.Date sqlDate = new java.sql.Date(date.getTime());
      ((TimestampHolder)result).value = new Timestamp(sqlDate.getTime());

    } else {
      // Only a non-string first argument reaches this branch, and the message shows the result
      // type.
      throw new LeSelectInternalException("Internal error: " + resultType);
    }
  }

  /**
   * Get the function entry
   * 
   * @return function entry
   */
  public static FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {

      /** Category of the function */
      private final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

      /** Key of the description */
      private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TOTIMESTAMPL";

      // The single signature takes two strings, but compute parses only the first; the locale
      // comes from the collation, not from an argument.
      private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.TIMESTAMP, getName(), new int[] { ScalarTypeId.STRING, ScalarTypeId.STRING })};

      // Function name
      public String getName() {
        return NAME;
      }
  
      // Description
      public String getDescription(Locale locale) {
        return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
      }
  
      // Category
      public String getCategory(Locale locale) {
        return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
      }

      // Signatures
      public Signature[] getSignatures() {
        return signatures;
      }
  
      // Instance
      public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException {
        // The collation's locale is fixed into the node here, before any row is evaluated.
        return new FunctionToTimestampL(conversionType, collation.getLocale(), arguments);
      }
    };
  }
}
