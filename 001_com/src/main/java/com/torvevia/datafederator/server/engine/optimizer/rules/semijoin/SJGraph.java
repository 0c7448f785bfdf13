package com.torvevia.datafederator.server.engine.optimizer.rules.semijoin;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This is the Semi Join Connectivity Group (also known as the SJ Graph)
 * which keeps track of various aspects of the Approximate Query Graph that are
 * relevant for the Semi-join Optimization rule.
 */
public class SJGraph {

    /**
     * @return Returns the leaves of the AQG that have provider and/or
     * reducible variables. See {@link SJNode} for a description of each
     * possible leaf type.
     */
    Set<SJNode>        getNodes () {
        return leafNodes;
    }


    /**
     * An rLink runs from a PV (tail) to the RRV it can reduce (head); an fLink runs from an RRV
     * (tail) to a PV (head) and carries a fanout.
     */
    private Set<RLink> rLinks;
    private Set<FLink> fLinks;


    private Set<SJNode> leafNodes;

    /**
     * Linear scan matching on the leaf's equals; returns null when no node wraps that leaf.
     */
    SJNode getNode (CQGNode node)
    {
        for (SJNode sjNode : leafNodes) {
             if (sjNode.getLeaf().equals(node))
                return sjNode;
        }
        return null;
    }

    SJNode getNode (Collection<SJNode> nodes, CQGNode node)
    {
        for (SJNode sjNode : nodes) {
             if (sjNode.getLeaf().equals(node))
                return sjNode;
        }
        return null;
    }

    /**
     * Returns the first PV whose variable matches, across all nodes, or null if none does.
     */
    PV getPV (VVDGNode var)
    {
        for (SJNode node : leafNodes) {
            for (PV pv : node.getProviders()) {
                 if (pv.getVar().equals(var))
                    return pv;
            }
        }
        return null;
    }

    PV getPV (PlanVariable var)
    {
        for (SJNode node : leafNodes) {
            for (PV pv : node.getProviders()) {
                 if (pv.getVar().getPlanVariable().equals(var))
                    return pv;
            }
        }
        return null;
    }

    RRV getRRV (VVDGNode var)
    {
        for (SJNode node : leafNodes) {
            for (RRV rrv: node.getReducibles()) {
                 if (rrv.getVar().equals(var))
                    return rrv;
            }
        }
        return null;
    }

    RRV getRRV (PlanVariable var)
    {
        for (SJNode node : leafNodes) {
            for (RRV rrv: node.getReducibles()) {
                 if (rrv.getVar().getPlanVariable().equals(var))
                    return rrv;
            }
        }
        return null;
    }

    RRV getRRV (SJNode node, VVDGNode var)
    {
        for (RRV rrv: node.getReducibles()) {
             if (rrv.getVar().equals(var))
                return rrv;
        }
        return null;
    }


    private List<RRV> getRequestReductionVariables ()
    {
        List<RRV> rrvs = new ArrayList<RRV> ();
        for (SJNode node : leafNodes) {
            for (RRV rrv : node.getReducibles()) {
                rrvs.add(rrv);
            }
        }
        return rrvs;
    }


    private List<PV> getProviderVariables() {
        List<PV> pvs = new ArrayList<PV> ();
        for (SJNode node : leafNodes) {
            for (PV pv: node.getProviders()) {
                pvs.add(pv);
            }
        }
        return pvs;
    }

    /**
     * Collected into a TreeSet, so PVs come back sorted and duplicate links to the same PV
     * collapse to one entry.
     */
    Set<PV> getProviders (RRV rrv)
    {
        Set<PV> pvs = new TreeSet<PV>();
        for (RLink link : rLinks)
        {
            if (link.head.equals(rrv))
            {
                pvs.add(link.tail);
            }
        }
        return pvs;
    }

    Set<RRV> getReducers (PV pv)
    {
        Set<RRV> rrvs = new TreeSet<RRV>();
        for (RLink link : rLinks)
        {
            if (link.tail.equals(pv))
            {
                rrvs.add(link.head);
            }
        }
        return rrvs;
    }

    List<FLink> getFLinks (RRV rrv)
    {
        List<FLink> result = new ArrayList<FLink>();
        for (FLink fLink: fLinks)
        {
            if (fLink.tail.equals(rrv))
            {
                result.add(fLink);
            }
        }
        return result;
    }


    List<RLink> getRLinks (RRV rrv)
    {
        List<RLink> result = new ArrayList<RLink>();
        for (RLink rLink: rLinks)
        {
            if (rLink.head.equals(rrv))
            {
                result.add(rLink);
            }
        }
        return result;
    }

    RLink getRLink (RRV rrv, PV pv)
    {
        for (RLink rLink: rLinks)
        {
            if (rLink.head.equals(rrv) && rLink.tail.equals(pv))
            {
                return rLink;
            }
        }
        return null;
    }

    List<FLink> getFLinks (PV pv)
    {
        List<FLink> result = new ArrayList<FLink>();
        for (FLink fLink: fLinks)
        {
            if (fLink.head.equals(pv))
            {
                result.add(fLink);
            }
        }
        return result;
    }

    List<RLink> getRLinks (PV pv)
    {
        List<RLink> result = new ArrayList<RLink>();
        for (RLink rLink: rLinks)
        {
            if (rLink.tail.equals(pv))
            {
                result.add(rLink);
            }
        }
        return result;
    }


    /**
     * Same lookup as getRLink(RRV, PV) with the arguments swapped; addRLink and removeRLink use
     * this order.
     */
    private RLink getRLink (PV pv, RRV rrv)
    {
        for (RLink rLink: rLinks)
        {
            if (rLink.tail.equals(pv) && rLink.head.equals(rrv))
            {
                return rLink;
            }
        }
        return null;
    }


    /**
     * TinySet backs the node and link sets.
     */
    public SJGraph ()
    {
        leafNodes = new TinySet<SJNode> ();
        rLinks = new TinySet<RLink> ();
        fLinks = new TinySet<FLink> ();
    }

    void addNode (SJNode node)
    {
        leafNodes.add(node);
    }


    /**
     * Add an fLink, assuming that the PV does not associate with RRV
     */
    FLink addFLink (PV pv, RRV rrv, double fanout)
    {
        FLink flink = new FLink (pv, rrv, fanout);
        fLinks.add(flink);
        return flink;
    }


    /**
     * Add an rLink from the PV to the RRV, unless one already exists
     */
    RLink addRLink (RRV rrv, PV pv)
    {
        // Reusing an existing link keeps a repeated add from creating a second rLink for the same
        // PV and RRV pair.
        RLink rlink = getRLink (pv, rrv);
        if (rlink == null)
        {
            rlink = new RLink (rrv, pv);
            rLinks.add(rlink);
        }
        return rlink;
    }



    /**
     * A provider node here has providers and no reducibles, so it has nothing to wait for and can
     * start the traversal.
     */
    Set<SJNode> getProviderNodes ()
    {
        Set<SJNode> providers = new TreeSet<SJNode>();
        for (SJNode node : leafNodes) {
             if (!node.getProviders().isEmpty() && node.getReducibles().isEmpty())
             {
                 providers.add (node);
             }
        }
        return providers;
    }

    /**
     * Compares with ==, so only links holding this exact PV instance count, not merely an equal
     * one.
     */
    Set<SJNode> getReducerNodes (SJNode provider)
    {
        Set<SJNode> reduced = new TreeSet<SJNode>();
        List<RRV> rrvs = new ArrayList<RRV>();

        for (PV pv : provider.getProviders()) {
            for (RLink rLink : rLinks) {
                 if (rLink.tail == pv)
                 {
                     rrvs.add(rLink.head);
                 }
            }
        }
        for (RRV rv : rrvs) {
             // Maps each RRV back to its node through its AQG leaf; a leaf with no SJNode adds
             // null, which the TreeSet would reject.
             reduced.add (getNode(rv.getVar().getAQGLeaf()));
        }
        return reduced;
    }

    /**
     * @param reducer
     * @return Returns all nodes that provide the input variables for this reduce
     */
    Set<SJNode> getProviders (SJNode reducer)
    {
        Set<SJNode> providers = new TreeSet<SJNode>();
        List<PV> pvs = new ArrayList<PV> ();

        for (RRV rrv: reducer.getReducibles()) {
             for (RLink rLink : rLinks) {
                 // Identity comparison, as in getReducerNodes.
                 if (rLink.head == rrv)
                 {
                     pvs.add(rLink.tail);
                 }
            }
        }

        for (PV pv : pvs) {
            providers.add (getNode (pv.getVar().getAQGLeaf()));
        }
        return providers;
    }


    /**
     * Returns the first node whose reducibles contain this RRV, or null.
     */
    SJNode getNode (RRV rrv)
    {
        for (SJNode node : leafNodes) {
            if (node.getReducibles().contains(rrv)) {
                return node;
            }
        }
        return null;
    }

    SJNode getNode (PV pv)
    {
        for (SJNode node: leafNodes) {
            if (node.getProviders().contains(pv)) {
                return node;
            }
        }
        return null;
    }

    void removeFLinks (RRV rrv)
    {
        fLinks.removeAll (getFLinks(rrv));
    }

    void removeRLinks (RRV rrv)
    {
        rLinks.removeAll (getRLinks(rrv));
    }

    void removeLinks (RRV rrv)
    {
        removeFLinks(rrv);
        removeRLinks(rrv);
    }

    void removeFLinks (PV pv)
    {
        fLinks.removeAll (getFLinks(pv));
    }

    void removeRLinks (PV pv)
    {
        rLinks.removeAll (getRLinks(pv));
    }

    void removeRLinks (List<RLink> rls)
    {
        rLinks.removeAll (rls);
    }

    void removeFLinks (List<FLink> fls)
    {
        fLinks.removeAll (fls);
    }


    void removeLinks (PV pv)
    {
        removeFLinks (pv);
        removeRLinks(pv);
    }


    void removeRLink (RRV rrv, PV pv)
    {
        // If no such link exists, remove(null) is passed to the set.
        rLinks.remove (getRLink(pv, rrv));
    }


    void removeNodes (Collection<SJNode> nodes)
    {
        for (SJNode node : nodes)
        {
            removeNode (node);
        }
    }
    /**
     * Links are gathered first and removed after both loops, so the link sets are not changed
     * while getFLinks and getRLinks scan them.
     */
    void removeNode (SJNode node)
    {
        this.leafNodes.remove(node);
        Set<FLink> fLinkstoRemove = new TinySet<FLink>();
        Set<RLink> rLinkstoRemove = new TinySet<RLink>();

        for (PV pv : node.getProviders())
        {
            fLinkstoRemove.addAll(getFLinks(pv));
            rLinkstoRemove.addAll(getRLinks(pv));
        }
        for (RRV rrv: node.getReducibles())
        {
            fLinkstoRemove.addAll(getFLinks(rrv));
            rLinkstoRemove.addAll(getRLinks(rrv));
        }
        fLinks.removeAll(fLinkstoRemove);
        rLinks.removeAll(rLinkstoRemove);
    }

    void removePV (PV pv, SJNode leaf)
    {
        // The variable leaves the node first, then every link that names it, so no link is left
        // pointing at a variable that is gone.
        leaf.removePV(pv);
        removeFLinks (pv);
        removeRLinks (pv);
    }

    void removeRRV (RRV rrv, SJNode leaf)
    {
        leaf.removeRRV(rrv);
        removeFLinks (rrv);
        removeRLinks (rrv);
    }




    // This is currently used with the acyclicity analysis, thus, the direction of the connections
    //  is from the provider to the destination
    private void removeAllLinks(SJNode provider, SJNode reducible)
    {
        // Removes only rLinks; fLinks between the two nodes stay in place.
        List<RLink> toRemove = new ArrayList<RLink>();
        Set<RRV> reducibles = reducible.getReducibles();
        for (RRV rrv : reducibles) {
             Set<PV> pvs = getProviders(rrv);
             for (PV pv : pvs) {
                 // getNode(pv) returns null for a PV held by no node, which would throw here.
                 if (getNode(pv).equals(provider)) {
                     toRemove.add (getRLink(rrv, pv));
                 }
            }
        }
        removeRLinks(toRemove);
    }

    @Override
    public String toString ()
    {
        StringBuffer sb = new StringBuffer ();
        sb.append("ConnectivityGraph\n");
        sb.append("Connected: " + getNodes() + "\n");
        sb.append("RRVS: " + getRequestReductionVariables() + "\n");
        sb.append("PVS: " + getProviderVariables() + "\n");
        sb.append("RLinks: " + rLinks + "\n");
        sb.append("FLinks: " + fLinks + "\n");
        sb.append("Links: ");
        for (SJNode node : getNodes())
        {
            Set<SJNode> reducers = getReducerNodes (node);
            if (!reducers.isEmpty()) {
                sb.append (node.getLeaf().getID() + " ->" + "(");
                boolean isFirst = true;
                for (SJNode red : reducers)
                {
                    if (isFirst)
                    {
                        sb.append (red.getLeaf().getID());
                        isFirst = false;
                    }
                    else
                        sb.append (", " + red.getLeaf().getID());
                }
                sb.append ("), ");
            }
        }
        sb.append("\n");
        return sb.toString ();
    }




    enum LeafType
    {
        REQUESTER,                      // The leaf requires some variables to be sent to the leaf
        PROVIDER,                       // The leaf has some parameters that need to be sent to some other leaf
        OTHER;                          // The leaf is both a requester and a provider, or neither
    }



    /****** The following code is implementation for Cycle removal */

    public void removeCycles ()
    {
        // Kahn-style topological walk: a node is queued once all its providers are visited, and
        // any edge back into a visited node is dropped, so the graph left over is acyclic.
        Set<SJNode>    notVisitedNodes =    new TinySet<SJNode>();
        Set<SJNode>    visitedNodes =       new TinySet<SJNode>();

        notVisitedNodes.addAll(this.getNodes());
        // Put all leaves that don't have other incoming leaves into a list
        List<SJNode> pendingVisitedNodes = new ArrayList<SJNode> ();
        // Provider-only nodes go first because they have no incoming reducer edges.
        pendingVisitedNodes.addAll(getProviderNodes());

        // If the proposed starting set is empty, we need to select a node.  This may occur
        //  if there are cycles in the graph
        if (pendingVisitedNodes.isEmpty() && !notVisitedNodes.isEmpty()) {
            // Nothing is free to start, so every node sits on a cycle; the chosen node has its
            // incoming edges from unvisited nodes cut.
            SJNode node = selectNextNodeToVisit (notVisitedNodes, visitedNodes);
            pendingVisitedNodes.add(node);
        }

        while (!pendingVisitedNodes.isEmpty())
        {
            Set<SJNode> destinationsToRemove = new TinySet<SJNode>();       // Lazily accumulate all destinations to remove
            // Removing from the front makes the walk breadth-first in queue order.
            SJNode source = pendingVisitedNodes.remove(0);

            notVisitedNodes.remove(source);
            visitedNodes.add (source);

            for (SJNode destination : getReducerNodes(source))
            {
                if (visitedNodes.contains(destination))
                {
                    // An edge to an already visited node closes a cycle; it is collected and cut
                    // once this node's scan is done.
                    destinationsToRemove.add(destination);
                } else {
                    Set<SJNode> notVisitedIncomings = this.getProviders (destination);
                    // getProviders returns a fresh set, so removeAll here leaves the graph
                    // untouched.
                    notVisitedIncomings.removeAll(visitedNodes);
                    if (notVisitedIncomings.size() == 0)
                    {
                        pendingVisitedNodes.add (destination);
                    }
                }
            }

            for (SJNode toRemove : destinationsToRemove) {
                removeAllLinks(source, toRemove);
            }

            // If the pending set is empty (this may happen if there are
            //  cycles in the system.  Choose another node to work with and add it to the pending nodes
            //  and remove the links
            if (pendingVisitedNodes.isEmpty() && !notVisitedNodes.isEmpty()) {
                SJNode node = selectNextNodeToVisit (notVisitedNodes, visitedNodes);
                pendingVisitedNodes.add(node);
            }
        }
    }

    private SJNode selectNextNodeToVisit (Set<SJNode> notVisitedNodes, Set<SJNode> visitedNodes)
    {
        // A node whose inputs have all been visited can be chosen right away,
        //    i.e.  there we have no forward references.  If this case happens, we already
        //          have a node that is a provider that has no dependencies
        for (SJNode node : notVisitedNodes) {
            Set<SJNode> currIn = this.getProviders(node);
            currIn.removeAll(visitedNodes);
            if (currIn.size() == 0)
                return node;
        }
        int outCount;
        int inNotVisitedCount;
        int inVisitedCount;
        // So, we should now try to try to determine which node to fire....
        // Prefer the node with the most inputs from visited nodes, splitting by the node
        //       with the most forward edges.  If those are equal, choose the one with the fewest links
        //       from nodes that have not been visited.
        SJNode possibleProvider = null;
        Set<SJNode> inNotVisited = new TinySet<SJNode>();
        boolean isCandidate;
        outCount = 0;
        inNotVisitedCount = 0;
        inVisitedCount = 0;
        // The first node is always taken; after that a node replaces it only if it has outgoing
        // edges, then by more visited inputs, more outgoing edges, then fewer unvisited inputs.
        for (SJNode node : notVisitedNodes) {

            Set<SJNode> currInVisited = this.getProviders(node);
            currInVisited.retainAll(visitedNodes);
            Set<SJNode> currInNotVisited = this.getProviders(node);
            // Unvisited inputs are all providers minus the visited ones.
            currInNotVisited.removeAll(currInVisited);
            int currOutCount = this.getReducerNodes(node).size();
            int currInNotVisitedCount = currInNotVisited.size();
            int currInVisitedCount = currInVisited.size();

            // Determine if curr is worth considering
            isCandidate = false;
            if (possibleProvider == null)
                isCandidate = true;
            else if (currOutCount > 0) {        // We need to have non-zero outgoing edges
                if (currInVisitedCount > inVisitedCount)
                {
                    isCandidate = true;
                } else if (currInVisitedCount == inVisitedCount)
                {
                    if (currOutCount > outCount)
                        isCandidate = true;
                    else if (currOutCount == outCount)
                    {
                        if (currInNotVisitedCount < inNotVisitedCount)
                            isCandidate = true;
                    }
                }
            }

            if (isCandidate)
            {
                possibleProvider = node;
                inNotVisited = currInNotVisited;
                outCount = currOutCount;
                inNotVisitedCount = currInNotVisitedCount;
                inVisitedCount = currInVisitedCount;
            }


        }
        // Remove all the links that extend back to the current chosen provider node
        for (SJNode node : inNotVisited) {
            this.removeAllLinks(node, possibleProvider);
        }
        return possibleProvider;
    }



}
