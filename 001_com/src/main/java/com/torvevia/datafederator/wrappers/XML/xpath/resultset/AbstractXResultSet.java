/*
 * Collects parser-driven tuples into a queue for an XResultSet. init allocates tmpTuple, the
 * working tuple, with one slot more than there are attribute paths. onNewKey moves the working
 * tuple to the end of the queue and starts a fresh one. hasNext advances the EventRouter one event
 * at a time until a queued tuple passes the key and predicate checks, and next removes the head
 * and wraps it. init must run before the first onNewKey, and open before hasNext drives the
 * router.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.Impl.NamedXTupleImpl;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.XTable;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.ResultSet.impl.XPPXTupleImpl;
import com.torvevia.datafederator.wrappers.XML.xpath.model.LocationPath;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractXResultSet implements XResultSet {
    protected Object[]     tmpTuple;
    protected LinkedList   tupleQueue = new LinkedList();
    protected int          size;
    private EventRouter   router;
    protected LocationPath pkPath;
    protected LocationPath[] attPaths;
    protected String[] attNames;
    protected XTable		table;
    protected int			selLength;
    
    public AbstractXResultSet(EventRouter router, LocationPath pkPath, LocationPath[] attPaths, XTable xtable, int len) {
        this.pkPath = pkPath; 
        this.attPaths = attPaths;
        // For example, three attribute paths give tuples of length 4.
        this.size = 1+attPaths.length;
        this.router = router;
        this.table = xtable;
        this.selLength = len;
        this.attNames = null;
    }
    /**
     * This constructor leaves table null and selLength 0, so isValid and the predicate check
     * accept every tuple, and next builds named tuples when attNames is non-null.
     */
    public AbstractXResultSet(EventRouter router, LocationPath pkPath, LocationPath[] attPaths, String[] attNames) {
        this.pkPath = pkPath; 
        this.attPaths = attPaths;
        this.size = 1+attPaths.length;
        this.router = router;
        this.attNames = attNames;
    }

    protected Object [] createTuple() {
        return new Object[size];
    }
    
    public void init() {
        tmpTuple = createTuple();
    }
    

    public void onNewKey() {
        tupleQueue.addLast(tmpTuple);
        tmpTuple = createTuple();
    }
    
    public void open(InputStream is, String encoding) throws XMLException {
        router.open(is, encoding);
    }
    
    public boolean hasNext() throws XMLException {
        // A head left from an earlier pass is checked first, so it can be returned without reading
        // more events.
        if (tupleQueue.size()!=0) {
        	if (!isValid((Object[])tupleQueue.getFirst())) {
        		tupleQueue.removeFirst();
        	} else if ((table==null)||(table.satisfyPredicate((Object[])tupleQueue.getFirst()))){
        		return true;
        	}
        }
        // Each pass reads one event, which may queue tuples through onNewKey; the loop ends once
        // the queue is non-empty or the document ends.
        while (router.hasNext() && tupleQueue.size()==0) {
            router.next();
            // The loop runs backwards so that removing index i does not shift the indices still to
            // be visited.
            for (int i = tupleQueue.size()-1; i > -1; --i) {
            	if (!isValid((Object[])tupleQueue.get(i))) {
                	tupleQueue.remove(i);
                } else if ((table==null)||(table.satisfyPredicate((Object[])tupleQueue.get(i)))) {
                    	//take it
                } else {
                    tupleQueue.remove(i);
                }
            } 
        }
        return tupleQueue.size()!=0;
    }
    
    private boolean isValid(Object[] tuple) {
    	 //if it has at least one key, its value is valid
    	if (table!=null) {
    		// A tuple is valid when at least one of the table's key slots is non-null, and a null
    		// key list rejects every tuple. For example, keys [0, 2] accept {null, x, "k"} because
    		// slot 2 is set.
    		List keyIDs = table.getXPPKeyIDList();
    		if (keyIDs==null) return false;
        	for (int i = 0; i < keyIDs.size(); ++i) {
        		int keyId = ((Integer)keyIDs.get(i)).intValue();
        		if (tuple[keyId]!=null) return true;
        	}
        	return false;
    	} 
    	return true;
	}

	public XTuple next() throws XMLException {
        // This relies on hasNext having returned true; on an empty queue removeFirst throws
        // NoSuchElementException.
        Object[] tmp = (Object[])tupleQueue.removeFirst();
        if (attNames==null) return new XPPXTupleImpl(tmp, table);
        else return new NamedXTupleImpl(tmp, attNames);
    }
    
    public void close() throws XMLException {
        router.close();
    }
   
}
