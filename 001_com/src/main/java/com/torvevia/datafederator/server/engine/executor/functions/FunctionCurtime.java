/*
 * Implements the argument-less curtime function as an expression node whose value is set once. The
 * private constructor wraps the query context's timestamp in a java.sql.Time inside a TimeHolder,
 * and compute never changes it. getFunctionEntry provides the name, a single TIME signature with
 * no arguments, and localized description and category texts. It also creates instances through
 * the private constructor, while connectOutputHolders, getValue and toString all read the same
 * holder.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.TimeHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

import java.util.Locale;

/**
 * Computes current time.
 * 
 */
public class FunctionCurtime extends AbstractSystemFunction {

  public static final String NAME = "curtime";

  @Override
  public short getFunctionId() {
    return FunctionRepository.CURTIME;
  }

  @Override
  public String getName() {
    return NAME;
  }
  
  /**
   * Output holder owned by this node; connectOutputHolders and getValue return this very object.
   */
  private TimeHolder holder = new TimeHolder();
  
  private FunctionCurtime(int conversionType, ExpressionNode[] args, QueryContext queryContext) throws LeSelectException {
    super(conversionType, args);
    // Uses the query context timestamp instead of reading the clock, so all curtime nodes built
    // from one context agree on the time.
    holder.value = new java.sql.Time(queryContext.getTimestamp());
  }
  
  /**
   * Nothing to evaluate per row, since the value was fixed when the node was built.
   */
  public void compute() throws LeSelectException, ArithmeticException {
    // does not have to do anything.
  }
  
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_CURTIME";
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
            new SignatureImpl(ScalarTypeId.TIME, NAME, new int[] {})
          };
      }
  
      public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException{
        return new FunctionCurtime(conversionType, arguments, queryContext);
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
   // Hands the fixed time and its null flag to the translator, which chooses the textual form.
   return exprTranslator.timeToString(holder.value, holder.isNull);
  }

}
