/*
 * Flattens analysed query trees by merging the views in a term's from clause into that term, so
 * the term reads the views' tables directly. rewriteNode dispatches on the node type and recurses
 * through fresh ViewRewriter instances that share the same query context and cookie. Query terms
 * go to rewriteTerm, which builds a new term whose from clause holds the views' tables and whose
 * select, group by, where and having expressions are rewritten against it. Outer joins are not
 * merged: their two inputs are rewritten, and their variables are then repointed at the new
 * inputs. Much of the rewriting changes the given nodes in place, so callers must use the returned
 * node.
 */
package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.OuterJoinNode;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.analyser.AnalysedTermImpl;
import com.torvevia.datafederator.server.engine.analyser.AnalyserCookie;
import com.torvevia.datafederator.server.engine.analyser.AnalyticFunctionImpl;
import com.torvevia.datafederator.server.engine.analyser.Conjunction;
import com.torvevia.datafederator.server.engine.analyser.Disjunction;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.OuterJoinNodeImpl;
import com.torvevia.datafederator.server.engine.analyser.SelectClauseTerm;
import com.torvevia.datafederator.server.engine.analyser.SetOperationNodeImpl;
import com.torvevia.datafederator.server.engine.analyser.VariableImpl;
import com.torvevia.datafederator.server.engine.analyser.VariableNodeListImpl;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.sap.tracelog.TraceLog;

/**
 * Each instance rewrites one source node, and each nested from entry or join input gets its own
 * new instance.
 */
public class ViewRewriter {

    /**
     * The cookie is handed to every nested rewriter this one creates, so its view and target-table
     * flags hold for the whole tree.
     */
    public ViewRewriter(QueryNode sourceQuery, QueryContext queryContext,
            AnalyserCookie cookie) {
        this.sourceQuery = sourceQuery;
        this.queryContext = queryContext;
        this.cookie = cookie;
    }

    public QueryNode rewriteNode() throws AnalyserException {
        QueryNode result = null;
        switch (sourceQuery.getType()) {
        case QueryNode.TABLE: // query tables
        case QueryNode.NATIVE_QUERY:
            // Physical tables and native queries need no rewriting and come back unchanged, while
            // a virtual table is rejected as an internal error.
            if (((QueryTable) sourceQuery).isVirtual()) {
                throw new AnalyserException("INTERNAL_ERROR", new Object[] { "invalid QueryNode for ViewRewriter" });
            }
            result = sourceQuery;
            break;

        case QueryNode.QUERY: // analysed term

            AnalysedTermImpl term = (AnalysedTermImpl) sourceQuery;
            result = rewriteTerm(term);
            break;

        case QueryNode.SET: // set operation
            SetOperationNodeImpl setNode = (SetOperationNodeImpl) sourceQuery;
            // Each branch of the set operation is rewritten as its own term and stored back into
            // the same set node, which is then returned.
            for (int i = 0; i < setNode.getTermsCount(); i++) {
                setNode.setTerm(i, rewriteTerm((AnalysedTermImpl) setNode.getTerm(i)));
            }
            result = setNode;
            break;

        case QueryNode.OUTERJOIN: // outer join
            OuterJoinNodeImpl outerJoinNode = (OuterJoinNodeImpl) sourceQuery;

            // rewrite left table
            QueryNode oldNode = outerJoinNode.getLeftOperations();

            // If the tabe/view is cached and we are not accessing a view
            // definition or source table, don't overwrite the cached table.
            if ((!cookie.isView()) && (!cookie.isTargetTable()) || (!oldNode.isCached())) {
                ViewRewriter rewriter = new ViewRewriter(oldNode, queryContext, cookie);
                QueryNode newNode = rewriter.rewriteNode();
                outerJoinNode.setLeftOperations(newNode);
            }
            // rewrite right table
            oldNode = outerJoinNode.getRightOperations();

            // If the tabe/view is cached and we are not accessing a view
            // definition or source table, don't overwrite the cached table.            
            if ((!cookie.isView()) && (!cookie.isTargetTable()) || (!oldNode.isCached())) {
                ViewRewriter rewriter = new ViewRewriter(oldNode, queryContext, cookie);
                QueryNode newNode = rewriter.rewriteNode();
                outerJoinNode.setRightOperations(newNode);
            }
            //rewrite variables of outerjoinNode
            rewriteVariables(outerJoinNode);
            result = outerJoinNode;
            break;
        default:
            throw new AnalyserException("INTERNAL_ERROR", new Object[] { "invalid QueryNode for ViewRewriter" });
        }
        return result;
    }

    // main algorithm
    public AnalysedTermImpl rewriteTerm(AnalysedTermImpl term) throws AnalyserException {
        //if the analysedTerm contains only 1 query table, or only 1 analysed term that can not be
        //unfolded (distinct, aggregates, analytic functions or group by), there is nothing to rewrite
        if (term.getFromClauseTermsCount() == 1) {
            QueryNode queryNode = term.getFromClauseNode(0);
            // unfold views only
            if (queryNode.getType() == QueryNode.TABLE) {
                return term;
            } else if (queryNode.getType() == QueryNode.QUERY) {
                if ((((AnalysedTermImpl) queryNode).getDistinct()) || (term.getDistinct()) || (((AnalysedTermImpl) queryNode).hasAggregates())
                        || hasAnalyticFunction(((AnalysedTermImpl) queryNode)) || (term.getGroupByAttributesCount() > 0)) {
                    //the single analysed term can not be unfolded
                    return term;
                }
            }
        }

        // do not merge the nodes if the analyzed term is parameterized
        if (term.getMetaData().isParameterized()) {
            return term;
        }

        // Check if we have any un-mergabled virtual table or table functions
        boolean needsRewriting = true;
        // The loop does not stop at the first blocked entry: every other entry is still rewritten
        // recursively and stored back, so an early return below still hands back a term with
        // rewritten sub-nodes.
        for (int i = 0; i < term.getFromClauseTermsCount(); i++) {
            QueryNode oldNode = term.getFromClauseNode(i);

            // do not merge the nodes if the analyzed term is parameterized.
            if (oldNode.getMetaData().isParameterized())
                needsRewriting = false;
            // If the table/view is cached and we are not accessing a view
            // definition or source table, don't overwrite the cached table.
            else if ((cookie.isView() || cookie.isTargetTable()) && oldNode.isCached())
                needsRewriting = false;
            else {
                ViewRewriter rewriter = new ViewRewriter(oldNode, queryContext, cookie);
                QueryNode newNode = rewriter.rewriteNode();
                term.setFromClauseNode(i, newNode);
            }
        }

        // A single parameterized entry, or a single protected cached entry, keeps the term
        // unmerged, apart from the in-place rewrites just done.
        if (needsRewriting == false)
            //there is nothing to rewrite
            return term;

        // if the term has to be rewritten, trace the source term
        if (TraceLog.S.wouldTrace())
            TraceLog.S("term before rewriting: \n" + term);

        // Only meta data, distinct flag, alias and inner-alias propagation are copied over
        // directly; select, group by, where, having and the variable list are rebuilt by
        // rewriteVariables.
        AnalysedTermImpl newTerm = new AnalysedTermImpl();
        // keep the meta-data of the top-level analyzed term
        newTerm.setMetaData(term.getMetaData());
        int oldFromCount = term.getFromClauseTermsCount();
        //substitution between new from table and old from table
        FromClauseSubst subst = new FromClauseSubst(oldFromCount);
        //to be set true if the analysedterm can not be unfolded
        boolean skipToUnfold[] = new boolean[oldFromCount];
        //1st, unfold all possible analysed terms from the from clause and set the correspondence in subst.
        for (int i = 0; i < oldFromCount; i++) {
            QueryNode fromNode = term.getFromClauseNode(i);
            //query tables, set operations and outer joins are kept as is
            if (fromNode.getType() == QueryNode.TABLE)
                newTerm.addFromClauseNode(fromNode);
            else if (fromNode.getType() == QueryNode.SET) {
                newTerm.addFromClauseNode(fromNode);
            } else if (fromNode.getType() == QueryNode.OUTERJOIN) {
                newTerm.addFromClauseNode(fromNode);
            } else if (fromNode.getType() == QueryNode.QUERY) {
                // Same test as the early exit, so a distinct or grouped outer term merges no view
                // at all.
                if ((((AnalysedTermImpl) fromNode).getDistinct()) || (term.getDistinct()) || (((AnalysedTermImpl) fromNode).hasAggregates())
                        || hasAnalyticFunction(((AnalysedTermImpl) fromNode)) || (term.getGroupByAttributesCount() > 0)) {
                    //can not unfold it
                    skipToUnfold[i] = true;
                    newTerm.addFromClauseNode(fromNode);
                } else {
                    AnalysedTermImpl viewTerm = (AnalysedTermImpl) fromNode;
                    int tableCount = viewTerm.getFromClauseTermsCount();
                    subst.setNumberOfSubtitutedTables(i, tableCount);
                    subst.setAnalysedTerm(i, viewTerm);
                    newTerm.addFromClauseNode(viewTerm.getFromClauseNode(0));
                }
            } else if (fromNode.getType() == QueryNode.NATIVE_QUERY) {
                newTerm.addFromClauseNode(fromNode);
            }
        }

        //then add the remaining tables of each unfolded view to the from clause of newTerm
        for (int i = 0; i < oldFromCount; i++) {
            QueryNode fromNode = term.getFromClauseNode(i);
            if (fromNode.getType() == QueryNode.QUERY) {
                if (!skipToUnfold[i]) {
                    AnalysedTermImpl viewTerm = subst.getAnalysedTerm(i);
                    int tableCount = viewTerm.getFromClauseTermsCount();
                    //don't add the first table, that's already added in previous loop
                    for (int j = 1; j < tableCount; j++) {
                        newTerm.addFromClauseNode(viewTerm.getFromClauseNode(j));
                    }
                }
                //else, this new view has been added in previous place already, so don't add now
            }
        }
        // Must run after both passes, because it reads the new from entries by index to repoint
        // the views' variables.
        rewriteVariables(term, newTerm, subst);
        newTerm.setDistinct(term.getDistinct());
        newTerm.setAlias(term.getAlias());
        newTerm.setPropagateInnerAlias(term.getPropagateInnerAlias());

        if (TraceLog.S.wouldTrace())
            TraceLog.S("term after rewriting: \n" + newTerm);

        return newTerm;
    }

    /**
     * Fills unionTerm's select list, group by, where and having from analysedTerm, replacing
     * references to merged views by their select expressions. It also gathers the variable nodes
     * of the result into a fresh list, which becomes unionTerm's variable list.
     */
    private void rewriteVariables(AnalysedTermImpl analysedTerm, AnalysedTermImpl unionTerm, FromClauseSubst subst) {
        //because fromClauseNode has changed, need to re-index the variableNode first
        for (int i = 0; i < subst.getInitialFromSize(); i++) {
            if (!subst.isTable(i)) {
                AnalysedTermImpl viewUnionTerm = subst.getAnalysedTerm(i);
                VariableNodeListImpl variableList = viewUnionTerm.getVariableList();
                for (int j = 0; j < variableList.getVariablesCount(); j++) {
                    VariableImpl variable = variableList.getVariableNode(j).getVariable();
                    variable.setIndexOfTable(subst.getNewIndexOfTable(i, variable.getIndexOfTable()));
                    QueryNode variableEntity = unionTerm.getFromClauseNode(variable.getIndexOfTable());
                    // Only query tables supply a qualified name; other entities leave the
                    // variable's name as it was but still become its from entity.
                    if (variableEntity instanceof QueryTable)
                        variable.setQualifiedTableName(((QueryTable) variableEntity).getQualifiedName());
                    variable.setFromEntity(variableEntity);
                }
            }
        }
        // This one list collects every variable found while rewriting select, group by, where and
        // having, and replaces unionTerm's list at the end.
        VariableNodeListImpl variables = new VariableNodeListImpl();
        for (int i = 0; i < analysedTerm.getSelectClauseTermsCount(); i++) {
            SelectClauseTerm selectTerm = (SelectClauseTerm) (analysedTerm.getSelectClauseTerm(i));
            Node currentSelectNode = selectTerm.getAnalysedExpressionTree();
            Node newSelectNode = rewriteAnalysedNode(currentSelectNode, variables, subst);
            SelectClauseTerm newSelectTerm = new SelectClauseTerm();
            newSelectTerm.setAnalysedExpressionTree(newSelectNode);
            // Keeping the outer alias keeps the outer term's output column names even when the
            // expression now comes from a view.
            newSelectTerm.setAlias(selectTerm.getAlias());
            unionTerm.addSelectClauseTerm(newSelectTerm);
        }
        for (int i = 0; i < analysedTerm.getGroupByAttributesCount(); i++) {
            Node oldGroupByNode = analysedTerm.getGroupByNode(i);
            Node newGroupByNode = rewriteAnalysedNode(oldGroupByNode, variables, subst);
            unionTerm.addGroupByVariable(newGroupByNode);
        }
        Conjunction analysedConjunction = analysedTerm.getWhereClause();
        Conjunction conjunction = null;
        // The where clause is a conjunction of disjunctions and is rebuilt in new containers,
        // although inner nodes may still have been changed in place by rewriteAnalysedNode.
        if (analysedConjunction != null) {
            conjunction = new Conjunction();
            for (int k = 0; k < analysedConjunction.getDisjunctionsCount(); k++) {
                Disjunction analysedDisjunction = analysedConjunction.getDisjunction(k);
                Disjunction disjunction = new Disjunction();
                for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
                    WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
                    Node conditionalRelation = aDisjunctionTerm.getNode();
                    Node newConditionalNode = rewriteAnalysedNode(conditionalRelation, variables, subst);
                    WhereExpressionNode disjunctionTerm = new WhereExpressionNode(newConditionalNode);
                    disjunction.addCondition(disjunctionTerm);
                }
                conjunction.addDisjunction(disjunction);
            }
        }
        //rewrite havingClause if view's having Clause is not null
        Conjunction havingConjunction = (Conjunction) analysedTerm.getHavingClause();
        Conjunction newHavingConjunction = null;
        // The having clause is rebuilt the same way as the where clause; if the outer term has
        // none, unionTerm's having clause is left unset.
        if (havingConjunction != null) {
            newHavingConjunction = new Conjunction();
            for (int k = 0; k < havingConjunction.getDisjunctionsCount(); k++) {
                Disjunction analysedDisjunction = havingConjunction.getDisjunction(k);
                Disjunction disjunction = new Disjunction();
                for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
                    WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
                    Node conditionalRelation = aDisjunctionTerm.getNode();
                    Node newConditionalNode = rewriteAnalysedNode(conditionalRelation, variables, subst);
                    WhereExpressionNode disjunctionTerm = new WhereExpressionNode(newConditionalNode);
                    disjunction.addCondition(disjunctionTerm);
                }
                newHavingConjunction.addDisjunction(disjunction);
            }
        }

        //get all the where clause from all terms and create new where clause.
        for (int i = 0; i < subst.getInitialFromSize(); i++) {
            if (!subst.isTable(i)) {
                AnalysedTermImpl viewUnionTerm = subst.getAnalysedTerm(i);
                Conjunction termWhere = viewUnionTerm.getWhereClause();
                if (termWhere != null) {
                    for (int k = 0; k < termWhere.getDisjunctionsCount(); k++) {
                        Disjunction termDisjunction = termWhere.getDisjunction(k);
                        for (int j = 0; j < termDisjunction.getConditionsCount(); j++) {
                            Node disjnTermNode = termDisjunction.getCondition(j).getNode();
                            termDisjunction.getCondition(j).setNode(disjnTermNode);
                            addNewVariables(disjnTermNode, variables);
                        }
                        if (conjunction == null)
                            conjunction = new Conjunction();
                        conjunction.addDisjunction(termDisjunction);
                    }
                }

            }
        }
        // The where clause stays unset only when neither the outer term nor any merged view has a
        // filter.
        if (conjunction != null)
            unionTerm.setWhereClause(conjunction);
        if (havingConjunction != null) {
            unionTerm.setHavingClause(newHavingConjunction);
        }
        unionTerm.setVariableList(variables);
    }

    /**
     * Rewrite a given OuterJoin
     * @param outerJoinNode
     */
    private void rewriteVariables(OuterJoinNode outerJoinNode) {
        // Point the projected variables to the join input they come from
        for (int i = 0; i < outerJoinNode.getProjectVariablesList().getVariablesCount(); i++) {
            VariableImpl var = (VariableImpl) outerJoinNode.getProjectVariablesList().getVariable(i);
            if (var.getIndexInFromClause() == 0)
                var.setFromEntity(outerJoinNode.getLeftOperations());
            else
                var.setFromEntity(outerJoinNode.getRightOperations());
        }

        // ON for the join
        Conjunction analysedConjunction = (Conjunction) outerJoinNode.getCondition();
        if (analysedConjunction != null) {
            for (int k = 0; k < analysedConjunction.getDisjunctionsCount(); k++) {
                Disjunction analysedDisjunction = analysedConjunction.getDisjunction(k);
                for (int l = 0; l < analysedDisjunction.getConditionsCount(); l++) {
                    WhereExpressionNode aDisjunctionTerm = analysedDisjunction.getCondition(l);
                    Node conditionalRelation = aDisjunctionTerm.getNode();
                    aDisjunctionTerm.setNode(rewriteOuterJoinVariableNode(conditionalRelation, outerJoinNode));
                }
            }
        }
    }

    /**
     * Returns the form of an expression for the merged term and adds every variable it now
     * contains to variableList. Variables become results of duplicate(), while aggregate,
     * analytic-function and other inner nodes are changed in place and returned as the same
     * objects; constants are returned as they are.
     */
    private Node rewriteAnalysedNode(Node expression, VariableNodeListImpl variableList, FromClauseSubst subst) {
        switch (expression.getType()) {
        case Node.CONSTANT:
            return expression;
        case Node.VARIABLE: // variable
            VariableImpl variable = expression.getVariable();
            // A variable whose table index names a merged view is replaced by the duplicate of the
            // view's select expression at the variable's column index. Example: if V's second
            // select item is A.p + B.q, a reference to V's column 1 becomes a duplicate of A.p +
            // B.q, and its variables A.p and B.q are added to the list.
            if (!subst.isTable(variable.getIndexOfTable())) {
                //if it's true, replace the variable with the expression node in the corresponding select list.
                AnalysedTermImpl viewTerm = subst.getAnalysedTerm(variable.getIndexOfTable());
                SelectClauseTerm selectViewTerm = ((SelectClauseTerm) viewTerm.getSelectClauseTerm(variable.getIndexInTable()));
                Node newNode = selectViewTerm.getAnalysedExpressionTree().duplicate();
                addNewVariables(newNode, variableList);
                return newNode;
            } else {
                // Variables of entries that were kept are duplicated and registered in the list as
                // well.
                Node newExpression = expression.duplicate();
                addNewVariables(newExpression, variableList);
                return newExpression;
            }
        // Only the aggregate's input is rewritten; the aggregate node itself is updated and
        // returned.
        case Node.AGGREGATE: // aggregate
            Node newExpression = rewriteAnalysedNode((Node) expression.getAggregateVariable().getInputNode(), variableList, subst);
            expression.getAggregateVariable().setInputNode(newExpression);
            return expression;
        // Arguments, partition by items and order by items are each rewritten and stored back into
        // the function.
        case Node.ANALYTIC_FUNCTION: // analytic function
            AnalyticFunctionImpl function = expression.getAnalyticFunction();
            for (int i = 0; i < function.getInputNodeCount(); i++)
                function.setArgument(i, rewriteAnalysedNode((Node) function.getInputNode(i), variableList, subst));
            for (int i = 0; i < function.getPartitionByAttributesCount(); i++)
                function.setPartitionNode(i, rewriteAnalysedNode(function.getPartitionByNode(i), variableList, subst));
            for (int i = 0; i < function.getAnalyticOrderByAttributesCount(); i++)
                function.setOrderByNode(i, rewriteAnalysedNode(function.getOrderByNode(i), variableList, subst));
            return expression;
        }
        // Any other node type has its children rewritten recursively and replaced in place.
        for (int i = 0; i < expression.getNumberOfChildren(); i++) {
            expression.setChild(i, rewriteAnalysedNode(expression.getChild(i), variableList, subst));
        }
        return expression;

    }

    /**
     * Walks an ON condition the same way as rewriteAnalysedNode, but only repoints variables at
     * the join inputs, keeps every node in place and collects no variables.
     */
    private Node rewriteOuterJoinVariableNode(Node expression, OuterJoinNode outerJoinNode) {
        switch (expression.getType()) {
        case Node.CONSTANT:
            return expression;
        case Node.VARIABLE: // variable
            VariableImpl variable = expression.getVariable();
            if (variable.getIndexInFromClause() == 0)
                variable.setFromEntity(outerJoinNode.getLeftOperations());
            else
                variable.setFromEntity(outerJoinNode.getRightOperations());

            return expression;
        case Node.AGGREGATE: // aggregate
            Node newExpression = rewriteOuterJoinVariableNode((Node) expression.getAggregateVariable().getInputNode(), outerJoinNode);
            expression.getAggregateVariable().setInputNode(newExpression);
            return expression;
        case Node.ANALYTIC_FUNCTION: // analytic function
            AnalyticFunctionImpl function = expression.getAnalyticFunction();
            for (int i = 0; i < function.getInputNodeCount(); i++)
                function.setArgument(i, rewriteOuterJoinVariableNode((Node) function.getInputNode(i), outerJoinNode));
            for (int i = 0; i < function.getPartitionByAttributesCount(); i++)
                function.setPartitionNode(i, rewriteOuterJoinVariableNode(function.getPartitionByNode(i), outerJoinNode));
            for (int i = 0; i < function.getAnalyticOrderByAttributesCount(); i++)
                function.setOrderByNode(i, rewriteOuterJoinVariableNode(function.getOrderByNode(i), outerJoinNode));
            return expression;
        }
        for (int i = 0; i < expression.getNumberOfChildren(); i++) {
            expression.setChild(i, rewriteOuterJoinVariableNode(expression.getChild(i), outerJoinNode));
        }
        return expression;
    }

    // from all nodes in the original select list or in the where clause, find important new variables.
    private void addNewVariables(Node viewSelectNode, VariableNodeListImpl variableList) {
        switch (viewSelectNode.getType()) {
        case Node.CONSTANT:
            return;
        case Node.VARIABLE: // variable
            variableList.addNode(viewSelectNode);
            return;
        case Node.AGGREGATE: // aggregate
            addNewVariables((Node) viewSelectNode.getAggregateVariable().getInputNode(), variableList);
            return;
        case Node.ANALYTIC_FUNCTION: // analytic function
            AnalyticFunctionImpl function = viewSelectNode.getAnalyticFunction();
            for (int i = 0; i < function.getInputNodeCount(); i++)
                addNewVariables((Node) function.getInputNode(i), variableList);
            return;
        }
        for (int i = 0; i < viewSelectNode.getNumberOfChildren(); i++) {
            addNewVariables(viewSelectNode.getChild(i), variableList);
        }
    }

    /**
     * determine is a term can be unfold.
     * 
     * @param  term 
     * @return true if it contains analytic function
     */
    private boolean hasAnalyticFunction(AnalysedTermImpl term) {
        // Only the select list is checked, and the first select expression that reports an
        // analytic function call ends the search.
        for (int i = 0; i < term.getSelectClauseTermsCount(); i++)
            if (term.getSelectClauseTerm(i).getExpression().containsAnalyticFunctionCall())
                return true;
        return false;
    }

    /**
     * The node rewriteNode dispatches on; it is set once, in the constructor.
     */
    private QueryNode sourceQuery;
    /**
     * Not read here except to be handed on to each nested rewriter.
     */
    private QueryContext queryContext;
    /**
     * Its isView and isTargetTable flags, together with a node's isCached, decide whether a from
     * entry or join input may be replaced.
     */
    private AnalyserCookie cookie;
}
