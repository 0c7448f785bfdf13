/*
 * Sets each ParsedQuery's parent to the query that encloses it. linkParentChildRelation starts
 * with a null parent. link(ParsedQuery, ParsedQuery) records the parent, then descends into WITH
 * views and union terms with the child as the new parent. The ParsedSQL and Node overloads set no
 * parents themselves: they search the select, FROM, WHERE, GROUP BY, HAVING and ON expressions for
 * nested queries and link them to the parent they were given. No state is kept between calls.
 */
package com.torvevia.datafederator.server.engine.parsers.dml;

import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.ParsedQuery;
import com.torvevia.datafederator.server.engine.analyser.ParsedSQL;

import java.util.List;

public class ParsedQueryLinker {

	public ParsedQueryLinker() {
	}

	private void link(ParsedQuery parent, ParsedQuery child) {
		child.setParent(parent);
		List viewList = child.getWithViewList();
		int size = viewList.size();
		for (int i = 0; i < size; i++) {
			ParsedQuery subchild = (ParsedQuery) viewList.get(i);
			// A WITH view gets the declaring query as its parent.
			link(child, subchild);
		}
		size = child.getUnionTermsCount();
		for (int i = 0; i < size; i++) {
			ParsedSQL subchild = child.getUnionTerm(i);
			// Union terms are ParsedSQL and get no parent of their own; only queries nested inside
			// them are linked, with child as their parent.
			link(child, subchild);
		}
	}

	private void link(ParsedQuery parent, ParsedSQL child) {
		// Process SELECT expressions ...
		int size = child.getSelectClauseSize();
		for (int i = 0; i < size; i++) {
			Node node = child.getSelectNode(i);
			link(parent, node);
		}
		// ... and FROM clause ...
		size = child.getFromClauseSize();
		for (int i = 0; i < size; i++) {
			Object obj = child.getFromClause(i);
			// FROM entries that are not ParsedQuery, such as PrimaryTable, cannot hold subqueries.
			if (!(obj instanceof ParsedQuery)) // disregard PrimaryTable instances
			{
				continue;
			}
			ParsedQuery subchild = (ParsedQuery) obj;
			link(parent, subchild);
		}
		// ... and WHERE clause ...
		Node whereNode = child.getWhereClause();
		// The WHERE clause may be null; the Node overload returns early on null, so an absent
		// clause is harmless.
		link(parent, whereNode);
		// ... and GROUP BY clause ...
		size = child.getGroupByClauseSize();
		for (int i = 0; i < size; i++) {
			Node node = child.getGroupByClauseExpression(i);
			link(parent, node);
		}
		// ... and HAVING clause ...
		Node havingNode = child.getHavingClause();
		link(parent, havingNode);
		// ... and ON clause
		Node onNode = child.getOnClause();
		link(parent, onNode);
	}

	private void link(ParsedQuery parent, Node child) {
		if (child == null) {
			return;
		}
		// Only the children are examined, never child.getObject(). A child whose object is a
		// ParsedQuery or ParsedSQL is linked as a subquery, and any other child is searched
		// recursively.
		int size = child.getNumberOfChildren();
		for (int i = 0; i < size; i++) {
			Node subchild = child.getChild(i);
			Object object = subchild.getObject();
			if (object instanceof ParsedQuery) {
				ParsedQuery subquery = (ParsedQuery) object;
				link(parent, subquery);
			} else if (object instanceof ParsedSQL) {
				link(parent, (ParsedSQL) object);
			} else {
				link(parent, subchild);
			}
		}
	}

	public void linkParentChildRelation(ParsedQuery query) {
		// The outermost query gets a null parent.
		link(null, query);
	}

}
