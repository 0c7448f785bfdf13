/*
 * Creates a top-down annotation builder whose per-node work is done by a new
 * UIExplainInfoComputer.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.ui;

import com.torvevia.datafederator.server.engine.optimizer.annotations.TopDownAnnotationBuilder;

public class UIExplainInfoBuilder extends TopDownAnnotationBuilder<UIExplainInfo> {

   public UIExplainInfoBuilder() {
      super(new UIExplainInfoComputer());
   }

}
