package com.torvevia.datafederator.server.engine.optimizer;

/**
 * This class contains method useful for debugging purpose. It's goal is to allow someone to see the
 * tree and its annotations.
 */
public class AnnotationDebugHelper {

    /**
     * Write a string containing the tree and the annotations contained in type
     * 
     * @param rootNode
     * @param annotationType
     * @return a string containing the printed tree
     */
    public static String printTreeWithAnnotation(PlanNode rootNode, String annotationType) {
        // ////////////////////////////////////////////////////////
        // Buffer to store the print
        // ////////////////////////////////////////////////////////
        StringBuffer buf = new StringBuffer();
        // ////////////////////////////////////////////////////////
        // Get the annotation type
        // ////////////////////////////////////////////////////////
        int aType = Annotation.getType(annotationType);
        // An unknown type name still prints the tree, with no annotations.
        if (aType == -1) {
            // type not supported
            buf.append("Annotation type '" + annotationType + "' not found\n");
            // print the tree anyway
            rootNode.toAnnotationString(buf, 0);
            return buf.toString();
        }
        // ////////////////////////////////////////////////////////
        // Print the root Node + the annotation
        // ////////////////////////////////////////////////////////
        {
            buf.append(rootNode.toAnnotationString());
            Annotation annotation = rootNode.getAnnotation(aType);
            appendStatistics(buf, annotation);
        }
        // ////////////////////////////////////////////////////////
        // iterate on the next node (pre-order)
        // position -> array of store the position for next node in the tree
        // By default we want to print for the rootNode
        // ////////////////////////////////////////////////////////
        int position[] = new int[1];
        position[0] = 0;
        // current node
        PlanNode currentNode = rootNode;
        PlanNode[] tempNodes = null;
        // //////////
        // Iterator in all planNodes
        // As soon as the bounds of the currentNodes is greater than 0 we keep this node
        // for next time.
        // //////////
        while (position.length > 0) {
            // Get the subnodes for the current node
            tempNodes = currentNode.getSubnodes();
            // Confirm that we have a subnode to print
            // when we get the last subnodes we must come back to the parents
            if (tempNodes == null || position[position.length - 1] > tempNodes.length - 1) {
                // Go back in the parent
                currentNode = currentNode.getParent();
                position = resizeArray(position, position.length - 1);
                // if the position is not empty look for the next node
                if (position.length > 0) {
                    position[position.length - 1]++;
                }
            }
            // we should print all the subnodes
            else {
                // //////////
                // we should indent the printout
                // => iterate using the length of position
                // //////////
                for (int i = 0; i < position.length; i++) {
                    buf.append("  ");
                }
                // //////////
                // print the current node
                // //////////
                PlanNode cNode = tempNodes[position[position.length - 1]];
                buf.append(cNode.toAnnotationString());
                Annotation annotation = cNode.getAnnotation(aType);
                appendStatistics(buf, annotation);
                // //////////
                // Look if we should explore again
                // - we come back
                // - we does not come back
                // //////////
                // We have subnodes => explore (incrementing array size)
                if (tempNodes[position[position.length - 1]].getSubnodes() != null) {
                    currentNode = tempNodes[position[position.length - 1]];
                    // add a position at the "end"
                    position = resizeArray(position, position.length + 1);
                    position[position.length - 1] = 0;

                }
                // We have no subnodes: look just after
                else {
                    // increment the node index as we have no subnodes.
                    position[position.length - 1]++;
                }
            }
        }
        return buf.toString();
    }

    private static void appendStatistics(StringBuffer buf, Annotation a) {
        if (a != null) {
            buf.append(": ");
            buf.append(a.toAnnotationString());
        } else {
            buf.append(" (no annotation)");
        }
        buf.append("\n");
    }

    /**
     * resize an array, keeping as many of the old values as fit.
     * 
     * @param array
     * @param newSize
     * @return the new array resized
     */
    private static int[] resizeArray(int[] array, int newSize) {
        // Growing pads with 0, shrinking drops the deepest entries.
        int[] tmp = new int[newSize];
        // copy old values
        System.arraycopy(array, 0, tmp, 0, Math.min(newSize, array.length));
        return tmp;
    }
}
