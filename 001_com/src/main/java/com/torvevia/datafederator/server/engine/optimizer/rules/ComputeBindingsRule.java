package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheNodeAccessImpl;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.NewOptimizerExceptionHelper;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.PlanBindingParameterVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQGFactory;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.PVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLinkTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGReachableMark;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExpressionImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGReachableMarkImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ComputeBindingsRule implements InferencePlanRule {

    private static class PushCacheNodesContext {

        CacheNode cacheNode = null;
        List<PlanVariable> cacheVariables = null;
        List<PlanVariable> nodeVariables = null;
        CQGNode cqgNode = null;

        PushCacheNodesContext(CQGNode cqgNode, CacheNode cacheNode, List<PlanVariable> cacheVariables, List<PlanVariable> nodeVariables) {
            this.cqgNode = cqgNode;
            this.cacheNode = cacheNode;
            this.cacheVariables = cacheVariables;
            this.nodeVariables = nodeVariables;
        }

        public CacheNode getCacheNode() {
            return this.cacheNode;
        }
    };


    // this class is used to represent an access restriction
    // it gathers all needed information for this access restriction
    // does not change anything in the cqg or the vdg
    private static class AccessLeaf {
        CQGNode cqgNode = null;
        PlanNode planNode = null;
        AccessRestrictionNode accessRestrictionNode = null;
        PlanTree planTree = null;
        VDG vdg = null;
        List<VVDGNode> nrVariables = null;
        boolean cannotBeSolved = false;

        AccessLeaf(VDG vdg, CQGNode leaf) throws LeSelectException {
            this.cqgNode = leaf;
            this.vdg = vdg;
            init();
        }

        private void init() throws LeSelectException {
            this.planNode = ((PlanNodeCQGNodeImpl) this.cqgNode).getPlanNode();
            this.planTree = this.planNode.getPlanTree();

            List<PlanVariable> outputVariables = new ArrayList<PlanVariable>();
            try {
                this.planNode.getOutputVariables(outputVariables);
            } catch (LeSelectException lse) {
                // do nothing
            }

            // here we search for access restriction
            if ((this.cqgNode.getAccessRestriction()) != null) {
                AccessRestrictionNode accessRestrictionNode = this.cqgNode.getAccessRestriction();
                this.accessRestrictionNode = accessRestrictionNode;

                // we have to solve all these non reachable variables ( if possible )
                List<PlanVariable> unsolvedVariables = accessRestrictionNode.getUnsolvedVariables();

                for (PlanVariable unsolvedVariable : unsolvedVariables) {
                    VDGNode vdgNode = this.vdg.getVDGNode(unsolvedVariable);

                    // the unsolved variable is not found in the VDG
                    // in this case the access restriction cannot be solved
                    if (vdgNode == null) {
                        this.cannotBeSolved = true;

                        // simply invalidate this leaf
                        return;
                    }

                    if (this.nrVariables == null) {
                        this.nrVariables = new ArrayList<VVDGNode>();
                    }

                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("Variable is not accessible: " + vdgNode);
                    }

                    this.nrVariables.add((VVDGNode) vdgNode);
                }
            }
        } // init


        boolean hasRestrictedAccess() {
            return this.nrVariables != null;
        }


        /**
         * Returns false when the leaf has no access restriction or no unsolved variables.
         */
        boolean onlyOptionalNeedResolution() {
            if ((this.accessRestrictionNode != null) && (this.nrVariables != null)) {
                List<PlanVariable> boundVars = new ArrayList<PlanVariable>();

                for (VVDGNode vNode : this.nrVariables) {
                    boundVars.add(vNode.getPlanVariable());
                }

                return ComputeBindingsUtil.onlyOptionalNeedResolution(this.accessRestrictionNode, boundVars);
            }

            return false;
        }


        String getEntityName() {
            return this.accessRestrictionNode.getName();
        } // getEntityName


        String getBoundColumnsString() {
            return this.accessRestrictionNode.getRestrictedColumnsForExceptionPrinting();
        }


        List<QualifiedColumnName> getQualifiedBoundColumnsString() {
            return this.accessRestrictionNode.getUnsolvedColumnsForPrinting();
        }


        // to use for debug
        public String toString() {
            List<VDGNode> nodes = new ArrayList<VDGNode>();
            // Assumes nrVariables is not null; calling it on a leaf without restricted access
            // would throw.
            nodes.addAll(this.nrVariables);

            return getEntityName() + "(" + this.cqgNode.getID() + ") : " + ComputeBindingsRule.printList(nodes);
        }

    } // class AccessLeaf


    // this class represents one candidate solution for a restricted access leaf
    // it contains the restricted variables, the corresponding solutions and the filter for each
    private static class SolutionForLeaf {
        AccessLeaf leaf = null;
        VDGImpl vdg = null;
        List<VDGNode> filters;
        List<VariableVDGNode> solutions;
        List<CQGNode> leavesOfSolution = null;
        List<BlockExpression> blockExpression = null;
        boolean needsOneLOJ = false;
        boolean isOuter = false;


        //An element number "i" from each list is corresponding to a filter found for one of the restricted variables
        //The number of this elements is the number of restricted variables
        SolutionForLeaf(VDGImpl vdg, AccessLeaf leaf, List<VDGNode> filters, List<VariableVDGNode> solutions, boolean isOuter) {
            this.vdg = vdg;
            this.leaf = leaf;
            this.filters = filters;
            this.solutions = solutions;
            this.isOuter = isOuter;
            init();
        }


        private void init() {
            // collect the CQG leaves and block expressions the solutions depend on

            this.leavesOfSolution = new ArrayList<CQGNode>();
            this.blockExpression = new ArrayList<BlockExpression>();

            List<VDGNode> toVisit = new ArrayList<VDGNode>();
            toVisit.addAll(solutions);

            while (!toVisit.isEmpty()) {
                VDGNode currentNode = toVisit.remove(0);
                
                // A type 6 node on the path means the solution depends on a left outer join
                // expression, which forces the multi block cache path.
                if(currentNode.getType() == VDGNodeTypes.LOE){
                    this.needsOneLOJ = true;
                }

                // Walking stops at type 1 variables, whose leaves and block expressions are
                // collected once each; other nodes are followed up their incoming links.
                if (currentNode.getType() == VDGNodeTypes.V) {
                    VVDGNode vNode = (VVDGNode) currentNode;
                    CQGNode vNodeLeaf = vNode.getAQGLeaf();
                    
                    // we add that leaf, only if it was not already in the solution
                    if (!leavesOfSolution.contains(vNodeLeaf)) {
                        leavesOfSolution.add(vNodeLeaf);

                        // we keep also the corresponding block expressions
                        BlockExpression be = vdg.getAQG().getBlockExpression(vNodeLeaf);

                        if (!blockExpression.contains(be)) {
                            blockExpression.add(be);
                        }
                    }
                }
                else {
                    VDGLink[] inLinks = currentNode.getIncomingLinks();

                    for (VDGLink inLink : inLinks) {
                        toVisit.add(inLink.getSource());
                    }
                } // each intermediate node
            } // the filters, the solutions and all intermediate nodes
        } // init


        /**
         * Ranks the solution by the cache nodes among its leaves.
         *
         * @return 1 if all leaves are cache nodes, 2 if the leaves mix cache nodes and other nodes,
         *         3 if the first leaf is not a cache node
         */
        public int getCacheNodeRanking() {

            // keep track of the ranking
            // 3 => default , 2 => is better, 1 => is even better
            int ranking = 3;

            for (CQGNode leaf : this.leavesOfSolution) {
                boolean isCacheNode = false;

                if (leaf.getType() == CQGNode.NOT_AQG) {
                    NodeType nodeType = ((PlanNodeCQGNodeImpl) leaf).getPlanNode().getNodeType();
                    isCacheNode = nodeType.equals(NodeType.CACHE_NODE);

                }

                if (isCacheNode) {
                    if (ranking == 3) {
                        ranking = 1;
                    }
                }
                else {
                    if (ranking == 1) {
                        // the solution is not an cache Node, we will need an extra level of cache
                        ranking = 2;
                    }
                }
            } // for
            
            return ranking;
        } // getCacheNodeRanking


        public String toString() {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < leaf.nrVariables.size(); i++) {
                VariableVDGNode restrictedVariable = leaf.nrVariables.get(i);
                sb.append("RestrictedVariable: " + restrictedVariable + "\n");
                sb.append("Solution: " + solutions.get(i) + "\n");
                sb.append("Filter: " + filters.get(i) + "\n");
                sb.append("\n");
            }

            return sb.toString();
        } // toString


        public boolean needsOnlyOneCache() {
            boolean result = true;
            
            // an outer solution needs only one cache if all its filters are of type 5
            if(this.isOuter){
                for (VDGNode filter : this.filters) {
                    if (filter.getType() != VDGNodeTypes.LOF) {
                        result = false;
                        break;
                    }
                }
    
                
            }
            
            return result;
        }
    } // SolutionForLeaf


    ///////
    // InferencePlanRule
    ///////

    public InferenceCookie doesFilter(PlanNode planNode) throws LeSelectException {
        if (!planNode.isRoot()) {
            return null;
        }

        return new DefaultInferenceRuleCookie();
    }


    public String getName() {
        return "ComputeBindingsRule";
    }


    /**
     * Compute bindings on a given CQG.
     * Bindings are solved either with compatible AQG nodes or with a CacheNode.
     */

    public PlanNode[] activate(PlanNode planNode, InferenceCookie cookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
            throws LeSelectException {
        int param = planNode.getPlanTree().getOptimizerParameters().getComputeBindingsRuleParameter();
        CQG cqg = ((CQGPlanNodeImpl) planNode).getCQG();

        List<PushCacheNodesContext> contexts = new ArrayList<PushCacheNodesContext>();
        contexts.add(new PushCacheNodesContext(cqg.getRoot(), null, null, null));

        pushCacheNodes(cqg, param, contexts);

        PlanNode result = planNode.getPlanTree().createCQGNode(cqg);

        return new PlanNode[] {
                    result
        };
    } // activate


    // this method is looking for access restriction in the CQG and plan to add caches
    private static void pushCacheNodes(CQG cqg, int param, List<PushCacheNodesContext> contexts) throws LeSelectException {
        // contexts are the nodes that are not solved yet
        // on the first pass, we should have only the root of the CQG

        while (!contexts.isEmpty()) {
            PushCacheNodesContext context = contexts.remove(0);
            CQGNode node = context.cqgNode;

            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("PushSelection under the cqggode #" + node.getID());
            }

            // the same node can appear more than once in the contexts
            if (node.isOptimized()) {
                continue;
            }

            // A remote node ends the walk; if a cache reaches an access restriction here, its
            // variables are mapped to the cache instead of going deeper.
            if (!node.getLocalization().isLocal()) {
                if ((node.getType() != CQGNode.AQG) && (context.cacheNode != null)) {
                    // in this situation we have to do a mapping between the variables of the cache node and
                    // the variables of the access restriction node which will be solved by same
                    PlanNode planNode = ((PlanNodeCQGNodeImpl) node).getPlanNode();

                    if (planNode instanceof AccessRestrictionNode) {
                        AccessRestrictionNode accessRestriction = (AccessRestrictionNode) planNode;

                        accessRestriction.setBindingSolvedWithCache(context.getCacheNode(), context.cacheVariables, context.nodeVariables);
                    }
                }

                // in any case we stop 
                continue;
            }
            else if (node.getType() != CQGNode.AQG) {
                resolveBindingsForNonAQG(cqg, (PlanNodeCQGNodeImpl) node, param, context, contexts);
            }
            else {
                // A false result ends the whole walk, so contexts still queued are not processed.
                if (!resolveBindingsForAQG(cqg, ((AQGCQGNodeImpl) node).getAQG(), (AQGCQGNodeImpl) node, param, context, contexts)) {
                    break;
                }
            } // it's a AQG
        } // while
    } // pushCacheNodes


    // this method find a solution with cacheNodes for all the bindings values an AQG node is looking for
    private static boolean resolveBindingsForAQG(CQG cqg, AQG aqg, AQGCQGNodeImpl cqgAqg, int param, PushCacheNodesContext currentContext,
            List<PushCacheNodesContext> contexts) throws LeSelectException {
        List<List<AccessLeaf>> unresolvedLeaves = prepareLeavesWithRestrictedAccess(cqg, aqg, cqgAqg, param, currentContext, contexts);

        // one of the access restrictions cannot be solved
        if (unresolvedLeaves == null) {
            // optimization won't continue
            return false;
        }

        // we can solve the binding values parameter with cacheNodes
        if ((unresolvedLeaves.size()) > 0 && (!resolveBindings(cqg, aqg, unresolvedLeaves, param, currentContext, contexts))) {

            // optimization won't continue
            return false;
        }

        return true;
    }


    // pushes the cache node of the current context (if any) down to the sub nodes of a non AQG node
    private static void resolveBindingsForNonAQG(CQG cqg, PlanNodeCQGNodeImpl cqgNode, int param, PushCacheNodesContext currentContext,
            List<PushCacheNodesContext> contexts) throws LeSelectException {
        NodeType nodeType = cqgNode.getPlanNode().getNodeType();
        CQGNode[] subNodes = ComputeBindingsUtil.getSubNodes(cqgNode);

        // can the cache node be pushed under it
        if ((currentContext.cacheNode != null) && (ComputeBindingsUtil.canPushCacheNodeUnder(cqgNode))) {
            List<PlanVariable> cacheUsedVariables = new ArrayList<PlanVariable>();
            List<PlanVariable> subNodeResolvedVariables = new ArrayList<PlanVariable>();

            // Union sides are pushed separately with side i of each set variable, so every side
            // gets its own variable mapping to the cache.
            if ((NodeType.UNION.equals(nodeType)) || (NodeType.UNION_DISTINCT.equals(nodeType))) {
                // we have to push all the bindings in all the sides
                for (int i = 0; i < subNodes.length; i++) {
                    CQGNode subNode = subNodes[i];

                    // a new list for each sub node
                    if (i > 0) {
                        cacheUsedVariables = new ArrayList<PlanVariable>();
                        subNodeResolvedVariables = new ArrayList<PlanVariable>();
                    }

                    // search for each set variable which variable is concerned
                    for (PlanVariable var : currentContext.nodeVariables) {
                        if (var instanceof PlanSetVariable) {
                            PlanSetVariable setVar = (PlanSetVariable) var;

                            PlanSetVariable eqSetVar = (PlanSetVariable) setVar.searchEqualVariable(cqgNode.getPlanNode().getOutputVariables());

                            // Only set variables reach the sides of the union; other variables in
                            // the context are dropped for this node.
                            PlanVariable subVar = eqSetVar.getVariables()[i];

                            subNodeResolvedVariables.add(subVar);
                            PlanVariable cacheVar = currentContext.cacheVariables.get(currentContext.nodeVariables.indexOf(setVar));
                            cacheUsedVariables.add(cacheVar);
                        } // set variable
                    } // var

                    PushCacheNodesContext context = new PushCacheNodesContext(subNode, currentContext.cacheNode, cacheUsedVariables, subNodeResolvedVariables);

                    contexts.add(context);
                } // for on subnodes
            }
            else if (NodeType.GROUP_BY_AGGREGATE.equals(nodeType)) {
                // we push it only, if it is in the group by list
                CQGNode subNode = cqgNode.getOutgoingLinks()[0].getDestination();

                GroupByAggregateNode gbNode = (GroupByAggregateNode) cqgNode.getPlanNode();
                List<PlanVariable> gbVars = gbNode.getGroupByVariables();

                // Only group by variables keep their values below the aggregate; when none of them
                // is bound, the subtree gets no cache at all.
                for (PlanVariable var : currentContext.nodeVariables) {
                    if (gbVars.contains(var)) {
                        PlanVariable cacheVar = currentContext.cacheVariables.get(currentContext.nodeVariables.indexOf(var));
                        cacheUsedVariables.add(cacheVar);
                        subNodeResolvedVariables.add(var);
                    }
                }

                PushCacheNodesContext context = null;

                if (cacheUsedVariables.size() == 0) {
                    context = new PushCacheNodesContext(subNode, null, null, null);
                }
                else {
                    context = new PushCacheNodesContext(subNode, currentContext.cacheNode, cacheUsedVariables, subNodeResolvedVariables);
                }

                contexts.add(context);
            }
            else if (NodeType.OUTER_JOIN.equals(nodeType)) {
                PushCacheNodesContext context = new PushCacheNodesContext(subNodes[0], null, null, null);
                contexts.add(context);

                context = new PushCacheNodesContext(subNodes[1], null, null, null);
                contexts.add(context);
            }
            else if (NodeType.TARGET_TABLE_ACCESS_RESTRICTION_NODE.equals(nodeType)) {
                AccessRestrictionNode accessRestrictedNode = (AccessRestrictionNode) cqgNode.getPlanNode();
                accessRestrictedNode.setBindingSolvedWithCache(currentContext.getCacheNode(), currentContext.cacheVariables, currentContext.nodeVariables);
                CQGNode subNode = subNodes[0];

                // the same cache and variables are pushed to the sub node
                PushCacheNodesContext context = new PushCacheNodesContext(subNode, currentContext.cacheNode, currentContext.cacheVariables,
                        currentContext.nodeVariables);
                contexts.add(context);
            }
            else {
                // here the node must have only one child
                if ((subNodes != null) && (subNodes.length <= 1)) {

                    // we simply push the cacheNode down the tree
                    CQGNode subNode = subNodes[0];

                    PushCacheNodesContext context = new PushCacheNodesContext(subNode, currentContext.cacheNode, currentContext.cacheVariables,
                            currentContext.nodeVariables);
                    contexts.add(context);
                }
                else {
                    throw new LeSelectInternalException("Here, the current node must have only one child");
                }
            } // push selection in any other case
        }
        else {
            // no cacheNode available
            for (CQGNode subNode : subNodes) {
                contexts.add(new PushCacheNodesContext(subNode, null, null, null));
            } // for on subnodes
        } // no cacheNode available
    }


    private static List<List<AccessLeaf>> prepareLeavesWithRestrictedAccess(CQG cqg, AQG aqg, AQGCQGNodeImpl cqgAqg, int param,
            PushCacheNodesContext currentContext, List<PushCacheNodesContext> contexts) throws LeSelectException {
        VDG vdg = aqg.getVDG();

        // first we try to resolve as possible the variables (only the PVDGNodes)

        PVDGNode[] pNodes = vdg.getPVariables();

        List<PVDGNode> unresolvedParameters = new ArrayList<PVDGNode>();

        // the leaves created for the parameters are not pushed into the contexts
        List<CQGNode> leavesToSkip = new ArrayList<CQGNode>();

        for (PVDGNode pNode : pNodes) {
            PlanVariable bindingVariable = pNode.getPlanVariable();

            // the parameter is already available when the cacheNode contains this parameter
            if ((currentContext.nodeVariables == null) || (!currentContext.nodeVariables.contains(bindingVariable))) {
                unresolvedParameters.add(pNode);
            }
        }

        for (PVDGNode pNode : unresolvedParameters) {
            PlanVariable bindingVariable = pNode.getPlanVariable();

            VDGLink[] outLinks = pNode.getOutgoingLinks();
            List<FVDGNode> bindingFilters = new ArrayList<FVDGNode>();

            List<Expression> constants = null;

            for (VDGLink outLink : outLinks) {
                VDGNode dest = outLink.getDestination();

                if (dest.getType() == VDGNodeTypes.F) {
                    FVDGNode fNode = (FVDGNode) dest;

                    if (!fNode.isBindingFunction()) {
                        if (fNode.isConstantBindingRelation()) {
                            bindingFilters.add(fNode);

                            // we get for each node all the constants
                            // and we compute the intersection
                            if (constants == null) {
                                constants = AQGUtil.getConstantsFromBindingRelation(fNode);
                            }
                            else {
                                List<Expression> oldList = constants;
                                constants = new ArrayList<Expression>();

                                for (Expression constant : AQGUtil.getConstantsFromBindingRelation(fNode)) {
                                    if (oldList.contains(constant)) {
                                        constants.add(constant);
                                    }
                                }
                            }
                        }
                    } // we don't treat it
                } // FILTER
            } // all the output link of the PVDGNode

            // When no binding filter exists, constants is still null, but the first test already
            // short circuits; an empty intersection of constants also leaves the parameter
            // unbound.
            if ((bindingFilters.size() == 0) || (constants.size() == 0)) {
                // this parameter was not binded up to this point of planning

                throw NewOptimizerExceptionHelper.unresolvedInputParameterException(((PlanBindingParameterVariable) bindingVariable).getParameterName());
            }

            PlanTree planTree = bindingVariable.getPlanTree();
            PlanNode resolutionForParameter = null;

            // A single constant gives one evaluation node, several constants give a union of
            // evaluations, so the parameter is fed by every allowed value.
            if (constants.size() == 1) {
                resolutionForParameter = planTree.createArtificialEvaluationNode(constants.get(0));
            }
            else {
                resolutionForParameter = planTree.createUnionOfEvaluationsFromExpressions(constants);
            }

            // the new local variable is the first output variable
            PlanVariable newPlanVar = (PlanVariable) resolutionForParameter.getOutputVariables().get(0);

            CQGNode resolutionForParameterCQGNode = AQGFactory.createCQGNodes((CQGImpl) cqg, resolutionForParameter);
            // These evaluation leaves are generated here and hold no access restriction, so no
            // context is queued for them.
            leavesToSkip.add(resolutionForParameterCQGNode);
            ((CQGImpl) cqg).addLink(cqgAqg, resolutionForParameterCQGNode);

            // add it also into the block expression of the AQG
            ((AQGImpl) aqg).getRootBlock().addLeaf(resolutionForParameterCQGNode);

            // add a new VVDGNode
            VVDGNode vNode = ((VDGImpl) vdg).createVVDGNode(newPlanVar, aqg.getRootBlock(), resolutionForParameterCQGNode);

            // Links to the binding filters are not moved, because those filters are removed just
            // below together with the parameter node.
            for (VDGLink link : outLinks) {
                if (!bindingFilters.contains(link.getDestination())) {
                    // replace the variable in the node linked with the pnode
                    vNode.addOutgoing(link);
                    link.setSource(vNode);

                    AQGUtil.replaceVariable(link.getDestination(), bindingVariable, newPlanVar);
                }
            }

            // remove the pNode
            ((VDGImpl) vdg).removeVDGNode(pNode);

            // remove the fvdgNodes
            for (FVDGNode bindingFilter : bindingFilters) {
                ((VDGImpl) vdg).removeVDGNode(bindingFilter);
            }
        } // first we try to solve all the parameter with evaluation nodes

        // the PVDGNodes have changed so we have to renew them
        pNodes = vdg.getPVariables();

        // then we generate a first level of cacheNode with the available parameters if the bindings values exist
        if (currentContext.cacheNode != null) {
            for (PVDGNode pNode : pNodes) {
                PlanVariable bindingParam = pNode.getPlanVariable();

                // Every parameter left at this point must be provided by the cache node of the
                // context; otherwise it is an internal error.
                int indexInCacheNode = currentContext.nodeVariables.indexOf(bindingParam);

                if (indexInCacheNode == -1) {
                    throw new LeSelectInternalException("Binding parameter not found");
                }

                // we have to make this CacheNode access arrives at the PVDGNode
                PlanVariable cacheNodeVar = currentContext.cacheVariables.get(indexInCacheNode);

                // The cache value is exposed through a new evaluation variable, and that variable
                // replaces the parameter in every node the parameter fed.
                PlanEvalVariable fakeEvaluation = Utils.createFakeEvaluation(cacheNodeVar.getPlanTree(), cacheNodeVar);

                List<PlanVariable> cacheAccessOuputVariables = new ArrayList<PlanVariable>();
                List<PlanVariable> cacheAccessInputVariables = new ArrayList<PlanVariable>();
                cacheAccessOuputVariables.add(fakeEvaluation);
                cacheAccessInputVariables.add(cacheNodeVar);

                CacheNodeAccessImpl cacheNodeRef = new CacheNodeAccessImpl(currentContext.getCacheNode(), cacheAccessInputVariables, cacheAccessOuputVariables);

                CQGNode cacheNodeCQGNodeRef = ((CQGImpl) cqg).createCQGNode(cacheNodeRef);

                ((CQGImpl) cqg).addLink(cqgAqg, cacheNodeCQGNodeRef);

                // add it also into the block expression of the AQG
                ((AQGImpl) aqg).getRootBlock().addLeaf(cacheNodeCQGNodeRef);

                // this VVDGNode is related to the CacheNode access
                VVDGNode vNode = ((VDGImpl) vdg).createVVDGNode(fakeEvaluation, aqg.getRootBlock(), cacheNodeCQGNodeRef);

                VDGLink[] outLinks = pNode.getOutgoingLinks();

                for (VDGLink link : outLinks) {
                    vNode.addOutgoing(link);

                    link.setSource(vNode);

                    AQGUtil.replaceVariable(link.getDestination(), bindingParam, fakeEvaluation);
                }

                // here finally we removed our pVDGNode
                ((VDGImpl) vdg).removeVDGNode(pNode);
            }
        }

        // a FVDGNode which is still a bindingFunction becomes an ordinary filter
        for (FVDGNode filter : vdg.getFilters()) {
            if (filter.isBindingFunction()) {
                filter.setBindingFunction(false);
            }
        }

        // look in the leaves with restricted access

        CQGNode[] aqgLeaves = aqg.getLeaves();

        List<VVDGNode> nrVdgLeaves = new ArrayList<VVDGNode>();

        Map<CQGNode, AccessLeaf> mapCQGNodeToAccessLeaf = new TreeMap<CQGNode, AccessLeaf>();
        List<AccessLeaf> unresolvedLeaves = new ArrayList<AccessLeaf>();

        for (CQGNode aqgLeaf : aqgLeaves) {
            VDGNode[] vdgLeavesForCQGNode = vdg.getVDGLeaves(aqgLeaf);

            boolean leafHasAccessRestriction = false;

            // mark also leaves VDGNodes nodes as reachable variablea
            setCQGNodeLeavesReachable(vdgLeavesForCQGNode);

            if (aqgLeaf.getType() == CQGNode.NOT_AQG) {
                AccessLeaf leaf = new AccessLeaf(vdg, aqgLeaf);

                if (leaf.cannotBeSolved) {
                    // in this particular situation an access restriction cannot be solved anyway
                    if (!leaf.onlyOptionalNeedResolution()) {
                        return null;
                    }
                    else {
                        // we remove all the unsolved bindings
                        ComputeBindingsUtil.removeAllUnsolvedBindings(leaf.accessRestrictionNode);

                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("No resolution found for the access restriction " + leaf.getEntityName() + " : all optional input columns set to free");
                        }

                        // With nrVariables set to null, hasRestrictedAccess returns false and
                        // the leaf is not kept in the unresolved list.
                        leaf.nrVariables = null;
                        // simply say no more variable to solve
                    }
                }

                if (leaf.hasRestrictedAccess()) {
                    mapCQGNodeToAccessLeaf.put(aqgLeaf, leaf);
                    nrVdgLeaves.addAll(leaf.nrVariables);
                    unresolvedLeaves.add(leaf);
                    leafHasAccessRestriction = true;
                }
            }

            if (!leafHasAccessRestriction) {
                if (!leavesToSkip.contains(aqgLeaf)) {
                    PushCacheNodesContext context = new PushCacheNodesContext(aqgLeaf, null, null, null);
                    contexts.add(context);
                }
            }
        } // aqgLeaves

        if (nrVdgLeaves.isEmpty()) {
            // there is not restricted accessed variable
            return new ArrayList<List<AccessLeaf>>();
        }

        // there are restricted variable we have to solve

        // set the marks "is accesible" on the variables which are satisfied by constants
        List<EVDGNode> evaluations = vdg.getEvalAsList();

        // Reachability is marked in order: constants and parameters first, then the restricted
        // leaves are blocked, and only then the remaining leaves are propagated, so blocked
        // variables are not overwritten.
        for (EVDGNode evaluation : evaluations) {
            if (evaluation.isConstant()) {
                ComputeBindingsUtil.setReachableMark(evaluation, true);

                // propagates by transitive closure
                ComputeBindingsUtil.propagateReachable(evaluation);
            }
        }

        // PVDGNode means also that this node is accesible
        PVDGNode[] pnodes = vdg.getPVariables();

        for (PVDGNode pNode : pnodes) {
            ComputeBindingsUtil.setReachableMark(pNode, true);

            // propagates by transitive closure
            ComputeBindingsUtil.propagateReachable(pNode);
        }

        // we block all the variable produced by the access to the leaf
        for (AccessLeaf leaf : unresolvedLeaves) {
            List<VVDGNode> varForLeaf = vdg.getVDGLeavesAsList(leaf.cqgNode);

            for (VVDGNode leafVariable : varForLeaf) {
                if (!nrVdgLeaves.contains(leafVariable)) {
                    nrVdgLeaves.add(leafVariable);
                }
            }
        }

        // we mark as non reachable all the variable produced by the unresolved access restricted leaves
        ComputeBindingsUtil.propagateNonReachable(nrVdgLeaves);

        List<VVDGNode> rVdgLeaves = new ArrayList<VVDGNode>();

        // take all the leaves of the VDG
        rVdgLeaves.addAll(vdg.getVDGLeavesAsList());

        // remove the leaves of the unresolved access restrictions
        for (AccessLeaf leaf : unresolvedLeaves) {
            rVdgLeaves.removeAll(vdg.getVDGLeavesAsList(leaf.cqgNode));
        }

        // reachable from the simple variable which are not associated to an access restriction leaf
        ComputeBindingsUtil.propagateReachable(rVdgLeaves);

        // The groups follow the order of the block expressions, and resolveBindings solves them
        // group by group in that order.
        List<BlockExpression> blockExpressionsOrder = AQGUtil.generateBlockExpressionOrder(aqg);

        // order the unresolved leaves depending on the order of appearance of the block expressions
        List<List<AccessLeaf>> orderedUnresolvedLeaves = new ArrayList<List<AccessLeaf>>();

        for (BlockExpression blockExpression : blockExpressionsOrder) {
            List<AccessLeaf> blockUnresolvedLeaves = new ArrayList<AccessLeaf>();

            for (AccessLeaf unresolvedLeaf : unresolvedLeaves) {
                CQGNode[] blockExpressionLeaves = blockExpression.getLeaves();

                for (CQGNode leafInBlock : blockExpressionLeaves) {
                    if (unresolvedLeaf.cqgNode.equals(leafInBlock)) {
                        blockUnresolvedLeaves.add(unresolvedLeaf);
                    }
                }
            }

            if (blockUnresolvedLeaves.size() > 0) {
                orderedUnresolvedLeaves.add(blockUnresolvedLeaves);
            }
        }

        return orderedUnresolvedLeaves;
    } // prepareLeavesWithRestrictedAccess


    private static boolean resolveBindings(CQG cqg, AQG aqg, List<List<AccessLeaf>> allUnresolvedLeaves, int param,
            PushCacheNodesContext solutionsForParameters, List<PushCacheNodesContext> contexts) throws LeSelectException {

        if (TraceLog.S.wouldTrace()) {
            for (int i = 0; i < allUnresolvedLeaves.size(); i++) {
                TraceLog.S("List of non-accessible leaves: " + allUnresolvedLeaves.get(i));
            }
        }

        VDG vdg = aqg.getVDG();
        int minLevel = 0;
        int maxLevel = 5;
        int constraintLevel = minLevel;

        for (List<AccessLeaf> unresolvedLeaves : allUnresolvedLeaves) {

            // Each pass solves at most one leaf, so the leaves left over are retried with the
            // reachability marks updated by that leaf.
            while (!unresolvedLeaves.isEmpty()) {
                List<List<SolutionForLeaf>> currentSolutions = new ArrayList<List<SolutionForLeaf>>();

                // we need equivalence information between VVDGNode
                EquivalenceManager<VariableVDGNode> manager = new EquivalenceManager<VariableVDGNode>();
                createEquivalenceClasses(manager, vdg);

                if (TraceLog.S.wouldTrace()) {
                    TraceLog.S("Equivalence classes: \n" + manager.getEquivalentClasses() + "\n");
                }

                for (int index = 0; index < unresolvedLeaves.size(); index++) {
                    AccessLeaf cLeaf = unresolvedLeaves.get(index);
                    List<VVDGNode> nrVariables = cLeaf.nrVariables;
                    List<List<VariableVDGNode>> solCandidates = new ArrayList<List<VariableVDGNode>>();

                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("Searching solution for leaf: " + cLeaf);
                    }

                    boolean allVarsHaveSolutions = true;

                    for (int i = 0; i < nrVariables.size(); i++) {
                        VVDGNode nrVariable = nrVariables.get(i);
                        EquivalenceClass<VariableVDGNode> nrVarClass = manager.getEquivalenceClass(nrVariable);
                        List<VariableVDGNode> nrVarCList = nrVarClass.getElements();

                        List<VariableVDGNode> tmp = new ArrayList<VariableVDGNode>();
                        for (VariableVDGNode nrVar : nrVarCList) {
                            tmp.addAll(enrichWithExtendedEquivalences(manager, nrVar));
                        }
                        // The extended equivalences are added to the list returned by the class,
                        // so that list must be a copy owned by the caller or the manager's class
                        // would grow too.
                        nrVarCList.addAll(tmp);

                        // The restricted variable cannot solve itself, so it is removed from its
                        // own candidates.
                        nrVarCList.remove(nrVariable);

                        Iterator<VariableVDGNode> it = nrVarCList.iterator();

                        while (it.hasNext()) {
                            VDGNode eqVar = it.next();

                            // It is useless to join constant to a node
                            if ((eqVar.getType() == VDGNodeTypes.E) && ((EVDGNode) eqVar).isConstant()) {
                                // this variable cannot be a solution
                                it.remove();
                            }
                            else {
                                VDGReachableMark mark = ComputeBindingsUtil.getReachableMark(eqVar);

                                // Every variable should carry a reachable mark after
                                // prepareLeavesWithRestrictedAccess; a missing mark means the
                                // marking steps were skipped and is treated as an internal error.
                                if (mark == null) {
                                    TraceLog.Error("ERROR VDG is: " + vdg);
                                    throw new LeSelectInternalException("Not marked: " + eqVar);
                                }

                                // those nodes cannot be used as solutions
                                if (!mark.isReachable()) {
                                    it.remove();
                                }
                            }
                        }

                        if (nrVarCList.size() != 0) {
                            solCandidates.add(nrVarCList);
                        }
                        else {
                            if (TraceLog.S.wouldTrace()) {
                                TraceLog.S("Could not find a solution for: " + nrVariable);
                            }

                            allVarsHaveSolutions = false;
                            break;
                        }
                    }

                    if (!allVarsHaveSolutions) {
                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("Could not solve leaf: " + cLeaf + " because not all NR variables have a solution");
                        }
                    }
                    else {
                        // this should give us a list of solutions for each leaves with corresponding filters
                        List<SolutionForLeaf> allSolutionsForLeaf = chooseSolutionsForOneLeaf(vdg, cLeaf, solCandidates, manager, constraintLevel);

                        // remove the solutions without leaves and those needing more than one cache
                        Iterator<SolutionForLeaf> solutionIterator = allSolutionsForLeaf.iterator();

                        while (solutionIterator.hasNext()) {
                            SolutionForLeaf sol = solutionIterator.next();

                            if (sol.leavesOfSolution.size() == 0) {
                                solutionIterator.remove();
                            }
                            else if (!sol.needsOnlyOneCache()) {
                                if (TraceLog.S.wouldTrace()) {
                                    TraceLog.S("Joins cannot be pushed because" + "BindQueryNode can't be solved" + "by more than one cache");
                                }

                                solutionIterator.remove();
                            }
                        }

                        if (allSolutionsForLeaf.size() == 0) {
                            if (TraceLog.S.wouldTrace()) {
                                TraceLog.S("Could not solve leaf: " + cLeaf + " because all solution have been rejected");
                            }
                        }
                        else {
                            currentSolutions.add(allSolutionsForLeaf);
                        }
                    }
                } // each solution

                // The search fails only after the highest level; below it, an empty pass just
                // raises constraintLevel and the loop retries the same leaves.
                if ((currentSolutions.size() == 0) && (constraintLevel == maxLevel)) {

                    // search for one whose only optional need resolution
                    AccessLeaf leafWithOnlyOptional = null;

                    for (AccessLeaf accessLeaf : unresolvedLeaves) {
                        if (accessLeaf.onlyOptionalNeedResolution()) {
                            leafWithOnlyOptional = accessLeaf;
                            break;
                        }
                    }

                    if (leafWithOnlyOptional != null) {
                        // The leaf is found through its first restricted variable, so the leaf
                        // must have at least one.
                        CQGNode res = leafWithOnlyOptional.nrVariables.get(0).getAQGLeaf();

                        // its leaf becomes reachable
                        for (VVDGNode var : vdg.getVDGLeavesAsList(res)) {
                            ComputeBindingsUtil.setReachableMark(var, true);
                            ComputeBindingsUtil.propagateReachable(var);
                        }

                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("No resolution found for the access restriction " + leafWithOnlyOptional.getEntityName()
                                       + " : all optional input columns set to free");
                        }

                        // we remove all the unsolved bindings
                        ComputeBindingsUtil.removeAllUnsolvedBindings(leafWithOnlyOptional.accessRestrictionNode);
                        unresolvedLeaves.remove(leafWithOnlyOptional);
                        // After any leaf is solved or freed the level goes back to the minimum,
                        // because the new reachable variables can make stricter solutions possible
                        // for the remaining leaves.
                        constraintLevel = minLevel;
                        currentSolutions = null;
                    }
                    else {
                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("No resolution found.");
                        }

                        return false;
                    }
                }
                else if (currentSolutions.size() > 0) { // a solution for this leaf has been found
                    // add one cache node to the solutionForLeaf + change the vdg
                    SolutionForLeaf solution = chooseBestSolution(currentSolutions);
                    PushCacheNodesContext leafContext = updateAQGOnSolutionForAccessNode(cqg, solution, param);

                    if (leafContext != null) {
                        contexts.add(leafContext);
                    }

                    // the variables of the solved leaf become reachable
                    CQGNode res = solution.leaf.nrVariables.get(0).getAQGLeaf();

                    for (VVDGNode var : vdg.getVDGLeavesAsList(res)) {
                        ComputeBindingsUtil.setReachableMark(var, true);
                        ComputeBindingsUtil.propagateReachable(var);
                    }

                    if (TraceLog.S.wouldTrace()) {
                        TraceLog.S("Leaf " + solution.leaf.getEntityName() + " has been solved");
                    }

                    unresolvedLeaves.remove(solution.leaf);
                    constraintLevel = minLevel;
                    currentSolutions = null;
                }
                else {
                    // no solution found, we relax the constraints
                    constraintLevel++;
                } // pass case
            } // while a leaf can be solved
        } // all the lists of unresolved leaves

        return true;
    } // resolveBindings


    /**
     * Expects at least one leaf with at least one solution; an empty list would fail on the first
     * get.
     */
    private static SolutionForLeaf chooseBestSolution(List<List<SolutionForLeaf>> allSolutionsForAllLeaves) {

        // by default we have ranking = 3
        int currentRank = 3;
        SolutionForLeaf chosenSolution = allSolutionsForAllLeaves.get(0).get(0);

        for (List<SolutionForLeaf> allSolutionsForLeaf : allSolutionsForAllLeaves) {
            for (SolutionForLeaf solution : allSolutionsForLeaf) {
                int aRank = solution.getCacheNodeRanking();

                if (currentRank > aRank) {
                    chosenSolution = solution;
                    currentRank = aRank;
                }
            }
        } // all solutions

        // a rank below 3 means that a solution starts with a cache node
        if (currentRank != 3) {
            return chosenSolution;
        }

        // otherwise we choose by profitability: how many solutions of the other leaves contain this solution

        List<List<Integer>> allProf = new ArrayList<List<Integer>>();
        int maxProfitability = 0;

        for (List<SolutionForLeaf> allSolutionsForLeaf : allSolutionsForAllLeaves) {
            List<Integer> profLeaf = new ArrayList<Integer>();

            for (SolutionForLeaf solution : allSolutionsForLeaf) {
                int profitability = 0;

                for (List<SolutionForLeaf> allSolutionsForLeaf2 : allSolutionsForAllLeaves) {
                    if (allSolutionsForLeaf == allSolutionsForLeaf2) {
                        continue; // same node
                    }

                    for (SolutionForLeaf solution2 : allSolutionsForLeaf2) {
                        if (solution2.leavesOfSolution.containsAll(solution.leavesOfSolution)) {
                            profitability++;
                        }
                    }
                }

                if (maxProfitability < profitability) {
                    maxProfitability = profitability;
                }

                profLeaf.add(profitability);
            } // the solutions for the leaves

            allProf.add(profLeaf);
        } // the allSolutionsForAllLeaves

        chosenSolution = null;

        for (List<SolutionForLeaf> allSolutionsForLeaf : allSolutionsForAllLeaves) {
            int indexOfLeaf = allSolutionsForAllLeaves.indexOf(allSolutionsForLeaf);

            for (SolutionForLeaf solution : allSolutionsForLeaf) {
                int indexOfSolution = allSolutionsForLeaf.indexOf(solution);

                int profitability = (allProf.get(indexOfLeaf)).get(indexOfSolution);

                // only the solutions with the maximum profitability are candidates
                if ((profitability == maxProfitability)) {
                    if (chosenSolution == null) {
                        chosenSolution = solution;
                    }
                    else {
                        // the solution with less leaves is preferred
                        if (chosenSolution.leavesOfSolution.size() > solution.leavesOfSolution.size()) {
                            chosenSolution = solution;
                        }
                    }
                }
            }
        }

        return chosenSolution;
    } // chooseBestSolution


    // set the mark as reachable on this node
    private static void setCQGNodeLeavesReachable(VDGNode[] vdgLeavesForCQGNode) {
        for (int j = 0; j < vdgLeavesForCQGNode.length; j++) {
            vdgLeavesForCQGNode[j].attachMark(new VDGReachableMarkImpl(true));
        }
    }


    /**
     * Builds the cartesian product of candidates, one per restricted variable in nrVariables
     * order; with candidate lists of sizes 2, 3 and 1 this yields 2*3*1 = 6 combinations, so the
     * count grows multiplicatively with the number of restricted variables.
     */
    private static List<SolutionForLeaf> chooseSolutionsForOneLeaf(VDG vdg, AccessLeaf leaf, List<List<VariableVDGNode>> nrSolutionVariable,
            EquivalenceManager<VariableVDGNode> eqMan, int level) throws LeSelectException {

        // the block expression of the first restricted variable
        BlockExpression originBE = leaf.nrVariables.get(0).getBlockExpression();

        List<VVDGNode> nrVariables = leaf.nrVariables;

        // make all the possible combinations of candidates
        List<List<VariableVDGNode>> currentSolutions = new ArrayList<List<VariableVDGNode>>();
        currentSolutions.add(new ArrayList<VariableVDGNode>());

        for (int index = 0; index < nrVariables.size(); index++) {
            List<VariableVDGNode> solForVar = nrSolutionVariable.get(index);
            List<List<VariableVDGNode>> tempSolutions = new ArrayList<List<VariableVDGNode>>();

            for (VariableVDGNode sol : solForVar) {
                for (List<VariableVDGNode> iSol : currentSolutions) {
                    List<VariableVDGNode> newList = new ArrayList<VariableVDGNode>();
                    newList.addAll(iSol);

                    newList.add(sol);
                    tempSolutions.add(newList);
                }
            }

            currentSolutions = tempSolutions;
        }

        List<SolutionForLeaf> allLeafSolutions = new ArrayList<SolutionForLeaf>();

        for (List<VariableVDGNode> oneSolution : currentSolutions) {
            // for each possible solution

            List<VDGNode> filters = new ArrayList<VDGNode>();
            List<VariableVDGNode> solutions = new ArrayList<VariableVDGNode>();
            boolean solutionToConsider = true;
            // Only the block extension of the last left outer join filter found is kept; the
            // solution is outer when any of its filters came from a left outer join.
            BlockExtension loj = null;

            for (int k = 0; k < oneSolution.size(); k++) {
                VariableVDGNode solutionNode = oneSolution.get(k);
                VVDGNode nrVarNode = leaf.nrVariables.get(k);

                VDGNode commonFilter = null;

                if (eqMan.isEquivalent(nrVarNode, solutionNode)) {

                    commonFilter = vdg.getEquiF(nrVarNode, solutionNode);

                    // An equivalence filter is created only from level 1 upward, so level 0
                    // accepts only equalities already present as filters in the VDG.
                    if ((commonFilter == null) && (level > 0)) {
                        // creates the equivalence filter
                        commonFilter = vdg.createEquivFilter(nrVarNode, solutionNode);
                    }
                }
                else {
                    // if it is not in equivalence, it can still be reached through a left outer join filter

                    if (level >= 3) {
                        List<VariableVDGNode> eqNVars = eqMan.getEquivalenceClass(nrVarNode).getElements();

                        boolean found = false;

                        for (VariableVDGNode eqNVar : eqNVars) {
                            commonFilter = vdg.getEquiLOF(solutionNode, eqNVar);

                            if (commonFilter != null) {
                                loj = ((LOFVDGNode) commonFilter).getBlockExtension();
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            commonFilter = null;
                        }
                    }
                    else {
                        commonFilter = vdg.getEquiLOF(solutionNode, nrVarNode);

                        if (commonFilter != null) {
                            loj = ((LOFVDGNode) commonFilter).getBlockExtension();
                        }
                    }
                }

                // for this particular solution, at least one variable does not have a filter
                if (commonFilter == null) {
                    solutionToConsider = false;
                    break;
                }

                filters.add(commonFilter);
                solutions.add(solutionNode);
            } // for each variable which is not reachable ( we have the solutions and the filter)

            if (solutionToConsider) {
                SolutionForLeaf oneLeafSolution = new SolutionForLeaf((VDGImpl) vdg, leaf, filters, solutions, loj != null);

                // restriction phase for each level of optimization
                boolean acceptSolution = false;

                // The level grows from 0 to 5 in resolveBindings; each level accepts a different
                // shape of solution, and a failed pass at one level retries all leaves at the
                // next.
                switch (level) {
                    case 0:
                    case 1:
                        // all the leaves of the solution must be connected
                        acceptSolution = (oneLeafSolution.leavesOfSolution.size() < 1 || (ComputeBindingsUtil.checkAllLeavesConnected(((VDGImpl) vdg)
                                .getAQG(), oneLeafSolution.leavesOfSolution)));
                        break;

                    case 2:
                    case 3:
                        // only outer solutions
                        if (oneLeafSolution.isOuter) {
                            acceptSolution = true;
                            
                        }
                        break;

                    case 4:
                        // a non outer solution is accepted if its unlinked leaves can be extended
                        if (!oneLeafSolution.isOuter) {
                            // At level 4 the leaves may be replaced by an extended set, so
                            // leavesOfSolution no longer matches what init collected from the
                            // solutions.
                            List<CQGNode> newSolution = ComputeBindingsUtil.extendUnlinkedLeaves(vdg, originBE, oneLeafSolution.leavesOfSolution);

                            if (newSolution != null) {
                                oneLeafSolution.leavesOfSolution = newSolution;
                                acceptSolution = true;
                            }
                            else {
                                acceptSolution = false;
                            }
                        }
                        break;

                    case 5:
                        // only solutions whose leaves are not all connected
                        if (!ComputeBindingsUtil.checkAllLeavesConnected(((VDGImpl) vdg).getAQG(), oneLeafSolution.leavesOfSolution)) {
                            acceptSolution = true;
                        }
                        break;

                    default:
                        break;
                } // switch solving strategy level

                if (acceptSolution) {
                    allLeafSolutions.add(oneLeafSolution);
                }
            } // equi filter
        } // possible combinations

        return allLeafSolutions;
    } // chooseSolutionsForOneLeaf


    // builds the equivalence classes from the simple equality filters between variables
    private static void createEquivalenceClasses(EquivalenceManager<VariableVDGNode> manager, VDG vdg) {
        List<FVDGNode> filters = vdg.getFiltersAsList();

        for (FVDGNode filter : filters) {
            Disjunction disj = filter.getDisjunction();

            // only a simple equality
            if (disj.countTerms() == 1) {
                Term term = disj.getTerm(0);

                if (!term.isEquality()) {
                    continue;
                }

                Expression leftExpression = term.getLeftExpression();
                Expression rightExpression = term.getRightExpression();

                if (leftExpression.isConstant() || rightExpression.isConstant()) {
                    continue;
                }

                if (!(leftExpression.isSimpleVariable() && rightExpression.isSimpleVariable())) {
                    continue;
                }

                if ((leftExpression.getVariables().size() != 1) || (rightExpression.getVariables().size() != 1)) {
                    continue;
                }

                VariableVDGNode lvar = (VariableVDGNode) vdg.getVDGNode(leftExpression.getVariable(0));

                VariableVDGNode rvar = (VariableVDGNode) vdg.getVDGNode(rightExpression.getVariable(0));

                // set the equivalence
                manager.setEquivalence(lvar, rvar);
            }
        }
    }


    private static void updateVDGNodeBlockExpression(VDGNode vdgNode, BlockExpression be) {
        switch (vdgNode.getType()) {
        case VDGNodeTypes.V:
        case VDGNodeTypes.E:
            ((VariableVDGNode)vdgNode).setBlockExpression(be);
        break;

        case VDGNodeTypes.F:
            ((FVDGNode)vdgNode).setBlockExpression(be);
        break;

        default:

        break;
        }
    }


    private static PushCacheNodesContext updateAQGOnSolutionForAccessNode(CQG cqg, SolutionForLeaf boundLeafSolution, int param) throws LeSelectException {
        List<CQGNode> expressionLeaves = boundLeafSolution.leavesOfSolution;
        VDGImpl oldVdg = boundLeafSolution.vdg;

        List<VariableVDGNode> solutions = boundLeafSolution.solutions;
        List<VDGNode> filters = boundLeafSolution.filters;
        List<VVDGNode> nrVariables = boundLeafSolution.leaf.nrVariables;

        AccessLeaf toBeSolved = boundLeafSolution.leaf;

        // A solution spanning more than one block expression, or depending on a left outer join
        // expression node, must move whole blocks and takes the multi block path.
        if ((boundLeafSolution.blockExpression.size() > 1) || (boundLeafSolution.needsOneLOJ)) {
            return createMultiBlockCacheNode((CQGImpl) cqg, oldVdg, boundLeafSolution);
        }

        // mark the relation on the block expression
        ComputeBindingsUtil.colourMaximumExpression(oldVdg, boundLeafSolution.blockExpression.get(0), expressionLeaves);

        // When the single leaf of the solution is already a cache node, it is reused directly and
        // the CQG is left unchanged.
        CacheNode cacheNode = getSolutionAsCache(expressionLeaves, oldVdg);

        if (cacheNode != null) {
            // create the mapping for the next time
            List<PlanVariable> leftBoundVariables = new ArrayList<PlanVariable>();
            List<PlanVariable> rightBoundVariables = new ArrayList<PlanVariable>();

            for (int i = 0; i < solutions.size(); i++) {
                leftBoundVariables.add(solutions.get(i).getPlanVariable());
                rightBoundVariables.add(nrVariables.get(i).getPlanVariable());
            }

            return new PushCacheNodesContext(toBeSolved.cqgNode, cacheNode, leftBoundVariables, rightBoundVariables);
        }
        else {
            return createAndReplaceCacheNodeFromAQG((CQGImpl) cqg, oldVdg, toBeSolved, expressionLeaves, filters, nrVariables,solutions, boundLeafSolution.isOuter);
        }
    }


    // helper method to check if the solution is already one cacheNode
    static CacheNode getSolutionAsCache(List<CQGNode> expressionLeaves, VDG oldVdg) throws LeSelectException {
        // if the number of leaves is not 1 it's impossible to return a cacheNode
        if (expressionLeaves.size() != 1) {
            return null;
        }
        // all coloured nodes must be variable nodes
        List<VDGNode> allColouredNodes = ComputeBindingsUtil.getColouredNodes(oldVdg, 1);
        for (VDGNode vdgNode : allColouredNodes)
        {
            if(vdgNode.getType() != VDGNodeTypes.V)
            {
                return null;
            }
        }

        CQGNode leaf = expressionLeaves.get(0);

        if ((leaf.getType() != CQGNode.AQG)) {
            PlanNode planNode = ((PlanNodeCQGNodeImpl) leaf).getPlanNode();

            if (planNode.getNodeType().equals(NodeType.CACHE_NODE)) {
                return (CacheNode) planNode;
            }
        }
        return null;
    }


    // moves the coloured part of the AQG into a new AQG placed under a new cache node
    private static PushCacheNodesContext createAndReplaceCacheNodeFromAQG(CQGImpl oldCQG, VDGImpl oldVDG, AccessLeaf rightLeaf, List<CQGNode> aqgLeaves, List<VDGNode> filters,
                                                                          List<VVDGNode> nrVariables,
                                                                          List<VariableVDGNode> solutions, boolean isOuter) throws LeSelectException {
        
        AQGImpl oldAQG = oldVDG.getAQG();
        AQGImpl newAQG = new AQGImpl();

        VDGImpl newVDG = newAQG.createVariableDependencyGraph();
        BlockExpressionImpl rootBlock = newAQG.createBlockExpression();
        
        // collect and move all leaves to rootBlock
        for (CQGNode leaf : aqgLeaves) {
            rootBlock.addLeaf(leaf);
        }

        // collect all dependencies before deleting vdgNodes
        // and remove links from coloured to uncoloured nodes
        Map<VDGNode, List<VDGLink>> depNodes = new TreeMap<VDGNode, List<VDGLink>>();
        for (VDGNode depNode : ComputeBindingsUtil.getColouredNodes(oldVDG, 0))
        {
            VDGLink [] incomingLinks = depNode.getIncomingLinks();
            List<VDGLink> listDep = new ArrayList<VDGLink>();
            depNodes.put(depNode, listDep);
            for (VDGLink inLink : incomingLinks) {
                VDGNode inNode = inLink.getSource();
                if(ComputeBindingsUtil.getColour(inNode) == 1)
                {
                    listDep.add(inLink);
                    inNode.removeOutgoing(inLink);
                }
            }
        }  // for all coloured VDG leaves    

       // move all coloured node from the old VDG to the new one
       // and move them in the new Block Expression
        for (VDGNode remNode : ComputeBindingsUtil.getColouredNodes(oldVDG, 1)) {
            oldVDG.removeVDGNode(remNode);

            // update the block expression
            updateVDGNodeBlockExpression(remNode, rootBlock);

            newVDG.addVDGNode(remNode);
        }
        
        // The moved nodes carry colour and reachable marks from the old VDG, which must not leak
        // into the new AQG.
        newVDG.removeAllMarks();
        
        // create a conversion table between the variable of the left part
        // and the variables of the right part
        List<PlanVariable> leftBoundVariables = new ArrayList<PlanVariable>();
        List<PlanVariable> rightBoundVariables = new ArrayList<PlanVariable>();

        for (int i = 0; i < solutions.size(); i++) {
            leftBoundVariables.add(solutions.get(i).getPlanVariable());
            rightBoundVariables.add(nrVariables.get(i).getPlanVariable());
        }

        // link everything with the new node
        CQGNode oldAQGAsCQGNode = oldCQG.getCQGNodeByAQG(oldAQG);

        CQGNode newAQGAsCQGNode = oldCQG.createCQGNode(newAQG);

        BlockExpression oldBE = oldVDG.getAQG().getBlockExpression(aqgLeaves.iterator().next());

        // move the links of the leaves from the old AQG to the new one
        CQGLink cqgLink = null;
        for (CQGNode toRemove : aqgLeaves) {

            oldBE.removeLeaf(toRemove);

            // Each moved leaf is assumed to have exactly one incoming CQG link, the one from the
            // old AQG node.
            cqgLink = toRemove.getIncomingLinks()[0];
            oldCQG.removeLink(oldAQGAsCQGNode, toRemove, cqgLink);
            oldCQG.addLink(newAQGAsCQGNode, toRemove);
        }

        CacheNode cacheNode = rightLeaf.planNode.getPlanTree().createCacheNode(leftBoundVariables);
        CQGNode cacheNodeCQGNode = oldCQG.createCQGNode(cacheNode);

        oldCQG.addLink(oldAQGAsCQGNode, cacheNodeCQGNode);
        oldCQG.addLink(cacheNodeCQGNode, newAQGAsCQGNode);

        // the cache node replaces the moved leaves in the old block expression
        oldBE.addLeaf(cacheNodeCQGNode);

        for (VDGNode depNode : depNodes.keySet())
        {
            List<VDGLink> udpateLinks = depNodes.get(depNode);
            for (VDGLink link : udpateLinks) {
                PlanVariable var =  ((VariableVDGNode)link.getSource()).getPlanVariable();
                // Variables read from the moved part become outputs of the cache node unless they
                // are already bound by it.
                if(!leftBoundVariables.contains(var))
                {
                    cacheNode.addOuputVariable(var);
                }

                VDGNode vdgNode = oldVDG.getVDGNode(var);

                // the variable does not exists yet
                if (vdgNode == null) {
                    vdgNode = oldVDG.createVVDGNode(var, oldAQG.getRootBlock(), cacheNodeCQGNode);
                    ComputeBindingsUtil.setReachableMark(vdgNode, true);
                }
                else if(vdgNode.getType() == VDGNodeTypes.V)
                {
                    // the variable now comes from the cache node
                    ((VVDGNode)vdgNode).setAQGLeaf(cacheNodeCQGNode);
                }
                link.setSource(vdgNode);
                vdgNode.addOutgoing(link);
            }
        }

        PushCacheNodesContext context = new PushCacheNodesContext(rightLeaf.cqgNode, cacheNode, leftBoundVariables, rightBoundVariables);

        return context;
    } // createAndReplaceCacheNodeFromAQG


    // moves the blocks of a solution spanning several block expressions into a new AQG placed under a new cache node
    private static PushCacheNodesContext createMultiBlockCacheNode(CQGImpl oldCQG, VDGImpl oldVDG, SolutionForLeaf boundLeafSolution) throws LeSelectException {
        List<CQGNode> expressionLeaves = new ArrayList<CQGNode>();
        List<VariableVDGNode> solutions = boundLeafSolution.solutions;
        List<VVDGNode> nrVariables = boundLeafSolution.leaf.nrVariables;
        AccessLeaf rightLeaf = boundLeafSolution.leaf;
        AQGImpl oldAQG = oldVDG.getAQG();

        // The integer marks used for colouring are cleared because this path selects blocks rather
        // than coloured nodes.
        oldVDG.removeMarks(VDGMarkType.INTEGER);

        // search all BEs that have to be move somewhere
        List<BlockExpression> blocksToMove = new ArrayList<BlockExpression>();
        blocksToMove.addAll(boundLeafSolution.blockExpression);

        // add all the block expressions for the variables
        for (VariableVDGNode solution : solutions) {
            BlockExpression solBExpression = solution.getBlockExpression();

            if (solBExpression == null) {
                // a LOE VDG node: take the nullable block of its block extension
                BlockExtension loj = ((LOEVDGNode) solution).getBlockExtension();
                solBExpression = oldVDG.getAQG().getNullableBlock(loj);
            }

            if (!blocksToMove.contains(solBExpression)) {
                blocksToMove.add(solBExpression);
            }
        }

        List<BlockExpression> toVisit = new ArrayList<BlockExpression>();

        toVisit.addAll(blocksToMove);

        // Closes the set of blocks to move: any block joined by a left outer join with a moved
        // block must move as well, or the outer join would be split between the two AQGs.
        while (!toVisit.isEmpty()) {
            BlockExpression curBExpression = toVisit.remove(0);

            List<BlockExpression> preservedBlocks = new ArrayList<BlockExpression>();

            BlockExtension loj = oldAQG.getExportingBlock(curBExpression);

            if (loj == null) {
                if (!blocksToMove.contains(curBExpression)) {
                    blocksToMove.add(curBExpression);
                }
            }
            else {
                preservedBlocks.addAll(getPreservedBlocks(oldVDG, loj));
            }

            BlockExtension[] linkedLojs = oldAQG.getLinkedLOJ(curBExpression);

            // for all the linkedLoj, we compute the preserved BE
            for (BlockExtension linkedLoj : linkedLojs) {
                preservedBlocks.addAll(getPreservedBlocks(oldVDG, linkedLoj));
            }

            for (BlockExpression be : preservedBlocks) {
                if (!blocksToMove.contains(be)) {
                    blocksToMove.add(be);
                    toVisit.add(be);
                }
            }
        }

        // The root block must be among the moved blocks; otherwise the old AQG could not be
        // rebuilt around the new cache node.
        if (!blocksToMove.contains(oldAQG.getRootBlock())) {
            throw new LeSelectInternalException("Could not find root block");
        }

        for (BlockExpression be : blocksToMove) {
            for (CQGNode leaf : be.getLeaves()) {
                expressionLeaves.add(leaf);
            }
        }

        // create the new AQG from the blocks to move
        AQG newAQG = AQGUtil.dettachAQG(oldAQG, blocksToMove);
        VDG newVDG = newAQG.getVDG();

        newVDG.removeAllMarks();

        // move the leaves of the old root block into the new root block
        for (CQGNode leaf : oldAQG.getRootBlock().getLeaves()) {
            oldAQG.removeLeaf(leaf);
            newAQG.getRootBlock().addLeaf(leaf);
        }

        List<PlanVariable> leftBoundVariables = new ArrayList<PlanVariable>();
        List<PlanVariable> rightBoundVariables = new ArrayList<PlanVariable>();

        for (int i = 0; i < solutions.size(); i++) {
            leftBoundVariables.add(solutions.get(i).getPlanVariable());
            rightBoundVariables.add(nrVariables.get(i).getPlanVariable());
        }

        // link everything with the new node
        CQGNode oldAQGAsCQGNode = oldCQG.getCQGNodeByAQG(oldAQG);

        CQGNode newAQGAsCQGNode = oldCQG.createCQGNode(newAQG);

        BlockExpression oldBE = oldAQG.getRootBlock();

        CQGLink cqgLink = null;

        for (CQGNode toRemove : expressionLeaves) {
            oldBE.removeLeaf(toRemove);

            cqgLink = toRemove.getIncomingLinks()[0];
            oldCQG.removeLink(oldAQGAsCQGNode, toRemove, cqgLink);
            oldCQG.addLink(newAQGAsCQGNode, toRemove);
        } // for all cqgNodes of Leaves

        CacheNode cacheNode = rightLeaf.planNode.getPlanTree().createCacheNode(leftBoundVariables);
        CQGNode cacheNodeCQGNode = oldCQG.createCQGNode(cacheNode);

        oldCQG.addLink(oldAQGAsCQGNode, cacheNodeCQGNode);

        oldCQG.addLink(cacheNodeCQGNode, newAQGAsCQGNode);

        // the cache node becomes a leaf of the old root block
        oldBE.addLeaf(cacheNodeCQGNode);

        // After the move, the VDG leaves with no AQG leaf are the variables now produced by the
        // cache node, so they are attached to it and marked reachable.
        for (VVDGNode depNode : oldVDG.getVDGLeavesAsList(null)) {
            depNode.setAQGLeaf(cacheNodeCQGNode);
            ComputeBindingsUtil.setReachableMark(depNode, true);

            if (!leftBoundVariables.contains(depNode.getPlanVariable())) {
                cacheNode.addOuputVariable(depNode.getPlanVariable());
            }
        }

        // This list is not used after it is built; only the returned context is queued by the
        // caller.
        List<PushCacheNodesContext> cacheNodeContexts = new ArrayList<PushCacheNodesContext>();
        cacheNodeContexts.add(new PushCacheNodesContext(cacheNodeCQGNode, null, null, null));

        // the context for the next pass
        PushCacheNodesContext context = new PushCacheNodesContext(rightLeaf.cqgNode, cacheNode, leftBoundVariables, rightBoundVariables);
        return context;
    } // createMultiBlockCacheNode


    private static List<VariableVDGNode> enrichWithExtendedEquivalences(EquivalenceManager<VariableVDGNode> manager, VariableVDGNode var ) {
        List<VariableVDGNode> result = new ArrayList<VariableVDGNode>();

        VDGLink[] outLinks = var.getOutgoingLinks();

        for (VDGLink outLink : outLinks) {
            VDGNode vdgNode = outLink.getDestination();
            // Type 5 nodes are left outer join filters; a simple variable equality among them
            // widens the candidates with the equivalence classes of its variable inputs.
            if(vdgNode.getType() == VDGNodeTypes.LOF)
            {
                LOFVDGNode lofNode = (LOFVDGNode)vdgNode;
                // is this a filter between variables
                if(lofNode.getDisjunction().isSimpleVariableEquality())
                {
                    // we add the equivalence classes of the input variables of the filter
                    VDGLink[] lofInLinks = lofNode.getIncomingLinks();

                    for (VDGLink lofInLink : lofInLinks) {
                        if(lofInLink.getType() == VDGLinkTypes.P)
                        {
                            VariableVDGNode pVar = (VariableVDGNode)lofInLink.getSource();

                            List<VariableVDGNode> eq = manager.getEquivalenceClass(pVar).getElements();

                            result.addAll(eq);
                        }
                    }


                }
            }
        }

        return result;
    }


    /**
     * Follows nested left outer join expressions recursively until only plain block expressions
     * remain; the result can contain duplicates.
     */
    private static List<BlockExpression> getPreservedBlocks(VDG vdg, BlockExtension loj) {
        List<BlockExpression> result = new ArrayList<BlockExpression>();

        LOFVDGNode[] lofs = vdg.getLof(loj);

        for (LOFVDGNode lof : lofs) {
            List<VariableVDGNode> preservedNodes = vdg.getPreserved(lof);

            for (VariableVDGNode preservedNode : preservedNodes) {
                // if it is simply a preserved block expression
                if ((preservedNode.getType() == VDGNodeTypes.V) || (preservedNode.getType() == VDGNodeTypes.E)) {
                    result.add(preservedNode.getBlockExpression());
                }
                // if it is still a LOE
                else {
                    LOEVDGNode loeNode = (LOEVDGNode) preservedNode;
                    result.addAll(getPreservedBlocks(vdg, loeNode.getBlockExtension()));
                }
            }
        }

        return result;
    }


    static String printList(List<VDGNode> nodes) {
        StringBuffer sb = new StringBuffer();

        for (VDGNode node : nodes) {
            sb.append(node.getID());
            sb.append(", ");
        }

        return sb.toString();
    }
} // ComputeBindingsRule
