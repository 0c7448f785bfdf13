/*
 * Turns a plan string into an operation tree through the plan generator, opens that tree and wraps
 * it as a wrapper result set. The constructor builds the generator and the analyser over the same
 * data access manager and metadata, so both see one source configuration.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.Impl.XMLWrapperResultSetImpl;
import com.torvevia.datafederator.wrappers.XML.Engine.Exception.EngineException;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl.PlanGeneratorImpl;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.PlanGenerator;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.SQLAnalyser;
import com.torvevia.datafederator.wrappers.XML.Engine.SQLExecutor;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;

public class SQLExecutorImpl implements SQLExecutor {

	private DataAccessManager dam = null;
	private XMLMetaData xmm = null;
	private PlanGenerator pg = null;
	private SQLAnalyser sa = null;
	
	public SQLExecutorImpl(XMLMetaData xmm, DataAccessManager dataAccessManager) throws EngineException {
        this.xmm = xmm;
        this.dam = dataAccessManager;
		pg = new PlanGeneratorImpl(dam, this.xmm);
		sa = new SQLAnalyserImpl(this.xmm, dam);
	}
	
	public WrapperResultSet executePlan(String plan) throws XMLException {
	    SQLOpTree sot = pg.getOpTree(plan);
		// The tree is opened before wrapping, so callers receive a result set over a tree that has
		// already been opened.
		sot.open();
		
	    return new XMLWrapperResultSetImpl(sot);
	}

	public WrapperResultSet executeParameterizedPlan(String plan, WrapperQueryParameterSet parameterSet) throws XMLException {
	    // Same flow as executePlan, with the parameter set given to the generator when it builds
	    // the tree.
	    SQLOpTree sot = pg.getOpTree(plan, parameterSet);
		sot.open();
		
	    return new XMLWrapperResultSetImpl(sot);
	}

}
