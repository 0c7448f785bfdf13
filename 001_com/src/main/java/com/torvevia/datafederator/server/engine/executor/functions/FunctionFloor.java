package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.math.RoundingMode;
import java.util.Locale;

/**
 * Function floor.
 */
public class FunctionFloor extends AbstractFunction
{

  /** Function name */
  public static final String NAME = "floor";

  /** Function description key */
  private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_" + NAME.toUpperCase();

  /** Function category */
  private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

  /**
   * Constructor
   */
  private FunctionFloor(int outputType, ExpressionNode[] args) throws LeSelectException
  {
    super(outputType, args);
  }

  /**
   * Gets the function name.
   */
  public String getName()
  {
    return NAME;
  }

  /**
   * Gets the function ID.
   */
  public short getFunctionId()
  {
    return FunctionRepository.FLOOR;
  }

  /**
   * Computes the function value.
   */
  public void compute() throws LeSelectException
  {

    // Only the holder reference is taken here; its value is read after computeArguments fills it.
    ValueHolder holder = argumentHolders[0];

    // A null argument ends compute, leaving the result unset.
    if (computeArguments()) { return; }

    switch (holder.getType()) {

      // The floor of an integer is the integer itself.
      case ScalarTypeId.INTEGER: // integer
        ((IntHolder) result).value = holder.intValue();
        break;

      case ScalarTypeId.DOUBLE: // double
        ((DoubleHolder) result).value = Math.floor(holder.doubleValue());
        break;

      // Decimal is floored exactly on its BigDecimal value, so no digits are lost. For example,
      // 2.7 becomes 2, and -2.5 becomes -3.
      case ScalarTypeId.DECIMAL: // decimal
        ((DecimalHolder) result).value = ((DecimalHolder) holder).value.setScale(0, RoundingMode.FLOOR);
        break;

      default:
        throw new LeSelectInternalException("Internal error: " + resultType);
    }
  }

  /**
     * Returns the 1st argument's size if it is a decimal, the
     * default column size of its type otherwise.
     */
  public static int computeOutputSize (int[] argumentTypes, int[] argumentSizes, int[] argumentScales)
  {
    // A decimal keeps its own precision and scale. Other types fall back to the JDBC default for
    // their type.
    if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
      return argumentSizes[0];
    } else {
      return LSJdbcHelper.wrapperTypeColumnSize(argumentTypes[0], -1);
    }
  }

  /**
     * Returns the output size computed from the argument types and sizes.
     */
  public int getOutputSize ()
  {
    return computeOutputSize(argumentTypes, argumentSizes, argumentScales);
  }

  /**
     * Returns the 1st argument's scale if it is a decimal, the
     * default scale of its type otherwise.
     */
  public static int computeOutputScale (int[] argumentTypes, int[] argumentSizes, int[] argumentScales)
  {
    if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
      return argumentScales[0];
    } else {
      return LSJdbcHelper.wrapperTypeScale(argumentTypes[0], -1);
    }
  }

  /**
   * Returns the function entry.
   */
  public static FunctionEntry getFunctionEntry()
  {
    return new FunctionEntry()
    {
      // type codes: 1 integer, 3 double, 10 decimal
      private final Signature[] signatures = new Signature[] {
        new SignatureImpl(ScalarTypeId.INTEGER,  NAME, new int[] { ScalarTypeId.INTEGER }),
        new SignatureImpl(ScalarTypeId.DOUBLE,  NAME, new int[] { ScalarTypeId.DOUBLE }),
        new SignatureImpl(ScalarTypeId.DECIMAL, NAME, new int[] { ScalarTypeId.DECIMAL })
      };

      public String getName()
      {
        return FunctionFloor.NAME;
      }

      public String getDescription(Locale locale)
      {
        return FunctionDescriptionHelper.getDescription(FunctionFloor.DESCRIPTION_KEY, locale);
      }

      public String getCategory(Locale locale)
      {
        return FunctionDescriptionHelper.getDescription(FunctionFloor.CATEGORY.getFunctionCategoryKey(), locale);
      }

      public Signature[] getSignatures()
      {
        return signatures;
      }

      public ExpressionNode getInstance(int outputType, Collation outputCollation, ExpressionNode[] args, QueryContext context) throws LeSelectException
      {
        return new FunctionFloor(outputType, args);
      }
    };
  }
}
