/*
 * Builds operator trees for an XML wrapper, either from a parsed SQL query or from an XML plan
 * string. A parsed query becomes a projection over an optional equality predicate, which sits over
 * a single table scan whose kind depends on the access protocol. A plan string is parsed to DOM
 * and walked recursively into projection, scan, sjoin and sloj operators. During that walk it
 * collects table names, per-table bound variables and links from foreign-key tables to primary-key
 * tables, then spreads bindings across equal variables; the parameterised variant also fills "?"
 * markers from the parameter set. semanticAnalysis then stores a scan factory in sfactory and
 * rewrites join, outer-join and scan nodes into structural scans built by that factory, so it must
 * run before any scan node is created.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.BoundVariable;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.FileID;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSParameter;
import com.torvevia.datafederator.wrappers.XML.Engine.Exception.EngineException;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.PlanGenerator;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SJoinOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SLojOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Parser.SQLOpParseLeaf;
import com.torvevia.datafederator.wrappers.XML.Engine.Parser.SQLOpParseTree;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.IntValueStore;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The manager and metadata are kept for the instance's lifetime, while sfactory is reassigned by
 * each plan-string call that yields a root, so the scans of a call are built by the factory made
 * in that same call.
 */
public class PlanGeneratorImpl implements PlanGenerator {

	/**
	 * Element and attribute names of the plan XML; getJoinTables and getPkFkLinks below write the
	 * same names as string literals instead of using these constants.
	 */
	public static final String PLANELEMENT = "plan";
	public static final String SJOINELEMENT = "sjoin";
	public static final String SCANELEMENT = "scan";
	public static final String SLOJELEMENT = "sloj";
	public static final String PROJECTELEMENT = "project";
	public static final String SCANTABLEATTRIBUTE = "table";
	public static final String SCANBINDINGSATTRIBUTE = "bindings";
	public static final String PROJECTCOLUMNSATTRIBUTE = "columns";
	public static final String PROJECTCOLUMNSSEPARATOR = ":";

	/**
	 * Its protocol string decides which scan operator getScanOpTree builds, and it is handed to
	 * every SScanFactory created in semanticAnalysis.
	 */
	private DataAccessManager dam;
	/**
	 * Metadata consulted for table and column paths, key and foreign-key flags, bound columns,
	 * file ID columns and web service parameter details.
	 */
	private XMLMetaData xmm;
	//scan node factory for the WS XPLAN operators
	SScanFactory sfactory;
	
	/**
	 * Only stores the two references; sfactory stays unset until a plan string is analysed, and
	 * the parse-tree path of getOpTree never sets it.
	 */
	public PlanGeneratorImpl(DataAccessManager pdam, XMLMetaData xmm)
			throws EngineException {
		dam = pdam;
		this.xmm = xmm;
	}

	/*
	 * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.PlanGenerator#getOpTree(com.torvevia.datafederator.wrappers.XML.Engine.Parser.SQLOpParseTree)
	 */
	@Override
	public SQLOpTree getOpTree(SQLOpParseTree parseTree) throws XMLException {
		// Only a "query" node is handled; any other parse tree type yields null rather than an
		// exception.
		if (parseTree.getType().equals("query")) {
			return getQueryOpTree(parseTree);
		}
		return null;
	}

	/**
	 * Children are read by position: select first, from second and an optional where third, giving
	 * projection over predicate over scan.
	 */
	private SQLOpTree getQueryOpTree(SQLOpParseTree queryParseTree)
			throws XMLException {
		List children;
		SQLOpParseTree selectPT, fromPT, wherePT;
		children = queryParseTree.getChildren();

		// Without at least a select and a from child there is nothing to scan, so no tree is
		// built.
		if (children == null || children.size() <= 1) {
			return null;
		}

		// get scan(s) operators
		fromPT = (SQLOpParseTree) children.get(1);
		// The from tree is built before the select tree, so a protocol with no scan operator
		// leaves a null child to be attached later.
		SQLOpTree fromOpTree = getFromOpTree(fromPT);

		// get projection operator
		selectPT = (SQLOpParseTree) children.get(0);
		// The from parse tree is passed along with the select clause, and the projection becomes
		// the root returned to the caller.
		SQLOpTree selOpTree = getSelectOpTree(selectPT, fromPT);

		// get predicate opetator if needed
		if (children.size() > 2) {
			// A third child is the where clause; its predicate is placed between projection and
			// scan so filtering happens on scanned rows.
			wherePT = (SQLOpParseTree) children.get(2);
			SQLOpTree predOpTree = getPredicateOpTree(wherePT);
			predOpTree.addChild(fromOpTree);
			selOpTree.addChild(predOpTree);
		} else {
			// With no where clause the projection reads the scan directly.
			selOpTree.addChild(fromOpTree);
		}

		return selOpTree;
	}

	/**
	 * Each where child holds a comparison whose first child is a subtree wrapping the left leaf
	 * and whose second child is the right leaf; for two such children, two conditions are added to
	 * one predicate node.
	 */
	private SQLOpTree getPredicateOpTree(SQLOpParseTree whereParseTree) {
		List exprList = whereParseTree.getChildren();
		if (exprList != null) {
			PredicateOpTreeImpl predicateOp = new PredicateOpTreeImpl();
			for (int i = 0; i < exprList.size(); i++) {
				SQLOpParseTree whereTemp = (SQLOpParseTree) exprList.get(i);
				SQLOpParseTree left = (SQLOpParseTree) whereTemp.getChildren()
						.get(0);
				SQLOpParseLeaf leftLeaf = (SQLOpParseLeaf) left.getChildren()
						.get(0);
				SQLOpParseLeaf rightLeaf = (SQLOpParseLeaf) whereTemp
						.getChildren().get(1);
				// Every condition is recorded with the "=" operator, whatever comparison the parse
				// tree held.
				predicateOp.addCondition(leftLeaf.getValue(), "=", rightLeaf
						.getValue());
			}

			return predicateOp;
		}
		// A where node without a children list gives null, which the caller then dereferences.
		return null;
	}

	/**
	 * Only the first FROM expression is read, and a scan is produced only when that expression has
	 * exactly one variable.
	 */
	private SQLOpTree getFromOpTree(SQLOpParseTree fromParseTree)
			throws XMLException {
		// support only one table scan
		SQLOpParseTree expr = (SQLOpParseTree) fromParseTree.getChildren().get(
				0);
		List vars = expr.getChildren();
		// A null list or a list of two or more variables falls to the else branch and yields null,
		// and an empty list reaches the final null.
		if (vars != null && vars.size() <= 1) {
			if (vars.size() == 1) {
				return getScanOpTree((SQLOpParseTree) vars.get(0));
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * The table name is the first leaf of the variable; protocol "ws" builds a web service scan
	 * with metadata and manager, "test" builds a bare scan, and any other protocol yields null.
	 */
	private ScanOpTree getScanOpTree(SQLOpParseTree pt) throws XMLException {
		ScanOpTree scanOp;
		SQLOpParseLeaf tableLeaf = (SQLOpParseLeaf) pt.getChildren().get(0);
		if (dam.getProtocol().equals("ws")) {
			scanOp = new WSScanOpTreeImpl(tableLeaf.getValue(), xmm, dam);
		} else if (dam.getProtocol().equals("test")) {
			scanOp = new ScanOpTreeImpl(tableLeaf.getValue());
		} else {
			scanOp = null;
		}
		return scanOp;
	}

	/**
	 * Each selected variable with two leaves is read as table then column, and one with one leaf
	 * as a bare column; other leaf counts are skipped.
	 */
	private SQLOpTree getSelectOpTree(SQLOpParseTree selectParseTree,
			SQLOpParseTree fromParseTree) {

		SQLOpParseTree expr = (SQLOpParseTree) selectParseTree.getChildren()
				.get(0);
		List vars = expr.getChildren();
		if (vars != null) {
			ProjectionOpTreeImpl pot = new ProjectionOpTreeImpl();
			for (int i = 0; i < vars.size(); i++) {
				SQLOpParseTree var = (SQLOpParseTree) vars.get(i);
				if (var.getChildren() != null) {
					if (var.getChildren().size() == 2) {
						SQLOpParseLeaf tableLeaf = (SQLOpParseLeaf) var
								.getChildren().get(0);
						SQLOpParseLeaf colLeaf = (SQLOpParseLeaf) var
								.getChildren().get(1);
						// addVariable takes the column first and the table second, the reverse of
						// the leaf order.
						pot.addVariable(colLeaf.getValue(), tableLeaf
								.getValue());
					}
					if (var.getChildren().size() == 1) {
						SQLOpParseLeaf colLeaf = (SQLOpParseLeaf) var
								.getChildren().get(0);
						pot.addVariable(colLeaf.getValue());

					}
				}
			}
			return pot;
		} else {
			// A select expression without children gives no projection.
			return null;
		}
	}

	/*
	 * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.PlanGenerator#getOpTree(java.lang.String)
	 */
	@Override
	public SQLOpTree getOpTree(String plan) throws XMLException {
		//list of table involved on this plan
		List<String> tableNames = new LinkedList<String>();

		// Linked order keeps tables in the order their scan nodes appear, which later steps rely
		// on when they take the first table with bindings.
		Map<String, BoundVariable[]> bindingsByTable = new LinkedHashMap<String, BoundVariable[]>();

		// Keys are foreign-key tables and values the primary-key tables they reference, filled by
		// getPkFkLinks while join nodes are analysed.
		Map<String, String> pkFkLinks = new LinkedHashMap<String, String>();
		
		// getJoinTables adds at most one name, the table of the first scan under the first sloj
		// that has an sjoin child.
		Set<String> joinTables = new HashSet<String>();
		
		// Generate the SQLOpTree
		SQLOpTree root = syntacticAnalysis(plan, tableNames, bindingsByTable, pkFkLinks, joinTables);
		
		// A null root means the plan element had no element child producing an operator.
		if (null == root) {
			throw XMLExceptionFactory.errorInvalidPlanQuery(plan);
		}
		// Bound values are used as written in the plan, so "?" markers are passed on unchanged.
		return semanticAnalysis(root, tableNames, bindingsByTable, pkFkLinks, joinTables);
	}

	/*
	 * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.PlanGenerator#getOpTree(java.lang.String, com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet)
	 */
	@Override
	public SQLOpTree getOpTree(String plan, WrapperQueryParameterSet parameterSet)
			throws XMLException {

		// List of all tables used in the plan
		List<String> tableNames = new LinkedList<String>();

		// Initialize the bindings
		Map<String, BoundVariable[]> bindingsByTable = new LinkedHashMap<String, BoundVariable[]>();

		// This map contains the primary key / foreign key links found out in the plan
		Map<String, String> pkFkLinks = new LinkedHashMap<String, String>();

		// this set contains the names of the tables that are scanned by the optional queries
		Set<String> joinTables = new HashSet<String>();
		
		// Generate the expression tree, based in the plan
		SQLOpTree root = syntacticAnalysis(plan, tableNames, bindingsByTable, pkFkLinks, joinTables);

		// Same rejection as the unparameterised variant, before any parameter is read.
		if (null == root) {
			throw XMLExceptionFactory.errorInvalidPlanQuery(plan);
		}
		
		// compute the bindings and fill the bound variable with values that came from the prepare execute API
		int count = 0;
		// Remembers the value given to each variable name, so a name that appears again in a later
		// table reuses its parameter instead of taking a new one.
		Map<String, String> treated = new HashMap<String, String>();
		// Tables are visited in scan order because bindingsByTable is a LinkedHashMap.
		for (Iterator<String> it = bindingsByTable.keySet().iterator(); it
				.hasNext();) {
			// The parameter counter restarts for each table: with two new "?" names in table A and
			// one in table B, A takes parameters 1 and 2 and B takes parameter 1.
			count = 0;
			String tableName = it.next();
			BoundVariable bvl[] = bindingsByTable
					.get(tableName);

			for (int i = 0; i < bvl.length; i++) {
				// Only variables whose trimmed value is "?" are filled; literal values from the
				// plan stay as they are.
				if (valueNotSet(bvl[i].getValue())) {
					try {
						// A name already seen takes its stored value and does not advance the
						// counter.
						String value = treated.get(bvl[i].getName());
						// Once count reaches the number of parameters, a new name keeps a null
						// value, which is then set on the variable.
						if ((value == null)
								&& (count < parameterSet.size())) {
							count++;
							// Pre-incrementing makes the first lookup use index 1, the JDBC-style
							// numbering of parameter sets.
							value = parameterSet.stringValue(count);
							treated.put(bvl[i].getName(), value);
						}
						bvl[i].setValue(value);
					} catch (SQLException e) {
						throw XMLExceptionFactory
								.getParameterValueSQLException(e
										.getLocalizedMessage());
					}
				}
			}
		}
		
		//give the tables without bindings the values of the first
		//non-empty bindings, for the columns that are bound in them
		
		BoundVariable[] tmpbvl = null;
		// Picks, in scan order, the first table whose bindings array is non-empty, as the source
		// of values for tables without bindings.
		for (Iterator<String> it = bindingsByTable.keySet().iterator(); it.hasNext();) {
			tmpbvl = bindingsByTable.get(it.next());
			if (tmpbvl != null && tmpbvl.length > 0)
				break;
			// Cleared on each pass that finds an empty array, so it stays null if no table has
			// bindings.
			tmpbvl = null;
		}

		// When no table has bindings there is nothing to copy and the map is left as computed.
		if (tmpbvl != null) {
			// New entries are gathered separately and merged after the loop.
			Map<String, BoundVariable[]> newBindingsByTable = new HashMap<String, BoundVariable[]>();
			for (int i = 0; i < tableNames.size(); i++) {
				String tableName = tableNames.get(i);
				// Tables that already have bindings keep them; only tables with no entry or an
				// empty array receive copies.
				if (!hasBindings(tableName, bindingsByTable)) {
					List<BoundVariable> bvl = new LinkedList<BoundVariable>();
					for (int j = 0; j < tmpbvl.length; j++) {
						BoundVariable treatedBV = tmpbvl[j];
						// Matching is by bare column name: a source variable "T1.id" with value 5
						// gives table T2, if its id column is bound, a new variable "T2.id" with
						// value 5.
						if (xmm.isBound(tableName, getColumnName(treatedBV
								.getName()))) {
							BoundVariable tmp = new BoundVariable(tableName
									+ "." + getColumnName(treatedBV.getName()));
							tmp.setValue(treatedBV.getValue());
							bvl.add(tmp);
						}
					}
					// A table with no matching bound column still receives an empty array.
					newBindingsByTable.put(tableName, bvl
							.toArray(new BoundVariable[bvl.size()]));
				}
			}
			//add the new bindings now
			bindingsByTable.putAll(newBindingsByTable);
		}
		// End of code that computes the bindings

		return semanticAnalysis(root, tableNames, bindingsByTable, pkFkLinks, joinTables);
	}

	/**
	 * checks if in a particular table there are bindings defined
	 */
	private boolean hasBindings(String tableName,
			Map<String, BoundVariable[]> bindingsByTable) {
		// Both a missing entry and an empty array count as having no bindings.
		BoundVariable[] tmp = bindingsByTable.get(tableName);
		if (tmp != null && tmp.length > 0)
			return true;
		return false;
	}

	/**
	 * checks whether the value is the "?" placeholder
	 */
	private boolean valueNotSet(String value) {
		// Surrounding whitespace is ignored, so " ? " also counts as unset.
		return "?".equals(value.trim());
	}

	/**
	 * Parses the xplan and generates the Xplan Operator Tree
	 * @param plan
	 *            the Operator Tree plan in XML format
	 * @param tableNames
	 *            the names of tables involved in the plan. The list is filled
	 *            during the parsing of the plan
	 * @param bindingsByTable
	 *            a map containing the bindings of each table in the plan
     *  @param pkFkLinks contains all links between primary keys and foreign keys
     * 			 found in the plan
     *  @param joinTables the names of the tables used in the join section of the plan
	 */
	private SQLOpTree syntacticAnalysis(String plan, List<String> tableNames,
			Map<String, BoundVariable[]> bindingsByTable, Map<String, String> pkFkLinks,
			Set<String> joinTables) throws XMLException {
		// create the dom parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Only ParserConfigurationException is caught; errors raised by the XPlanTools helpers or
		// by analysis propagate unchanged.
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// An empty document owns the nodes built from the plan text. The order below matters:
			// join tables are found before the walk, and propagation runs after it because it
			// rewrites the bindings the walk collected from scan nodes.
			Document doc = builder.newDocument();

			// create to dom objects corresponding to the plan
			Element planElement = (Element) XPlanTools
					.createXPlanNodeFromString(builder, doc, plan);

			//get the names of the tables used in the join section of the plan
			getJoinTables(planElement, joinTables);
			
			// parse the tree and check for valid sub-trees with recursive
			// descent
			SQLOpTree root = analyseNode(planElement, tableNames,
					bindingsByTable, pkFkLinks, joinTables);

			// insert all the propagated variables according to their
			// equalities
			propagateBindings(bindingsByTable, XPlanTools
					.getAllVariableEqualities(planElement));

			// Propagation has changed only the maps; the returned tree is the one built by the
			// walk.
			return root;
		} catch (ParserConfigurationException e) {
			// Builder configuration failure is converted into a plan generation exception with the
			// parser's message.
			throw XMLExceptionFactory.xplanGenerationException(e
					.getLocalizedMessage());
		}
	}

	/**
	 * analyse one node (element) of the plan
	 */
	private SQLOpTree analyseNode(Element node, List<String> tableNames,
			Map<String, BoundVariable[]> bindingsByTable, Map<String, String> pkfkLinks, Set<String> joinTables)
			throws XMLException {

		// Stays null for element types that make no operator; such nodes then pass through the
		// operator of their first element child.
		SQLOpTree current = null;

		// The operator kind is chosen by the element type that XPlanTools reports, and any unknown
		// type is rejected.
		switch (XPlanTools.getNodeType(node)) {
		case XPlanConstants.XPLAN_PROJECT_TYPE: {
			// project node
			current = new ProjectionOpTreeImpl();
			// Each column listed by the project node becomes one projected variable, in the order
			// XPlanTools returns them.
			String[] colNames = XPlanTools.getColumnsFromProjectNode(node);
			for (int i = 0; i < colNames.length; i++) {
				((ProjectionOpTreeImpl) current).addVariable(colNames[i]);
			}
			break;
		}
		// A scan records its table name and bindings in the shared collections as a side effect,
		// in document order.
		case XPlanConstants.XPLAN_SCAN_TYPE: {
			// get the name of the table from the scan node
			String tableName = XPlanTools.getTableNameFromScanNode(node);

			// A missing or blank table attribute makes the whole plan invalid.
			if (null == tableName || tableName.trim().length() == 0) {
				throw XMLExceptionFactory.errorInvalidPlanQuery(node
						.getNodeName());
			}
			// Duplicates are kept, so a table scanned twice appears twice here while its later
			// bindings replace the earlier ones in the map.
			tableNames.add(tableName);

			// add the bindings of the table to the bindings map
			bindingsByTable.put(tableName, XPlanTools
					.getBoundVariablesFromScanNode(node));

			// Built with the metadata table path and column paths and no tuple predicates;
			// normalizeSJoins later rebuilds nodes from these paths.
			current = new FakeSScanOpTreeImpl(tableName,xmm.getTablePath(tableName),xmm.getTableColumnPaths(tableName), null);
			break;
		}
		case XPlanConstants.XPLAN_JOIN_TYPE: {
			// case for SJOIN
			current = new SJoinOpTreeImpl();
			// The "//equality" search inside getPkFkLinks starts from the document root, so each
			// join node records the links of every equality in the plan, not only its own.
			getPkFkLinks(node, pkfkLinks);
			break;
		}
		// An sloj node gathers foreign-key links the same way as an sjoin node.
		case XPlanConstants.XPLAN_LOJ_TYPE: {
			// case for SLOJ
			current = new SLojOpTreeImpl();
			getPkFkLinks(node, pkfkLinks);
			break;
		}
		// Structural elements such as bindings, bound variables, project columns and equality
		// columns give no operator; their children, if any, are still analysed below.
		case XPlanConstants.XPLAN_PLAN_TYPE:
		case XPlanConstants.XPLAN_BINDINGS_TYPE:
		case XPlanConstants.XPLAN_BOUNDVARIABLE_TYPE:
		case XPlanConstants.XPLAN_PROJECT_COLUMNS_TYPE:
		case XPlanConstants.XPLAN_PROJECT_COLUMN_TYPE:
		case XPlanConstants.XPLAN_EQUALITY_COLUMN_TYPE:
			// these nodes produce no operator of their own
			break;
		// Any element type not listed above makes the plan invalid, reported with the element's
		// name.
		default: {
			throw XMLExceptionFactory.errorInvalidPlanQuery(node.getNodeName());
		}
		}

		// analyze the childs to detect recursively the valid sub-trees
		NodeList descs = node.getChildNodes();
		// Text and other non-element children such as whitespace are skipped.
		for (int i = 0; i < descs.getLength(); i++) {
			if (descs.item(i).getNodeType() == Node.ELEMENT_NODE) {
				// Recursion threads the same collections through the whole tree, so tables,
				// bindings and links are gathered from every analysed element.
				SQLOpTree child = analyseNode((Element) descs.item(i),
						tableNames, bindingsByTable, pkfkLinks, joinTables);

				// Operator nodes adopt every non-null child in document order.
				if (current != null) {
					// Children that produce nothing, such as the bindings under a scan, are not
					// added.
					if (child != null) {
						current.addChild(child);
					}
				} else {
					// the childs act like a scan or filters (relabeling, ...)
					return child;
				}
			}
		}

		// For an operator node this is the node with its children; for a pass-through node with no
		// element children it is null.
		return current;
	}

	/**
	 * Updates bindings according to equalities contained in the plan Each
	 * variable is added to all tables containing variables equivalent to it
	 */
	private void propagateBindings(Map<String, BoundVariable[]> bindingsByTable,
			Node[] variableEqualities) throws XMLException {

		// 1. generate the equivalence sets between variables
		List<Map<String, XPlanVariable>> equivSets = generateEquivalenceVariableSets(variableEqualities);

		// if there are no variable equalities in this plan then return
		if (equivSets == null) {
			// No equalities in the plan means the bindings are left exactly as collected.
			return;
		}

		// 2. for each table modify its bindings if necessary
		Map<String, List<BoundVariable>> newBoundVariables = new HashMap<String, List<BoundVariable>>();
		// New variables are collected per target table first and written back after the loop.
		for (Iterator<String> iterator = bindingsByTable.keySet().iterator(); iterator
				.hasNext();) {
			String tableName = iterator.next();
			BoundVariable[] bv = bindingsByTable.get(tableName);

			// Every bound variable is checked against every equivalence set, so a variable present
			// in two sets is propagated through both.
			for (int k = 0; k < bv.length; k++) {
				for (int j = 0; j < equivSets.size(); j++) {
					Map<String, XPlanVariable> pvs = equivSets.get(j);

					// found an equivalence set including the BoundVariable
					if (pvs.containsKey(bv[k].getName())) {
						Iterator<XPlanVariable> i = pvs.values().iterator();
						while (i.hasNext()) {
							// The set contains the variable itself, so its own table receives a
							// copy too. For A.x = B.y with A.x bound to 5, table A gets A.x=5 and
							// table B gets B.y=5.
							XPlanVariable pv = i.next();
							// create a new BoundVariable named after the
							// equivalent variable, with the old value
							BoundVariable newBV = new BoundVariable(pv.getName());
							// The value is copied when propagation runs, so in the parameterised
							// path a "?" is propagated as "?" and filled later.
							newBV.setValue(bv[k].getValue());

							// add it to all BoundVariables found in the table
							// corresponding to the propagated variable
							List<BoundVariable> newBoundVariablesByTable = newBoundVariables
									.get(pv.getTableName());
							if (newBoundVariablesByTable == null) {
								newBoundVariablesByTable = new LinkedList<BoundVariable>();
								newBoundVariables.put(pv.getTableName(),
										newBoundVariablesByTable);
							}
							newBoundVariablesByTable.add(newBV);
						}
					}
				}
			}
		}

		// add the new bindings now
		for (Iterator<String> i = newBoundVariables.keySet().iterator(); i.hasNext();) {
			// A table that received variables has its array replaced, not merged; its earlier
			// variables remain only if they belonged to some equivalence set.
			String tableName = i.next();
			bindingsByTable.put(tableName,
					newBoundVariables.get(tableName).toArray(
							new BoundVariable[newBoundVariables
									.get(tableName).size()]));
		}
	}

	/**
	 * Generates the equivalence sets between variables The equivalent sets are
	 * generated based on equality conditions between variables found in the
	 * plan. equivalence sets are stored as maps (name ->variable)
	 */
	private List<Map<String, XPlanVariable>> generateEquivalenceVariableSets(
			Node[] variableEqualities) throws XMLException {

		// Each set maps variable names to variables, so a name is stored once per set.
		List<Map<String, XPlanVariable>> equivalenceSets = new LinkedList<Map<String, XPlanVariable>>();

		// we compute the equivalence sets by iterating over all the equalities
		for (int i = 0; i < variableEqualities.length; i++) {
			// XPlanTools turns each equality node into a condition with a left and a right
			// variable.
			XPlanEqualityCondition equalityCond = XPlanTools
					.parseEqualityCondition(variableEqualities[i]);

			// search for the equivalence sets in which the current variables
			// must be added

			boolean found = false;
			// Every existing set is checked, so one equality can extend several sets. With sets
			// {a,b} and {c,d}, equality b=c adds c to the first and b to the second, and the two
			// sets are not merged.
			for (int j = 0; j < equivalenceSets.size(); j++) {

				// When the left name is present the right variable is added, and the right-name
				// test is skipped for that set.
				if (equivalenceSets.get(j).containsKey(
						equalityCond.getLeftVariable().getName())) {
					equivalenceSets.get(j).put(
							equalityCond.getRightVariable().getName(),
							equalityCond.getRightVariable());
					found = true;

					// note that we do not stop searching here in order to
					// spot all sets that match the current variables

				} else if (equivalenceSets.get(j).containsKey(
						equalityCond.getRightVariable().getName())) {
					// Reached only when the left name is absent but the right name is present.
					equivalenceSets.get(j).put(
							equalityCond.getLeftVariable().getName(),
							equalityCond.getLeftVariable());

					found = true;
				}
			}

			// not found in any of the existing sets, create a new equivalence
			// set
			if (!found) {
				// An equality touching no existing set starts a new two-member set.
				Map<String, XPlanVariable> s = new HashMap<String, XPlanVariable>();
				s.put(equalityCond.getLeftVariable().getName(), equalityCond
						.getLeftVariable());
				s.put(equalityCond.getRightVariable().getName(), equalityCond
						.getRightVariable());

				equivalenceSets.add(s);
			}
		}

		// No equalities produce null instead of an empty list, and propagateBindings tests for
		// that.
		if (equivalenceSets.size() > 0)
			return equivalenceSets;
		else
			return null;
	}

	/**
	 * gets the name of the first table scanned by a LOJ operator that contains a join
	 * @param node the plan
	 * @param tables the table names
	 */
	private void getJoinTables(Node node, Set<String> tables){

			// A new XPath object is created for each call.
			XPath xpath = XPathFactory.newInstance().newXPath();
		    // Selects sloj elements anywhere in the document that have a direct sjoin child.
		    String expression = "//sloj[sjoin]";
		    
		    try {
		    	// Only the first match in document order is used.
		    	NodeList res = (NodeList)(xpath.evaluate(expression,node,XPathConstants.NODESET));
		    	if (res.getLength() > 0 ){
			    	Element lojElement = (Element)res.item(0);
			    	// Stays null unless a scan child is found below.
			    	Element scanElement = null;
			    	
			    	//get the left most scan element
			    	expression = "scan";
			    	// Relative to the sloj element, so only its direct scan children are
			    	// considered.
			    	res = (NodeList)(xpath.evaluate(expression,lojElement,XPathConstants.NODESET));
			    	if (res.getLength()>0){
			    	    scanElement = (Element)res.item(0);
			    	    //get the table name
					    String tableName = scanElement.getAttribute("table");
					    // The table attribute of that first scan is the frontier table used by
					    // createSLOJNode.
					    tables.add(tableName);
					    // At most one name is ever added.
					    return;
			    	}
		    	}
		    } catch (XPathExpressionException e){}
	}
	
	
	/**
	 * gets the foreign key table -> primary key table links from the column equalities of the plan
	 * @param node the plan
	 * @param links the links found
	 */
	private void getPkFkLinks(Node node, Map<String, String> links){

			XPath xpath = XPathFactory.newInstance().newXPath();
		    // The leading "//" makes the search cover the whole document, whatever node is passed
		    // in.
		    String expression = "//equality";
		    
		    try {
		    	NodeList res = (NodeList)(xpath.evaluate(expression,node,XPathConstants.NODESET));
		    	// Equalities are visited in document order, so a later equality with the same
		    	// foreign-key table overwrites the earlier link.
		    	for(int i=0;i<res.getLength();i++){
		    		Element eq = (Element)res.item(i);
		    	    // Only equalities with exactly two column descendants are considered; others
		    	    // are skipped.
		    	    NodeList columns = eq.getElementsByTagName("column");
		    	    if (columns.getLength() == 2){
		    	    	Element column1 = (Element)columns.item(0);
		    	    	String tableName1 = column1.getAttribute("table");
		    	    	String qualifiedColumnName1 = column1.getAttribute("name");
		    	    	// The name attribute is expected to be qualified by the table: table
		    	    	// "ORDERS" with name "ORDERS.CUST_ID" gives "CUST_ID".
		    	    	String columnName1 = qualifiedColumnName1.substring(tableName1.length()+1);
		    	    	
		    	    	Element column2 = (Element)columns.item(1);
		    	    	String tableName2 = column2.getAttribute("table");
		    	    	String qualifiedColumnName2 = column2.getAttribute("name");
		    	    	String columnName2 = qualifiedColumnName2.substring(tableName2.length()+1);
		    	    	
		    	    	// The first column is tested first, so when both columns are foreign keys
		    	    	// only the link from the first table to the second is kept.
		    	    	if (xmm.isForeignKeyColumn(tableName1,  columnName1))
		    	            links.put(tableName1,tableName2);
		    	    	else if (xmm.isForeignKeyColumn(tableName2,  columnName2))
		    	            links.put(tableName2,tableName1);
		    	    	
		    	    }
		    	}
		    } catch (XPathExpressionException e){}
	}
	
	
	/**
	 * Takes the text after the last dot: "T.a.b" gives "b", and a name without a dot is returned
	 * whole because lastIndexOf gives -1.
	 */
	private String getColumnName(String qualifiedColumnName) {
		return qualifiedColumnName.substring(qualifiedColumnName.lastIndexOf(".") + 1);
	}
	
	/**
	 * Creates the data structures for the SScan operators after the plan has 
	 * been parsed and semantically analyzed
	 * @param root the plan parsed 
	 * @param tableNames tables used in the plan
	 * @param bindings : bindings of the root table (optional) 
	 * @param pkFkLinks : the primary key - foreign key links
	 * @param joinTables : the tables used in the join section of the plan
	 * @return the plan
	 */
	private SQLOpTree semanticAnalysis(SQLOpTree root, List tableNames,
			Map<String, BoundVariable[]> bindings, Map<String, String> pkFkLinks, Set<String> joinTables) throws XMLException {
		// create a new factory if the tables were specified in the plan,
		// otherwise
		// explore all of them

		if (tableNames.size() > 0) {
			// Only the first table scanned in the plan receives web service parameters.
			String tableName = (String) tableNames.get(0);
			// Bindings of all tables are examined, but each is matched against the first table's
			// metadata.
			if (bindings.size() > 0) {
				// Keyed by bound variable name in map order; a repeated name replaces the earlier
				// parameter.
				Map binds = new LinkedHashMap();
				for (Iterator it = bindings.keySet().iterator(); it.hasNext();) {

					// real bindins case (from the value, prepare/execute API)
					BoundVariable newBindings[] = bindings.get(it.next());
					for (int i = 0; i < newBindings.length; i++) {
						// Matching uses the bare column name, so a binding "T2.id" becomes a
						// parameter of the first table when that table's id column is bound, with
						// that table's path, type and order ID.
						String columnName = getColumnName(newBindings[i]
								.getName());
						if (xmm.isBound(tableName, columnName)) {
							WSParameter param = new WSParameter(newBindings[i]
									.getName(), tableName, xmm.getColumnPath(
									tableName, columnName), newBindings[i]
									.getValue(), xmm.getXMLType(tableName,
									columnName), xmm.getXMLName(tableName,
									columnName), xmm.getParameterOrderID(
									tableName, columnName), xmm
									.getColumnNamespace(tableName, columnName));
							binds.put(newBindings[i].getName(), param);
						}
					}
				}
				// The factory is assigned before normalizeSJoins runs, because createScanNode,
				// reached from there, registers file IDs on it and builds every structural scan;
				// without bound columns it gets null instead of an empty map.
				if (binds.size()>0)
					sfactory = new SScanFactory(dam, xmm, (String) tableNames.get(0), binds);
				else
					// no bound column in the first table
					sfactory = new SScanFactory(dam, xmm, (String) tableNames.get(0), null);
			} else {
				// no bindings at all
				sfactory = new SScanFactory(dam, xmm, (String) tableNames.get(0), null);
			}
		} else {
			// no table named in the plan
			sfactory = new SScanFactory(dam, xmm, null, null);
		}
		
		//normalize plan for the special LOJs that are generated by LA.
		root = normalizeSJoins(root, pkFkLinks, joinTables);
		
		// The root may differ from the one passed in when it was itself a scan or sjoin node.
		return root;
	}

	/**
	 * Re-roots a column path ending in text() under keyPath: the last step of keyPath is replaced
	 * by an ancestor_simple_element step naming the column's parent and its element.
	 */
	private String toRightLOJPath(String leftPath, String keyPath){
		// A leading slash yields an empty first part, so "/a/b/c/text()" splits into five parts.
		String[] parts = leftPath.split("/");
		StringBuffer toAppend = new StringBuffer();
		// Paths with fewer than three parts, or not ending in text(), are returned unchanged.
		if (parts.length > 2){
			if (parts[parts.length-1].trim().equals("text()")){
			    	// For "/a/b/c/text()" the simple element is "c" and the complex element "b".
			    	String simpleElementName = parts[parts.length-2];
			    	String complexElementName = parts[parts.length-3];
			    	toAppend.append("ancestor_simple_element("+complexElementName+","+simpleElementName+")");
				    StringBuffer newPath = new StringBuffer();
				    // Rebuilds keyPath part by part: "/r/s/t" gives
				    // "/r/s/ancestor_simple_element(b,c)".
				    parts = keyPath.split("/");
				    for (int i=0; i < parts.length; i++){
				    	// The leading empty part adds nothing, and its slash is added when the
				    	// next non-empty part is written.
				    	if (parts[i].length() > 0){
				    		newPath.append("/");
				    		if (i<parts.length-1)
				    		    newPath.append(parts[i]);
				    		else
				    			newPath.append(toAppend.toString());
				    	}
				    	else if (i >0){
				    		// An empty part after the first comes from a double slash, so an extra
				    		// slash keeps it: "/r//t" becomes "/r//ancestor_simple_element(b,c)".
				    		newPath.append("/");
				    	}	
				    	
				    }
				    // The loop appends the new step only when the last part of keyPath is
				    // non-empty.
				    return newPath.toString(); 
			    }
		   }
		// Reached for paths that need no re-rooting.
		return leftPath;
	}
	
	/**
	 * Returns the first column, in map order, that is a primary key and not bound in metadata, or
	 * null when there is none.
	 */
	private String getColumnKeyName(Map allPaths, String tableName){
		 // Each table's map holds its column paths plus an entry keyed by the table name holding
		 // the table path.
		 Map tablePaths = (Map)allPaths.get(tableName);
     	 for (Iterator it = tablePaths.keySet().iterator(); it.hasNext();) {
           	    String qualifiedColumnName = (String)it.next();
           	    if (qualifiedColumnName.equals(tableName))
           	    	continue;
           	    // Drops the table name and dot: "ORD.ID" in table "ORD" gives "ID".
           	    String columnName = qualifiedColumnName.substring(tableName.length()+1); 
                 if (xmm.isPrimaryKeyColumn(tableName,  columnName) && !xmm.isBound(tableName,  columnName))
                 	   return qualifiedColumnName;
     	 }
     	 return null;
		
	}
	
	/**
	 * Normalizes a plan obtained from LA, by looking to super LOJ nodes. 
	 * @param node the plan node to normalize
	 * @param pkFkLinks the primary key - foreign key links
	 * @param joinTables the tables used in the join section of the plan
	 */
	private SQLOpTree normalizeSJoins(SQLOpTree node, Map<String, String> pkFkLinks, Set<String> joinTables) throws XMLException{
		// Node types are compared by their type strings.
		if ("PROJECTION".equals(node.getType())){
		}
		// An sloj node is rebuilt in place with new scan children, and those children then go
		// through the recursion below like any other.
		if ("SLOJ".equals(node.getType())){
			createSLOJNode((SLojOpTree)node, pkFkLinks, joinTables);
		}
		// An sjoin node is replaced by one scan over its inner table, and its subtree is not
		// visited.
		if ("SJOIN".equals(node.getType())){
			return createSJoinNode((SJoinOpTree)node, pkFkLinks);
		}
		

		// A scan is rebuilt from its table, table path, text paths and tuple predicate, so the
		// final operator comes from the current factory.
		if ("SCAN".equals(node.getType())){
			node = createScanNode(((ScanOpTree)node).getTable(), ((ScanOpTree)node).getTablePath(), ((ScanOpTree)node).getTextPaths(),((ScanOpTree)node).getTupleValuePredicate());
			return node;
		}
        
		// Other nodes have their children detached and re-added after normalisation, keeping their
		// order.
		List oldChildren = node.getChildren();
		node.clearChildren();
		for (int i=0; i<oldChildren.size(); i++){
			SQLOpTree newChild = normalizeSJoins((SQLOpTree)oldChildren.get(i), pkFkLinks, joinTables);
	         node.addChild(newChild);
		}	 

		return node;
	}
	
	
	/**
	 * Per-table data assembled in createSLOJNode: the column paths as seen from that table, the
	 * alternative-path columns per table, the foreign-key columns to test for null, and one index
	 * range per table.
	 */
	private class ScanDescriptor{
		/**
		 * Each entry is an inclusive [first, last] pair of column positions in allColumnPaths for
		 * one table.
		 */
		List<int[]> tablePathRange;
		Map<String,Map> allColumnPaths;
		Map<String, Map> orTables;
		List<String> sscanNames;
		String tableName;
		
		ScanDescriptor(String pTableName, Map pAllColumnPaths, Map pOrTables, List pSScanNames){
			tableName = pTableName;
			allColumnPaths = pAllColumnPaths;
			orTables = pOrTables;
			sscanNames = pSScanNames;
		}
	}
	
	
	/**
	 * Converts column names into positions in allColumnPaths. With keys [A.id, A.x, B.id], {B.id:
	 * [A.x, C.z]} gives {2: [1]}; an unknown key becomes -1 and unknown listed names are dropped.
	 */
	private Map<Integer,List<Integer>> getToNullIDs(Map<String,List<String>> tonullIDs, Map allColumnPaths){
		Map<Integer,List<Integer>> result = new HashMap<Integer, List<Integer>>();
		
		for (Iterator it = tonullIDs.keySet().iterator(); it.hasNext();){
			String keyName = (String)it.next();
			int keyID = getColumnID(keyName, allColumnPaths);
			List<String> coresp = tonullIDs.get(keyName);

			List<Integer> toFill = new LinkedList<Integer>();
			result.put(new Integer(keyID), toFill);
			for (int i=0; i<coresp.size(); i++){
				int id = getColumnID(coresp.get(i), allColumnPaths);
				if (id > -1){
					toFill.add(new Integer(id)); 
				}
			}
		}
		
		return result;
		
	}
	
	/**
	 * Zero-based position in key iteration order, or -1 when the name is absent.
	 */
	private int getColumnID(String columnName, Map allColumnPaths){
		int counter = -1;
		for (Iterator it = allColumnPaths.keySet().iterator(); it.hasNext();){
			counter++;
			if (((String)it.next()).equals(columnName))
				return counter;
		}
		return -1;
	}
	
	/**
	 * Builds one AND comparator with a not-null test for each column position whose name appears
	 * in ssNames; an empty name list gives an empty result.
	 */
	private List<TupleValueComparator> getSScanIDs(List<String> ssNames,Map allColumnPaths){
		List<TupleValueComparator> result = new LinkedList<TupleValueComparator>();
		if (ssNames.size()>0){
			ANDTupleComparator ac = new ANDTupleComparator();
			result.add(ac);
			int counter = 0;

			// Positions count keys in map order: with columns [A.id, A.fk, A.x] and names [A.fk]
			// the result is AND(NotNull(1)).
			for (Iterator<String> it = allColumnPaths.keySet().iterator(); it.hasNext();){
				String colName = it.next();
				for (int i=0; i<ssNames.size(); i++){
					if (colName.equals(ssNames.get(i))){
						ac.addChild(new NotNullTupleComparator(counter));
					}
				}
				// The counter advances for every column, matched or not, so it stays aligned with
				// the key order.
				counter++;
			}
		}
		return result;
	}
	
	private void createSLOJNode(SLojOpTree node, Map<String,String> pkFkLinks, Set<String> joinTables) throws XMLException{
       //get a Map for all the column paths
        //superleft -> superright
		Map allpaths = node.getAllPaths();
		String rightTablePath = null;
		//delete the children nodes
    	((SLojOpTreeImpl)node).clearChildren();
       
        // Stays empty when there are fewer than two tables, in which case no descriptors are built
        // and the node ends up with no children.
        String[] allTableNames = new String[0];
		//construct children LOJ scans, in a cascade
        if (allpaths.size() > 1){
			// The last table in map order is treated as the right table, and its path must exist
			// in metadata.
			allTableNames = (String[])allpaths.keySet().toArray(new String[allpaths.size()]);
			String rightTableName = allTableNames[allpaths.size()-1];
			Map rightPaths = (Map)allpaths.get(rightTableName);
			rightTablePath = (String)rightPaths.get(rightTableName);
			if (rightTablePath == null)
				throw XMLExceptionFactory.internalError(" The path of the  table '" + rightTableName + "' is missing from metadata");
        }
        
        //look for null tables
        List<String> afterFronteerTables = new LinkedList<String>();
        List<String> beforeFronteerTables = new LinkedList<String>();
        // Maps a key column name to the column names that are made nullable together with it.
        Map<String,List<String>> toMakeNullIDs = new HashMap<String,List<String>>();
        // Only plans whose join section was found by getJoinTables produce nullable groups.
        if (joinTables.size() > 0){
			// The frontier table itself counts as before the frontier, because the flag is set
			// only after it is classified.
			String fronteerTableName= joinTables.iterator().next();
			
			boolean afterFronteer = false;
			for (int i=0; i<allTableNames.length; i++){
				// Each table after the frontier is paired with every earlier after-frontier table:
				// with order [A, F, B, C] and frontier F, C is paired with B, and the columns of
				// both are listed under the key columns of B and C.
				if (afterFronteer){
					for (int j=0; j<afterFronteerTables.size(); j++){
						String tempTable = afterFronteerTables.get(j);
						String tempTableColumnKeyName = getColumnKeyName(allpaths, tempTable);
						String keyColumnName = getColumnKeyName(allpaths, allTableNames[i]);
						
						List toAddTo = new LinkedList();
						Map<String, String> toNullPaths = (Map)allpaths.get(tempTable);
						for (Iterator it = toNullPaths.keySet().iterator(); it.hasNext();){
			                 String columnName =(String)it.next();
			                 // The entry named after the table holds the table path, not a column,
			                 // so it is skipped.
			                 if (!columnName.equals(tempTable))
			                	 toAddTo.add(columnName);
						}

						toNullPaths = (Map)allpaths.get(allTableNames[i]);
						for (Iterator it = toNullPaths.keySet().iterator(); it.hasNext();){
			                 String columnName =(String)it.next();
			                 if (!columnName.equals(allTableNames[i]))
			                	  toAddTo.add(columnName);
						}
						
						// When both keys are new they share the same list object, so later
						// additions under either key appear under both.
						if (toMakeNullIDs.containsKey(keyColumnName))
							toMakeNullIDs.get(keyColumnName).addAll(toAddTo);
						else
						   toMakeNullIDs.put(keyColumnName, toAddTo);
						
						if (toMakeNullIDs.containsKey(tempTableColumnKeyName))
							toMakeNullIDs.get(tempTableColumnKeyName).addAll(toAddTo);
						else
						   toMakeNullIDs.put(tempTableColumnKeyName, toAddTo);
						
					}
					afterFronteerTables.add(allTableNames[i]);
				}
				else{
				    beforeFronteerTables.add(allTableNames[i]);
				}
				
				if (allTableNames[i].equals(fronteerTableName))
					afterFronteer = true;
			}
		}
        
		// The join scan table is the first after-frontier table that no link references as a
		// primary-key table.
		String joinScanTableName = null;
        for (int i=0; i<afterFronteerTables.size(); i++){
        	if (!pkFkLinks.values().contains(afterFronteerTables.get(i))){
        		joinScanTableName = afterFronteerTables.get(i);
        		break;
        	}
        }
        List<ScanDescriptor> scanDescriptors = new LinkedList<ScanDescriptor>();
        List<int[]> tablePathRange = null;
        // One descriptor per table; each pass walks all tables, so every descriptor holds the
        // columns of every table with paths written from the point of view of table t.
        for (int t=0; t<allTableNames.length; t++){
		 Map<String, String> allColumnPaths = new LinkedHashMap<String, String>();
		 Map<String, Map> orTables = new LinkedHashMap<String, Map>();
         List<String> sscanNames = new LinkedList<String>();
         int counter = 0;
         // Once set, this stays set for the rest of the pass, so later tables in the same pass
         // also have their table paths converted.
         boolean isKeyComposed = false;
         int totalPathNumber = 0;
         int currentTablePathNumber = 0;
         tablePathRange = new LinkedList<int[]>();
         for (Iterator<String> it = allpaths.keySet().iterator(); it.hasNext();){
        	    //need another data structure for this to computer the right paths
        	    String tableName = it.next();  	
        	    Map columnPaths = (Map)allpaths.get(tableName);
        	    currentTablePathNumber = 0;
         	    // The table-path entry is also walked here; it is counted, then removed and
         	    // uncounted after the loop.
         	    for (Iterator it2 = columnPaths.keySet().iterator(); it2.hasNext();){
             	    String key = (String)it2.next();
             	    String path = (String)columnPaths.get(key);
                    	
                  	if (path != null){
                  		// Only foreign keys of table t that reference the table it links to are
                  		// collected; they become the not-null tests of its scan.
                  		if (xmm.isForeignKeyColumn(tableName,  getColumnName(key))){
                       		String reTableName = xmm.getReferencedTableName(tableName,  getColumnName(key));
                			if (reTableName != null && reTableName.equals(pkFkLinks.get(tableName)) && tableName.equals(allTableNames[t])){
                				sscanNames.add(key);
                			}
                  		}
                  		
                  		// With links, getTablesPath gives an order with referenced tables first,
                  		// and columns of tables earlier than t in that order are re-rooted under
                  		// t's table path.
                  		if (pkFkLinks != null && pkFkLinks.size()>0){
                  		   	List<String> tPath = getTablesPath(allTableNames,pkFkLinks);
                	        	 if (tPath.contains(tableName) && tPath.contains(allTableNames[t]) && tPath.indexOf(tableName)<tPath.indexOf(allTableNames[t])){
                	        		 path = toRightLOJPath(path,(String)((Map)allpaths.get(allTableNames[t])).get(allTableNames[t]));
                	        	 }
                  		}
                  		else if (counter < t && rightTablePath != null){
                  			path = toRightLOJPath(path,(String)((Map)allpaths.get(allTableNames[t])).get(allTableNames[t]));

                  		}

                  		// A "|" after the first character marks alternative paths; the
                  		// alternatives are kept in orTables and the column position is held with
                  		// the table's own path.
                  		if (path.indexOf("|") > 0){
                  			isKeyComposed = true;
                  			Map tmp;
                  			if (!orTables.containsKey(tableName)){
                  				tmp = new LinkedHashMap();
                  				orTables.put(tableName, tmp);
                  			}
                  			else
                  				tmp = orTables.get(tableName);
                  			
                  			tmp.put(key, path);
                  			allColumnPaths.put(key,(String)columnPaths.get(tableName));
                  			totalPathNumber++;
                  			currentTablePathNumber++;
                  		}
                  		else{
                  			allColumnPaths.put(key, path);
                  			
                  			totalPathNumber++;
                  			currentTablePathNumber++;
                  		}
                  	}
                  	else{
                  		// A column with no path of its own is mapped to its table's path.
                  		allColumnPaths.put(key, (String)columnPaths.get(tableName));
                  		totalPathNumber++;
                  		currentTablePathNumber++;
                  	}
         	    }
        	    
        	    // A table path is converted only when the table links to a referenced table; the
        	    // result is written back into allpaths, so later passes and the scan creation
        	    // below see it.
        	    if (isKeyComposed){
        	        String referencedTableName = pkFkLinks.get(tableName);
        	        if (referencedTableName != null){
        	           String referencedTablePath = (String)((Map)allpaths.get(referencedTableName)).get(referencedTableName);
        		       String tablePath = (String)((Map)allpaths.get(tableName)).get(tableName); 
        		       String newTablePath = this.convertTablePath(tablePath, referencedTablePath);
        		       ((Map)allpaths.get(tableName)).put(tableName, newTablePath);
        	        }
        	    }
        	    
         	    // The table-path entry is dropped so that only column paths remain.
         	    allColumnPaths.remove(tableName);
            	
    		    counter++;

    		    // Undoes the count of the table-path entry. For a first table with the entry plus
    		    // three columns, 4 becomes 3 and the range is [0, 2]; a next table with the entry
    		    // plus two columns brings the total to 5 and gives [3, 4].
    		    totalPathNumber--;
    		    currentTablePathNumber--;
    		    tablePathRange.add(new int[]{totalPathNumber-currentTablePathNumber, totalPathNumber-1});
    		    
         }
        
         // Ranges are stored in allpaths order, one per table, matching the column order in
         // allColumnPaths.
         ScanDescriptor sd = new ScanDescriptor(allTableNames[t],allColumnPaths,orTables,sscanNames);
         sd.tablePathRange = tablePathRange;
         scanDescriptors.add(sd);
       }
        
        
        
        //delete the Scans for the tables after the NULL fronteer table, except the join scan table
        List<ScanDescriptor> toRemove = new LinkedList<ScanDescriptor>();
        List<String> newFKs = new LinkedList<String>();
        ScanDescriptor lowerSD = null;
        List<Integer> pathRangesToRemove = new LinkedList<Integer>();
          
        int counter = 0;
        // Without a join scan table all descriptors are kept and no ranges are merged.
        if (joinScanTableName != null){
			for (Iterator<ScanDescriptor> it = scanDescriptors.iterator(); it.hasNext();){
				ScanDescriptor sd = it.next();
				 // After-frontier tables form the tail of the table order, and descriptor
				 // positions match table positions, so the recorded indexes are trailing and
				 // ascending.
				 if (afterFronteerTables.contains(sd.tableName)){
					 if (sd.tableName.equals(joinScanTableName)){
						 lowerSD = sd;
						 pathRangesToRemove.add(new Integer(counter));
					 } 
					 else{
						 // Dropped descriptors hand their foreign-key null tests to the join scan
						 // descriptor.
						 toRemove.add(sd);
						 newFKs.addAll(sd.sscanNames);
						 pathRangesToRemove.add(new Integer(counter));
					 }
				 }
				 counter++;
			}
			
			for (Iterator<ScanDescriptor> it = scanDescriptors.iterator(); it.hasNext();){
				ScanDescriptor sd = it.next();
				 // In every descriptor the ranges of the after-frontier tables collapse into one
				 // range from the first one's start to the last one's end.
				 if (pathRangesToRemove.size() > 0){
					 int inferiorPathLimit = sd.tablePathRange.get(pathRangesToRemove.get(0).intValue())[0];
					 int superiorPathLimit = sd.tablePathRange.get(pathRangesToRemove.get(pathRangesToRemove.size()-1).intValue())[1];
					 // Removal runs from the highest index down, so earlier removals do not shift
					 // the positions still to remove.
					 for (int i=pathRangesToRemove.size()-1; i>-1; i--){
						 sd.tablePathRange.remove(pathRangesToRemove.get(i).intValue());
					 }
					 // Appending at the end keeps the merged range in place, since the removed
					 // ranges were the trailing ones: [[0,2],[3,4],[5,7],[8,9]] with indexes 2 and
					 // 3 becomes [[0,2],[3,4],[5,9]].
					 sd.tablePathRange.add(new int[]{inferiorPathLimit, superiorPathLimit});
				 }
			}
			
			if (lowerSD != null)
			   lowerSD.sscanNames.addAll(newFKs);			
		}
        
		// A no-op when nothing was marked for removal.
		scanDescriptors.removeAll(toRemove);
		
		//order Scans if necessary
		orderScanDescriptors(scanDescriptors,pkFkLinks);
		
		//create a scan node for each descriptor
		for (int sd=0; sd<scanDescriptors.size(); sd++){
			   // Descriptors are in their final order here, with referenced tables moved ahead by
			   // orderScanDescriptors.
			   String tableName = (scanDescriptors.get(sd)).tableName;
			   Map columnPaths = (Map)allpaths.get(tableName);
		       // The table path is removed from the shared allpaths map as it is read.
		       String tablePath = (String)columnPaths.remove(tableName);
		       SQLOpTree snode=null;
		       Map<Integer,List<Integer>> toAdd = null;
		       List<String> ssNames = new LinkedList<String>();
		       // Each scan also checks the foreign keys of all earlier descriptors: with [B.fk]
		       // for scan 0 and [C.fk] for scan 1, scan 1 tests both, at positions found in its
		       // own column map.
		       for (int i = 0; i<=sd; i++){
		    	   ssNames.addAll(scanDescriptors.get(i).sscanNames);
		       }

		       // When the scanned table has alternative-path columns, the "|" strings replace the
		       // table paths held for them; replacing existing keys keeps the map order, so the
		       // positions stay valid.
		       if (scanDescriptors.get(sd).orTables.containsKey(tableName)){
					scanDescriptors.get(sd).allColumnPaths.putAll(scanDescriptors.get(sd).orTables.get(tableName));
					// Nullable groups are turned into positions in this scan's own column map.
					toAdd = getToNullIDs(toMakeNullIDs,scanDescriptors.get(sd).allColumnPaths);
					snode = new FakeSScanOpTreeImpl(tableName, tablePath, scanDescriptors.get(sd).allColumnPaths,getSScanIDs(ssNames,scanDescriptors.get(sd).allColumnPaths)); 
		       }
		       else{
				   toAdd = getToNullIDs(toMakeNullIDs,scanDescriptors.get(sd).allColumnPaths);
			       //create a scan with all the column paths in the table
				   snode = new FakeSScanOpTreeImpl(tableName, tablePath, scanDescriptors.get(sd).allColumnPaths,getSScanIDs(ssNames,scanDescriptors.get(sd).allColumnPaths)); 
			   }
			   
			   ((SLojOpTreeImpl)node).addNullableIDs(sd,toAdd);
		       // Children are added in descriptor order, and the nullable IDs and path ranges are
		       // recorded under the same index.
		       node.addChild(snode);
		       
		       ((SLojOpTreeImpl)node).addChildPathRange(scanDescriptors.get(sd).tablePathRange);
		       
		 }
    } 
	
	/**
	 * Moves a table path beneath the parent of the referenced table's path: "/root/orders/order"
	 * with "/root/customers/customer" gives "/root/customers//orders/order".
	 */
	private String convertTablePath(String tablePath, String referencedTablePath){
		String[] xmlTableNames = tablePath.split("/");
		// Paths with fewer than three parts are returned unchanged.
		if (xmlTableNames.length > 2){
			return referencedTablePath.substring(0, referencedTablePath.lastIndexOf("/"))+"//"+xmlTableNames[xmlTableNames.length-2]+
										      "/"+xmlTableNames[xmlTableNames.length-1]; 
		}
		return tablePath;
	}
 
	/**
	 * Returns a foreign-key table that no link references, the end of the link chain: links {B→A,
	 * C→B} leave {C}. HashSet order decides when several qualify.
	 */
	private String getInnerTableName(Map<String, String> pkFkLinks){
		Set<String> tableNames = new HashSet<String>();
		tableNames.addAll(pkFkLinks.keySet());
		tableNames.removeAll(pkFkLinks.values());
		for (Iterator<String> it = tableNames.iterator(); it.hasNext();)
			return it.next();
		return null;
	}
	
	/**
	 * Replaces the join with one scan over the inner table that reads the columns of all tables
	 * and compares foreign keys with the primary keys they reference.
	 */
	private SQLOpTree createSJoinNode(SJoinOpTree node, Map<String, String> pkFkLinks) throws XMLException{
		String innerTableName = getInnerTableName(pkFkLinks);
		if (innerTableName == null)
			throw XMLExceptionFactory.internalError(" The foreign key / primary key links are mallformed");
		
		String innerTablePath = null;
		
		// Maps each table to its column paths plus an entry keyed by the table name holding the
		// table path.
		Map attPathDesc = node.getAttributePaths();
		Map<String,String> allTablePaths = new LinkedHashMap<String,String>();
		// Finds the inner table's path; the inner table must be among the node's tables.
		for (Iterator it = attPathDesc.keySet().iterator(); it.hasNext();){
			   String tableName = (String)it.next();
			   Map paths = (Map)attPathDesc.get(tableName);
			   String tablePath = (String)paths.get(tableName);
			   if (tableName.equals(innerTableName))
				   innerTablePath = tablePath;
			   allTablePaths.put(tableName, tablePath);
		}
		
		if (innerTablePath == null)
			throw XMLExceptionFactory.internalError("The path of the table '" + innerTableName + "' was not found");
		
		//delete the children (scan) nodes
		((SJoinOpTreeImpl)node).clearChildren();
		
		//need to get a field containing the necessary parameters for generating 
		//the join condition
		
		Map newPaths = new LinkedHashMap();
		List<TupleValueComparator> sscanIDs = new LinkedList<TupleValueComparator>();
		
		List<List<String[]>> toCompare = new LinkedList<List<String[]>>();
		Map<String,String> toComparePaths = new LinkedHashMap<String, String>();		
		
		// Each table's path entry is removed from its map, so only columns are mapped below.
		for (Iterator it = attPathDesc.keySet().iterator(); it.hasNext();){
			   String tmpTableName = (String)it.next();
			   Map paths = (Map)attPathDesc.get(tmpTableName);
			   String tmpTablePath = (String)paths.get(tmpTableName);
			   paths.remove(tmpTableName);
			   for (Iterator it2 = paths.keySet().iterator(); it2.hasNext();){
				   String attName = (String)it2.next();
				   String attPath = (String)paths.get(attName);
				   if (attPath != null){
				       // A foreign-key column keeps its own path and, when it references the
				       // linked table, adds comparison pairs for that reference.
				       if (xmm.isForeignKeyColumn(tmpTableName,  getColumnName(attName))){
                       		String reTableName = xmm.getReferencedTableName(tmpTableName,  getColumnName(attName));
                       		int index = newPaths.size();
                       		newPaths.put(attName, attPath);
                			if (reTableName != null && reTableName.equals(pkFkLinks.get(tmpTableName))){
                				String keyPath = xmm.getPrimaryKeyPath(reTableName);
                				String primaryKeyName = reTableName+"."+xmm.getPrimaryKeyName(reTableName);
                				List<String[]> tmp = new LinkedList<String[]>();
                				if (keyPath != null){
            						// A primary key with alternative paths gets one extra column
            						// per alternative: with key path "p1|p2", FK "ORD.CUST" and
            						// key "CUST.ID" the pairs are [ORD.CUST_0, CUST.ID] and
            						// [ORD.CUST_1, CUST.ID].
            						if (keyPath.indexOf("|") > 0){
            							String[] keyPaths = keyPath.split("\\|");
            							for (int i=0; i<keyPaths.length; i++){
            								String tmpKeyName = attName+"_"+i;
            								tmp.add(new String[]{tmpKeyName,primaryKeyName});
            								toComparePaths.put(tmpKeyName, keyPaths[i]);
            								
            							}
            						}
            						else{
            							// A single key path gets one extra column named after the
            							// primary key with suffix "_1", compared with the
            							// foreign-key column itself.
            							String tmpKeyName = primaryKeyName+"_"+1;
            							tmp.add(new String[]{tmpKeyName,attName});
            							toComparePaths.put(tmpKeyName,keyPath);
            							
            						}
                				}
                				// Each reference adds one group, and the groups become OR nodes
                				// under a common AND.
                				toCompare.add(tmp);
                			}
				       }
				       else if (tmpTableName.equals(innerTableName)){
                 		   newPaths.put(attName, attPath);
				       }
				       else if (xmm.isFileID(tmpTableName, getColumnName(attName))){
                    		   newPaths.put(attName, innerTablePath);
				       }
				       else{
				    	   newPaths.put(attName, toRightLOJPath(attPath, innerTablePath));
				       }
				   }
				   else{
					   // A column without a path takes its own table's path.
					   newPaths.put(attName, tmpTablePath);
				   }
		       }
		}
			
	    SQLOpTree snode = null;
        // No comparison pairs means the scan gets an empty comparator list.
        if (toCompare.size()>0){
        	ANDTupleComparator atc = new ANDTupleComparator();
            for (Iterator<List<String[]>> it = toCompare.iterator(); it.hasNext();){
            	List<String[]> tmp = it.next();
            	ORTupleComparator tc = new ORTupleComparator();
            	atc.addChild(tc);
            	for (Iterator<String[]> it2 = tmp.iterator(); it2.hasNext();){
            		String[] str = it2.next();
            		// The extra column is appended, so its position is the map size before the
            		// put; the compared column's position comes from getPathIndex.
            		int index1 = newPaths.size();
            	    newPaths.put(str[0], toComparePaths.get(str[0]));
            		int index2 = getPathIndex(newPaths, str[1]);
            	    EqualityTupleComparator etc  = new EqualityTupleComparator(index1,index2);
            	    tc.addChild(etc);
            	}
            }
            // The single AND comparator requires every group to hold, and within a group at least
            // one equality.
            sscanIDs.add(atc);
        }
         
		// The inner table name and path head the scan, while newPaths carries columns from every
		// joined table.
		snode = createScanNode(innerTableName, innerTablePath, newPaths,sscanIDs);
        return snode;
	}
	
	/**
	 * Zero-based position of the column name in key order; when no key matches, the loop ends at
	 * size minus one and that is returned.
	 */
	private int getPathIndex(Map<String,String> paths,String columnName){
		int index =-1;
		for (Iterator<String> it = paths.keySet().iterator(); it.hasNext();){
			index++;
			
	   	 	String qualifiedColumnName = it.next();
	        if (columnName.equals(qualifiedColumnName))
	               return index;
		}
		return index;
	}
	
	/**
	 * Starts from the table order and, for each link in map order, swaps a foreign-key table
	 * placed before its primary-key table: [B, A] with B→A becomes [A, B]. Returns null when there
	 * are no links.
	 */
	private List<String> getTablesPath(String[] allTableNames, Map<String, String> pkFkLinks){
		if (pkFkLinks != null && pkFkLinks.size()>0){
			List<String> keys = new LinkedList<String>();
			for (int i=0; i<allTableNames.length; i++){
				keys.add(allTableNames[i]);
			}
			
		    for (Iterator<String> it = pkFkLinks.keySet().iterator(); it.hasNext();){
		    	String fkTable = it.next();
		    	String pkTable = pkFkLinks.get(fkTable);
		    	if (keys.contains(fkTable) && keys.contains(pkTable)){
		    		int ind1 = keys.indexOf(fkTable);
		    		int ind2 = keys.indexOf(pkTable);
		    		if (ind1<ind2){
		    			keys.set(ind1, pkTable);
		    			keys.set(ind2, fkTable);
		    		}
		    	}
		    }
		    return keys;
		}	
		return null;
	}
	
	/**
	 * Applies the same swap to the descriptor list, but keys keeps the original order, so each
	 * link's positions are looked up as they were before any swap.
	 */
	private void orderScanDescriptors(List<ScanDescriptor> scanDescriptors,Map<String, String> pkFkLinks){
		if (pkFkLinks != null && pkFkLinks.size()>0){
			List<String> keys = new LinkedList<String>();
			for (int i=0; i<scanDescriptors.size(); i++){
				keys.add((scanDescriptors.get(i)).tableName);
			}
			
		    for (Iterator<String> it = pkFkLinks.keySet().iterator(); it.hasNext();){
		    	String fkTable = it.next();
		    	String pkTable = pkFkLinks.get(fkTable);

		    	if (keys.contains(fkTable) && keys.contains(pkTable)){
		    		int ind1 = keys.indexOf(fkTable);
		    		int ind2 = keys.indexOf(pkTable);
		    		ScanDescriptor sd1 = scanDescriptors.get(ind1);
		    		ScanDescriptor sd2 = scanDescriptors.get(ind2);
		    		if (ind1<ind2){
		    			scanDescriptors.set(ind1, sd2);
		    			scanDescriptors.set(ind2, sd1);
		    		}
		    	}
		    }
		}	
	}
	
	/**
	 * Creates either a structural scan, or an OR structural scan
	 * @param tableName
	 * @param tablePath
	 * @param attPaths
	 * @param sjoinIDs is the set of booleans that need to be evaluated by the new scan node.
	 * @return the resulting scan node
	 * @throws XMLException
	 */
	private SQLOpTree createScanNode(String tableName, String tablePath, Map<String,String> attPaths, List<TupleValueComparator> sjoinIDs) throws XMLException{

		// A missing table path is reported as table not found.
		if (null == tablePath) {
			throw XMLExceptionFactory
					.errorTABLENOTFOUNDERROR(tableName);
		}

		// A missing column map is reported as table columns not found.
		if (null == attPaths) {
			throw XMLExceptionFactory
					.errorTABLECOLUMNSNOTFOUNDERROR(tableName);
		}
        
		String path = null;
		String key = null;
		// Column name to path, in the order handed to the factory.
		Map scanPaths = new LinkedHashMap();
		// Alternative paths of a primary key column; if several such columns exist, the last one
		// read wins.
		String[] orPaths = null;

		Map<String, BoundVariable> fileIDs = new LinkedHashMap<String,BoundVariable>();
		
		//list of InputListeners to be added to the new scan operator
		List<IntValueStore> stores = new LinkedList<IntValueStore>();
		
		// computes the paths of the variables stored in this table and their
		// bindings
		for (Iterator<String> it = attPaths.keySet().iterator(); it.hasNext();) {
     	    key = it.next();
     	    path = attPaths.get(key);
     	    
     	    // For "ORD.CUST_ID" the column is "CUST_ID" and the table prefix "ORD"; without a dot
     	    // the prefix is null.
     	    String columnName = key.indexOf(".")>0?key.substring(key.lastIndexOf(".") + 1):key;
     	    String tmpTableName = key.indexOf(".")>0?key.substring(0, key.lastIndexOf(".")):null;
     	    // A column without a path gets a path of its own name.
     	    if (null == path)
     	        path = "/" + columnName;
            
             // Each file ID column gets its own store, registered as an input stream listener, and
             // is read at the table path.
             if (xmm.isFileID(tableName, columnName)) {
                // add the fileID support
                IntValueStore store = new IntValueStore();
                stores.add(store);
                BoundVariable bv = new FileID(key, store);
                fileIDs.put(key, bv);
                scanPaths.put(key, tablePath);
            
            }
            else{
            	// A column with alternative paths is read at a table path, its own table's or that
            	// of its prefix table from metadata, while the alternatives of a primary key drive
            	// an OR scan.
            	if (path.indexOf("|") > 0){
	           		if (xmm.isPrimaryKeyColumn(tableName,  columnName)){
	           			orPaths = path.split("\\|");
	           		}

	           		if (tmpTableName.equals(tableName))
	           		   scanPaths.put(key, tablePath);
	           		else
	           			scanPaths.put(key,xmm.getTablePath(tmpTableName));
            	}
            	else{
            	    scanPaths.put(key, path);
            	}
            }
		}

		// Registered on the factory created by the latest semanticAnalysis call.
		if (fileIDs.size()>0)
		   sfactory.addBindings(fileIDs);
		
		if (stores.size()>0)
		   sfactory.addInputStreamListener(stores);
		
		// an 'OR' scan is needed when a primary key has alternative paths
		if (orPaths != null){
		    // An OR scan receives the primary key's alternative paths alongside the column paths.
		    return sfactory.createORStructuralScan(tableName, tablePath,
				scanPaths,orPaths,sjoinIDs);
		}
		else{
			
			// Without alternatives a plain structural scan is built with the same paths and
			// comparators.
			return sfactory.createStructuralScan(tableName, tablePath,
				scanPaths,sjoinIDs);
		}

		
	}
}
