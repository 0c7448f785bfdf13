/*
 * Splits an executable plan tree into pipe chains, one for each stretch of operators through which
 * tuples flow without being stored. generateMultiPipeChains keeps a first-in, first-out queue of
 * contexts, starting with the plan root. Each context it takes from the queue gets a chain with
 * the next id, then analyzeContext fills that chain. While filling, analyzeContext adds a new
 * context to the queue for every input that an operator stores before it can produce output.
 * Chains are therefore numbered breadth-first, with the root chain as id 0.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public class MultiPipeChainFactory {

    /**
     * Describes one chain still to build: root becomes the chain's root, and rootSubNode, when
     * set, is the stored input of that root where the walk begins; it is null only for the plan
     * root's context.
     */
    private static class MultiPipeContext {
        MultiPipeChain pc = null;

        ExecutableNode root = null;

        ExecutableNode rootSubNode = null;
    }

    /**
     * Generates the multipipeChains
     * @param query The query owning the plan
     * @param root The root of the plan
     * @return the generated pipe chains
     * @throws LeSelectException
     */
    public static List<MultiPipeChain> generateMultiPipeChains(PlanCursor query, ExecutableNode root) throws LeSelectException {
        List<MultiPipeChain> pcs = new ArrayList<MultiPipeChain>();

        List<MultiPipeContext> contexts = new ArrayList<MultiPipeContext>();
        MultiPipeContext rootContext = new MultiPipeContext();
        rootContext.root = root;
        contexts.add(rootContext);
        int id = 0;
        while (!contexts.isEmpty()) {
            MultiPipeContext context = contexts.remove(0);
            // The chain must be assigned before analyzeContext, which writes root, leaves and
            // nodes into context.pc.
            context.pc = new MultiPipeChain(id++, query);
            pcs.add(context.pc);

            analyzeContext(context, contexts);
        }

        return pcs;
    }

    /**
     * Fills the pipe chain of the context and queues a new context for each blocking side
     * @throws LeSelectException 
     */
    private static void analyzeContext(MultiPipeContext context, List<MultiPipeContext> remainings)
            throws LeSelectException {
        List<ExecutableNode> leaves = new ArrayList<ExecutableNode>();
        List<ExecutableNode> nodes = new ArrayList<ExecutableNode>();
        List<ExecutableNode> toAnalyze = new ArrayList<ExecutableNode>();
        // For a chain below a storing operator, that operator is listed as the chain's root, but
        // only its stored input is walked, so its other inputs stay in their own chains.
        if (context.rootSubNode != null) {
            toAnalyze.add(context.rootSubNode);
            nodes.add(context.root);
        } else {
            toAnalyze.add(context.root);
        }

        while (!toAnalyze.isEmpty()) {
            ExecutableNode aNode = toAnalyze.remove(0);

            // A node reached twice, such as the root when a piped path leads back to it, is listed
            // only once.
            if (!nodes.contains(aNode)) {
                nodes.add(aNode);
            }

            List<Integer> blockingSides = new ArrayList<Integer>();
            List<Integer> pipeSides = new ArrayList<Integer>();
            boolean isSubmit = false;
            boolean isEmpty = false;

            Node[] inputNodes = aNode.getInputNodes();

            switch (aNode.getNodeType()) {
            //storing all inputs: every input is a blocking side
            case NodeType.AGGREGATE:
            case NodeType.CACHE:
            case NodeType.HASH_DISTINCT:
            case NodeType.MERGED_BASED_GROUPBY:
            case NodeType.MULTIACCESS_CACHE:
            case NodeType.MULTIACCESS_CACHE_REFERENCE:
            case NodeType.ORDER_BASED_GROUPBY:
            case NodeType.ORDERED_AGGREGATE:
            case NodeType.ORDERBY:
            case NodeType.STORE:
                for (int i = 0; i < inputNodes.length; i++) {
                    blockingSides.add(i);
                }
                break;
            //submitting operators: the chain does not go below them
            case NodeType.ASYNC_SUBMIT:
            case NodeType.SUBMIT:
            case NodeType.SUBMIT_UPDATE:
            case NodeType.BIND_ACCESS:
                isSubmit = true;
                break;
            //empty table
            case NodeType.EMPTY:
                isEmpty = true;
                break;
            case NodeType.HASH_FOJ:
            case NodeType.HASH_SIDE_OUTERJOIN:
                // The side the join starts from is stored and the other is piped: startSide 0
                // gives blocking side 0 and pipe side 1.
                int blockingSide = ((HashFullOuterJoin) aNode).startSide;
                int pipeSide = 1 - blockingSide;
                pipeSides.add(pipeSide);
                blockingSides.add(blockingSide);
                break;
            case NodeType.HASH_JOIN_ORDER_PRESERVING:
            case NodeType.HASH_JOIN:
                blockingSides.add(0);
                pipeSides.add(1);
                break;
            case NodeType.NESTED_LOOP_JOIN:
                NestedLoopJoinFamily nlj = ((NestedLoopJoinFamily) aNode);
                // With storeOuter both inputs are stored, so this join gets no piped side and ends
                // the chain as a leaf.
                if (nlj.storeOuter) {
                    blockingSides.add(0);
                    blockingSides.add(1);
                } else {
                    pipeSides.add(0);
                    blockingSides.add(1);
                }
                break;
            case NodeType.BIND_JOIN:
                // Only input 0 is piped; input 1 is neither walked nor queued, so it is in no
                // chain built from here.
                pipeSides.add(0);
                break;
            default:
                for (int i = 0; i < inputNodes.length; i++) {
                    pipeSides.add(i);
                }
            }

            if (isSubmit || isEmpty) {
                //does not go deeper
                leaves.add(aNode);
            } else {
                // Piped inputs continue this same chain, while each stored input starts a new
                // context whose root is this operator.
                for (int pipeSide : pipeSides) {
                    toAnalyze.add((ExecutableNode) inputNodes[pipeSide]);
                }

                for (int blockingSide : blockingSides) {
                    MultiPipeContext newContext = new MultiPipeContext();
                    newContext.root = aNode;
                    newContext.rootSubNode = (ExecutableNode) inputNodes[blockingSide];
                    remainings.add(newContext);
                }

                // An operator with no piped input, such as a storing operator or one with no
                // inputs, ends the chain here.
                if (pipeSides.size() == 0) {
                    //this leaf does consume no piped side
                    leaves.add(aNode);
                }
            }
        }

        context.pc.setRoot(context.root);
        context.pc.setLeaves(leaves);
        context.pc.setNodes(nodes);
    }
}
