/*
 * Holds bind tuples whose bind queries have produced results, together with the prepared statement
 * they share. All list access is synchronized on this object. The head of the list is the current
 * tuple, which the getCurrent methods read.
 */
package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.executor.connector.ConnectorPreparedStatement;
import com.torvevia.datafederator.server.engine.executor.connector.ConnectorResultSet;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.monitoring.SubmitExecutionInfo;

import java.util.ArrayList;

// FIFO list of bind tuples with their result sets; waiting threads are notified on add and remove
class BindingResultSet
{

    private ConnectorPreparedStatement preparedStatement;
    private int maxElements = 0;
    /**
     * maxElements only sizes the ArrayList and defines isFull; addResultSet still accepts elements
     * beyond it.
     */
    private ArrayList list = null;

    BindingResultSet(ConnectorPreparedStatement preparedStatement, int size)
    {
        this.preparedStatement = preparedStatement;
        maxElements = size;
        list = new ArrayList(maxElements);
    }

    synchronized void addResultSet(BindingTuple tuple)
    {
        list.add(tuple);
        notifyAll();
    }

    public synchronized int size()
    {
        return(list.size());
    }//end size

    synchronized boolean isFull()
    {
        return (list.size() == maxElements);
    }

    /**
     * Like getCurrentId and getCurrentException, this reads the head and throws
     * IndexOutOfBoundsException on an empty list, whereas getCurrentExecutionContext returns null.
     */
    synchronized ConnectorResultSet getCurrentResultSet()
    {
        return ((BindingTuple)list.get(0)).getResultSet();
    }

    ConnectorPreparedStatement getPreparedStatement()
    {
        return preparedStatement;
    }

    synchronized Long getCurrentId()
    {
        return ((BindingTuple)list.get(0)).getId();
    }

    synchronized LeSelectException getCurrentException()
    {
        return ((BindingTuple)list.get(0)).getException();
    }

    /**
     * @return detailed context for current bind query
     */
    synchronized SubmitExecutionInfo getCurrentExecutionContext()
    {
        if(list.size() != 0) return ((BindingTuple)list.get(0)).getExecutionContext();
        return(null);
    }

    synchronized BindingTuple removeCurrentBindTuple()
    {
        BindingTuple tuple = (BindingTuple) list.remove(0);
        // notify wakes only one waiting thread, whereas addResultSet wakes all of them.
        notify();
        return tuple;
    }

    public synchronized boolean isEmpty()
    {
        return(list.size() == 0);
    }
}
