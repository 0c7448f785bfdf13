/*
 * Implements the SQL function degrees, which converts an angle in radians to degrees. The entry
 * from getFunctionEntry accepts an integer, double or decimal argument and declares a double
 * result for each. compute therefore reads the argument through doubleValue and stores into a
 * DoubleHolder.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionDegrees extends AbstractFunction
{
  /** Function name */
  public static final String NAME = "degrees";
  /** Function description key */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_" + NAME.toUpperCase();
  /** Function category */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

  private FunctionDegrees(int resultType, ExpressionNode[] args) throws LeSelectException
  {
    super(resultType, args);
  }

  public String getName()
  {
    return NAME;
  }

  public short getFunctionId()
  {
    return FunctionRepository.DEGREES;
  }

  public void compute() throws LeSelectException
  {
    // When computeArguments reports true, the result is left untouched. Otherwise Math.toDegrees
    // multiplies by 180/π, so an argument of π yields 180.0 and an integer 1 yields about 57.2958.
    if (computeArguments()) { return; }
    ((DoubleHolder) result).value = Math.toDegrees(argumentHolders[0].doubleValue());
  }

  public static FunctionEntry getFunctionEntry()
  {
    // Each call builds a new anonymous entry with its own signature array. Its getInstance ignores
    // the collation and query context and passes only the output type and argument nodes to the
    // constructor.
    return new FunctionEntry()
    {
      // type codes: 1 integer, 3 double, 10 decimal
      private final Signature[] signatures = new Signature[]
                                                          {
       new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] { ScalarTypeId.INTEGER }),
       new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] { ScalarTypeId.DOUBLE }),
       new SignatureImpl(ScalarTypeId.DOUBLE, NAME, new int[] { ScalarTypeId.DECIMAL })
                                                          };

      public String getName()
      {
        return FunctionDegrees.NAME;
      }

      public String getDescription(Locale locale)
      {
        return FunctionDescriptionHelper.getDescription(FunctionDegrees.DESCRIPTION_KEY, locale);
      }

      public String getCategory(Locale locale)
      {
        return FunctionDescriptionHelper.getDescription(FunctionDegrees.CATEGORY.getFunctionCategoryKey(), locale);
      }

      public Signature[] getSignatures()
      {
        return signatures;
      }

      public ExpressionNode getInstance(int outputType, Collation outputCollation, ExpressionNode[] args, QueryContext context)
        throws LeSelectException
        {
        return new FunctionDegrees(outputType, args);
        }
    };
  }
}
