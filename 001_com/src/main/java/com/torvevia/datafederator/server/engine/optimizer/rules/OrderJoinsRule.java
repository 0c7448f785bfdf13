/*
 * Reorders a chain of cartesian-product nested-loop joins executed at one site beneath a filter,
 * so that operands linked by the filter's join predicates end up next to each other. doesFilter
 * selects filter nodes when profitability-based ordering is off. activate walks the filter's left
 * join spine, gathers the operands, and turns each filter disjunction touching two or more
 * operands into a weighted DisjunctionInfo. computeOrders runs a best-first search over partial
 * operand orders. buildNewTrees turns each finished order into an index mapping that buildNewTree
 * applies to a clone of the filter by resetting the NLJoins' subnodes, and each new tree is marked
 * as applied by this rule.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.BindJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NLJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.NewOptimizerExceptionHelper;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class OrderJoinsRule implements InferencePlanRule {

	///////////////////////////////////////////////////////
	// /////////// Inner classes definition /////////////
	// //////////////////////////////////////////////////

	static private class OrderJoinsRuleCookie implements InferenceCookie {

		/**
		 * The cookie carries no data; doesFilter returns one only for nodes the rule should be
		 * activated on.
		 */
		OrderJoinsRuleCookie() {
		}
	}
	// Maximum number of orderings
	private static final String MAX_ORDERINGS_PARAMETER = "MAX_ORDERING_LIMIT_FOR_ORDER_JOINS_RULE"; //$NON-NLS-1$
	private static final String MAX_QUEUE_SIZE_PARAMETER = "MAX_QUEUE_SIZE_LIMIT_FOR_ORDER_JOINS_RULE"; //$NON-NLS-1$

	/**
	 * Weights added to a search state's priority for each chosen disjunction: a single equality
	 * scores MIN_WEIGHT and anything else MAX_WEIGHT, and when two disjunctions link the same
	 * operands the lower weight is kept.
	 */
	private static final int MIN_WEIGHT = 1;
	private static final int MAX_WEIGHT = 2;

	///////////////////////////////////////////////////////
	// /////////// InferencePlanRule interface ///////////
	// //////////////////////////////////////////////////

	/**
	 * @see InferencePlanRule#getName
	 */
	public final String getName() {
		return "OrderJoinsRule"; //$NON-NLS-1$
	}

	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		boolean isActive= aPlanNode.getPlanTree().getOptimizerParameters().getProfitabilityBasedJoinOrdering();
		InferenceCookie theResult = null;
		// A cookie is returned only for a FilterNode and only when profitability-based join
		// ordering is switched off; every other case yields null.
		if(! isActive && aPlanNode instanceof FilterNode)
			theResult= new OrderJoinsRuleCookie();
		
		return theResult;
	}
	/**
	 * reorder the operands of the site NLJoins found below a filter
	 */
	public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
			throws LeSelectException {

		// Get the filter node
		FilterNode theFilterNode= (FilterNode) aPlanNode;
		PlanNode node;
		
		List nlJoins= new ArrayList();
		List operands= new ArrayList();
		
		// go down the filter branch to find the join branch
		for (node= theFilterNode.getSubnode(); (node instanceof EvaluationNode); node= ((EvaluationNode) node).getSubnode()) {
			// empty
		}
		// After skipping evaluation nodes, bind joins are passed through on their left side, so
		// only the left spine below them is searched for NLJoins.
		for( ;(node instanceof BindJoinNode); node= ((BindJoinNode)node).getLeftSubnode()){
			// empty
		}
		
		// while up the join branch, pick all the NLJoins of the site
		while( node instanceof NLJoinNode ){
			NLJoinNode nlJoin= (NLJoinNode)node;
			// Any NLJoin carrying its own disjunctions makes the rule give up, as only pure
			// cartesian products are reordered; the walk stops quietly at the first NLJoin not
			// localized at a site.
			int nbd= nlJoin.countDisjunctions();
			if( nbd != 0 ){
				TraceLog.Warning("Rule can not be applied. Found a NLJoin which is not a cartesian product");
				return null;
			}

			Localization locale= nlJoin.getLocalization();
			if( !locale.getIsSite() ) break;

			nlJoins.add(nlJoin);
			node= nlJoin.getLeftSubnode();
		}
	
		// With fewer than two site NLJoins no rewrite is attempted.
		if(nlJoins.size()<2){
			if( TraceLog.S.wouldTrace()) TraceLog.S("Not enough NLJoins found");
			return null;
		}
		
		// extract the operands
		Iterator ji= nlJoins.iterator();
		while(ji.hasNext()){
			NLJoinNode nlJoin= (NLJoinNode)ji.next();
			node= nlJoin.getRightSubnode();
			operands.add(node);
			
			boolean isLast= !ji.hasNext();
			if( isLast ){
				node= nlJoin.getLeftSubnode();		
				operands.add(node);
			}
		}
		
		if( TraceLog.S.wouldTrace()){
			for(int id=0; id<operands.size(); id++){
				PlanNode n= (PlanNode)(operands.get(id));
				TraceLog.S("operand node "+id+" is : "+n);
			}
		}
		
		// get the parameter and compute the list of interesting disjunction
		List disjInfoList= computeDisjunctionInfoList(theFilterNode, operands);
	    int maxOrderings = theFilterNode.getPlanTree().getOptimizerParameters().getOjMaxOrderings();
	    int maxQueueSize = theFilterNode.getPlanTree().getOptimizerParameters().getOjMaxQueueSize();
		maxOrderings = 1;
		// Both limits must be at least 1; otherwise the offending parameter name is traced and an
		// internal error is thrown.
		if (maxOrderings < 1) {
			TraceLog.M("[OPT] ORDERJOIN: Wrong system parameter value" + "Wrong value for parameter '" + MAX_ORDERINGS_PARAMETER + "'");
			throw NewOptimizerExceptionHelper.internalError("ORDERJOIN: Wrong system parameter value");
		}
		if (maxQueueSize < 1) {
			TraceLog.M("[OPT] ORDERJOIN: Wrong system parameter value" + "Wrong value for parameter '" + MAX_QUEUE_SIZE_PARAMETER + "'");
			throw NewOptimizerExceptionHelper.internalError("ORDERJOIN: Wrong system parameter value");
		}
		// compute orders
		SortedSet orders= computeOrders(disjInfoList, maxOrderings, maxQueueSize);
		
		if( TraceLog.S.wouldTrace()){
			TraceLog.S("Number of orders is: "+orders.size());
			TraceLog.S("orders = ");
			TraceLog.S(orders);
		}
		
		return buildNewTrees(theFilterNode, orders, operands, maxOrderings);
	}
	
	/**
	 * Each variable of a disjunction is credited to the first operand whose output variables
	 * contain it, giving a set of operand ids; for example a.x = b.y, with a as operand 0 and b as
	 * operand 2, yields {0,2} and weight 1. Disjunctions touching fewer than two operands are
	 * dropped. Among disjunctions with an identical reference set only the lowest weight survives,
	 * under the index of the first one seen.
	 */
	private List computeDisjunctionInfoList(FilterNode theFilterNode, List operands ) throws LeSelectException {
		List disjInfoList= new ArrayList(); {
			int countDisj= theFilterNode.countDisjunctions();
			for( int i=0; i<countDisj; ++i ){
				Disjunction disjunction= theFilterNode.getDisjunction(i);

				if( TraceLog.S.wouldTrace()) TraceLog.S("Analysing disjunction: d"+i+" = "+disjunction);
				List variables= disjunction.getVariables();
				Set  references= new LinkedHashSet();
				
				// compute referenced operands
				Iterator vi= variables.iterator();
				while(vi.hasNext()){
					PlanVariable variable= (PlanVariable)vi.next();
					
					for(int id=0; id<operands.size(); id++ ){
						PlanNode operand= (PlanNode)(operands.get(id));
						if( operand.getOutputVariables().contains(variable)){
							references.add(new Integer(id));
							break;
						}
					}
				}
				
				if( TraceLog.S.wouldTrace()) TraceLog.S("references are: "+references);
					
				// a==1 and b==2  => this is not an interesting disjunction
				// disregard this disjunction
				if( references.size() < 2){
					if( TraceLog.S.wouldTrace()) TraceLog.S("Found a non join disjunction. Ignoring it.");
				} else {
					int weight= computeWeight(disjunction);
					if( TraceLog.S.wouldTrace()) TraceLog.S("weight for this disjunction = "+weight);
					
					// check if it is equivalent to the previous disjunctions
					boolean found= false;
					for( int d=0; d<disjInfoList.size(); d++){
						DisjunctionInfo di= (DisjunctionInfo)(disjInfoList.get(d));
						
						Set referencedOperands= di.getReferencedOperands();
						if( (referencedOperands.size()==references.size()) && referencedOperands.containsAll(references) ){
							found= true;
							if( TraceLog.S.wouldTrace()) TraceLog.S("Found a similar disjunction: "+di.getDisjunction());
							if( weight < di.getWeight() ){
								di.setDisjunction(disjunction);
								di.setWeight(weight);
								if( TraceLog.S.wouldTrace()) TraceLog.S("New disjunction is"
												+"more interesting:  weight = "+weight
												+" versus "+di.getWeight());
								if( TraceLog.S.wouldTrace()) TraceLog.S("Replacing old one.");
							} else {
								if( TraceLog.S.wouldTrace()) TraceLog.S("Ignoring new one.");
							}
							break;
						}
					}
					if( !found ){
						disjInfoList.add(new DisjunctionInfo(i, weight, disjunction, references));
					}
				}
			}
		}
		return disjInfoList;
	}
	/**
	 * Each HeapInfo holds a priority, the disjunctions still to satisfy and the operand ids
	 * ordered so far, and the state ranked first by HeapInfoComparator is expanded next. A state
	 * with no disjunctions left is complete and goes into resultQueue, which is returned once
	 * maxOrderings complete states exist or the queue empties.
	 */
	private SortedSet computeOrders(List initialDisjInfoList, int maxOrderings, int maxQueueSize) {
		int priorityQueueMaxSize = 0;
		
		HeapInfo hi;

		Comparator comparator= new HeapInfoComparator();
		// Because these are TreeSets, a state the comparator ranks equal to one already present is
		// not added.
		SortedSet  priorityQueue= new TreeSet(comparator);
		SortedSet  resultQueue= new TreeSet(comparator);
		
		// The search starts from priority 0, every interesting disjunction and an empty order.
		priorityQueue.add(new HeapInfo(0, initialDisjInfoList, new ArrayList()));

		while( ! priorityQueue.isEmpty() ){
			priorityQueueMaxSize = priorityQueue.size() > priorityQueueMaxSize ? priorityQueue.size() : priorityQueueMaxSize;
			
			// this is the most interesting element
			hi= (HeapInfo) priorityQueue.first();
			// remove it from the heap
			priorityQueue.remove(hi);
			
			
			// the disjInfoList can be handled now
			List disjInfoList= hi.getDisjInfoList();
			List orderedOperands= hi.getOrderedOperands();
			
			if(disjInfoList.isEmpty()){
				// we can add this one to the result and continue.
				resultQueue.add(hi);
				
				if( resultQueue.size() == maxOrderings ){
					if( TraceLog.S.wouldTrace()) TraceLog.S("maxOrderings reached. Stopping.");
					break;
				}
			}
			
			//  if there is only one element we don't cut the search tree --> we don't have to
			//  compare different cn for different disjunctions
			else if( disjInfoList.size() == 1 ){
				DisjunctionInfo di= (DisjunctionInfo)(disjInfoList.get(0));
				
				// The last disjunction's operands are appended and its weight charged. hi was
				// removed before its priority changed and is re-added only afterwards, since a
				// TreeSet places an element by its priority at insertion; it will come back as a
				// complete state.
				mergeIgnoreDuplicates(orderedOperands, di.getReferencedOperands());
				disjInfoList.clear();
				hi.setPriority(hi.getPriority()+di.getWeight());
				
				priorityQueue.add(hi);
				
				if (TraceLog.S.wouldTrace())
					TraceLog.S("disjSize:" + disjInfoList.size());
				
				continue;
			}
			else{
				if (TraceLog.S.wouldTrace())
					TraceLog.S("disjSize:" + disjInfoList.size());
				
				// Candidates are the disjunctions adding the fewest new operands: with order
				// [0,2], refs {2,3} leave 1 uncovered and {1,4} leave 2, so only {2,3} qualifies;
				// ties are all kept.
				int bestSize= Integer.MAX_VALUE;
				Set candidates= new LinkedHashSet();
				
				Iterator diter= disjInfoList.iterator();
				while( diter.hasNext()){
					DisjunctionInfo di= (DisjunctionInfo)(diter.next());
					
					Set uncoveredOperands= new LinkedHashSet(di.getReferencedOperands());
					uncoveredOperands.removeAll(orderedOperands);

					int size= uncoveredOperands.size();
					
					if( size < bestSize){
						bestSize= size;
						candidates.clear();
						candidates.add(di);

						if( TraceLog.S.wouldTrace()) TraceLog.S("add condidate :"+di);
					} else if( size == bestSize ){
						candidates.add(di);
					}
				}
				
				// compare to queue size - make sure we extend each element in the candidate list
				if( (candidates.size() + priorityQueue.size() ) > maxQueueSize ){
					int newSize= maxQueueSize - candidates.size();
					if( newSize < 1 ) newSize= 1;
					
					// trim the queue down to newSize elements, dropping from its tail
					if( TraceLog.S.wouldTrace()){
						TraceLog.S("Cutting search space");
						TraceLog.S("QUEUESIZE:"+priorityQueue.size());
					}
					while( priorityQueue.size() > newSize ){
						Iterator it= priorityQueue.iterator();
						
						int count= 0;
					
						while( it.hasNext()){
							HeapInfo current = (HeapInfo)it.next();

							if( TraceLog.S.wouldTrace()) TraceLog.S("HEAP: "+current);
							
							// This keeps the first newSize elements, which hold the best
							// priorities, and removes the rest from the tail of the queue.
							if( count++ >= newSize){
								if( TraceLog.S.wouldTrace()) TraceLog.S("REMOVED"); 
								it.remove();
							}
							if( TraceLog.S.wouldTrace()) TraceLog.S("QUEUESIZE:"+priorityQueue.size());
						}
					}
				} 
				
				diter= candidates.iterator();
				while( diter.hasNext() ){
					DisjunctionInfo di= (DisjunctionInfo)(diter.next());
					
					// add to the priority queue
					List newOrderedOperands= new ArrayList(orderedOperands);
					mergeIgnoreDuplicates(newOrderedOperands, di.getReferencedOperands());
					
					List newDisjInfoList= new ArrayList(disjInfoList);
					removeCoveredDisjunction(newDisjInfoList, newOrderedOperands);

					int newPriority= hi.getPriority() + di.getWeight();
					HeapInfo toAdd= new HeapInfo( newPriority, newDisjInfoList, newOrderedOperands);
					if( TraceLog.S.wouldTrace()) TraceLog.S("ADD HEAP INFO: "+toAdd);
					
					priorityQueue.add(toAdd);

					// Expansion stops once the queue reaches maxQueueSize, so the remaining
					// candidates are not queued.
					if( priorityQueue.size() == maxQueueSize) break;
				}
			}
		}
		if( TraceLog.S.wouldTrace()) TraceLog.S("priorityQueueMaxSize is: "+priorityQueueMaxSize);
		
		return resultQueue;
	}
		
	/**
	 * Removes, in place, each disjunction whose referenced operands are all present in operands.
	 */
	private void removeCoveredDisjunction(List disjInfoList, List operands){
		ListIterator liter= disjInfoList.listIterator();
		while( liter.hasNext()){
			DisjunctionInfo di= (DisjunctionInfo)(liter.next());
			
			if( operands.containsAll(  (Collection)di.getReferencedOperands()) ){
				liter.remove();
			}
		}
	}
	
	/**
	 * Appends the elements of c in iteration order, skipping any already in l; since reference
	 * sets are LinkedHashSets, their insertion order is kept.
	 */
	private void mergeIgnoreDuplicates(List l, Collection c) {
		Iterator iter= c.iterator();
		
		while( iter.hasNext()){
			Object o= iter.next();
			if( ! l.contains(o)) l.add(o);
		}
	}

	private int computeWeight(Disjunction disjunction) {
		int weight= MAX_WEIGHT;
		
		// a disjunction made of a single equality gets the lowest weight
		if( disjunction.countTerms() == 1){
			Term t= disjunction.getTerm(0);
			if( t.isEquality()){
				weight= MIN_WEIGHT;
			}
		}
		
		return weight;
	}

	/**
	 * @param theFilterNode
	 * @param orders
	 * @param operands
	 * @param maxOrderings
	 * @return PlanNode[]
	 */
	private PlanNode[] buildNewTrees(FilterNode theFilterNode, SortedSet orders, List operands, int maxOrderings) throws LeSelectException {
		// basically we need to return the best orderings
		int nbTrees= orders.size() > maxOrderings ? maxOrderings : orders.size();
		
		// At most maxOrderings trees are built, taken in the order the result set ranks them.
		PlanNode[] theResult= new PlanNode[nbTrees];
		Iterator iter= orders.iterator();
		
		// build the plan trees
		for( int i=0; i<nbTrees; i++){
			HeapInfo hi= (HeapInfo)(iter.next());
			List newOperandsOrder= hi.getOrderedOperands();
			
			// Operands that no disjunction referenced are appended in ascending id order, so every
			// order becomes a full permutation; this appends to the HeapInfo's own list.
			List addedOperands= new ArrayList();
			for(int id=0; id<operands.size(); id++){
				Integer ref= new Integer(id);
				if( ! newOperandsOrder.contains(ref)){
					addedOperands.add(ref);
				}
			}
			// add the missing operands (disjunctions non existing - full cartesian product added)
			newOperandsOrder.addAll(addedOperands);
			
			// operandMapping[k] holds the original id of the operand placed at position k of the
			// new order.
			int[] operandMapping= new int[operands.size()];
			for(int i2=0; i2<operands.size(); i2++ ){
				Integer operandId= (Integer)(newOperandsOrder.get(i2));
				operandMapping[i2]= operandId.intValue();
			}
			theResult[i]= buildNewTree(theFilterNode, operandMapping);
			theResult[i].markApplied(this);
		}

		return theResult;
	}
	
	/**
	 * Collects the cloned spine's operands into newOperands in the same top-down order as
	 * activate, then walks the spine again, assigning operands from the end of the mapping. For
	 * mapping [3,1,0,2] over three joins, the top join's right subnode becomes operand 2, the next
	 * gets 0, and the lowest gets 1 on its right and 3 on its left, so the first id of an order
	 * ends up innermost.
	 */
	private PlanNode buildNewTree(FilterNode filterNode, int[] operandMapping) throws LeSelectException {
		try {
			
			List newOperands= new ArrayList();
			
			// clone the initial filter
			FilterNode topNode= (FilterNode)filterNode.clone();
			PlanNode node;
			NLJoinNode nlJoin;
			PlanNode subnode=null;
			
			// extract all the operands of the initial tree
			for (node= topNode.getSubnode(); (node instanceof EvaluationNode); node= ((EvaluationNode) node).getSubnode()) {
				// empty
			}
			for( ;(node instanceof BindJoinNode); node= ((BindJoinNode)node).getLeftSubnode()){
				// empty
			}
			
			PlanNode firstNLJoinNode= node;
						
			while( node instanceof NLJoinNode ){
				nlJoin= (NLJoinNode)node;
				
				PlanNode rightNode= nlJoin.getRightSubnode();
				newOperands.add(rightNode);
				
				subnode= nlJoin.getLeftSubnode();

				Localization locale= subnode.getLocalization();
				// The walk ends at the first left subnode not localized at a site, and that
				// subnode becomes the final operand.
				if( !locale.getIsSite() ) break;
				node= subnode;
			}
			
			if( subnode != null ) newOperands.add(subnode);
			
			// add them in the new order
			node= firstNLJoinNode;
			nlJoin= null;
			int pos= operandMapping.length;
			
			while( node instanceof NLJoinNode ){
				nlJoin= (NLJoinNode)node;
				
				pos--;
				nlJoin.setRightSubnode((PlanNode)(newOperands.get(operandMapping[pos])));
						
				subnode= nlJoin.getLeftSubnode();

				Localization locale= subnode.getLocalization();
				if( !locale.getIsSite() ) break;
				node= subnode;
			}
			
			pos--;
			nlJoin.setLeftSubnode((PlanNode)(newOperands.get(operandMapping[pos])));
			return topNode;
		} catch( Throwable e) {
			// Any throwable, checked ones included, is rethrown unchanged through sneakyThrow.
			throw sneakyThrow(e);
		} 
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave without a throws clause; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
