package com.torvevia.datafederator.server.engine.executor;

import java.util.Comparator;

/**
 * Interface for {@link Comparator} of {@link TupleAddress}.
 */
 public interface TupleComparator extends Comparator
{

}
