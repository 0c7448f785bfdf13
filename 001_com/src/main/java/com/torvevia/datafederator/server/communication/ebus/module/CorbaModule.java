/*
 * Runs a CORBA server endpoint alongside a plain TCP socket that hands the server object's
 * stringified reference (IOR) to any client that connects. initialize binds the IOR socket on the
 * configured port, lets the subclass fill the ORB properties and arguments, and sets up the ORB
 * and the root POA manager. run must follow initialize, since it uses the ORB, manager and socket
 * that initialize creates. run starts a separate IOR-serving thread and then blocks in the ORB
 * loop until stop, called from another thread, sets shuttingDown, wakes the socket with a local
 * connection and shuts the ORB down.
 */
package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.Profiler;
import com.torvevia.datafederator.server.api.LSDriver;
import com.torvevia.datafederator.server.communicationinterface.module.CommFatalError;
import com.torvevia.datafederator.server.communicationinterface.module.CommModule;
import com.torvevia.datafederator.server.communicationinterface.module.CommModuleException;
import com.torvevia.datafederator.server.communicationinterface.module.ModuleListener;
import com.torvevia.datafederator.server.legacycore.DefaultLocaleHelper;
import com.torvevia.datafederator.server.util.Constants;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import com.sap.tracelog.TraceLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * Corba module generic implementation.
 */
public abstract class CorbaModule implements CommModule {
  
  /** Parameter name constant for the port number of the IOR socket */
  private static final String P_COMM_JDBC_PORT = "comm.jdbc.port";

  /**
   * Set by initialize and used by both run and stop.
   */
  private ORB orb;
  private POAManager manager;
  private ModuleListener moduleListener;
  private LeSelectServerImpl lsServer;
  private ServerSocket iorSocket;
  private int iorPort;
  private Thread mainThread;
  /**
   * Set once, by stop. The IOR thread checks it after each accept, and run checks it after orb.run
   * returns, to tell a requested shutdown from an ORB that ended on its own.
   */
  private boolean shuttingDown = false;

  /**
   * Passed to orb.shutdown, so stop does not wait for requests still being processed before it
   * returns.
   */
  private static final boolean WAIT_FOR_ORB_CLEAN_END = false;

  /** If needed, subclass must fill this Properties to be used in calls to ORB.init. */
  protected abstract String[] specificInitialize(Properties orbProps) throws CommModuleException;


  /**
   * @see com.torvevia.datafederator.server.communicationinterface.module.CommModule#initialize(LSDriver, ModuleListener)
   */
  @Override
  public boolean initialize(LSDriver dfDriver, ModuleListener moduleListener) throws CommModuleException {
    TraceLog.S("Initializing");
    Profiler profiler = Profiler.startProfiling(this.getClass());

    this.moduleListener = moduleListener;
    // The port comes from install parameters. The socket is bound here rather than in run, so a
    // port already in use fails initialization with FAIL_CREATE_PORT.
    this.iorPort = EBUSModuleInstallParameters.getInstance().getInt(P_COMM_JDBC_PORT);
    TraceLog.S("Creating iorSocket on port: " + this.iorPort);

    try {
      this.iorSocket = new ServerSocket(this.iorPort);
    } catch (IOException ioe) {
      throw new CommModuleException(
        EBUSModuleExceptionHelper.getLocalizedMessage("FAIL_CREATE_PORT", DefaultLocaleHelper.getDefaultLocale(),
            new String[] { ioe.getLocalizedMessage() }), ioe);
    }

    Properties orbProps = new Properties();
    // Subclass hook: it fills orbProps and returns the argument array passed to ORB.init.
    String[] args = specificInitialize(orbProps);
    TraceLog.S("ORB props: " + orbProps);
    try {
      // Initialise the ORB and initialize the POA manager
      System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true"); // else the glassfish ORB's gmbal fails on Java 17
      this.orb = ORB.init(args, orbProps);
      // Resolving RootPOA and keeping its manager lets run activate request processing later. Any
      // failure here, including the narrow, is wrapped as POA_INITIALISATION_ERROR.
      POA rootPOA = POAHelper.narrow(this.orb.resolve_initial_references("RootPOA"));
      this.manager = rootPOA.the_POAManager();
    } catch (Exception ex) {
      throw new CommModuleException(EBUSModuleExceptionHelper.getLocalizedMessage("POA_INITIALISATION_ERROR",
          DefaultLocaleHelper.getDefaultLocale(),
          new Object[] { ex.getLocalizedMessage() }), ex);
    }

    Profiler.showTime(profiler, "ORB initialisation time: ");
    return true;
  }

  /**
   * @see com.torvevia.datafederator.server.communicationinterface.module.CommModule#run()
   */
  @Override
  public void run() {

    TraceLog.L("Running");

    this.mainThread = Thread.currentThread();

    // dedicated thread to serve IOR queries
    this.lsServer = new LeSelectServerImpl();
    // Activates the servant with this ORB, so the later no-argument _this() call in the IOR thread
    // yields its object reference.
    this.lsServer._this(this.orb);

    Thread iorServer = new Thread() {
      @Override
      public void run() {
        // The IOR is computed once. Each accepted client gets it as a single line, and the
        // connection is then closed.
        String ior = orb.object_to_string(lsServer._this());
        while (!shuttingDown) {
          Socket socket = null;
          try {
            socket = iorSocket.accept();
            // A connection made by stop only serves to unblock accept; with the flag set, the loop
            // exits without sending anything.
            if (shuttingDown) {
              break;
            }
            PrintWriter toClient = null;
            try {
              // Sets a 30-second (30000 ms) timeout on the client socket.
              socket.setSoTimeout(30000);
              toClient = new PrintWriter(new BufferedOutputStream(socket.getOutputStream()));
              toClient.println(ior);
            } catch (IOException e) {
              TraceLog.Warning(e, "Send IOR to client error:");
            } finally {
              if (toClient != null) {
                toClient.close();
              }
            }

          } catch (IOException e) {
            TraceLog.Warning(e, "Client connection error:");
          } finally {
            if (socket != null) {
              try {
                socket.close();
              } catch (IOException e) {
                TraceLog.Warning(e, "IOR socket close for client connection error.");
              }
            }
          }
        }
        TraceLog.L("IOR server shutdown done.");
      }
    };

    iorServer.setName("IOR-Server-" + iorServer.getName());
    iorServer.start();

    // Setup of the ORB from this thread
    try {
      // Requests to the servant are not processed until the POA manager is active, so this must
      // happen before orb.run.
      this.manager.activate();
    } catch (AdapterInactive ex) {
      throw new CommFatalError(EBUSModuleExceptionHelper.getLocalizedMessage("POA_ACTIVATION_ERROR",
          DefaultLocaleHelper.getDefaultLocale(),
          new Object[] { ex.getLocalizedMessage() }), ex);
    }
    // Blocks this thread until orb.shutdown is called, normally by stop.
    this.orb.run();
    TraceLog.L("ORB server shutdown done.");
    // If orb.run returns while shuttingDown is false, the ORB ended on its own, and this is
    // reported as INTERNAL_ORB_ERROR.
    if (!shuttingDown) {
      throw new CommFatalError(EBUSModuleExceptionHelper.getLocalizedMessage("INTERNAL_ORB_ERROR",
          DefaultLocaleHelper.getDefaultLocale(),
          Constants.VOID_ARGUMENTS));
    }

    // Waiting for the IOR thread keeps run from finishing while it still serves clients. An
    // interrupt only restarts the join.
    while (true) {
      try {
        TraceLog.S("joining ior server");
        iorServer.join();
        TraceLog.S("joined ior server");
        break;
      } catch (InterruptedException ee) {
        //if interrupted, retry the join
        continue;
      }
    }
    try {
      // The socket is closed only after the join, because the IOR thread uses it for accept until
      // stop's local connection arrives.
      iorSocket.close();
    } catch (IOException ignore) {
    }

    TraceLog.L("Finishing");
  }

  /**
   * @see com.torvevia.datafederator.server.communicationinterface.module.CommModule#stop()
   */
  @Override
  public void stop() {
    // A second call only warns, so the ORB is shut down once.
    if (this.shuttingDown) {
      TraceLog.Warning("Shutdown already initialised.");
      return;
    }
    this.shuttingDown = true;
    TraceLog.L("Stopping");
    try {
      // Connecting to our own IOR port wakes the blocked accept, so the IOR thread sees
      // shuttingDown and ends.
      Socket s = new Socket("localhost", this.iorPort);
      s.close();
    } catch (IOException e) {
      //ignore, it is shutdown
    }
    TraceLog.S("IOR socket contacted with shuttingDown set");
    // lsServer is set only once run has started, so a stop before run skips closing it.
    if (this.lsServer != null) {
      this.lsServer.close();
    }
    TraceLog.L("LeSelect bridge shutdown done.");
    try {
      // Any failure while shutting the ORB down is rethrown as CommFatalError with FAIL_CLOSE_ORB.
      orb.shutdown(WAIT_FOR_ORB_CLEAN_END);
      TraceLog.L("ORB shutdown done.");
    } catch (Throwable ex) {
      throw new CommFatalError(EBUSModuleExceptionHelper.getLocalizedMessage("FAIL_CLOSE_ORB",
          DefaultLocaleHelper.getDefaultLocale(),
          Constants.VOID_ARGUMENTS), ex);
    }
    TraceLog.L("Corba module shutdown done.");
    return;
  }
}
