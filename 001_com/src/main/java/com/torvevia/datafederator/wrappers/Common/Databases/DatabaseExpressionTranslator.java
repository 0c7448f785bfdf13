package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.wrappers.Common.Translator;
import com.torvevia.datafederator.wrappers.Common.dialect.SQL92Dialect;
import com.torvevia.datafederator.wrappers.WrapperDefaultExpressionTranslator;

import java.util.Locale;

/**
 * Base class used to create an expression translator for database wrappers.
 */
public abstract class DatabaseExpressionTranslator extends WrapperDefaultExpressionTranslator {

    /**
     * The default escape character for strings
     */
    protected String searchStringEscape = "\\";
    /**
     * Stays null with the single-argument constructor, so error messages then carry a null source
     * name.
     */
    private String datasourceName;
    private Translator translator;
    /**
     * Shared SQL92 instance until setDialect replaces it.
     */
    private SQLDialect dialect = SQL92Dialect.getInstance();

    public DatabaseExpressionTranslator(TranslationContext translationContext) {
        super(translationContext);
        this.translator = null;
    }

    /**
     * Constructs a DatabaseExpressionTranslator
     *
     * @param translationContext the translation context
     * @param systemType data source type name ("DB2","ACCESS",......)
     * @param functionTranslator Data Source functions translator.
     */
    public DatabaseExpressionTranslator( TranslationContext translationContext, String systemType, Translator functionTranslator ) {
        super(translationContext);
        datasourceName = systemType;
        translator = functionTranslator;
    }

    /**
     * Returns the SQLDialect that the database can interpret.
     * @return the supported SQL dialect; default implementation returns SQL92 Dialect.
     */
    @Override
    public SQLDialect getDialect() {
        return dialect;
    }

    /**
     * Set the SQLDialect that the database can interpret.
     */
    public void setDialect(SQLDialect dialect) {
        this.dialect = dialect;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String functionToString(String functionName, int resultType, int[] argumentsType, String[] arguments, WrapperExpressionMetaData[] argumentsExpressionMetaData, Locale locale) throws WrapperException {
        if (translator == null) {
            throw unsupportedFunction(functionName);
        }
        
        String sql = translator.getFormattedSql(this, functionName, argumentsType, arguments, argumentsExpressionMetaData, locale);
        // A null from the translator means the signature cannot be pushed to the source; it is
        // reported as an error, never sent through.
        if (sql == null) {
            throw unsupportedFunction(functionName);
        }
        return sql;
    }

    /**
     * Sets the characters used to escape characters in search strings.
     * <p>
     *  Default implementation uses "\"
     *
     * @param escapeChars the characters to use to escape characters in search string
     */
    public void setSearchStringEscape(String escapeChars) {
        this.searchStringEscape = escapeChars;
    }

    /**
     * Builds a function expression that can be embedded in a larger expression.
     *
     * @param name function name.
     * @param arguments function arguments.
     * @return the formatted function expression.
     */
    static protected String exactFunctionToString(final String name, final String[] arguments) {
        // Builds name(a, b, c); an empty array gives name().
        StringBuffer sb = new StringBuffer(name);
        sb.append("(");

        if(arguments.length > 0) {
            sb.append(arguments[0]);
            for(int i=1; i< arguments.length; i++) {
                sb.append(", ");
                sb.append(arguments[i]);
            }
        }
        sb.append(")");

        return sb.toString();
    }

    private DatabaseWrapperException unsupportedFunction(String functionSignature) {
        return DatabaseWrapperExceptionHelper.functionCanNotBePushed(functionSignature, datasourceName);
    }
}
