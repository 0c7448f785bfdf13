/*
 * Simplifies an analysed query by rewriting its operations tree in up to three passes: predicate
 * rewriting, then view substitution, then condition simplification. The same query object is
 * changed and returned, and views are substituted only when the tree is not parameterized.
 */
package com.torvevia.datafederator.server.engine.semantic;

import com.torvevia.datafederator.server.engine.AnalysedSQLQuery;
import com.torvevia.datafederator.server.engine.AnalyserException;
import com.torvevia.datafederator.server.engine.analyser.AnalyserCookie;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.sap.tracelog.TraceLog;

public class QuerySimplifier {

  private PredicateRewriter predicateRewriter = new PredicateRewriter();

  private ConditionSimplification conditionSimplification = new ConditionSimplification();

  public AnalysedSQLQuery simplify(AnalysedSQLQuery query, QueryContext queryContext, AnalyserCookie cookie) throws AnalyserException {

    if (TraceLog.S.wouldTrace()) {
      TraceLog.S("query before simplification: \n" + query);
    }

    // rewrite predicates
    query.setOperationsTree(predicateRewriter.rewriteNode(query.getOperationsTree()));

    // Parameterized trees skip view substitution and its trace, but still go through condition
    // simplification.
    if (!query.getOperationsTree().getMetaData().isParameterized()) {

      // The view rewriter is built from the current tree, so it must be created after predicate
      // rewriting has replaced that tree.
      ViewRewriter viewR = new ViewRewriter(query.getOperationsTree(), queryContext, cookie);
      // rewrite views

      query.setOperationsTree(viewR.rewriteNode());

      if (TraceLog.S.wouldTrace()) {
        TraceLog.S("query after simplification: \n" + query);
      }
    }
    // rewrite some condition:
    conditionSimplification.rewriteNode(query.getOperationsTree());
    return query;
  }

}
