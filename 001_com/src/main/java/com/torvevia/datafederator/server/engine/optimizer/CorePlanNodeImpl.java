package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryPlan;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.Parameter;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryPlanFactory;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceData;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Base implementation shared by the plan nodes.
 *
 */
public abstract class CorePlanNodeImpl {
    protected PlanNodeImpl parent;
    protected PlanTreeImpl tree;

    protected Vector/*<PlanVariable>*/ variablesToRetain;
    protected AnnotationSet annotations; 

    protected Localization localization;
    protected InferenceData inferenceData;
    protected boolean doAssPrefetch;
    protected boolean canDoParallelExecution;
    

	protected CorePlanNodeImpl() {}

    public final boolean isChildOfJoin() {
        return parent != null ? (parent instanceof JoinNode) : false;
    }

    /**
     * checks if this plannode is a Child of a SetNode
     * @return boolean 
     */
    public final boolean isChildOfSetNode() {
    	return parent != null ? (parent instanceof SetNode) :false;
    }

    /** 
     * Returns a list of variables that this node actually creates 
     * 
     * @return List actually produced variables
     */
    public List getProducedVariables() {
    	return null;
    }

	/** 
	 * Return true if this node consume memory 
	 * 
	 * @return true if this node consume memory 
	 */
	public abstract boolean consumeMemory();
	
	/**
	 * Test if there's a keys in the entry keys
	 * 
	 * @param entryKeys PlanVariables list
	 * @return false if there is no key in the entry keys. Else true
	 */
	public abstract boolean hasKey(List entryKeys, List entryFilters) throws LeSelectException;
	
    /**
     * Generate a query plan from this node
     * @param theQPFactory
     * @return
     * @throws LeSelectException
     */
    public final QueryPlan toQueryPlan(QueryPlanFactory theQPFactory) throws LeSelectException {
        // The root passes stillLocal as true; subToQueryPlan then clears it as soon as a node is
        // not local.
        return subToQueryPlan(theQPFactory, true, this);
    }

    /**
     * Generate a query plan from a CorePlanNode
     * @param theQPFactory
     * @param stillLocal
     * @return
     * @throws LeSelectException
     */
    protected abstract QueryPlan toQueryPlan(QueryPlanFactory theQPFactory, boolean stillLocal)
            throws LeSelectException;

    /**
     * Generate a query plan from a CorePlanNode
     * @param theQPFactory
     * @param stillLocal
     * @param aSubnode
     * @return
     * @throws LeSelectException
     */
    protected final QueryPlan subToQueryPlan(QueryPlanFactory theQPFactory,
    		                                 boolean stillLocal, CorePlanNodeImpl aSubnode) throws LeSelectException {
        // A subnode stays local only if every node from the root down to it is local; once a
        // remote node is crossed, nodes below it are built as not local.
        boolean newStillLocal = stillLocal && aSubnode.localization.isLocal();
        QueryPlan theSubPlan = null;       

        theSubPlan = aSubnode.toQueryPlan(theQPFactory, newStillLocal);
                
		// To know if we need submit, check the localization of this subnode compared to the localization of the father
        // (if any)
        // if the 2 localization are the same, it means that there is no submit, else there is one
        boolean addSubmit;
        // A submit is added wherever the subnode's localization differs from its parent's, so each
        // change of source in the tree gets exactly one submit at the boundary.
        Localization theOtherL10n = aSubnode.localization;
        if (aSubnode.parent == null) {
            // Localization has no associated parent (root of PlanTree or CorePlan)
			// => we conclude according to the fact that this localization is LOCAL or not
            addSubmit = !aSubnode.localization.isLocal();
        } else {
            // getParentLocalization is never null here because the parent was checked above.
            addSubmit = !aSubnode.localization.equals(aSubnode.getParentLocalization());
        }

        if (addSubmit) {

            // params is always null in this method, so no parameter indexes are passed to the
            // submit.
            List<QueryParameter> params    = null;

            // Need to get the ExpressionTreeFactory of the tree this aSubnode belongs to,
            // which may differ from the PlanTree being visited.
            QueryParameterSet qps = ((PlanNode)aSubnode).getPlanTree().getExpressionTreeFactory().getParameterSet();
            // The asynchronous prefetch submit takes precedence, and the scheduler wrapper is then
            // never added even if canDoParallelExecution is set.
            if (aSubnode.doAssPrefetch) {
                theSubPlan = theQPFactory.genExecutableAsyncSubmit(theOtherL10n.getSource(),
                                                                      theSubPlan,
                                                                      qps,
                                                                      params == null ? null : getParametersIndexes(params),
                                                                      null
                                                                      );
            } else {
                theSubPlan =
                    theQPFactory.genExecutableSubmit(theOtherL10n.getSource(),
                                                        theSubPlan,
                                                        qps,
                                                        params == null ? null : getParametersIndexes(params),
                                                        null
                                                        );
                // The scheduler wraps the submit, so it sits above the submit in the generated
                // plan.
                if (aSubnode.canDoParallelExecution) {
                    theSubPlan = theQPFactory.genExecutableScheduler(theSubPlan,null);
                }
            }
        }

        return theSubPlan;
    }

    private Vector/*<PlanVariable>*/ 
         computeCacheOutputVariables(PlanNode cacheNode, List/*<PlanVariable>*/ vars) throws LeSelectException {
         // Uses the retained variables of the cache node when set, otherwise its full output, so
         // the indexes match the columns it actually delivers.
         Vector/*<PlanVariable>*/ theBuildPlanOutputVector = null;
         Vector/*<PlanVariable>*/ ctr = ((CorePlanNodeImpl) cacheNode).variablesToRetain;
         
         if (ctr == null) {
             theBuildPlanOutputVector = cacheNode.getOutputVariables();  
         } else {
             theBuildPlanOutputVector = ctr;
         }
         
         return theBuildPlanOutputVector;
    }
    
    /**
     * Maps each variable of vars to its position in the build output vector, for example vars [b,
     * a] over output [a, b, c] gives [1, 0].
     */
    private int[] computeIndexes(Vector/*<PlanVariable>*/ theBuildPlanOutputVector,
    		                     List/*<PlanVariable>*/ vars) throws LeSelectException {
				        int[] res = new int[vars.size()];
				        for (int i = 0; i < vars.size(); i++) {
				            PlanVariable theKey = (PlanVariable) vars.get(i);
				            int theIndice = theBuildPlanOutputVector.indexOf(theKey);
				            // A missing key means the plan is inconsistent; both vectors are
				            // traced before the internal error so the mismatch can be diagnosed.
				            if (theIndice < 0) {            	
                                TraceLog.Error("THE KEY:" + theKey);
                                TraceLog.Error("THE OUTPUT:" + theBuildPlanOutputVector);
						throw NewOptimizerExceptionHelper.internalError("Left key not found in build plan output vector");
				            }
				            res[i] = theIndice;
				        }
        return res;
    }

       
    private boolean storeNodeIsNeeded(CorePlanNodeImpl parent, CorePlanNodeImpl child) throws LeSelectException {
  
         PlanNode parentNode = (PlanNode) parent;

         // Under the root, an ORDER BY or a GROUP BY aggregate parent, no store node is added.
         if (parentNode.isRoot() || 
        	 parentNode.getNodeType().equals(NodeType.ORDER_BY) ||
             parentNode.getNodeType().equals(NodeType.GROUP_BY_AGGREGATE)) {
             return false;
         }
         
        Localization childLocalization = child.getLocalization();
     
        // A store node is needed only for a relational source that cannot run concurrent
        // statements.
        return childLocalization.isRelational() && !childLocalization.canShareConcurrentStatements();
    }
    
    
    /**
         * Returns an array of integers corresponding to the order of the parameters<br>
         *
         * @param parameters list of parameters
         * @return array of integers corresponding to parameter ids
         */
    private int[] getParametersIndexes(List<QueryParameter> parameters){
        int[] paramIndex = new int[parameters.size()];
        for (int index=0; index<parameters.size();index++){
            QueryParameter queryParam = parameters.get(index);
            paramIndex[index] = queryParam.getParameterId();
        }
        return paramIndex;
    }      


    /**
     * Returns a parametrized selection subnode on top of inputNode,
     * with one equality filter per parameter.
     * 
     * @param inputNode inputNode not yet linked (IF IT IS THE CASE THEN : 
     * BE CAREFUL AS inputNode could be linked before the end of this call...)
     * @param parameters parameters to base the filter on
     * @return newly created selection node
     */
    protected PlanNode constructConditionalNode(PlanNode inputNode, List<QueryParameter> parameters) throws LeSelectException {
        // Builds one single-term disjunction per parameter, all ANDed together, so with parameters
        // p1 and p2 the filter reads v1 = p1 AND v2 = p2.
        List<Term> newTerms = null;
        Conjunction c = new ConjunctionNAImpl(tree.getExpressionTreeFactory());
        for (int i=0; i<parameters.size(); i++) {
            QueryParameter param = parameters.get(i);
            PlanVariable variable = param.getVariable();
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S( " Constructing new parameter #" + i + ": " + param + " for variable " + variable);
            }
            Variable v = new FakeVariable(0, variable);
            Node vNode = new Node(v,Node.VARIABLE);
            vNode.setResultType(v.getType());                
            Parameter p = new Parameter(param.getParameterId());
            Node pNode = new Node(p, Node.INTERNAL_PARAMETER);
            pNode.setResultType(pNode.getResultType());    
            Node term = new Node(Node.EQUAL, vNode, pNode);
            term.setResultType(WrapperTypes.BOOLEAN);
            WhereExpressionNode whereExpressionNode = new WhereExpressionNode(term);
            Term newTerm = tree.createTerm(whereExpressionNode, variable);
            // A new list is created for each term so that each disjunction owns its own list.
            newTerms = new ArrayList<Term>();
            newTerms.add(newTerm);
            Disjunction d = tree.createDisjunction(newTerms);
            c.addDisjunction(d);
        }
        FilterNode filterNode = tree.createFilterNode(c);
        // The filter takes over the localization of its input, so no submit is placed between
        // them.
        filterNode.setIthSubnode(inputNode,0);
        filterNode.setLocalization(inputNode.getLocalization());    
        return filterNode;
    }
        
    //--- Localization interface "implementation" --------------------------------------------------------------------

    /**
     * @see Localization#isLocal()
     */
    public final boolean isLocal() {
        return this.localization.isLocal();
    }
    
    /**
     * Returns the localization of the node
     */
    public final Localization getLocalization() {
        return this.localization;
    }
    
    /**
     * Returns the localization of the parent node, or null if there is no parent
     */
    public final Localization getParentLocalization() {
        return parent != null ? parent.getLocalization() : null;
    }
    
    /**
     * Set the localization of the node
     * 
     * @param newLocalization the localization pointer on this node
     */
    public final void setLocalization(Localization newLocalization) {
        // The cache is reset only when the localization actually changes, avoiding a walk up to
        // the root on every set; a null argument throws NullPointerException.
        if (!newLocalization.equals(this.localization)) {
            this.localization = newLocalization;
            this.resetCachedInfo();
        }
    }

    /**
     * reset information that is cached by the node to speed up processing. 
     * Has to be called this method every time the plantree fingerprint changes
     * 
     * Do not override this methods 
     */
    protected final void resetCachedInfo() {
        this.doResetCachedInfo();
        if (parent != null) {
            parent.resetCachedInfo();
        }
    }

    /**
     * Notify the planNode that the plan tree fingerPrint has changed.
     * All cached information must be reset.
     * 
     * This method should be overloaded by all nodes with cached informations.
     */
    protected void doResetCachedInfo() {
        //Nothing to do by default 
    }

	/**
     * get the parent plan node 
	 *
	 */
	public PlanNode getParent() {
		return parent;
    }
    
	/**
	 * Return true if the aPlanNode is an ancestor of the current PlanNode. 
	 * @param aPlanNode potential ancestor of the current PlanNode
	 * @return true if the aPlanNode is an ancestor of the current PlanNode
	 */
	public boolean isDescendentOf(PlanNode aPlanNode) {
		PlanNode parentNode = parent;
	
		while (parentNode != null) {
			if (parentNode.equals(aPlanNode)) {
				return true;
			}
			parentNode = parentNode.getParent();
		}
    
		return false;
	}


    
    protected int[] computeColumnsToRetain() throws LeSelectException {
        return computeColumnsToRetain(doGetOutputVariables());
    }     

    /**
     * When variablesToRetain is set, a copy is returned so callers cannot change the retained list
     * through the result.
     */
    public final Vector/*<PlanVariable>*/ getOutputVariables() throws LeSelectException {
		if ( variablesToRetain == null ) {
			Vector/*<PlanVariable>*/ res = new Vector/*<PlanVariable>*/();
			this.doGetOutputVariables(res);
			return res;
		} else {
			// clone it for safety's sake
			return new Vector/*<PlanVariable>*/(variablesToRetain);
		}
	}
    
    /**
     * Concatenates the outputs of the subnodes in subnode order; null subnodes are skipped.
     */
    protected Vector/*<PlanVariable>*/ doGetOutputVariables() throws LeSelectException {
        PlanNode[] theSubnodes = getSubnodes();
        Vector/*<PlanVariable>*/ theResult = new Vector/*<PlanVariable>*/();
        int nbSubnodes = theSubnodes.length;

        for (int indexSubnodes =0; indexSubnodes<nbSubnodes; indexSubnodes++) {
            PlanNode theSubnode = theSubnodes[indexSubnodes];

            if (theSubnode != null)
                theResult.addAll(theSubnode.getOutputVariables());
        }

        return theResult;
    }


	/**
	 * must be overriden (and usually overrides doGetOutputVAriables()). All implementations must conform to the following rules :
	 * - must not test if variablesToRetain is null
	 * - must return the same result as getOutputVariables()
	 * - must add its result to the parameter.
	 *  
	 * 
	 * @param outputVariables vector where output variables will be added
	 * @throws LeSelectException
	 */
	protected void doGetOutputVariables(List/*<PlanVariable>*/ outputVariables) throws LeSelectException {
		PlanNode[] theSubnodes = getSubnodes();
		int nbSubnodes = theSubnodes.length;
		
		for (int indexSubnodes = 0; indexSubnodes < nbSubnodes; indexSubnodes++) {
			PlanNode theSubnode = theSubnodes[indexSubnodes];
			
			if (theSubnode != null)
				theSubnode.getOutputVariables(outputVariables);
		}
	}
	
	/**
	 * Appends to the list passed in instead of building a new vector, and keeps the same
	 * retained-variables rule as the method without arguments.
	 */
	public final void getOutputVariables(List/*<PlanVariable>*/ outputVariables) throws LeSelectException {
		if ( variablesToRetain == null ) {
			this.doGetOutputVariables(outputVariables);
		} else {
			outputVariables.addAll(variablesToRetain);
		}
	}

    public final PlanNode[] getSubnodes() {
        return doGetSubnodes();
    }

    /**
     * This method does not check variablesToRetain.
     * @return
     */
    protected PlanNodeImpl[] doGetSubnodes() {
        return new PlanNodeImpl[0];
    }
    
	/**
	 * Make the current PlanNode orphan by detaching it from its parent.
	 * Doing so make it obvious to the serializer that this PlanNode is unreachable
	 * in serialization order. That way it allows to implement cuts that will not take
	 * this PlanNode in account for serialization.
	 * This mecanism is used to serialize independients subtrees that should not know
	 * that they are linked together.
	 */
	public void makeOrphan() {
		this.parent = null;
	}

	/**
	 * Returns null when nothing needs to be projected, that is when there are no retained
	 * variables or they equal the output exactly; otherwise returns, for each retained variable,
	 * its position in outputVector.
	 */
	protected int[] computeColumnsToRetain(Vector/*<PlanVariable>*/ outputVector) throws LeSelectException {
         int[] theResult = null;
         if (   (variablesToRetain != null)
             && ( ! variablesToRetain.equals(outputVector))) {
             int nbColumns = variablesToRetain.size();

             theResult = new int[nbColumns];
             for (int indexColumns=0; indexColumns<nbColumns; indexColumns++) {
                 int indexOfVar = outputVector.indexOf(variablesToRetain.elementAt(indexColumns));

                 if (indexOfVar < 0) {
                     // should never happen
                     TraceLog.M("[OPT]"+"variablesToRetain contains a variable  that is not in output vector"+" [ Variable: "+variablesToRetain.elementAt(indexColumns)+"]"); 
                     TraceLog.M("from VTR "+ variablesToRetain + "is not in output vector " + outputVector + " \n this node is \n" + this);
                     throw NewOptimizerExceptionHelper.internalError("variablesToRetain contains a variable  that is not in output vector ");
                 }

                 theResult[indexColumns] = indexOfVar;
             }
         }

         return theResult;
    }
    
    //-- Annotations management-------------------------------------------------------------------------------------
    public Annotation getAnnotation(int type) {
    	if (annotations != null) {
    		return annotations.getAnnotation(type);
    	}
    	return null;
    }
    
    public void addOrReplaceAnnotation(Annotation annotation) {
    	if (annotations == null) {
    		annotations = new AnnotationSet();
    	}
    	annotations.addOrReplaceAnnotation(annotation);
    }
    
    public boolean deleteAnnotation(int type) {
    	if (annotations != null) {
    		return annotations.removeAnnotation(new Annotation(type));
    	}
    	return false;
    }

    /**
     * Delete recursively all the annotations of a certain kind,
     * on this node and on all its subnodes.
     *
     * @param type annotation type we want to delete
     */
    public void deleteAnnotationsInTree(int type) {
       // Subnodes are assumed non-null here, unlike in doGetOutputVariables.
       deleteAnnotation(type);
       PlanNode[] theSubnodes = getSubnodes();
       int nbSNodes = theSubnodes.length;
       for (int indexSubnodes = 0; indexSubnodes < nbSNodes; indexSubnodes++ ) {
           (theSubnodes[indexSubnodes]).deleteAnnotationsInTree(type);
        }
    }

    /**
     * This method returns a list of subnodes that contain a certain type of
     * annotation (it will work recursively using getSubnodes)
     * 
     * @param type annotation type we want to check for
     * @return a list of subnodes annotated with the type we wanted
     */
    public List getSubnodesWithAnnotationOfType(int type) {
        List result = new ArrayList();
        PlanNode[] subnodes = this.getSubnodes();

        if (subnodes == null) return result;

        // The search stops at the first annotated node on each branch; annotated nodes below it
        // are not returned.
        for (int i = 0; i < subnodes.length; i++) {
            if (subnodes[i].getAnnotation(type) != null) {
                result.add(subnodes[i]);
            } else {
                result.addAll(subnodes[i].getSubnodesWithAnnotationOfType(type));
            }
        }
        return result;
    }
    
    
	protected boolean checkOrderByWithCompOnNWBI(PlanNode planNode,
											     CapabilitiesChecker checker, 
			                                     PlanVariable[] keys,
			                                     int[] orders)
		throws LeSelectException {

		// Walks down from this node's subnodes, not from planNode's, and fails as soon as a node
		// has more than one subnode; the chain must end on a ScanAccessNode.
		PlanNode leafNode = planNode ;
		PlanNode[] subNodes = this.getSubnodes();
		while (subNodes != null && subNodes.length != 0){
			if (subNodes.length != 1)
				return false;
			leafNode = subNodes[0];   
			subNodes = leafNode.getSubnodes();
		}
		if (!(leafNode instanceof ScanAccessNode))
		       return false;
		
		List<PlanTableVariable> allLeafVars = ((ScanAccessNode)leafNode).getOutputVariables();
		int i = 0;
		
		// keys and orders are read in parallel, so orders must have at least as many entries as
		// keys.
		for(PlanVariable var : keys) {
			int indexOfColumn = allLeafVars.indexOf(var);
			if (indexOfColumn == -1 ||
			    !checker.canDoNWBIOrderByWithCompCollation(allLeafVars.get(indexOfColumn), orders[i++])
			   )   	
				
				return false;
		}
		
		return true;
	}

	/**
	 * the list of candidate keys used in case of existence check.
	 */
	protected List candidateKeys = new ArrayList();
	
	/**
	 * Returns a list of CandidateKeys for this plannode.
	 * 
	 */
	public List<CandidateKey> getCandidateKeys() {
		return this.candidateKeys;
	}
	
	/**
	 * This method resets the key state of all candidate keys of this node to unknown (-1)
	 * and descends through the subtree to do the same on all subnodes.
	 * This should be called either when something may have beeen changed in the layer below or when the planintree
	 * changes fundamentally.
	 * 
	 */
	public void invalidateCandidateKeys() {	
		// A hasKey value of -1 means unknown; the reset covers the whole subtree.
		for (Object obj :  this.getCandidateKeys()) {
			CandidateKey ck = (CandidateKey) obj;
			ck.setHasKey(-1);
		}
		
		PlanNode[] subNodes = this.getSubnodes();
		
		for (PlanNode subNode : subNodes) {
			subNode.invalidateCandidateKeys();
		}
				
	}



	/**
	 * Gets an existing or creates a CandidateKey object for this list of entryKeys and entryFilters
	 * 
	 * @param entryKeys 
	 * @param entryFilters
	 * @return an existing CandidateKey object if it exists on this node , else a new CandidateKey object is created
	 */
	protected CandidateKey getPossibleKey(List entryKeys, List entryFilters) {
		// Lookup is by equality of both the key list and the filter list, so each pair gets at
		// most one CandidateKey on this node.
		for (Object obj :  this.candidateKeys) {
			CandidateKey ck = (CandidateKey) obj;
			if (ck.getKeys().equals(entryKeys) ) {
				if (ck.getFilters().equals(entryFilters)) {
					return ck;
				}
			}
		} 
		
		// candidate key not found -> make new one
		CandidateKey newCandidateKey = new CandidateKey();
		newCandidateKey.setFilters(entryFilters);
		newCandidateKey.setKeys(entryKeys);
		newCandidateKey.setHasKey(-1);
		
		this.candidateKeys.add(newCandidateKey);
		
		return newCandidateKey;	
	}
	
	

}
