package com.torvevia.datafederator.server.engine.optimizer;

import java.util.List;
import java.util.Vector;

/***
 *
 * Interface for Distinct Node used in Plan Tree
 */

public interface DistinctNode
    extends PipeNode
{
   /**
    * The variables this node reads.
    */
   public List getUsedVariables();

  /**
   * get the list of variables used to distinct tuples
   *
   * @return Return a Vector of the key variables
   */
  public Vector getKeys();

  /**
   * Set the list of variables used to distinct tuples
   *
   * @param keys Vector of the key variables
   */
  public void setKeys( Vector keys );
}
