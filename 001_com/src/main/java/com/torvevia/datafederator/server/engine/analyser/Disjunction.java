package com.torvevia.datafederator.server.engine.analyser;

import java.util.ArrayList;

/**
 * Represents a disjunction term consisting in a list of conjunction terms separated by an or.
 */

public class Disjunction
{
    //the list of conjunction terms
    private ArrayList disjunctionTerms = new ArrayList();

    public void addCondition(WhereExpressionNode ite)
    {
        disjunctionTerms.add(ite);
    }

    /**
     * Returns the number of conjunction terms
     *
     * @return number of conjunction terms
     */
    public int getConditionsCount()
    {
        return disjunctionTerms.size();
    }

    /**
     * Returns the k-th conjunction terms
     *
     * @param   n   The index of the conjunction term starting from 0
     * @return kth the conjunction term
     */
    public WhereExpressionNode getCondition(int n)
    {
        // n must be between 0 and getConditionsCount() - 1, otherwise IndexOutOfBoundsException.
        return (WhereExpressionNode) disjunctionTerms.get(n);
    }

    /**
     * Returns a printable representation of the disjunction term
     *
     * @param prefix    prefix added at the begining of each line
     * @return String representation of the object
     */
    public String toIndentedString(String prefix)
    {
        StringBuffer sb = new StringBuffer();
        // The terms are joined by an OR line that carries the prefix. An empty disjunction gives
        // an empty string.
        for (int i = 0; i < disjunctionTerms.size(); i++)
        {
            if (i > 0)
            {
                sb.append(System.getProperty("line.separator"));
                sb.append(prefix + "OR");
                sb.append(System.getProperty("line.separator"));
            }

            WhereExpressionNode ite = (WhereExpressionNode) disjunctionTerms.get(i);
            sb.append(ite.toIndentedString(prefix));
        }
        return sb.toString();
    }

    /**
     * Returns a printable representation of the object
     *
     * @return String representation of the object
     */
    public String toString()
    {
        return toIndentedString("");
    }
    
    /**
    * 
    * Closes every term
    */
    public void close()
    {
        // Terms are closed in list order; an exception stops the loop and leaves the later terms
        // open.
        for (int i = 0; i < disjunctionTerms.size(); i++)
        {
            WhereExpressionNode ite = (WhereExpressionNode) disjunctionTerms.get(i);
            ite.close();
        }
    }
    
    
}
