package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.OrderByTerm;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryNodeMetadata;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.ResultType;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;

/**
 * Class that represents the result of the validation of a SQL Query against the
 * repository, i.e. the result of the Analyser module.
 * 
 * The field operationsTree contains all the necessary nodes for creating the
 * abstract processing tree.
 * The field orderByClause is not null only if order by terms have been added.
 * The field referencedTables is not null only if referenced query tables have been added.
 */
public class AnalysedSQLQueryImpl implements AnalysedSQLQuery {
    private QueryNode operationsTree = null;
    private ArrayList orderByClause = null;

    private QueryNodeMetadata queryMetaData = null;
    private ResultTypeImpl resultType = null;

    private ArrayList referencedTables = null;
    private int noParameters = 0;    
    
    /**
     * Creates a new AnalysedSQLQuery object a given root query node.
     * 
     * @param tree A QueryNode containing the parsed query tree.
     */
    public AnalysedSQLQueryImpl(QueryNode tree) {
        this.operationsTree = tree;
        queryMetaData = null;
        resultType = null;
    }

    /**
     * Adds an order by term.
     * @param orderByTerm the node to be added.
     */
    public void addOrderByTerm(OrderByTerm orderByTerm) {
        if (orderByClause == null) {
            orderByClause = new ArrayList();
        }
        orderByClause.add(orderByTerm);
    }
    
    /**
     * Returns how many terms are there in the result set order by clause.
     * @return an int, the count.
     */
    public int getOrderByTermsCount() {
        return (orderByClause == null) ? 0 : orderByClause.size();
    }
    
    /**
     * Returns the order by term in position index
     * @param index the position.
     * @return an object representing the term.
     */
    public OrderByTerm getOrderByTerm(int index) {
        // Has to be called only when getOrderByTermsCount() is above zero, because the list is
        // null until a term is added.
        return (OrderByTerm) orderByClause.get(index);
    }

    /**
     * Sets the metadata for this query.
     * @param metaData a QueryNodeMetadata.
     */
    public void setMetaData(QueryNodeMetadata metaData) {
        // The result type is rebuilt from the new metadata each time, so the two always match; it
        // stays null until this is called.
        this.queryMetaData = metaData;
        resultType = new ResultTypeImpl(this.queryMetaData);

    }
    
    /**
     * Returns the set metadata.
     * @return the queryMetaData.
     */
    public QueryNodeMetadata getMetaData() {
        return queryMetaData;
    }

    /**
     * Sets the operations tree of the query.
     * @param tree the root query node.
     */
    public void setOperationsTree(QueryNode tree) {
        this.operationsTree = tree;
    }

    /**
     * Returns the operations tree of the query.
     * @return the operationsTree.
     */

    public QueryNode getOperationsTree() {
        return operationsTree;
    }

    public ResultType getResultType() {
        return resultType;
    }

    /**
     * Closes the operations tree and then each referenced table. The tree must not be null.
     */
    public void close() {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("closing operationsTree");
        }
        operationsTree.close();

        if (referencedTables != null) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("closing other referenced tables");
            }
            for (int i = 0; i < this.referencedTables.size(); i++) {
                QueryTable table = (QueryTable) referencedTables.get(i);
                table.close();
            }
        }
    }

    // node types: 3 = select term, 4 = set operation, 5 = outer join
    public boolean hasViews() {
        if (operationsTree.getType() == QueryNode.SET) {
            SetOperationNodeImpl setNode = (SetOperationNodeImpl) operationsTree;
            for (int i = 0; i < setNode.getTermsCount(); i++) {
                if (((AnalysedTermImpl) setNode.getTerm(i)).getNumberOfViews() > 0) {
                    return true;
                }
            }
            return false;
        } else {
            if (operationsTree.getType() == QueryNode.QUERY) {
                return ((AnalysedTermImpl) operationsTree)
                            .getNumberOfViews() > 0;
            } else {
                if (operationsTree.getType() == QueryNode.OUTERJOIN) {
                    OuterJoinNodeImpl outerJoin = (OuterJoinNodeImpl) operationsTree;
                    return outerJoin.getNumberOfViews() > 0;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Unlike hasViews, an outer-join root always gives false here.
     */
    public boolean hasVirtualTables() {
        if (operationsTree.getType() == QueryNode.SET) {
            SetOperationNodeImpl setNode = (SetOperationNodeImpl) operationsTree;
            for (int i = 0; i < setNode.getTermsCount(); i++) {
                if (((AnalysedTermImpl) setNode.getTerm(i)).getNumberOfVirtualTables() > 0) {
                    return true;
                }
            }
            return false;
        } else {
            if (operationsTree.getType() == QueryNode.QUERY) {
                return ((AnalysedTermImpl) operationsTree)
                            .getNumberOfVirtualTables() > 0;
            } else {
                return false;
            }
        }
    }

    /**
     * Gives the number of terms for a set operation, 1 for a single select term, and -1 for any
     * other root type.
     */
    public int getTermsCount() {
        if (operationsTree.getType() == QueryNode.SET) {
            SetOperationNodeImpl setNode = (SetOperationNodeImpl) operationsTree;
            return setNode.getTermsCount();
        }

        if (operationsTree.getType() == QueryNode.QUERY) {
            return 1;
        }

        return -1;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        String prefix = " ";

        sb.append("Operations Tree:\n");
        sb.append(operationsTree.toString());
        sb.append("\n");
        if (orderByClause == null) {
            sb.append("No order by clause\n");
        } else {
            sb.append("Order by:\n");
            OrderByTerm orderByTerm;

            for (int i = 0; i < orderByClause.size(); i++) {
                orderByTerm = (OrderByTerm) orderByClause.get(i);
                sb.append("Term " + i + ": " + orderByTerm.toString());
                sb.append("\n");
            }
        }
        if (queryMetaData == null) {
            sb.append("No query metadata\n");
        } else {
            sb.append("Query metadata:\n");
            sb.append(queryMetaData.toString(prefix));
            sb.append("\n");
        }
        
        return sb.toString();
    }

    
    public void addReferencedQueryTable(QueryTable table) {
        if (referencedTables == null) {
            referencedTables = new ArrayList();
            
        }
        referencedTables.add(table);
    }
    

    public int getNumberOfParameters() {
        return noParameters;
    }
    
    
    public void setNumberOfParameters(int i) {
        noParameters = i;
    }

}
