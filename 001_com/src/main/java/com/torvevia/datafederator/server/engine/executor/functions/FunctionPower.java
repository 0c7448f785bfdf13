/*
 * Raises a numeric base to an integer power for INTEGER, DOUBLE and DECIMAL bases, giving a double
 * for the first two and a DECIMAL for the last. compute chooses its path from the runtime type of
 * the base holder, works out every case with Math.pow, and turns an infinite result into an
 * overflow error. A zero base with a negative exponent gives null rather than an error. The static
 * computeOutputSize and computeOutputScale work from argument types, sizes and scales alone. The
 * instance getters getOutputSize and getOutputScale simply forward their own argument arrays to
 * them.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.ExecutorExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.holders.DecimalHolder;
import com.torvevia.datafederator.server.engine.executor.holders.DoubleHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Computes the power of a number.
 * 
 */
@SuppressWarnings("deprecation")
public class FunctionPower
    extends AbstractFunction
{
    /**
     * Constant for the function name.
     */
    public static final String          NAME = "power";
    private static final String         DESCRIPTION_KEY = "DESCRIPTION_FN_POWER";
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.NUMERIC;

    private FunctionPower(int resultType, ExpressionNode[] args) throws LeSelectException
    {
        super(resultType, args);
    }

    public String getName()
    {
        return NAME;
    }

    @Override
    public short getFunctionId()
    {
    	return FunctionRepository.POWER;
    }
    
    public void compute() throws LeSelectException
    {
        // Compute arguments
        if (computeArguments())
        {
            return;
        }

        // The holders are read only after computeArguments has run.
        final ValueHolder leftValue = argumentHolders[0];
        final ValueHolder rightValue = argumentHolders[1];

        // Zero raised to a negative power gives null.
        if ((leftValue.doubleValue() == 0) && (rightValue.intValue() < 0))
        {
            // The test reads the base as a double and the exponent as an int, so a base of 0 with
            // an exponent of -2 lands here. Math.pow would return infinity in that case, and the
            // cases below would report it as an overflow.
            result.isNull = true;
            return;
        }
        
        // Used only by the DECIMAL case, which has to check the double before building a
        // BigDecimal from it.
        double powValue;

        // Dispatch depends on the base type alone. Every signature has an INTEGER exponent, which
        // each case reads through intValue or doubleValue as it needs.
        switch (leftValue.getType())
        {

            case ScalarTypeId.INTEGER :
                ((DoubleHolder) result).value = Math.pow(leftValue.intValue(), rightValue.intValue());
                // Math.pow returns an infinity when the result is beyond double range. For
                // example, a base of 10 with an exponent of 400 ends up here and is reported as an
                // overflow instead of being stored.
                if ((((DoubleHolder) result).value == java.lang.Double.POSITIVE_INFINITY) ||
                    (((DoubleHolder) result).value == java.lang.Double.NEGATIVE_INFINITY))
                {
                    throw new LeSelectException("Numeric overflow when computing POWER");
                }
                break;
            // For a DOUBLE base, the exponent is read through doubleValue, and the same infinity
            // check follows.
            case ScalarTypeId.DOUBLE :
                ((DoubleHolder) result).value = Math.pow(leftValue.doubleValue(), rightValue.doubleValue());
                if ((((DoubleHolder) result).value == java.lang.Double.POSITIVE_INFINITY) ||
                    (((DoubleHolder) result).value == java.lang.Double.NEGATIVE_INFINITY))
                {
                    throw new LeSelectException("Numeric overflow when computing POWER");
                }
                break;
            case ScalarTypeId.DECIMAL :
                // The DECIMAL case still computes in double precision. The later conversion
                // through Double.toString keeps the short decimal text, so a base of 0.1 with an
                // exponent of 1 stores 0.1, not the long binary expansion that new
                // BigDecimal(double) would give.
                powValue = Math.pow(leftValue.doubleValue(), rightValue.doubleValue());
                if ((powValue == java.lang.Double.POSITIVE_INFINITY) ||
                    (powValue == java.lang.Double.NEGATIVE_INFINITY))
                {
                    throw new LeSelectException("Numeric overflow when computing POWER");
                }
                else if (Double.isNaN(powValue))
                {
                    // new BigDecimal(String) rejects the text of NaN, so a NaN result is raised
                    // through the helper's notANumber exception instead.
                    throw ExecutorExceptionHelper.notANumber("POWER");
                }
                else
                {
                    ((DecimalHolder) result).value = new BigDecimal(Double.toString(powValue));
                }
                break;
            default :
                // Reached only when the base holder has a type outside the three registered
                // signatures.
                throw new LeSelectInternalException("Internal error");
        }
    }
 
    /**
     * Compute the output size of a function before the creation of the function.
     */
     public static int computeOutputSize(int argumentTypes[], int argumentSizes[], int argumentScales[])
     {
         //Retrieve size based on argument types.
         if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
          // For a DECIMAL base, LSJdbcHelper derives the precision from the type, size and scale
          // of both arguments.
          return LSJdbcHelper.computePowerDecimalPrecision
              (argumentTypes[0], argumentSizes[0], argumentScales[0], argumentTypes[1], argumentSizes[1], argumentScales[1]);
         }
        
         // Other bases take the column size of the base type from
         // LSJdbcHelper.wrapperTypeColumnSize.
         return LSJdbcHelper.wrapperTypeColumnSize(argumentTypes[0], -1);
     }

    /**
     * get the size of the output of the function according to its argument size
     * 
     * @return size of the output of the function
     */
    public int getOutputSize()
    {
    	return computeOutputSize(this.argumentTypes, this.argumentSizes, this.argumentScales);
    }
 
    /**
     * Compute the output scale of a function before the creation of the function.
     */
     public static int computeOutputScale(int argumentTypes[], int argumentSizes[], int argumentScales[]){
     
         //Retrieve scale based on argument types.
         if (argumentTypes[0] == ScalarTypeId.DECIMAL) {
          // The DECIMAL scale is derived from the same six inputs as the precision above.
          return LSJdbcHelper.computePowerDecimalScale
              (argumentTypes[0], argumentSizes[0], argumentScales[0], argumentTypes[1], argumentSizes[1], argumentScales[1]);
         }
        
         // Non-decimal bases take the scale of the base type.
         return LSJdbcHelper.wrapperTypeScale(argumentTypes[0], -1);     
     }

    /**
     * get the scale of the output of the function according to its argument scale
     * 
     * @return scale of the output argument
     */
    public int getOutputScale()
    {
    	return computeOutputScale(this.argumentTypes, this.argumentSizes, this.argumentScales);
    }


    /**
     * get a holder for the expression representing this function.
     *
     * @return a function instance holder.
     */
    public static FunctionEntry getFunctionEntry()
    {
        // In every signature the exponent is INTEGER; only the base type varies, and it decides
        // the result type.
        return new FunctionEntry()
        {
            // List of signatures for functions with this name.
            private final Signature[] signatures =
            {
                // Int, Int -> Double
                new SignatureImpl(ScalarTypeId.DOUBLE, NAME, 
                    new int[] {ScalarTypeId.INTEGER, ScalarTypeId.INTEGER}),
                // Double, Int -> Double
                new SignatureImpl(ScalarTypeId.DOUBLE, NAME, 
                    new int[] {ScalarTypeId.DOUBLE, ScalarTypeId.INTEGER}),
                // Decimal, Int -> Decimal
                new SignatureImpl(ScalarTypeId.DECIMAL, NAME, 
                    new int[] {ScalarTypeId.DECIMAL, ScalarTypeId.INTEGER})
            };

            // Entry methods
            public String getName()              { return NAME;      }
            @SuppressWarnings("unused")
            public String getDescription(Locale locale)
            {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }
            @SuppressWarnings("unused")
            public String getCategory(Locale locale){
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
            }
            public Signature[] getSignatures()   { return signatures;}
            public ExpressionNode getInstance(
                int conversionType, @SuppressWarnings("unused") Collation collation, ExpressionNode[] arguments, 
                @SuppressWarnings("unused") QueryContext queryContext)
                throws LeSelectException
            {
                return new FunctionPower(conversionType, arguments);
            }
        };
    }
}
