/*
 * Wakes one thread waiting on the given object's monitor each time a result set update is
 * reported.
 */
package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.common.api.RSObserver;

public class RSObserverImpl implements RSObserver {

   Object object = null;
   
   RSObserverImpl(Object object) {
      this.object = object;
   }
 
   public void update(LSResultSet rs) {
      synchronized (object) {
         object.notify();
      }
   }
}
