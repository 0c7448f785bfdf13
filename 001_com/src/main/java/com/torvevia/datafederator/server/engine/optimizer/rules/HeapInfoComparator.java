/*
 * Orders HeapInfo entries by ascending priority. When two distinct entries have equal priorities,
 * the first compares as -1, so no two distinct entries ever compare as 0.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import java.util.Comparator;

class HeapInfoComparator
implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    if (o1 == o2) {
      return 0;
    }
    HeapInfo h1 = (HeapInfo)o1;
    HeapInfo h2 = (HeapInfo)o2;
    if (h1.getPriority() <= h2.getPriority()) {
      return -1;
    }
    return 1;
  }
}
