package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * VDG node holding an ExpVar corresponding to specified variables, and its block extension.
 */
public interface LOEVDGNode extends VariableVDGNode
{
    /**
     * @return the extension this node belongs to.
     */
    public BlockExtension getBlockExtension();

    /**
     * @return the associated PlanVariable.
     */
    @Override
    public PlanVariable getPlanVariable();

    /***
     * Set the correct plan variable of this LOEVDGNode
     * @param variable the variable to associate.
     */
    public void setPlanVariable(PlanVariable variable);

    /**
     * Get the first incoming for this LOEVDGNode obtained from targetVar of block extension.
     * It should be always available. If not an error is thrown.
     * 
     * @return the incoming VDGNode from the parent block if any
     * @throws LeSelectException thrown if outside block
     */
    public VariableVDGNode getIncomingVariableVDGNode() throws LeSelectException;
    
    /** Set the blockExtension for this VDG node.
     * 
     * @param blockExtension the blockExtension to set
     */
    public void setBlockExtension(BlockExtension blockExtension);
}
