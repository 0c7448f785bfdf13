/*
 * Callback that receives a cacheable and a reason code, such as REMOVED.
 */
package com.torvevia.datafederator.server.legacycore;

public interface CacheObserver {

   public static final int REMOVED = 1;

   public void update(Cacheable cacheable, int reason);

}
