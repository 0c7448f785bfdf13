package com.torvevia.datafederator.server.core.connectionmanager;

import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.legacycore.ConnectionObserver;
import com.torvevia.datafederator.server.legacycore.CoreInstallParameters;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.wrappermanager.DefaultUIDGeneratorService;
import com.torvevia.datafederator.spi.wrapper.service.UIDGenerator;
import com.torvevia.datafederator.spi.wrapper.service.UIDGeneratorService;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is in charge to check how many connections exist on a LeSelect core  for each user. 
 */
public class ConnectionManager {

  /**
   * The property name to use in configuration file to set the
   * maximum number of connections.
  */
  private static final String MAX_CONNECTIONS =
      "com.torvevia.datafederator.core.max_connections";

  /**
   * Hash map storing connections.
   */
  private Map connections = new HashMap();  // <String, List<LSConnection>>
    
  /**
   * List storing the observers.
   */
  private List connectionObservers = new ArrayList();  // List<ConnectionObserver>

  /**
   * Storing the number of active connections
   */
  private int connectionsCount = 0;

  /**
   * The number of maximum connections supported.
   */
  private int maxConnections = CoreInstallParameters.getInstance()
                                                    .getInt(MAX_CONNECTIONS);

  /**
   * The ConnectionManager instance.
   */
  private static ConnectionManager theInstance;

  /**
   * Interface for retrieving and returning unique connection identifiers.
   * This feature is provided by a "customizable" service.
   */
  private UIDGenerator uidGenerator;

  

  /**
   * Only returns an instance made earlier by createInstance(); it never creates one, and after
   * shutdown() it fails again until createInstance() is called.
   */
  public static ConnectionManager getInstance() throws LeSelectFatalError {
    if ( theInstance == null) {
      throw new LeSelectFatalError ( "ConnectionManager not instantiated");
    }
    return theInstance;
  }

  /**
   * Synchronized so two concurrent first calls cannot both see a null instance and build two
   * managers.
   */
  public static synchronized ConnectionManager createInstance()
      throws LeSelectException {
    if ( theInstance != null) {
      throw new LeSelectInternalException ( "ConnectionManager singleton"
                                          + " already instantiated");
    }
    theInstance = new ConnectionManager();
    return theInstance;
  }

  private ConnectionManager() throws LeSelectException {
    // Get the service to retrieve a UIDGenerator
    UIDGeneratorService uidService = new DefaultUIDGeneratorService();
    // The UID generator is sized from maxConnections, so ids come from a pool bounded by the same
    // limit that addConnection enforces.
    uidGenerator = uidService.getGenerator(maxConnections);

    if ( TraceLog.S.wouldTrace()) {
      TraceLog.S( "Maximum number of connections set to: " + maxConnections);
      // Rough size of an id bitmap with one bit per id in 64-bit longs, for example 1000
      // connections gives (1000 >> 6) + 1 = 16 longs.
      TraceLog.S( "Estimated internal size for connection identifiers: "
                  + (( maxConnections >> 6) + 1) + " (array of long values)");
    }
  }
  
  /**
   * Add a connection for a specific login name.
   * This method is synchronized.
   * @param connection the connection to manage
   * @return the new connection unique identifier
   * @throws LeSelectException if the maximum allowed connections is reached
   */
  public synchronized int addConnection( LSConnection connection)
      throws LeSelectException {
    // The equality test relies on the count never going above maxConnections, which holds because
    // each add is checked here under the lock.
    if ( connectionsCount == maxConnections) {
      throw LeSelectExceptionHelper.tooManyConnections( maxConnections);
    }
    // get a unique identifier
    int connectionID = uidGenerator.reserveID();
    // A negative id means the generator has none left, so the connection is refused before it is
    // recorded anywhere.
    if ( connectionID < 0) {
      // should not occur or this is a UIDGenerator error
      throw new LeSelectInternalException( "Failed to create new connection"
                                           + " id !");
    }

    // get the user name of the connection
    String userName = connection.getUserName();
    // retrieve the connections list related to this user name.
    LinkedList userConnections = (LinkedList) connections.get( userName);
    // Users are keyed by name, so several connections of one user share a single list that is
    // created on that user's first connection.
    if ( userConnections == null) {
      userConnections = new LinkedList(); 
      connections.put( userName, userConnections);
    }
    // add the new connection
    userConnections.add( connection);
    connectionsCount++;
    
    if ( TraceLog.S.wouldTrace()) {
      TraceLog.S( "Connection added for user '" + userName
                                       + "', returning ID: " + connectionID);
    }
    
    return connectionID;
  }
  
  /**
   * Remove a connection for a specific user name.
   * Remove the entry in the hash map if its list become empty
   * @param connection The connection to remove
   */
  public void removeConnection( LSConnection connection)
      throws LeSelectFatalError, LeSelectException {
    // Map and counter updates happen under the lock, but observers are notified after it is
    // released so a slow or reentrant observer cannot block other connection calls.
    synchronized ( this) {
      // get the user name of the connection
      String userName = connection.getUserName();
      // retrieve the connections list related to this user name.
      List userConnections = (List) connections.get( userName);
      // remove the connection instance from the used internal structures
      if ( userConnections == null) {
        throw new LeSelectFatalError( "Can not remove connection for user: "
                                      + userName);
      }
      boolean found = userConnections.remove( connection);
      if ( found == false) {
        // should never occur
        throw new LeSelectFatalError( "Can not remove connection for user"
                                      + " (not registered): " + userName);
      }
      TraceLog.S( "Connection removed for user: " + userName);
      connectionsCount--;

      // Dropping the empty list keeps isConnected() true only for users with at least one live
      // connection.
      if ( userConnections.isEmpty()) {
        // no more connections for this user
        connections.remove( userName);
        TraceLog.S( "No more connections for user: " + userName);
      }
      
      // return the connection id to the uid generator
      uidGenerator.returnID( connection.getInternalID());
    }

    // notify any observers (event 1: connection removed) without holding our lock
    notifyObservers( connection, 1);
  }

  /**
   * Check if an user is already connected.
   * @param userName the user name to check
   * @return true if the user is already connected, false otherwise
   */
  public synchronized boolean isConnected( String userName) {
    // Relies on removeConnection deleting empty lists; a key with an empty list would still report
    // the user as connected.
    return connections.get( userName) != null;
  }
  
   /**
   * Gets all the current connections.
   * @return an iterator to the connections list
   */
  public synchronized Iterator getConnections() {
    // Returns an iterator over a fresh copy, so callers can walk it without the lock while
    // connections are added or removed.
    List result = new LinkedList();
    // iterate through the connections map
    for ( Iterator entriesIt = connections.values().iterator();
          entriesIt.hasNext(); ) {
      List userConnections = ( List) entriesIt.next();
      // add all the connections of this user
      result.addAll( userConnections);
    }
    return result.iterator();
  }

  /**
   * Get the number of connections of a specific user name.
   * @param userName the user name to check
   * @return the number of connections for that user, or 0 if there is none
   */
  public synchronized int getConnectionsCount( String userName) {
    List userConnections = (List) connections.get( userName);
    return ( userConnections == null) ? 0 : userConnections.size();
  }

  /**
   * Get the total number of connections for any catalog.
   * @return the number of connections
   */
  public synchronized int getConnectionsCount() {
    return connectionsCount;
  }

  /**
   * Method used to register an observer.
   * The method is synchronized to prevent someone to add or delete an observer
   * while the {@link #notifyObservers(LSConnection, int)} method is running 
   * @param observer the observer to add
   */
  public synchronized void addObserver( ConnectionObserver observer) {
    connectionObservers.add( observer);
  }
  
  /**
   * Delete an observer from the observers list.
   * Deletes the first occurrence of this observer in the observers list.
   * @param observer the observer to remove;
   * @return true if the observer was found and removed;
   */
  public synchronized boolean deleteObserver( ConnectionObserver observer) {
    return connectionObservers.remove( observer);
  }
  
  /**
   * Notify all the observers about a specific connection.
   * @param connection the LSConnection concerned by the notification
   * @param updateType the type of notification
   * @throws LeSelectException if an observer fails to handle the notification
   */
  private void notifyObservers( LSConnection connection, int updateType)
                       throws LeSelectException {
    List theCopy;
    synchronized( this) {
      // Snapshot under the lock so observers may register or deregister during notification
      // without a concurrent modification error.
      theCopy = new ArrayList( connectionObservers);
    }
    // Iterates through each observers and notify them
    for ( Iterator it = theCopy.iterator(); it.hasNext(); )
    {
      ((ConnectionObserver) it.next()).update( connection, updateType);
    }
  }
  
  /**
   * Close all the connections still running
   */
  public synchronized void shutdown() {
    TraceLog.S( "Shutting down");
    // Check there are no more connections to close
    if ( connections.size() != 0) {
      TraceLog.Warning( "Still " + connections.size() + " opened connections");
      TraceLog.Warning( "Closing all connections");
      // Connections are copied first because lsClose() may call back into removeConnection and
      // change the map while it is being iterated.
      List connectionsList = new ArrayList(); // List<LSConnection>
      for ( Iterator it = connections.values().iterator(); it.hasNext();) {
        connectionsList.addAll( (List) it.next());
      }
      // iterates through the list and close all the connections
      for ( Iterator it = connectionsList.iterator(); it.hasNext();) {
        LSConnection lsConnection = (LSConnection) it.next();
        lsConnection.lsClose();
      }
    }
    // Clears the singleton so a later createInstance() can build a new manager.
    theInstance = null;
  }
}
