package com.torvevia.datafederator.server.engine.optimizer;

/** Projection node.
 */
public interface ProjectionNode extends PipeNode {

    /** Get the number of retain (projection) variables.
     *  @return The number of variables.
     */
    public int countVariables();

    /** Return a retain variable.
     * @param num The position of the variable.
     * @return The variable wanted.
     */
    public PlanVariable getVariable(int num);
}
