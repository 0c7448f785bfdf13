package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Translator;

/**
 * Translates expressions for Access, which is given no boolean values here, so booleans are
 * rewritten with IIF when supportsBoolean is false.
 */
public class AccessCapabilities extends JdbcExpressionTranslator {

    public AccessCapabilities(TranslationContext translationContext, Translator functionTranslator) throws WrapperException {
        super(translationContext, "ACCESS", functionTranslator);
    }

    /**
     * Computes a - FIX(a / b) * b, giving NULL when the divisor is 0 instead of an error. Example:
     * 7 and 3 give 7 - FIX(2.33) * 3 = 1; FIX truncates toward zero, so -7 and 3 give -1. Arguments
     * are pasted in twice, so each is evaluated more than once.
     */
    private static String translateMod(final int[] argumentsType, final String[] arguments) {
        StringBuffer sb = new StringBuffer("IIF(");
        sb.append(arguments[1]);
        sb.append(" = 0 ");
        sb.append(", NULL, ");
        sb.append(arguments[0]);
        sb.append(" - (FIX( ");
        sb.append(arguments[0]);
        sb.append(" / ");
        sb.append(arguments[1]);
        sb.append(") * ");
        sb.append(arguments[1]);
        sb.append("))");
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String evaluateToString(int wrapperType, String argument, WrapperExpressionMetaData expressionMetaData) {
        // type 2: boolean
        if (wrapperType == WrapperTypes.BOOLEAN && !expressionMetaData.isNull() && !supportsBoolean) {
            // Maps true to 1, false to 0, and unknown to NULL, so the three-valued result survives
            // being used as a value.
            StringBuilder sb = new StringBuilder("IIF((");
            sb.append(" ");
            sb.append(argument);
            sb.append(") ");
            sb.append(", ");
            sb.append(" 1 ,");
            sb.append(" IIF(NOT(");
            sb.append(" ");
            sb.append(argument);
            sb.append(") , ");
            sb.append("0 , ");
            sb.append("NULL ))");

            return sb.toString();
        }
        else {
            return argument;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String arithmeticToString(String operator, int[] argumentsType, String[] arguments) throws WrapperException {
        // Argument type 1 on the left makes "/" an integer division, like "//".
        String retval;
        if (operator.equals("%")) {
            retval = translateMod(argumentsType, arguments);
        }
        else if (operator.equals("//") || (operator.equals("/") && argumentsType[0] == WrapperTypes.INTEGER)) {
            // integer division: the result is truncated toward zero with fix()
            retval = "fix(" + super.arithmeticToString("/", argumentsType, arguments) + ")";
        }
        else {
            retval = super.arithmeticToString(operator, argumentsType, arguments);
        }
        return retval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String isNotNullToString(final int argumentType, final String argument) throws WrapperException {
        // Boolean expressions are turned into a value with IIF before the null test
        if (argumentType == WrapperTypes.BOOLEAN && !supportsBoolean) {
            // The boolean is first turned into true, false or NULL so IS NOT NULL applies to a
            // value rather than a predicate.
            return "(" + "IIF((" + argument + "), true, IIF(NOT(" + argument + "), false, NULL))) IS NOT NULL";
        }

        return "( " + argument + " IS NOT NULL)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String isNullToString(final int argumentType, final String argument) throws WrapperException {
        // Boolean expressions are turned into a value with IIF before the null test
        if (argumentType == WrapperTypes.BOOLEAN && !supportsBoolean) {
            return "(" + "IIF((" + argument + "), true, IIF(NOT(" + argument + "), false, NULL))) IS NULL";
        }

        // Non-boolean arguments and sources that support booleans take the plain test.
        return "( " + argument + " IS NULL)";
    }
}
