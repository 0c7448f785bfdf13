package com.torvevia.datafederator.server.api;

/**
 * <code>LSStatementListener</code> defines the interface for the event notified
 * by a <code>LSStatementImpl</code> to its <code>LSConnection</code> creator.
 */
public interface LSStatementListener {

   /**
    * Notifies <code>LSConnectionImpl</code> that a <code>LSStatementImpl</code> has been closed.
    * @param LSStatementImpl <code>LSStatementImpl</code> that has been closed
    */
   public void closed(LSStatementImpl LSStatementImpl);

}
