/*
 * Computes, from the top of a CQG downward, which variables each child node may be reduced on,
 * handing every child its own ReducibleAnnotation derived from its parent's. The root is seeded by
 * computeRootNode from a variable list, then one compute method per node kind returns a map from
 * each child node to that child's annotation. Group-by, order-by, projection and union nodes carry
 * the parent's variables down, translated to the child's own output variable instances by
 * getOutputVariable, while AQG nodes derive new reducible variables from equality classes and
 * equality left outer joins. Every other node kind, and any localized root, gives its children
 * empty annotations, and every returned map is the same shared field, cleared at the start of each
 * call.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JoinVariablesComputer implements TopDownAnnotationComputer<ReducibleAnnotation>
{
    /**
     * Shared result map returned by every compute method except computeRootNode; each call clears
     * and refills it, so a caller must read or copy one result before asking for the next, or it
     * will see the later node's children instead.
     */
    private Map<CQGNode, ReducibleAnnotation>   map;

    public JoinVariablesComputer()
    {
        super();
        map = new HashMap<CQGNode, ReducibleAnnotation>();
    }

    /**
     * Gives each direct child a fresh, empty annotation, so nothing below this node is treated as
     * reducible; a node with no children yields an empty map.
     */
    private Map<CQGNode, ReducibleAnnotation> emptyAnnotation(CQGNode node)
    {
        map.clear();
        for (CQGNode child : node.getSubNodes())
        {
            map.put(child, new ReducibleAnnotation());
        }
        return map;
    }
    
    /**
     * Copies the parent's reducible variables to every child, replacing each by the equal instance
     * found in that child's OUTPUT_VARS annotation. Example: parent variables a and b with two
     * children give each child its own annotation holding its own a and b. The wrappers are new
     * per child, so equivalence classes or cardinalities set on the parent's wrappers are not
     * carried down.
     */
    private Map<CQGNode, ReducibleAnnotation> propagateToChildren(CQGNode node, ReducibleAnnotation annotation)
    {
        map.clear();
        for (CQGNode child : node.getSubNodes())
        {
            ReducibleAnnotation newAnnotation = new ReducibleAnnotation();
            for (NewReducibleVariable rVar:annotation.getVariables())
            {
                newAnnotation.addVariable(new NewReducibleVariable(getOutputVariable(child,rVar.getOutputVar())));
            }
            map.put(child,newAnnotation);
        }
        return map;
    }

    /**
     * @see TopDownAnnotationComputer#computeAggregation(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeAggregation(PlanNodeCQGNodeImpl node, ReducibleAnnotation annotation)
            throws LeSelectException
    {
        // An aggregation node stops propagation: none of the parent's reducible variables reach
        // its children.
        return emptyAnnotation(node);
    }

    /**
     * @see TopDownAnnotationComputer#computeEmpty(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeEmpty(PlanNodeCQGNodeImpl node, ReducibleAnnotation annotation)
            throws LeSelectException
    {
        // An empty node passes no reducible variables down.
        return emptyAnnotation(node);
    }

    /**
     * @see TopDownAnnotationComputer#computeFullOuterJoin(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeFullOuterJoin(PlanNodeCQGNodeImpl node,
            ReducibleAnnotation annotation) throws LeSelectException
    {
        // A full outer join passes no reducible variables to either side.
        return emptyAnnotation(node);
    }

    /**
     * @see TopDownAnnotationComputer#computeGroupBy(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeGroupBy(PlanNodeCQGNodeImpl node, ReducibleAnnotation annotation)
            throws LeSelectException
    {
        // A group-by is handled as having a single input; only the first sub-node receives an
        // annotation.
        CQGNode childNode = node.getSubNodes().get(0);

        // At a localized root propagation restarts, so the child gets an empty annotation instead
        // of the parent's variables.
        if (CQGUtil.isLocalizedRoot(node))
        {
            return emptyAnnotation(node);
        }

        // Compute the new annotation for the child node.
        GroupByAggregateNode gbNode = (GroupByAggregateNode)node.getPlanNode();
        List gbVars = gbNode.getGroupByVariables();

        // Keeps only the parent's reducible variables that are also grouping variables, since only
        // those columns pass through from the child unchanged. Example: parent a and b with
        // group-by a and c leaves a, which is then mapped to the child's own instance of a.
        // Working on a copy keeps retainAll from altering the parent annotation.
        Set<PlanVariable> parentRVars = new TinySet<PlanVariable>(annotation.getPlanVariables());
        parentRVars.retainAll(gbVars);
        ReducibleAnnotation result = new ReducibleAnnotation();
        for (PlanVariable var : parentRVars)
        {
            result.addVariable(new NewReducibleVariable(getOutputVariable(childNode, var)));
        }
        // The shared map is cleared by hand here because this path does not go through
        // emptyAnnotation or propagateToChildren.
        map.clear();
        map.put(childNode, result);
        return map;
    }

    /**
     * @see TopDownAnnotationComputer#computeStarSemiJoinNode( PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeStarSemiJoinNode(PlanNodeCQGNodeImpl node,
            ReducibleAnnotation annotation) throws LeSelectException
    {
        // Treated like an unhandled node, so its children get empty annotations.
        return computeUnhandled(node, annotation);
    }

    /**
     * @see TopDownAnnotationComputer#computeOrderBy(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeOrderBy(PlanNodeCQGNodeImpl node, ReducibleAnnotation annotation)
            throws LeSelectException
    {
        // Order-by keeps the parent's variables for its children unless the node is a localized
        // root.
        if (CQGUtil.isLocalizedRoot(node))
        {
            return emptyAnnotation(node);
        }
        return propagateToChildren(node,annotation);
    }

    /**
     * @see TopDownAnnotationComputer#computeProjection(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeProjection(PlanNodeCQGNodeImpl node,
            ReducibleAnnotation annotation) throws LeSelectException
    {
        // Projection follows the same rule as order-by: empty at a localized root, otherwise the
        // parent's variables translated per child.
        if (CQGUtil.isLocalizedRoot(node))
        {
            return emptyAnnotation(node);
        }
        
        return propagateToChildren(node,annotation);
    }

    /**
     * @see TopDownAnnotationComputer#computeRootNode(PlanNodeCQGNodeImpl, java.util.List)
     */
    @Override
    public ReducibleAnnotation computeRootNode(PlanNodeCQGNodeImpl node, List variables) throws LeSelectException
    {
        // Seeds the root annotation with one wrapper per variable in the list, whose elements are
        // cast to PlanVariable; a null list gives an empty annotation. The variables are wrapped
        // as given, not translated through OUTPUT_VARS.
        ReducibleAnnotation annot = new ReducibleAnnotation();
        if (variables != null)
        {
            for (PlanVariable var : (List<PlanVariable>)variables)
            {
                annot.addVariable(new NewReducibleVariable(var));
            }
        }
        return annot;
    }

    /**
     * @see TopDownAnnotationComputer#computeRootNode(AQGCQGNodeImpl, java.util.List)
     */
    @Override
    public ReducibleAnnotation computeRootNode(AQGCQGNodeImpl node, List variables) throws LeSelectException
    {
        // Same seeding as the plan-node overload, for a root that is an AQG node.
        ReducibleAnnotation annot = new ReducibleAnnotation();
        if (variables != null)
        {
            for (PlanVariable var : (List<PlanVariable>)variables)
            {
                annot.addVariable(new NewReducibleVariable(var));
            }
        }
        return annot;
    }

    /**
     * @see TopDownAnnotationComputer#computeUnhandled(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeUnhandled(PlanNodeCQGNodeImpl node, ReducibleAnnotation annotation)
            throws LeSelectException
    {
        // Both branches give the children empty annotations, so the localized-root test makes no
        // difference to the result.
        if (CQGUtil.isLocalizedRoot(node))
        {
            return emptyAnnotation(node);
        }
        return emptyAnnotation(node);
        
    }

    /**
     * @see TopDownAnnotationComputer#computeAQG(AQGCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeAQG(AQGCQGNodeImpl node, ReducibleAnnotation annotation)
            throws LeSelectException
    {
        // A localized AQG root gives its sub-nodes empty annotations; otherwise the result is
        // keyed by the AQG's leaves.
        if (CQGUtil.isLocalizedRoot(node))
        {
            return emptyAnnotation(node);
        }
        this.map.clear();
        AQGImpl aqg = (AQGImpl)node.getAQG();
        VDGImpl vdg = (VDGImpl)aqg.getVDG();
        // collect the list of variables that reference a reducible planVariable.
        Set<PlanVariable> reducibleVariables = new TinySet<PlanVariable>();
        BlockExpression rootBE;
        rootBE = aqg.getRootBlock();
        // collect the one that are equal to variable of the root.
        EquivalenceManager<VariableVDGNode> eqMgr = aqg.getVDG().buildEquivalenceManager();

        // Each variable handed down from the parent is looked up in the VDG; only a leaf variable
        // node of type V that belongs to the root block expression is kept as reducible, and its
        // equivalence class is added to that same parent-owned wrapper, so this step changes the
        // incoming annotation's variables.
        Set<NewReducibleVariable> propagateVars = annotation.getVariables();
        // Init. the retained variables
        for (NewReducibleVariable rVar : propagateVars)
        {
            VariableVDGNode vdgNode = vdg.getVariable(rVar.getOutputVar());
            List<VariableVDGNode> cVars = new ArrayList<VariableVDGNode>();
            // type 1: leaf variable node
            if (vdgNode.getType() == VDGNodeTypes.V)
            {
                VVDGNode leafVar = (VVDGNode)vdgNode;
                if (leafVar.getBlockExpression().equals(rootBE))
                {
                    reducibleVariables.add(leafVar.getPlanVariable());
                    rVar.addPropagatedEqClassVar(eqMgr.getEquivalenceClass(leafVar));
                }
                else
                {
                    // Get all the link (external link) 
                    cVars.add(vdgNode);
                }
            }
        }

        // Leaf variables sharing an equivalence class are reducible.
        List<PlanVariable> candidates = new ArrayList<PlanVariable>();
        // A class holding two or more leaf variables means those variables are joined by equality,
        // so each of them is reducible. Example: a class with x from leaf A and y from leaf B adds
        // both x and y, while a class with a single leaf variable adds nothing. The candidates
        // list is reused and cleared per class.
        for (EquivalenceClass<VariableVDGNode> classes : eqMgr.getEquivalentClasses())
        {
            candidates.clear();
            for (VariableVDGNode var : classes.getElements())
            {
                if (var.getType() == VDGNodeTypes.V)
                {
                    candidates.add(var.getPlanVariable());
                }
            }
            if (candidates.size() > 1)
            {
                reducibleVariables.addAll(candidates);
            }
        }
        // For each left outer join whose condition is a plain variable-to-variable equality, the
        // variable on the nullable side is also reducible; the preserved side is not added here.
        for (LOFVDGNode lof : aqg.getVDG().getLof())
        {
            if (lof.isSimpleVariableEqualityOnBothSides())
            {
                VariableVDGNode nullvar = aqg.getVDG().getOneNullable(lof);
                reducibleVariables.add(nullvar.getPlanVariable());
            }
        }
        // All variables are found.
        for (CQGNode child : aqg.getLeaves())
        {
            // Every AQG leaf first gets an empty annotation, so a leaf with no reducible variable
            // still appears in the result and map.get below finds an entry for it.
            map.put(child, new ReducibleAnnotation());
        }
        // Each reducible variable goes to the one leaf whose VDG leaf variable references it,
        // translated to that leaf's own output variable instance; a variable with no leaf variable
        // node in the VDG is skipped. Being a set, reducibleVariables holds a variable found by
        // several routes only once.
        for (PlanVariable var : reducibleVariables)
        {
            VariableVDGNode vdgVar = vdg.getLeafVariable(var);
            if (vdgVar != null)
            {
                CQGNode child = ((VVDGNode)vdgVar).getAQGLeaf();
                // The variable is directly references by the leaf.
                map.get(child).addVariable(new NewReducibleVariable(getOutputVariable(child, var)));
            }
        }
        return map;
    }

    /**
     * Collects the preserved-side variable of every equality left outer join whose nullable side
     * is the given node; the list is empty when none match and holds several entries when the node
     * is nullable in more than one such join.
     */
    private List<VariableVDGNode> getPreservedVar(VariableVDGNode nullable, VDGImpl vdg)
    {
        List<VariableVDGNode> res = new ArrayList<VariableVDGNode>();
        // Test of nullable LOF in the VDG for equi-left_outer_joins only
        for (LOFVDGNode lof : vdg.getLof())
        {
            if (lof.isSimpleVariableEqualityOnBothSides())
            {
                VariableVDGNode nullvar = vdg.getOneNullable(lof);
                if (nullvar.equals(nullable))
                {
                    res.add(vdg.getOnePreserved(lof));
                }
            }
        }
        return res;
    }

    /**
     * @see TopDownAnnotationComputer#computeUnion(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeUnion(PlanNodeCQGNodeImpl node, ReducibleAnnotation annotation)
            throws LeSelectException
    {
        if (CQGUtil.isLocalizedRoot(node))
        {
            return emptyAnnotation(node);
        }

        Set<PlanVariable> unionVars = annotation.getPlanVariables();
        this.map.clear();
        List<CQGNode> children = node.getSubNodes();

        // Each union reducible variable is cast to PlanSetVariable and must hold one component per
        // union input, in sub-node order; child i receives component i, mapped to that child's own
        // output instance. Example: a union variable made of a0 and a1 gives the first child a0
        // and the second a1.
        for (int index = 0; index < children.size(); index++)
        {
            CQGNode childNode = children.get(index);
            ReducibleAnnotation childAnnotation = new ReducibleAnnotation();
            for (PlanVariable var : unionVars)
            {
                PlanSetVariable unionVar = (PlanSetVariable)var;
                PlanVariable unionChildVar = getOutputVariable(childNode, unionVar.getVariables()[index]);
                childAnnotation.addVariable(new NewReducibleVariable(unionChildVar));
            }
            map.put(childNode, childAnnotation);
        }
        return map;
    }

    /**
     * @see TopDownAnnotationComputer#getAnnotationType()
     */
    @Override
    public CQGAnnotationType getAnnotationType()
    {
        // Matches the type that ReducibleAnnotation itself reports.
        return CQGAnnotationType.SJ_REDUCVARS;
    }

    /**
     * @see TopDownAnnotationComputer#computeCacheOrStore(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeCacheOrStore(PlanNodeCQGNodeImpl node,
            ReducibleAnnotation annotation) throws LeSelectException
    {
        // Cache or store nodes pass no reducible variables down.
        return computeUnhandled(node, annotation);
    }

    /**
     * @see TopDownAnnotationComputer#computeBindQuery(PlanNodeCQGNodeImpl, ReducibleAnnotation)
     */
    @Override
    public Map<CQGNode, ReducibleAnnotation> computeBindQuery(PlanNodeCQGNodeImpl node, ReducibleAnnotation annotation)
            throws LeSelectException
    {
        // Bind query nodes pass no reducible variables down either.
        return computeUnhandled(node, annotation);
    }

    /**
     * Searches the node's OUTPUT_VARS annotation for the instance equal to var and returns that
     * instance rather than var, so each child's annotation refers to the child's own objects. The
     * OUTPUT_VARS annotation must already be present on the node when this pass runs; null is
     * returned when no output variable is equal.
     */
    private PlanVariable getOutputVariable(CQGNode node, PlanVariable var)
    {
        List<PlanVariable> outputVars = ((OutputVarAnnotation)node.getAnnotation(CQGAnnotationType.OUTPUT_VARS))
                .getOutputVariables();
        for (PlanVariable oVar : outputVars)
        {
            if (oVar.equals(var))
            {
                return oVar;
            }
        }
        return null;
    }
}
