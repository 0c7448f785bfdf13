/*
 * Runs one BasicEvaluator per primary-key path over a shared ComposedEventRouter. Each evaluator
 * is registered with the shared IntValueStore under its own index, and the store's value names the
 * evaluator whose tuple is ready; -1 means none is ready. hasNext pulls events until the store
 * holds an index, and next reads that evaluator's current tuple and resets the store to -1.
 * consumed records whether the ready tuple has already been taken.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.BasicEvaluator;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.ComposedEventRouter;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.ComposedEventRouterImpl;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.IntValueStore;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class ComposedXResultSet implements XResultSet {
    
    protected int[] size;    
    private ComposedEventRouter   router;
    private BasicEvaluator [] evaluators;
    
    private IntValueStore evalid;
    
    private boolean consumed;
    
	public ComposedXResultSet(XmlPullParser parser, String[] pkPath, String[][] attPaths) throws XMLException {
		this.router = new ComposedEventRouterImpl(parser);
		// pkPath and attPaths are read with the same index, so attPaths needs at least as many
		// rows as pkPath.
		this.evaluators = new BasicEvaluator[pkPath.length];
		this.evalid = new IntValueStore();
		this.consumed = true;
		
		for(int i=0; i < evaluators.length; ++i) {
			evaluators[i] = new BasicEvaluator(i, pkPath[i], attPaths[i]);
			evaluators[i].setEventRouter(router);
			evaluators[i].setTupleListener(evalid,i);
		}
	}
	
	public ComposedXResultSet(XmlPullParser parser){
		this.router = new ComposedEventRouterImpl(parser);
		this.consumed = true;
	}

	public void addEvaluator(String pkPath, String[] attPaths) {
			
	}

	public XTuple getCurrentTuple(int evID) {
		Object[] tmp = evaluators[evID].getCurrentTuple();
		// The ready tuple is marked consumed only when evID is the evaluator named in the store;
		// unlike next, this method leaves the store's value unchanged.
		if(evID == evalid.getValue()) {
			consumed = true;
		}
		if (tmp!=null)
			return new SimpleXTupleImpl(tmp);
		return null;
	}
    
    public void open(InputStream is, String encoding) throws XMLException {
        router.open(is, encoding);
    }
	
	public boolean hasNext() throws XMLException {
		if(!consumed) 
			return true;
		// The loop stops at the first event after which the store holds an index of 0 or more, or
		// at the end of the document.
		while(router.hasNext() && evalid.getValue() < 0)
			router.next();
		consumed = evalid.getValue() < 0;
		return(evalid.getValue() > -1);
	}

	public XTuple next() {
		Object[] tmp = evaluators[evalid.getValue()].getCurrentTuple();
		evalid.setValue(-1);
		consumed = true;
		return new SimpleXTupleImpl(tmp);
	}

	public void close() {
		
	}
}
