package com.torvevia.datafederator.server.engine;

/**
 * This object represents a column of a table. It is stored in a variable list. Normally, a data entity (ie. CSV or SQL
 * File) declares a set of Variables; a processor that does a projection over a data entity (ie. SELECT, CALL) also
 * defines its own variables, result of operations applied over the variables from the input data entity.
 */
public interface Variable {
    /**
     * Name of the column this variable exposes to the projection.
     */
    public String getColumnName();

    public int getPosition();

    public int getType();

    public void setPosition(int pos);

    /**
     * Position within the source entity's own variables, which differs from the position in the
     * FROM clause given by the next method.
     */
    public int getIndexInFromEntity();

    public int getIndexInFromClause();

    public QueryNode getFromEntity();

    /**
     * @return true if this variable comes from a parameter node, false otherwise
     */
    public boolean isEntityParameter();

    /**
     * A string representation of this object
     */
    public String toString();

    public String toSQLString();

}
