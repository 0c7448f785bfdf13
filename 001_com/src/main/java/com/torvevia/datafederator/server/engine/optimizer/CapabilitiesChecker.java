package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.analyser.Function;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.executor.ExecutorParameters;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

//helper methods for capabilities testing

public class CapabilitiesChecker {
    Capabilities cap;

    //Target default collation in which we want result
    Collation sortCollation = null;

    //Collation used for comparisons
    Collation compCollation = null;

    //List of all access restrictions that must be push at least locally 
    //into the RAP or the plan itself
    List<AccessRestrictionNode> arNodes = null;

    /**
     * @param cap
     */
    public CapabilitiesChecker(Capabilities cap, Collation compCollation, Collation sortCollation) {
        // This constructor starts with an empty restriction list, so no variable counts as
        // restricted.
        this(new ArrayList(), cap, compCollation, sortCollation);
    }

    /**
     * @param arNodes List of all access restrictions that must be push at least locally into the RAP or the plan.
     * @param cap
     * @param compCollation
     * @param sortCollation
     */
    public CapabilitiesChecker(List<AccessRestrictionNode> arNodes, Capabilities cap, Collation compCollation, Collation sortCollation) {
        this.cap = cap;
        this.sortCollation = sortCollation;
        this.compCollation = compCollation;
        // The list is kept by reference, so restrictions added by the caller later are seen by
        // containsRestrictedVariables.
        this.arNodes=arNodes;
    }

    //All this functions should be static but rap can have different capabilities for each node
    public boolean canDoAnalyticFunction(AnalyticPartitionByNode node) {
        if (!cap.supportsCompCollation(this.compCollation)) {
            return false;
        }
        return cap.canDoAnalyticFunction();
    }

    /**
     * Collations are tested whether is pertinent depending on variables involved
     * (that is depending on its type).
     * @param disj
     * @return true if this disjunction can be pushed
     */
    public boolean canDoPredicate(Disjunction disj) throws LeSelectException {
        // A disjunction that touches any variable under an access restriction is never pushed,
        // whatever the source supports.
        if (containsRestrictedVariables(disj.getVariables())) {
            return false;
        }
        // When the source cannot compare with the requested collation, any type-4 variable blocks
        // the push, because the source would compare it with its own collation.
        if (!cap.supportsCompCollation(this.compCollation)) {
            List<PlanVariable> allInputVariables = disj.getVariables();
            for (PlanVariable planVariable : allInputVariables) {
                if (planVariable.getType() == WrapperTypes.STRING) {
                    return false;
                }
            }
        }
        int nbTerms = disj.countTerms();
        for (int j = 0; j < nbTerms; j++) {
            Term term = disj.getTerm(j);
            if (!canBePushed((Node) term.getConditionalNode().getAnalysedExpressionNode())) {
                return false;
            }
        }
        return true;
    }

    public boolean canDoEqualityPredicate() {
        return cap.canDoEqualityPredicate();
    }

    public boolean canDoEqualityPredicate(PlanVariable left, PlanVariable right) {
        List<PlanVariable> vars = new ArrayList<PlanVariable>(2);
        vars.add(left);
        vars.add(right);
        if (containsRestrictedVariables(vars)) {
            return false;
        }
        if (!cap.supportsCompCollation(this.compCollation) && (left.getType() == WrapperTypes.STRING || right.getType() == WrapperTypes.STRING)) {
            return false;
        }
        return cap.canDoEqualityPredicate();
    }

    public boolean canDoStruturalJoin(PlanVariable left, PlanVariable right) {
        if (!cap.supportsCompCollation(this.compCollation) && (left.getType() == WrapperTypes.STRING || right.getType() == WrapperTypes.STRING)) {
            return false;
        }
        return cap.canDoStructuralJoin();
    }

    /**
     * Collations are tested whether is pertinent depending on variables involved
     * (that is depending on its type).
     * @param var a left var from a join
     * @return true if an equality predicate on this variable can be pushed
     */
    public boolean canDoEqualityPredicate(PlanVariable var) {
        if (!cap.canDoEqualityPredicate()) {
            return false;
        }
        if (!cap.supportsCompCollation(this.compCollation)) {
            if (var.getType() == WrapperTypes.STRING) {
                return false;
            }
        }
        return true;
    }

    public boolean canDoInPredicate(PlanVariable var) {
        if (!cap.canDoInPredicate()) {
            return false;
        }
        if (!cap.supportsCompCollation(this.compCollation)) {
            if (var.getType() == WrapperTypes.STRING) {
                return false;
            }
        }
        return true;
    }

    public int getInPredicateMaxLength(PlanVariable var) {
        // NWBI sources skip the IN-predicate and collation checks and return the configured limit
        // directly.
        if (cap.isNWBI()) { //todo reassess the semantics of can DO Cartesian product with respect to IN predicate for NWBI
            // A configured maximum of 0 means no limit, reported as Integer.MAX_VALUE so callers
            // can compare counts without a special case.
            if (cap.getMaxValuesInInClause() == 0) {
                return Integer.MAX_VALUE;
            }
            return cap.getMaxValuesInInClause();
        }
        if (canDoInPredicate(var)) {
            if (cap.getMaxValuesInInClause() == 0) {
                return Integer.MAX_VALUE;
            }
            return cap.getMaxValuesInInClause();
        }
        // 0 means the IN predicate cannot be used for this variable.
        return 0;
    }
    
    public int getMaxSemiJoinFactQuery(){
        int count = cap.getSemiJoinMaxQueries();
        // 0 from the capabilities means unlimited semi-join queries.
        if (count == 0) {
            count = Integer.MAX_VALUE;
        }
        return count;
    }

    public List<SemiJoinStrategy> getPreferredStrategies() throws LeSelectException {
        String s = cap.getSemiJoinExecutionStrategies();
        ArrayList<SemiJoinStrategy> strategies = new ArrayList<SemiJoinStrategy>(3);
        // "NONE" yields an empty list, which makes canDoSemiJoin return false for every variable.
        if (s.equals("NONE")) {
            return strategies;
        }
        // "DEFAULT" is replaced by the server-wide preference order, so that setting is parsed
        // with the same rules as an explicit list.
        if (s.equals("DEFAULT")) {
            s = ExecutorParameters.getSemiJoinStrategyPreferenceOrder();
        }
        // Tokens may be separated by whitespace or commas. Only the first letter picks the
        // strategy, so "P", "PARAM" or anything else starting with P all mean mono-value binding.
        // For example, "I,T" gives multi-value binding, then temp table.
        StringTokenizer tokens = new StringTokenizer(s, " \t\n\r\f,");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.charAt(0) == 'P') {
                strategies.add(SemiJoinStrategy.MONO_VALUE_BINDING);
            } else if (token.charAt(0) == 'I') {
                strategies.add(SemiJoinStrategy.MULTI_VALUE_BINDING);
            } else if (token.charAt(0) == 'T') {
                strategies.add(SemiJoinStrategy.TEMP_TABLE);
            } else if (token.equals("NONE")) {
                strategies.clear();
                break;
            } else {
                throw NewOptimizerExceptionHelper.unknownSemiJoinStrategyException(token);
            }
        }
        return strategies;
    }

    /**
     * Tells if a BoundColumn can be pushed in order to filter another source
     * on this column. In fact try to determine the most restrictive predicate we can push.
     * This depend on the number of foreign values on this BoundColumn.
     * @param boundColumn the bound column to filter on
     * @param constantSolutions a non null list
     * @return true : introduce a restrictive predicate on a SatelliteQuery containing this bound column
     */
    public boolean canPushFilterOnBoundColumn(PlanVariable boundColumn, List<PlanEvalVariable> constantSolutions) throws LeSelectException {
        if (!cap.canDoEqualityPredicateEvaluationOnBoundColumns()) {
            return false;
        }

        if (!cap.supportsCompCollation(this.compCollation)) {
            if (boundColumn.getType() == WrapperTypes.STRING) {
                //maybe we could always filter
            }
        }

        // The filter is only pushed when exactly one constant value is known; zero or several
        // values give false.
        return (constantSolutions.size() == 1);
    }

    /**
     * Collations are tested whether is pertinent depending on variables involved
     * (that is depending on its type).
     * @param evalNode
     * @return
     * @throws LeSelectException
     */
    public boolean canDoEvaluation(EvaluationNode evalNode) throws LeSelectException {
        if (containsRestrictedVariables(evalNode.getExpression().getVariables())) {
            return false;
        }
        return canDoEvaluation(evalNode.getVariable());
    }

    public boolean canDoEvaluation(PlanEvalVariable evalVar) throws LeSelectException {
        Expression exp = evalVar.getExpression();
        if (containsRestrictedVariables(evalVar.getExpression().getVariables())) {
            return false;
        }
        // A bare variable needs only projection, not expression evaluation.
        if (exp.isSimpleVariable()) { // case where only projection is caoable implicit for split column e.g
            return cap.canDoProject();
        }
        // A constant-only expression needs constant evaluation for its output type, and also the
        // expression-tree check.
        if (exp.containsOnlyConstants()) {
            return (cap.canDoConstantEvaluation(exp.getOutputType())) && canBePushed((Node) exp.getAnalysedExpressionNode());
        }
        return (cap.canDoProject()) && canBePushed((Node) exp.getAnalysedExpressionNode());
    }

    /**
     * Collations are tested whether is pertinent depending on variables involved
     * (that is depending on its type).
     * @param aggregat
     * @return true if this aggragation can be pushed
     */
    public boolean canDoAggregation(AggregateNode aggregat) {
        if (cap.canDoAggregate()) {
            // The aggregate functions are checked before the group-by keys; either one can reject
            // the push.
            if (!checkAggregateFunctions(aggregat.getAggregateVariables())) {
                return false;
            }
            if (aggregat instanceof GroupByAggregateNode) {
                GroupByAggregateNode gb = (GroupByAggregateNode) aggregat;
                if (!canDoGroupBy(gb.getGroupByVariables())) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean canDoGroupBy(List<PlanVariable> groupByVariables) {
        if (cap.canDoAggregate()) {
            // A null key list means no grouping keys, which is accepted as long as aggregation is
            // supported.
            if (groupByVariables == null) {
                return true;
            }
            for (PlanVariable var : groupByVariables) {
                if (var.getType() == WrapperTypes.STRING) {
                    if (!cap.supportsCompCollation(this.compCollation)) {
                        return false;
                    }
                }
            }

            return true;
        }
        return false;
    }

    public boolean canDoDistinct() {
        if (!cap.supportsCompCollation(this.compCollation)) {
                return false;
            }
        return cap.canDoDistinct();
    }

    public boolean canDoProject() {
        return cap.canDoProject();
    }

    public boolean canDoCancel() {
        return cap.canCancelQuery();
    }

    public boolean canDoStructuralProject() {
        return cap.canDoStructuralProject();
    }

    public boolean canDoUnionAll() {
        return cap.canDoUnionAll();
    }

    /**
     * @param unionNode
     * @return true if the union without duplicates can be push
     */
    public boolean canDoUnionDistinct(UnionNode unionNode) {
        if (!cap.supportsCompCollation(this.compCollation)) {
            List<PlanVariable> variables = unionNode.getProducedVariables();
            for (PlanVariable planVariable : variables) {
                if (planVariable.getType() == WrapperTypes.STRING) {
                    return false;
                }
            }
        }
        return cap.canDoUnion();
    }

    public boolean canDoUnion(UnionNode unionNode) {
        // Set type 2 takes the duplicate-removing path, which is subject to the collation check;
        // every other type is treated as UNION ALL.
        if (unionNode.getSetNodeType() == SetOperationNode.UNION_DISTINCT) {
            return canDoUnionDistinct(unionNode);
        } else {
            return canDoUnionAll();
        }
    }
    
    /**
     * check rather we can do a Semi Join on the given join column
     * @param var a variable involved in a join condition. The variable must belong to the parent query.
     * @return <code>false</code> cannot do Semi-Join
     */
    public boolean canDoSemiJoin(PlanVariable var) throws LeSelectException {
        List<PlanVariable> vars = new ArrayList<PlanVariable>(2);
        vars.add(var);
        // Only this one variable is checked against the access restrictions.
        if (containsRestrictedVariables(vars)) {
            return false;
        }
        // A strategy counts only if the source can run it for this variable and the strategy also
        // appears in the preferred list; one match is enough.
        if ((this.canDoEqualityPredicate(var) && getPreferredStrategies().contains(SemiJoinStrategy.MONO_VALUE_BINDING)) || 
                (this.canDoInPredicate(var) && getPreferredStrategies().contains(SemiJoinStrategy.MULTI_VALUE_BINDING)) ||
                (this.canDoTempTableSemiJoin(var) && getPreferredStrategies().contains(SemiJoinStrategy.TEMP_TABLE))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * tells whether a temporary table semi-join is possible
     * this does not check any equijoin or inequijoin restriction yet
     * TODO: review use
     */
    public boolean canDoTempTableSemiJoin(PlanVariable var){
        return canDoEquiJoin(var)&&isUpdateQueryEnabled()&&canDoTemporaryTable();
    }
    
    /**
     * This always returns true, so temp-table semi-joins depend only on equi-join and temp-table
     * support.
     */
    private boolean isUpdateQueryEnabled(){
        return true;
        // todo -> check that the hybrid DB is a bridge
    }
    
    /**
     * check rather we can do a join 
     * @return <code>false</code> cannot do an equi-join on the given join column
     */
    public boolean canDoEquiJoin(PlanVariable var) {
        if (var.getType()==WrapperTypes.STRING){
            if(cap.supportsCompCollation(this.compCollation))
                return cap.canDoJoin();
            else
                return false;
        }else{
            return cap.canDoJoin();
        }
    }
    
    //general case
    public boolean canDoJoin(){
        return cap.canDoJoin();
    }
    
    /**
     * check rather we can do a Foreign key join 
     * @return <code>false</code>cannot do a foreign key join
     */
    public boolean canDoForeignKeyJoin(){
        return cap.canDoForeignKeyJoin();
    }
    
    /**
     * Collations are tested whether is pertinent depending on variables involved
     * (that is depending on its type).
     * @param joinNode the join node and its predicate
     * @return true if the join can be push
     */
    public boolean canDoJoin(NLJoinNode joinNode) {
        
        // When the comparison collation is unsupported, any type-4 used variable gives false. A
        // failure to read the used variables also gives false.
        if (!cap.supportsCompCollation(this.compCollation)) {
                List<PlanVariable> keys = null;
                try {
                    keys = joinNode.getUsedVariables();
                } catch (LeSelectException e) {
                    return false;
                }
                for (PlanVariable planVariable : keys) {
                    if (planVariable.getType() == WrapperTypes.STRING) {
                        return false;
                    }
                }
        }
        return cap.canDoJoin();
        
    }

    /**
     * Returns <code>true</code> if the <code>PlanAggregatVariable</code> can be pushed.<br>
     * Collations are tested whether is pertinent depending on variables involved
     * (that is depending on its type).
     * @param aggregateVar Aggregate variable (not null).
     * @return <code>true<code> if the aggregate function associated to
     * <code>aggregateVar<code> can be pushed.
     */
    public boolean canDoAggregateFunction(PlanAggregatVariable aggregateVar) {
        return canDoAggregateFunction(aggregateVar.getAggregateFunction(),
                                       aggregateVar.getDistinctClause(),
                                       aggregateVar.getInputVariable());
    }

    /**
     * Returns <code>true</code> if the requested aggregate function can be
     * pushed.<br>
     * Collations are tested whether is pertinent depending on variables involved
     * (that is depending on its type).
     * @param aggregateFunction Type of the function
     * @param aggregateDistinct State of the distinct modifier.
     * @param aggregateInput Variable associated to the aggregate function.
     * @return <code>true<code> if <code>aggregateFunction<code> can be
     *  pushed.
     */
    public boolean canDoAggregateFunction(int aggregateFunction,
                                    boolean aggregateDistinct,
                                    PlanVariable aggregateInput) {

            if (!cap.canDoAggregate()) {
                return false;
            }

            // A DISTINCT on a type-4 input needs the comparison collation, because duplicates are
            // found by comparing strings.
            if (aggregateInput.getType() == WrapperTypes.STRING && aggregateDistinct) {
                     if (!cap.supportsCompCollation(this.compCollation)) {
                         return false;
                     }
            }

            if (aggregateDistinct &&
                 !cap.canDoAggregateDistinct())
                return false;

            switch (aggregateFunction) {

                case AggregateFunction.AVG: // AVG
                     if (!cap.canDoAvgAggregate())
                        return false;
                     if (aggregateInput.getType() == WrapperTypes.STRING && aggregateDistinct) {
                          if (!cap.supportsCompCollation(this.compCollation))
                              return false;
                     }

                     if ( aggregateDistinct &&
                          !cap.canDoAvgAggregateDistinct() )
                         return false;
                     break;

                case AggregateFunction.COUNT: // COUNT
                    if (!cap.canDoCountAggregate())
                       return false;
                    if (aggregateInput.getType() == WrapperTypes.STRING && aggregateDistinct) {
                             if (!cap.supportsCompCollation(this.compCollation))
                                 return false;
                    }

                    if ( aggregateDistinct &&
                         !cap.canDoCountAggregateDistinct() )
                        return false;
                    break;

                case AggregateFunction.MIN: // MIN
                    if (!cap.canDoMinAggregate())
                       return false;
                    // MIN and MAX compare values even without DISTINCT, so type-4 inputs always
                    // need the comparison collation here.
                    if (aggregateInput.getType() == WrapperTypes.STRING) {
                        if (!cap.supportsCompCollation(this.compCollation)) {
                            return false;
                        }
                    }

                    if ( aggregateDistinct &&
                        !cap.canDoMinAggregateDistinct() )
                        return false;
                    break;

                case AggregateFunction.MAX: // MAX
                    if (!cap.canDoMaxAggregate())
                       return false;
                    if (aggregateInput.getType() == WrapperTypes.STRING) {
                        if (!cap.supportsCompCollation(this.compCollation)) {
                            return false;
                        }
                    }

                    if ( aggregateDistinct &&
                        !cap.canDoMaxAggregateDistinct() )
                        return false;
                    break;

                case AggregateFunction.SUM: // SUM
                    if (!cap.canDoSumAggregate())
                       return false;
                    if (aggregateInput.getType() == WrapperTypes.STRING && aggregateDistinct) {
                            if (!cap.supportsCompCollation(this.compCollation)) {
                                return false;
                            }
                    }

                    if (aggregateDistinct &&
                        !cap.canDoSumAggregateDistinct() )
                        return false;
                    break;

                // An unknown function code is never pushed.
                default :
                    //in case of an unknown aggregate function
                    return false;
            }

            return true;
        }
        
        public boolean canDoTemporaryTable(){
            return
                cap.supportsTempTables() && // reference capacity
                cap.allowsTempTableQueries() &&
                cap.allowsUpdateQueries();
        }

    public boolean canDoNWBIAggregateFunction(
            int aggregateFunction,
            boolean aggregateWithDistinct,
            PlanTableVariable aggregateInput) {

        if (aggregateWithDistinct && !cap.supportsCompCollation(this.compCollation)) {
            if (aggregateInput.getType() == WrapperTypes.STRING) {
                //maybe we could always use some
                return false;
            }
        }

        String tableName = aggregateInput.getTable().getName();
        String columnName = aggregateInput.getColumnName();

        return cap.canDoAggregateFunction(convertAggregateFunctionType(aggregateFunction),
                                            aggregateWithDistinct,
                                            tableName,
                                            columnName);

    }

    public boolean canDoNWBIMultipleAggregateFunction(PlanTableVariable aggregateInput) {
        String tableName = aggregateInput.getTable().getName();
        aggregateInput.getColumnName();
        return cap.canDoMultipleAggregateFunction(tableName);
    }

    public Capabilities.Support canDoNWBIGroupBy(PlanTableVariable columnVar) {

        if (!cap.supportsCompCollation(this.compCollation) && columnVar.getType() == WrapperTypes.STRING) {
            return Capabilities.Support.NO;
        }

        return cap.canDoGroupBy(columnVar.getTable().getName(),
                                columnVar.getColumnName());
    }

    public Capabilities.Support canDoNWBISAPRange(PlanTableVariable var) {

        if (!cap.supportsCompCollation(this.compCollation) && var.getType() == WrapperTypes.STRING) {
            return Capabilities.Support.NO;
        }

        return cap.canDoSAPRange(var.getTable().getName(),
                                 var.getColumnName());
    }

    public boolean canDoNWBIOrderByWithSortCollation(PlanTableVariable var, int order) {
        // Order code 2 is never pushed.
        if (order == 2) { //SAP_ORDER no have been idientfy in that case 
            return false;
        }

        // Sorting type-4 columns needs the source to support the target sort collation.
        if (!cap.supportsCompCollation(this.sortCollation) && var.getType() == WrapperTypes.STRING) {
            return false;
        }

        return cap.canDoOrderBy(var.getTable().getName(),
                                 var.getColumnName());
    }

    public boolean canDoNWBIOrderByWithCompCollation(PlanTableVariable var, int order) {
        if (order == 2) { //SAP_ORDER no have been idientfy in that case 
            return false;
        }

        // Here the source must support both the comparison and the sort collation together.
        if (!cap.supportsCollations(this.compCollation,this.sortCollation ) && var.getType() == WrapperTypes.STRING) {
            return false;
        }

        return cap.canDoOrderBy(var.getTable().getName(),
                                 var.getColumnName());
    }

    public Capabilities.Support canDoNWBIAggregate(String tableName, List<PlanTableVariable> groupingVars) {
        // Without grouping keys, only the table itself is asked about grouping, using a null
        // column.
        if ((groupingVars == null) || (groupingVars.size() == 0))
            return cap.canDoGroupBy(tableName, null);

        // The result starts at FULL. It falls to UNTRUSTED if any key is untrusted, and to NO as
        // soon as one key is unsupported, comes from another table, or is a type-4 column without
        // collation support.
        Capabilities.Support result = Capabilities.Support.FULL;

        for ( PlanTableVariable groupingVar : groupingVars) {
             //this should move to analyzer
             if (!groupingVar.getTable().getName().equals(tableName))
                 return Capabilities.Support.NO;

             Capabilities.Support gbSupport = cap.canDoGroupBy(tableName,
                                                               groupingVar.getColumnName());

             if (!cap.supportsCompCollation(this.compCollation) && groupingVar.getType() == WrapperTypes.STRING) {
                    return Capabilities.Support.NO;
             }
             if (gbSupport == Capabilities.Support.NO)
                 return gbSupport;

             if (gbSupport == Capabilities.Support.UNTRUSTED)
                 result = Capabilities.Support.UNTRUSTED;
        }

        return result;
    }

    public boolean canDoNWBICountStar(String tableName) {
        return cap.canDoCountStar(tableName);
    }

    private static Capabilities.Aggregate convertAggregateFunctionType(int aggFunc) {
        //  map local aggregate enumerated type to the Capabilities one
        Capabilities.Aggregate func = null;
        switch (aggFunc) {
            case AggregateFunction.COUNT:  func = Capabilities.Aggregate.COUNT;  break;
            case AggregateFunction.AVG:  func = Capabilities.Aggregate.AVG;    break;
            case AggregateFunction.SUM:  func = Capabilities.Aggregate.SUM;    break;
            case AggregateFunction.MIN:  func = Capabilities.Aggregate.MIN;    break;
            case AggregateFunction.MAX:  func = Capabilities.Aggregate.MAX;    break;
            default: func= null; break;
        }

        return func;
    }

    public boolean checkAggregateFunctions(List<PlanAggregatVariable> aggregateVars) {

        if (!cap.canDoAggregate()) {
            return false;
        }

        for (PlanAggregatVariable var : aggregateVars) {
            if (!canDoAggregateFunction(var)) {
                return false;
            }
        }

        return true;
    }

    public boolean canDoCountStar() {
        // COUNT(*) is pushed as COUNT over a constant, so the source must count and must evaluate
        // a constant of type 4.
        return cap.canDoCountAggregate()&&cap.canDoConstantEvaluation(WrapperTypes.STRING);
    }

    public boolean canDoOuterJoin(OJoinNode oJoinNode) throws LeSelectException {
        
        int type = oJoinNode.getOuterJoinType();

        boolean canDo = false;
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("test OJ " + type);
        }

        // Outer-join codes 12, 10 and 11 are the full, left and right joins; any other code is
        // never pushed.
        if (type == CommonOJoinNode.FULL) { // full outer join
            canDo = cap.canDoOuterJoin();
        } else if (type == CommonOJoinNode.LEFT) { // left outer join
            canDo = cap.canDoLeftOuterJoin();
        } else if (type == CommonOJoinNode.RIGHT) { // right outer join
            canDo = cap.canDoRightOuterJoin();
        }
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("can do OJ" + canDo);
        }

        // The join kind must be supported, and every one of its disjunctions must also pass
        // canDoPredicate.
        if (canDo) {
            for (int i = 0; i < oJoinNode.countDisjunctions(); i++) {
                Disjunction disj = oJoinNode.getDisjunction(i);
                if (!canDoPredicate(disj)) {
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("can not do " + disj);
                    }
                    return false;
                }
            }
            return true;
        }
        return false;

    }

    public boolean canDoOrderByWithCompCollation(PlanVariable[] orderKeys) {
        if (!cap.canDoOrderBy()) {
            return false;
        }

        // Type-4 keys need both collations plus string ordering support; keys of other types are
        // sorted by the source regardless.
        if (!cap.supportsCollations(this.compCollation,this.sortCollation )|| !cap.canDoOrderByStrings() ) {
            for (PlanVariable planVariable : orderKeys) {
                if (planVariable.getType() == WrapperTypes.STRING) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public boolean canDoOrderByWithSortCollation(PlanVariable[] orderKeys) {
        if (!cap.canDoOrderBy()) {
            return false;
        }

        // This variant only needs the target sort collation, unlike the comparison-collation
        // variant above.
        if (!cap.supportsSortCollation(sortCollation) || !cap.canDoOrderByStrings()) {
            for (PlanVariable planVariable : orderKeys) {
                if (planVariable.getType() == WrapperTypes.STRING) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean canDoLeftOuterJoin(List<Disjunction> disjs) throws LeSelectException {
        boolean canDo = cap.canDoLeftOuterJoin();
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("can do OJ" + canDo);
        }

        if (canDo) {
            for (Disjunction disj : disjs) {
                if (!canDoPredicate(disj)) {
                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("can not do " + disj);
                    }
                    return false;
                }
            }
            return true;
        }
        return false;

    }

    public boolean canDoStructuralLeftOuterJoin(PlanVariable left, PlanVariable right) {
        if (!cap.supportsCompCollation(this.compCollation) && (left.getType() == WrapperTypes.STRING || right.getType() == WrapperTypes.STRING)) {
            return false;
        }
        return cap.canDoStructuralLeftOuterJoin();
    }
    
    //move implicit use of join (JoinNode) to node (PlanNode)
    public boolean canPushOn(AccessRestrictionNode restriction) throws LeSelectException {
        // A missing restriction imposes nothing.
        if (restriction==null)
            return true;
        if (restriction.hasRestrictedVariables()){
            // XML sources never take restricted variables.
            if (cap.isXML()) {
            //maybe we should project the function restrictions onto the root
            //nodes contained within the RAP, to be able to reduce the waste.
                return false;
            }
            // Other sources can take them once all restricted variables are solved.
            return !(restriction.hasUnsolvedVariables());
        }
        return true;
    }
    
    /**
     * Set is searched in the AccessRestrictionNodes
     */
    private boolean containsRestrictedVariables( List<PlanVariable> vars ) {
        // This is linear in variables times restriction nodes, and uses List.contains, so it
        // relies on the variables' equals method.
        for ( PlanVariable v : vars ) {
            for ( AccessRestrictionNode arNode : arNodes ) {
                if ( arNode.hasRestrictedVariables() )
                    if ( arNode.getRestrictedVariables().contains(v) )
                        return true;
            }
        }
        return false;
    }
    
    public boolean canBePushed(final Node node) throws LeSelectException {
        if (node.getType() == Node.FUNCTION) { // function
            if (!cap.canDoFunctionEvaluation()) {
                return false;
            }

            // non-deterministic functions are pushed as soon as arithmetic evaluation is supported
            if ((!FunctionRepository.isDeterministic(node.getFunction().getName()))) {
                if (cap.canDoArithmeticEvaluation()) {
                    return true;
                }
            }

            // A limit of 0 from the capabilities means no nesting limit, so the depth test applies
            // only when the limit is non-zero.
            final int maxFunctionNesting = cap.getMaxLevelOfFunctionNesting();
            if ((node.getCurrentLevelOfFunctionNesting() > maxFunctionNesting) && (maxFunctionNesting != 0)) {
                return false;
            }

            if (FunctionRepository.isLocaleSensitive(node.getFunction().getName().toUpperCase(Locale.ENGLISH))) {
                // Locale-sensitive functions carry their locale as the last child, and it is read
                // as a constant string; a function with no children or a non-constant last child
                // fails here.
                final Node localeChild = node.getChild(node.getNumberOfChildren() - 1);
                final Locale locale = LocaleHelper.getLocale(localeChild.getConstant().stringValue());
                final int[] childrenTypes = new int[node.getNumberOfChildren()];
                for (int i = 0; i < childrenTypes.length; i++) {
                    childrenTypes[i] = node.getChild(i).getResultType();
                }
                if (!cap.canDoLocaleSensitiveFunctionEvaluation(((Function) node.getObject()).getName(), childrenTypes, locale)) {
                    return false;
                }
            } else {
                final int[] childrenTypes = new int[node.getNumberOfChildren()];
                for (int i = 0; i < childrenTypes.length; i++) {
                    childrenTypes[i] = node.getChild(i).getResultType();
                }
                if (!cap.canDoFunctionEvaluation(((Function) node.getObject()).getName(), childrenTypes)) {
                   return false;  
                }
            }
        }
        // The null test comes first because stringValue() is only compared when the constant is
        // not null.
        if (!cap.canDoEmptyStringEvaluation()) {
            if (node.isConstant() 
                    && ! (node.getConstant().isNull())  // FIXME : why we got a null
                    && (node.getConstant().stringValue().equals(""))) {
                return false;       // contains an empty string
            }
        }
        if (!cap.canDoArithmeticEvaluation()) {
            if (node.isArithmeticEvaluation()) {
                return false;
            }
        }
        if (!cap.canDoComparisonPredicate()) {
            if (node.isInequality() || node.isBetween()) {
                return false;
            }
        }
        if (!cap.canDoEqualityPredicate()) {
            if (node.isEquality()) {
                return false;
            }
        }
        // IN and NOT IN keep their value list in child 1; the pushed list must fit the source's
        // maximum, where a maximum of 0 means unlimited. For example, with a maximum of 100, a
        // list of 150 values is kept local.
        if ((node.getType() == Node.IN) || (node.getType() == Node.NOT_IN)) { // IN / NOT IN
            if (!cap.canDoInPredicate())
                return false;
            
            int maxIn = cap.getMaxValuesInInClause();
            if (node.getChild(1).getNumberOfChildren() > maxIn && maxIn!= 0) {
                return false;
            }
        }
        if (!cap.canDoLikePredicate()) {
            if (node.isLike() || node.isNotLike()) {
                return false;
            }
        }
        if (!cap.canDoNullPredicate()) {
            if (node.isIsNull() || node.isIsNotNull()) {
                return false;
            }
        }
        if (node.isNativeExpression()) {
            if (!node.getNativeExpression().getSource().equals(cap.getSource())) {
                return false;
            }
        }
        // Every child is checked recursively, so one expression that cannot be pushed anywhere in
        // the tree keeps the whole node from being pushed.
        for (int i = 0; i < node.getNumberOfChildren(); i++) {
            if (!canBePushed(node.getChild(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks whether the orderBy keys can be pushed (using collations) on NWBI sources.
     * When checking OrderBy at a PlanNode level (using PlanVariable) we might not
     * detect that the orderby could be pushed. We must also keep the information
     * on which RAB variable try to push.
     * <p/>
     * For instance :
     * <pre>
     * A e
     * LEFT_OJ
     *  (inner scan access A.CUSTOMERS)
     *  (reference access A.EMPLOYEES)
     *  (= A.CUSTOMERS.FIRSTNAME A.EMPLOYEES.NAME)
     * (SORT (A.CUSTOMERS.FIRSTNAME))
     * <p/>
     * --> We try to push the sort on parent node but we do not test whether it can be done on the child source
     * --> we must check the capabilities on the equivalent table variable
     * 
     * @param lNode
     * @param node  (the upper plan node (that is the first non left/reference) )
     * @param keys
     * @param orders  (int array of ParserUtil.BUILD_ORDER or ORDER_BEFORE or ORDER_AFTER
     * @return
     * @throws LeSelectException
     */
    protected boolean checkOrderByWithCompOnNWBI(PlanNode lNode, PlanNode node, PlanVariable[] keys, int[] orders) throws LeSelectException {

        PlanNode leafNode = lNode;
        // The walk goes down single-child chains from node. If there are no subnodes at all, lNode
        // is used as the leaf; any branching means the sort cannot be checked and gives false.
        PlanNode[] subNodes = node.getSubnodes();
        while (true) {
            if ((subNodes == null) || (subNodes.length == 0)){
                break;
            }
            if (subNodes.length == 1){
                leafNode = subNodes[0];
            }
            else{
                return false;
            }
            subNodes = leafNode.getSubnodes();
        }

        // Only a scan access leaf exposes the table variables needed for the NWBI order-by check.
        if (!(leafNode instanceof ScanAccessNode)) {
            return false;
        }

        List<PlanTableVariable> allLeafVars = ((ScanAccessNode)leafNode).getOutputVariables();
        int indexOfColumn = -1;
        int i = 0;
        for (PlanVariable var : keys) {
            // The keys are matched by position against the leaf's output variables, and orders[i]
            // must line up with keys[i].
            indexOfColumn = allLeafVars.indexOf(var);
            if (indexOfColumn == -1) {
                // should not happen
                return false;
            }
            if (!canDoNWBIOrderByWithCompCollation(allLeafVars.get(indexOfColumn), orders[i])) {
                return false;
            }
            i++;
        }
        return true;
    }

    public String[] getSProjectableColumns(String foreignKeyName) {
        return cap.getSProjectableColumns(foreignKeyName);
    }
    
}
