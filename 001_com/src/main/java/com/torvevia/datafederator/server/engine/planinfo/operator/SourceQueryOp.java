package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.executor.PlanCursor;
import com.torvevia.datafederator.server.engine.executor.QueryPlanFactoryImpl;
import com.torvevia.datafederator.server.engine.executor.SchedulerOperator;
import com.torvevia.datafederator.server.engine.executor.Schema;
import com.torvevia.datafederator.server.engine.executor.Submit;
import com.torvevia.datafederator.server.engine.executor.SubmitUtil;
import com.torvevia.datafederator.server.engine.executor.SubmitableNode;
import com.torvevia.datafederator.server.engine.executor.connector.Connector;
import com.torvevia.datafederator.server.engine.optimizer.AccessNode;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.QTFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceRuleFactory;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.engine.optimizer.rules.SourceInferenceRuleFactoryImpl;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PlanVisitor;
import com.torvevia.datafederator.server.engine.planinfo.info.ColumnRef;
import com.torvevia.datafederator.server.engine.planinfo.info.ColumnRelation;
import com.torvevia.datafederator.server.engine.planinfo.info.ConnectorInfo;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * This class represents information necessary for "SourceQuery" report element
 * It inherits from "SemiJoinFactOp" to support semi-join strategies
 */
public class SourceQueryOp extends SemiJoinFactOp
{
	private String sourceNativeQuery;
	private String dataFederatorQuery;
	private List<ColumnRelation> columnResolutions;
	private ConnectorInfo connectorInfo;
	private List<String> tables;
	private Map<String, List<String>> columnNames;

	private String name;

	// maximum number of tables appearing in the name of this source query
	private static final int MAX_TABLES = 5;

	/**
	 * Builds the report data for one source query. It generates an executable plan for the node,
	 * asks the source connector for the native and federated query text, then records the tables,
	 * columns, name, schema size and cardinality in the enclosing plan.
	 */
	public SourceQueryOp(AnnotatedPlan plan, CQGNode node, ServerQueryContext queryContext) throws LeSelectException
	{
		super(plan, node);

		// the generated plan is either a Submit or a scheduler wrapping a Submit
		QueryPlan queryPlan = generateExecutableNode(queryContext, node);
		// Only a Submit, or a SchedulerOperator whose inner plan is a Submit, is accepted. Any
		// other plan type is logged and raised as an internal error before a connector is opened.
		Submit submit = null;
		if (queryPlan instanceof Submit)
		{
			submit = (Submit) queryPlan;
		}
		else if (queryPlan instanceof SchedulerOperator)
		{
			SchedulerOperator scheduler = (SchedulerOperator)queryPlan;
			submit = (Submit) scheduler.getPlan();
		}
		else
		{
			TraceLog.S("Invalid operator");

			throw new LeSelectInternalException("Invalid operator");
		}

		// find the wrapper of this submit to retrieve the connector
		WrapperReference wRef = submit.getSource().getWrapperReference();

		// get the wrapper connection

		PlanCursor c = new PlanCursor(submit, queryContext);
		// The connection opened here is closed further down, after both queries are generated. The
		// close sits in a finally block, so an exception thrown between the two points still closes it.
		Connector connector = c.getWrapperConnection(wRef);
		try {

		// generate the native query for this source query

		setSourceNativeQuery(
				SubmitUtil.generateWrapperQuery(
						true,
						queryContext,
						submit.getSource().getWrapperReference(),
						connector,
						(SubmitableNode)submit.getInputNode(0))
				);

		// generate the data federator query for this source query

		setDataFederatorQuery(
				SubmitUtil.generateWrapperQuery(
						false,
						queryContext,
						submit.getSource().getWrapperReference(),
						connector,
						(SubmitableNode)submit.getInputNode(0))
				);

		// The connector info has to be set before generateName runs, because the name starts with
		// its source name.
		connectorInfo = new ConnectorInfo(node.getLocalization());

		// extract the tables accessed in this subquery
		tables = extractTables(node);

		// extract the name of the columns accessed in this subquery
		setColumnNames(extractColumnNames(node));

		// generate the name of this source query
		name = generateName(connectorInfo, tables);

		// Everything that needs the wrapper connection has run by this point, so the connection
		// can be released here.
		} finally {
		connector.close();
		}
		
		// build the column relations

		AccessRestrictionNode accessRestriction = node.getAccessRestriction();
		if (accessRestriction != null)
		{
			// The list built below is stored in the field columnResolutions.
			List<PlanVariable> vars = accessRestriction.getRestrictedVariables();

			columnResolutions = new ArrayList<ColumnRelation>(vars.size());

			for (int i = 0; i < vars.size(); i++)
			{
				ColumnRelation resolution = new ColumnRelation();
				resolution.setOne(new ColumnRef(vars.get(i)));

				columnResolutions.add(resolution);
			}
		}
		
		// update the size of the schema
		Schema schema = new Schema(submit.getOutputVariables(), 0, submit.getOutputVariables().length, submit.getOutputSizes(), queryContext);
		// Each source query adds the tuple size of its output schema to the running total kept by
		// the plan.
		plan.increaseSchemaSize(schema.getTupleSize());
		
		// retrieve max cardinality
		
		StatisticsAnnotation statistics = (StatisticsAnnotation)node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		// The statistics annotation is cast and used without a null check, so every node reaching
		// here must carry one. When no cardinality is available, -1 is passed instead of a count.
		if(statistics.isCardinalityAvailable()){
			plan.updateMaxSourceQueryCardinality(statistics.getCardinality().longValue());
		}else{
			plan.updateMaxSourceQueryCardinality(-1);
		}
		
	}

	/**
	 * Turns the node's subgraph into an executable plan. The tree keeps the projected variables
	 * and is optimized only with the source inference rules.
	 */
	private QueryPlan generateExecutableNode(ServerQueryContext queryContext,CQGNode aNode) throws LeSelectException
	{
		// retrieve the list of output variables from the PROJECTED_VARS annotation
		ProjectedVarAnnotation annotation = (ProjectedVarAnnotation) aNode.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
		List<PlanVariable> projectedVars = annotation.getVariables();

		// create the retained variables vector, required to generate the query plan
		Vector variablesToRetain = new Vector();
		// The projected variables are copied into a Vector because the plan node expects that type
		// for its retained variables.
		variablesToRetain.addAll(projectedVars);

		// create the query plan tree.

		PlanNode subplan = QTFactory.generateQT(aNode);
		subplan.setVariablesToRetain(variablesToRetain);
		
		// Rules to be applied to retrieve source information like source query,
		// source query execution
		InferenceRuleFactory theRuleFactory =	new SourceInferenceRuleFactoryImpl();
		InferenceStrategy inferenceStrategy = theRuleFactory.getInferenceStrategy();

		// call the inferenceEngine, then the query plan factory to generate a query plan.
		subplan = new InferenceEngine().optimize(subplan, inferenceStrategy);
		QueryPlanFactory factory = new QueryPlanFactoryImpl(queryContext);
		QueryPlan queryPlan = subplan.toQueryPlan(factory);
		
		return queryPlan;
	}

	/**
	 * Maps each table name to its column names, in metadata order. Only ACCESS nodes are read, so
	 * tables reached only through BIND_ACCESS get no entry here, though extractTables does list
	 * them. A table already seen is skipped, so its columns are read once.
	 */
	private Map<String,List<String>> extractColumnNames(CQGNode node) throws LeSelectException
    {
        Map<String,List<String>> columnNames = new HashMap<String,List<String>>();
        List<String> tables = new ArrayList<String>();
        Stack<CQGNode> allSubnodes = node.getCQG().getTopDownTraversalFrom(node);
        while(!allSubnodes.isEmpty())
        {
            CQGNode subnode = allSubnodes.pop();
            if(CQGNodeType.getType(subnode) == CQGNodeType.ACCESS)
            {
                AccessNode access = (AccessNode)((PlanNodeCQGNodeImpl)subnode).getPlanNode();
                String tableName = access.getTable().getName();
                if(!tables.contains(tableName))
                {
                    tables.add(access.getTable().getName());
                    List<String> cns = new ArrayList<String>();
                    int noOfColumns = access.getTable().getMetaData().getColumnCount();
                    for (int i = 0; i < noOfColumns; i++) {
						String cn = access.getTable().getMetaData().getColumnName(i);
						cns.add(cn);
					}
                    columnNames.put(tableName,cns);
                }
            }
        }
        
        return columnNames;
    }

	/**
	 * Lists each distinct table name read by ACCESS or BIND_ACCESS nodes, in the order they are
	 * popped from the traversal stack. A repeated table keeps its first position.
	 */
	private List<String> extractTables(CQGNode node) throws LeSelectException
	{
		List<String> tables = new ArrayList<String>();
		Stack<CQGNode> allSubnodes = node.getCQG().getTopDownTraversalFrom(node);

		while(!allSubnodes.isEmpty())
		{
			CQGNode subnode = allSubnodes.pop();

			if(CQGNodeType.getType(subnode) == CQGNodeType.ACCESS || CQGNodeType.getType(subnode) == CQGNodeType.BIND_ACCESS)
			{
				AccessNode access = (AccessNode)((PlanNodeCQGNodeImpl)subnode).getPlanNode();
				String tableName = access.getTable().getName();
				if(!tables.contains(tableName))
				{
					tables.add(access.getTable().getName());
				}
			}
		}

		return tables;
	}
  
	/**
	 * Builds "source [t1, t2, ...]" from at most MAX_TABLES table names. With 7 tables only the
	 * first 5 are listed, followed by ", ...". With no tables the result is "source []".
	 */
	private String generateName(ConnectorInfo info, List<String> tableNames)
	{
		String result = info.getSourceName();
		result += " [";
		int i=0;
		for (i=0 ; i<MAX_TABLES && i < tableNames.size(); i++)
		{
			if(i != 0)
			{
				result += ", ";
			}

			result += tableNames.get(i);
		}

		// After the loop, i equals min(MAX_TABLES, size). So the ellipsis is appended only when
		// some names were left out.
		if(i<tableNames.size())
		{
			result += ", ...";
		}

		result += "]";
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.planinfo.operator.AbstractOp#getType()
	 */
	public final Type getType()
	{
		return Type.SOURCE_QUERY;
	}

	/**
	 * Returns the name of this source query
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.planinfo.operator.AbstractOp#accept(com.torvevia.datafederator.server.engine.planinfo.PlanVisitor)
	 */
	public void accept(PlanVisitor visitor)
	{
		visitor.visit(this);
	}

	/**
	 * Sets the {@link ConnectorInfo} of this source query
	 * 
	 * @param connectorInfo
	 *            the {@link ConnectorInfo} to set
	 */
	public void setConnectorInfo(ConnectorInfo connectorInfo)
	{
		this.connectorInfo = connectorInfo;
	}

	/**
	 * Returns the {@link ConnectorInfo} of this source query
	 * 
	 * @return the {@link ConnectorInfo}
	 */
	public ConnectorInfo getConnectorInfo()
	{
		return connectorInfo;
	}

	/**
	 * Sets the native sql statement generated by the wrapper of the source to query
	 * 
	 * @param sourceNativeQuery
	 *        the native sql statement generated by the wrapper of the source to query
	 */
	public void setSourceNativeQuery(String sourceNativeQuery)
	{
		this.sourceNativeQuery = sourceNativeQuery;
	}

	/**
	 * Returns the native sql statement generated by the wrapper of the source to query
	 * 
	 * @return the native sql statement generated by the wrapper of the source to query
	 */
	public String getSourceNativeQuery()
	{
		return sourceNativeQuery;
	}

	/**
	 * @param dataFederatorQuery the dataFederatorQuery to set
	 */
	public void setDataFederatorQuery(String dataFederatorQuery)
	{
		this.dataFederatorQuery = dataFederatorQuery;
	}

	/**
	 * @return the dataFederatorQuery
	 */
	public String getDataFederatorQuery()
	{
		return dataFederatorQuery;
	}

	/**
	 * Sets the columns resolution for this source query
	 * 
	 * @param columnResolutions
	 *            the columns resolution
	 */
	public void setColumnResolutions(List<ColumnRelation> columnResolutions)
	{
		this.columnResolutions = columnResolutions;
	}

	/**
	 * Returns the columns resolutions for this source query
	 * 
	 * @return the columns resolutions
	 */
	public List<ColumnRelation> getColumnResolutions()
	{
		return columnResolutions;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvevia.datafederator.server.engine.planinfo.operator.AbstractOp#getSourceSubQueryList()
	 */
	public List<SourceQueryOp> getSourceSubQueryList()
	{
		// The list is built lazily on first call and holds only this operator, since a source
		// query is its own single sub-query.
		if (sourceSubQueries == null)
		{
			sourceSubQueries = new ArrayList<SourceQueryOp>(1);
			sourceSubQueries.add(this);
		}

		return sourceSubQueries;
	}

	/**
	 * Returns the list of the tables accessed by this source query
	 * 
	 * @return the tables accessed by this source query
	 */
	public List<String> getTables()
	{
		return tables;
	}

	/**
	 * Sets the columnNames
	 * @param columnNames the columnNames to set
	 */
	public void setColumnNames(Map<String,List<String>> columnNames)
	{
		this.columnNames = columnNames;
	}

	/**
	 * Returns the columnNames
	 * @return the columnNames
	 */
	public Map<String,List<String>> getColumnNames()
	{
		return columnNames;
	}


}
