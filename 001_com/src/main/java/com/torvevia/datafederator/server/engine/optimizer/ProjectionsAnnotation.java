package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Stores lists of variables for a node
 */

public class ProjectionsAnnotation extends Annotation {
	
    /**
     * The list is stored as given, not copied, so later changes by the caller show through in
     * containsOnlyInputVariables and getFirstNonInputVariable.
     */
    public void setInputVariables(List<PlanVariable> inputVariables) {
    	this.inputVariables = inputVariables;
    }
    public List<PlanVariable> getInputVariables() {
    	return inputVariables;
    }
    
	// <b> output-mandatory</b>
    private List<PlanVariable> producedVariables;
	
	// <b> input </b>
    private List<PlanVariable> parentVariablesToRetain;
	
	// <b> output-mandatory </b>
    private List<PlanVariable> usedVariables;

    //<b> output-mandatory </b>
    // The variables that must be allowed to retained for the subtree 
    // tree by this node and transmitted from parent to child. 
    // Does NOT take into account variables eventually definined in the 
    // node itself, this is taken into account with  the follozing set of 
    // produced variables.
	private Vector<PlanVariable> variablesToRetain;
	    
    //control this value will not be changed after newly computation before calculating variablesToRetain
    private List<PlanVariable> inputVariables;
    
    //the set of variables that MUST eventually be projected by subplan
    private List<PlanVariable> restrictedProjections;
    
    /**
     * Only printed by toString and toAnnotationString; no computation here reads it.
     */
    private boolean isRoot = false;    
    
    public void setIsRoot(boolean value) {
    	isRoot = value;
    }
    
    
    public String toString() {
		
    	StringBuffer sb = new StringBuffer();
		sb.append("<PROJA>");
		
		sb.append("\n is root = " + isRoot);
		sb.append("\n <PRODV>");
		sb.append(producedVariables);
		sb.append("\n <PRODV>");
		sb.append("\n <PARVTR>");
		sb.append(parentVariablesToRetain);
		sb.append("\n <PARVTR>");
		sb.append("\n <UV>");
		sb.append(usedVariables);
		sb.append("\n <UV>");		
		sb.append("\n <VTR>");
		sb.append(variablesToRetain);
		sb.append("\n <VTR>");
		
		return sb.toString();
	}
    
    
    /**
     * Single-line form of toString that prints each variable through toSQLString, comma separated;
     * a null list prints as an empty pair of tags.
     */
    public String toAnnotationString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<PROJA>");			
		
		sb.append(" is root = " + isRoot);
		sb.append(" <PRODV>");
		if (producedVariables != null) {
			for (int i = 0; i < producedVariables.size(); i++) {
				sb.append(producedVariables.get(i).toSQLString());			
				if (i < (producedVariables.size() - 1) ) {
					sb.append(", ");
				}
			}
		}
		sb.append(" <PRODV>");
		sb.append(" <PARVTR>");
		if (parentVariablesToRetain != null) {
			for (int i = 0; i < parentVariablesToRetain.size(); i++) {
				sb.append(parentVariablesToRetain.get(i).toSQLString());			
				if (i < (parentVariablesToRetain.size() - 1) ) {
					sb.append(", ");
				}
			}
		}
		sb.append(" <PARVTR>");
		sb.append(" <UV>");
		if (usedVariables != null) {
			for (int i = 0; i < usedVariables.size(); i++) {
				sb.append(usedVariables.get(i).toSQLString());			
				if (i < (usedVariables.size() - 1) ) {
					sb.append(", ");
				}
			}
		}
		sb.append(" <UV>");
		
		sb.append(" <VTR>");
		if (variablesToRetain != null) {
			for (int i = 0; i < variablesToRetain.size(); i++) {
				sb.append(variablesToRetain.get(i).toSQLString());			
				if (i < (variablesToRetain.size() - 1) ) {
					sb.append(", ");
				}
			}
		}
		sb.append(" <VTR>");
		
    	return sb.toString();
	}
    
    /**
     * Default constructor
     */
    public ProjectionsAnnotation(List<PlanVariable> producedVariables, List<PlanVariable> usedVariables, List<PlanVariable> restrictedProjections) {
    	// 6 is the annotation slot that setSubnodesInfo and setVariablesToRetain read back from
    	// subnodes with getAnnotation(6); the two must stay equal.
    	super(Annotation.PROJECTIONS);
		this.producedVariables = producedVariables;
		this.usedVariables = usedVariables;
		this.restrictedProjections = restrictedProjections;
		// Starts empty rather than null because getFirstNonInputVariable and
		// containsOnlyInputVariables call contains on it.
		this.inputVariables = new ArrayList<PlanVariable>();
	}

	public ProjectionsAnnotation(List<PlanVariable> producedVariables, List<PlanVariable> usedVariables, List<PlanVariable> restrictedProjections, Vector<PlanVariable> variablesToRetain) {
    	this(producedVariables, usedVariables, restrictedProjections);
    	this.variablesToRetain = variablesToRetain;
    }
    
	/**
	 * @return Returns the variablesToRetain.
	 */
	public Vector<PlanVariable> getVariablesToRetain() {
		return variablesToRetain;
	}
	
	/**
	 * @return if parent variables to retain are needed for this node.
	 */
	protected boolean needParentVariablesToRetainInfo() {
		// A non-null variablesToRetain marks this node as already computed, so parents stop
		// pushing variables into it.
		return variablesToRetain == null;
	}
	
	/**
	 * Adds to the Parent Variables to retain
	 * @param variablesToRetain the variables to add
	 */
	protected void addParentVariablesToRetain(List<PlanVariable> variablesToRetain) {
		// Created even when the argument is null, so a call always moves the node from "no
		// information" to "information available", which setVariablesToRetain checks before it
		// adds anything.
		if (parentVariablesToRetain == null){
			parentVariablesToRetain = new ArrayList<PlanVariable>();
		}
		
		if (variablesToRetain == null){
			return;
		}
		
		// Only new variables are appended, so repeated calls from several parents never create
		// duplicates.
		List<PlanVariable> toAdd = new ArrayList<PlanVariable>();
		toAdd.addAll(variablesToRetain);
		toAdd.removeAll(parentVariablesToRetain);
		parentVariablesToRetain.addAll(toAdd);
	}
	
	
	/**
	 * Sets the parent variables to retain for the subnodes of the node using the current information.
	 */
	public void setSubnodesInfo(PlanNode attachedNode) {
		// Propagated set = (own retained set, or the parent's set if not yet computed) minus
		// produced variables, plus used variables. Example: parent {a,b,c}, produced {c}, used {d}
		// gives {a,b,d} for each child.
		PlanNode subnodes[] = attachedNode.getSubnodes();
		ProjectionsAnnotation projas[] = new ProjectionsAnnotation[subnodes.length];
		for (int i = 0; i < subnodes.length; i++) {
			projas[i] = (ProjectionsAnnotation) subnodes[i].getAnnotation(Annotation.PROJECTIONS);
		}
		List<PlanVariable> toPropagate = new ArrayList<PlanVariable>();
		if (variablesToRetain != null) {
			toPropagate.addAll(variablesToRetain);
		} else {
			if (parentVariablesToRetain != null) {
				toPropagate.addAll(parentVariablesToRetain);
			}
		}
		
		if (producedVariables != null) {
			// Variables produced here come from this node, so children need not deliver them.
			toPropagate.removeAll(producedVariables);
		}
		
		if (usedVariables != null) {
			for (int uvi = 0; uvi < usedVariables.size(); uvi++) {
				PlanVariable usedVar = usedVariables.get(uvi);
				if (!toPropagate.contains(usedVar)) {
					toPropagate.add(usedVar);
				}
			}
		}
		// The same list object is passed to every child; addParentVariablesToRetain copies its
		// content, so sharing is harmless.
		for  (int i = 0; i < projas.length; i++) {
			//don't try to set parent variables to retain if they are already set
			if (projas[i] != null && projas[i].needParentVariablesToRetainInfo()) {
				projas[i].addParentVariablesToRetain(toPropagate);
			}
		}
		toPropagate = null;
	}
	
	
	
	/**
	 * Sets the variablesToRetain.
	 * @param variablesToRetain The variablesToRetain to set.
	 */
	public void setVariablesToRetain(Vector<PlanVariable> variablesToRetain) {
		this.variablesToRetain = variablesToRetain;
	}
	
	/**
	 * Computes a variable that must be added to set of variables needed by this node.
	 * @return variable added or null.
	 */
	public PlanVariable setVariablesToRetain(PlanNode attachedNode) {
		
		
		// Already computed and holding a variable that is not an input: nothing else to add,
		// return at once.
		if (variablesToRetain != null) {
			//means that all variables to retain for this subtree has already been taken into account
			//except for newly introduced variables 
			if (!containsOnlyInputVariables(inputVariables)) {
				//means the Scan has introduced new variables that are retained at this level
				//does not cause any propagation of variables to retain below except for the new variables
				return null;
			}
		}
		PlanNode subnodes[] = attachedNode.getSubnodes();
		ProjectionsAnnotation projas[] = new ProjectionsAnnotation[subnodes.length];
		for (int i = 0; i < subnodes.length; i++) {
			projas[i] = (ProjectionsAnnotation) subnodes[i].getAnnotation(Annotation.PROJECTIONS);
		}
		// A star semi-join takes its first child's set as is; the list is shared with that child,
		// not copied.
		if (attachedNode instanceof StarSemiJoinNode) {
			//TODO check the side conditions under which this is true.
        	if (projas.length > 0 && projas[0] != null) {
	        	variablesToRetain = projas[0].getVariablesToRetain();
				return null;
        	}
		}
		PlanVariable defaultVar = null; //this will keep track of non input variables
		PlanVariable defaultInputVar = null;
		// A restricted list takes priority for the fallback variable; its first element is the
		// fallback when every other candidate is an input.
		if (restrictedProjections != null && restrictedProjections.size() > 0) {
			//means there is a restricted projections variable list
		    defaultVar = getFirstNonInputVariable(restrictedProjections, inputVariables);
		    defaultInputVar = restrictedProjections.get(0);
		}
		
		for (int i = 0; i < subnodes.length; i++) {
			// subnode may be null when trying to annotate subtree of nodes with local facetors
			// (not supposed to be inferenced upon)
			if (projas[i] != null) {
				// Assumes each annotated child already ran this method, since size() is called on
				// its list without a null check.
				List subVarsToRetain = projas[i].variablesToRetain;
				List<PlanVariable> subInputVars = projas[i].inputVariables;
				if (subVarsToRetain.size() > 0) {
					//take first non variable as default
					if (defaultVar == null) {
						defaultVar = getFirstNonInputVariable(subVarsToRetain, subInputVars);
						
					}
					if (defaultInputVar == null) {
						defaultInputVar = (PlanVariable) subVarsToRetain.get(0);
					}
				}
				// Without parent information no child variable can be matched, so the whole child
				// loop stops, but the fallback variables chosen so far are kept.
				if (parentVariablesToRetain == null) {
					//information not available, todo signal error.
					//don't try to annotate anything from here
					break;
				}
				for (int j = 0; j < subVarsToRetain.size(); j++) {
					PlanVariable var = (PlanVariable) subVarsToRetain.get(j);
					PlanVariable searchRestricted = null;
					// With restricted projections, only child variables that match one in that
					// list are considered.
					if (restrictedProjections == null || (searchRestricted = var.searchEqualVariable(restrictedProjections)) != null) {
						PlanVariable searchVar = null;
						if (parentVariablesToRetain != null) {
							searchVar = var.searchEqualVariable(parentVariablesToRetain);
						}
						if (searchVar != null) {
							if (variablesToRetain == null) {
								variablesToRetain = new Vector<PlanVariable>();
							}
							if (!variablesToRetain.contains(searchVar)) {
								// The parent's instance, not the child's, is stored, so equal
								// variables keep the identity that the parent uses.
								variablesToRetain.add(searchVar);
							}
						}
					}
				}
			}
		}
		// Produced variables override the fallback picked from children, since they are defined at
		// this node.
		if (producedVariables != null) {
			if (producedVariables.size() > 0) {
				PlanVariable tmpVar = getFirstNonInputVariable(producedVariables, inputVariables);
			    if (tmpVar != null) {
			    	defaultVar = tmpVar;
			    }
			    defaultInputVar = producedVariables.get(0);
			}
			for (int iv = 0; iv < producedVariables.size(); iv++) {
				PlanVariable var = producedVariables.get(iv);
				if (parentVariablesToRetain == null) {
					//information not available, todo signal error.
					//for now don't add anything
					break;
				}
				
				//maybe the produced variable is referenced above.
				PlanVariable searchVar = null;
				if (parentVariablesToRetain != null) {
					searchVar = var.searchEqualVariable(parentVariablesToRetain);
				}
				if (searchVar != null) {
					if (variablesToRetain == null) {
						variablesToRetain = new Vector<PlanVariable>();
					}
					if (!variablesToRetain.contains(searchVar)) {
						variablesToRetain.add(searchVar);
					}
				}
			}
		}
		if (variablesToRetain == null) {
			variablesToRetain = new Vector<PlanVariable>();
		}
		// && binds tighter than ||: a local node always returns null here; otherwise a non-empty
		// set with a non-input variable is enough. If not, one fallback variable is added so the
		// subtree projects at least one column.
		if (variablesToRetain.size() != 0 && !containsOnlyInputVariables(inputVariables) || attachedNode.isLocal()) {
			return null;
		}
		PlanVariable varToAdd = defaultVar != null ? defaultVar : defaultInputVar;
		// If no candidate was found varToAdd is null and a null element is stored.
		variablesToRetain.add(varToAdd);
		return varToAdd;
	}
    
   	private PlanVariable getFirstNonInputVariable(List<PlanVariable> availableVariables, List <PlanVariable> inputVariables) {
   		// Returns the first variable not in the given input list and, when restrictions exist,
   		// inside them; null if there is none.
   		for (PlanVariable var : availableVariables) {
   	      if (! inputVariables.contains(var)
   	              &&
       	  //For the moment overrule by restricted projections for special constructs such as unions
       	  (restrictedProjections == null || restrictedProjections.contains(var))
       	  ) {
   	          return var;
   	      }
   		}
   	   return null;
   	}

   	/**
   	 * The parameter is ignored and the field is read; true also for an empty retained set. Needs
   	 * variablesToRetain to be non-null.
   	 */
   	private boolean containsOnlyInputVariables(List<PlanVariable> inputVariables) {
   		for (int i = 0; i < variablesToRetain.size(); i ++) {
   			if (! this.inputVariables.contains(variablesToRetain.get(i))) {
   				return false;
   			}
   		}
   		return true;
   	}
   	
}
