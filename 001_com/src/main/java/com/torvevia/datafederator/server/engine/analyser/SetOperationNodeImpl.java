/*
 * Represents a set operation (UNION, INTERSECT or EXCEPT, each ALL or DISTINCT) over an ordered
 * list of query-node terms. The table, non-deterministic-function, close and view-count methods
 * walk the terms in order and combine their answers. Metadata is built on first request from the
 * first term's columns, widened for DECIMAL and STRING columns across the later terms, then kept
 * in a field. setMetadata lets a duplicate share that result. Several methods cast terms to
 * AnalysedTermImpl, so they need terms of that class.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;

public class SetOperationNodeImpl
implements SetOperationNode
{
	private String alias;

	/**
	 * getOperationString matches this against the operation constants; any other code is printed
	 * as its decimal text.
	 */
	private int operationType;

	/**
	 * Raw list; getTerm casts each element to QueryNode.
	 */
	private ArrayList terms; // List of Term objects

	private boolean isCached = false;
	
	private QueryNodeMetadata metadata = null;

	public SetOperationNodeImpl(int operationType)
	{
		this.operationType = operationType;
		terms = new ArrayList();
	}

	public void addTerm(QueryNode term)
	{
		terms.add(term);
	}

	/**
	 * Sums the view counts the terms report, so zero terms give 0.
	 */
	public int getNumberOfViews(){
		int noViews = 0;
		for (int i= 0; i< getTermsCount(); i++){
			noViews += ((AnalysedTermImpl)getTerm(i)).getNumberOfViews();
		}
		return noViews;
	}

	@Override
	public QueryNode duplicate(QueryContext context)
	{
		// Each term is duplicated through its own duplicate method with the same context. The
		// metadata is then fetched from this node, which computes and caches it here first, and is
		// handed over by reference. Both nodes then share one QueryNodeMetadata object, so a
		// setter on one changes the other.
		SetOperationNodeImpl newObj = new SetOperationNodeImpl(operationType);
		newObj.setAlias(alias);
		for (int i = 0; i < terms.size(); i++)
		{
			AnalysedTermImpl newTerm = (AnalysedTermImpl) ((AnalysedTermImpl)getTerm(i)).duplicate(context);
			newObj.addTerm(newTerm);
		}
		newObj.setMetadata(getMetaData());
		return newObj;
	}

	@Override
	public void addTables(ArrayList tables) {
		for (int i = 0; i < getTermsCount(); i++) {
			getTerm(i).addTables(tables);
		}
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public int getOperationType() {
		return operationType;
	}

	@Override
	public QueryNode getTerm(int index)
	{
		return (QueryNode) terms.get(index);
	}

	@Override
	public void setTerm(int inTermIndex, QueryNode theQueryNode)
	{
		terms.set(inTermIndex,theQueryNode);
	}

	@Override
	public int getTermsCount() {
		return terms.size();
	}

	/**
	 * @return the query node type of a set operation
	 */
	@Override
	public int getType() {
		return QueryNode.SET;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public boolean containsNonDeterministicFunctions()
	{
		// The loop returns true at the first term that reports such functions, and zero terms give
		// false.
		for (int i = 0; i < getTermsCount(); i++)
			if (getTerm(i).containsNonDeterministicFunctions())
				return true;
		return false;
	}

	@Override
	public void close()
	{
		for (int i = 0; i < terms.size(); i++)
			getTerm(i).close();
	}

	/**
	 * Returns the SQL text of a set operation type
	 *
	 * @param    operationType       an int
	 *
	 * @return   a String
	 *
	 */
	public static String getOperationString(int operationType) {
		switch (operationType) {
			case UNION_ALL:
				return "UNION ALL";
			case UNION_DISTINCT:
				return "UNION DISTINCT";
			case INTERSECT_ALL:
				return "INTERSECT ALL";
			case INTERSECT_DISTINCT:
				return "INTERSECT DISTINCT";
			case EXCEPT_ALL:
				return "EXCEPT ALL";
			case EXCEPT_DISTINCT:
				return "EXCEPT DISTINCT";
			default:
				return operationType + "";
		}
	}

	@Override
	public String toIndentedString(String prefix) {
		StringBuffer sb = new StringBuffer();
		// For example, UNION ALL over two terms with alias U and prefix "" prints "(UNION ALL",
		// then each term indented two more spaces on its own line, then ") AS U".
		sb.append(prefix + "(");
		sb.append(getOperationString(operationType));
		for (int i = 0; i < terms.size(); i++) {
			sb.append("\n");
			QueryNode node = (QueryNode) terms.get(i);
			sb.append(node.toIndentedString(prefix + "  "));
			}
		sb.append("\n");
		sb.append(prefix + ")");
		if (alias != null) {
			sb.append(" AS " + alias);
		}
		sb.append("\n");
		return sb.toString();
	}

	@Override
	public String toString() {
		return toIndentedString("");
	}

	@Override
	public boolean isCached() {
		return isCached;
	}

	@Override
	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}

	@Override
	public QueryNodeMetadata getMetaData()
	{	
		// Once built, the cached metadata is not rebuilt when addTerm or setTerm later changes the
		// terms.
		if(metadata != null) {
			return metadata;
		}
		// This needs at least one term; an empty list throws IndexOutOfBoundsException here.
		AnalysedTermImpl firstUnionTerm = (AnalysedTermImpl)terms.get(0); 
		QueryNodeMetadata qmd = firstUnionTerm.getMetaData();

		// create a local objet of QueryNodeMetadata which has the same columns signature than the first union term
		int nbOfColumns = firstUnionTerm.getMetaData().getColumnCount();

		metadata = new QueryNodeMetadataImpl(nbOfColumns);

		for (int i = 0; i < nbOfColumns; i++)
		{
			// The columns are copied so that widening sizes below does not alter the first term's
			// own metadata.
			ColumnMetaData column = new ColumnMetaData(qmd.getColumnName(i), qmd.getColumnType(i), qmd.getColumnSize(i)
					, qmd.getColumnScale(i), qmd.getColumnInputStatus(i));
			column.setAlias(qmd.getColumnTableAlias(i));
			column.setTable(qmd.getColumnTable(i));
			column.setTableFrom(qmd.getColumnTableFrom(i));
			metadata.setColumnMetaData(column, i);
		}

		// now browse all the columns of all union terms to search for the biggest decimal and string sizes
		int[] maxSize = new int[nbOfColumns];
		int[] maxScale = new int[nbOfColumns];

		for (int i = 0; i < nbOfColumns; i++)
		{
			maxSize[i] = metadata.getColumnSize(i);
			maxScale[i] = metadata.getColumnScale(i);
		}

		// The running maxima start from the first term's size and scale, so only the later terms
		// are compared.
		for (int i = 1; i < terms.size(); i++) // i = 1 because we have already done it for the first term
		{
			AnalysedTermImpl currentTerm = (AnalysedTermImpl)terms.get(i);

			int currentSize;
			int currentScale;
			for (int j = 0; j < nbOfColumns; j++)
			{
				// type 10: decimal
				if (currentTerm.getMetaData().getColumnType(j) == WrapperTypes.DECIMAL)
				{
					// Precision and scale are both computed from the running maxima as they were
					// before this term. That is why both values are computed before either is
					// stored: overwriting maxSize first would skew the scale.
					currentSize = LSJdbcHelper.computeBiggestDecimalPrecision(maxSize[j], maxScale[j], currentTerm.getMetaData().getColumnSize(j), currentTerm.getMetaData().getColumnScale(j));
					currentScale = LSJdbcHelper.computeBiggestDecimalScale(maxSize[j], maxScale[j], currentTerm.getMetaData().getColumnSize(j), currentTerm.getMetaData().getColumnScale(j));

					maxSize[j] = currentSize;
					maxScale[j] = currentScale;
				}
				else
				{
					// type 4: string; two different strings can have the same type, we need to keep the biggest string 
					if (currentTerm.getMetaData().getColumnType(j) == WrapperTypes.STRING)
					{
						// For string columns only the size can grow. For example, sizes 10, 25 and
						// 15 across the terms give 25.
						currentSize = currentTerm.getMetaData().getColumnSize(j);

						if (currentSize > maxSize[j])
						{
							maxSize[j] = currentSize;
						}
					}
				}
			}
		}


		for (int i = 0; i < nbOfColumns; i++)
		{
			// Widened values are written back only where the first term's column is DECIMAL or
			// STRING. A later term's wider type in another column is computed above but discarded.
			if (metadata.getColumnType(i) == WrapperTypes.DECIMAL)
			{
				metadata.setColumnSize(i, maxSize[i]);
				metadata.setColumnScale(i, maxScale[i]);
			}
			else
			{
				// keep the biggest string size
				if (metadata.getColumnType(i) == WrapperTypes.STRING)
				{
					metadata.setColumnSize(i, maxSize[i]);
				}
			}
		}

		return metadata;
	}

	public void setMetadata(QueryNodeMetadata metadata) {
		this.metadata = metadata;
	}
}
