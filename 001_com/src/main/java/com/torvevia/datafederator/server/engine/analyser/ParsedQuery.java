package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.ParsedParameterizedQuery;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.parsers.dml.Bookmark;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.Util;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a parsed SQL query that can contain parameters.
 */
public class ParsedQuery implements ParsedParameterizedQuery {

	/**
	 * The operator type in case the SQL query is a set operation between SQL sub-queries.
	 */
	private int operationType = -1;

	private String name;

	private ParsedQuery parent;

	private ArrayList<ParsedSQL> unionTerms;

	private List<ParsedQuery> withViewList;

	private List<ParsedNativeQuery> nativeQueryList;

	private ArrayList<OrderByTerm> orderByTerms;

	private Hints hints;

	/**
	 * The parameters of the parametrized query, if any
	 */
	private ArrayList<Parameter> parameters; 

	/**
	 * Constructor for ParsedQuery.
	 */
	public ParsedQuery(List<ParsedNativeQuery> nativeQueryListP) {
		// Empty lists are created here so that counts, iteration and WITH generation never meet a
		// null list. The given list is copied, so later changes to the caller's list do not show
		// here.
		unionTerms = new ArrayList<ParsedSQL>();
		withViewList = new ArrayList<ParsedQuery>();
		nativeQueryList = new ArrayList<ParsedNativeQuery>();
		if (nativeQueryListP != null && !nativeQueryListP.isEmpty()) {
			nativeQueryList.addAll(nativeQueryListP);
		}
	}

	public void addNativeQuery(ParsedNativeQuery nativeSelectQuery) {
		nativeQueryList.add(nativeSelectQuery);
	}

	public ParsedNativeQuery getNativeQuery(int k) {
		return nativeQueryList.get(k);
	}

	public List<ParsedNativeQuery> getNativeQueryList() {
		return nativeQueryList;
	}

	/**
	 * Unlike the constructor, this keeps the caller's list and does not copy it. Passing null
	 * breaks toSQLString and addNativeQuery.
	 */
	public void setNativeQueryList(List<ParsedNativeQuery> nativeQueryList) {
		this.nativeQueryList = nativeQueryList;
	}

	public void setWithViewList(List<ParsedQuery> withViewList) {
		this.withViewList = withViewList;
	}

	/**
	 * This methods permits to set a name to a ParsedQuery. This name is used when you define a temporary view. For
	 * example: the name can be the alias of a subquery: ....SELECT c1,c2,c3 FROM (SELECT ....) AS Name JOIN (SELECT
	 * ...) AS Name2...
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds a new ParsedSQL that corresponds to union terms (SELECT c1 FROM z UNION SELECT c2 FROM y)
	 */
	public void addUnionTerm(ParsedSQL t) {
		unionTerms.add(t);
	}

	/**
	 * @return the number of union term elements.
	 */
	public int getUnionTermsCount() {
		return unionTerms.size();
	}

	/**
	 * @return the union term element associated with "index".
	 */
	public ParsedSQL getUnionTerm(int index) {
		return unionTerms.get(index);
	}

	/**
	 * Adds a new temporary view that will be formated with a WITH clause.
	 */
	public void addWithView(ParsedQuery t) {
		withViewList.add(t);
	}

	/**
	 * @return the number of temporary views.
	 */
	public int getWithViewsCount() {
		return withViewList.size();
	}

	public List<ParsedQuery> getWithViewList() {
		return withViewList;
	}

	/**
	 * @return the temporary view associated with "index".
	 */
	public ParsedQuery getTempView(int index) {
		return withViewList.get(index);
	}

	/**
	 * Adds an order by term that maybe associated with a column or a column index. The form depends if the column was
	 * associated with an alias.
	 */
	public void addOrderByTerm(OrderByTerm t) {
		// Created lazily; getOrderByTermsCount treats a null list as zero terms.
		if (orderByTerms == null) {
			orderByTerms = new ArrayList<OrderByTerm>();
		}
		orderByTerms.add(t);
	}

	/**
	 * @return the number of order by terms.
	 */
	public int getOrderByTermsCount() {
		// No order by term has been added yet
		if (orderByTerms == null) {
			return 0;
		}
		return orderByTerms.size();
	}

	/**
	 * @return the order of the associated term.
	 */
	public boolean getOrderByTermOrder(int index) {
		return orderByTerms.get(index).isAscending();
	}

	/**
	 * @return the order-by-term associated a specified index.
	 */
	public OrderByTerm getOrderByTerm(int index) {
		return orderByTerms.get(index);
	}

	/**
	 * @return true if the order by clause is associated with an integer for example select name from emp order by 1.
	 */
	public boolean getOrderByTermIsIndex(int index) {
		return orderByTerms.get(index).isIndex();
	}

	public void addParameters(List<Parameter> parameterList) {
		// Created lazily, so a null list means a query without parameters; areAllParametersSet and
		// getNumberOfParameters rely on this.
		if (parameters == null) {
			parameters = new ArrayList<Parameter>();
		}
		parameters.addAll(parameterList);
	}

	/**
	 * An order by term: either a possibly qualified column name or a column index.
	 */
	public static class OrderByTerm {
		private QualifiedName tableName; // set only if column name was qualified

		private String columnName;

		private int index = -1;

		private boolean ascending;

		/**
		 * The last element is always the column; the earlier ones form the qualifier. For example
		 * {"s", "t", "c"} gives the column "c" and a qualifier built from "s" and "t" with no
		 * leading part. A single name leaves tableName null; more than four elements ignore the
		 * prefix. An empty array throws ArrayIndexOutOfBoundsException.
		 */
		public OrderByTerm(String[] name, boolean ascending) {
			columnName = name[name.length - 1];
			this.ascending = ascending;

			//
			// Set prefix
			//
			switch (name.length) {
			case 2:
				tableName = new QualifiedName(name[0]);
				break;

			case 3:
				tableName = new QualifiedName(null, name[0], name[1]);
				break;

			case 4:
				tableName = new QualifiedName(name[0], name[1], name[2]);
				break;

			default:
				break;
			}
		}

		/**
		 * Column indexes are 1-based as in SQL, so 0 and negative values are rejected. This keeps
		 * isIndex() reliable, since index stays -1 for name terms.
		 */
		public OrderByTerm(int index, boolean ascending) throws AnalyserParseException {
			if (index <= 0) {
				throw new AnalyserParseException("ORDERBY_COLUMN_INDEX_UNDERFLOW", new Object[] { index });
			}

			this.ascending = ascending;
			this.index = index;
		}

		public String getColumnName() {
			return columnName;
		}

		public boolean isAscending() {
			return ascending;
		}

		public boolean isIndex() {
			return index > 0;
		}

		public int getIndex() {
			return index;
		}

		public QualifiedName getTableName() {
			return tableName;
		}

		@Override
		public String toString() {
			if (isIndex()) {
				return Integer.toString(index);
			}

			if (tableName == null) {
				return columnName;
			} else {
				return tableName.toString() + "." + columnName;
			}
		}

		public String toSQLString() {
			if (isIndex()) {
				return Integer.toString(index);
			}

			if (tableName == null) {
				// Names are quoted with embedded double quotes escaped, so the emitted SQL keeps
				// their case and special characters.
				return "\"" + Util.doEscapeDoubleQuoted(columnName) + "\"";
			}
			return tableName.toDoubleQuotedString() + ".\"" + Util.doEscapeDoubleQuoted(columnName) + "\"";
		}
	}

	/**
	 * @throws LeSelectConversionException
	 * @throws LeSelectException
	 */
	@Override
	public void setParameter(int index, String value, int type) throws LeSelectConversionException, LeSelectException {
		// Index is 0-based into the parameter list. This throws NullPointerException when no
		// parameters were ever added.
		Parameter param = parameters.get(index);

		param.setValue(value);
		param.setType(type);
	}

	/**
	 * @return true if all the parameters of the translation have been set.
	 */
	@Override
	public boolean areAllParametersSet() {
		if (parameters == null) { // this query doesn't use parameters
			return true;
		}

		for (int i = 0; i < parameters.size(); i++) {
			Parameter param = parameters.get(i);
			// return false if one of the parameters wasn't set
			if (param.getType() == -1) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getNumberOfParameters() {
		return parameters == null ? 0 : parameters.size();
	}

	/**
	 * Set all query parameters to untyped.
	 */
	@Override
	public void clearParameters() {
		if (parameters != null) {
			for (int i = 0; i < parameters.size(); i++) {
				Parameter param = parameters.get(i);
				try {
					// -1 marks an untyped parameter
					param.setType(-1);
				} catch (LeSelectConversionException e) {
					// Reset to untyped, so this can't happen
				} catch (LeSelectException e) {
					// Reset to untyped, so this can't happen
				}
				param.setValue(null);
			}
		}
	}

	/**
	 * Closes this object and free allocated resources
	 */
	public void close() {
		TraceLog.S("closing ParsedQuery");
		// Only union terms are closed; the WITH views and native queries are left open.
		for (Iterator<ParsedSQL> it = unionTerms.iterator(); it.hasNext();) {
			ParsedSQL p = it.next();
			p.close();
		}
	}

	@Override
	public String toString() {
		return toSQLString();
	}

	public String toSQLString() {
		StringBuffer sb = new StringBuffer();

		sb.append(withClauseToSQLString());

		for (int i = 0; i < unionTerms.size(); i++) {
			ParsedSQL pSQL = unionTerms.get(i);
			sb.append(pSQL.toSQLString());
			if (i < unionTerms.size() - 1) {
				// Codes 1 to 6 map to UNION, INTERSECT and EXCEPT, with odd codes for ALL and even
				// codes for DISTINCT. Any other code, including the default -1, fails only when
				// there are at least two union terms, since a single term never needs an operator.
				if (operationType == SetOperationNode.UNION_DISTINCT) {
					sb.append("UNION DISTINCT \n");
				} else if (operationType == SetOperationNode.UNION_ALL) {
					sb.append("UNION ALL \n");
				} else if (operationType == SetOperationNode.INTERSECT_DISTINCT) {
					sb.append("INTERSECT DISTINCT \n");
				} else if (operationType == SetOperationNode.INTERSECT_ALL) {
					sb.append("INTERSECT ALL \n");
				} else if (operationType == SetOperationNode.EXCEPT_DISTINCT) {
					sb.append("EXCEPT DISTINCT \n");
				} else if (operationType == SetOperationNode.EXCEPT_ALL) {
					sb.append("EXCEPT ALL \n");
				} else {
					String msg = "Internal error: Operation type not supported: " + operationType;
					throw new RuntimeException(msg);
				}
			}
		}

		// add order by clause
		for (int i = 0; i < getOrderByTermsCount(); i++) {
			if (i == 0) {
				sb.append("ORDER BY ");
			}

			String order = getOrderByTermOrder(i) ? "ASC" : "DESC";
			sb.append(getOrderByTerm(i).toSQLString());
			sb.append(" ").append(order);

			if (i < getOrderByTermsCount() - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	/**
	 * @return the WITH clause for temporary views
	 */
	private String withClauseToSQLString() {
		// A nested query whose first union term has a non-zero join type emits no WITH clause at
		// all, not even for views it declares itself. This reads unionTerms.get(0), so it throws
		// when a nested query has no union terms yet.
		if (parent != null && unionTerms != null && unionTerms.get(0) != null
				&& unionTerms.get(0).getJoinType() != ParsedSQL.NO_JOIN) {
			return new String();
		}
		StringBuffer sb = new StringBuffer();

		// Only the top-level query declares every view; nested queries filter out names an
		// ancestor already declares so the same view is not declared twice in the generated SQL.
		if (parent == null) {
			sb.append(withClauseToSQLString(withViewList, nativeQueryList));
		} else {
			// Skip the views already declared by an ancestor query
			List<ParsedQuery> subQueryWithViewList = new ArrayList<ParsedQuery>();
			List<ParsedNativeQuery> subQueryNativeQueryList = new ArrayList<ParsedNativeQuery>();
			for (ParsedQuery pQuery : withViewList) {
				String name = pQuery.getName();
				boolean found = false;
				// The break leaves only the inner loop, so the walk continues up every ancestor
				// even after a match; found stays true once set.
				for (ParsedQuery ancester = parent; ancester != null; ancester = ancester.parent) {
					for (ParsedQuery aQuery : ancester.withViewList) {
						// Matching is by exact, case-sensitive name; a view with a null name
						// throws here.
						if (aQuery.getName().equals(name)) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					subQueryWithViewList.add(pQuery);
				}
			}
			for (ParsedNativeQuery pQuery : nativeQueryList) {
				String name = pQuery.getName();
				boolean found = false;
				for (ParsedQuery ancester = parent; ancester != null; ancester = ancester.parent) {
					for (ParsedNativeQuery aQuery : ancester.nativeQueryList) {
						if (aQuery.getName().equals(name)) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					subQueryNativeQueryList.add(pQuery);
				}
			}
			sb.append(withClauseToSQLString(subQueryWithViewList, subQueryNativeQueryList));
		}
		return sb.toString();
	}

	/**
	 * @return the WITH clause for temporary views
	 */
	private String withClauseToSQLString(List<ParsedQuery> withViewList, List<ParsedNativeQuery> nativeQueryList) {
		StringBuffer sb = new StringBuffer();

		if ((withViewList.size() > 0) || (nativeQueryList.size() > 0)) {
			sb.append("WITH ");
			for (int i = 0; i < withViewList.size(); i++) {
				sb.append('"').append(Util.doEscapeDoubleQuoted(withViewList.get(i).getName())).append("\" AS (");
				sb.append(withViewList.get(i).toString()).append("),\n");
			}
			for (int i = 0; i < nativeQueryList.size(); i++) {
				sb.append('"').append(Util.doEscapeDoubleQuoted(nativeQueryList.get(i).getName()))
						.append("\" AS native (");
				sb.append(nativeQueryList.get(i).toSQLString()).append("),\n");
			}
			// erase final comma
			sb.deleteCharAt(sb.length() - 2);
		}

		return sb.toString();
	}

	/**
	 * Returns the set operation type.
	 *
	 * @return the set operation type.
	 */
	public int getOperationType() {
		return operationType;
	}

	/**
	 * Sets the set operation type.
	 *
	 */
	public void setOperationType(int setOperatorType) {
		operationType = setOperatorType;
	}

	/**
	 * WITH views are visited before union terms, so parameters are appended to listParameters in
	 * the order they appear in the generated SQL.
	 */
	public void autoparametrize(ArrayList<Object> listParameters) throws LeSelectException, LeSelectConversionException {
		for (int i = 0; i < this.getWithViewsCount(); i++) {
			this.getTempView(i).autoparametrize(listParameters);
		}
		for (int i = 0; i < this.getUnionTermsCount(); i++) {
			this.getUnionTerm(i).autoparametrize(listParameters);
		}
	}

	/**
	 * Search for a named table in the local scope
	 *
	 * @param name
	 *            table/view name
	 * @return the list of corresponding views
	 */
	public List<ParsedQuery> searchTempViews(String name) {
		int count = getWithViewsCount();
		List<ParsedQuery> views = new ArrayList<ParsedQuery>();
		for (int i = 0; i < count; i++) {
			if (getTempView(i).getName().equals(name)) {
				views.add(getTempView(i));
			}
		}
		// Local names shadow ancestors: the parent chain is searched only when no view of this
		// query has the name. Duplicate local names are all returned.
		if (views.isEmpty() && parent != null) {
			views = parent.searchTempViews(name);
		}
		return views;
	}

	/**
	 * Sets parent query
	 *
	 * @param parent
	 *            parent query
	 */
	public void setParent(ParsedQuery parent) {
		this.parent = parent;
	}

	/**
	 * Sets hints
	 *
	 * @param hints
	 *            query hints
	 */
	public void setHints(Hints hints) {
		this.hints = hints;
	}

	/**
	 * Gets hints
	 *
	 * @return query hints
	 */
	public Hints getHints() {
		return hints;
	}

	/**
	 * Returns the bookmark associated to this parsed query
	 */
	public Bookmark getBookmark() {
		// This throws when no union term has been added.
		return unionTerms.get(0).getBookmark();
	}
}
