package com.torvevia.datafederator.common.communication.siteinterface;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Forward-only rows of a query run on a {@link Site}. Columns are numbered from 1.
 */
public interface SiteResultSet {

    /**
     * Moves to the next row; false once rows are exhausted. Must be called before reading the
     * first row.
     */
    boolean next() throws SiteException;

    String getString(int column) throws SiteException;

    BigDecimal getBigDecimal(int column) throws SiteException;

    Timestamp getTimestamp(int column) throws SiteException;

    void close() throws SiteException;

    /** Asks the server to stop the running query. */
    void cancel() throws SiteException;
}
