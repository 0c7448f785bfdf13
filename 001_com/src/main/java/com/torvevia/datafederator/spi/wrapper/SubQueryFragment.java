package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface for the construction of an SQL subquery.
 */
public interface SubQueryFragment {
    /**
     * Get the prefix to insert just before a sub query.
     *
     * @return the prefix
     */
    public String getPrefixString();

    /**
     * Get the suffix to insert just after a sub query.
     *
     * @return the suffix
     */
    public String getSuffixString();
}
