/*
 * Adds a signed count of interval units to a timestamp, in the style of SQL TIMESTAMPADD. compute
 * reads the interval code, the count and the base timestamp from the three argument holders and
 * loads the timestamp into a per-instance Calendar. It applies Calendar.add with the field chosen
 * by the code and stores the resulting instant as a new Timestamp. The Calendar is reused on every
 * call and reset by setTime, so nothing carries over between rows. Instances come only from the
 * anonymous FunctionEntry, which offers one signature with an INTEGER interval and one with a
 * STRING interval.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.TimestampHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

public class FunctionTimestampAdd extends AbstractFunction {
	// NAME, CATEGORY, DESCRIPTION

	private Calendar calendar = Calendar.getInstance(Locale.US);
	public static final String NAME = "timestampadd";
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TIMESTAMPADD";
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

	/**
	 * Interval codes 0 to 8 are read from the first argument, and compute maps each one to a
	 * Calendar field. Any other value reaches the default branch and throws.
	 */
	public static final int SQL_TSI_FRAC_SECOND = 0;
	public static final int SQL_TSI_SECOND = 1;
	public static final int SQL_TSI_MINUTE = 2;
	public static final int SQL_TSI_HOUR = 3;
	public static final int SQL_TSI_DAY = 4;
	public static final int SQL_TSI_WEEK = 5;
	public static final int SQL_TSI_MONTH = 6;
	public static final int SQL_TSI_QUARTER = 7;
	public static final int SQL_TSI_YEAR = 8;

	private FunctionTimestampAdd(final int returnType, final ExpressionNode[] arguments) throws LeSelectException {
		super(returnType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.TIMESTAMP_ADD;
	}

	public void compute() throws LeSelectException {
		if (computeArguments()) {
			return;
		}
		int interval = argumentHolders[0].intValue();
		int m = argumentHolders[1].intValue();
		Timestamp timestamp = argumentHolders[2].timestampValue();
		// setTime replaces the whole state of the reused calendar, so the previous row's result
		// cannot leak into this one.
		calendar.setTime(timestamp);

		switch (interval) {
		case SQL_TSI_FRAC_SECOND:
			// FRAC_SECOND is applied in milliseconds, so a count of 5 adds 5 ms. The result is
			// rebuilt from getTimeInMillis, so any nanoseconds below the millisecond in the input
			// are not kept.
			calendar.add(Calendar.MILLISECOND, m);
			break;
		case SQL_TSI_SECOND:
			calendar.add(Calendar.SECOND, m);
			break;
		case SQL_TSI_MINUTE:
			calendar.add(Calendar.MINUTE, m);
			break;
		case SQL_TSI_HOUR:
			// For add, Calendar.HOUR shifts by whole hours just as HOUR_OF_DAY would, so a count
			// of 3 adds three hours whatever the AM/PM half.
			calendar.add(Calendar.HOUR, m);
			break;
		case SQL_TSI_DAY:
			// Adding to DAY_OF_MONTH rolls over into later months and years. For example, Jan 30
			// plus 5 days is Feb 4.
			calendar.add(Calendar.DAY_OF_MONTH, m);
			break;
		case SQL_TSI_WEEK:
			calendar.add(Calendar.WEEK_OF_YEAR, m);
			break;
		case SQL_TSI_MONTH:
			// Calendar.add clamps the day to the length of the target month, so Jan 31 plus 1
			// month gives Feb 28, or Feb 29 in a leap year.
			calendar.add(Calendar.MONTH, m);
			break;
		case SQL_TSI_QUARTER:
			// A quarter is three months, so m = 2 adds 6 months, with the same end-of-month
			// clamping as the MONTH case.
			calendar.add(Calendar.MONTH, 3 * m);
			break;
		case SQL_TSI_YEAR:
			calendar.add(Calendar.YEAR, m);
			break;
		default:
			throw new LeSelectInternalException("Internal error: wrong INTERVAL value (" + interval + ")");
		}
		((TimestampHolder)result).value = new Timestamp(calendar.getTimeInMillis());
}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// The two signatures differ only in the type of the interval argument, INTEGER or
			// STRING. In both cases compute reads that argument through intValue().
			private final Signature[] SIGNATURES = new Signature[] { new SignatureImpl(ScalarTypeId.TIMESTAMP,
					NAME, new int[] { ScalarTypeId.INTEGER, ScalarTypeId.INTEGER, ScalarTypeId.TIMESTAMP }),
					new SignatureImpl(ScalarTypeId.TIMESTAMP, NAME, new int[] { ScalarTypeId.STRING, ScalarTypeId.INTEGER, ScalarTypeId.TIMESTAMP }), };

			public String getName() {
				return NAME;
			}

			public String getDescription(final Locale locale) {
				return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			public String getCategory(final Locale locale) {
				return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
			}

			public Signature[] getSignatures() {
				return SIGNATURES;
			}

			public ExpressionNode getInstance(final int returnType, final Collation collation,
					final ExpressionNode[] arguments, final QueryContext queryContext) throws LeSelectException {
				return new FunctionTimestampAdd(returnType, arguments);
			}
		};

	}

}
