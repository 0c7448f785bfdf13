/*
 * Carries explain data for a star semi-join node: one SemiJoinInfo per semi-join, in semi-join
 * list order, plus that node's semi-join strategies. The whole object is tagged as the UI explain
 * annotation type.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.ui;

import com.torvevia.datafederator.server.engine.common.SemiJoinStrategy;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

import java.util.ArrayList;
import java.util.List;

public class UIExplainInfo implements CQGAnnotation {

   private List<SemiJoinInfo> semijoinInfo;

   private List<SemiJoinStrategy> strategyList;

   public CQGAnnotationType getType() {
      return CQGAnnotationType.UI_EXPLAIN_INFO;
   }

   public void setSemijoinInfo(List<SemiJoinInfo> semijoinInfo) {
      this.semijoinInfo = semijoinInfo;
   }

   public List<SemiJoinInfo> getSemijoinInfo() {
      return semijoinInfo;
   }

   public String toXMLString() {
      return "<ui></ui>";
   }

   public List<SemiJoinStrategy> getSemiJoinStrategyList() {
      return strategyList;
   }

   /**
    * Copies the array into a fresh list in the same order and replaces any earlier list; a null
    * array throws NullPointerException in the loop.
    */
   public void setSemiJoinStrategyList(SemiJoinStrategy[] strategies) {
      strategyList = new ArrayList<SemiJoinStrategy>();
      for (SemiJoinStrategy strategy : strategies) {
         strategyList.add(strategy);
      }
   }

}
