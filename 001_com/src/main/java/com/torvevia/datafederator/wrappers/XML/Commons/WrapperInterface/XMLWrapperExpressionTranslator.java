/*
 * Turns column references and "=" predicates into serialized XPlan XML strings, building every
 * node in one DOM document that the constructor creates. A column reference becomes a serialized
 * variable-name node. A variable compared with a constant becomes a bound-variable node, and two
 * variables compared become an equality node. comparisonToString parses its variable arguments
 * back into nodes of the same document before combining them, and logicalToString wraps the
 * non-blank results of an AND in a bindings element.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.WrapperInterface;

import com.torvevia.datafederator.spi.wrapper.SQLDialect;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionMetaData;
import com.torvevia.datafederator.wrappers.Common.dialect.XPlanDialect;
import com.torvevia.datafederator.wrappers.WrapperDefaultExpressionTranslator;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.XPlanFactory;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.XPlanTools;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLWrapperExpressionTranslator extends
		WrapperDefaultExpressionTranslator {

	/**
	 * Holds every node this translator creates; builder is kept so argument strings can be parsed
	 * back into nodes.
	 */
	Document document = null;
	DocumentBuilder builder = null;

	public XMLWrapperExpressionTranslator(TranslationContext context)
			throws XMLException {
		super(context);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			builder = factory.newDocumentBuilder();
			document = builder.newDocument();

		} catch (ParserConfigurationException e) {
			throw XMLExceptionFactory
					.errorWrapperException(e.getLocalizedMessage());
		}
	}

	@Override
	public String createColumnExpression(int tableAliasID,
			String tableReference, int columnAliasID, String columnReference) {
		if (columnAliasID > -1) {
			// is a column alias reference
			return columnReference;

		}
		// A reference with a dot after its first character is kept as it is; any other reference
		// is qualified. For example, table "T" and column "price" give "T.price".
		String columnName = (columnReference.indexOf(".") > 0) ? columnReference
				: (tableReference + "." + columnReference);
		Node variableNode = XPlanFactory.createVariableName(document,
				columnName, tableReference);
		return XPlanTools.serializeXPlanNodeToString(variableNode);
	}

	@Override
	public String createTableReference(int tableAlias, String tableReference) {
		return tableReference;
	}

	@Override
	public String logicalToString(String op, String[] arguments)
			throws WrapperException {
		StringBuffer result = new StringBuffer();
		// Only AND joins its arguments, and blank arguments are skipped; any other operator leaves
		// the buffer empty and returns "". Example: {"<x/>", " ", "<y/>"} gives
		// "<bindings><x/><y/></bindings>".
		if ("AND".equals(op)) {
			for (int i = 0; i < arguments.length; i++) {
				if (arguments[i].trim().length() > 0)
					result.append(arguments[i]);
			}
		}
		if (result.toString().trim().length() > 0) {
			return "<bindings>" + result.toString() + "</bindings>";
		} else {
			return "";
		}
	}

	@Override
	public String comparisonToString(String comparator, int[] argumentTypes,
			String[] arguments, WrapperExpressionMetaData[] metadata)
			throws WrapperException {
		Node bv = null;
		if ("=".equals(comparator)) {
			// 0/ Check arguments
			if (metadata.length > 1) {

				String boundVariable = null;
				String constant = null;

				if (isLocalConstant(metadata[0], arguments[0])) {
					constant = arguments[0];
					// When both sides are constants, nothing is pushed and the empty string is
					// returned.
					if (metadata[1].isConstant()) {
						return "";
					} else {
						boundVariable = arguments[1];

						Node item = XPlanTools.createXPlanNodeFromString(
								builder, document, boundVariable);
						bv = XPlanFactory.createBoundVariable(document,
								(Element) item, constant);
					}

				} else {

					boundVariable = arguments[0];

					if (isLocalConstant(metadata[1], arguments[1])) {
						constant = arguments[1];

						bv = XPlanFactory
								.createBoundVariable(document,
										(Element) XPlanTools
												.createXPlanNodeFromString(
														builder, document,
														boundVariable),
										constant);

					} else {
						// Neither side is a constant, so both variables become children of an
						// equality node in argument order.
						bv = XPlanFactory.createEqualityNode(document);
						bv.appendChild(XPlanTools.createXPlanNodeFromString(
								builder, document, arguments[0]));
						bv.appendChild(XPlanTools.createXPlanNodeFromString(
								builder, document, arguments[1]));
						XPlanTools.serializeXPlanNodeToString(bv);
					}

				}
				return XPlanTools.serializeXPlanNodeToString(bv);
			} else {
				throw XMLExceptionFactory
						.internalError("Invalid metadataparameter. The metadata size is less than 1. ");
			}

		} else {
			throw XMLExceptionFactory
					.internalError(" Invalid comparator pushed to the XML wrapper: "
							+ comparator);
		}

	}

	private boolean isLocalConstant(WrapperExpressionMetaData metadata,
			String argument) {
		// A "?" argument is treated like a literal constant, so it can be bound to a variable.
		if (metadata.isConstant() || "?".equals(argument)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public SQLDialect getDialect() {
		return XPlanDialect.getInstance();
	}
}
