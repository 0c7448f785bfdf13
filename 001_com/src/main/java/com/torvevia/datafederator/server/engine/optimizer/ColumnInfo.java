package com.torvevia.datafederator.server.engine.optimizer;

/**
 * Contains informations on a PlanVariable
 *  
 */
public final class ColumnInfo {

    /**
     * Both counters use -1 as unknown. Every arithmetic method checks for it before combining
     * values.
     */
    public final static long NOT_DEFINED = -1;

    /**
     * Bind-Access transfered data limitation. As the time taken to send the
     * results to the server dominates in the transfer time, and the Bind-Access
     * time, requesting one row is only 20 times less expensive than requesting
     * all the table.
     */
    final static long BA_NB_SELECTED = 20;

    /**
     * number of distinct values that can be saved for this variable column, -1
     * if unknown.
     */
    private long nbDistinctValues = NOT_DEFINED;

    /**
     * number of row on equality filtering, -1 if unknown (stands for the mean
     * number of occurrences of distinct value for all instances on this
     * variable). Is line number on uniformely distributed filtering values. We
     * assume a uniform distribution for non-null values, -1 here also means
     * that we do not know the number of nulls.
     */
    private long nbResultsOnEqSel = NOT_DEFINED;

    /**
     * true if has index. False by default
     */
    private boolean hasIndex = false;

    /**
     * Constructor
     */
    public ColumnInfo() {
    }

    /**
     * Returns a clone
     * 
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        ColumnInfo res = new ColumnInfo();

        res.setHasIndex(hasIndex);
        res.setNbDistinctValues(nbDistinctValues);
        res.setNbResultsOnEqSel(nbResultsOnEqSel);

        return res;
    }

    /**
     * Returns the nbDistinctValues
     * 
     * @return the nbDistinctValues
     */
    public long getNbDistinctValues() {
        return nbDistinctValues;
    }

    /**
     * Returns the nbResultsOnEqSel
     * 
     * @return the nbResultsOnEqSel
     */
    public long getNbResultsOnEqSel() {
        return nbResultsOnEqSel;
    }

    /**
     * Returns the hasIndex
     * 
     * @return the hasIndex
     */
    public boolean getHasIndex() {
        return hasIndex;
    }

    /**
     * Sets the nb of distinct values
     * 
     * @param nbDistinctValues
     *            the nb of distinct values
     */
    public void setNbDistinctValues(long nbDistinctValues) {
        this.nbDistinctValues = nbDistinctValues;
    }

    /**
     * Sets the nb of results on eq sel
     * 
     * @param nbResultsOnEqSel
     *            the nb of results on eq sel
     */
    public void setNbResultsOnEqSel(long nbResultsOnEqSel) {
        this.nbResultsOnEqSel = nbResultsOnEqSel;
    }

    /**
     * Sets if has index
     * 
     * @param hasIndex
     */
    public void setHasIndex(boolean hasIndex) {
        this.hasIndex = hasIndex;
    }

    /**
     * Adds another ColumnInfo
     * 
     * @param ci
     *            the ColumnInfo
     */
    public void sumUp(ColumnInfo ci) {

        // Unknown is absorbing: if either side is -1, the sum becomes -1.
        if (nbDistinctValues != NOT_DEFINED && ci.getNbDistinctValues() != NOT_DEFINED) {
            nbDistinctValues += ci.getNbDistinctValues();
        } else {
            nbDistinctValues = NOT_DEFINED;
        }

        if (nbResultsOnEqSel != NOT_DEFINED && ci.getNbResultsOnEqSel() != NOT_DEFINED) {
            nbResultsOnEqSel += ci.getNbResultsOnEqSel();
        } else {
            nbResultsOnEqSel = NOT_DEFINED;
        }

        // The sum has an index only if both parts do.
        hasIndex &= ci.getHasIndex();
    }

    /**
     * Adds another ColumnInfo and considers unknown datas as 1
     * 
     * @param ci
     *            the ColumnInfo
     */
    public void optimisticSumUp(ColumnInfo ci) {
        // Unlike sumUp, unknown is counted as 1, so the result is always known. For example, -1
        // plus 5 gives 6.
        if (nbDistinctValues == NOT_DEFINED) {
            nbDistinctValues = 1;
        }
        long otherNbDistinctValue = ci.getNbDistinctValues() == NOT_DEFINED ? 1 : ci.getNbDistinctValues();
        nbDistinctValues += otherNbDistinctValue;

        if (nbResultsOnEqSel == NOT_DEFINED) {
            nbResultsOnEqSel = 1;
        }

        long otherNbResultsOnEqSel = ci.getNbResultsOnEqSel() == NOT_DEFINED ? 1 : ci.getNbResultsOnEqSel();
        nbResultsOnEqSel += otherNbResultsOnEqSel;

        hasIndex &= ci.getHasIndex();
    }

    /**
     * returns the limit before Bind-Access becomes more profitable than doing a
     * big external request (less data transferred, at the cost of communication
     * time and server overhead).
     * 
     * @param maxTransfert
     *            the maximum time to send the standard request (to transfer all
     *            data on the table). We assume the time to take the data from
     *            the DBB and to fill the temp. tables are negligeable
     */
    public long getBAProfitabilityLimit(long maxTransfert) {
        if (nbDistinctValues != NOT_DEFINED && nbResultsOnEqSel != NOT_DEFINED) {
            // The number of bind-access lookups whose rows fit in maxTransfert, capped at the
            // distinct count. For example, 1000 / 10 = 100, capped to 40 if there are only 40
            // distinct values. A nbResultsOnEqSel of 0 throws ArithmeticException.
            long res = maxTransfert / nbResultsOnEqSel;
            if (res > nbDistinctValues) {
                res = nbDistinctValues;
            }
            return res;
        } else {
            return -1;
        }
    }

    /**
     * update the columnInfo representing a PlanVariable when there is selection
     * via a construct containing a key in the entry node, assuming that this
     * selection filters on this PlanVariable. This method has to be used in the
     * subnode, once the selection is done.
     * 
     * @param selectedVar
     *            the representation of the entry variable before applying the
     *            selection
     * @param nbOfSelectedDistinctValues the number of distinct value for this
     *        variable, in this table.
     */
    public void updateAccordingToSelectionOn(ColumnInfo selectedVar, long nbOfSelectedDistinctValues) {

        long snbd = selectedVar.nbDistinctValues;

        // A missing distinct count leaves this info unchanged rather than guessing.
        if (snbd == NOT_DEFINED || nbDistinctValues == NOT_DEFINED) {
            // we choose to do nothing, one of the missing values are needed
            return;
        }

        // rule: we assume uniformely distributed values

        long newDistinct = nbDistinctValues * nbOfSelectedDistinctValues / snbd;
        // Keeps the uniform-distribution estimate while at least one distinct value remains. For
        // example, 100 * 5 / 50 = 10.
        if (newDistinct >= 1) {//normal case
            nbDistinctValues = newDistinct;// number of row for one value depends only
            // applying select on distinct values in the
            // selfd table
        } else {//fetching one instance in another varSubtable
            // Fewer than one distinct value survives. The fraction is moved into the per-value row
            // count, which is kept at least 1, and distinct values are pinned at 1.
            if (nbResultsOnEqSel != NOT_DEFINED) {
                nbResultsOnEqSel = nbResultsOnEqSel * nbDistinctValues * nbOfSelectedDistinctValues / snbd;

                if (nbResultsOnEqSel <= 0) {
                    nbResultsOnEqSel = 1;
                }
            }
            nbDistinctValues = 1;
        }

    }

    /**
     * update the columnInfo representing a PlanVariable when there is
     * selection, assuming that this selection doesn't filter on this Var. This
     * method has to be used in the subnode, once the selection is done.
     * 
     * @param selectedVar
     *            the representation of the entry variable before applying the
     *            selection
     * @param nbOfSelectedDistinctValues the number of distinct value for this
     *        variable, in this table.
     */
    public void updateAccordingToSelectionOnIndependentVar(ColumnInfo selectedVar, long nbOfSelectedDistinctValues) {
        long snbd = selectedVar.nbDistinctValues;
        long snroes = selectedVar.nbResultsOnEqSel;

        // All four counts must be known, otherwise nothing is updated.
        if (snroes == NOT_DEFINED || snbd == NOT_DEFINED || nbDistinctValues == NOT_DEFINED || nbResultsOnEqSel == NOT_DEFINED) {
            // we choose to do nothing, one of the missing values are needed
            return;
        }

        // rule: we assume uniformely distributed values
        long newNbRes = nbResultsOnEqSel * nbOfSelectedDistinctValues / snbd;

        // The per-value row count shrinks by the selected fraction. For example, 30 * 5 / 50 = 3.
        if (newNbRes >= 1) {//normal case
            nbResultsOnEqSel = newNbRes;
        } else {
            // Less than one row per value remains. The estimate goes to the distinct count
            // instead, at least 1, and rows per value become 1.
            nbDistinctValues = nbResultsOnEqSel * nbDistinctValues * nbOfSelectedDistinctValues / snbd;
            if (nbDistinctValues <= 0) {
                nbDistinctValues = 1;
            }
            nbResultsOnEqSel = 1;
        }

    }

    /**
     * transform the columnInfo into something that can be written inside an
     * annotation tag.
     * 
     * @return String the string representation for the annotation msg
     */
    public String toAnnotationString() {
        StringBuffer sb = new StringBuffer();
        sb.append("I=").append(hasIndex).append(" D=");
        // Zero and -1 both print as N/A, so a stored 0 is not distinguishable from unknown here.
        if (nbDistinctValues > 0) {
            sb.append(nbDistinctValues);
        } else {
            sb.append("N/A");
        }
        sb.append(" R=");
        if (nbResultsOnEqSel > 0) {
            sb.append(nbResultsOnEqSel);
        } else {
            sb.append("N/A");
        }
        return sb.toString();
    }

    /**
     * multiply the nbresultsOnEqSel by a double factor, if it is known
     * 
     * @param factor
     */
    public void multiplyNbOfResultsOnEqSel(double factor) {
        if (nbResultsOnEqSel != NOT_DEFINED) {
            // The cast truncates toward zero. A small factor can give 0, and this method does not
            // raise it to 1.
            nbResultsOnEqSel = (long) (nbResultsOnEqSel * factor);
        }
    }

}
