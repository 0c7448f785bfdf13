package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.RDBMSColumn;

/**
 * Encapsulates a column of a RDBMS table
 **/

public class RDBMSColumnImpl extends ColumnImpl implements RDBMSColumn {
    private boolean indexed;
    /**
     * Kept as a String as provided, not parsed to a number.
     */
    private String estimatedDistinctValues;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torvevia.datafederator.sourcedefiner.RDBMSColumn#getEstimatedDistinctValues()
     */
    @Override
    public String getEstimatedDistinctValues() {
        return estimatedDistinctValues;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.sourcedefiner.RDBMSColumn#isIndexed()
     */
    @Override
    public boolean isIndexed() {
        return indexed;
    }

    /**
     * Method used to set the estimation of distinct values a column has
     * 
     * @param estimatedDistinctValues
     */
    public void setEstimatedDistinctValues(final String estimatedDistinctValues) {
        this.estimatedDistinctValues = estimatedDistinctValues;
    }

    /**
     * Method used to define the fact that a column is indexed or not
     * 
     * @param indexed
     */
    public void setIndexed(final boolean indexed) {
        this.indexed = indexed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvevia.datafederator.sourcedefiner.Column#setBound(boolean)
     */
    @Override
    public void setBound(final boolean bound) {
        super.setBound(bound);
    }
}
