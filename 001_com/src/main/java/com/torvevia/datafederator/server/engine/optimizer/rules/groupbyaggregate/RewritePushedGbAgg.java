package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.ComposedFunction;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.SimpleAQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Rewrites a query graph after group-by/aggregate operations were pushed toward the sources:
 * leaves get pre-aggregation nodes, and the parents are adjusted so the final aggregates still
 * give the same result from the partial ones.
 */
public class RewritePushedGbAgg
{
    /**
     * Inserts pre-aggregation nodes above the given leaves, then walks the CQG and propagates
     * the rewriting annotations upwards. Aggregate nodes found on the way are rewritten to use
     * the pre-aggregated values and duplication factors.
     */
    public static void insertAndRewrite( CQG cqg, List<CQGNode> leaves ) throws LeSelectException
    {
        // The stack is taken before any pre-aggregation node is inserted, so nodes created by this
        // rewrite are never popped and processed themselves.
        Stack<CQGNode> nodeToProcess = cqg.toStack();
        // process
        // first layer
        for ( CQGNode leaf : leaves ) {
            // Every leaf passed in is cast to a LOC_GBAGG annotation and used without a null
            // check, so each leaf must already carry that annotation.
            LocGbAggAnnotation gbAgg = (LocGbAggAnnotation)leaf
                .getAnnotation( CQGAnnotationType.LOC_GBAGG );
            // create aqg, pushed annotation and new gbagg node
            insertAndInitiateAnnotation( leaf, gbAgg );
        }
        // The order of nodes comes from cqg.toStack(); a node reads the REWRITING_GBAGG
        // annotations of its sub nodes, so the sub nodes must be popped before their parents.
        while ( !nodeToProcess.isEmpty() ) {
            CQGNode currentNode = nodeToProcess.pop();
            // A node is handled only when at least one direct sub node carries a rewriting
            // annotation; any other node is left unchanged and passes no annotation up.
            boolean hasPreAggregation = hasLeafWithPreAggregation( currentNode );
            if ( !hasPreAggregation ) {
              //no preagregated leaf is there. No need to process current node.
                continue;
            }
            // process current node / propagate annotation and sometimes rewrite
            if ( currentNode.getType() == CQGNode.NOT_AQG ) {
                PlanNode planNode = ( (PlanNodeCQGNodeImpl)currentNode ).getPlanNode();
                NodeType type = planNode.getNodeType();
                // differentiate node types
                if ( type == NodeType.AGGREGATE || type == NodeType.GROUP_BY_AGGREGATE ) {
                    // An aggregate is where the pushed partial results are combined again, so it
                    // is rewritten rather than having the annotation passed through it.
                    rewrite( currentNode );
                }
                else {
                    propagateAnnotation( currentNode );
                }
            }
            else {
                propagateAnnotation( currentNode );
            }
        }
    }
    // propagate the rewriting annotation through a node that is not an aggregate
    private static void propagateAnnotation( CQGNode node ) throws LeSelectException
    {
        // Type 0 is the AQG-node kind. Any type other than 0 or 1 is ignored without a trace
        // message.
        if ( node.getType() == CQGNode.AQG ) {
            // AQG copy all nodes
            propagateAnnotation( (AQGCQGNodeImpl)node );
        }
        else if ( node.getType() == CQGNode.NOT_AQG ) {
            // differentiate union/projection/outer join/cache
            PlanNode planNode = ( (PlanNodeCQGNodeImpl)node ).getPlanNode();
            NodeType type = planNode.getNodeType();
            if ( type == NodeType.UNION ) {
                // check union
                propagateAnnotation( (PlanNodeCQGNodeImpl)node, (UnionNode)planNode );
            }
            else if ( type == NodeType.PROJECTION ) {
                // proj copy nodes
                propagateAnnotation( (PlanNodeCQGNodeImpl)node, (ProjectionNode)planNode );
            }
            else if ( type == NodeType.OUTER_JOIN ) {
                // FOJ copy nodes
                if ( ( (OJoinNode)planNode ).getOuterJoinType() != OJoinNode.FULL ) {
                    // only the full outer join is supported here
                    throw new LeSelectException( "Internal Error." );
                }
                propagateAnnotation( (PlanNodeCQGNodeImpl)node, (OJoinNode)planNode );
            }
            else if ( type == NodeType.CACHE_NODE ) {
                // cache
                propagateAnnotation( (PlanNodeCQGNodeImpl)node, (CacheNode)planNode );
            }
            else {
                // Rule is not implemented on this node. There is no annotation to transmit to upper node
                TraceLog.S( "Rule is not applied for " + type );
            }
        }
    }
    // Propagate Annotation to upper nodes
    /**
     * Updates the AQG of the node with the pre-aggregations of its leaves and attaches the
     * resulting rewriting annotation.
     *
     * @param cqgAqg
     * @throws LeSelectException
     */
    private static void propagateAnnotation( AQGCQGNodeImpl cqgAqg ) throws LeSelectException
    {
        // create dictionary
        AQG aqg = cqgAqg.getAQG();
        // Maps each duplication factor from a leaf to the variable that holds its value inside
        // this AQG. This is the de-nullified copy for leaves outside the root block, or the plain
        // reference otherwise.
        HashMap<PlanVariable, PlanVariable> dfToDenullifiedDf = new HashMap<PlanVariable, PlanVariable>();
        // check variables
        for ( CQGNode leaf : aqg.getLeaves() ) {
            // Transfer leaf annotations to this node
            updateAQG( cqgAqg, leaf, dfToDenullifiedDf );
        }
        // This has to be computed before any annotation is attached to cqgAqg, because requiresDF
        // reads only the annotations of the sub nodes.
        boolean requiredDF = requiresDF( cqgAqg );
        RewritingGbAggAnnotation aqgAnnotation = new RewritingGbAggAnnotation();
        // This second pass relies on the map being complete, because combining a leaf's factor
        // with the factors of the other leaves looks up every leaf's entry.
        for ( CQGNode leaf : aqg.getLeaves() ) {
            // aggregate duplication factor and insert annotation
            updateOutputAQGAnnotation( cqgAqg, leaf, dfToDenullifiedDf, aqgAnnotation, requiredDF );
        }
        // record AQG annotation / set output variable for this node
        if ( aqgAnnotation.getDuplicationFactor() != null
            || aqgAnnotation.getInputAggVariables().size() != 0 ) {
            // The annotation is attached only when it carries a pre-aggregation or a duplication
            // factor. Without it the parents treat this node as not pre-aggregated.
            cqgAqg.attachAnnotation( aqgAnnotation );
        }
    }
    private static void updateAQG( AQGCQGNodeImpl cqgAqg, CQGNode leaf,
        HashMap<PlanVariable, PlanVariable> dfToDenullifiedDF ) throws LeSelectException
    {
        AQG aqg = cqgAqg.getAQG();
        VDGImpl vdg = (VDGImpl)aqg.getVDG();
        PlanTree planTree = cqgAqg.getCQG().getPlanTree();
        // set leaf annotation for this leaf
        RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)leaf
            .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        if ( leafAnnotation == null ) {
            return;
        }
        // leaves outside the root block can produce null values
        BlockExpression be = aqg.getBlockExpression( leaf );
        // A leaf in a non-root block can add null-padded rows, so its duplication factors are
        // wrapped in function 8 before they are used.
        boolean canBeNullified = be != aqg.getRootBlock();
        // insert aggregate variables and remove used variables
        for ( PlanVariable input : leafAnnotation.getInputAggVariables() ) {
            // insert pre-aggregate variable
            for ( PushedAggregate pushedAgg : leafAnnotation.getPreAggregations( input ) ) {
                // The reference to the leaf's pre-aggregate output is added before the original
                // input is removed, so the AQG never loses the leaf as a source.
                RewritingUtility.createVariableNode( aqg, pushedAgg.getNewAggregateVariable(), leaf );
            }
            // remove node
            removeNodeAndParents( aqg, vdg.getVariable( input ) );
            // insert DF input
            PlanVariable varDF = leafAnnotation.getDuplicationFactor( input );
            if ( varDF != null ) {
                VariableVDGNode dfInputNode = RewritingUtility.createVariableNode( aqg, varDF,
                    leaf );
                if ( canBeNullified ) {
                    // de-nullify
                    dfInputNode = RewritingUtility.insertFunctionEval( planTree, aqg, dfInputNode,
                        ComposedFunction.DENULLIFY_COUNT_FCT_ID );
                }
                // save new DF
                dfToDenullifiedDF.put( varDF, dfInputNode.getPlanVariable() );
            }
        }
        // insert output DF
        PlanVariable leafDF = leafAnnotation.getDuplicationFactor();
        if ( leafDF != null ) {
            VariableVDGNode dfLeafNode = RewritingUtility.createVariableNode( aqg, leafDF, leaf );
            if ( canBeNullified ) {
                // de-nullify
                dfLeafNode = RewritingUtility.insertFunctionEval( planTree, aqg, dfLeafNode,
                    ComposedFunction.DENULLIFY_COUNT_FCT_ID );
            }
            // save new DF
            dfToDenullifiedDF.put( leafDF, dfLeafNode.getPlanVariable() );
        }
    }
    /**
     * A full outer join can pad either side with nulls. Every duplication factor is therefore
     * de-nullified in a new AQG above the join instead of inside the join.
     */
    private static void propagateAnnotation( PlanNodeCQGNodeImpl cqgFOJNode, OJoinNode planFOJNode )
        throws LeSelectException
    {
        HashMap<PlanVariable, PlanVariable> dfToDenullifiedDf = new HashMap<PlanVariable, PlanVariable>();
        // The new AQG gets the join as its only root leaf, so its variable nodes read the join's
        // output.
        SimpleAQG aqg = AQGFactory.createEmptyAQG();
        // block will be a root block
        aqg.getRootBlock().addLeaf( cqgFOJNode );
        // check variables
        for ( CQGNode leaf : cqgFOJNode.getSubNodes() ) {
            // Transfer leaf annotations to this node
            updateFOJNode( cqgFOJNode, planFOJNode, leaf, aqg, dfToDenullifiedDf );
        }
        // check whether a duplication factor is needed
        boolean requiredDF = requiresDF( cqgFOJNode );
        RewritingGbAggAnnotation aqgAnnotation = new RewritingGbAggAnnotation();
        for ( CQGNode leaf : cqgFOJNode.getSubNodes() ) {
            // aggregate duplication factor and insert annotation
            updateOutputFOJAnnotation( cqgFOJNode, leaf, dfToDenullifiedDf, aqgAnnotation, aqg,
                requiredDF );
        }
        // record annotation if some rewriting has to take place
        if ( aqgAnnotation.getDuplicationFactor() != null
            || aqgAnnotation.getInputAggVariables().size() != 0 ) {
            // add the annotation to the node
            cqgFOJNode.attachAnnotation( aqgAnnotation );
            // if AQG is not empty we create new node which contains rewritten part
            // otherwise just add the annotation to the current node
            if ( !aqg.isEmpty() ) {
                // add the projected variables of the FOJ node into the AQG
                addProjectedVariables( aqg, cqgFOJNode, aqgAnnotation );
                // Insert new node above FOJ
                CQGNode newAqgNode = RewritingUtility.insertAQGUpon( cqgFOJNode, aqg );
                // add the annotation to the new node
                newAqgNode.attachAnnotation( aqgAnnotation );
            }
        }
    }
    private static void updateFOJNode( CQGNode cqgFOJNode, OJoinNode planFOJNode, CQGNode leaf,
        SimpleAQG aqg, HashMap<PlanVariable, PlanVariable> dfToDenullifiedDF )
        throws LeSelectException
    {
        // leaf annotation: pre-aggregated inputs and duplication factors
        RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)leaf
            .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        // continue if none
        if ( leafAnnotation == null ) {
            return;
        }
        PlanTree planTree = cqgFOJNode.getCQG().getPlanTree();
        // The join's used variables are read once, before any change, so the AQG still refers to
        // the join's original columns.
        List<PlanVariable> oldFOJUsedVars = planFOJNode.getUsedVariables();
        // insert new variable into the AQG
        for ( PlanVariable input : leafAnnotation.getInputAggVariables() ) {
            // add used variables that are not aggregate inputs
            for ( PlanVariable oldFOJUsedVar : oldFOJUsedVars ) {
                if ( !leafAnnotation.getInputAggVariables().contains( oldFOJUsedVar ) ) {
                    RewritingUtility.createVariableNode( aqg, oldFOJUsedVar, cqgFOJNode );
                }
            }
            // add pre-aggregate variables
            for ( PushedAggregate pushedAgg : leafAnnotation.getPreAggregations( input ) ) {
                RewritingUtility.createVariableNode( aqg, pushedAgg.getNewAggregateVariable(),
                    cqgFOJNode );
            }
            // add DF of the input
            PlanVariable varDF = leafAnnotation.getDuplicationFactor( input );
            if ( varDF != null ) {
                VariableVDGNode dfInputNode = RewritingUtility.createVariableNode( aqg, varDF,
                    cqgFOJNode );
                // De-nullify
                dfInputNode = RewritingUtility.insertFunctionEval( planTree, aqg, dfInputNode,
                    ComposedFunction.DENULLIFY_COUNT_FCT_ID );
                dfToDenullifiedDF.put( varDF, dfInputNode.getPlanVariable() );
            }
        }
        // add DF of the leaf
        PlanVariable leafDF = leafAnnotation.getDuplicationFactor();
        if ( leafDF != null ) {
            VariableVDGNode dfLeafNode = RewritingUtility.createVariableNode( aqg, leafDF,
                cqgFOJNode );
            // De-nullify
            dfLeafNode = RewritingUtility.insertFunctionEval( planTree, aqg, dfLeafNode,
                ComposedFunction.DENULLIFY_COUNT_FCT_ID );
            // save new DF
            dfToDenullifiedDF.put( leafDF, dfLeafNode.getPlanVariable() );
        }
    }
    /**
     * Builds the join's output annotation from one side. When an input's factor is required, it is
     * multiplied by the row-level factors of every other annotated side, because each row from
     * this side is repeated once per matching row on the other sides.
     */
    private static void updateOutputFOJAnnotation( PlanNodeCQGNodeImpl cqgFOJNode, CQGNode leaf,
        HashMap<PlanVariable, PlanVariable> dfToDenullifiedDF,
        RewritingGbAggAnnotation fojAnnotation, SimpleAQG aqg, boolean requiredDF )
        throws LeSelectException
    {
        PlanTree planTree = cqgFOJNode.getCQG().getPlanTree();
        RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)leaf
            .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        // continue if none
        if ( leafAnnotation == null ) {
            return;
        }
        // add preaggregated var into brand new annotation for output
        for ( PlanVariable input : leafAnnotation.getInputAggVariables() ) {
            // add preaggregates
            for ( PushedAggregate pushedAgg : leafAnnotation.getPreAggregations( input ) ) {
                fojAnnotation.addPreAggregation( pushedAgg );
            }
            // add duplication factor only when it is required
            if ( leafAnnotation.requiresDuplicationFactor( input ) ) {
                PlanVariable varDF = leafAnnotation.getDuplicationFactor( input );
                // The lookup uses a key that is already null here, so varDF normally stays null
                // and is filled from the first other side's factor.
                if ( varDF == null ) {
                    varDF = dfToDenullifiedDF.get( varDF );
                }
                // Check outer sources and
                // include its variable to equation
                for ( CQGNode otherLeaf : cqgFOJNode.getSubNodes() ) {
                    if ( otherLeaf == leaf ) { // skip current leaf
                        continue;
                    }
                    RewritingGbAggAnnotation otherLeafAnnotation = (RewritingGbAggAnnotation)otherLeaf
                        .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
                    if ( otherLeafAnnotation == null ) {
                        continue;
                    }
                    PlanVariable otherLeafDF = otherLeafAnnotation.getDuplicationFactor();
                    if ( otherLeafDF == null ) {
                        // Every annotated side other than the current one must provide a row-level
                        // factor; without it the product cannot be formed.
                        throw new LeSelectInternalException( "There is no duplication factor on "
                            + otherLeaf.getID() );
                    }
                    otherLeafDF = dfToDenullifiedDF.get( otherLeafDF );
                    if ( varDF == null ) {
                        varDF = otherLeafDF;
                    }
                    else {
                        // Function 6 combines two factors, for example factors 2 and 3 give 6.
                        // getRootVariableNode makes sure both operands belong to the root block.
                        varDF = RewritingUtility.insertFunctionEval( planTree, aqg,
                            getRootVariableNode( aqg, varDF ),
                            getRootVariableNode( aqg, otherLeafDF ), ComposedFunction.MULTIPLY_FCT_ID )
                            .getPlanVariable();
                    }
                }
                // set duplication factor
                fojAnnotation.setDuplicationFactor( input, varDF );
            }
        }
        // set duplication factor of output if rewriting must take place
        if ( requiredDF ) {
            PlanVariable outputDF = fojAnnotation.getDuplicationFactor();
            PlanVariable leafDF = leafAnnotation.getDuplicationFactor();
            // Once some side has contributed an output factor, every later side must have one too,
            // or the product would leave out that side.
            if ( outputDF != null && leafDF == null ) {
                throw new LeSelectInternalException( "There is no duplication factor on "
                    + leaf.getID() );
            }
            // The factor's de-nullified copy is used. If the leaf has no factor the lookup gives
            // null, and that null becomes the first output factor.
            leafDF = dfToDenullifiedDF.get( leafDF );
            if ( outputDF == null ) {
                outputDF = leafDF;
            }
            else {
                outputDF = RewritingUtility.insertFunctionEval( planTree, aqg,
                    getRootVariableNode( aqg, leafDF ), getRootVariableNode( aqg, outputDF ),
                    ComposedFunction.MULTIPLY_FCT_ID ).getPlanVariable();
            }
            fojAnnotation.setDuplicationFactor( outputDF );
        }
    }
    /**
     * Returns a ProjectionNode object with correct input and output variables
     *
     * @param cqgProjectionNode
     * @param projectionPlanNode
     * @param leafAnnotation
     * @return ProjectionNode
     * @throws LeSelectException
     */
    private static ProjectionNode getNewProjectionNode( PlanNodeCQGNodeImpl cqgProjectionNode,
        ProjectionNode projectionPlanNode, RewritingGbAggAnnotation leafAnnotation )
        throws LeSelectException
    {
        Vector<PlanVariable> listOfVarsForProj = new Vector<PlanVariable>();
        List<PlanVariable> oldVars = projectionPlanNode.getVariablesToRetain();
        List<PlanVariable> aggregatedVars = leafAnnotation.getInputAggVariables();
        // retain only the variables which are not replaced by aggregates
        for ( PlanVariable oldVar : oldVars ) {
            if ( !aggregatedVars.contains( oldVar ) ) {
                listOfVarsForProj.add( oldVar );
            }
        }
        // add the new variables which will be created by the AQG nodes below.
        for ( PlanVariable input : aggregatedVars ) {
            for ( PushedAggregate pushedAgg : leafAnnotation.getPreAggregations( input ) ) {
                listOfVarsForProj.add( pushedAgg.getNewAggregateVariable() );
            }
            PlanVariable varDF = leafAnnotation.getDuplicationFactor( input );
            if ( varDF != null ) {
                listOfVarsForProj.add( varDF );
            }
        }
        // add DF if required for group by node
        PlanVariable leafDF = leafAnnotation.getDuplicationFactor();
        if ( leafDF != null ) {
            listOfVarsForProj.add( leafDF );
        }
        ProjectionNode newProjectionNode = cqgProjectionNode.getCQG().getPlanTree()
            .createProjectionNode( listOfVarsForProj );
        return newProjectionNode;
    }
    /**
     * Gives a union branch that was not pre-aggregated a value that the upper aggregate can
     * combine the same way as a real pre-aggregate of aggFunc. If the branch has a row-level
     * factor, that factor is multiplied in.
     */
    private static PlanVariable addDummyVarsForNotPreAggregatedVars( RewritingGbAggAnnotation leafAnnotation,
        int aggFunc, PlanVariable eqLeafVar, SimpleAQG aqgForEval, PlanTree planTree, CQGNode childNode )
        throws LeSelectException
    {
        PlanVariable df = null;
        if ( leafAnnotation != null ) {
            df = leafAnnotation.getDuplicationFactor();
        }
        switch ( aggFunc ) {
            // For aggregate 2 each row needs its own contribution. Without a factor this is
            // function 1 applied to the value; with a factor, function 7 combines the value and
            // the factor.
            case AggregateFunction.COUNT: {
                if ( df == null ) {
                    VariableVDGNode vdgNode = RewritingUtility.createVariableNode( aqgForEval,
                        eqLeafVar, childNode );
                    PlanVariable varForCount = RewritingUtility.insertFunctionEval( planTree,
                        aqgForEval, vdgNode, ComposedFunction.DENULLIFY_FCT_ID ).getPlanVariable();
                    return varForCount;
                }
                else {
                    VariableVDGNode dfNode = RewritingUtility.createVariableNode( aqgForEval, df,
                        childNode );
                    VariableVDGNode varNode = RewritingUtility.createVariableNode( aqgForEval,
                        eqLeafVar, childNode );
                    PlanVariable preVar = RewritingUtility.insertFunctionEval( planTree,
                        aqgForEval, varNode, dfNode, ComposedFunction.DENULLIFY2_FCT_ID ).getPlanVariable();
                    return preVar;
                }
            }
            // Aggregates 3 and 4 give the same result whether or not rows are duplicated, so the
            // raw value can be used as it is.
            case AggregateFunction.MIN:
            case AggregateFunction.MAX: {
                return eqLeafVar;
            }
            // For aggregate 5, when the branch has a factor, the value is multiplied by it
            // (function 6) so each represented duplicate is counted.
            case AggregateFunction.SUM: {
                if ( df == null ) {
                    return eqLeafVar;
                }
                VariableVDGNode dfNode = RewritingUtility.createVariableNode( aqgForEval, df,
                    childNode );
                VariableVDGNode varNode = RewritingUtility.createVariableNode( aqgForEval,
                    eqLeafVar, childNode );
                PlanVariable preVar = RewritingUtility.insertFunctionEval( planTree, aqgForEval,
                    varNode, dfNode, ComposedFunction.MULTIPLY_FCT_ID ).getPlanVariable();
                return preVar;
            }
            default:
                throw new LeSelectInternalException( "Unsupported aggregate function encountered." );
        }
    }
    /**
     * Returns the leaf variable to use for the given aggregate in a union leaf, inserting the
     * needed variables and evaluations into the AQG of the leaf.
     *
     * @param leaf
     * @return Variable of the leaf that takes part in the new union variable
     * @throws LeSelectException
     */
    private static PlanVariable addPreAggregationForUnion( CQGNode cqgUnionNode, PlanVariable leafVar,
        int aggregateFunction, boolean aggregateWithDistinct, SimpleAQG aqgForEval, CQGNode leaf )
        throws LeSelectException
    {
        // pre-aggregated inputs and duplication factors of the leaf
        RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)leaf
            .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        // Every union leaf must have a sub node; only the first one is used, because union leaves
        // are projections with a single input.
        CQGNode childNode = leaf.getSubNodes().get( 0 );
        PlanTree planTree = leaf.getCQG().getPlanTree();
        // Pre-aggregations are present only for leafVar. The lookup after this assumes that the
        // exact function and distinct pair was pushed, because getPreAggregation is dereferenced
        // without a check.
        if ( leafAnnotation != null && leafAnnotation.getPreAggregations( leafVar ) != null ) {
            PlanVariable varToAdd = leafAnnotation.getPreAggregation( leafVar, aggregateFunction,
                aggregateWithDistinct ).getNewAggregateVariable();
            return varToAdd;
        }
        else {
            return addDummyVarsForNotPreAggregatedVars( leafAnnotation, aggregateFunction, leafVar,
                aqgForEval, planTree, childNode );
        }
    }
    private static PlanVariable getDFfromUnionLeaf( PlanVariable leafVar, AQG aqgForEval, CQGNode leaf )
        throws LeSelectException
    {
        RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)leaf
            .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        PlanTree planTree = leaf.getCQG().getPlanTree();
        PlanVariable df = null;
        if ( leafAnnotation != null ) {
            df = leafAnnotation.getDuplicationFactor( leafVar );
        }
        if ( df != null ) {
            // if a DF is available no new evaluation is inserted
            return df;
        }
        else {
            // A branch without a factor for this variable gets one from function 9, so every union
            // branch supplies a column in the same position.
            return RewritingUtility
                .insertFunctionEval( planTree, aqgForEval, ComposedFunction.CONSTANT_ONE )
                .getPlanVariable();
        }
    }
    /**
     * Gives the union branch's row-level factor, or a new function-9 value when there is none, so
     * every branch lines up in the union's factor column.
     */
    private static PlanVariable getDFfromUnionLeaf( AQG aqgForEval, CQGNode leaf ) throws LeSelectException
    {
        RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)leaf
            .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        if ( leafAnnotation != null && leafAnnotation.getDuplicationFactor() != null ) {
            return leafAnnotation.getDuplicationFactor();
        }
        PlanTree planTree = leaf.getCQG().getPlanTree();
        PlanVariable dfVar = RewritingUtility.insertFunctionEval( planTree, aqgForEval,
            ComposedFunction.CONSTANT_ONE ).getPlanVariable();
        return dfVar;
    }
    /**
     * Returns true if any member of the node list has duplication factor
     *
     * @param nodes
     * @return
     */
    private static boolean requiredDF( List<CQGNode> nodes )
    {
        for ( CQGNode node : nodes ) {
            RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)node
                .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
            if ( leafAnnotation != null && leafAnnotation.getDuplicationFactor() != null ) {
                return true;
            }
        }
        return false;
    }
    /**
     * Generates the pre aggregates and rewriting annotation for outputs of AQGs under CQGaqg.
     *
     * @param cqgAqg
     * @param leaf
     * @param dfToDenullifiedDF
     * @param aqgAnnotation
     * @param requiredDF
     * @throws LeSelectException
     */
    private static void updateOutputAQGAnnotation( AQGCQGNodeImpl cqgAqg, CQGNode leaf,
        HashMap<PlanVariable, PlanVariable> dfToDenullifiedDF,
        RewritingGbAggAnnotation aqgAnnotation, boolean requiredDF ) throws LeSelectException
    {
        AQG aqg = cqgAqg.getAQG();
        PlanTree planTree = cqgAqg.getCQG().getPlanTree();
        // get leaf annotation for this leaf
        RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)leaf
            .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        if ( leafAnnotation == null ) {
            return;
        }
        // Annotate AQG with available pre aggregations and duplication factors
        for ( PlanVariable input : leafAnnotation.getInputAggVariables() ) {
            // add pre aggregates
            for ( PushedAggregate pushedAgg : leafAnnotation.getPreAggregations( input ) ) {
                aqgAnnotation.addPreAggregation( pushedAgg );
            }
            // add duplication factor only when it is needed
            if ( leafAnnotation.requiresDuplicationFactor( input ) ) {
                PlanVariable varDF = leafAnnotation.getDuplicationFactor( input );
                if ( varDF == null ) {
                    // The lookup uses a key that is already null here, so it returns null and the
                    // factor then comes from the first other leaf.
                    varDF = dfToDenullifiedDF.get( varDF );
                }
                // Check other AQG leaf nodes and
                // include its variable to equation
                for ( CQGNode otherLeaf : aqg.getLeaves() ) {
                    if ( otherLeaf == leaf ) { // skip current leaf
                        continue;
                    }
                    RewritingGbAggAnnotation otherLeafAnnotation = (RewritingGbAggAnnotation)otherLeaf
                        .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
                    if ( otherLeafAnnotation == null ) {
                        continue;
                    }
                    PlanVariable otherLeafDF = otherLeafAnnotation.getDuplicationFactor();
                    if ( otherLeafDF == null ) {
                        throw new LeSelectInternalException( "There is no duplication factor on "
                            + otherLeaf.getID() );
                    }
                    otherLeafDF = dfToDenullifiedDF.get( otherLeafDF );
                    if ( varDF == null ) {
                        varDF = otherLeafDF;
                    }
                    else {
                        varDF = RewritingUtility.insertFunctionEval( planTree, aqg,
                            getRootVariableNode( aqg, varDF ),
                            getRootVariableNode( aqg, otherLeafDF ), ComposedFunction.MULTIPLY_FCT_ID )
                            .getPlanVariable();
                    }
                }
                aqgAnnotation.setDuplicationFactor( input, varDF );
            }
        }
        // set duplication factor of output. Included to variable equation
        if ( requiredDF ) {
            PlanVariable outputDF = aqgAnnotation.getDuplicationFactor();
            PlanVariable leafDF = leafAnnotation.getDuplicationFactor();
            // Once some leaf has contributed an output factor, every later leaf must have one;
            // otherwise the output count would be wrong.
            if ( outputDF != null && leafDF == null ) {
                throw new LeSelectInternalException( "There is no duplication factor on "
                    + leaf.getID() );
            }
            leafDF = dfToDenullifiedDF.get( leafDF );
            if ( outputDF == null ) {
                outputDF = leafDF;
            }
            else {
                outputDF = RewritingUtility.insertFunctionEval( planTree, aqg,
                    getRootVariableNode( aqg, leafDF ), getRootVariableNode( aqg, outputDF ),
                    ComposedFunction.MULTIPLY_FCT_ID ).getPlanVariable();
            }
            aqgAnnotation.setDuplicationFactor( outputDF );
        }
    }
    /**
     * Returns true when the node needs an output duplication factor: its group by annotation
     * has one, or a duplicate sensitive aggregate uses an input that is not pre-aggregated.
     *
     * @param node
     * @return
     */
    private static boolean requiresDF( CQGNode node )
    {
        GbAggAnnotation gbAggAnnotation = (GbAggAnnotation)node
            .getAnnotation( CQGAnnotationType.GBAGG );
        if ( gbAggAnnotation == null ) {
            return false;
        }
        if ( gbAggAnnotation.hasDuplicationFactor() ) {
            return true;
        }
        // get all pre-aggregated variables
        List<PlanVariable> preAggregateInput = new ArrayList<PlanVariable>();
        for ( CQGNode leaf : node.getSubNodes() ) {
            RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)leaf
                .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
            if ( leafAnnotation != null ) {
                preAggregateInput.addAll( leafAnnotation.getInputAggVariables() );
            }
        }
        for ( PlanVariable aggInput : gbAggAnnotation.getAggregateInputs() ) {
            if ( !preAggregateInput.contains( aggInput ) ) {
                for ( Aggregate aggFunc : gbAggAnnotation.getAggregateFunctions( aggInput ) ) {
                    if ( PushGbAggOnSourcesRule.isDuplicateSensitive( aggFunc
                        .getAggregateFunction(), aggFunc.isAggregateWithDistinct() ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Rewrites a union whose branches carry pre-aggregations. Every union column is expanded into
     * one column per aggregate of the group-by above it, plus factor columns, and every branch
     * fills those columns in the same order.
     */
    private static void propagateAnnotation( PlanNodeCQGNodeImpl cqgUnionNode, UnionNode unionPlanNode )
        throws LeSelectException
    {
        // we get the number of leaves
        List<PlanSetVariable> oldUnionVars = unionPlanNode.getOutputVariables();
        List<CQGNode> subNodes = cqgUnionNode.getSubNodes();
        int noOfLeaves = subNodes.size();
        List<Vector<PlanVariable>> listofProjectionVars = new ArrayList<Vector<PlanVariable>>();
        // Each branch gets its own AQG between the branch projection and its child, for any
        // evaluations that branch alone needs.
        SimpleAQG[] aqgForEval = new SimpleAQG[noOfLeaves];
        PlanTree planTree = unionPlanNode.getPlanTree();
        List<PlanSetVariable> newUnionVars = new ArrayList<PlanSetVariable>();
        RewritingGbAggAnnotation unionAnnotation = new RewritingGbAggAnnotation();
        // initialize
        for ( int i = 0; i < noOfLeaves; i++ ) {
            listofProjectionVars.add( new Vector<PlanVariable>() );
            CQGNode leaf = subNodes.get( i );
            // initialize AQG and put childnodes as blocks
            aqgForEval[i] = AQGFactory.createEmptyAQG();
            // Union leaves are assumed to be projection nodes with exactly one child; this cast is
            // made when the projections are reset further down.
            CQGNode childNode = leaf.getSubNodes().get( 0 );
            aqgForEval[i].getRootBlock().addLeaf( childNode );
            RewritingGbAggAnnotation rwAnnot = (RewritingGbAggAnnotation)childNode
                .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
            if ( rwAnnot != null ) {
                // add all propagated variables into AQG
                addProjectedVariables( aqgForEval[i], childNode, rwAnnot );
            }
        }
        // rewrite each union variable
        for ( int varIndex = 0; varIndex < oldUnionVars.size(); varIndex++ ) {
            // get the variables merged in this Union variable under the leaves
            PlanSetVariable oldUnionVar = oldUnionVars.get( varIndex );
            PlanVariable[] eqLeafVars = oldUnionVar.getVariables();
            // check if any leaf requires rewriting
            List<Aggregate> maxAggs = null;
            boolean requireDF = false;
            for ( int i = 0; i < noOfLeaves; i++ ) {
                // requireDF is set from the last branch that pre-aggregates the variable, unless
                // an earlier branch already had a factor and ended the loop.
                CQGNode leaf = cqgUnionNode.getSubNodes().get( i );
                // pre-aggregated inputs and duplication factors of the leaf
                RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)leaf
                    .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
                if ( leafAnnotation != null ) {
                    PlanVariable leafVariable = eqLeafVars[i];
                    if ( leafAnnotation.isPreAggregated( leafVariable ) ) {
                        // check if aggregate requires DF
                        requireDF = leafAnnotation.getDuplicationFactor( leafVariable ) != null;
                        // Get the aggregates of the union variable
                        maxAggs = ( (GbAggAnnotation)cqgUnionNode
                            .getAnnotation( CQGAnnotationType.GBAGG ) )
                            .getAggregateFunctions( oldUnionVar );
                        // stop once a DF is required
                        if ( requireDF ) {
                            break;
                        }
                    }
                }
            }
            // if aggr&DF are not required, the union variable isn't modified
            // Otherwise, aggrs are modified: the eqLeaf vars are changed.
            // add all union aggregations
            if ( maxAggs == null ) {
                // just add the plain variable
                for ( int i = 0; i < noOfLeaves; i++ ) {
                    // A column that no branch pre-aggregates is passed through as it is, with each
                    // branch keeping its original variable.
                    listofProjectionVars.get( i ).add( eqLeafVars[i] );
                }
                newUnionVars.add( oldUnionVar );
            }
            else {
                // each aggregate generates a variable & aggregate
                for ( Aggregate agg : maxAggs ) {
                    // The column order must be the same in every branch. Index i of newLeafVars
                    // matches branch i, and listofProjectionVars is appended in step with it.
                    PlanVariable[] newLeafVars = new PlanVariable[noOfLeaves];
                    for ( int i = 0; i < noOfLeaves; i++ ) {
                        newLeafVars[i] = addPreAggregationForUnion( cqgUnionNode, eqLeafVars[i],
                            agg.getAggregateFunction(), agg.isAggregateWithDistinct(), aqgForEval[i],
                            cqgUnionNode.getSubNodes().get( i ) );
                        listofProjectionVars.get( i ).add( newLeafVars[i] );
                    }
                    // create the new union variable from the leaf variables
                    PlanSetVariable newUnionVar = planTree.createPlanSetVariable( newLeafVars );
                    newUnionVars.add( newUnionVar );
                    // The pre-aggregation is recorded against the old union variable, so the
                    // aggregate above the union can still be found by its original input.
                    unionAnnotation.addPreAggregation( new PushedAggregate( oldUnionVar,
                        newUnionVar, agg.getAggregateFunction(), agg.isAggregateWithDistinct() ) );
                }
                if ( requireDF ) {
                    // add a DF for this variable taken from each leaf
                    PlanVariable[] newLeafVars = new PlanVariable[noOfLeaves];
                    for ( int i = 0; i < noOfLeaves; i++ ) {
                        newLeafVars[i] = getDFfromUnionLeaf( eqLeafVars[i], aqgForEval[i],
                            cqgUnionNode.getSubNodes().get( i ) );
                        listofProjectionVars.get( i ).add( newLeafVars[i] );
                    }
                    PlanSetVariable newUnionVar = planTree.createPlanSetVariable( newLeafVars );
                    newUnionVars.add( newUnionVar );
                    unionAnnotation.setDuplicationFactor( oldUnionVar, newUnionVar );
                }
            }
        }
        // Modify union nodes output variables / union to have Df*
        if ( requiredDF( subNodes ) ) {
            // we need a Df all in the way down
            PlanVariable[] newLeafVars = new PlanVariable[noOfLeaves];
            for ( int i = 0; i < noOfLeaves; i++ ) {
                CQGNode leaf = subNodes.get( i );
                // DF of the leaf, or a new one
                newLeafVars[i] = getDFfromUnionLeaf( aqgForEval[i], leaf );
                listofProjectionVars.get( i ).add( newLeafVars[i] );
            }
            PlanSetVariable newUnionVar = planTree.createPlanSetVariable( newLeafVars );
            newUnionVars.add( newUnionVar );
            unionAnnotation.setDuplicationFactor( newUnionVar );
        }
        // merge AQGs to union leaves
        for ( int i = 0; i < noOfLeaves; i++ ) {
            CQGNode leaf = subNodes.get( i );
            // An empty AQG means the branch needed no evaluation, so no node is inserted.
            if ( aqgForEval[i].isEmpty() ) {
                continue;
            }
            CQGNode childNode = leaf.getSubNodes().get( 0 );
            RewritingUtility.insertAQGUpon( childNode, aqgForEval[i] );
        }
        // reset projection nodes
        for ( int i = 0; i < noOfLeaves; i++ ) {
            PlanNodeCQGNodeImpl leaf = (PlanNodeCQGNodeImpl)subNodes.get( i );
            ProjectionNode projection = (ProjectionNode)leaf.getPlanNode();
            // The projections are reset only after the AQGs are inserted, because the retained
            // variables include new variables that those AQGs produce.
            projection.setVariablesToRetain( listofProjectionVars.get( i ) );
        }
        // reset union node
        unionPlanNode.setVariables( newUnionVars.toArray( new PlanSetVariable[newUnionVars.size()] ) );
        // record annotation if needed
        if ( unionAnnotation.getDuplicationFactor() != null
            || unionAnnotation.getInputAggVariables().size() != 0 ) {
            cqgUnionNode.attachAnnotation( unionAnnotation );
        }
    }
    /**
     * The child's annotation is reused and not copied, so the projection and its child share it.
     */
    private static void propagateAnnotation( PlanNodeCQGNodeImpl cqgProjectionNode,
        ProjectionNode projectionPlanNode ) throws LeSelectException
    {
        RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)cqgProjectionNode
            .getSubNodes().get( 0 ).getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        if ( leafAnnotation == null ) {
            return;
        }
        // new projection node will be created
        ProjectionNode pjNode = getNewProjectionNode( cqgProjectionNode, projectionPlanNode,
            leafAnnotation );
        // if no projection node was built, no processing is done
        if ( pjNode != null ) {
            // modify plan node
            cqgProjectionNode.setPlanNode( pjNode );
            // propagate annotation
            cqgProjectionNode.attachAnnotation( leafAnnotation );
        }
    }
    /**
     * A cache node does not change its rows, so the child's annotation applies to it as it is.
     */
    private static void propagateAnnotation( PlanNodeCQGNodeImpl cqgCacheNode, CacheNode cachePlanNode )
        throws LeSelectException
    {
        RewritingGbAggAnnotation leafAnnotation = (RewritingGbAggAnnotation)cqgCacheNode.getSubNodes()
            .get( 0 ).getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        if ( leafAnnotation == null ) {
            return;
        }
        // propagate annotation
        cqgCacheNode.attachAnnotation( leafAnnotation );
    }
    /**
     * Replaces the aggregates of this node with aggregates over the pre-aggregated values.
     * Evaluations needed on the input go into a pre AQG below the node, and final combinations
     * into a post AQG above it. addEquivalency maps each old aggregate to its new result.
     */
    private static void rewrite( CQGNode cqgAggNode ) throws LeSelectException
    {
        CQGNode childNode = cqgAggNode.getSubNodes().get( 0 );
        // rewriting annotation of the input
        RewritingGbAggAnnotation annotation = (RewritingGbAggAnnotation)childNode
            .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
        if ( annotation == null ) {
            return;
        }
        AggregateNode oldAggNode = (AggregateNode)( (PlanNodeCQGNodeImpl)cqgAggNode ).getPlanNode();
        PlanTree planTree = oldAggNode.getPlanTree();
        boolean hasGrouping = oldAggNode.getNodeType() == NodeType.GROUP_BY_AGGREGATE;
        List<PlanAggregatVariable> oldAggs = oldAggNode.getAggregateVariables();
        List<PlanAggregatVariable> newAggs = new ArrayList<PlanAggregatVariable>();
        SimpleAQG preAqg = AQGFactory.createEmptyAQG();
        preAqg.getRootBlock().addLeaf( childNode );
        SimpleAQG postAqg = AQGFactory.createEmptyAQG();
        postAqg.getRootBlock().addLeaf( cqgAggNode );
        for ( PlanAggregatVariable oldAgg : oldAggs ) {
            PlanVariable oldInput = oldAgg.getInputVariable();
            // If no rewrite succeeds, the old aggregate is kept as it is.
            PlanVariable postVar = oldAgg.getInputVariable();
            if ( annotation.isPreAggregated( oldInput ) ) {
                // replace with pre-aggregate variables
                postVar = rewriteAggWithPreAgg( oldInput, oldAgg.getAggregateFunction(), oldAgg
                    .getDistinctClause(), annotation, preAqg, postAqg, newAggs, planTree );
                planTree.addEquivalency( postVar, oldAgg );
            }
            else {
                // replace without using pre-aggregates
                postVar = rewriteAggWithoutPreAgg( oldInput, oldAgg.getAggregateFunction(), oldAgg
                    .getDistinctClause(), annotation, preAqg, postAqg, newAggs, hasGrouping,
                    planTree );
                if ( postVar == null ) {
                    // cannot be rewritten
                    newAggs.add( oldAgg );
                }
                else {
                    planTree.addEquivalency( postVar, oldAgg );
                }
            }
        }
        // Insert AQG containing the evaluations needed before the aggregation
        if ( !preAqg.isEmpty() ) {
            // The pre AQG must re-expose the child's other output columns; otherwise the new
            // aggregate node would lose the grouping columns and the other columns.
            addProjectedVariables( preAqg, childNode, annotation );
            // Insert the whole AQG between the aggregate node and its child
            RewritingUtility.insertAQGUpon( childNode, preAqg );
        }
        // Insert new aggregate node with some new aggregates
        RewritingUtility.replaceGbAgg( cqgAggNode, newAggs );
        // Insert AQG containing the evaluations needed after the aggregation
        if ( !postAqg.isEmpty() ) {
            // Insert projected variables of the aggregate node
            ProjectedVarAnnotation usedVars = (ProjectedVarAnnotation)cqgAggNode
                .getAnnotation( CQGAnnotationType.PROJECTED_VARS );
            for ( PlanVariable var : usedVars.getVariables() ) {
                RewritingUtility.createVariableNode( postAqg, var );
            }
            // Insert the whole AQG above the aggregate node
            RewritingUtility.insertAQGUpon( cqgAggNode, postAqg );
        }
    }
    /**
     * Combines one pushed aggregate. Function codes follow PushedAggregate: 1 is built from 5 and
     * 2 (divided with evaluation 2), 2 is built by applying 5 to the partial counts, and 3, 4 and
     * 5 re-aggregate with the same function.
     */
    private static PlanVariable rewriteAggWithPreAgg( PlanVariable oldInput, int function,
        boolean withDistinct, RewritingGbAggAnnotation annotation, SimpleAQG preAqg, SimpleAQG postAqg,
        List<PlanAggregatVariable> newAggs, PlanTree planTree ) throws LeSelectException
    {
        PlanVariable preVar = null;
        VariableVDGNode preVarNode = null;
        PushedAggregate pushedAgg = annotation.getPreAggregation( oldInput, function, withDistinct );
        if ( pushedAgg != null ) {
            preVar = pushedAgg.getNewAggregateVariable();
            preVarNode = RewritingUtility.createVariableNode( preAqg, preVar );
        }
        PlanVariable varDF = annotation.getDuplicationFactor( oldInput );
        VariableVDGNode varDFNode = null;
        if ( varDF != null ) {
            varDFNode = RewritingUtility.createVariableNode( preAqg, varDF );
        }
        PlanAggregatVariable newAgg = null;
        PlanVariable postVar = null;
        switch ( function ) {
            case AggregateFunction.AVG: {
                if ( preVar != null ) {
                    // aggregate the pre-aggregated value directly
                    newAgg = planTree.createArtificialAggregatVariable( AggregateFunction.MAX, false, preVar, false );
                    postVar = newAgg;
                }
                else {
                    // combine the rewritten aggregates 5 and 2 of the same input
                    PlanVariable preSum = rewriteAggWithPreAgg( oldInput, AggregateFunction.SUM, withDistinct,
                        annotation, preAqg, postAqg, newAggs, planTree );
                    PlanVariable preCount = rewriteAggWithPreAgg( oldInput, AggregateFunction.COUNT, withDistinct,
                        annotation, preAqg, postAqg, newAggs, planTree );
                    postVar = RewritingUtility.insertFunctionEval( planTree, postAqg,
                        RewritingUtility.createVariableNode( postAqg, preSum ),
                        RewritingUtility.createVariableNode( postAqg, preCount ),
                        ComposedFunction.DIVIDE_FCT_ID ).getPlanVariable();
                }
                break;
            }
            case AggregateFunction.COUNT: {
                if ( !withDistinct ) {
                    // multiply the pre-aggregate by its DF when there is one
                    if ( varDFNode != null ) {
                        preVar = RewritingUtility.insertFunctionEval( planTree, preAqg, preVarNode,
                            varDFNode, ComposedFunction.MULTIPLY_FCT_ID ).getPlanVariable();
                    }
                    newAgg = planTree.createArtificialAggregatVariable( AggregateFunction.SUM, false, preVar, false );
                }
                else {
                    // A distinct count that was pushed down is taken as the maximum of the
                    // partials. This is only correct when the groups do not overlap across
                    // partials.
                    newAgg = planTree.createArtificialAggregatVariable( AggregateFunction.MAX, false, preVar, false );
                }
                postVar = RewritingUtility.insertFunctionEval( planTree, postAqg,
                    RewritingUtility.createVariableNode( postAqg, newAgg ),
                    ComposedFunction.COUNTFORNULL_FCT_ID ).getPlanVariable();
                break;
            }
            // Minimum and maximum are not affected by duplication, so the partial values are
            // re-aggregated without any factor.
            case AggregateFunction.MIN:
            case AggregateFunction.MAX: {
                newAgg = planTree.createArtificialAggregatVariable( function, false, preVar, false );
                postVar = newAgg;
                break;
            }
            case AggregateFunction.SUM: {
                if ( !withDistinct ) {
                    // multiply the pre-aggregate by its DF when there is one
                    if ( varDF != null ) {
                        preVar = RewritingUtility.insertFunctionEval( planTree, preAqg, preVarNode,
                            varDFNode, ComposedFunction.MULTIPLY_FCT_ID ).getPlanVariable();
                    }
                    newAgg = planTree.createArtificialAggregatVariable( function, withDistinct,
                        preVar, false );
                }
                else {
                    newAgg = planTree.createArtificialAggregatVariable( AggregateFunction.MAX, false, preVar, false );
                }
                postVar = newAgg;
                break;
            }
            default:
                throw new LeSelectInternalException( "Unknown aggregate" );
        }
        if ( newAgg != null ) {
            newAggs.add( newAgg );
        }
        return postVar;
    }
    /**
     * Rewrites an aggregate whose input was not pre-aggregated. Each raw row is weighted by the
     * row-level factor of its input. Returns null, so the original is kept, when there is no
     * factor or the aggregate is distinct, or for 3 and 4, which do not need a weight.
     */
    private static PlanVariable rewriteAggWithoutPreAgg( PlanVariable oldInput, int function,
        boolean withDistinct, RewritingGbAggAnnotation annotation, SimpleAQG preAqg, SimpleAQG postAqg,
        List<PlanAggregatVariable> newAggs, boolean hasGrouping, PlanTree planTree )
        throws LeSelectException
    {
        PlanVariable preVar = oldInput;
        VariableVDGNode preVarNode = RewritingUtility.createVariableNode( preAqg, oldInput );
        PlanAggregatVariable newAgg = null;
        PlanVariable postVar = null;
        PlanVariable df = annotation.getDuplicationFactor();
        VariableVDGNode dfNode = null;
        if ( df != null ) {
            dfNode = RewritingUtility.createVariableNode( preAqg, df );
        }
        switch ( function ) {
            case AggregateFunction.AVG: {
                if ( withDistinct ) {
                    // Distinct aggregates cannot be weighted by a factor, so they stay as they
                    // are.
                    return null;
                }
                if ( df == null ) {
                    return null;
                }
                // combine the rewritten aggregates 5 and 2 of the same input
                PlanVariable preSum = rewriteAggWithoutPreAgg( oldInput, AggregateFunction.SUM, withDistinct,
                    annotation, preAqg, postAqg, newAggs, hasGrouping, planTree );
                PlanVariable preCount = rewriteAggWithoutPreAgg( oldInput, AggregateFunction.COUNT, withDistinct,
                    annotation, preAqg, postAqg, newAggs, hasGrouping, planTree );
                postVar = RewritingUtility.insertFunctionEval( planTree, postAqg,
                    RewritingUtility.createVariableNode( postAqg, preSum ),
                    RewritingUtility.createVariableNode( postAqg, preCount ),
                    ComposedFunction.DIVIDE_FCT_ID ).getPlanVariable();
                break;
            }
            case AggregateFunction.COUNT: {
                if ( withDistinct ) {
                    return null;
                }
                if ( df == null ) {
                    return null;
                }
                // Each row then counts as its factor; summing these gives the true row count.
                preVar = RewritingUtility.insertFunctionEval( planTree, preAqg, preVarNode, dfNode,
                    ComposedFunction.DENULLIFY2_FCT_ID ).getPlanVariable();
                newAgg = planTree.createArtificialAggregatVariable( AggregateFunction.SUM, false, preVar, false );
                // Evaluation 3 is applied only when there is no grouping. This handles the case of
                // an empty input, which has no grouping row.
                if ( !hasGrouping ) {
                    // without grouping, the summed value gets a function evaluation on top
                    postVar = RewritingUtility.insertFunctionEval( planTree, postAqg,
                        RewritingUtility.createVariableNode( postAqg, newAgg ),
                        ComposedFunction.COUNTFORNULL_FCT_ID ).getPlanVariable();
                }
                else {
                    postVar = newAgg;
                }
                break;
            }
            case AggregateFunction.SUM: {
                if ( withDistinct ) {
                    return null;
                }
                if ( df == null ) {
                    return null;
                }
                // Example: a value of 10 on a row with factor 3 adds 30 to the sum.
                preVar = RewritingUtility.insertFunctionEval( planTree, preAqg, preVarNode, dfNode,
                    ComposedFunction.MULTIPLY_FCT_ID ).getPlanVariable();
                newAgg = planTree.createArtificialAggregatVariable( function, withDistinct, preVar,
                    false );
                postVar = newAgg;
                break;
            }
            case AggregateFunction.MIN:
            case AggregateFunction.MAX: {
                return null;
            }
            default:
                throw new LeSelectInternalException( "Unknown aggregate" );
        }
        if ( newAgg != null ) {
            newAggs.add( newAgg );
        }
        return postVar;
    }
    // initial
    private static CQGNode insertAndInitiateAnnotation( CQGNode leaf, LocGbAggAnnotation gbAgg )
        throws LeSelectException
    {
        // create annotation
        RewritingGbAggAnnotation annotation = new RewritingGbAggAnnotation();
        // create the aggregate pushed down copy
        PlanTree planTree = leaf.getCQG().getPlanTree();
        // This is a raw Vector because createAggregateNode takes it as it is; it holds
        // PlanAggregatVariable items in pushed order, with the factor aggregate last.
        Vector newAggs = new Vector();
        for ( PlanVariable input : gbAgg.getAggregateInputs() ) {
            for ( Aggregate oldAgg : gbAgg.getAggregateFunctions( input ) ) {
                // create pre-aggregate var/node
                PlanAggregatVariable newAgg = planTree.createArtificialAggregatVariable( oldAgg
                    .getAggregateFunction(), oldAgg.isAggregateWithDistinct(), input, false );
                newAggs.add( newAgg );
                // add pre-aggregate
                annotation.addPreAggregation( new PushedAggregate( input, newAgg, newAgg
                    .getAggregateFunction(), newAgg.getDistinctClause() ) );
            }
        }
        // copy leaf to insert pushed above
        CQGNode subNode = leaf;
        // if duplication factor is needed, we need an aqg to evaluate
        // the df input; the df aggregate is added after the pre-aggregates
        if ( gbAgg.hasDuplicationFactor() ) {
            AQGImpl aqg = null;
            // An AQG leaf receives the evaluation in its own AQG; any other leaf first gets a new
            // AQG inserted above it.
            if ( subNode.getType() == CQGNode.AQG ) {
                aqg = (AQGImpl)( (AQGCQGNodeImpl)subNode ).getAQG();
            }
            else {
                // create artificial aqg
                aqg = AQGFactory.createEmptyAQG();
                // copy localization from the sub node
                aqg.setLocalization( subNode.getLocalization() );
                // add input as a block
                aqg.getRootBlock().addLeaf( subNode );
                // copy output variables from subnode
                ProjectedVarAnnotation nodeAnnot = (ProjectedVarAnnotation)subNode
                    .getAnnotation( CQGAnnotationType.PROJECTED_VARS );
                // insert aqg
                CQGNode cqgNode = RewritingUtility.insertAQGUpon( subNode, (SimpleAQG)aqg );
                // The localization is copied so the inserted AQG runs at the same place as the
                // leaf and can still be pushed together with it.
                cqgNode.setLocalization( subNode.getLocalization() );
                subNode = cqgNode;
                // This check comes after the insert, so a missing annotation still leaves the
                // inserted AQG in the graph.
                if ( nodeAnnot == null ) {
                    throw new LeSelectException(
                        "Internal Error. Parent UsedVariable Annotation is not available." );
                }
                List<PlanVariable> pUsedVars = nodeAnnot.getVariables();
                    // create references
                for ( PlanVariable planVar : pUsedVars ) {
                    RewritingUtility.createVariableNode( (SimpleAQG)aqg, planVar );
                }
            }
            // create new node
            PlanVariable input = RewritingUtility.insertFunctionEval( planTree, aqg,
                ComposedFunction.CONSTANT_STAR ).getPlanVariable();
            PlanAggregatVariable newAgg = planTree.createArtificialAggregatVariable(
                AggregateFunction.COUNT, false, input, false );
            newAggs.add( newAgg );
            // record duplicationFactor
            annotation.setDuplicationFactor( newAgg );
        }
        // create aggregation node, grouped when there are grouping variables
        Vector<PlanVariable> groupingVars = new Vector<PlanVariable>( gbAgg.getGroupingVariables() );
        AggregateNode aggNode = null;
        // With no grouping variables a plain aggregate node is used, which gives a single row.
        if ( groupingVars.size() == 0 ) {
            aggNode = planTree.createAggregateNode( newAggs );
        }
        else {
            aggNode = planTree.createGroupByAggregateNode( newAggs, groupingVars );
        }
        // create corresponding cqg node
        CQGImpl cqg = (CQGImpl)subNode.getCQG();
        CQGNode newNode = cqg.createCQGNode( aggNode );
        // insert node into cqg, above the leaf
        RewritingUtility.insertGroupByAggUpon( subNode, newNode );
        // attach annotation
        newNode.attachAnnotation( annotation );
        // copy localization of the leaf
        newNode.setLocalization( leaf.getLocalization() );
        // handle untrusted aggregation
        if ( gbAgg.isUntrusted() ) {
            aggNode.setUntrusted( true );
            newNode = RewritingUtility.insertUntrustedGbUpon( (PlanNodeCQGNodeImpl)newNode );
            newNode.attachAnnotation( annotation );
        }
        return newNode;
    }
    /**
     * Returns the node of var that is valid in the root block. For a variable in an inner block,
     * this is its type-6 outgoing node; an exception is thrown if there is none.
     */
    private static VariableVDGNode getRootVariableNode( AQG aqg, PlanVariable var )
        throws LeSelectInternalException
    {
        VDGImpl vdg = (VDGImpl)aqg.getVDG();
        VariableVDGNode varNode = vdg.getVariable( var );
        if ( varNode == null ) {
            throw new LeSelectInternalException( "Variable not found" );
        }
        if ( varNode.getBlockExpression() == aqg.getRootBlock() ) {
            return varNode;
        }
        // otherwise return the LOE node reached through an outgoing link
        for ( VDGLink linkOut : varNode.getOutgoingLinks() ) {
            if ( linkOut.getDestination().getType() == VDGNodeTypes.LOE ) {
                return (VariableVDGNode)linkOut.getDestination();
            }
        }
        // Should never happen
        throw new LeSelectInternalException( "LOE not found" );
    }
    /**
     * Removes the node and, recursively, every node that depends on it. A null node does nothing.
     */
    private static void removeNodeAndParents( AQG aqg, VDGNode node )
    {
        if ( node == null ) {
            return;
        }
        VDGImpl vdg = (VDGImpl)aqg.getVDG();
        // delete nodes reached by outgoing links
        for ( VDGLink linkOut : node.getOutgoingLinks() ) {
            removeNodeAndParents( aqg, linkOut.getDestination() );
        }
        // delete node
        vdg.removeVDGNode( node );
    }
    /**
     * Finds the union column that contains planVar in any branch, comparing by identity; returns
     * null when there is none.
     */
    private static PlanSetVariable getUnionVariable( UnionNode unionNode, PlanVariable planVar )
        throws LeSelectException
    {
        List<PlanSetVariable> unionVars = new ArrayList<PlanSetVariable>();
        unionNode.getOutputVariables( unionVars );
        for ( PlanSetVariable unionVar : unionVars ) {
            PlanVariable[] leafVars = unionVar.getVariables();
            for ( int i = 0; i < leafVars.length; i++ ) {
                if ( leafVars[i] == planVar ) {
                    return unionVar;
                }
            }
        }
        return null;
    }
    private static boolean hasLeafWithPreAggregation( CQGNode currentNode )
    {
        boolean hasPreAggregation = false;
        for ( CQGNode subNode : currentNode.getSubNodes() ) {
            RewritingGbAggAnnotation annotation = (RewritingGbAggAnnotation)subNode
                .getAnnotation( CQGAnnotationType.REWRITING_GBAGG );
            if ( annotation != null ) {
                // there is at least a thing w/ pushed agg
                hasPreAggregation = true;
                break;
            }
        }
        return hasPreAggregation;
    }
    /**
     * Re-exposes the sub node's projected columns in the AQG. A pre-aggregated column is replaced
     * by the new variable of each of its pushed aggregates.
     */
    private static void addProjectedVariables( SimpleAQG aqg, CQGNode subNode,
        RewritingGbAggAnnotation rewritingAnnot ) throws LeSelectException
    {
        // copy output variables from subnode
        ProjectedVarAnnotation nodeAnnot = (ProjectedVarAnnotation)subNode
            .getAnnotation( CQGAnnotationType.PROJECTED_VARS );
        if ( nodeAnnot == null ) {
            throw new LeSelectException(
                "Internal Error. Projected Variable Annotation is not available." );
        }
        List<PlanVariable> pUsedVars = nodeAnnot.getVariables();
            // create references
        for ( PlanVariable planVar : pUsedVars ) {
            if ( rewritingAnnot.isPreAggregated( planVar ) ) {
                List<PushedAggregate> pushedAggs = rewritingAnnot.getPreAggregations( planVar );
                for ( PushedAggregate pushedAgg : pushedAggs ) {
                    RewritingUtility.createVariableNode( aqg, pushedAgg.getNewAggregateVariable() );
                }
            }
            else {
                RewritingUtility.createVariableNode( aqg, planVar );
            }
        }
    }
}
