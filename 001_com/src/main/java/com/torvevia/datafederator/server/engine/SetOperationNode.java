package com.torvevia.datafederator.server.engine;

/**
 * Node of the set-operator type. A set operator is usually used to build plans that compute one or more similar sub
 * queries and one or more procedures with a parameterized query and that combine the result-sets to get a global
 * result-set
 */
public interface SetOperationNode extends QueryNode {
    /**
     * Codes returned by getOperationType. Odd values are the ALL variants, which keep duplicates,
     * and even values are the DISTINCT variants.
     */
    int UNION_ALL = 1;

    int UNION_DISTINCT = 2;

    int INTERSECT_ALL = 3;

    int INTERSECT_DISTINCT = 4;

    int EXCEPT_ALL = 5;

    int EXCEPT_DISTINCT = 6;

    /**
     * Returns the type of the set operation.
     * 
     * @return one of the values
     */
    int getOperationType();

    /**
     * Returns the term of the operation.
     * 
     * @param index
     *            a natural number that denotes the index of the term.
     * @return a query node
     */
    QueryNode getTerm(int index);

    /**
     * Returns the number of terms.
     * 
     * @return a number
     */
    int getTermsCount();

    /**
     * Sets the term node to the given index in the term array.
     * 
     * @param index
     *            a natural number that denotes the index of the term node.
     * @param term
     *            the node
     */
    void setTerm(int index, QueryNode term);
}
