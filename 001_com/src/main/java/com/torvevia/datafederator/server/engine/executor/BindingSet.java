/*
 * Holds BindingTuple objects in first-in, first-out order under this object's lock; add and get
 * each call notify so that one thread waiting on this monitor can re-check isEmpty or isFull.
 */
package com.torvevia.datafederator.server.engine.executor;

import java.util.ArrayList;

class BindingSet {

  private boolean isClosed = false;

  private int maxElements = 0;
  private ArrayList list = null;

  BindingSet(int size) {
    maxElements = size;
    list = new ArrayList(maxElements);
  }

  public synchronized void add(BindingTuple tuple) {
    list.add(tuple);
    notify();
  }

  public synchronized BindingTuple get() {
    // Removes the head; on an empty list ArrayList throws IndexOutOfBoundsException.
    BindingTuple bt = (BindingTuple) list.remove(0);
    notify();
    return bt;
  }

  public synchronized boolean isClosed() {
    return isClosed;
  }

  public synchronized void setClosed() {
    isClosed = true;
  }

  public synchronized boolean isEmpty() {
    return (list.size() == 0);
  }

  public synchronized void empty() {
    list.clear();
  }

  public synchronized boolean isFull() {
    return (list.size() == maxElements);
  }

  public synchronized int size() {
    return list.size();
  }

}
