/*
 * Implements the argument-less database function, which reports the catalog of the current
 * connection as a string. The private constructor reads the catalog from the query context's
 * connection context once and stores it in a StringHolder, marking it null when there is none;
 * compute then has nothing to do. getFunctionEntry registers a single no-argument STRING signature
 * in the SYSTEM category and builds instances. connectOutputHolders, getValue and toString all use
 * that holder.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

import java.util.Locale;

public class FunctionDatabase extends AbstractSystemFunction {
  public static final String NAME = "database";
  /**
   * Holds the catalog name captured at construction; nothing in this class updates it afterwards,
   * so a later catalog change on the connection does not reach an existing node.
   */
  private StringHolder holder = new StringHolder();

  private FunctionDatabase(int conversionType, ExpressionNode[] args,
      QueryContext queryContext) throws LeSelectException {
    super(conversionType, args);
    holder.value = queryContext.getConnectionContext().getCatalog();
    // A connection without a catalog yields a NULL result rather than a null string with isNull
    // false, so consumers and toString see a proper NULL.
    holder.isNull = holder.value == null;
  }

  public short getFunctionId() {
    return FunctionRepository.DATABASE;
  }

  public String getName() {
    return NAME;
  }

  /**
   * Value was settled in the constructor, so each row reuses it.
   */
  public void compute() throws LeSelectException, ArithmeticException {
    // does not have to do anything.
  }

  public ValueHolder connectOutputHolders(ValueHolder[] holders)
      throws LeSelectException {
    return holder;
  }

  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_DATABASE";
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.SYSTEM;

  static FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {
      public String getName() {
        return NAME;
      }

      public String getDescription(Locale locale) {
        return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY,
            locale);
      }

      public String getCategory(Locale locale) {
        return FunctionDescriptionHelper.getDescription(CATEGORY
            .getFunctionCategoryKey(), locale);
      }

      public Signature[] getSignatures() {
        return new Signature[] { new SignatureImpl(ScalarTypeId.STRING, NAME,
            new int[] {}) };
      }

      public ExpressionNode getInstance(int conversionType,
          Collation collation, ExpressionNode[] arguments,
          QueryContext queryContext) throws LeSelectException {
        return new FunctionDatabase(conversionType, arguments, queryContext);
      }
    };
  }

  ValueHolder getValue() {
    return holder;
  }

  @Override
  public String toString(WrapperExpressionTranslator exprTranslator, String[] argExpressions) throws WrapperException {
    // Translator receives both the catalog string and the null flag set in the constructor.
    return exprTranslator.stringToString(holder.value, holder.isNull);
  }

}
