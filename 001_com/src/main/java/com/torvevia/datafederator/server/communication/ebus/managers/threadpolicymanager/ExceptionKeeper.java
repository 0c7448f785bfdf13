package com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager;

import java.sql.SQLException;

/**
 * Keep an exception without throwing it
 */
interface ExceptionKeeper {
   /**
    * Lets a worker keep a failure for the caller to pick up later instead of throwing it on the
    * worker thread.
    */
   void setException(SQLException e);

   SQLException getException();
}
