package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

import java.util.Locale;

/**
 * base class for locale sensitive functions
 */
public abstract class AbstractLocaleSensitiveFunction extends AbstractFunction {
    /**
     * English Boolean.TRUE String
     */
    public static final String ENGLISH_TRUE = "true";

    /**
     * English Boolean.FALSE String
     */
    public static final String ENGLISH_FALSE = "false";

    /**
     * French Boolean.TRUE String
     */
    public static final String FRENCH_TRUE = "vrai";

    /**
     * French Boolean.FALSE String
     */
    public static final String FRENCH_FALSE = "faux";

    /**
     * German Boolean.TRUE String
     */
    public static final String GERMAN_TRUE = "wahr";

    /**
     * German Boolean.FALSE String
     */
    public static final String GERMAN_FALSE = "falsch";

    /**
     * Japanese Boolean.TRUE String
     */
    public static final String JAPANESE_TRUE = "\u771F";

    /**
     * Japanese Boolean.FALSE String
     */
    public static final String JAPANESE_FALSE = "\u507D";

    /**
     * Italian Boolean.TRUE String
     */
    public static final String ITALIAN_TRUE = "vero";

    /**
     * Italian Boolean.FALSE String
     */
    public static final String ITALIAN_FALSE = "falso";

    /**
     * Spanish Boolean.TRUE String
     */
    public static final String SPANISH_TRUE = "verdadero";

    /**
     * Spanish Boolean.FALSE String
     */
    public static final String SPANISH_FALSE = "falso";

    /**
     * Locale for Boolean To String conversion
     */
    protected Locale locale;

    /**
     * Function expression
     *
     * @param resultType     result type
     * @param locale         the locale to use to get a boolean string representation
     * @param arguments      Arguments
     * @throws LeSelectException data error
     */
    protected AbstractLocaleSensitiveFunction(int resultType, Locale locale, ExpressionNode[] arguments) throws LeSelectException {
        super(resultType, arguments);
        // The locale may be null; it is only stored here and handed to the translator.
        this.locale = locale;
    }

    /**
     * @see AbstractExpNode#toString(String[])
     */
    @Override
    public String toString(String[] variableNames) {
        // The output format matches the parent: function:name(arg1, arg2).
        StringBuilder sb = new StringBuilder();
        sb.append("function:");
        sb.append(getName());
        sb.append("(");
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(arguments[i].toString(variableNames));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * @see AbstractFunction#toString(WrapperExpressionTranslator, String[])
     */
    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] input) throws WrapperException {
        // same translation as AbstractFunction, but the locale is passed to the translator
        String[] newArguments = new String[argumentTypes.length];
        // This loop repeats the parent's argument translation so only the final call differs.
        for (int i = 0; i < newArguments.length; i++) {
            newArguments[i] = wrapperTranslator.functionArgumentToString(argumentTypes[i],
                    arguments[i].toString(wrapperTranslator, input), arguments[i]);
        }
        // Passing the locale lets the translator pick locale-specific text, such as the boolean
        // words listed above.
        return (wrapperTranslator.functionToString(getName(), resultType, argumentTypes, newArguments, arguments, locale));
    }
}
