package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;

/**
 * VDGNode holding a Disjunction between two VariableVDGNodes in the left and right extensions
 * of a LOJ block.
 */
public interface LOFVDGNode extends VDGNode
{
    /**
     * @return Returns the disjunction.
     */
    public Disjunction getDisjunction();

    /**
     * @return the block extension this node belongs to.
     */
    public BlockExtension getBlockExtension();

    /**
     * A nullRejecting node is a node that is not evaluated at true
     * if one of its involved variables is null false otherwise.
     * 
     * @return true if this node is null rejecting.
     */
    public boolean isNullRejecting();

    /**
     * Checks that this disjunction is relates to column names only.
     * ex: (TCustomer.c1=TContract.c3)
     * @return true if disjunction is a simple colname = colname
     */
    public boolean isSimpleVariableEquality();

    /**
     * Checks that this disjunction is relates to column names only.
     * There is not such checks between constants and columns names.
     * ex: (TCustomer.c1=TContract.c3 or CustomerID=ContractID)
     * @return true if disjunction is a simple colname = colname
     */
    public boolean isSimpleVariableEqualityOnBothSides();

    /*
     * Change the associated blockExtension of this LOFVDGNode
     */
    public void setBlockExtension(BlockExtension ext);
    
    /***
     * Set the disjunction value
     * @param disjunction the disjunction to set
     */
    public void setDisjunction(Disjunction disjunction);
}
