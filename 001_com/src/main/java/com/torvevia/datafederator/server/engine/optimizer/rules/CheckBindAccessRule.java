/*
 * Checks that every binding column of the access restrictions in the root CQG can be bound, and
 * throws a no-binding exception naming the columns otherwise. activate first walks the CQG with
 * computeAllNodesToSolve, which frees optional bindings, collects restrictions that remain
 * unsolved and may splice out BIND_QUERY nodes with nothing left to bind. If any restriction
 * remains unsolved, its variables are grouped into equivalence-class edges of a fresh ECDG:
 * classes from each AQG's VDG, outer-join pairs linked by dominance, and singletons for the rest.
 * computeOptimalExpression adds further dominance and CycleAlgorithm resolves cycles. The input
 * columns of the non-dominated edges become the column groups reported in the exception.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.CycleAlgorithm;
import com.torvevia.datafederator.server.engine.optimizer.ECDG;
import com.torvevia.datafederator.server.engine.optimizer.ECDG.Edge;
import com.torvevia.datafederator.server.engine.optimizer.NewOptimizerExceptionHelper;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNodeType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This Inference rule checks if all binding columns of access restrictions nodes
 * can be solved. Otherwise an exception (no Bindings) is thrown.
 */
public class CheckBindAccessRule implements InferencePlanRule {

    /**
     * {@inheritDoc}
     */
    public final String getName() {
        return "checkBindAccessRule";
    }

    /**
     * {@inheritDoc}
     */
    public InferenceCookie doesFilter(PlanNode aPlanNode)
                                           throws LeSelectException {
        // Only the root qualifies, because activate walks the whole CQG from its root.
        if (aPlanNode.isRoot()) {
            return new DefaultInferenceRuleCookie();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
        InferenceEngine aInferenceEngine, InferenceStrategy aStrategy)
        throws LeSelectException {
        ECDG ecdg = new ECDG();
        // Assumes the root is a CQGPlanNodeImpl holding a CQGImpl; otherwise the casts throw
        // ClassCastException.
        CQGImpl cqg = (CQGImpl) ((CQGPlanNodeImpl) aPlanNode).getCQG();
        List<AccessRestrictionNode> unsolvedNodes = new ArrayList<AccessRestrictionNode>();

        // Check all nodes
        computeAllNodesToSolve(cqg, unsolvedNodes);
        if (unsolvedNodes.size() > 0) {

            // compute the AQG equivalence classes
            List<PlanVariable> allUnsolvedColumns = new ArrayList<PlanVariable>();
            // contains keeps the list free of duplicates, so a variable left unsolved by two
            // restrictions yields one column.
            for (AccessRestrictionNode arNode : unsolvedNodes) {
                List<PlanVariable> unsolvedColumnsForARNode = arNode.getUnsolvedVariables();
                for (PlanVariable unsolvedPV : unsolvedColumnsForARNode) {
                    if (!allUnsolvedColumns.contains(unsolvedPV)) {
                        allUnsolvedColumns.add(unsolvedPV);
                    }
                }
            }

            // Removes from allUnsolvedColumns every column matched by an AQG equivalence class or
            // by a left outer join. Afterwards the list holds only the columns no AQG accounted
            // for.
            getEquivalenceClassesFromAQG(allUnsolvedColumns, cqg, ecdg);

            // Each leftover column becomes a singleton edge with no VDG.
            addRemainingUnsolvedColumns(allUnsolvedColumns, ecdg);

            // All dominance links, from outer joins and from this step, are added before
            // CycleAlgorithm is built over the ECDG.
            computeOptimalExpression(ecdg);
            CycleAlgorithm algo = new CycleAlgorithm(ecdg);
            algo.resolveCycles();

            List<List<PlanVariable>> outerList = new ArrayList<List<PlanVariable>>();
            // Edges marked dominated are dropped. Each remaining edge contributes its input
            // columns as one group in the error.
            for (Edge edge : ecdg.getAllEquivalenceClasses()) {
                if (!edge.isDominated()) {
                    outerList.add(edge.getInputColumns());
                }
            }

            List<List<QualifiedColumnName>> outerColumnList = new ArrayList<List<QualifiedColumnName>>();
            // Output variables of all scan access nodes are gathered once. They are used to map
            // each unsolved variable to an equal table variable whose qualified column name can be
            // printed.
            List<PlanTableVariable> outputVars = getOutputVarsFromScanNodes(cqg);
            for (List<PlanVariable> innerList : outerList) {
                List<QualifiedColumnName> innerColumnList = new ArrayList<QualifiedColumnName>();
                for (PlanVariable pv : innerList) {
                    // Variables with no equal scan output are only traced. A group left empty is
                    // not reported at all.
                    PlanTableVariable unsolvedColumnsForPrinting = getUnsolvedColumnsForPrinting(pv, outputVars);
                    if (unsolvedColumnsForPrinting != null) {
                        innerColumnList.add(unsolvedColumnsForPrinting.getQualifiedColumnName());
                    } else {
                        if (TraceLog.S.wouldTrace()) {
                            TraceLog.S("equivalent variable not found");
                        }
                    }
                }
                if (!innerColumnList.isEmpty()) {
                    outerColumnList.add(innerColumnList);
                }
            }

            // The flat list concatenates all groups in order and is passed alongside the grouped
            // list.
            List<QualifiedColumnName> outerColumnListForPrinting = new ArrayList<QualifiedColumnName>();
            for (List<QualifiedColumnName> outerColumns : outerColumnList) {
                outerColumnListForPrinting.addAll(outerColumns);
            }
            // Thrown whenever at least one unsolved restriction was found, even if no column could
            // be mapped for printing.
            throw NewOptimizerExceptionHelper.noBindingException(
                outerColumnListForPrinting, outerColumnList);
        }
        return null;
    }


    /**
     * Returns null for a null variable; otherwise returns whatever searchEqualVariable yields over
     * the scan outputs, cast to PlanTableVariable.
     */
    private PlanTableVariable getUnsolvedColumnsForPrinting (PlanVariable pv, List<PlanTableVariable> outputVars){
        if (pv != null) {
            PlanTableVariable equalVariable = (PlanTableVariable) pv.searchEqualVariable(outputVars);
            return equalVariable;
        }
        return null;
    }

    /**
     * Breadth-first walk over the whole CQG, taking from the front and appending subnodes. Every
     * ACCESS node that is a PlanNodeCQGNodeImpl is cast to ScanAccessNode, and its output
     * variables are appended in visiting order, with duplicates kept.
     */
    private List<PlanTableVariable> getOutputVarsFromScanNodes(CQGImpl cqg)
        throws LeSelectException {
        List<CQGNode> toProcess = new ArrayList<CQGNode>();
        toProcess.add(cqg.getRoot());
        List<PlanTableVariable> resultList = new ArrayList<PlanTableVariable>();
        while (!toProcess.isEmpty()) {
            CQGNode currNode = toProcess.remove(0);
            // scanAccessNodes are of type plan node
            if (currNode instanceof PlanNodeCQGNodeImpl && CQGNodeType.getType(currNode) == CQGNodeType.ACCESS) {
                PlanNode planNode = ((PlanNodeCQGNodeImpl) currNode)
                    .getPlanNode();
                ScanAccessNode scanNode = (ScanAccessNode) planNode;
                Vector<PlanTableVariable> outputVariables = scanNode.getOutputVariables();
                resultList.addAll(outputVariables);
            }
            toProcess.addAll(currNode.getSubNodes());
        }
        return resultList;
    }


    /**
     * Breadth-first walk that, for each AQG node, builds the VDG's equivalence classes and adds
     * one ECDG edge per class holding a still-unsolved column. The edge gets all class members,
     * with the unsolved members as its inputs. Matched columns leave allUnsolvedColumns at once,
     * so a later AQG cannot claim them again. Example: unsolved [a,b] and class {a,x} give an edge
     * with members [a,x] and inputs [a], leaving [b].
     */
    private void getEquivalenceClassesFromAQG(
        List<PlanVariable> allUnsolvedColumns, CQGImpl cqg, ECDG ecdg) {

        List<CQGNode> toProcess = new ArrayList<CQGNode>();
        toProcess.add(cqg.getRoot());
        // Snapshot of the original unsolved columns. Outer-join handling tests against this copy,
        // so it still sees columns already claimed by an equivalence class.
        List<PlanVariable> initialUnsolvedColumns = new ArrayList<PlanVariable>();
        initialUnsolvedColumns.addAll(allUnsolvedColumns);
        while (!toProcess.isEmpty()) {
            CQGNode currNode = toProcess.remove(0);
            // if AQG node (type 0)
            if (currNode.getType() == CQGNode.AQG) {
                VDG vdg = ((AQGCQGNodeImpl) currNode).getAQG().getVDG();
                EquivalenceManager<VariableVDGNode> equivalenceManager = vdg.buildEquivalenceManager();
                List<PlanVariable> inputColumnList = new ArrayList<PlanVariable>();
                List<PlanVariable> lofColumnList = new ArrayList<PlanVariable>();
                TinySet<EquivalenceClass<VariableVDGNode>> equivalenceClasses =
                    equivalenceManager.getEquivalentClasses();
                for (EquivalenceClass<VariableVDGNode> equivalenceClass : equivalenceClasses) {
                    // A fresh list per class keeps the inputs of one class out of the next edge.
                    inputColumnList = new ArrayList<PlanVariable>();
                    List<VariableVDGNode> equivalentColumns = equivalenceClass.getElements();
                    List<PlanVariable> pvEquivalenceList = new ArrayList<PlanVariable>();
                    for (VariableVDGNode variableVDGNode : equivalentColumns) {
                        PlanVariable planVariable = variableVDGNode.
                            getPlanVariable();
                        pvEquivalenceList.add(planVariable);
                        if (allUnsolvedColumns.contains(planVariable)) {
                            inputColumnList.add(planVariable);
                        }
                    }
                    if (!inputColumnList.isEmpty()) {
                        // remove found columns from unsolved list
                        allUnsolvedColumns.removeAll(inputColumnList);
                        ecdg.addEquivalenceClass(pvEquivalenceList,
                            inputColumnList, vdg);
                    }
                }
                // Outer joins of this VDG are handled after its classes, so ecdg.getEdge can reuse
                // edges created just above.
                computeLofColumnList(vdg, lofColumnList, initialUnsolvedColumns, ecdg);
                if (!lofColumnList.isEmpty()) {
                    // Columns named in an outer join are removed as well, so
                    // addRemainingUnsolvedColumns gives them no singleton edge.
                    allUnsolvedColumns.removeAll(lofColumnList);
                }
            }
            toProcess.addAll(currNode.getSubNodes());
        }
    }

    /**
     * For each left outer join whose condition is a simple variable equality on both sides, takes
     * one preserved and one nullable variable. Any of the two found in inputColumns is added to
     * lofColumnList. If either is found, both get edges, created as singletons when the ECDG has
     * none yet, and addDominanceRelationship is called with the nullable edge first.
     */
    private void computeLofColumnList(VDG vdg,
        List<PlanVariable> lofColumnList, List<PlanVariable> inputColumns, ECDG ecdg) {
        LOFVDGNode[] lofs = vdg.getLof();
        for (int i = 0; i < lofs.length; i++) {
            LOFVDGNode lofvdgNode = lofs[i];
            if (lofvdgNode.isSimpleVariableEqualityOnBothSides()) {
                VariableVDGNode onePreserved = vdg.getOnePreserved(lofvdgNode);
                PlanVariable preservedVar = onePreserved.getPlanVariable();
                VariableVDGNode oneNullVar = vdg.getOneNullable(lofvdgNode);
                PlanVariable nullVar = oneNullVar.getPlanVariable();
                
                // add to the list to remove from input list
                if (inputColumns.contains(preservedVar)) {
                    lofColumnList.add(preservedVar);
                }
                if (inputColumns.contains(nullVar)) {
                    lofColumnList.add(nullVar);
                }
                
                // add dominate relationship between preserverd and nullable column
                if (inputColumns.contains(preservedVar) || inputColumns.contains(nullVar)) {
                    // Lookup by variable reuses an edge already made for an equivalence class or
                    // an earlier outer join instead of creating a duplicate.
                    Edge preservEdge = ecdg.getEdge(preservedVar);
                    Edge nullEdge = ecdg.getEdge(nullVar);
                    // create the edges if not already
                    if (preservEdge == null) {
                        preservEdge = generateEdge(vdg, inputColumns, preservedVar, ecdg);
                    }
                    if (nullEdge == null) {
                        nullEdge = generateEdge(vdg, inputColumns, nullVar, ecdg);
                    }
                    ecdg.addDominanceRelationship(nullEdge, preservEdge);
                }
            }
        }
    }

    /**
     * Builds a singleton class for the variable. Its inputs are the variable when it appears in
     * inputColumns and empty otherwise. A non-dominated edge with no inputs produces an empty
     * group, which activate skips.
     */
    private Edge generateEdge(VDG vdg, List<PlanVariable> inputColumns,
        PlanVariable variable, ECDG ecdg) {
        List<PlanVariable> eqColumns = new ArrayList<PlanVariable>(1);
        eqColumns.add(variable);
        List<PlanVariable> eqInputsColumns = new ArrayList<PlanVariable>();
        if (inputColumns.contains(variable)) {
            eqInputsColumns.add(variable);
        }
        return ecdg.addEquivalenceClass(eqColumns,
            eqInputsColumns, vdg);
    }

    /**
     * For every edge that has a VDG and non-input columns, adds dominance from that edge to each
     * other edge with an input column whose VDG variable sits on the same AQG leaf, compared by
     * ID, as one of those non-input columns. The break leaves the input-column loop after the
     * first match for a given pair. The same pair can still be linked again through another
     * non-input column.
     */
    private void computeOptimalExpression(ECDG ecdg) {
        List<Edge> allEquivalenceClasses = ecdg.getAllEquivalenceClasses();

        for (Edge edge : allEquivalenceClasses) {
            if (edge.containsNonInputColumns()) {
                List<PlanVariable> equivalentNonInputColumns = edge.getEquivalentNonInputColumns();
                for (PlanVariable restrictedNonInputColumn : equivalentNonInputColumns) {
                    for (Edge edge2 : allEquivalenceClasses) {
                        // Edges without a VDG, such as the singletons for remaining columns,
                        // cannot be mapped to AQG leaves, so they are never the first argument
                        // here.
                        if (!edge.equals(edge2) && edge.getVDG() != null) {
                            List<PlanVariable> inputColumns = edge2.getInputColumns();
                            for (PlanVariable inputColumn : inputColumns) {
                                VDG vdg = edge.getVDG();
                                // Both columns are looked up in the first edge's VDG. If either
                                // one is not a VVDGNode there, including a null result, the
                                // instanceof test skips the pair.
                                VariableVDGNode varVDG = vdg.getVariable(restrictedNonInputColumn);
                                VariableVDGNode varVDG2 = vdg.getVariable(inputColumn);
                                if (varVDG instanceof VVDGNode && varVDG2 instanceof VVDGNode) {
                                    CQGNode leaf = ((VVDGNode) varVDG).getAQGLeaf();
                                    CQGNode leaf2 = ((VVDGNode) varVDG2).getAQGLeaf();
                                    if (leaf.getID() == leaf2.getID()) {
                                        ecdg.addDominanceRelationship(edge, edge2);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One singleton edge per remaining column, with the column as both member and input and no VDG
     * attached.
     */
    private void addRemainingUnsolvedColumns(
        List<PlanVariable> allUnsolvedColumns, ECDG ecdg) {
        for (PlanVariable remainingColumn : allUnsolvedColumns) {
            List<PlanVariable> innerColumnList = new ArrayList<PlanVariable>();
            innerColumnList.add(remainingColumn);
            ecdg.addEquivalenceClass(innerColumnList, innerColumnList, null);
        }
    }

    /**
     * Breadth-first walk over the CQG. An EMPTY node is skipped together with its subtree, because
     * continue bypasses queuing its subnodes. Each ACCESS, BIND_ACCESS or BIND_QUERY node is
     * checked.
     */
    private void computeAllNodesToSolve(CQGImpl cqg, List<AccessRestrictionNode> unsolvedNodes) throws LeSelectException {
        List<CQGNode> toProcess = new ArrayList<CQGNode>();
        toProcess.add( cqg.getRoot() );
        while( !toProcess.isEmpty() ){
            CQGNode currNode = toProcess.remove(0);
            if (CQGNodeType.getType(currNode) == CQGNodeType.EMPTY) {
            	continue;
            }
            if ( CQGNodeType.getType(currNode) == CQGNodeType.ACCESS || 
            	 CQGNodeType.getType(currNode)==CQGNodeType.BIND_ACCESS 	||
            	 CQGNodeType.getType(currNode)==CQGNodeType.BIND_QUERY ) {
            	// Assumes nodes of these three types are PlanNodeCQGNodeImpl instances wrapping an
            	// AccessRestrictionNode.
            	CQGNode newNode = this.checkAccessRestrictionNode((PlanNodeCQGNodeImpl)currNode, unsolvedNodes);
            	if (newNode != null) {
            		// Puts the returned first subnode in place of the BIND_QUERY node.
            		CQGUtil.replace(currNode, newNode);
            	}
            }            	
            toProcess.addAll( currNode.getSubNodes() );
        }
    }
    
    /**
     * Frees optional bindings only when something is unsolved, and records the restriction if it
     * is still unsolved afterwards. For a BIND_QUERY node, returns its first subnode as a
     * replacement when no restricted variable and no variable resolved by cache, constant or
     * pushed selection is left. Otherwise returns null.
     */
    private CQGNode checkAccessRestrictionNode(PlanNodeCQGNodeImpl cqgNode, List<AccessRestrictionNode> unsolvedNodes) throws LeSelectException {
    	AccessRestrictionNode restrict = (AccessRestrictionNode)cqgNode.getPlanNode();
    	
    	List<PlanVariable> optionalVariables = restrict.getOptionalVariables();
    	
        // in case of unsolved variables and optional columns, set the optional columns free
    	if (restrict.hasUnsolvedVariables() && optionalVariables != null) {
    		// set each optional variable to free
    		for (PlanVariable opVar : optionalVariables) {
    			// Every optional variable loses its binding, not only the unsolved ones, so an
    			// already solved optional column also becomes free.
    			restrict.removeBinding(opVar);
    			if (TraceLog.S.wouldTrace()) TraceLog.S("No resolution found for the optional column" + opVar + 
    				" in the access restriction " + restrict.getName() + " : set to free");
    		}
    	}

        // if there are still some unsolved variables
    	if (restrict.hasUnsolvedVariables()) {
            unsolvedNodes.add(restrict);
        }
        // remove BIND_QUERY node if there is no variable after unsolved variable process
    	if (CQGNodeType.getType(cqgNode) == CQGNodeType.BIND_QUERY) {
    		if (restrict.getRestrictedVariables().isEmpty() && 
    			restrict.getResolvedVariablesWithCache().size() == 0 &&
    			restrict.getResolvedVariablesWithConstants().size() == 0 &&
				restrict.getResolvedVariablesWithPushedSelection().size() == 0) {
    			return cqgNode.getSubNodes().get(0);
    		}
    	}
    	return null;
    }

}
