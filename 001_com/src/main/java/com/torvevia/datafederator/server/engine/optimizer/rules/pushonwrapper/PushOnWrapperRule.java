package com.torvevia.datafederator.server.engine.optimizer.rules.pushonwrapper;

import com.torvevia.datafederator.server.engine.AggregateFunction;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.AggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.AnalyticPartitionByNode;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.CapabilitiesChecker;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.OrderByNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanEvalVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule;
import com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy;
import com.torvevia.datafederator.server.legacycore.Capabilities;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * In the final state of each inference engine process, it extracts
 * a comprehensive PlanNode from the CQG, calling {@link #pushOnWrapper(CQGImpl, boolean)}
 */
public class PushOnWrapperRule implements InferencePlanRule {
	private boolean acceptPartialAQG = false;

	public PushOnWrapperRule(boolean acceptPartialAQG) {
		this.acceptPartialAQG = acceptPartialAQG;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
	 */
	public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
			InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy) throws LeSelectException {
		CQG cqg = ((CQGPlanNodeImpl) aPlanNode).getCQG();
		
    // Native expressions are extracted before push-on so the wrapper checks see the resulting
    // graph.
    new ExtractNativeExpression().process(cqg);
    
		pushOnWrapper((CQGImpl) cqg, acceptPartialAQG);
		
    // A new CQG plan node is built from the changed graph and returned as the only result.
    PlanNode result = aPlanNode.getPlanTree().createCQGNode(cqg);
		return new PlanNode[] { result };
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
	 */
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException  {
	  // Only the root gets a cookie, so the rule runs once per plan, on the whole CQG.
	  if (aPlanNode.isRoot()) {
	    return new CQGPushOnWrapperRuleCookie();
	  } else {
		  return null;
	  }
	}

	/*
	 * (non-Javadoc)
	 * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
	 */
	public String getName() {
		return getClass().getSimpleName();
	}

	private static class CQGPushOnWrapperRuleCookie implements InferenceCookie {
	  
	}

	/**
	 * Processes a CompleteQueryGraph to push the appropriate nodes on wrapper,
	 * taking into account the wrapper capabilities.
	 * @param aCQG         the CompleteQueryGraph to process
	 * @param acceptPartialAQG  true to accept to push down Wrapper AQG that did not get top level access
	 * @throws LeSelectException
	 */
	private static void pushOnWrapper(CQGImpl aCQG, boolean acceptPartialAQG) throws LeSelectException {
		// traverse the CQG bottom up and do pushed-on annotations
		Stack<CQGNode> stac = aCQG.toStack();

		while (!stac.isEmpty()) {
		  CQGNode cqgNode = stac.pop();
		  
			// Consider a pushed-on wrapper node, iff :
			//  1) its localization is local
			//	2) the node is not already optimized
		  if (!cqgNode.getLocalization().isLocal()) {
		    continue;
		  }
			
			if (cqgNode.isOptimized()) {
    			continue;				
			}
			
			// type 1: plan node, otherwise AQG node
			if (cqgNode.getType() == CQGNode.NOT_AQG) {
				pushOnWrapper(aCQG, (PlanNodeCQGNodeImpl) cqgNode);				
			} else {
				pushOnWrapper(aCQG, (AQGCQGNodeImpl) cqgNode, acceptPartialAQG);				
			}
		}
	}
	
	/*
	 * Returns the access restrictions of the entire CQG to the given node
	 * The list is ordered to represent the access restrictions order of appearance
	 * in the bottom-up traversal of the CQG.
	 */
	private static List<AccessRestrictionNode> getAccessRestrictions(CQGNode cqgNode) throws LeSelectException	{
		List<AccessRestrictionNode> arNodes = new ArrayList<AccessRestrictionNode>();

		Stack<CQGNode> stack = cqgNode.getCQG().getBottomUpTraversalTo(cqgNode);
		while (!stack.isEmpty()) {
			CQGNode node = stack.pop();
			// Only plan nodes can be access restrictions; restrictions with no restricted
			// variables are skipped.
			if (node.getType() != CQGNode.NOT_AQG) {
				continue;
			}

			PlanNodeCQGNodeImpl cqgPlanNode = (PlanNodeCQGNodeImpl) node;
			PlanNode planNode = cqgPlanNode.getPlanNode();

			if (planNode instanceof AccessRestrictionNode
					&& ((AccessRestrictionNode)planNode).hasRestrictedVariables()) {						
				arNodes.add((AccessRestrictionNode)planNode);
			}				
		}
		
		return arNodes;		
	}


	/**
	 * On cqgNode, isolates the nodes that can be localized on wrapper.
	 * @param aCQG
	 * @param cqgNode        node to consider for the push-on of operators on wrapper
	 * @throws LeSelectException 
	 */
	private static void pushOnWrapper(CQGImpl aCQG, PlanNodeCQGNodeImpl cqgNode) throws LeSelectException {
		PlanNode node = cqgNode.getPlanNode();
		NodeType nodeType = node.getNodeType();
		boolean canLocalize = false;
    boolean isUntrusted = false;

		// common localization of the children
		Localization localization = getCommonLocalization(cqgNode);

		// the current node can be localized only if :
		// *  its children share the same wrapper Localization
		// *  the local wrapper can process the node
		if (localization != null && !localization.isLocal()) {
			Capabilities cap = localization.getWrapperCapabilities();

			CapabilitiesChecker checker =
        new CapabilitiesChecker(
    				getAccessRestrictions(cqgNode),
    				cap,
    				node.getPlanTree().getCompCollation(),
    				node.getPlanTree().getSortCollation());

			if (nodeType.equals(NodeType.AGGREGATE)
			    || nodeType.equals(NodeType.GROUP_BY_AGGREGATE)) {
				
				if (!localization.isNWBI()) {
					canLocalize = checker.canDoAggregation((AggregateNode) node);
				} else {
          Capabilities.Support support = canDoNWBIAggregation(checker, cqgNode);
          // UNTRUSTED still localizes the aggregate, but a further aggregate is then inserted
          // above it.
          isUntrusted = support == Capabilities.Support.UNTRUSTED;
          canLocalize = support != Capabilities.Support.NO;
        }
			} else if (nodeType.equals(NodeType.ANALYTIC_PARTITION_BY)) {
				canLocalize = checker.canDoAnalyticFunction((AnalyticPartitionByNode) node);				
			} else if (nodeType.equals(NodeType.DISTINCT)) {
				canLocalize = checker.canDoDistinct();
			} else if (nodeType.equals(NodeType.EMPTY_NODE)) {
			  canLocalize = false;
			} else if (nodeType.equals(NodeType.ORDER_BY)) {
				if (!localization.isNWBI()) {
  				canLocalize =
        		checker.canDoOrderByWithSortCollation(((OrderByNode) node).getKeys());
				}
				else {
				  canLocalize = canDoNWBIOrderBy(checker, cqgNode);
				}
			} else if (nodeType.equals(NodeType.OUTER_JOIN)) {
				canLocalize = checker.canDoOuterJoin((OJoinNode) node);
			} else if (nodeType.equals(NodeType.PROJECTION)) {
        // A projection directly under a union is never localized here; it gets the union's
        // localization when the union itself is pushed on.
        boolean hasUnionParent = false;
        CQGNode parent = cqgNode.getParentNode();
        
        if (parent != null && parent.getType() == CQGNode.NOT_AQG) {
          NodeType parentNodeType = ((PlanNodeCQGNodeImpl)parent).getPlanNode().getNodeType();
          
          hasUnionParent = parentNodeType.equals(NodeType.UNION) ||
              parentNodeType.equals(NodeType.UNION_DISTINCT);
        }
        
				if (!hasUnionParent && checker.canDoProject()) {
					canLocalize = true;
				}
			} else if (nodeType.equals(NodeType.UNION)
  		    || nodeType.equals(NodeType.UNION_DISTINCT)) {
        // A union is pushed on only if the wrapper can also do the projections beneath it.
        if (checker.canDoUnion((UnionNode) node)
              && checker.canDoProject()) {
					canLocalize = true;
				}				
			} else {
			  canLocalize = false;			  
			}
			
		} else {
			canLocalize = false;
		}

		if (canLocalize) {		  
			// Additional AQG children are spliced out before the localization is set, so the node
			// links straight to the wrapper nodes.
			removeAdditionalAQGChildren(aCQG, cqgNode);
      
			// set localization on the current plan node
			node.setLocalization(localization);
			
      // set localization for the subnodes of the union (i.e. the projections)
			if (nodeType.equals(NodeType.UNION)
	        || nodeType.equals(NodeType.UNION_DISTINCT)) {
	      for (CQGLink link : cqgNode.getOutgoingLinks()) {
	        CQGNode subnode = link.getDestination();
	        
	        // After a union is localized, each child must be a plan node; anything else throws.
	        if (subnode.getType() != CQGNode.NOT_AQG) {
	          throw new LeSelectInternalException("the subnode of the Union is not a projection");
	        }
	        
	        ((PlanNodeCQGNodeImpl)subnode).getPlanNode().setLocalization(node.getLocalization());        
	      }				
			}
			
      if (isUntrusted) {
        CQGUtil.insertAggUponUntrustedAgg(cqgNode);
      }
		}
	}


	/**
	 * This function checks if the NWBI table can process the GroupBy and the
	 * aggregations defined in the given aggregate node.
	 * 
	 * @param checker
	 * @param aggregatCQGNode   the aggregate node to consider
	 * @return the level of support of the aggregation
	 * @throws LeSelectException 
	 */
	private static Capabilities.Support canDoNWBIAggregation(CapabilitiesChecker checker,
      PlanNodeCQGNodeImpl aggregatCQGNode) throws LeSelectException {
    Capabilities.Support support = Capabilities.Support.FULL;
    
    AggregateNode aggregat = (AggregateNode) aggregatCQGNode.getPlanNode();
    
    // with an NWBI source, there is no constant AQG, so the subnode isn't a leaf
    // of the CQG node
    if (CQGUtil.hasGroupByAggregate(aggregatCQGNode.getSubNodes().get(0))) {
      // multiple aggregation
      return Capabilities.Support.NO;
    }
    
    // gets the columns used by the aggregat
    List<PlanTableVariable> columns =
        CQGUtil.getPlanTableVariableInPipeChain(aggregatCQGNode);
    
    // the columns are not filtered so they must list before reaching the aggregat
    if (columns == null || columns.size() == 0) {
      return Capabilities.Support.NO;
    }
    // The table of the first column names the NWBI table checked against.
    String tableName = columns.get(0).getTable().getName();
    
    Capabilities.Support gbSupport = null;
    
    // handles the GroupBy part of the aggregation
    if (aggregat instanceof GroupByAggregateNode) {
        // get the GroupBy variables
      List<PlanVariable> groupingVars =
          ((GroupByAggregateNode) aggregat).getGroupByVariables();
      List<PlanTableVariable> groupingColumns = new ArrayList<PlanTableVariable>();
  
      for (PlanVariable groupingVar : groupingVars) {
        // check the aggregat groupingColumn is in the list
        int indexOfColumn = columns.indexOf(groupingVar);
  
        if (indexOfColumn == -1) {
          // the column isn't the list so no aggregation is poosible
          return Capabilities.Support.NO;
        }
  
        groupingColumns.add(columns.get(indexOfColumn));
      }
      
      gbSupport = checker.canDoNWBIAggregate(tableName, groupingColumns);

    // no GroupBy clause
    } else {
      gbSupport = checker.canDoNWBIAggregate(tableName, null);    
    }
    
    if (gbSupport == Capabilities.Support.NO) {
      return Capabilities.Support.NO;
    } else if (gbSupport == Capabilities.Support.UNTRUSTED) {
      support = Capabilities.Support.UNTRUSTED;
    }
      
    List<PlanAggregatVariable> aggregatVars =
         aggregat.getAggregateVariables();

    List<PlanTableVariable> aggregatedColumns = new ArrayList<PlanTableVariable>();

    for (PlanAggregatVariable aggregatVar : aggregatVars) {
      
      // checks the function of the aggregat
      
      // with NWBI the CountStar share the same grammar as an aggregat function
      // so it's handled separatly of the other aggregat functions
      if (isCountStar(aggregatVar.getAggregateFunction(),
          aggregatVar.getDistinctClause(), aggregatVar.getInputVariable())) {
        if (!checker.canDoNWBICountStar(tableName)) {
          return Capabilities.Support.NO;
        }
        // no more to do in this loop
        continue;
      }

      // aggregat var is a normal one
      int indexOfColumn = columns.indexOf(aggregatVar.getInputVariable());

      if (indexOfColumn == -1) {
        // the column isn't the list so no aggregation is poosible
        return Capabilities.Support.NO;
      }

      PlanTableVariable column = columns.get(indexOfColumn);

      if (!checker.canDoNWBIAggregateFunction(aggregatVar.getAggregateFunction(),
          aggregatVar.getDistinctClause(), column)) {
        return Capabilities.Support.NO;
      }

      // check is the column is aggregated several time
      if (aggregatedColumns.contains(column)) {
        // check is the NWBI is able to perform multiple aggregate function
        // on the same column
        if (!checker.canDoNWBIMultipleAggregateFunction(column)) {
          return Capabilities.Support.NO;
        }
      } else {
        aggregatedColumns.add(column);
      }
    }

    return support;
  }

    
  /**
   * This function checks if the NWBI table can process the order by
   * defined in the given order by node.
   * 
   * @param checker
   * @param orderByCQGNode           the order by node to consider
   * @return true if the order by can be pushed on the wrapper
   * @throws LeSelectException 
   */
  private static boolean canDoNWBIOrderBy(CapabilitiesChecker checker,
      PlanNodeCQGNodeImpl orderByCQGNode) throws LeSelectException {
    OrderByNode orderByNode = (OrderByNode) orderByCQGNode.getPlanNode();
    // gets the columns used by the order by
    List<PlanTableVariable> columns =
        CQGUtil.getPlanTableVariableInPipeChain(orderByCQGNode);
    
    // the columns are not filtered so they must list before reaching this node
    if (columns == null || columns.size() == 0) {
      return false;
    }

    PlanVariable[] orderByKeys = orderByNode.getKeys();
    int[] keysOrder = orderByNode.getKeysOrder();
    int i = 0;
    // keysOrder is read with the same index as the keys, so both arrays are expected to have the
    // same length.
    for (PlanVariable key : orderByKeys) {
      // check the key column is in the list
      int indexOfColumn = columns.indexOf(key);

      if (indexOfColumn == -1) {
        // the column isn't the list so no order by is possible
        return false;
      }
      if (!checker.canDoNWBIOrderByWithSortCollation(
          columns.get(indexOfColumn), keysOrder[i])) {
        return false;
      }
      i++;
    }

    return true;
  }
  
  /**
   * Checks if the aggregat combinaison is a count(*).
   * 
   * We detect it when the aggregate input is a constant evaluation,
   * without distinct, with the count function.
   * 
   * @param aggregateFunction the aggregate function
   * @param aggregateWithDistinct indicate if the aggregat is a distinct aggregat
   * @param aggregateInput the aggregat expression
   */
  private static boolean isCountStar(int aggregateFunction,
      boolean aggregateWithDistinct, PlanVariable aggregateInput) {
    // Checks whether the input is a Eval Variable
    if (!(aggregateInput instanceof PlanEvalVariable)) {
      return false;
    }

    // 2 is the count aggregate function
    return ((PlanEvalVariable) aggregateInput).isConstant()
        && !aggregateWithDistinct
        && aggregateFunction == AggregateFunction.COUNT;
  }

	/**
	 * A AQG wrapper parent of a local child, when the child have been localized on wrapper
	 * was a way to have a "pushed-on" operator on this node.
	 * Now there is no more such child, and this wrapper AQG must be merged to its parent.
	 * @param cqg
	 * @param node
	 * @throws LeSelectException 
	 */
	private static void removeAdditionalAQGChildren(CQGImpl cqg, PlanNodeCQGNodeImpl node) throws LeSelectException {
		NodeType nodeType = node.getPlanNode().getNodeType();
		boolean isUnion = nodeType.equals(NodeType.UNION)
			|| nodeType.equals(NodeType.UNION_DISTINCT);
		CQGLink[] links = node.getOutgoingLinks();
		CQGNode parentNode = node;
		
		for (int i = 0; i < links.length; i++) {
		  CQGLink linkToRemove = links[i];
			CQGNode child = links[i].getDestination();
			// if the parent is a union, the child of the union are the projection 
			// and the children of the projections are the ones to consider.
			if (isUnion) {
			  // For a union, each link leads to a projection; the projection becomes the parent
			  // whose single first link is rewired, so links[i] itself is never removed.
			  parentNode = child;
			  linkToRemove = parentNode.getOutgoingLinks()[0];
			  child = linkToRemove.getDestination();
			}
			
			// check if the localization is local
			Localization currLoc = child.getLocalization();

			// type 0: AQG node
			if (!currLoc.isLocal() || child.getType() != CQGNode.AQG) {
			  continue;				
			}
			
			AQG childAqg = ((AQGCQGNodeImpl) child).getAQG();					

			if (AQGUtil.isAnAdditionalAQG(childAqg)) {
			  // An additional local AQG is spliced out: its single child becomes the direct child
			  // of parentNode, so the pushed-on operator sits right above the wrapper node. Only
			  // the first outgoing link of the additional AQG is considered.
			  CQGNode newChild = child.getOutgoingLinks()[0].getDestination();
			  cqg.removeLink(parentNode, child, linkToRemove);
			  cqg.removeLink(child, newChild, child.getOutgoingLinks()[0]);
			  cqg.addLink(parentNode, newChild);
			// we transformed a CQG of type "parent AQG with child local AQG" 
      // to "unique NWBI AQG" previously to resolve the addition of view sources
      // the issue here is that now we can set-up some filters and
      // de-localized the view :(
      // so we must drop any new addition from the current AQG
			} else if (node.getPlanNode() instanceof AggregateNode
			    && childAqg.getBlockExpressions().length == 1
			    && childAqg.getLeaves().length == 1) {
			  currLoc = childAqg.getLeaves()[0].getLocalization();
        
			  if (currLoc.isNWBI()) {
          VDG vdg = childAqg.getVDG();
          
			    // Additional filters are dropped from the VDG and detached from their sources so
			    // the aggregate can be sent to the NWBI source as is.
			    for (FVDGNode fvdg : vdg.getFilters()) {
			      if (fvdg.isAdditional()) {
			        vdg.removeVDGNode(fvdg);
			        
			        for (VDGLink link : fvdg.getIncomingLinks()) {
			          link.getSource().removeOutgoing(link);
			        }
			      }
			    }
			    
			    // Unlike the filter loop, incoming links are detached for every eval node here,
			    // additional or not.
			    for (EVDGNode evdg : vdg.getEval()) {
			      if (evdg.isAdditional()) {
			        vdg.removeVDGNode(evdg);
			      }
		        
		        for (VDGLink link : evdg.getIncomingLinks()) {
		          link.getSource().removeOutgoing(link);
		        }
			    }
          
			    // reset the localization to NWBI as we removed all additional nodes 
			    childAqg.setLocalization(currLoc);
			  }
			}
		}
	}
	

	/**
	 * Returns the Localization of the children of the current node if they are
	 * all the same.
	 * @param node  the node to consider for localization pushed on
	 * @return the common localization or null
	 * @throws LeSelectException 
	 */
	private static Localization getCommonLocalization(PlanNodeCQGNodeImpl node) throws LeSelectException {
		PlanTree planTree = node.getCQG().getPlanTree();
		Localization localization = null;
		CQGLink[] links = node.getOutgoingLinks();
		NodeType nodeType = node.getPlanNode().getNodeType();
		boolean isUnion = nodeType.equals(NodeType.UNION)
			|| nodeType.equals(NodeType.UNION_DISTINCT);
		
		// check if the children share the same localization
		for (int i = 0; i < links.length; i++) {
			CQGNode currNode = links[i].getDestination();
			
      // in the case the subnodes are Projections and the parent is a union
      if (isUnion) {
        // keep the single subnode: the node behind the projection
        currNode = currNode.getSubNodes().get(0);
      }			
			
			// check if the kid is a link to a local AQG representing an "additional" AQG (Union/ etc.)
			Localization currLoc = currNode.getLocalization();

			// type 0: AQG node
			if (!currLoc.isLocal() || currNode.getType() != CQGNode.AQG) {
			  // for now do nothing
			} else {
        AQG aqg = ((AQGCQGNodeImpl) currNode).getAQG();
        
				// An additional AQG is looked through: the child counts as having its first leaf's
				// localization.
				if (AQGUtil.isAnAdditionalAQG(aqg)) {
					currLoc = aqg.getLeaves()[0].getLocalization();
				} else
          if (node.getPlanNode() instanceof AggregateNode) {
            if (aqg.getBlockExpressions().length != 1) {
              return null;
            }

            if (aqg.getLeaves().length != 1) {
              return null;
            }
            
            currLoc = aqg.getLeaves()[0].getLocalization();
            
            // the single leaf must be an NWBI one
            if (!currLoc.isNWBI()) {
              return null;
            }

            VDG vdg = aqg.getVDG();
            for (FVDGNode fvdg : vdg.getFilters()) {
              if (!fvdg.isAdditional()) {
                return null;
              }
            }
            
            for (EVDGNode evdg : vdg.getEval()) {
              // Evaluations are restrained to constants
              if (!evdg.isAdditional()
                  && !evdg.isConstant()) {
                return null;
              }
            }
          } else {
            return null;
          }
			}
			
			// the wrapper must accept the access restriction of the node
			if (!currLoc.isLocal()) {
        Capabilities cap = currLoc.getWrapperCapabilities();
        
        List<AccessRestrictionNode> arNodes = new ArrayList<AccessRestrictionNode>();
        if (currNode.getAccessRestriction() != null) {
        	arNodes.add(currNode.getAccessRestriction());
        }
        CapabilitiesChecker checker =
          new CapabilitiesChecker(
            arNodes,
            cap,
            planTree.getCompCollation(),
            planTree.getSortCollation());
        
        if (!checker.canPushOn(currNode.getAccessRestriction())) {
          return null;
        }
			}
			
			// in every case
			if (i == 0) {
				// for the first node we set the localization...
				localization = currLoc;
			} else if (!localization.equals(currLoc)) {
				// ...then we compare the others
				return null;
			}
		}
		
		return localization;
	}
	
	/**
	 * For a given AQGNode chain, attempts to isolate the nodes that 
	 * can be localized on wrapper.  
	 * @param aCQG
	 * @param cqgNode        node to consider for the push-on of operators on wrapper
	 * @param acceptPartialAQG  true to accept to push down Wrapper AQG that did not get top level access
	 * @throws LeSelectException 
	 */
	private static void pushOnWrapper(CQGImpl aCQG, AQGCQGNodeImpl cqgNode, boolean acceptPartialAQG) throws LeSelectException {		
		List<Localization> distinctLoc = new ArrayList<Localization>();
		List<List<CQGNode>> allLocLeaves = new ArrayList<List<CQGNode>>();
		
		for (CQGLink childLink : cqgNode.getOutgoingLinks()) {
			CQGNode child = childLink.getDestination();						
			Localization childLoc = child.getLocalization();					
			
			if (childLoc.isLocal()) {
			  continue;
			}		
			
			// Children are grouped by equal localization, keeping first-seen order; local children
			// are ignored.
			int index = distinctLoc.indexOf(childLoc);
			
			List<CQGNode> localizedNodes;
			
			if (index < 0) {
				localizedNodes = new ArrayList<CQGNode>();				
				
				distinctLoc.add(childLoc);
				allLocLeaves.add(localizedNodes);
			} else {
				localizedNodes = allLocLeaves.get(index);
			}				
			
			localizedNodes.add(child);			
		}
		
		// With no wrapper child there is nothing to push.
		if (distinctLoc.size() == 0) {
		  return;
		}
		
		// process the wrapper leaves by group of similar type.
		if (!acceptPartialAQG && distinctLoc.size() != 1) {
		  return;
		}
				
		for (int i = 0; i < distinctLoc.size(); i++) {
			Localization loc = distinctLoc.get(i);
			List<CQGNode> localizedNodes = allLocLeaves.get(i);

			// XML is tested before NWBI; any other wrapper localization goes to the JDBC rule.
			if (loc.isXML()) {
				PushOnXMLWrapperRule.pushOnXMLWrapper(aCQG, cqgNode, localizedNodes, loc, acceptPartialAQG);
      } else 			
			if (loc.isNWBI()) {
				PushOnNWBIWrapperRule.pushOnNWBIWrapper(aCQG, cqgNode, localizedNodes, acceptPartialAQG);
			} else {
				PushOnJDBCWrapperRule.pushOnJDBCWrapper(aCQG, cqgNode, localizedNodes, loc, acceptPartialAQG);
			}
		}		
	}
}
