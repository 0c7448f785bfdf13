/*
 * Implements the argument-less curdate function as an expression node whose value is fixed at
 * construction. The private constructor turns the query context's timestamp into a java.sql.Date
 * inside a DateHolder, and compute leaves it alone. The static getFunctionEntry factory supplies
 * the name, one no-argument DATE signature and localized texts, and is the only way to create
 * instances. connectOutputHolders, getValue and toString all work from that same holder.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DateHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

import java.util.Locale;

/**
 * Computes current date.
 * 
 */
public class FunctionCurdate extends AbstractSystemFunction {

  public static final String NAME = "curdate";

  @Override
  public short getFunctionId() {
    return FunctionRepository.CURDATE;
  }

  @Override
  public String getName() {
    return NAME;
  }
  
  /**
   * Output holder filled once in the constructor; callers of connectOutputHolders and getValue all
   * receive this same object.
   */
  private DateHolder holder = new DateHolder();
  
  private FunctionCurdate(int conversionType, ExpressionNode[] args, QueryContext queryContext) throws LeSelectException {
    super(conversionType, args);
    // The date comes from the query context timestamp, not the system clock, so every curdate node
    // built with one context reports the same day.
    holder.value = new java.sql.Date(queryContext.getTimestamp());
  }
  
  /**
   * Left empty because the holder already carries the final value, so per-row evaluation costs
   * nothing.
   */
  public void compute() throws LeSelectException, ArithmeticException {
    // does not have to do anything.
  }
  
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_CURDATE";
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME; 

  static FunctionEntry getFunctionEntry() {
    return new FunctionEntry() {
      
      public String getName() {
        return NAME;
      }
      
      public String getDescription(Locale locale) {
        return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
      }
      
      public String getCategory(Locale locale) {
        return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
      }
    
      public Signature[] getSignatures() {
        return new Signature[] {
            new SignatureImpl(ScalarTypeId.DATE, NAME, new int[] {})
          };
      }
  
      public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException{
        return new FunctionCurdate(conversionType, arguments, queryContext);
      }
    }; 
  }
  
  @Override
  public ValueHolder connectOutputHolders(ValueHolder[] holders) throws LeSelectException {
    return this.holder;
  }

  @Override
  ValueHolder getValue() {
    return this.holder;
  }

  @Override
  public String toString(WrapperExpressionTranslator exprTranslator, String[] argExpressions) throws WrapperException {
    // Hands the fixed date and its null flag to the translator, which chooses the textual form.
    return exprTranslator.dateToString(holder.value, holder.isNull);
  }

}
