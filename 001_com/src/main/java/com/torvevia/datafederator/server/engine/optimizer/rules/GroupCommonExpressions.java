/*
 * Factors terms shared by several disjunctions of a filter into evaluation nodes. The rule fires
 * on a FilterNode that is localized at a site and has more than one disjunction. activate works on
 * a clone: it strips every disjunction and notes each term the first time it appears. On a term's
 * second appearance, it inserts below the filter an evaluation node that computes the term. It
 * then rebuilds the disjunctions in their original order, replacing each shared term with a test
 * of that node's variable against true.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.analyser.WhereExpressionNode;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.FakeVariable;
import com.torvevia.datafederator.server.engine.optimizer.FilterNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTree;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GroupCommonExpressions
implements InferencePlanRule
{
public String getName()
{
    return "GroupCommonExpressions";
  }
  
  private static class SimplifyExpressionsByEvalutionsCookie
    implements InferenceCookie
  {}
  
  public InferenceCookie doesFilter(PlanNode aPlanNode)
  throws LeSelectException
  {
  InferenceCookie theResult = null;

    if ((aPlanNode instanceof FilterNode))
    {
    FilterNode theFilterNode = (FilterNode)aPlanNode;

        	if(!theFilterNode.getLocalization().getIsSite())
        	{
          		return null;
        	}
    
        	if(theFilterNode.countDisjunctions()>1)
        	{
             theResult = new SimplifyExpressionsByEvalutionsCookie();
        	}
        
    }
    return theResult;
  }
  
  public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
    throws LeSelectException
  {
  	PlanTree planTree = aPlanNode.getPlanTree();
  	
  	FilterNode theFilterNode = (FilterNode)aPlanNode.clone();

  	if (TraceLog.S.wouldTrace()) {TraceLog.S("The old filter is: " + theFilterNode);}

    int nbDisjunctions = theFilterNode.countDisjunctions();
    
    Disjunction [] allDisjunctions = new Disjunction[nbDisjunctions];
    
    // Maps each term to itself when first seen, or to its evaluation node once seen again. Keys
    // match by Term equality.
    Map expressionMap = new HashMap();
    
    // The counter is reused as the fill index into allDisjunctions, which was sized from the
    // original count.
    nbDisjunctions = 0;
    
    // Always takes index 0 and removes it, so the loop drains the filter. The disjunctions are
    // added back later in rebuilt form.
    while(theFilterNode.countDisjunctions()>0)
    {
    	Disjunction d = theFilterNode.getDisjunction(0);

      theFilterNode.removeDisjunction(d);

      allDisjunctions[nbDisjunctions++] = d;

      for(int j=0;j<d.countTerms();j++)
      {
    	Term t = d.getTerm(j);
        
      	EvaluationNode eval = null;
        
        if (expressionMap.containsKey(t))
        {
          // A third or later appearance reuses the node built on the second.
          if (expressionMap.get(t) instanceof EvaluationNode) {
        	  continue;
          }
          
          List inputVariables = new Vector();
          
          inputVariables.addAll(t.getVariables());
        
          t.getConditionalNode().getAnalysedExpressionNode().getVariables();

          eval = planTree.createArtificialEvaluationNode(t.getConditionalNode().getAnalysedExpressionNode(),inputVariables);

          eval.setLocalization(theFilterNode.getLocalization());

          // The node becomes the filter's subnode at position 0, so its variable is produced below
          // the filter that tests it.
          theFilterNode.insertNodeUnder(eval,0);
          
          expressionMap.put(t, eval);
        }
        else
        {
          expressionMap.put(t, t);
        }
      }
    }

    List newTerms = new ArrayList();
    
    // For example, (A or B) and (A or C) share A. Both become (v = true or ...), where v is the
    // variable of the node that evaluates A, while B and C stay as they are.
    for(int i=0;i<allDisjunctions.length;i++)
    {
    		Disjunction oldDisjunction = allDisjunctions[i];
    		
    		// The list is reused and cleared for each disjunction.
    		newTerms.clear();

    		for(int j=0;j<oldDisjunction.countTerms();j++)
    		{
    			Term t = oldDisjunction.getTerm(j);
    			
    			if(expressionMap.get(t) instanceof EvaluationNode)
    			{
                  EvaluationNode eval = (EvaluationNode)expressionMap.get(t);

      			  PlanVariable pv = eval.getVariable();

      			  // replace the shared term by a test of the evaluated variable against true
      			  FakeVariable fv = new FakeVariable(0, pv);
      			  Node node = new Node(fv, Node.VARIABLE);
      			  node.setResultType(fv.getType());
      			  Node whereNode = new Node(Node.EQUAL, node, new Node(new Constant(WrapperTypes.BOOLEAN, "true"), Node.CONSTANT));
      			  whereNode.setResultType(WrapperTypes.BOOLEAN);
      			  WhereExpressionNode whereExpressionNode = new WhereExpressionNode(whereNode);

                  Term newTerm = planTree.createTerm(whereExpressionNode, pv);

        		  newTerms.add(newTerm);
        		  
          		  if(TraceLog.S.wouldTrace()){TraceLog.S("Term "+t+" is to be replaced by "+newTerm);}
    			}
    			else
    			{
    				newTerms.add(t);
    				
    	  		if(TraceLog.S.wouldTrace()){TraceLog.S("Term "+t+" rest in place");}
    			}
    		}

    		theFilterNode.addDisjunction(planTree.createDisjunction(newTerms));
    }
    
    if(TraceLog.S.wouldTrace()){TraceLog.S("The new filter is: " + theFilterNode);}

    // Records on the new node that this rule has been applied to it.
    theFilterNode.markApplied(this);

    return new PlanNode[] {theFilterNode};
  }
}
