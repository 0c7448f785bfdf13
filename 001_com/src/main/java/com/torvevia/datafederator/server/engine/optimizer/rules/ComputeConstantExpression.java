package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.ExpressionTree;
import com.torvevia.datafederator.server.engine.analyser.Constant;
import com.torvevia.datafederator.server.engine.analyser.Node;
import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.engine.optimizer.EvaluationNode;
import com.torvevia.datafederator.server.engine.optimizer.Expression;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Rule that detect expression with only constant or constant function.
 * For these type of expressions, compute the result in order to reduce as early as possible the complexity 
 * of the plan
 * e.g.
 * <ul>
 * <li>Select 5*(6-4) from table</li>
 * <li>Select ABS(-456) from table</li> 
 * </ul>
 * 
 */
public class ComputeConstantExpression implements InferencePlanRule
{

   /* (non-Javadoc)
    * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#activate(com.torvevia.datafederator.server.engine.optimizer.PlanNode, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceCookie, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceEngine, com.torvevia.datafederator.server.engine.optimizer.rules.InferenceStrategy)
    */
   @Override
   public PlanNode[] activate( PlanNode aPlanNode, InferenceCookie aCookie, InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy ) throws LeSelectException
   {
      EvaluationNode inputEval = (EvaluationNode) aPlanNode;
      Expression expr = inputEval.getVariable().getExpression();
      boolean rewrite = false;
      // compute only if expr contains only constants, and if it's not already a constant expr
      if (expr.containsOnlyConstants() && !expr.isSimpleConstant() )
      {
         rewrite = true;   
      }
      // compute only if expr contains function call, no var, no param and 
      // if function is not volatile (ie rand)
      else if (expr.containsFunctionCall() && expr.countVariables() == 0 && !expr.containsParameters() )
      {
         rewrite = true;   
         Node expressionNode = (Node) expr.getAnalysedExpressionNode();
		   // The function looked up by this repository id is excluded. Its result must not be
		   // folded into a single constant.
		   String randName = FunctionRepository.getFunctionName(FunctionRepository.RAND);
         if ( expressionNode.containsFunctionCall(randName) )
         {
            rewrite = false;
         }
      }
      if ( rewrite )
      {
         // compute expression and replace it by its constant value
         ExpressionTree expressionTree = expr.toExpressionTree( new int[0] );
         ValueHolder vh = expressionTree.connectOutputHolders(new ValueHolder[0]);
         expressionTree.compute();
         // A null result is left unrewritten, and the rule reports no new nodes.
         if ( vh.isNull )
            return null;
         // replace by an eval with the constant expression
         PlanNode subNode = inputEval.getSubnode();
         // The new constant eval is spliced between inputEval and its former subnode. The subnode
         // must be detached before it is re-parented.
         subNode.makeOrphan();
         // create cst Expression
         int cstType = expr.getOutputType();
         Node cstNode = new Node( new Constant( cstType, vh.isNull ? null : vh.stringValue( ) ), Node.CONSTANT );
         cstNode.setResultType( cstType );
         Expression cstExpression = aPlanNode.getPlanTree().createExpression( cstNode );
         EvaluationNode outputEval = aPlanNode.getPlanTree().createArtificialEvaluationNode( cstExpression );
         outputEval.setSubnode( subNode );
         inputEval.setSubnode( outputEval );
         // register equivalency between variables
         outputEval.getPlanTree().addEquivalency( inputEval.getVariable(), outputEval.getVariable() );
         return new PlanNode[]{outputEval};
      }
      return null;
   }

   /* (non-Javadoc)
    * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#doesFilter(com.torvevia.datafederator.server.engine.optimizer.PlanNode)
    */
   @Override
   public InferenceCookie doesFilter( PlanNode aPlanNode ) throws LeSelectException
   {
      // Only evaluation nodes are offered to activate, which makes its cast valid.
      if (aPlanNode instanceof EvaluationNode)
      {
         return new DefaultInferenceRuleCookie();
      }
      else
         return null;
   }

   /* (non-Javadoc)
    * @see com.torvevia.datafederator.server.engine.optimizer.rules.InferencePlanRule#getName()
    */
   @Override
   public String getName()
   {
      return "ComputeConstantExpression"; //$NON-NLS-1$
   }

}
