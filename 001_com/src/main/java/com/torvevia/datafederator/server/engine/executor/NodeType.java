/*
 * Assigns an int code to each kind of operator node and maps codes to the display names used in
 * operator-tree text, with two helpers that classify a node by its code. Node.getName passes a
 * node's getNodeType result to nodeTypeToString, so the name printed for a node depends only on
 * this mapping.
 */
package com.torvevia.datafederator.server.engine.executor;

public class NodeType
{
    /**
     * Kept far from the 0-41 range so it never collides with an operator code; isExecutableNode
     * treats only this code as non-executable.
     */
    public static final int SUBMITABE_NODE             = 1000;

    /**
     * The only negative code; it renders as root_node.
     */
    public static final int ROOT                       = -1;
    public static final int AGGREGATE                  = 0;
    /**
     * ANALYTIC has no case in nodeTypeToString, so it renders through the default branch as node.
     */
    public static final int ANALYTIC                   = 1;
    public static final int ASYNC_SUBMIT               = 2;
    public static final int CACHE                      = 3;
    public static final int EMPTY                      = 4;
    public static final int EVALUATE                   = 5;
    public static final int FILTER                     = 6;
    public static final int HASH_DISTINCT              = 7;
    public static final int HASH_FOJ                   = 8;
    public static final int HASH_SIDE_OUTERJOIN        = 9;
    /**
     * Codes 10, 12, 13 and 14 are not assigned, so the values are not contiguous and cannot be
     * treated as a dense range.
     */
    public static final int HASH_JOIN_ORDER_PRESERVING = 11;
    public static final int KEY_MERGEJOIN              = 15;
    public static final int MERGED_BASED_GROUPBY       = 16;
    public static final int MERGEJOIN                  = 17;
    public static final int MULTIACCESS_CACHE          = 18;
    /**
     * Separate from MULTIACCESS_CACHE: isCache returns false for this code.
     */
    public static final int MULTIACCESS_CACHE_REFERENCE  = 19;
    public static final int MULTI_THREAD_UNION         = 20;
    public static final int NESTED_LOOP_JOIN           = 21;
    public static final int BIND_JOIN                  = 22;
    public static final int HASH_JOIN                  = 23;
    public static final int ORDER_BASED_GROUPBY        = 24;
    public static final int ORDERED_AGGREGATE          = 25;
    public static final int ORDERED_GROUPBY_AGGREGATE  = 26;
    public static final int ORDERED_UNION              = 27;
    public static final int ORDERBY                    = 28;
    public static final int PROJECT                    = 29;
    public static final int PRUNE                      = 30;
    public static final int SEQUENTIAL_UNION           = 31;
    public static final int STORE                      = 32;
    public static final int SUBMIT                     = 33;
    public static final int SUBMIT_UPDATE              = 34;
    public static final int VIRTUAL_STORE              = 35;
    public static final int BIND_ACCESS                = 36;
    public static final int PARTIAL_SEMI_JOIN          = 37;
    public static final int PROCEDURE                  = 38;
    public static final int PARTIAL_DISTINCT           = 39;
    public static final int PREPARED_SUBMIT            = 40;
    public static final int SCHEDULER                  = 41;

    /**
     * Give the answer if the "node" is a "CACHE OPERATOR" (plain or multi-access cache).
     * @param node the node to examine.
     * @return true if it is a Cache operator, false otherwise.
     */
    public static boolean isCache( Node node )
    {
        // A null node is reported as not a cache instead of raising NullPointerException.
        if (node == null)
            return false;

        final int nodeType = node.getNodeType();
        // Only the plain cache (3) and the multi-access cache (18) match; every other code,
        // including the cache reference (19), gives false.
        return nodeType == NodeType.CACHE||
               nodeType == NodeType.MULTIACCESS_CACHE;
    }


    /**
     * Is it safe to cast the node into an ExecutableNode?
     *
     * @param node the node to be checked
     * @return true if the node is not null and not a submitable node
     */
    public static boolean isExecutableNode( Node node )
    {
        // Null is treated as not executable, so a true result also means the node is non-null.
        if (node == null)
            return false;
        // Every code other than 1000 counts as executable, including ROOT and codes that have no
        // name in nodeTypeToString; the check reads only getNodeType, never the node's class.
        return (node.getNodeType() != NodeType.SUBMITABE_NODE);
    }

    /**
     * Each listed code returns a fixed name; any other int, including unassigned codes such as 10,
     * falls to the default.
     */
    public static final String nodeTypeToString( int nodeType )
    {
        switch (nodeType)
        {
        case NodeType.ROOT:
            return "root_node";
        case NodeType.AGGREGATE:
            return "Aggregate";
        case NodeType.ASYNC_SUBMIT:
            return "AsyncSubmit";
        case NodeType.CACHE:
            return "CacheNode";
        case NodeType.EMPTY:
            return "Empty";
        case NodeType.EVALUATE:
            return "Evaluate";
        case NodeType.FILTER:
            return "Filter";
        case NodeType.HASH_DISTINCT:
            return "HashDistinct";
        case NodeType.HASH_FOJ:
            return "HashFullOuterJoin";
        case NodeType.HASH_SIDE_OUTERJOIN:
            return "HashSideOuterJoin";
        case NodeType.HASH_JOIN_ORDER_PRESERVING:
            return "HashJoinOrderPreserving";
        case NodeType.KEY_MERGEJOIN:
            return "KeyMergeJoin";
        case NodeType.MERGED_BASED_GROUPBY:
            return "MergedBasedGroupByAggregate";
        case NodeType.MERGEJOIN:
            return "MergeJoin";
        case NodeType.MULTIACCESS_CACHE:
            return "MultiAccessCache";
        case NodeType.MULTIACCESS_CACHE_REFERENCE:
            return "MultiAccessCacheReference";
        case NodeType.MULTI_THREAD_UNION:
            return "MultiThreadedUnion";
        case NodeType.NESTED_LOOP_JOIN:
            return "NestedLoopJoinFamily";
        case NodeType.BIND_JOIN:
            return "BindJoin";
        case NodeType.HASH_JOIN:
            return "HashJoin";
        case NodeType.ORDER_BASED_GROUPBY:
            return "OrderBasedGroupByAggregate";
        case NodeType.ORDERED_AGGREGATE:
            return "OrderedAggregate";
        case NodeType.ORDERED_GROUPBY_AGGREGATE:
            return "OrderedGroupByAggregate";
        case NodeType.ORDERED_UNION:
            return "OrderedUnion";
        case NodeType.ORDERBY:
            return "OrderBy";
        case NodeType.PROJECT:
            return "Project";
        case NodeType.PRUNE:
            return "Prune";
        case NodeType.SEQUENTIAL_UNION:
            return "SequentialUnion";
        case NodeType.STORE:
            return "Store";
        case NodeType.SUBMIT:
            return "Submit";
        case NodeType.SUBMIT_UPDATE:
            return "SubmitUpdate";
        case NodeType.VIRTUAL_STORE:
            return "VirtualStore";
        case NodeType.BIND_ACCESS:
            return "BindAccess";
        case NodeType.PARTIAL_SEMI_JOIN:
            return "PartialSemiJoin";
        case NodeType.PROCEDURE:
            return "Procedure";
        case NodeType.PARTIAL_DISTINCT:
            return "PartialDistinct";
        case NodeType.PREPARED_SUBMIT:
            return "PreparedSubmit";
        case NodeType.SCHEDULER:
            return "Scheduler";
        case NodeType.SUBMITABE_NODE:
            return "SubmittableNode";
        // Unknown codes yield the generic name node, so rendering an operator tree never fails on
        // an unlisted code but shows it without a specific name.
        default:
            return "node";
        }
    }
}
