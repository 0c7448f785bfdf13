package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.connector.Connector;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorStatement;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorTemporaryTable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.ServerSource;
import com.torvevia.datafederator.server.monitoring.OperatorInfo;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;
import com.torvevia.datafederator.server.monitoring.SubmitInfo;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * classe abstraite des operateurs de type Submit
 */
public abstract class AbstractSubmit extends ExecutableNode {

    /**
     * le connecteur sur la source de données .
     */
    private Connector connector;

    /**
     * le statement
     */
    private ConnectorStatement statement;

    /**
     * les tables temporaires crées dans LF.
     */
    private List<ConnectorTemporaryTable> tables;

    /**
     * la source de données source sur laquelle s'exécute le submit.
     */
    private ServerSource source;

    /**
     * plan soumis à la source.
     */
    protected SubmitableNode plan;

    /**
     * indique si le connecteur doit fermer automatiquement sa session.
     */
    private boolean automaticClose;

    /** indique que la requete soumise est parametrisee ou non */
    protected boolean isParameterized;


    /**
     * @param id identifiant de l'operateur
     * @param queryContext contexte de la requete
     * @param source Source concernée par le SubmitPlanFragment
     * @param isParameterized Indique si le fragment est sous forme de requete parametrisee
     */
    AbstractSubmit(int id, ServerQueryContext queryContext, ServerSource source, boolean isParameterized) {
        super(id, queryContext);
        this.source = source;
        this.isParameterized = isParameterized;
        // getSubmitContext casts the operator context to SubmitInfo, which relies on
        // createOperatorContext having built one by this point.
        this.getSubmitContext().setSourceName(source.getName());
        this.getSubmitContext().setParamaterized(isParameterized);

        // By default the operator closes itself once next() reports no more rows.
        this.automaticClose = true;
    }

    @Override
    public OperatorInfo createOperatorContext() {
        return new SubmitInfo(getNodeType(), getId(), getQueryContext());
    }
    
    protected SubmitInfo getSubmitContext(){
        // Works only because createOperatorContext builds a SubmitInfo for this operator.
        return (SubmitInfo) super.getOperatorContext();
    }

    public SubmitExecutionInfo getSubmitExecutionContext(){
        return (SubmitExecutionInfo) super.getExecutionContext();
    }

    /**
     * {@inheritDoc}
     */
    protected void queueInternal() throws LeSelectException {
    }

    
    /**
     * ferme les tables temporaires de LF.
     */
    private void dropTemporaryTables() {
        // Null when no temporary table was ever created.
        if (this.tables != null) {
            for (ConnectorTemporaryTable table : this.tables) {
                try {
                	table.close();
                } catch (LeSelectException e) {
                    TraceLog.Error(e, e);
                }
            }
        }
    }


    public final boolean next() throws LeSelectException {
        // Cancellation is checked before each row fetch and reported as a query-canceled
        // exception.
        if (queryContext.isCanceling()) {
            throw QueryEngineExceptionHelper.queryCanceled();
        }
        boolean hasNext = this.nextInternal();
        // When the end is reached with automatic close on, close() runs before false is returned;
        // setAutomaticClose(false) leaves closing to the caller.
        if (!hasNext) {
            if (this.automaticClose) {
                close();
            }
        }
        return hasNext;
    }


    protected final void closeInternal() {
        // Temporary tables are dropped first, then the subclass closes its own resources, and the
        // statement is closed last.
        this.dropTemporaryTables();
        this.closeInternal2();
        if (this.statement != null) {
            try {
                this.statement.close();
            } catch (Exception e) {
                TraceLog.Error(e, e);
            }
            // Cleared even when close failed, so the next getStatement() makes a new statement.
            this.statement = null;
        }
    }

    protected abstract void closeInternal2();
    protected abstract void cancelInternal2();
    
    /**
     * cree une table temporaire pour la connection en cours.
     * @param colTypes types des colonnes
     * @param colSizes taiiles des colonnes
     * @param colScales scales des colonnes
     * @return l'objet permettant de manipuler la table
     * @throws LeSelectException cf orgine erreur d'acces dans la creation de la table
     */
    public ConnectorTemporaryTable createTemporaryTable(int[] colTypes, int[] colSizes, int[] colScales) throws LeSelectException {
        if (this.tables == null) {
            this.tables = new ArrayList<ConnectorTemporaryTable>();
        }
        
        // The table is made through the current statement, which is created first if needed, so
        // the table belongs to this submit's connection.
        ConnectorTemporaryTable table = this.getConnector().
        		createTemporaryTable (this.getStatement(), 
        				                 new TranslationContextImpl(getQueryContext()), 
        				                 new WrapperQueryContextImpl(getQueryContext().getQueryID(),
        						                                     null,
        						                                     getQueryContext()),
        						         colTypes, 
                						                     colSizes, 
                						                     colScales);
        // Recorded so closeInternal drops it when the operator closes.
        this.tables.add(table);
        return table;
    }

    public WrapperReference getWrapperReference() {
        return source.getWrapperReference();
    }

    public ServerSource getSource() {
        return this.source;
    }

    /**
     * retourn le statement associe a la requete executee.
     * @return le statement
     * @throws LeSelectException cf orgine erreur d'acces dans la creation du statement
     */
    public ConnectorStatement getStatement() throws LeSelectException {
    	if (this.statement == null) {
    		// Created lazily and reused by every later call until close clears it.
    		this.statement = this.getConnector().createStatement();
    	}
    	return this.statement;
    }

    /**
     * retourn le connecteur associe au cursor en cours d'execution et a la bonne operateurs plan de submit.
     * @return le connecteur
     * @throws LeSelectException cf orgine erreur d'acces dans la recuperation des informations de toplogie
     */
    public Connector getConnector() throws LeSelectException {
        if (this.connector == null) {
            // The connection is looked up once from the plan cursor for this source's wrapper and
            // then cached for the operator's lifetime.
            this.connector = this.queryContext.getPlanCursor().getWrapperConnection(this.source.getWrapperReference());
        }
        return this.connector;
    }

    public final void cancelInternal() {
        // The subclass cancels first, then the statement if one exists; cancel does not close or
        // clear it.
        this.cancelInternal2();
        // annulation du statement
        if (this.statement != null) {
            this.statement.cancel();
        }
    }

    /**
     * permet de positionner l'automaticClose.
     * @param set un boolean qui decrit la valeur à positionner
     */
    protected void setAutomaticClose(boolean set) {
        this.automaticClose = set;
    }
    
	public String getDataSourceName() {
		return this.source.getName();
	}
}
