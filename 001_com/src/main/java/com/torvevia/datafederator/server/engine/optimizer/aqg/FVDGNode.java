package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;

/**
 *         VDGNode holding a Disjunction.
 */
public interface FVDGNode extends VDGNode
{
   /**
    * @return Returns the disjunction.
    */
   public Disjunction getDisjunction();

   /**
    * @return Returns the blockExpression.
    */
   public BlockExpression getBlockExpression();
   
   /**
    * Set the block expression of this fvdg node.
    * @param blockExpression the blockExpression to set.
    */
   public void setBlockExpression(BlockExpression blockExpression);

   /**
    * Return true if disjunction is nullable.
    * @return
    */
   public boolean isNullAccepting();

   /**
    * Return true if binding relation is defined as constant
    * @return
    */
   public boolean isConstantBindingRelation();
   
   /** Return true if this node is an additional node
    * 
    * @return if the FVDGNode is additional, false otherwise
    */
   public boolean isAdditional();

   /** Return true if this node is constant node
    * 
    * @return if the FVDGNode is constant, false otherwise
    */
   public boolean isConstant();
   
   /**
    * Get the bindingFunction.
    * A binding function is defined as a disjunction of the nature 
    * var1 = fct(var2, ...). It represents a function dependency.
    * 
    * @return Returns the bindingFunction.
    */
   public boolean isBindingFunction();

   /**
    * Set the bindingFunction.
    * A binding function is defined as a disjunction of the nature 
    * var1 = fct(var2, ...). It represents a function dependency.
    * 
    * @param bindingFunction The bindingFunction to set.
    */
   public void setBindingFunction(boolean bindingFunction);
   
   /***
    * Set the disjunction value
    * @param disjunction the disjunction to set
    */
   public void setDisjunction(Disjunction disjunction);
   
   
   /**
    * Checks that this disjunction is relates to column names only.
    * ex: TCustomer.c1=TContract.c3
    * @return true if disjunction is a simple colname = colname
    */
   public boolean isSimpleVariableEquality();
   
   /**
    * Checks if the disjunction is trusted
    * @return true if the disjunction can be considered as trusted
    * else false
    */
   public boolean isTrusted();
   
   /**
    * Set the trusted flag.
    * 
    * @param t
    */
   public void setTrusted(boolean t);
}
