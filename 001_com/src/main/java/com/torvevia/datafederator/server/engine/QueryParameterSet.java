/*
 * Position-addressed contract for a statement's parameters. Values are set and read by index,
 * cleared all together, and checked for completeness. addParameter grows the set while a query is
 * being parsed.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * A set of query parameters.
 */
public interface QueryParameterSet {

    public void setParameter(int index, int type, String value) throws LeSelectException;

    public String getStringValue(int index);

    public String getOpTreeStringValue(int index);

    public int getType(int index);

    public int getNumberOfParameters();

    public void clearParameters();

    public boolean areParametersSet();

    public void addParameter(QueryParameter param);

    public QueryParameter getParameter(int index);
}
