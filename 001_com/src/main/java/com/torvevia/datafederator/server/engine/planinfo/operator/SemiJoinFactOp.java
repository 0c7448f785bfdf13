/*
 * Holds the display data for the fact side of a semijoin, all gathered in the constructor from the
 * node's UI explain annotation and statistics. Strategies become strings, each SemiJoinInfo is
 * wrapped for display, and cardinalities come from this node and its parent; a reduction factor is
 * then derived from them. Without the explain annotation both lists stay null and the three
 * numbers keep their -1 defaults.
 */
package com.torvevia.datafederator.server.engine.planinfo.operator;

import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.optimizer.annotations.statistics.StatisticsAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.ui.SemiJoinInfo;
import com.torvevia.datafederator.server.engine.optimizer.annotations.ui.UIExplainInfo;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.display.UISemiJoinInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class SemiJoinFactOp extends AbstractOp {

  private List<UISemiJoinInfo> semiJoinInfoList;

  private List<String> semiJoinStrategyList;

  /**
   * -1 means not computed; the value stays -1 when the semijoin cardinality is zero or unknown.
   */
  private long reductionFactor = -1;

  private long factCardinality = -1;
  
  private long semijoinCardinality = -1;

  /**
   * Constructor
   * @param plan The annotated plan.
   * @param node CQG Node.
   */
  public SemiJoinFactOp(AnnotatedPlan plan, CQGNode node) {
      super(plan, node);

      UIExplainInfo info = (UIExplainInfo) node.getAnnotation(CQGAnnotationType.UI_EXPLAIN_INFO);
      if (info != null) {
          // Each strategy is stored as its toString text, in the annotation's order.
          semiJoinStrategyList = new ArrayList<String>(info.getSemiJoinStrategyList().size());
          for(SemiJoinStrategy strategy : info.getSemiJoinStrategyList()) {
              semiJoinStrategyList.add(strategy.toString());
          }

          info.getSemiJoinStrategyList();

          semiJoinInfoList = new ArrayList<UISemiJoinInfo>();
          for(SemiJoinInfo sj : info.getSemijoinInfo()) {
              UISemiJoinInfo sjinfo = new UISemiJoinInfo(plan, sj);
              semiJoinInfoList.add(sjinfo);
          }

          StatisticsAnnotation factStat = (StatisticsAnnotation) node
                  .getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
          // The fact cardinality stays -1 when the statistics report none.
          if ((factStat.isCardinalityAvailable())) {
              factCardinality = factStat.getCardinality().longValue();
          }

          // The semijoin's own cardinality is read from the parent node, so this node must sit
          // directly under the semijoin.
          StatisticsAnnotation semiJoinStat = (StatisticsAnnotation) node.getParentNode().getAnnotation(
                  CQGAnnotationType.STATISTICS_ANNOTATION);
          if ((semiJoinStat.isCardinalityAvailable())) {
              semijoinCardinality = semiJoinStat.getCardinality().longValue();
          }

          // Skipping a zero divisor avoids an ArithmeticException. The division is integer
          // division, so a fact cardinality of 1000 over a semijoin cardinality of 40 gives 25,
          // and 1000 over 300 gives 3.
          if (semijoinCardinality != 0 && semiJoinStat.isCardinalityAvailable()) {
              reductionFactor = factCardinality / semijoinCardinality;
          }
      }
  }

  /**
   * @param semiJoinInfoList the semiJoinInfoList to set
   */
  public void setSemiJoinInfoList(List<UISemiJoinInfo> semiJoinInfoList) {
      this.semiJoinInfoList = semiJoinInfoList;
  }

  /**
   * @return the semiJoinInfoList
   */
  public List<UISemiJoinInfo> getSemiJoinInfoList() {
      return semiJoinInfoList;
  }

  /**
   * @param semiJoinStrategyList the semiJoinStrategyList to set
   */
  public void setSemiJoinStrategyList(List<String> semiJoinStrategyList) {
      this.semiJoinStrategyList = semiJoinStrategyList;
  }

  /**
   * @return the semiJoinStrategyList
   */
  public List<String> getSemiJoinStrategyList() {
      return semiJoinStrategyList;
  }

  public String getSemiJoinStrategies() {
      // Joins the strategies with ", " in list order, so [A, B] gives "A, B" and an empty list
      // gives "".
      String result = "";
      for (int i = 0; i < semiJoinStrategyList.size(); i++) {
          if (i != 0) {
              result += ", ";
          }
          result += semiJoinStrategyList.get(i);
      }
      return result;
  }

  /**
   * @return the reductionFactor
   */
  public long getReductionFactor() {
      return reductionFactor;
  }

  public long getFactCardinality() {
      return factCardinality;
  }

  public long getSemiJoinCardinality() {
      return semijoinCardinality;
  }
}
