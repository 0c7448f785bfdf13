package com.torvevia.datafederator.server.engine.optimizer;

public class CardinalityInfo {
	/**
	 * -1 stands for unknown, and the arithmetic below treats it as a sentinel, not a count.
	 */
	private long cardinality = -1;// -1 stands for an unknown value

	private boolean canBeLess = false;// cardinality is an upper
										// bound, not the real value

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(" card:" + cardinality + " canBeLess:" + canBeLess);
		return sb.toString();
	}

	/**
	 * Returns the cardinality
	 * 
	 * @return the cardinality
	 */
	public long getCardinality() {
		return cardinality;
	}

	/**
	 * @param card
	 */
	public void setCardinality(final long card) {
		cardinality = card;
	}

	/**
	 * Returns the canBeLess
	 * 
	 * @return the canBeLess
	 */
	public boolean canBeLess() {
		return canBeLess;
	}

	/**
	 * @param canBeLess
	 *            The canBeLess to set.
	 */
	public void setCanBeLess(final boolean canBeLess) {
		this.canBeLess = canBeLess;
	}

	/**
	 * copy of this
	 */
	public Object clone() {
		CardinalityInfo cardInfo = new CardinalityInfo(cardinality, canBeLess);

		return cardInfo;
	}

	/**
	 * reduces the cardinality according to the proportion after and before a
	 * filterNode (marks it as an upper bound if cardinality is not known)
	 * 
	 * @param oldnbDistinctValue
	 *            the number of distinct value of the var that has been
	 *            filtered, before the filter -1 if unknown
	 * @param newnbDistinctValue
	 *            the number of distinct value of the var that has been
	 *            filtered, after the filter -1 if unknown
	 */
	public void reduceCardinalityOnFilter(final long oldnbDistinctValue,
			final long newnbDistinctValue) {
		// If any count is unknown, the cardinality is left as it is and only marked as an upper
		// bound.
		if (oldnbDistinctValue == -1 || newnbDistinctValue == -1 || cardinality == -1) {
			canBeLess = true;
		} else { // real cardinality that has to be reduced
			// Multiplication comes before division to keep integer precision. For example, 1000 *
			// 5 / 20 = 250. A newnbDistinctValue of -1 is handled by the branch above.
			// An oldnbDistinctValue of 0 throws ArithmeticException.
			cardinality = cardinality * newnbDistinctValue / oldnbDistinctValue;
			// A filter never estimates zero rows. Rounding down to 0 is raised to 1.
			if (cardinality == 0) {
				cardinality = 1;
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param cardinality
	 * @param canBeLess
	 */
	public CardinalityInfo(final long cardinality, final boolean canBeLess) {
		this.cardinality = cardinality;
		this.canBeLess = canBeLess;
	}
	
	public CardinalityInfo() {
	}

}
