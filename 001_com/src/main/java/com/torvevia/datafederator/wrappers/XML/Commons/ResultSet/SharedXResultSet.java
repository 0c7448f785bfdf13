/*
 * Runs several path evaluators over one shared XML event stream so that each can pull its own rows
 * from a single pass. Evaluators are registered first, then open() fetches the stream list from
 * the data access manager and starts the first stream. next(id) advances the parser until some
 * evaluator has a valid tuple and returns it if it belongs to id, or else keeps it pending for its
 * owner. Each new stream resets every evaluator and increments the registered listener counters.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.ResultSet;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.Impl.NamedBindedXTupleImpl;
import com.torvevia.datafederator.wrappers.XML.Commons.ResultSet.Impl.NamedXTupleImpl;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.BoundVariable;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.InputStreamList;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.DataAccessManager;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.XTuple;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.BasicEvaluator;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.BasicPredicate;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.ComposedEventRouter;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.ComposedEventRouterImpl;
import com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa.IntValueStore;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SharedXResultSet {

	private List<BasicEvaluator> evaluators;

	private String tableName;
	
	private ComposedEventRouter router;

	/**
	 * Index of the evaluator holding a ready tuple, written by evaluators through their tuple
	 * listener; -1 means none is pending, as set after a tuple is handed out.
	 */
	private IntValueStore evalid;

	private DataAccessManager dam;

	private XMLMetaData xmm;
	
	private Map bindings ;
	
	/**
	 * True when no tuple is waiting for its owner; false means evalid names a tuple held back for
	 * another id.
	 */
	private boolean streamConsumed;

	/**
	 * Column names per evaluator, kept in step with evaluators so an evaluator id picks its names.
	 */
	private List<String[]> names;

	private InputStreamList isl = null;
	
	private List<IntValueStore> inputStreamListenerList=null;

	public SharedXResultSet(XmlPullParser parser, DataAccessManager pdam, XMLMetaData xmm,String tableName,Map  bindings) {
		super();
		this.tableName=tableName;
		this.bindings = bindings;
		this.evaluators = new LinkedList<BasicEvaluator>();
		this.router = new ComposedEventRouterImpl(parser);
		this.evalid = new IntValueStore();
		this.names = new LinkedList<String[]>();
		this.dam = pdam;
		this.xmm  = xmm;
		this.inputStreamListenerList=new LinkedList<IntValueStore>();

	}

	/**
	 * Merges into the existing map, so a later binding for the same name replaces the earlier one;
	 * with no map yet, the given map is used as is.
	 */
	public void addBindings(Map<String,BoundVariable> pbindings) {
		if(this.bindings != null){
			bindings.putAll(pbindings);
		}else{
			bindings=pbindings;
		}
		}
	
	public void addInputStreamListener(List<IntValueStore> valueStore) {
		inputStreamListenerList.addAll(valueStore);
		
	}

	public boolean open() throws XMLException {
		// Only the ws protocol passes the table name, bindings and metadata to build its streams.
		if ("ws".equals(dam.getProtocol())){
			isl = dam.getDataStreamList(tableName,bindings,xmm);
		}
		else{
			isl = dam.getDataStreamList();
		}
		if (isl == null)
			return false;
		else 
		{
			try 
			{
			  isl.open();
			  // Returns false when the list holds no stream.
			  return this.nextStream();
			}
			catch (XmlPullParserException e) 
			{
			   // The list is closed before either failure propagates to the caller.
			   isl.close();
			   throw XMLExceptionFactory.errorXMLParse(e.getMessage());
				
			}
			catch (XMLException e) {
				isl.close();
				throw e;
			}		
		}
	}

	public boolean nextStream() throws XMLException, XmlPullParserException {
		if (isl == null)
			return false;
		if (isl.hasMoreStreams()){
			// Evaluators are reset before each stream so that state from the previous document
			// does not carry over.
			this.resetEvaluators();
			if (inputStreamListenerList!=null){
				for (int i=0;i<inputStreamListenerList.size();i++)
					inputStreamListenerList.get(i).increment();
			}
			router.open(isl.getNextStream() , dam.getDataStreamListEncoding());
			// Marked consumed so that the next call to next(id) reads events instead of looking
			// for a pending tuple.
			streamConsumed = true;
			return true;
		}
		else
			return false;
	}
	
	private void resetEvaluators(){
		if (evaluators != null){
			for (int i=0 ; i< evaluators.size(); i++){
				evaluators.get(i).reset();
			}
		}
	}

	/**
	 * The returned id is the evaluator's position in the list, so the first registration gets 0
	 * and the second gets 1; it is also the value the evaluator writes to evalid and the key for
	 * next(id).
	 */
	public int addEvaluator(String pkPath, String[] attPaths, String[] attNames)
			throws XMLException {
		int i = evaluators.size();
		BasicEvaluator be = new BasicEvaluator(i, pkPath, attPaths);
		be.setEventRouter(router);
		be.setTupleListener(evalid, i);
		evaluators.add(be);
		names.add(attNames);
		return i;
	}
	
	public int addEvaluator(String pkPath, String[] attPaths, String[] attNames,
			BasicPredicate predicate ) throws XMLException {
		int i = evaluators.size();
		BasicEvaluator be = new BasicEvaluator(i, pkPath, attPaths,predicate);
		be.setEventRouter(router);
		be.setTupleListener(evalid, i);
		evaluators.add(be);
		names.add(attNames);
		return i;
	}

	/**
	 * Null means either end of stream or a tuple pending for another id. With evaluators 0 and 1,
	 * next(1) may read events until evaluator 0 produces a tuple; that tuple stays pending and
	 * null is returned, and a later next(0) returns it without reading further.
	 */
	public XTuple next(int id) throws XMLException {
		// case one: stream not consumed and event stream routed to current
		// evaluator
		if (!streamConsumed) 
		{
			// A pending tuple goes only to its owner; other ids get null without advancing the
			// stream.
			if (id == evalid.getValue())
			{
				Object[] tmp = evaluators.get(id).getCurrentTuple();
				// reinit for next
				evalid.setValue(-1);
				// update status
				streamConsumed = true;
				
				if (bindings != null){
					return new NamedBindedXTupleImpl(tmp, names.get(id), bindings);
				}
				else{
					return new NamedXTupleImpl(tmp, names.get(id));
				}
	
			} 
			else 
			   return null;
			
		}
		// case two: stream consumed
		// empty the event stream until a valid current tuple from one of the
		// evaluator is found or the stream is consumed
		while (router.hasNext() && !gotValidTuple())
			router.next();

		// After the loop, evalid is -1 only if the router ran out of events without any valid
		// tuple.
		if (evalid.getValue() > -1) 
		{
			if (id == evalid.getValue()) 
			{
				Object[] tmp = evaluators.get(id).getCurrentTuple();
				// reinit for next
				evalid.setValue(-1);
				// update status
				streamConsumed = true;
				
				if (bindings != null){
					return new NamedBindedXTupleImpl(tmp, names.get(id), bindings);
				}
				else{
					return new NamedXTupleImpl(tmp, names.get(id));
				}
			} 
			else 
			{
				// The tuple is left pending for its evaluator, so no event is read until that id
				// asks for it.
				streamConsumed = false;
				return null;
			}
		} 
		else
			// stream consumed
			return null;

	}

	/**
	 * An invalid tuple is dropped by clearing evalid, which keeps the caller's loop reading
	 * events.
	 */
	private boolean gotValidTuple() throws XMLException {
		if (evalid.getValue() > -1)
		{
			BasicEvaluator be = evaluators.get(evalid
					.getValue());
			if (be.isCurrentTupleValid())
				return true;
			else 
			{
				evalid.setValue(-1);
				return false;
			}
		}
		else 
		{
		 return false;
		 }
	}
	
	/**
	 * Closes the stream list only if open() obtained one.
	 */
	public void close(){
		if (isl!=null)
			isl.close();
	}
}
