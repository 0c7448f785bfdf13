/*
 * Implements the SQL now function as a constant: the constructor reads the query context's
 * timestamp once into a private TimestampHolder, and that same holder is handed out by
 * connectOutputHolders and getValue. As a result, every evaluation of one node sees the same
 * instant, and compute has no work to do. toString renders that instant as a timestamp literal
 * through the wrapper translator. The entry declares a single signature with no arguments and a
 * TIMESTAMP result, and it needs the query context to build an instance.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

import java.sql.Timestamp;
import java.util.Locale;

/**
 * Class maintaining now function
 */
public class FunctionNow extends AbstractSystemFunction {


    /**
     * Key of now() function
     */
    public static final String NAME = "now";

    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_NOW";

    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;


    /**
     * Created with the instance and filled in by the constructor; it is the only place the value
     * lives, so every caller reads this object.
     */
    private TimestampHolder holder = new TimestampHolder();

    /**
     * Constructor. The result is the timestamp of the query context
     *
     * @param conversionType the optional SQL type to which convert the result, -1 for none
     * @param arguments      the expressions being arguments of the function
     * @param queryContext   the context providing the query timestamp
     * @throws LeSelectException in case of any SQL execution problem
     */
    private FunctionNow(int conversionType, ExpressionNode[] arguments, QueryContext queryContext) throws LeSelectException {
        super(conversionType, arguments);
        // java.sql.Timestamp(long) reads the context value as milliseconds since the epoch;
        // because it is taken here, later computes never change it.
        holder.value = new Timestamp(queryContext.getTimestamp());
    }

    @Override
    public short getFunctionId() {
        return FunctionRepository.NOW;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Do nothing
     */
    @Override
    public void compute() throws LeSelectException, ArithmeticException {
    }

    /**
     * Return now function entry
     *
     * @return the function entry
     */
    static FunctionEntry getFunctionEntry() {
        return new FunctionEntry() {

            @Override
            public String getName() {
                return NAME;
            }

            @Override
            public String getDescription(Locale locale) {
                return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }

            @Override
            public String getCategory(Locale locale) {
                return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
            }

            @Override
            public Signature[] getSignatures() {
                // A new one-element array is built on each call; the empty argument list means now
                // takes no arguments.
                return new Signature[]{new SignatureImpl(ScalarTypeId.TIMESTAMP, NAME, new int[]{})
                };
            }

            @Override
            public ExpressionNode getInstance(int conversionType, Collation collation, ExpressionNode[] arguments,
                                              QueryContext queryContext)
                    throws LeSelectException {
                // Unlike the entries that ignore it, this factory passes the query context on,
                // because the constructor reads its timestamp.
                return new FunctionNow(conversionType, arguments, queryContext);
            }
        };
    }

    @Override
    public String toString(WrapperExpressionTranslator wrapperTranslator, String[] templates) throws WrapperException {
        // The templates are ignored; the fixed value is emitted as a timestamp literal, so the
        // function can be expressed to a source as a constant.
        return wrapperTranslator.timestampString(holder.value, false);
    }

    @Override
    public ValueHolder connectOutputHolders(ValueHolder[] variables) throws LeSelectException {
        // The supplied variables are ignored, and the node's own holder is returned because the
        // value never depends on input.
        return holder;
    }

    @Override
    ValueHolder getValue() {
        // Returns the same holder as connectOutputHolders, so both paths expose one value.
        return holder;
    }
}
