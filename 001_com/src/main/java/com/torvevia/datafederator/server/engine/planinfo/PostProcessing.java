package com.torvevia.datafederator.server.engine.planinfo;

/**
 * Implemented by plan processors that run a post processing step.
 */
public interface PostProcessing {

  /**
   * Performs the post processing.
   */
  void process();

}
