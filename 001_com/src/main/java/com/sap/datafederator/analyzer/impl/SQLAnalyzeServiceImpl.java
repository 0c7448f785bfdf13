/*
 * Analyzes single SQL expressions: most public entries parse the text into a Node tree and collect
 * its leaf column references in breadth-first order. getMetaDataPlaceHolder turns those references
 * into column ids. getReturnType, validateExpressionDataType and analyze instead require caller
 * metadata whose columns line up one-to-one, in that same order, with the references; they stamp
 * each reference with its type and run the semantic check before reading the result type or
 * converting the tree. Parser, semantic and type-lookup failures are logged and rethrown as
 * SQLAnalyzeException with a message key.
 */
package com.sap.datafederator.analyzer.impl;

import com.torvevia.datafederator.server.engine.AggregateVariable;
import com.torvevia.datafederator.server.engine.JavaCCException;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.analyser.AnalyserParseException;
import com.torvevia.datafederator.server.engine.analyser.AnalyserSemanticException;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.parsers.dml.ParseException;
import com.torvevia.datafederator.server.engine.parsers.dml.SQLParser;
import com.torvevia.datafederator.server.engine.parsers.dml.TokenMgrError;
import com.torvevia.datafederator.server.engine.semantic.SQLCheck;
import com.torvevia.datafederator.server.engine.semantic.TypeCheck;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.UnknownLeSelectTypeException;
import com.torvevia.datafederator.server.legacycore.UnknownWrapperTypeException;
import com.sap.datafederator.analyzer.ColumnMetaData;
import com.sap.datafederator.analyzer.ExpressionMetaData;
import com.sap.datafederator.analyzer.SQLAnalyzeException;
import com.sap.datafederator.analyzer.SQLAnalyzeService;
import com.sap.datafederator.analyzer.tree.Formula;
import com.sap.datafederator.analyzer.tree.Type;
import com.sap.datafederator.service.exception.CheckedLeSelectException;
import com.sap.tracelog.TraceLog;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SQLAnalyzeServiceImpl implements SQLAnalyzeService {
  

	/**
	 * Builds metadata with one column id per column reference, in the order computeColumnList
	 * finds them. The order matters because createExpressionTree pairs metadata columns with
	 * references by index.
	 */
	public ExpressionMetaData getMetaDataPlaceHolder(String expression)
			throws SQLAnalyzeException {
		List<Node> columnList = computeColumnList(parse(expression));
		ExpressionMetaDataImpl metadata = new ExpressionMetaDataImpl();
		for (int i = 0; i < columnList.size(); i++) {
			ColumnIDImpl columnId = new ColumnIDImpl();
			
			QualifiedName qName = columnList.get(i).getVariable()
					.getQualifiedTableName();
			// An unqualified reference has no table name, so the alias stays unset and match later
			// expects a null alias.
			if (qName != null) {
				columnId.setAliasName(qName.getTable());
			}
			columnId.setColumnName(columnList.get(i).getVariable()
					.getColumnName());
			metadata.addColumn(columnId);
		}
		return metadata;
	}

	/**
	 * Parses the text as a standalone expression, not a full statement. A ParseException becomes a
	 * positioned message built from the token after the last one consumed (its kind, line, column
	 * and text) and the expected token sequences; the first four entries of that result become the
	 * message arguments.
	 */
	private Node parse(String expression) throws SQLAnalyzeException {
		Reader rd = new StringReader(expression);
		SQLParser parser = new SQLParser(rd, "");
		try {
			return parser.parseExpression();
		} catch (ParseException e) {
			TraceLog.Error(e, e.getMessage());
			Object[] ret = JavaCCException.constructExpectedMessage(
					e.currentToken.next.kind, e.currentToken.next.beginLine,
					e.currentToken.next.beginColumn, e.currentToken.next.image,
					e.expectedTokenSequences, e.tokenImage);
			throw new SQLAnalyzeException("JavaCCException", ret[0], ret[1],
					ret[2], ret[3]);
		} catch (AnalyserParseException e) {
			TraceLog.Error(e, e);
			throw new SQLAnalyzeException("DFException", new CheckedLeSelectException(e), new Object[]{e.getLocalizedMessage()});
		} catch (TokenMgrError e) {
			TraceLog.Error(e, e.getMessage());
			throw new SQLAnalyzeException("DFException", e, e.getMessage());
		}

	}

	/**
	 * Walks the tree breadth-first with a queue and returns the leaf column references in visit
	 * order, which is level by level rather than left to right. Example: for a root with children
	 * f and x, where f has child y, the queue goes [f, x], then [x, y], so the result is x then y.
	 * Leaves that are neither variables nor carry a Node or aggregate object are dropped.
	 */
	private List<Node> computeColumnList(Node root) {
		List<Node> columns = new ArrayList<Node>();
		Queue<Node> delta = new LinkedList<Node>();
		delta.add(root);
		while (!delta.isEmpty()) {
			Node currentNode = delta.poll();
			// Children are checked first, so a node with children is never collected itself, even
			// if it is a variable.
			if (currentNode.getNumberOfChildren() > 0) {
				for (int i = 0; i < currentNode.getNumberOfChildren(); i++) {
					delta.add(currentNode.getChild(i));
				}
				continue;
			}

			// node type 2: column reference
			if (currentNode.getType() == Node.VARIABLE) {
				columns.add(currentNode);
				continue;
			}

			// A childless node may carry a subtree as its object; enqueueing it lets references
			// inside that subtree be found too.
			if (currentNode.getObject() != null) {
				Object obj = currentNode.getObject();
				if (obj instanceof Node) {
					delta.add((Node) obj);
					continue;
				}
				// For an aggregate only its input node is walked.
				if (obj instanceof AggregateVariable) {
					delta
							.add((Node) ((AggregateVariable) currentNode
									.getObject()).getInputNode());
				}
			}
		}

		return columns;
	}

	/**
	 * Maps the validated tree's wrapper result type back to a LeSelect type code and looks up the
	 * matching Type. Only an unknown wrapper type is converted here; building and checking the
	 * tree already throw SQLAnalyzeException.
	 */
	public Type getReturnType(String expression, ExpressionMetaData metadata)
			throws SQLAnalyzeException {
		
		try {
		Node exprTree = createExpressionTree(expression, metadata);
		validateDataType(exprTree);
			return Type
					.get(LSJdbcHelper.wrapperTypeToLeSelectType(exprTree
							.getResultType()));
		} catch (UnknownWrapperTypeException e) {
			TraceLog.Error(e, e);
			throw new SQLAnalyzeException("DFException", new CheckedLeSelectException(e), new Object[]{e.getLocalizedMessage()});
		}
	}

	/**
	 * Reports whether the expression's computed type can be converted to targetType, which is
	 * given as a LeSelect type code like the metadata types and is translated to a wrapper type
	 * before the check.
	 */
	public boolean validateExpressionDataType(String expression,
			ExpressionMetaData metadata, int targetType)
			throws SQLAnalyzeException {
		try {
			Node exprTree = createExpressionTree(expression, metadata);
			validateDataType(exprTree);
			int expressionWrapperType = exprTree.getResultType();
			int targetWrapperType = LSJdbcHelper
					.leSelectTypeToWrapperType(targetType);
			// Both types are wrapper types here, so they are checked directly.
			return TypeCheck.isConvertable(expressionWrapperType, targetWrapperType);
		} catch (LeSelectException e) {
			TraceLog.Error(e, e);
			throw new SQLAnalyzeException("DFException", new CheckedLeSelectException(e), new Object[]{e.getLocalizedMessage()});
		} catch (IllegalArgumentException e) {
			TraceLog.Error(e, "Invalid data type:" + targetType);
			throw new SQLAnalyzeException("InvalidDataTypeException",
					new Integer(targetType));
		}
	}

	/**
	 * Binds caller metadata to the expression's references by position: the i-th metadata column
	 * must describe the i-th reference. The counts must be equal, no column may have type OTHER,
	 * and each pair must agree on alias and column name; otherwise a specific message key is
	 * thrown. Metadata must be an ExpressionMetaDataImpl because of the cast.
	 */
	private Node createExpressionTree(String expression,
			ExpressionMetaData metadata) throws SQLAnalyzeException {
		Node node = parse(expression);
		List<Node> columnList = computeColumnList(node);
		ExpressionMetaDataImpl metadataImpl = (ExpressionMetaDataImpl) metadata;
		// Example: an expression with two column references and metadata for one column throws the
		// size mismatch key with 2 and 1 as arguments.
		if (columnList.size() != metadataImpl.getColumnMetaDataList().size()) {
			TraceLog.Error("The number of columns in metadata ("
					+ metadataImpl.getColumnMetaDataList().size() + ")"
					+ " does not match the number of columns in sql expression."
					+ "(" + columnList.size()
					+ ")");
			throw new SQLAnalyzeException("MetadataSizeMismatchException",
					new Integer(columnList.size()), new Integer(metadataImpl
							.getColumnMetaDataList().size()));
		}
		for (int i = 0; i < columnList.size(); i++) {
			Node column = columnList.get(i);
			ColumnMetaData columnMetaData = metadataImpl.getColumnMetaDataList()
					.get(i);
			if (Type.get(columnMetaData.getType()) == Type.OTHER) {
				TraceLog.Error("Invalid data type:" + Type.OTHER.getName());
				throw new SQLAnalyzeException("InvalidDataTypeException", Type.OTHER.getName());
			}
			if (match(column, columnMetaData) == false) {
				TraceLog.Error("Metadata name does not match");
				throw new SQLAnalyzeException("MetadataNameMismatchException");
			}
			try {
				int type = LSJdbcHelper.leSelectTypeToWrapperType(columnMetaData
						.getType());
				
				// The wrapper type is set on both the variable and the node, so either view of the
				// reference carries the declared type.
				column.getVariable().setType(type);
				
				column.setResultType(type);
			} catch (UnknownLeSelectTypeException e) {
				TraceLog.Error(e, e);
				throw new SQLAnalyzeException("DFException", new CheckedLeSelectException(e), new Object[]{e.getLocalizedMessage()});
			}
		}

		return node;
	}

	/**
	 * Runs the semantic check over the typed tree and wraps its failures like the other
	 * parser-side errors.
	 */
	private void validateDataType(Node node) throws SQLAnalyzeException {
		try {
			SQLCheck.validateExpression(node);
		} catch (AnalyserSemanticException e) {
			TraceLog.Error(e, e);
			throw new SQLAnalyzeException("DFException", new CheckedLeSelectException(e), new Object[]{e.getLocalizedMessage()});
		}

	}

	/**
	 * The XOR rejects a pair where exactly one side is qualified. With both unqualified only
	 * column names are compared; with both qualified the alias must equal the reference's table
	 * before column names are compared. String.equals makes both comparisons exact and
	 * case-sensitive. Example: metadata t.c against reference c fails, t.c against t.c passes.
	 */
	private boolean match(Node column, ColumnMetaData metadata) {
		if (metadata.getId().getTableAlias() == null
				^ column.getVariable().getQualifiedTableName() == null)
			return false;
		if (metadata.getId().getTableAlias() == null)
			return metadata.getId().getColumnName().equals(
					column.getVariable().getColumnName());
		if (metadata
				.getId()
				.getTableAlias()
				.equals(
						column.getVariable().getQualifiedTableName().getTable()))
			return metadata.getId().getColumnName().equals(
					column.getVariable().getColumnName());
		else
			return false;
	}

	/**
	 * Same binding and validation as the other metadata methods, then the checked tree is
	 * converted into the Formula tree model.
	 */
	public Formula analyze(String expression,
			ExpressionMetaData metadata) throws SQLAnalyzeException {
		Node exprTree = createExpressionTree(expression, metadata);
		validateDataType(exprTree);
		return new ParseTreeConverter().convert(exprTree);
	}

	/**
	 * Checks convertibility between two LeSelect type codes by translating both to wrapper types;
	 * no expression is involved.
	 */
	public boolean isConvertable(int sourceType, int targetType)
			throws SQLAnalyzeException {
		try {
			return TypeCheck
					.isConvertable(LSJdbcHelper
							.leSelectTypeToWrapperType(sourceType), LSJdbcHelper
							.leSelectTypeToWrapperType(targetType));
		} catch (LeSelectException e) {
			TraceLog.Error(e, e);
			throw new SQLAnalyzeException("DFException", new CheckedLeSelectException(e), new Object[]{e.getLocalizedMessage()});
		}
	}
	
	/**
	 * Only parsing is needed; spotting an aggregate needs no metadata or typing.
	 */
	public boolean containsAggregation(String expression)
		throws SQLAnalyzeException {
		Node expr = parse(expression);
		return containsAggregation(expr);
	}
	
	/**
	 * Depth-first search that stops at the first aggregate node. Unlike computeColumnList it
	 * follows only children, not objects attached to leaves.
	 */
	private boolean containsAggregation(Node input) throws SQLAnalyzeException {
		int nodeType;
		
		nodeType = input.getType();
		switch (nodeType) {
			// node type 104: aggregate
			case Node.AGGREGATE:
				return true;
			default:
				int count = input.getNumberOfChildren();
				for (int i = 0; i< count; i++) {
					if (containsAggregation(input.getChild(i))) {
						return true;
					}
				}
				
				return false;
		}
	}

}
