package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Graph whose links run from a partition holding a key to another partition whose variables are
 * equivalent to that key's attributes. It is collapsed into one master partition whose keys are
 * keys of the whole set.
 */
public class DominanceGraph
{
    KeyComputationForAQG                       context;
    EquivalenceManager<VariableVDGNode> equivalenceManager;

    private Partition                          masterPartition;
    private TinySet<DominanceLink>            links;
    private TinySet<Partition>                 partitions;


    public DominanceGraph(KeyComputationForAQG context, Partition[] partitions)
    {
        this.context = context;
        this.equivalenceManager = context.getEquivManager();

        this.partitions = new TinySet<Partition>();
        for (Partition p : partitions)
        {
            this.partitions.add(p);
        }
    }

    public DominanceGraph(KeyComputationForAQG context,
            TinySet<Partition> partitions)
    {
        this.context = context;
        this.equivalenceManager = context.getEquivManager();
        this.partitions = partitions;
    }

    /**
     * This method builds the links in the dominance graph.
     */
    private void buildDominanceLinks()
    {
        this.links = new TinySet<DominanceLink>();

        // for each pair of partitions, check their dominance relation
        for (Partition source : partitions)
        {
            for (Key<VariableVDGNode> sourceKey : source.getKeys())
            {
                for (Partition target : partitions)
                {
                    if (target == source)
                    {
                        continue;
                    }
                    // Each link records the source partition, the target partition and the
                    // specific source key involved, so a partition can have several links to the
                    // same target.
                    DominanceType type = computeDominanceType(target, sourceKey);
                    switch (type)
                    {
                        case FULL:
                        case PARTIAL:
                            DominanceLink link = new DominanceLink(source, target, sourceKey, type);
                            links.add(link);
                            break;
                        case NONE:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This method computes the dominance type from a partition to a key.
     * 
     * @param p
     *            the source
     * @param dominatedKey
     *            the destination
     * @return the dominance type between the partition and the key
     */
    private DominanceType computeDominanceType(Partition p, Key<VariableVDGNode> dominatedKey)
    {
        // partial dominance
        boolean dominated = false;

        // full dominance
        boolean fullyDominated = true;

        // for the key to be fully dominated, all its attributes must be
        // dominated
        for (EquivalentKeyAttributeSet<VariableVDGNode> attributes : dominatedKey)
        {
            VariableVDGNode attribute = attributes.getRepresentative();

            // an attribute is dominated by a partition if there is an equivalence
            boolean attrubteHasEquivalence = false;
            for (VariableVDGNode variable : p
                    .getVariables())
            {
                if (equivalenceManager.isEquivalent(attribute, variable))
                {
                    attrubteHasEquivalence = true;
                    break;
                }
            }

            // An attribute counts as covered if any variable of the partition is equivalent to its
            // representative. All attributes covered gives FULL, some gives PARTIAL, none gives
            // NONE. An empty key gives NONE.
            if (attrubteHasEquivalence)
            {
                dominated |= attrubteHasEquivalence;
            }
            else
            {
                fullyDominated = false;
            }
        }

        if (dominated)
        {
            // partial dominance

            if (fullyDominated)
            {
                // full
                return DominanceType.FULL;
            }
            return DominanceType.PARTIAL;
        }
        else
        {
            // no
            return DominanceType.NONE;
        }
    }

    /**
     * This method breaks all the full dominance cycles. For all cycles, an arbitrary
     * choice is made.
     */
    private void breakFullDominanceCycles()
    {
        // build the list of full links
        List<DominanceLink> fullLinks = new ArrayList<DominanceLink>(
                links.size());
        for (DominanceLink link : links)
        {
            if (link.getType() == DominanceType.FULL)
            {
                fullLinks.add(link);
            }
        }
        List<Partition> cycle;

        // Full-dominance cycles are merged first because a cycle leaves no partition free of full
        // dominators. After a merge, the links have changed, so the search restarts from scratch.
        while (!fullLinks.isEmpty())
        {
            DominanceLink link = fullLinks.get(0);

            // build the cycle for this link
            List<Partition> path = new ArrayList<Partition>(2);
            path.add(link.getSource());

            // computeCycle removes the links it follows from fullLinks, so every pass of this loop
            // either finds a cycle or shrinks the list until the loop ends.
            cycle = computeCycle(path, fullLinks);
            if (cycle != null)
            {
                // merges the partitions contained in the cycle.
                mergeCycle(cycle);

                // re-run the method
                breakFullDominanceCycles();

                // return back manually 
                return;
            }
        }

    }

    /**
     * This method merges the partitions that are involved in the cycle. One partition is
     * arbitrary chosen to be retained.
     * 
     * @param cycle
     */
    private void mergeCycle(List<Partition> cycle)
    {
        // merge source into master
        Partition merged = cycle.remove(0);
        // Partitions in a cycle fully determine one another, so their keys are kept side by side
        // (a union) rather than combined by cartesian product.
        while (!cycle.isEmpty())
        {
            Partition toMerge = cycle.remove(0);

            // update keys

            // build the new keys
            TinySet<Key<VariableVDGNode>> newKeys = new TinySet<Key<VariableVDGNode>>();

            for (Key<VariableVDGNode> key : merged.getKeys())
            {
                newKeys.add(key);
            }

            for (Key<VariableVDGNode> key : toMerge.getKeys())
            {
                newKeys.add(key);
            }

            // add the new keys to the partition
            merged.setKeys(newKeys);

            // move all variables to the merged partition
            for (VariableVDGNode variable : toMerge.getVariables())
            {
                merged.addVariable(variable);
            }

            // update dominance links (remove the (1 partition + 1 link) of the slave
            // partition
            updateLinks(merged, toMerge);

            // remove the remaining partition
            context.updateColor(merged, toMerge);
            // The colour update must happen before the removal, while toMerge is still known to
            // the context.
            partitions.remove(toMerge);

        }

        // re-process the dominating partition
        // this is due to the fact that when merging 2 partitions, the new partition
        // may contain keys which are not dominated (even if the dominance exists for
        // the keys of the two parents)
        context.updatePartition(merged);
    }

    /**
     * This method chooses a partition without dominators (a partition which is not
     * dominated by other partitions).
     * 
     * @return a partition dominated by no other partitions
     */
    private Partition chooseDominator()
    {
        // the partially dominated partition
        Partition partiallyDominated = null;
        boolean isNotFullyDominated;
        boolean isNotDominated;

        for (Partition p : partitions)
        {
            isNotFullyDominated = true;
            isNotDominated = true;
            for (DominanceLink link : links)
            {
                // only consider the links whose source is p
                if (link.getSource() != p)
                {
                    continue;
                }
                // A link's source is the partition whose key is dominated, so any outgoing link
                // means p is dominated by someone.
                isNotDominated = false;

                if (link.getType() == DominanceType.FULL)
                {
                    isNotFullyDominated = false;
                    break;
                }
            }

            // if the partition is not dominated at all
            if (isNotDominated)
            {
                // we found (by construction) a #1 element
                return p;
            }

            // if the partition is not fully dominated
            if (isNotFullyDominated)
            {
                partiallyDominated = p;
            }
        }

        // here we have a borderline case: we cannot say that the
        // graph is minimal, we will consider any partially dominated partition.

        if (partiallyDominated == null)
        {
            // if we get here, we have no limited partition, no
            // fully dominated partition: all the partitions are
            // therefore partially dominated.
            // we arbitrarily choose to return the first partition.
            return partitions.getElements().get(0);
        }

        // any partially dominated partition 
        return partiallyDominated;
    }

    /**
     * This method merges the both partitions. The destination partition is preserved, the
     * source partition is deleted. The keys of the preserved partition are updated by a
     * cartesian product operation. Therefore, this operation is used for partitions in a
     * partial of no dominance relation.
     * 
     * @param masterPartition
     * @param slavePartition
     */
    private Partition mergeDominantPartition(Partition masterPartition,
            Partition slavePartition)
    {
        TinySet<Key<VariableVDGNode>> newKeys;
        // With only partial or no dominance, neither key set alone identifies the rows, so every
        // master key is combined with every slave key.
        newKeys = computeCartesianProductKeys(equivalenceManager, masterPartition.getKeys(),
                slavePartition.getKeys());

        masterPartition.setKeys(newKeys);
        return mergeFullyDominatedPartition(masterPartition, slavePartition);
    }

    /**
     * This method merges the 2 partitions togehter. The initial keys of the preserved
     * partitions are retained (no cartesian products).
     * 
     * @param masterPartition
     * @param slavePartition
     */
    private Partition mergeFullyDominatedPartition(Partition masterPartition,
            Partition slavePartition)
    {
        context.updateColor(masterPartition, slavePartition);

        // move all variables to the preserved partition
        masterPartition.getVariables().addAll(slavePartition.getVariables());

        // re-process the dominating partition
        // this is due to the fact that when merging 2 partitions, the new partition
        // may contain keys which are not dominated (even if the dominance exists for
        // the keys of the two parents)
        context.updatePartition(masterPartition);

        // delete the partition from the partition set
        partitions.remove(slavePartition);

        // update the links
        updateLinks(masterPartition, slavePartition);

        // compute the links between the new master partition and the other
        // partitions
        computeNewLinks(masterPartition);

        return masterPartition;
    }

    /**
     * This method computes link additional links between the master partition and the
     * existing partitions.
     * 
     * @param masterPartition
     */
    private void computeNewLinks(Partition masterPartition)
    {
        for (Partition source : partitions)
        {
            for (Key<VariableVDGNode> sourceKey : source.getKeys())
            {
                // The master is the target here. If it fully dominates any remaining partition,
                // that partition is merged at once, and the recursive call takes over the
                // remaining link computation.
                DominanceType type = computeDominanceType(masterPartition, sourceKey);
                switch (type)
                {
                    case FULL:
                        {
                            mergeFullyDominatedPartition(masterPartition, source);
                            // go back to start 
                            return;
                        }
                    case PARTIAL:
                        {
                            DominanceLink link = new DominanceLink(source, masterPartition, sourceKey, type);
                            links.add(link);
                            continue;
                        }
                    case NONE:
                        {
                            continue;
                        }
                }
            }
        }
    }

    /**
     * This method merges all the partitions which are fully dominated by the master
     * partition.
     */
    private void mergeFullyDominatedPartitions()
    {
        // iterate until there is no more partitions to merge
        while (true)
        {
            // find the partition fully dominated by the master partition
            Partition fullyDominatedPartition = null;
            // Each merge changes the links, so the search starts again from the beginning until no
            // full link into the master is left.
            for (DominanceLink link : links)
            {

                if (link.getType() == DominanceType.FULL
                        && link.getTarget() == masterPartition)
                {
                    fullyDominatedPartition = link.getSource();
                    break;
                }
            }

            if (fullyDominatedPartition == null)
            {
                return;
            }
            mergeFullyDominatedPartition(masterPartition, fullyDominatedPartition);
        }
    }

    /**
     * This method updates the links, after performing an operation that removes a
     * partition from the graph. The links pointing to the removed partition are
     * redirected to the preserved partition, if a dominance still exists.
     * 
     * @param masterPartition
     *            the new pointer for the links
     * @param slavePartition
     *            the old pointer for the links
     */
    private void updateLinks(Partition masterPartition, Partition slavePartition)
    {
        // these vars gather the links to add and the links to remove
        TinySet<DominanceLink> newLinks = new TinySet<DominanceLink>();
        TinySet<DominanceLink> oldLinks = new TinySet<DominanceLink>();

        for (DominanceLink link : links)
        {
            Partition source = link.getSource();
            Partition target = link.getTarget();

            // filter the links whose source or target point to the deleted
            // partition
            if (source == slavePartition)
            {
                source = masterPartition;
            }
            else if (target == slavePartition)
            {
                target = masterPartition;
            }
            else
            {
                continue;
            }

            oldLinks.add(link);

            // Links between two partitions that are now one are dropped rather than redirected.
            if (source == target)
            {
                // a partition never has a link with itself
                continue;
            }

            // checks the new dominance relationship
            Key<VariableVDGNode> key = link.getKey();
            // The link is re-checked against the enlarged target, because the merged variables can
            // change the dominance type.
            DominanceType type = computeDominanceType(target, key);
            switch (type)
            {
                case FULL:
                case PARTIAL:
                    {
                        DominanceLink newLink = new DominanceLink(source, target, key, type);
                        oldLinks.add(link);
                        newLinks.add(newLink);
                        break;
                    }
                case NONE:
                    {
                        break;
                    }
            }
        }
        links.removeAll(oldLinks);
        links.addAll(newLinks);
    }

    /**
     * This method computes the master partition of the dominance graph. If the master
     * partition is already computed, no operation is done.
     * 
     * @return the constructed master partition
     */
    private Partition generateMasterPartition()
    {
        Partition p;
        if (masterPartition != null)
        {
            return masterPartition;
        }

        buildDominanceLinks();

        breakFullDominanceCycles();

        // The first dominator chosen becomes the master; each later one is merged into it with
        // cartesian keys, and fully dominated partitions are absorbed after each step.
        while (!partitions.isEmpty())
        {
            p = chooseDominator();

            if (masterPartition == null)
            {
                this.masterPartition = p;
                partitions.remove(p);
            }

            else
            {
                mergeDominantPartition(masterPartition, p);
            }

            // merge fully dominated partitions
            mergeFullyDominatedPartitions();
        }

        return masterPartition;
    }

    /**
     * This method computes the cartesian product of the keys, given some equivalences.
     * The input data is not changed by the method.
     * 
     * @param input1
     * @param input2
     * @return
     */
    private TinySet<Key<VariableVDGNode>> computeCartesianProductKeys(
            EquivalenceManager<VariableVDGNode> equivalenceManager,
            TinySet<Key<VariableVDGNode>> input1, TinySet<Key<VariableVDGNode>> input2)
    {
        TinySet<Key<VariableVDGNode>> output = new TinySet<Key<VariableVDGNode>>();
        for (Key<VariableVDGNode> key1 : input1)
        {
            for (Key<VariableVDGNode> key2 : input2)
            {
                // For example, two master keys and three slave keys produce six keys.
                output.add(mergeKey(equivalenceManager, key1, key2));
            }
        }
        return output;
    }

    /**
     * This method merges to keys and filters the duplicated attributes The input data is
     * not changed by the method.
     * 
     * @param equivalenceManager
     * @param input1
     * @param input2
     * @return
     */
    private Key<VariableVDGNode> mergeKey(
            EquivalenceManager<VariableVDGNode> equivalenceManager,
            Key<VariableVDGNode> input1, Key<VariableVDGNode> input2)
    {
        boolean foundEquivalence;
        Key<VariableVDGNode> output = new Key<VariableVDGNode>();
        for (EquivalentKeyAttributeSet<VariableVDGNode> attributes : input1)
        {
            output.add(attributes);
        }
        for (EquivalentKeyAttributeSet<VariableVDGNode> attributes2 : input2)
        {
            foundEquivalence = false;
            for (EquivalentKeyAttributeSet<VariableVDGNode> attributes1 : input1)
            {
                // An attribute of the second key is skipped if it is equivalent to any attribute
                // of the first, so the merged key keeps one entry per equivalence.
                if (equivalenceManager.isEquivalent(attributes2.getRepresentative(),
                        attributes1.getRepresentative()))
                {
                    foundEquivalence = true;
                    break;
                }
            }
            if (!foundEquivalence)
            {
                output.add(attributes2);
            }
        }
        return output;
    }

    /**
     * @return the master partition of the graph. If it is the first time the method is
     *         called, the master partition is build, and the result is memorized.
     */
    public Partition getMasterPartition()
    {
        if (masterPartition == null)
        {
            generateMasterPartition();
        }
        return masterPartition;
    }

    /**
     * @return the links
     */
    public Set<DominanceLink> getLinks()
    {
        return links;
    }

    /**
     * @param links
     *            the links to set
     */
    public void setLinks(Set<DominanceLink> links)
    {
        // The set passed in is assumed to be a TinySet; the cast fails for any other Set.
        this.links = (TinySet<DominanceLink>) links;
    }

    /**
     * @return the partitions
     */
    public Set<Partition> getPartitions()
    {
        return partitions;
    }

    /**
     * @param partitions
     *            the partitions to set
     */
    public void setPartitions(Set<Partition> partitions)
    {
        this.partitions = (TinySet<Partition>) partitions;
    }

    /**
     * @param masterPartition
     *            the masterPartition to set
     */
    public void setMasterPartition(Partition masterPartition)
    {
        this.masterPartition = masterPartition;
    }

    /**
     * This methods explores the links to build the current cycle..
     * 
     * @param path
     *            Path containing the source partition of the dominance cycle
     * @param fullLinks
     * 
     * @return the partitions of the cycle, or null if no cycle was found
     */
    private List<Partition> computeCycle(List<Partition> path, List<DominanceLink> fullLinks)
    {
        // find a link that will extend the path
        int linkIndex = 0;

        for (; linkIndex < fullLinks.size(); linkIndex++)
        {
            DominanceLink link = fullLinks.get(linkIndex);
            if (path.get(path.size() - 1) != link.getSource())
            {
                // not the same source
                continue;
            }

            // remove the link the list, since it needs to be used only
            // once by this branch of the recursion.
            fullLinks.remove(linkIndex);
            // The index is decremented to make up for the removal, so the next link is not
            // skipped.
            linkIndex--;

            // let's find it we have complete circuit:
            for (int i = 0; i < path.size(); i++)
            {
                // Reaching a partition already on the path closes a cycle. The path is trimmed to
                // start at that partition before it is returned.
                if (link.getTarget() == path.get(i))
                {
                    // cycle found
                    // build a new list with only the elements of the cycle
                    for (int j = 0; j < i; j++)
                    {
                        // remove all others, they are not part of the cycle
                        path.remove(0);
                    }
                    return path;
                }
            }

            // continu detecting the cycle recursively.
            path.add(link.getTarget());
            List<Partition> cycle = computeCycle(path, fullLinks);
            if (cycle != null)
            {
                return cycle;
            }
            // dead end: step back and scan the remaining links again, since the
            // recursion may have removed links before the current index.
            path.remove(path.size() - 1);
            linkIndex = -1;
        }
        // no more links to explore => we did not find any cycle
        return null;
    }

}
