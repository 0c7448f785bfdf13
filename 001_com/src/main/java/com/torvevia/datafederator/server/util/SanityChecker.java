/*
 * Checks for leaked data-chunk memory. init records the memory that DataChunkMemoryManager reports
 * as available, and doShutdownSanityCheck compares the current figure against it and logs an error
 * on any mismatch. init must run first, because otherwise the baseline is 0.
 */
package com.torvevia.datafederator.server.util;

import com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager.DataChunkMemoryManager;
import com.sap.tracelog.TraceLog;

/**
 * SanityChecker.
 */
public class SanityChecker {

  // Various environment infos
  private static SanityChecker stEnv;

  // Init values
  private long dataChunksMem;

  /**
   * Returns the shared instance, creating it on first call.
   */
  public static synchronized SanityChecker getInstance() {
    // Because the method is synchronized, concurrent first calls cannot create two instances.
    if (stEnv == null)
      stEnv = new SanityChecker();
    return stEnv;
  }

  /**
   * Inits environment
   * 
   */
  public void init() {
    this.dataChunksMem = DataChunkMemoryManager.getInstance().getAvailableMemory();
  };
  

  /**
   * Do Shutdown SanityCheck.
   * 
   */
  public void doShutdownSanityCheck() {
    long dataChunksMemAtShutdown = DataChunkMemoryManager.getInstance().getAvailableMemory();
    if (dataChunksMemAtShutdown != this.dataChunksMem) {
      // A positive difference means memory was not returned. For example, an initial 1000 and 800
      // at shutdown logs a difference of 200.
      TraceLog.Error("Data chunks Memory management failure. Initial available mem:"
          + this.dataChunksMem + ". After shutdown available mem:" + dataChunksMemAtShutdown
          + ". Difference is:" + (this.dataChunksMem - dataChunksMemAtShutdown));
    }
  };
  

}
