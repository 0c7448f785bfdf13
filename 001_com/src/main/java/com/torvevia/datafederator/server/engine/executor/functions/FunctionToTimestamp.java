/*
 * Converts one argument to a timestamp, either by copying a value that already has a date, time or
 * string type or by parsing a string with a caller-supplied SimpleDateFormat pattern. The static
 * getFunctionEntry lists the accepted signatures, and its getInstance builds one node per call
 * site. compute then runs on each evaluation: it reads the holders that computeArguments fills and
 * writes into the inherited result holder. A blank string becomes null before either path is
 * taken.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Function toTimestamp
 */
public class FunctionToTimestamp extends AbstractFunction {
    public static final String NAME = "toTimestamp";

    private FunctionToTimestamp(final int resultType, final ExpressionNode[] args) throws LeSelectException {
        super(resultType, args);
    }

    @Override
    public String getName() {
	return NAME;
    }

    @Override
    public short getFunctionId() {
	return FunctionRepository.TO_TIMESTAMP;
    }

    @Override
    public void compute() throws LeSelectException {
	// When computeArguments reports true, compute returns and leaves the result as that call set
	// it.
	if (computeArguments()) {
	    return;
	}
	// turn empty string to null
	if (argumentTypes[0] == ScalarTypeId.STRING && argumentHolders[0].stringValue().trim().length() == 0) {
	    result.isNull = true;
	    return;
	}
	switch (arguments.length) {
	// With one argument the holder is copied through setFrom, so no pattern is involved.
	case 1:
	    // get the same value
	    result.setFrom(argumentHolders[0]);
	    break;
	case 2:
	    try {
		// The pattern is read from the second argument on every evaluation, so it may differ per
		// row and a new formatter is built each time.
		final SimpleDateFormat dateFormat = new SimpleDateFormat(argumentHolders[1].stringValue());
		((TimestampHolder) result).value = new Timestamp(dateFormat.parse(argumentHolders[0].stringValue()).getTime());
	    } catch (final Exception e) {
		// A malformed pattern and a value that does not match a valid pattern both land here, and
		// both are reported as an invalid format that names the pattern.
		TraceLog.Error(e, "Problem parsing with given format:");
		throw new LeSelectException("Invalid format: " + argumentHolders[1].stringValue(), e);
	    }
	    break;
	default:
	    // Any argument count other than one or two reaches this branch; the message carries the
	    // result type, not the count.
	    throw new LeSelectInternalException("Internal error: " + resultType);
	}
    }

    /** Category of the function */
    private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

    /** Key of the description */
    private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TOTIMESTAMP";

    /**
     * Get the function entry
     * 
     * @return function entry
     */
    public static FunctionEntry getFunctionEntry() {
	return new FunctionEntry() {
	    // Every signature returns TIMESTAMP. The one-argument forms accept a string, timestamp,
	    // time, date or the NULL wrapper type, and only the two-string form takes the pattern
	    // path.
	    private final Signature[] signatures = { new SignatureImpl(ScalarTypeId.TIMESTAMP, getName(), new int[] { ScalarTypeId.STRING }),
	            new SignatureImpl(ScalarTypeId.TIMESTAMP, getName(), new int[] { ScalarTypeId.TIMESTAMP }),
	            new SignatureImpl(ScalarTypeId.TIMESTAMP, getName(), new int[] { ScalarTypeId.TIME }),
	            new SignatureImpl(ScalarTypeId.TIMESTAMP, getName(), new int[] { ScalarTypeId.DATE }),
	            new SignatureImpl(ScalarTypeId.TIMESTAMP, getName(), new int[] { WrapperTypes.NULL }),
	            new SignatureImpl(ScalarTypeId.TIMESTAMP, getName(), new int[] { ScalarTypeId.STRING, ScalarTypeId.STRING }) };

	    // Function name
	    @Override
	    public String getName() {
		return NAME;
	    }

	    // Description
	    @Override
	    public String getDescription(final Locale locale) {
		return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
	    }

	    // Category
	    @Override
	    public String getCategory(final Locale locale) {
		return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
	    }

	    // Signatures
	    @Override
	    public Signature[] getSignatures() {
		return signatures;
	    }

	    // Instance
	    @Override
	    public ExpressionNode getInstance(final int conversionType, final Collation collation, final ExpressionNode[] arguments, final QueryContext queryContext)
	            throws LeSelectException {
		// The collation and query context are not used; conversionType becomes the node's result
		// type.
		return new FunctionToTimestamp(conversionType, arguments);
	    }
	};
    }
}
