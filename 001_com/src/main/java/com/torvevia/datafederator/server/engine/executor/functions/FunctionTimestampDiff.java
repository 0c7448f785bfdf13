/*
 * Counts how many interval units separate two timestamps, in the style of SQL TIMESTAMPDIFF, and
 * returns timestamp2 minus timestamp1 as an INTEGER. compute loads each timestamp into its own
 * reused Calendar and extracts epoch milliseconds, day of week, month and year. It then picks a
 * formula by the interval code: units up to a day compare epoch buckets, weeks compare local
 * Sunday-start weeks, and months, quarters and years compare calendar fields only. A difference
 * outside the int range yields NULL. Instances come only from the anonymous FunctionEntry.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

public class FunctionTimestampDiff extends AbstractFunction {
	// NAME, CATEGORY, DESCRIPTION

	private Calendar calendar1 = Calendar.getInstance(Locale.US);
	/**
	 * Each timestamp gets its own calendar because the fields of both are read after both have
	 * been set.
	 */
	private Calendar calendar2 = Calendar.getInstance(Locale.US);
	public static final String NAME = "timestampdiff";
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TIMESTAMPDIFF";
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.DATETIME;

	/**
	 * These are the same interval codes as in the timestamp-add function. Any other code throws in
	 * the default branch.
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

	private FunctionTimestampDiff(final int returnType, final ExpressionNode[] arguments)
			throws LeSelectException {
		super(returnType, arguments);
	}

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.TIMESTAMP_DIFF;
	}

	public void compute() throws LeSelectException {
		if (computeArguments()) {
			return;
		}
		int interval = argumentHolders[0].intValue();
		Timestamp timestamp1 = argumentHolders[1].timestampValue();
		Timestamp timestamp2 = argumentHolders[2].timestampValue();
		calendar1.setTime(timestamp1);
		calendar2.setTime(timestamp2);
		long millis1 = calendar1.getTimeInMillis();
		long millis2 = calendar2.getTimeInMillis();
		calendar1.setFirstDayOfWeek(Calendar.SUNDAY);
		calendar2.setFirstDayOfWeek(Calendar.SUNDAY);
		int dayWeek1 = calendar1.get(Calendar.DAY_OF_WEEK);
		int dayWeek2 = calendar2.get(Calendar.DAY_OF_WEEK);
		// Calendar.MONTH is zero-based, so adding 1 turns January into 1 and December into 12, and
		// the quarter formula relies on that.
		int month1 = calendar1.get(Calendar.MONTH) + 1;
		int month2 = calendar2.get(Calendar.MONTH) + 1;
		int year1 = calendar1.get(Calendar.YEAR);
		int year2 = calendar2.get(Calendar.YEAR);

		long diff = 0;
		switch (interval) {
		case SQL_TSI_FRAC_SECOND:
			// FRAC_SECOND is measured in whole milliseconds.
			diff = millis2 - millis1;
			break;
		case SQL_TSI_SECOND:
			// Each unit divides both instants by the unit length and subtracts the quotients, so
			// it counts boundaries crossed. For example, 1999 ms and 2001 ms are 2 ms apart yet
			// differ by 1 second, while 1000 ms and 1999 ms differ by 0.
			diff = millis2 / 1000 - millis1 / 1000;
			break;
		case SQL_TSI_MINUTE:
			diff = millis2 / (60 * 1000) - millis1 / (60 * 1000);
			break;
		case SQL_TSI_HOUR:
			diff = millis2 / (3600 * 1000) - millis1 / (3600 * 1000);
			break;
		case SQL_TSI_DAY:
			// Day buckets are taken on the UTC epoch with no zone offset applied, unlike the WEEK
			// case. 24 * 3600 * 1000 is 86,400,000, which fits in an int.
			diff = millis2 / (24 * 3600 * 1000) - millis1 / (24 * 3600 * 1000);
			break;
		case SQL_TSI_WEEK:
			// Shifts each instant by its zone and DST offsets to get a local day number. floorDiv
			// keeps days before 1970 from rounding toward zero.
			long localDay1 = Math.floorDiv(millis1 + calendar1.get(Calendar.ZONE_OFFSET)
					+ calendar1.get(Calendar.DST_OFFSET), 24L * 3600 * 1000);
			long localDay2 = Math.floorDiv(millis2 + calendar2.get(Calendar.ZONE_OFFSET)
					+ calendar2.get(Calendar.DST_OFFSET), 24L * 3600 * 1000);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so localDay minus it gives the
			// same anchor for every day of one Sunday-to-Saturday week. The difference of two
			// anchors is a multiple of 7, so the division is exact. For example, Saturday d to the
			// next Sunday d+1 gives (d+1-1) - (d-7) = 7, which is 1 week.
			diff = (localDay2 - dayWeek2 - (localDay1 - dayWeek1)) / 7;
			break;
		case SQL_TSI_MONTH:
			// Uses only the year and month fields and ignores days. For example, Jan 31 to Feb 1
			// counts 1 month, and Feb 1 to Feb 28 counts 0.
			diff = 12 * (year2 - year1) + month2 - month1;
			break;
		case SQL_TSI_QUARTER:
			// (month - 1) / 3 maps months 1-3 to 0, months 4-6 to 1, and so on. So Mar 31 to Apr 1
			// counts 1 quarter, and Jan 1 to Mar 31 counts 0.
			diff = 4 * (year2 - year1) + (month2 - 1) / 3 - (month1 - 1) / 3;
			break;
		case SQL_TSI_YEAR:
			// Compares year fields only, so Dec 31 to Jan 1 of the next year counts 1.
			diff = year2 - year1;
			break;
		default:
			throw new LeSelectInternalException("Internal error: wrong INTERVAL value (" + interval + ")");
		}
		// The millisecond unit overflows first. Integer.MAX_VALUE milliseconds is about 24.8 days,
		// so a longer FRAC_SECOND difference returns NULL instead of wrapping around.
		if (diff < Integer.MIN_VALUE || diff > Integer.MAX_VALUE) {
			result.isNull = true;
		} else {
			((IntHolder)result).value = (int)diff;
		}
	}

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// The interval may be given as INTEGER or STRING. Both signatures return INTEGER,
			// which matches the IntHolder that compute casts the result to.
			private final Signature[] SIGNATURES = new Signature[] { new SignatureImpl(ScalarTypeId.INTEGER,
					NAME, new int[] { ScalarTypeId.INTEGER, ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP }),
					new SignatureImpl(ScalarTypeId.INTEGER, NAME, new int[] { ScalarTypeId.STRING,
							ScalarTypeId.TIMESTAMP, ScalarTypeId.TIMESTAMP }), };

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
				return new FunctionTimestampDiff(returnType, arguments);
			}
		};
	}

}
