/*
 * Row filter: accept returns whether a row of values passes the test.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.spi.wrapper.WrapperException;

public interface TupleValueComparator {

  public boolean accept(Object[] row) throws WrapperException;
}
