package com.torvevia.datafederator.server.legacycore;

/**
 * A binding pattern describes the columns of a table that can or must have
 * values at execution time.
 */
public interface BindingPattern {
   /**
    * Answers true when the NPPS can use the column identified by
    * <code>theNppsIndex</code> in the binding pattern identified by
    * <code>theNppsIndex</code>.
    *
    * @param theNppsIndex the NPPS index
    */
   public boolean isPresent(int theNppsIndex);

   /**
    * Answers true when the NPPS must provide a value for the column identified
    * by <code>theNppsIndex</code> in the binding pattern identified by
    * <code>theNppsIndex</code>.
    *
    * @param theNppsIndex the NPPS index
    */
   public boolean isBound(int theNppsIndex);

   /**
    * Answers true when the NPPS does not provide a value for the column
    * identified by <code>theNppsIndex</code> in the binding pattern identified
    * by <code>theNppsIndex</code>.
    *
    * @param theNppsIndex the NPPS index
    */
   public boolean isRequired(int theNppsIndex);

   /**
    * Answers true when the NPPS may or may not provide a value for the column
    * identified by <code>theNppsIndex</code> in the binding pattern identified
    * by <code>theNppsIndex</code>.
    *
    * @param theNppsIndex the NPPS index
    */
   public boolean isOptional(int theNppsIndex);

   /**
    * Returns the number of columns in this binding pattern.
    */
   public int getSize();

   /**
    * Answers true when the column identified by <code>theNppsIndex</code> is
    * not used by this binding pattern (neither bound nor present in the binding
    * pattern).
    *
    * @param theNppsIndex
    */
   public boolean isFree(int theNppsIndex);

   /**
    * Set the column identified by <code>theNppsIndex</code> to be free in this
    * binding pattern.
    *
    * @param theNppsIndex
    */
   public void setFree(int theNppsIndex);

   /**
    * In this binding pattern, says if the NPPS can use the column identified by
    * <code>theNppsIndex</code> in a query. It is the opposite method to
    * isFree().
    *
    * @param theNppsIndex
    */
   public boolean isAvailable(int theNppsIndex);

   /**
    * The descriptor of the NPPS operators require this form of startup cost.
    */
   public double getStartupCost();

   /**
    * The descriptor of the NPPS operators require this form of retrieval cost.
    */
   public double getRetrievalCostPerTuple();

   /**
    * Is true if all columns are BP_PRESENT.
    */
   public boolean hasAllPresent();

   /**
    * Is true if all columns are BP_FREE.
    */
   public boolean hasAllFree();

   /**
    * Compare this BP to another BP by iterating on all its clumn indices and
    * comparing them to the given array. In other words, if this BP is
    * BP(1,2,3,4) and the given array is the list 1,2, then this methods
    * compares, in order of index, the BClumns of the given BP with this BP's
    * column. IN this example, the given list may be any BP of the form
    * BP(1,2,?,?) with ? any combination of BOUND/FREE/PRESENT, except
    * BP(1,2,X,4), since X,4 are not the right combination.
    *
    * @param theBoundColumns a list of column index
    * @return true if this BP has all columns FREE except for columns indicated
    *         in <code>theBoundColumns</code> that are BOUND.
    */
   public boolean hasBoundExactly(int theBoundColumns[]);

}
