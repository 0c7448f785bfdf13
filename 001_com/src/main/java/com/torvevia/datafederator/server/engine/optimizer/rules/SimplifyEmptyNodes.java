package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.SetOperationNode;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.EmptyNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Remove or simplify empty stuff.
 *
 */

public class SimplifyEmptyNodes implements InferencePlanRule
{

  /**
   * Carries no data; only signals that activate may run.
   */
  private static class InsertEmptyNodesCookie implements InferenceCookie
  {
  }


  public final String getName()
  {
     return "SimplifyEmptyNodes";
  }


  public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException
  {
     InferenceCookie theResult = null;
     // Rule applies to all nodes but empty ones
     if (! (aPlanNode instanceof EmptyNode))
         theResult = new InsertEmptyNodesCookie();
     return theResult;
  }


  public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException
  {
     PlanNode[] theResult = null;
     PlanTree planTree = aPlanNode.getPlanTree();
     Localization locale = aPlanNode.getLocalization(),
                  parentLocale = aPlanNode.getParentLocalization();

     PlanNode newNode = null;

     // A union is handled by dropping its empty branches instead of wrapping the whole node.
     if (aPlanNode instanceof UnionNode) {
    	 UnionNode unionNode = (UnionNode)aPlanNode;
    	 PlanNode[] subnodes = unionNode.getSubnodes();
    	 boolean[] emptyFlags = markEmptyNodes(subnodes);    	
    	 newNode = transformUnion(unionNode, subnodes, emptyFlags);
		 // Null means no branch was empty, or no placement for the duplicate-removing aggregate
		 // was found; the rule then does nothing.
		 if (newNode == null) return null;
	     if (newNode instanceof EmptyNode) {
		     // An empty node that replaces the union takes the parent site; at the root it keeps
		     // the variables the query must return.
		     if (parentLocale != null)
		    	 newNode.setLocalization(parentLocale);
		     else if (aPlanNode.isRoot())
		        newNode.setVariablesToRetain(aPlanNode.getVariablesToRetain());
		     newNode.markOptimized();
		     ((EmptyNode)newNode).getSubnode().markOptimized();
	     }
	     return new PlanNode[] {newNode};
       }
       else
         if ((locale.getIsSite() || parentLocale == null || parentLocale.getIsSite()) && 
             aPlanNode.returnsEmptyResult() && !(aPlanNode instanceof EmptyNode))
          {
    	  	if (TraceLog.S.wouldTrace())
    	  		TraceLog.S("IS EMPTY: " + aPlanNode);
            // The clone is made orphan and stored under the empty node, so the original subtree
            // stays in place until the engine swaps nodes.
            PlanNode theClone = (PlanNode) aPlanNode.clone();
            theClone.makeOrphan();
            EmptyNode emptyNode = planTree.createEmptyNode();
            emptyNode.setSubnode(theClone);
            // Placement: the node's own site, a new default localization at the root, or else the
            // parent's localization.
            if (locale.getIsSite())
               emptyNode.setLocalization(locale);
            else if (aPlanNode.isRoot())
               emptyNode.setLocalization(new Localization());
            else
               emptyNode.setLocalization(parentLocale);
 
            if (aPlanNode.isRoot())
               emptyNode.setVariablesToRetain(aPlanNode.getVariablesToRetain());
            emptyNode.markOptimized();
            theClone.markOptimized();
            
            theResult = new PlanNode[] {emptyNode};
          }
     return theResult;
  }

  
  /**
   * Mark the subnodes that do not produce any row.
   * @param subnodes subnodes to check
   * @return a set of flags
   * @throws LeSelectException
   */
  private boolean[] markEmptyNodes(PlanNode[] subnodes) 
      throws LeSelectException 
  {
      // Arrays.fill is redundant, since new boolean arrays already start false.
      boolean[] emptyFlags = new boolean[subnodes.length];
      Arrays.fill(emptyFlags, false);
      for (int i = 0; i < subnodes.length; i++) 
          emptyFlags[i] = subnodes[i].returnsEmptyResult();  
      return emptyFlags;
  }

  /**
   * Add an equivalency between every output variable and the 
   * used variable (if it is used). 
   * @param outputVars output variables set
   * @param usedVariables used variables
   * @param newOutputVars new output variables
   */
  private void addEquivalencies(List outputVars, 
                                List usedVariables, 
                                List newOutputVars,
                                PlanTree planTree) 
  {
      // Relies on outputVars and newOutputVars being index-aligned; each position maps the old
      // union output to its replacement.
      for (int i = 0; i < outputVars.size(); i++) 
      {
          PlanSetVariable oldVar = (PlanSetVariable)outputVars.get(i);
          PlanVariable usedVar;
          // Only variables used higher in the plan get an equivalency; unused outputs are left
          // out.
          if ((usedVar = oldVar.searchEqualVariable(usedVariables)) != null) 
          {
              PlanVariable newVar = (PlanVariable)newOutputVars.get(i);
              planTree.addEquivalency(usedVar, newVar);
          }
      }
  }

  /**
   * Remove the empty subnodes of a UNION, correcting the
   * plan variables.
   * @param unionNode node to transform
   * @param subnodes subnodes of this node
   * @param emptyFlags flags that tells the subnodes that do not produce rows
   * @return a transformed node, the same node, or null if nothing changed or the transformation failed 
   * @exception LeSelectException
   */
  private PlanNode transformUnion(UnionNode unionNode, 
                                  PlanNode[] subnodes, 
                                  boolean[] emptyFlags)
      throws LeSelectException 
  {
      // Read before setSubnodes changes the union, so equivalencies can map old outputs to new
      // ones.
      List outputVars = unionNode.getOutputVariables(); //original output var, not cloned
      List usedVariables = unionNode.getParentChainUsedVariables();  //in PlanVariable, not PlanSetVariable
      
  	  //keep the subnodes that are not empty
      PlanTree planTree = unionNode.getPlanTree();
      List newSubnodes = new ArrayList();
      boolean hasEmptyFlags = false;
      for (int i = 0; i < subnodes.length; i++) 
      {
          if (!emptyFlags[i]) 
              newSubnodes.add(subnodes[i]);
          else 
              hasEmptyFlags = true;
      }
      
      //null if nothing was modified
      if (! hasEmptyFlags) return null;
      //All nodes are empty
      if (newSubnodes.size() == 0) 
      {
          // All branches empty: the whole union becomes an empty node over an orphan clone.
          PlanNode theClone = (PlanNode) unionNode.clone();
          theClone.makeOrphan();
          EmptyNode emptyNode = planTree.createEmptyNode();
          emptyNode.setSubnode(theClone);
          theClone.markOptimized();
          emptyNode.markOptimized();
          return emptyNode;
      }
      PlanNode transformedNode = null;
      //More than one node is not empty
      if (newSubnodes.size() > 1) {
          unionNode.setSubnodes(
          	(PlanNode[])newSubnodes.toArray(new PlanNode[newSubnodes.size()]));
          transformedNode = unionNode;
          addEquivalencies(outputVars, usedVariables, unionNode.getOutputVariables(), planTree);
      } else {
          //Only one node is not empty
          PlanNode subnode = (PlanNode)newSubnodes.get(0);
          List newOutputVars = subnode.getOutputVariables();
          // Type 2 is the only set type that gets duplicate removal here; others return the
          // remaining branch directly.
          if (unionNode.getSetNodeType() != SetOperationNode.UNION_DISTINCT) {
              //no duplicate removal needed: the remaining subnode replaces the union
        	  PlanNode newSubnode = subnode;
        	  if(subnode instanceof ProjectionNode){
        		  // A projection above the single branch is skipped; its child is plugged in
        		  // directly.
        		  newSubnode = subnode.getSubnodes()[0];
        	  }
              addEquivalencies(outputVars, usedVariables, newOutputVars, planTree);
              return newSubnode;
          } else {
              //remove duplicates with a group by on all output variables
              
              //replace unionNode with an aggregate node
              Localization locale = unionNode.getLocalization();
              Localization parentLocale = unionNode.getParentLocalization();
              //first build a group by aggregate node
              Vector groupByKeys = new Vector();
              groupByKeys.addAll(subnode.getOutputVariables());
              GroupByAggregateNode newNode = planTree.createGroupByAggregateNode(new Vector(),
                                                                     groupByKeys);
              //then try to place it
              if (locale.getIsSite())
                  newNode.setLocalization(locale);
              else { //IDL-like
                // At a non-site localization, the aggregate stays only if the wrapper capabilities
                // allow aggregation.
                Capabilities cap = locale.getWrapperCapabilities();
                CapabilitiesChecker checker = new CapabilitiesChecker(cap, subnode.getPlanTree().getCompCollation(),subnode.getPlanTree().getSortCollation());
                if (checker.canDoAggregation(newNode))
                    newNode.setLocalization(locale);
                else if (unionNode.isRoot())
                    newNode.setLocalization(new Localization());
                else {
                    // Last resort is the parent's site; without one the transform aborts and
                    // returns null.
                    if (parentLocale.getIsSite())
                        newNode.setLocalization(parentLocale);
                    else //no way forward, abort
                        return null; 
                }
              }
              
              PlanNode newSubnode = subnode;
        	  if(subnode instanceof ProjectionNode){
        		  newSubnode = subnode.getSubnodes()[0];
        	  }
              //and plug the child
              newNode.setSubnode(newSubnode);
              //create equivalent variables
              addEquivalencies(outputVars, usedVariables, newOutputVars, planTree);
              transformedNode = newNode;
          }
      }
	  return transformedNode;
  }
}
