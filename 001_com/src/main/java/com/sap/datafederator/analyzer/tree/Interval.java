package com.sap.datafederator.analyzer.tree;

/**
 * Holder for an Interval.
 * Interval is of the form: term1 [symbol1] term2 [symbol2] term3.
 * symbol1 and symbol2 may be either less than "<" or less or equal "<=" and it
 * defines the range boundaries.
 */
public class Interval extends Operation {
	
	private static final long serialVersionUID = 6800621386892789089L;
	
	/**
	 * Each bound type supplies the comparison operator for each side of the middle term.
	 */
	private interface BoundsTypeI extends OperatorDefinition {
		public Comparison.Operator getLeftBound();
		public Comparison.Operator getRightBound();
	}
	
	/**
	 * BoundsType enumerates the type of bounds an interval can have.
	 */
	public enum BoundsType implements BoundsTypeI {
		/**
		 * Both bounds inclusive: left <= middle <= right.
		 */
		IN_IN {
			public String stringValue() {
				return "<= <=";
			}
			
			public String stringValueUI() {
				return stringValue();
			}
			
			public Comparison.Operator getLeftBound() {
				return Comparison.Operator.LE;
			}
			
			public Comparison.Operator getRightBound() {
				return Comparison.Operator.LE;
			}
		},
		EX_EX  {
			public String stringValue() {
				return "< <";
			}
			
			public String stringValueUI() {
				return stringValue();
			}
			
			public Comparison.Operator getLeftBound() {
				return Comparison.Operator.LT;
			}
			
			public Comparison.Operator getRightBound() {
				return Comparison.Operator.LT;
			}
		},
		EX_IN  {
			public String stringValue() {
				return "< <=";
			}
			
			public String stringValueUI() {
				return stringValue();
			}
			
			public Comparison.Operator getLeftBound() {
				return Comparison.Operator.LT;
			}
			
			public Comparison.Operator getRightBound() {
				return Comparison.Operator.LE;
			}
		},
		IN_EX  {
			public String stringValue() {
				return "<= <";
			}
			
			public String stringValueUI() {
				return stringValue();
			}
			
			public Comparison.Operator getLeftBound() {
				return Comparison.Operator.LE;
			}
			
			public Comparison.Operator getRightBound() {
				return Comparison.Operator.LT;
			}
		};
	
		public abstract String stringValue();
		public abstract String stringValueUI();
	}
	
	/**
	 * Child order is fixed as left, middle, right; the term getters depend on indexes 0, 1 and 2.
	 */
	public Interval(BoundsType bounds,Formula leftTerm,Formula middleTerm,Formula rightTerm) {
		super(bounds);
		addChild(leftTerm);
		addChild(middleTerm);
		addChild(rightTerm);
	}

	public String toDisplayString(ColumnRefRenderer r) {
		// The operator is always a BoundsType, because the only constructor takes one.
		BoundsType bounds = (BoundsType) getOperator();
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getLeftTerm().toDisplayString(r));
		buffer.append(" ");
		buffer.append(bounds.getLeftBound().stringValue());
		buffer.append(" ");
		buffer.append(this.getMiddleTerm().toDisplayString(r));
		buffer.append(" ");
		buffer.append(bounds.getRightBound().stringValue());
		buffer.append(" ");
		buffer.append(this.getRightTerm().toDisplayString(r));
		return buffer.toString();
	}
	
	/**
	 * Creates a short string for this formula.
	 * @return the display string for this formula or formula tree
	 */
	public String printFragment() {
		BoundsType bt = (BoundsType) getOperator();
		// Unlike toDisplayString, no space is put between the first term and the left bound.
		return getChildren().getFirst().printFragment() + bt.getLeftBound().stringValue() + " ... " + bt.getRightBound().stringValue() + " ...";
	}

	public Kind getKind() {
		return Formula.Kind.INTERVAL;
	}

	/**
	 * @return the left term of this interval
	 */
	public Formula getLeftTerm() {
		return getChildren().get(0);
	}

	/**
	 * @return the middle term of this interval (the one for which we define the domain range)
	 */
	public Formula getMiddleTerm() {
		return getChildren().get(1);
	}

	/**
	 * @return the right term of this interval
	 */
	public Formula getRightTerm() {
		return getChildren().get(2);
	}
		
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getOperator() + ")";
	}
}
