package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.BindAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.BindQueryNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EmptyNode;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.FakeVariable;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PipeNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanBindJoinVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule that transforms a tree
 * 
 * <pre>
 *             Subnode containing AeSR on vx
 *                        ^
 *                        |
 *                    ThisNode
 * </pre>
 * 
 * into:
 * 
 * <pre>
 *             Filter(vx = constants)           or BindJoin
 *                    ^                             ^
 *                    |                             |
 *                   AeSR                          union of evaluations
 *                    ^                             ^
 *                    |                             |
 *                Subnode                          AeSR
 *                                                   |
 *                                                   |
 *                                              clue/BindNode
 *                                                   ^
 *                                                   |
 *                                                 Subnode
 * </pre>
 * 
 * This rule is activated when the node is not computed locally, is localised differently from its parent, and contains an entity
 * solved by selection but none solved by a cache node.
 */
public class ResolveBindingWithSelection implements InferencePlanRule {

    /**
     * Applies the rewrite when a restriction is found below pipe nodes and returns a one-element
     * array holding the new plan root. It returns null when no AccessRestrictionNode is reached.
     */
    @Override
    public PlanNode[] activate( PlanNode aPlanNode,
                                InferenceCookie aCookie,
                                InferenceEngine inferenceEngine,
                                InferenceStrategy inferenceStrategy ) throws LeSelectException {

        PlanNode currentNode = aPlanNode;

        // Cross pipe nodes until AccessRestriction is reached:
        while( currentNode instanceof PipeNode && !( currentNode instanceof AccessRestrictionNode ) ) {
            currentNode = currentNode.getSubnodes()[0];
        }
        if( currentNode != null && currentNode instanceof AccessRestrictionNode ) {
            AccessRestrictionNode restriction = (AccessRestrictionNode)currentNode;

            Localization localization = currentNode.getLocalization();

            // vars and solutions are parallel lists, so index i of each refers to the same
            // variable. Later steps depend on this pairing.
            List<PlanVariable> vars = restriction.getResolvedVariablesWithConstants();
            List<List<PlanEvalVariable>> solutions = new ArrayList<List<PlanEvalVariable>>(); // A list per variable

            // Collect the constants and group them in a list of list
            for( PlanVariable var : vars ) {
                List<PlanEvalVariable> solutionsForVar = restriction.getSolutionWithConstants( var );
                solutions.add( solutionsForVar );
            }

            PlanNode result = null;

            // Use the capabilities checker:
            List<AccessRestrictionNode> arNodes = new ArrayList<AccessRestrictionNode>();
            arNodes.add( restriction );
            CapabilitiesChecker checker = new CapabilitiesChecker( arNodes, localization.getWrapperCapabilities(), currentNode.getPlanTree().getCompCollation(),
                    currentNode.getPlanTree().getSortCollation() );
            boolean canPushFilter = true;
            for( int i = 0; i < vars.size(); i++ ) {
                // If any single variable cannot have its filter pushed with its constants, the
                // whole restriction falls back to the bind join. No mix of the two plans is built.
                if( !checker.canPushFilterOnBoundColumn( vars.get( i ), solutions.get( i ) ) ) {
                    canPushFilter = false;
                    break;
                }
            }

            // Remove the local filters above that only restate the resolved constants.
            cleanUpFilters( aPlanNode, vars, solutions );

            if( canPushFilter ) {
                // For XML, the new filter is returned as the result and is not attached in place.
                // Otherwise the restriction is swapped in the tree and the original root is
                // returned.
                if( localization.isXML() ) {
                    // Here, it is enough to create a filter node to compute the constants:
                    result = constructFilterNode( restriction, vars, solutions );
                } else { // not XML, introduce a new filter node in place of the restriction:
                    currentNode.replaceNode( constructFilterNode( restriction, vars, solutions ) );
                    result = aPlanNode;
                }
            } else {// Create Bind Join construction
                result = constructBindJoinSubtree( restriction, aPlanNode, vars, solutions );
            }
            // The restricted variables are now solved in result subnode.
            while( vars.size() > 0 ) {
                restriction.setBindingSolvedWithPushedSelection( vars.remove( 0 ) );
            }

            // Mark the node in order not to resolve it again:
            aPlanNode.markApplied( this );

            return new PlanNode[] {result};
        }

        // A null return means the rule did not fire, and the node is not marked as applied.
        return null;
    }

    /**
     * Construct the sub-plan: Df(variable = const) on Fp(subnode) (with a single disjunction)
     * that computes all the solutions.
     * 
     * @param aNode
     * @param vars
     * @param solutions
     * @return
     * @throws LeSelectException
     */
    private FilterNode constructFilterNode( AccessRestrictionNode aNode,
                                            List<PlanVariable> vars,
                                            List<List<PlanEvalVariable>> solutions ) throws LeSelectException {

        PlanNode subNode;
        // A BindQueryNode filters its own subnode. Any other restriction is itself the scan that
        // gets filtered.
        if( aNode instanceof BindQueryNode ) { // subnode is XML
            subNode = ( (BindQueryNode)aNode ).getSubnode();
        } else {// subnode is relational
            subNode = (ScanAccessNode)aNode;
        }

        PlanTree planTree = subNode.getPlanTree();
        List<Disjunction> disjunctions = new ArrayList<Disjunction>(); // A disjunction per variable
        for( int i = 0; i < vars.size(); i++ ) { // Loop on vxj
            List<Term> terms = new ArrayList<Term>(); // A term per constant
            // Each variable becomes one disjunction with one equality term per constant. For
            // example, x with constants {1,2} gives (x=1 OR x=2), and the disjunctions are then
            // combined by conjunction.
            for( int j = 0; j < solutions.get( i ).size(); j++ ) { // loop on constants aj for vj
                PlanVariable pv = vars.get( i );
                PlanEvalVariable cst = solutions.get( i ).get( j );
                FakeVariable fv = new FakeVariable( 0, pv );
                Node node = new Node( fv, Node.VARIABLE ); // TODO: type is fixed here, it should depend on the variable
                node.setResultType( fv.getType() );
                Node whereNode = new Node( Node.EQUAL, node, (Node)cst.getExpression().getAnalysedExpressionNode() );
                whereNode.setResultType( WrapperTypes.BOOLEAN );
                WhereExpressionNode whereExpressionNode = new WhereExpressionNode( whereNode );
                Term newTerm = planTree.createTerm( whereExpressionNode, pv );
                terms.add( newTerm );
            }
            Disjunction newDisjunction = planTree.createDisjunction( terms );
            disjunctions.add( newDisjunction );
        }

        FilterNode filterNode = planTree.createFilterNode( planTree.createConjunction( disjunctions ) );
        filterNode.setLocalization( subNode.getLocalization() );

        // The filter gets a clone, so the original subnode is not shared. The clone is marked so
        // this rule does not fire again on it.
        subNode = (PlanNode)subNode.clone();
        subNode.markApplied( this );
        filterNode.setSubnode( subNode );

        return filterNode;
    }

    /**
     * Construct the Bind Join part of the plan of the following form:
     * 
     * <pre>
     *     BN
     *      | 1
     *      |
     *    BJN
     *    /  \
     *   2    seq
     *           \ 1
     *           CA2Xi
     *             / \ 1
     *            CAi ESN
     * 
     *                 1/     \
     *     subexpr1                subexprj
     * </pre>
     * 
     * @param node AccessRestriction node that will be replaced
     * @param thePlanNode Plan Node to be updated
     * @param boundVars
     * @param bindConstants
     * @return
     * @throws LeSelectException
     */
    private PlanNode constructBindJoinSubtree( AccessRestrictionNode node,
                                               PlanNode thePlanNode,
                                               List<PlanVariable> boundVars,
                                               List<List<PlanEvalVariable>> bindConstants ) throws LeSelectException {
        PlanTree thePlanTree = thePlanNode.getPlanTree();
        // construct the left sub-plan first
        // List of list of variables supplied for binding
        PlanNode leftSubPlan = null;
        List<PlanVariable> leftKeys = new ArrayList<PlanVariable>();
        // One variable with two or more constants forces every stage to be combined with
        // nested-loop joins. Otherwise each single-constant evaluation node takes the previous
        // plan as its subnode 0. For example, [a],[b,c] gives NLJoin(Eval(a), Union(b,c)).
        boolean pcIsNeeded = false;
        for( List<PlanEvalVariable> csts : bindConstants ) {
            if( csts.size() > 1 ) {
                pcIsNeeded = true;
            }
        }

        for( List<PlanEvalVariable> csts : bindConstants ) {
            PlanNode currentResolutionPlan = null;
            PlanVariable key = null;
            if( csts.size() > 1 ) {
                currentResolutionPlan = thePlanTree.createUnionOfEvaluations( csts );
                key = (PlanVariable)currentResolutionPlan.getOutputVariables().get( 0 );
            } else {
                // With a single constant, the evaluation variable itself is the key. Each constant
                // list must hold at least one entry, because get(0) throws on an empty list.
                key = (PlanVariable)csts.get( 0 );
                currentResolutionPlan = thePlanTree.createArtificialEvaluationNode( csts.get( 0 ) );
            }
            if( leftSubPlan == null ) {
                leftSubPlan = currentResolutionPlan;
            } else {
                if( pcIsNeeded ) {
                    PlanNode nlNode = thePlanTree.createNLJoinNode();
                    nlNode.setLeftSubnode( leftSubPlan );
                    nlNode.setRightSubnode( currentResolutionPlan );
                    leftSubPlan = nlNode;
                } else {
                    currentResolutionPlan.setIthSubnode( leftSubPlan, 0 );
                    leftSubPlan = currentResolutionPlan;
                }
            }
            // leftKeys stays index-aligned with boundVars and bindConstants.
            leftKeys.add( key );
        }

        // Test if Access Restriction Node is originally on a relation or on a
        // SORForest
        if( thePlanNode instanceof ScanAccessNode ) { // Construct a simple bind join on relation
            ScanAccessNode scanNode = (ScanAccessNode)node;
            QueryTable qTable = scanNode.getTable();
            // There is one slot per table column. Columns that are not bound keep a null key.
            PlanVariable[] keys = new PlanVariable[qTable.getTableMetaData().getColumnCount()];
            for( int i = 0; i < keys.length; i++ ) {
                PlanVariable var = scanNode.getPlanVariable( i );
                if( boundVars.contains( var ) ) {
                    // boundVars.indexOf maps the column variable to its position, and leftKeys at
                    // the same position holds the value that feeds the column.
                    keys[i] = leftKeys.get( boundVars.indexOf( var ) );
                }
            }
            // Construct the elements
            BindJoinNode theBJNode = thePlanTree.createBindJoinNode( keys, qTable );
            BindAccessNode theBANode = thePlanTree.createBindAccessNode( qTable, keys, null, null );
            theBJNode.setRightSubnode( theBANode );
            theBJNode.setLeftSubnode( leftSubPlan );
            return theBJNode;
        }

        // Here, thePlanNode is a XML node (bind query or scan query）

        // Construct the clue/bind node and the key elements
        // Part 2

        PlanNode rightSubnode = (PlanNode)thePlanNode.clone();
        // For a BindQueryNode, its inner subnode is cloned instead. This means the new bind node
        // does not wrap a second bind layer.
        if( thePlanNode instanceof BindQueryNode ) {
            rightSubnode = (PlanNode)( (BindQueryNode)thePlanNode ).getSubnode().clone();
        }
        rightSubnode.makeOrphan(); // TODO: may be the clone is already orphan... Then remove this call

        BindQueryNode bindNode = thePlanTree.createBindQueryNode( boundVars.toArray( new PlanVariable[boundVars.size()] ) );
        bindNode.setSubnode( rightSubnode );
        Localization aL10n = rightSubnode.getLocalization();
        bindNode.setLocalization( aL10n );

        // Part 3
        // Create the bindings and the bind join node
        PlanBindJoinVariable[] bjVars = new PlanBindJoinVariable[leftKeys.size()];
        for( int i = 0; i < bjVars.length; i++ ) {
            // The i-th left key binds the i-th restricted variable, so all three lists must stay
            // the same length and order.
            bjVars[i] = thePlanTree.createBindJoinVariable( leftKeys.get( i ), boundVars.get( i ) );
        }

        BindJoinNode bindJoin = thePlanTree.createCommonBindJoinNode( bjVars, false );
        bindJoin.setLeftSubnode( leftSubPlan );
        bindJoin.setRightSubnode( bindNode );
        return bindJoin;
    }

    @Override
    public InferenceCookie doesFilter( PlanNode aPlanNode ) throws LeSelectException {
        // This rule applies when the node is not computed locally, is localised differently from its parent,
        // and contains an entity solved by selection but none solved by a cache node.

        Localization locale = aPlanNode.getLocalization();
        Localization parentLocale = aPlanNode.getParentLocalization();
        // The rule needs a remote node whose localization differs from its parent, with at least
        // one entity solved by selection and none solved by a cache node.
        if( !locale.isLocal() && !locale.equals( parentLocale ) && Utils.containsEntitySolvedBySelection( aPlanNode ) && //
                !Utils.containsEntitySolvedByCacheNode( aPlanNode ) ) {
            return new DefaultInferenceRuleCookie();
        } else {
            return null;
        }
    }

    @Override
    public String getName() {
        return "ResolveBindingWithSelection";
    }

    /**
     * @param node
     * @param restrictedVars
     * @param constants
     * @throws LeSelectException
     */
    private void cleanUpFilters( PlanNode node,
                                 List<PlanVariable> restrictedVars,
                                 List<List<PlanEvalVariable>> constants ) throws LeSelectException {

        PlanNode currNode = node;
        while( currNode != null ) {
            // The climb skips remote nodes and crosses evaluation and empty nodes. It simplifies
            // every local filter it meets and stops at the first other local node or at the root.
            if( !currNode.getLocalization().isLocal() ) {// skip nodes that are not computed locally
                currNode = currNode.getParent();
            } else if( currNode instanceof EvaluationNode || currNode instanceof EmptyNode ) {
                // cross evaluation node - don't consider them
                currNode = currNode.getParent();
            } else if( currNode instanceof FilterNode ) {
                FilterNode filterNode = (FilterNode)currNode;

                simplify( filterNode, restrictedVars, constants );
                currNode = currNode.getParent();
            } else {
                currNode = null;
            }
        }
    }

    private void simplify( FilterNode filterNode,
                           List<PlanVariable> restrictedVars,
                           List<List<PlanEvalVariable>> solutions ) throws LeSelectException {
        List<List<Expression>> constants = new ArrayList<List<Expression>>();
        for( int i = 0; i < solutions.size(); i++ ) {
            List<Expression> exprs = new ArrayList<Expression>();
            for( PlanEvalVariable eval : solutions.get( i ) ) {
                exprs.add( eval.getExpression() );
            }
            constants.add( exprs );
        }

        List<Disjunction> oldDisjunctions = new ArrayList<Disjunction>();
        List<Disjunction> newDisList = new ArrayList<Disjunction>();
        // All disjunctions are taken out first, and only the kept ones are added back. Their
        // relative order is preserved.
        while( filterNode.countDisjunctions() > 0 ) {
            Disjunction d = filterNode.getDisjunction( 0 );
            filterNode.removeDisjunction( d );
            oldDisjunctions.add( d );

            boolean isResolutionFilter = false;
            PlanVariable var = null;
            List<Expression> result = new ArrayList<Expression>();
            // Both OR-of-equalities and IN forms yield the list of constants compared against the
            // single variable, whichever side of the term holds that variable.
            if( d.isConstantBindingRelation() ) {
                for( int i = 0; i < d.countTerms(); i++ ) {
                    Term term = d.getTerm( i );
                    if( term.getLeftExpression().isSimpleVariable() ) {
                        result.add( term.getRightExpression() );
                    } else {
                        result.add( term.getLeftExpression() );
                    }
                }
                var = d.getVariables().get( 0 );
            } else {
                if( d.isInBindingRelation() ) {
                    Term term = d.getTerm( 0 );
                    if( term.getLeftExpression().isSimpleVariable() ) {
                        result = term.getRightExpression().getInValuesExpressions();
                    } else {
                        result = term.getLeftExpression().getInValuesExpressions();
                    }
                    var = d.getVariables().get( 0 );
                }
            }

            // Disjunctions that are not of these two shapes leave var null and are always kept.
            if( var != null ) {
                int indexInVarsWithSols = restrictedVars.indexOf( var );

                if( indexInVarsWithSols != -1 ) {
                    List<Expression> exprs = new ArrayList<Expression>();
                    exprs.addAll( constants.get( indexInVarsWithSols ) );
                    // Removal uses Expression equality. A filter is dropped only when its
                    // constants cover every resolved constant for that variable. For example,
                    // solutions {1,2} and x IN (1,2,3) leave nothing, so the filter is dropped,
                    // while x=1 leaves {2}, so it is kept.
                    exprs.removeAll( result );
                    if( exprs.isEmpty() ) { // result comprises all constants in solutions list
                        isResolutionFilter = true;
                    }
                }
            }
            if( !isResolutionFilter ) { // Exclude bindings that correspond to the solution inference
                newDisList.add( d );
            }

        }
        // Add the other disjunctions
        if( newDisList.size() == 0 ) { // a null filter node
            PlanNode subNode = filterNode.getSubnode();
            filterNode.replaceNode( subNode );
        } else {
            for( Disjunction d : newDisList ) {
                filterNode.addDisjunction( d );
            }
        }
    }

}
