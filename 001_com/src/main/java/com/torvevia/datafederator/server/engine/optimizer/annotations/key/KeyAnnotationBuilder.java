/*
 * Produces key annotations by running the generic bottom-up annotation builder with a new
 * KeyComputer as its computing step.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationBuilder;
import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;

public class KeyAnnotationBuilder extends BottomUpAnnotationBuilder <KeyAnnotation>
{
  public KeyAnnotationBuilder()
  {
    super(new KeyComputer());
  }
}
