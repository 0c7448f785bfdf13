package com.torvevia.datafederator.server.engine.optimizer.annotations.domain;

import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.EquivalenceClassImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class is used to compute domains for a Group (at the Group level).<br>
 * 
 * To compute the Domain annotations, we will proceed in 2 steps: <br>
 * 1. we will compute the domains which id by a VDG node, at a Block Expression level. <br>
 * 2. we will compute the rest of the domains that correspond to the PlanVariables not
 * referenced in the VDG, based on the domains computed at the previous step, 
 * and on the Link Out Factors.
 */
public class DomainComputerForAQG
{
    private AQG                                aqg;
    private VDG                                vdg;
    AQGCQGNodeImpl                             node;
    private EquivalenceManager<VariableVDGNode> equivalenceManager;

    /**
     * @param node
     */
    public DomainComputerForAQG(AQGCQGNodeImpl node)
    {
        aqg = node.getAQG();
        vdg = aqg.getVDG();
        this.node = node;
    }

    /**
     * Computes the domain annotations for the AQG.
     * 
     * @return a {@link DomainAnnotation} expressed in terms of the corresponding {@link PlanVariable}
     * @throws LeSelectException
     */
    public DomainAnnotation<PlanVariable> computeAnnotation() throws LeSelectException
    {

        // The equivalence manager is rebuilt on every call, so the classes merged below always
        // reflect the current VDG rather than the state at construction time.
        equivalenceManager = vdg.buildEquivalenceManager();

        // compute the domains for the VDG nodes
        List<BlockExpression> beToProcess = AQGUtil.generateBlockExpressionOrder(aqg);

        // this annotation will store the domain annotations that correspond to the nodes
        // in the VDG
        DomainAnnotation<VariableVDGNode> vdgVarAnnotation = new DomainAnnotation<VariableVDGNode>();

        // this annotation holds the the final annotations.
        DomainAnnotation<PlanVariable> aqgAnnotation = new DomainAnnotation<PlanVariable>();

        // Block expressions are visited in the order given by generateBlockExpressionOrder;
        // domains found for one block stay in vdgVarAnnotation and are visible to the
        // link-out-factor pass after the loop.
        for (BlockExpression be : beToProcess)
        {
            DomainAnnotation<VariableVDGNode> beAnnotation = new DomainAnnotation<VariableVDGNode>();

            // get the source domain annotations from the children
            CQGNode[] leaves = be.getLeaves();
            for (CQGNode leaf : leaves)
            {
                // Each leaf must already carry a DOMAIN annotation; a leaf without one makes the
                // iterator call below fail.
                DomainAnnotation<PlanVariable> leafAnnotation = (DomainAnnotation<PlanVariable>) leaf
                        .getAnnotation(CQGAnnotationType.DOMAIN);

                for (Iterator<Domain<PlanVariable>> iterator = leafAnnotation.iterator(); iterator.hasNext();)
                {
                    Domain<PlanVariable> d = iterator.next();

                    // convert the PlanVariable Domain to a VariableVDGNode domain
                    Domain<VariableVDGNode> convertedDomain = convert(d, vdg);
                    // A null result means no variable of the domain's key has a VDG node, so it
                    // cannot take part in filters, evals or equivalences.
                    if (convertedDomain == null)
                    {
                        // this may happen if the domain does not hold variables which
                        // correspond to VDG nodes.
                        // ex: SELECT '0', KNOWN_DOMAIN FROM TABLE
                        // (the '0' variable will not be contained in the VDG, its
                        // domain will necessarily be a constant)
                        // the original domain is kept with its PlanVariable key
                        aqgAnnotation.add(d);
                        continue;
                    }

                    // insert in the corresponding annotations
                    beAnnotation.add(convertedDomain);
                    // The same Domain object is put in both annotations, so later intersect calls
                    // on it are seen through either one.
                    vdgVarAnnotation.add(convertedDomain);
                }
            }

            // compute the values for the evals.
            EVDGNode[] evals = vdg.getConstantEvals(be);
            // Evals are processed before filters so that a filter on an eval variable intersects
            // with the eval's constant domain instead of creating a second one.
            computeForEval(evals, beAnnotation, vdgVarAnnotation);

            // compute the values for all filters
            FVDGNode[] filters = vdg.getFilters(be);
            computeForSingleVarFilter(filters, beAnnotation, vdgVarAnnotation);

            // process equivalence classes
            Set<EquivalenceClass<VariableVDGNode>> equiClasses = equivalenceManager.getEquivalentClasses();

            // Within one block, variables of the same equivalence class must share a single
            // domain: the first domain found absorbs the others by intersection, and the absorbed
            // ones are dropped from both annotations. For example, [0,10] and [5,20] become one
            // domain [5,10].
            for (EquivalenceClass<VariableVDGNode> equiClass : equiClasses)
            {
                Domain<VariableVDGNode> mergedDomain = null;
                for (VariableVDGNode var : equiClass.getElements())
                {
                    Domain<VariableVDGNode> domain = beAnnotation.getDomain(var);
                    if (domain != null)
                    {
                        if (mergedDomain == null)
                        {
                            mergedDomain = domain;
                        }
                        else
                        {
                            // intersect
                            mergedDomain.intersect(domain);
                            // remove the other domain
                            beAnnotation.remove(domain);
                            // Removing it from vdgVarAnnotation as well keeps the absorbed domain
                            // from being converted back into a second, wider PlanVariable domain
                            // at the end.
                            vdgVarAnnotation.remove(domain);
                        }
                    }
                }
            }
        }

        // now, we need to compute the LOF selections, for those which have simple
        // equalities
        List<BlockExtension> lojs = aqg.getBlockExtensionsAsList();
        for (Iterator<BlockExtension> iterator = lojs.iterator(); iterator.hasNext();)
        {
            BlockExtension loj = iterator.next();

            // get the lofs contained by this LOJ
            LOFVDGNode[] lofs = vdg.getLof(loj);
            for (LOFVDGNode lof : lofs)
            {
                // Only an equality between two plain variables guarantees that a matched nullable
                // value equals the preserved value, so only then can the preserved domain be
                // carried over.
                if (lof.isSimpleVariableEqualityOnBothSides())
                {
                    VariableVDGNode preservedVar = vdg.getOnePreserved(lof);
                    Domain<VariableVDGNode> preservedDomain = vdgVarAnnotation.getDomain(preservedVar);
                    if (preservedDomain != null)
                    {
                        // there is a domain => let's propagate it to the nullable
                        // side, if needed
                        VariableVDGNode nullableVar = vdg.getOneNullable(lof);
                        Domain<VariableVDGNode> nullableDomain = vdgVarAnnotation.getDomain(nullableVar);
                        if (nullableDomain == null)
                        {
                            // preserved
                            nullableDomain = new Domain<VariableVDGNode>(nullableVar);
                            // The intervals are cloned so that later intersections on either side
                            // do not change the other side's domain.
                            nullableDomain.setIntervals((Intervals) preservedDomain.getIntervals()
                                    .clone());
                            vdgVarAnnotation.add(nullableDomain);
                        }
                        else
                        {
                            // the domains must be equal
                            nullableDomain.intersect((Intervals) preservedDomain
                                    .getIntervals().clone());
                        }
                    }
                }
            }
        }

        // now we convert back to a PlanVariable annotation
        for (Domain<VariableVDGNode> domain : vdgVarAnnotation)
        {
            // Keys that are not output variables of this node are dropped here, so a domain may
            // come back with an empty key.
            Domain<PlanVariable> aqgDomain = convert(domain);
            aqgAnnotation.add(aqgDomain);
        }

        return aqgAnnotation;
    }
    
    /**
     * @param evals
     * @param beAnnotation
     * @param vdgVarAnnotation
     * @throws LeSelectException
     */
    private static void computeForEval(EVDGNode[] evals,
            DomainAnnotation<VariableVDGNode> beAnnotation,
            DomainAnnotation<VariableVDGNode> vdgVarAnnotation) throws LeSelectException
    {
        for (EVDGNode eval : evals)
        {
            PlanEvalVariable evalVar = eval.getPlanEvalVariable();
            // A null result means no interval could be derived for the eval, and no domain is
            // recorded for it.
            Intervals intervals = DomainComputer.computeIntervals(evalVar);
            if (intervals != null)
            {
                // The domain looked up here is always replaced on the next line, so a constant
                // eval's domain overwrites nothing and is simply added.
                Domain<VariableVDGNode> domain = beAnnotation.getDomain(eval);
                domain = new Domain<VariableVDGNode>(eval);
                domain.setIntervals(intervals);
                beAnnotation.add(domain);
                vdgVarAnnotation.add(domain);
            }
        }
    }

    /**
     * @param filters
     * @param beAnnotation
     * @param vdgVarAnnotation
     */
    private static void computeForSingleVarFilter(FVDGNode[] filters, DomainAnnotation<VariableVDGNode> beAnnotation,
            DomainAnnotation<VariableVDGNode> vdgVarAnnotation)
    {
        for (FVDGNode filter : filters)
        {
            if (filter.isTrusted())
            {
                // can only process non-parametrized single variable filters
                Disjunction disj = filter.getDisjunction();
                // Only filters with exactly one incoming variable and no parameters can be turned
                // into intervals on that variable; all others are skipped.
                if (filter.getIncomingLinks().length != 1 || disj.isParametrized())
                {
                    continue;
                }
                VariableVDGNode var = (VariableVDGNode) filter.getIncomingLinks()[0]
                        .getSource();
                Intervals intervals = disj.extractIntervals();
                if (intervals == null)
                {
                    // A filter whose disjunction yields no intervals still records the variable,
                    // with an unbound domain.
                    intervals = Intervals.getUnboundIntervals();
                }

                // get existing domain
                Domain<VariableVDGNode> domain = beAnnotation.getDomain(var);
                if (domain == null)
                {
                    domain = new Domain<VariableVDGNode>(var);
                    domain.setIntervals(intervals);
                    beAnnotation.add(domain);
                    vdgVarAnnotation.add(domain);
                }
                else
                {
                    // Intersecting with an unbound range would change nothing, so it is skipped;
                    // otherwise a clone is used so the filter's own intervals are not altered.
                    if (!intervals.isUnbound())
                    {
                        domain.intersect((Intervals) intervals.clone());
                    }
                }
            }
        }
    }

    /**
     * Converts a Domain using {@link PlanVariable} keys to a Domain using {@link VariableVDGNode}
     * 
     * @param input
     * @param vdg
     * @return the converted domain, or null if none of the key variables is in the VDG
     */
    public static final Domain<VariableVDGNode> convert(Domain<PlanVariable> input, VDG vdg)
    {
        // Every key variable that maps to a VDG node is kept, so one plan-level equivalence class
        // can become a class of several VDG nodes.
        EquivalenceClass<PlanVariable> inputKey = input.getKey();
        List<VariableVDGNode> outputVars = new ArrayList<VariableVDGNode>();
        for (PlanVariable var : inputKey.getElements())
        {
            VariableVDGNode vdgVar = vdg.getVariable(var);
            if (vdgVar != null)
            {
                outputVars.add(vdgVar);
            }
        }
        if (outputVars.size() == 0)
        {
            return null;
        }
        EquivalenceClassImpl<VariableVDGNode> outputKey = new EquivalenceClassImpl<VariableVDGNode>(
                outputVars);
        Domain<VariableVDGNode> output = new Domain<VariableVDGNode>(outputKey);
        // The intervals are cloned so the converted domain can be narrowed without touching the
        // leaf's annotation.
        output.setIntervals((Intervals) input.getIntervals().clone());
        return output;
    }

    /**
     * Converts backs a Domain using {@link VariableVDGNode} keys to a Domain using {@link PlanVariable}
     * 
     * @param input
     * @return the converted domain
     */
    public final Domain<PlanVariable> convert(Domain<VariableVDGNode> input)
    {
        // The node must already have an OUTPUT_VARS annotation; the result is restricted to those
        // variables.
        List<PlanVariable> outputVars = ((OutputVarAnnotation) node
                .getAnnotation(CQGAnnotationType.OUTPUT_VARS)).getOutputVariables();
        List<PlanVariable> keys = new ArrayList<PlanVariable>();
        List<VariableVDGNode> inputVars = input.getKey().getElements();

        // keep only the variables that are output variables of the node
        for (VariableVDGNode inputVar : inputVars)
        {
            if (outputVars.contains(inputVar.getPlanVariable()))
            {
                keys.add(inputVar.getPlanVariable());
            }
        }

        EquivalenceClass<PlanVariable> outputKey = new EquivalenceClassImpl<PlanVariable>(
                keys);
        Domain<PlanVariable> output = new Domain<PlanVariable>(outputKey);
        output.setIntervals((Intervals) input.getIntervals().clone());
        return output;
    }

    /**
     * @param aqgNode
     * @return the "intermediary" annotation
     * @throws LeSelectException
     */
    public static DomainAnnotation<VariableVDGNode> computeIntermediateAnnotationForAQG(
            AQGCQGNodeImpl aqgNode) throws LeSelectException
    {

        AQG aqg = aqgNode.getAQG();
        VDG vdg = aqg.getVDG();

        // compute the domains for the VDG nodes
        List<BlockExpression> beToProcess = AQGUtil.generateBlockExpressionOrder(aqg);

        // this annotation will store the domain annotations that correspond to the nodes
        // in the VDG
        DomainAnnotation<VariableVDGNode> vdgVarAnnotation = new DomainAnnotation<VariableVDGNode>();

        // this annotation holds the the "intermediary" annotations.
        DomainAnnotation<VariableVDGNode> aqgAnnotation = new DomainAnnotation<VariableVDGNode>();

        for (BlockExpression be : beToProcess)
        {
            DomainAnnotation<VariableVDGNode> beAnnotation = new DomainAnnotation<VariableVDGNode>();

            // get the source domain annotations from the children
            CQGNode[] leaves = be.getLeaves();
            for (CQGNode leaf : leaves)
            {
                DomainAnnotation<PlanVariable> leafAnnotation = (DomainAnnotation<PlanVariable>) leaf
                        .getAnnotation(CQGAnnotationType.DOMAIN);
                for (Iterator<Domain<PlanVariable>> iterator = leafAnnotation.iterator(); iterator.hasNext();)
                {
                    Domain<PlanVariable> d = iterator.next();
                    // convert to a VariableVDGNode domain
                    Domain<VariableVDGNode> convertedDomain = convert(d, vdg);
                    if (convertedDomain != null)
                    {
                        beAnnotation.add(convertedDomain);
                        vdgVarAnnotation.add(convertedDomain);
                    }
                }
            }

            // compute the values for the evals.
            EVDGNode[] evals = vdg.getConstantEvals(be);
            computeForEval(evals, beAnnotation, vdgVarAnnotation);

            // compute the values for all filters
            FVDGNode[] filters = vdg.getFilters(be);
            computeForSingleVarFilter(filters, beAnnotation, vdgVarAnnotation);
        }
        for (Iterator<Domain<VariableVDGNode>> iterator = vdgVarAnnotation.iterator(); iterator.hasNext();)
        {
            Domain<VariableVDGNode> d = iterator.next();
            aqgAnnotation.add(d);
        }

        return aqgAnnotation;
    }

}
