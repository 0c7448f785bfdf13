package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.CacheNode;
import com.torvevia.datafederator.server.engine.optimizer.ConjunctionHolder;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.ScanAccessNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <tt>Rule</tt> is a rule used to optimize path in a plan tree. It builds
 * most efficient tree (according to a cost function) for the original tree
 * and its equivalence rules.
 * 
 */
public class PsjRule
{
    // Constructors
    /**
     * Constructs a new instance of <tt>PsjRule</tt>
     *  
     */
    public PsjRule()
    {
        super();
    }

    /**
     * Collects the NLJoinNodes under the given filter node when they share its localisation
     *
     *
     * @param theFilterNode : The node of the tree.
     *
     * @param nlJoins : the list of nlJoinNode contained in theFilterNode.
     *
     * @param operands : the node which are not NLJoinNode.
     *
     * @return the node above the NLJoinNode in the path.
     *
     */
    protected PlanNode getNLJoinNodes(FilterNode theFilterNode, List nlJoins, List operands)
        throws LeSelectException
    {
        // Evaluation and bind join nodes directly under the filter are skipped while they share
        // the filter localization; any other localization aborts with null.
        PlanNode node = theFilterNode.getSubnode();
        Localization locale = theFilterNode.getLocalization();
        PlanNode parent = theFilterNode;
        while (node instanceof EvaluationNode)
        {
            // Compare localisations
            Localization cLocale = node.getLocalization();
            if (!cLocale.equals(locale))
            {
                // Different localization : do nothing
                return null;
            }
            parent = node;
            node = ((EvaluationNode) node).getSubnode();
        }

        while (node instanceof BindJoinNode)
        {
            // Compare localisations
            Localization cLocale = node.getLocalization();
            if (!cLocale.equals(locale))
            {
                // Different localization : do nothing
                return null;
            }
            parent = node;
            // Only the left side of a bind join is followed.
            node = ((BindJoinNode) node).getLeftSubnode();
        }

        if (node == null)
        {
            return null;
        }

        // Compare localisations
        Localization cLocale = node.getLocalization();
        if (!cLocale.equals(locale))
        {
            // Different localization : do nothing
            return null;
        }

        // If nljoin, consider all joins with same localization
        if (node instanceof NLJoinNode)
        {
            getAllNLJoins((NLJoinNode) node, nlJoins, operands, locale);
        }
        else
        {
            return null;
        }

        // The returned parent is the last skipped node, or the filter itself when nothing was
        // skipped, so the caller can reattach the rebuilt join tree below it.
        return parent;
    }

    /**
     * Obtains recursively all NLJoin for the given node tree
     * <p>
     * DETAIL  
     * If a nested loop join has for subnodes
     * <ul>
     *  <li>Filter - Filter - NLJ - Scan
     *  <li>             - Scan
     * </ul>
     * then the method returns list of operands : 
     * <ul>
     *  <li>ListNLJoins = {NLJ17, NLJ20}
     *  <li>ListOpe     = {Scan, Scan, Scan}
     * </ul>
     * 
     * @param nlJoin     the nested loop join node tree
     * @param nlJoins    list of NLJoin
     * @param operands   list of operands
     * @param locale     localisation 
     * @throws LeSelectException on error
     */
    private void getAllNLJoins(NLJoinNode nlJoin,
                               List nlJoins,
                               List operands,
                               Localization locale) throws LeSelectException
    {
        List<PlanNode> newJoins = new ArrayList<PlanNode>();
        List<PlanNode> newOperands = new ArrayList<PlanNode>();
        // Add join at beginning
        newJoins.add(nlJoin);

        // Obtain operands for this join
        boolean isAccessRestricted = false;
        // Subnodes that are nested loops joins at the same localization are flattened recursively;
        // every other subnode, including one at another localization, becomes an operand.
        PlanNode[] subnodes = nlJoin.getSubnodes();
        for (int i = 0; i < subnodes.length; i++)
        {
            if (subnodes[i] instanceof ScanAccessNode)
            {
                ScanAccessNode accessNode = (ScanAccessNode) subnodes[i];
                if (accessNode.hasUnsolvedBinding())
                {
                    isAccessRestricted = true;
                }
            }
            Localization cLocale = subnodes[i].getLocalization();
            if (cLocale.equals(locale) && subnodes[i] instanceof NLJoinNode)
            {
                // recursive processing
                getAllNLJoins((NLJoinNode) subnodes[i], newJoins, newOperands, locale);
            }
            else
            {
                // add to operands
                newOperands.add(subnodes[i]);
            }
        }
        // Results are collected in local lists and appended at the end, so each join precedes the
        // joins found below it.
        nlJoins.addAll(newJoins);
        operands.addAll(newOperands);
    }

    /**
     * Add disjonctions for the given filterNode which represent 
     * equi join predicates
     *
     * @param filterNode the filter node
     * @param equiJoins  list of equi join predicates to complete 
     */
    protected void addEquiJoins(FilterNode filterNode, List equiJoins)
    {
        for (int i = 0; i < filterNode.countDisjunctions(); i++)
        {
            Disjunction disj = filterNode.getDisjunction(i);
            if (disj.isSimpleVariableEquality())
            {
                // Equi join
                equiJoins.add(disj);
            }
        }
    }

    /**
     * Processes the given path on the tree
     * 
     * @param node the plan node of the path
     * @param nlJoins list of nested loops join nodes
     * @param operands list of operands for the nested loops join
     * @param evaluations list of evaluation nodes in the path
     * @param disjunctions list of disjunction nodes in the path
     * @return the depth of sub tree
     */
    protected int getPSNLJOperands(Localization locale,
                                   PlanNode node,
                                   List nlJoins,
                                   List operands,
                                   List evaluations,
                                   List disjunctions)
    {
        // Compare localisations
        Localization currentLocale = node.getLocalization();
        // A node at another localization ends the path and counts as an operand of depth 0.
        if (!currentLocale.equals(locale))
        {
            // Different localization : do nothing
            operands.add(node);
            return 0;
        }

        // Collect content according to the node type
        if (node instanceof FilterNode)
        {
            FilterNode filterNode = (FilterNode) node;
            for (int i = 0; i < filterNode.countDisjunctions(); i++)
            {
                disjunctions.add(filterNode.getDisjunction(i));
            }
        }
        else if (node instanceof EvaluationNode)
        {
            evaluations.add(node);
        }
        else if (node instanceof NLJoinNode)
        {
            ConjunctionHolder cj = (ConjunctionHolder) node;
            nlJoins.add(node);
            for (int i = 0; i < cj.countDisjunctions(); i++)
            {
                disjunctions.add(cj.getDisjunction(i));
            }
        }
        else
        {
            // Add node to operands
            operands.add(node);
            return 0;
        }
           
        // Process subnodes
        PlanNode[] subnodes = node.getSubnodes();
        int maxDeep = 0;
        for (int i = 0; i < subnodes.length; i++)
        {
            // recursive processing
            int howDeep = getPSNLJOperands(locale,
                                           subnodes[i], nlJoins, operands, evaluations, disjunctions);
            if (howDeep > maxDeep)
            {
                // Store maxDeep too
                maxDeep = howDeep;
            }
        }
        
        // The depth counts the same localization levels; for example a filter over a join over two
        // scans gives max(0, 0) + 1 = 1 for the join and 2 for the filter.
        return maxDeep + 1;
    }

    /**
     * Builds a subtree joining operands in a left deep tree with nested loops joins. Adds nl joins in the created tree
     * to createdNLJoins
     * 
     * @param operands a list of PlanNode, operands of the subtree
     * @param planTree plan tree
     * @param createdNLJoins nested loops joins nodes in the path
     */
    protected PlanNode buildNewJoinTree(Localization locale,
                                        List operands,
                                        PlanTree planTree,
                                        List createdNLJoins) throws LeSelectException
    {
        // Iterator over operands
        Iterator itop = operands.iterator();
        // Operands are folded into a left deep tree: for A, B, C the result is NLJ(NLJ(A, B), C)
        // with two created joins. A single operand is returned as is, and an empty list gives
        // null.
        boolean first = true;
        PlanNode currentSubTree = null;

        while (itop.hasNext())
        {
            PlanNode operand = (PlanNode) itop.next();

            if (first)
            {
                // Initialize
                currentSubTree = operand;
                first = false;
                continue;
            }

            // take next operands
            PlanNode rightSubTree = operand;
            // Create a new nested loops join on the two operands
            NLJoinNode nlJoinNode = planTree.createNLJoinNode();
            nlJoinNode.setLeftSubnode(currentSubTree);
            nlJoinNode.setRightSubnode(rightSubTree);
            createdNLJoins.add(nlJoinNode);

            currentSubTree = nlJoinNode;
            // Every created join gets the given localization; operands keep their own.
            currentSubTree.setLocalization(locale);
        }
        
        return currentSubTree;
      }

    /**
     * Processes the given path on the tree, following only site nodes with the root localization
     * 
     * @param rootLocale the localization of the plan tree
     * @param node the plan node of the path
     * @param nlJoins list of nested loops join nodes
     * @param operands list of operands for the nested loops join
     * @param evaluations list of evaluation nodes in the path
     * @param disjunctions list of disjunction nodes in the path
     */
    protected void getPSJOperands(Localization rootLocale,
                                  PlanNode node,
                                  List nlJoins,
                                  List operands,
                                  List evaluations,
                                  List disjunctions)
    {
        Localization locale = node.getLocalization();
        // Content is collected only for site nodes with the root localization; any other node is
        // kept whole as an operand.
        if (locale.getIsSite() && rootLocale.equals(locale))
        {
            // Same localization on a site : collect node content
            if (node instanceof FilterNode)
            {
                FilterNode filterNode = (FilterNode) node;
                for (int i = 0; i < filterNode.countDisjunctions(); i++)
                {
                    disjunctions.add(filterNode.getDisjunction(i));
                }
            }
            else if (node instanceof EvaluationNode)
            {
                evaluations.add(node);
            }
            else if (node instanceof NLJoinNode)
            {
                nlJoins.add(node);
            }
            else
            {
                if (node instanceof CacheNode)
                {
                    // Cache node is kept as an operand
                    operands.add(node);
                    return;                    
                }
                
                // A cache node and any other node type end the descent here and are kept as
                // operands.
                operands.add(node);
                return;
            }
            // Process subnodes
            PlanNode[] subnodes = node.getSubnodes();
            for (int i = 0; i < subnodes.length; i++)
            {
                // recursive processing
                getPSJOperands(rootLocale, subnodes[i], nlJoins, operands, evaluations, disjunctions);
            }
        }
        else
        {
            // Different localization : do nothing
            operands.add(node);
            return;
        }
    }
}
