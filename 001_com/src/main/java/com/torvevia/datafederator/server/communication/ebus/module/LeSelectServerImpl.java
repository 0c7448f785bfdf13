package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.Profiler;
import com.torvevia.datafederator.common.api.LSDriverException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.CommVersionData;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectServerPOA;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBConnection;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBConnectionHelper;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBProperties;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ORBPropertiesHolder;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.VersionData;
import com.torvevia.datafederator.common.i18n.LocaleHelper;
import com.torvevia.datafederator.common.password.FakeSAPPassport;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.api.LSDriver;
import com.torvevia.datafederator.server.communication.ebus.managers.threadpolicymanager.ThreadPoolManager;
import com.torvevia.datafederator.server.communicationinterface.module.CommFatalError;
import com.torvevia.datafederator.server.communicationinterface.module.CommModuleException;
import com.torvevia.datafederator.server.core.SessionParameterName;
import com.torvevia.datafederator.server.legacycore.DefaultLocaleHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.legacycore.QSVersion;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.util.Constants;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseAdapter;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseCapable;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseExceptionKeeper;
import org.omg.PortableServer.POA;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Server Class of the LeSelect protocol (server side)
 */
public class LeSelectServerImpl
    extends LeSelectServerPOA
    implements CascadeCloseCapable
{
    /** The name of the property about asynchronous close */
    private static final String ASYNC_REMOTE_CLOSE_PARAMETER =
        "comm.jdbc.asyncRemoteClose";

    /** The rows at a time parameter transmitted from client at connexion time. */
    public static final String ROWS_AT_A_TIME_PARAMETER = "rowsAtATime";

    /** The binary chunk size parameter transmitted from client at connexion time. */
    public static final String BINARY_CHUNK_SIZE_PARAMETER = "binaryChunkSize";

    /** The timezone adjustment algorithm transmitted from client at connection */
    private static final String TIMEZONE_ADJUSTMENT_ALGORITHM_PARAMETER =
        "timezoneAdjustmentAlgorithm";

    /** Indicates if the servant has been closed or not */
    private boolean isClosed = false;

    /**
     * Close adapter used to cascade close all connections opened through this
     * server when this one finishes.
     */
    private final CascadeCloseAdapter closeAdapter =
        new CascadeCloseAdapter(this);

    /**
     * Notification of client activity; nothing to do on this server.
     */
    public final void notifyActivity ()
    {
        return;
    }

    /**
     * connects and authenticates a new client
     * 
     * @param connectionProps
     *            the pieces of information used to authenticate a client
     * @param clientProps
     *            (OUT) holder for the output parameter (the list of client
     *            properties)
     * @return the ORB Connection
     */
    public final ORBConnection getConnection (
        ORBProperties connectionProps,
        ORBPropertiesHolder clientProps)
        throws LeSelectRemoteException
    {
        Profiler profiler = Profiler.startProfiling(this.getClass());

        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("[Passport] LeSelectServerImpl.getConnection - Action of SAP Passport is "
                + FakeSAPPassport.actionOfPassport(Context.Info
                    .get()
                    .passport()));
        }

        // Initialize the Thread Pool Manager
        synchronized (this) {
            // This call creates the shared pool on first use; synchronizing on the servant keeps
            // concurrent first connections from racing through it.
            ThreadPoolManager.getInstance();
        }

        Properties p = new Properties();

        try {

            // Properties and values are parallel arrays, so differing lengths would pair names
            // with the wrong values.
            if (connectionProps.Property.length != connectionProps.Value.length) {
                throw new LSDriverException(
                    "Inconsistent Properties in call to getConnection.");
            }

            for (int i = 0; i < connectionProps.Property.length; i++) {
                p.put(connectionProps.Property[i], connectionProps.Value[i]);
            }

            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Connecting with user: " + p.getProperty("user"));
            }

            // create session context data to be given back to the client
            String s = null;
            // read the rows at a time parameter
            s = p.getProperty(ROWS_AT_A_TIME_PARAMETER);
            int dataChunkRows;
            try {
                // A missing property gives null, which parseInt rejects with
                // NumberFormatException, so the parameter is required.
                dataChunkRows = Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
                throw new CommModuleException(
                    EBUSModuleExceptionHelper.getLocalizedMessage(
                        "INTEGER_EXPECTED",
                        DefaultLocaleHelper.getDefaultLocale(),
                        new String[] {ROWS_AT_A_TIME_PARAMETER}),
                    e);
            }
            // read the binary chunk size parameter
            s = p.getProperty(BINARY_CHUNK_SIZE_PARAMETER);
            int blobChunkSize;
            try {
                blobChunkSize = Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
                throw new CommModuleException(
                    EBUSModuleExceptionHelper.getLocalizedMessage(
                        "INTEGER_EXPECTED",
                        DefaultLocaleHelper.getDefaultLocale(),
                        new String[] {BINARY_CHUNK_SIZE_PARAMETER}),
                    e);
            }

            // Asynchronous close is activated if the jdbc property is true
            // or yes. Without the jdbc property, the EBUS install parameter
            // of the same name is used.
            s = p.getProperty(ASYNC_REMOTE_CLOSE_PARAMETER);
            boolean asyncClose;
            if (s != null) {
                // Any value other than "true" or "yes", in any case, turns asynchronous close off.
                asyncClose =
                    s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
            }
            else {
                asyncClose =
                    EBUSModuleInstallParameters.getInstance().getBoolean(
                        ASYNC_REMOTE_CLOSE_PARAMETER);
            }

            // get the client JVM timezone
            s = p.getProperty("clientTimezone");
            TimeZone clientJVMTimezone;
            if (s != null) {
                clientJVMTimezone = TimeZone.getTimeZone(s);
                // A client zone with the same rules as the server's needs no adjustment, so null
                // disables rectification. An unknown ID gives GMT from TimeZone.getTimeZone.
                if (TimeZone.getDefault().hasSameRules(clientJVMTimezone)) {
                    clientJVMTimezone = null;
                }
            }
            else {
                // no client timezone sent by the JDBC driver, don't perform
                // timestamp rectification
                clientJVMTimezone = null;
            }

            // check the timezone adjustment algorithm
            s = p.getProperty(TIMEZONE_ADJUSTMENT_ALGORITHM_PARAMETER);
            int timezoneAdjustmentAlgorithm =
                ORBSessionContext.parseTimezoneAdjustmentAlgorithm(s);

            // check that the given parameters are within the allowed range
            if (dataChunkRows > Constants.DATACHUNK_MAX_ROWS) {
                dataChunkRows = Constants.DATACHUNK_MAX_ROWS;
            }
            // Clamped into 1000 to 1000000; for example 500 becomes 1000 and 2000000 becomes
            // 1000000.
            if (blobChunkSize < Constants.BLOBCHUNK_MIN_SIZE) {
                blobChunkSize = Constants.BLOBCHUNK_MIN_SIZE;
            }
            else if (blobChunkSize > Constants.BLOBCHUNK_MAX_SIZE) {
                blobChunkSize = Constants.BLOBCHUNK_MAX_SIZE;
            }

            LSConnection con =
                LSDriver.getInstance().lsConnect("jdbc:datafederator:", p);

            TraceLog.M("Opened client connection ["
                + con.toString()
                + "] to Data Federator server.");

            ORBSessionContext context =
                new ORBSessionContext(
                    dataChunkRows,
                    blobChunkSize,
                    asyncClose,
                    clientJVMTimezone,
                    timezoneAdjustmentAlgorithm);
            ORBConnectionImpl connection =
                new ORBConnectionImpl(con, this.closeAdapter, context);

            // Attaches the servant to this ORB before it is registered with the close adapter.
            connection._this(_orb());
            ORBConnection orbCon;

            try {
                // Registration puts the connection into this server's cascade close, so closing
                // the server closes it too.
                this.closeAdapter.put(connection);
                // servant_to_reference, not _this(): inside a request this ORB's _this() gives the invoked servant's reference.
                orbCon = ORBConnectionHelper.narrow(_default_POA().servant_to_reference(connection));
            }
            catch (RuntimeException e) {
                // propagate runtime exceptions
                throw e;
            }
            catch (LeSelectRemoteException e) {
                // propagate remote exceptions
                throw e;
            }
            catch (Exception e) {
                // wrap checked exceptions
                throw (RuntimeException) new RuntimeException().initCause(e);
            }

            Profiler.showTime(profiler, "Connection initialisation time: ");

            // set the client parameters
            {
                ConnectionContext conContext = con.getConnectionContext();

                // count properties
                int countProps = 3;
                Locale locale = conContext.getLocale();
                if (locale != null) {
                    countProps++;
                }
                String catalog = conContext.getCatalog();
                if (catalog != null) {
                    countProps++;
                }
                String schema = conContext.getSchema();
                if (schema != null) {
                    countProps++;
                }
                // This extra slot is for serverMaxDecimalPrecision; the count must match the
                // number of entries written below, or an index will be out of range or left null.
                countProps++;

                // fill out client props
                clientProps.value =
                    new ORBProperties(
                        new String[countProps],
                        new String[countProps]);
                // The counter is reused as the write index from here on.
                countProps = 0;
                clientProps.value.Property[countProps] = ROWS_AT_A_TIME_PARAMETER;
                clientProps.value.Value[countProps] =
                    String.valueOf(dataChunkRows);

                countProps++;
                clientProps.value.Property[countProps] = BINARY_CHUNK_SIZE_PARAMETER;
                clientProps.value.Value[countProps] =
                    String.valueOf(blobChunkSize);

                countProps++;
                clientProps.value.Property[countProps] = ASYNC_REMOTE_CLOSE_PARAMETER;
                clientProps.value.Value[countProps] =
                    String.valueOf(asyncClose);

                countProps++;
                if (locale != null) {
                    clientProps.value.Property[countProps] = SessionParameterName.LOCALE
                        .toString()
                        .toLowerCase(Locale.ENGLISH);
                    clientProps.value.Value[countProps] =
                        LocaleHelper.getLocaleCode(locale);
                    countProps++;
                }

                if (catalog != null) {
                    clientProps.value.Property[countProps] = SessionParameterName.CATALOG
                        .toString()
                        .toLowerCase(Locale.ENGLISH);
                    clientProps.value.Value[countProps] = catalog;
                    countProps++;
                }

                if (schema != null) {
                    clientProps.value.Property[countProps] = SessionParameterName.SCHEMA
                        .toString()
                        .toLowerCase(Locale.ENGLISH);
                    clientProps.value.Value[countProps] = schema;
                    countProps++;
                }

                // now add the Properties from the server side

                SystemParameters sysParamObj;
                String serverMaxDecimalPrecision;
                try {
                    sysParamObj = SystemParameters.getInstance();
                    serverMaxDecimalPrecision =
                        sysParamObj.getString("MAX_DECIMAL_PRECISION");
                }
                catch (LeSelectException trcex) {
                    // A failure to read system parameters is treated as fatal and leaves this
                    // method as an Error, which is logged and rethrown below.
                    throw new LeSelectFatalError(trcex.getMessage());
                }

                clientProps.value.Property[countProps] = "serverMaxDecimalPrecision";
                clientProps.value.Value[countProps] =
                    serverMaxDecimalPrecision;
                countProps++;
            }

            return orbCon;
        }
        catch (LSDriverException e) {
            // LSDriverException is converted through the SQLException overload, so its whole next
            // chain is sent to the client.
            throw ExceptionConverter.convert(e);
        }
        catch (CommModuleException e) {
            throw ExceptionConverter.convert(e);
        }
        catch (RuntimeException e) {
            // We print the stack trace, since this is an unpredicted scenario
            TraceLog.Error(
                e,
                "Server error! Please report this logging entry.\n Trace: get connection error at ");
            // Runtime exceptions and errors are logged here and rethrown unchanged, without
            // conversion.
            throw e;
        }
        catch (Error e) {
            // We print the stack trace, since this is an unpredicted scenario
            TraceLog.Error(
                e,
                "Server error! Please report this logging entry.\n Trace: get connection error at ");
            throw e;
        }
    }

    /**
     * Gets the version of QES
     * 
     * @return the QES version data
     */
    public final VersionData getVersion () throws LeSelectRemoteException
    {
        return new VersionData(
            QSVersion.getInstance().getFullComponentName(true),
            QSVersion.getInstance().getDatabaseMajorVersion(),
            QSVersion.getInstance().getDatabaseMinorVersion());
    }

    /**
     * Returns the Communication protocol version numbers of both the client and
     * server sides
     * 
     * @return a {@link com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.CommVersionData}
     * result
     */
    public final CommVersionData getCommVersion ()
        throws LeSelectRemoteException
    {
        return new CommVersionData(
            CommunicationCompatibility.getCommModuleVersion(),
            CommunicationCompatibility.getMinSiteCommVersion());
    }

    /**
     * Closes this Servant, by calling {@link #cascadeClose()} and by
     * deactivating the object from the underlying POA.
     */
    public final void close ()
    {
        try {
            // first, close every connection related to this servant server.
            cascadeClose();

            // then deactivate this servant and clean up the POA.
            POA poa = _default_POA();
            byte[] id = null;
            try {
                // Any POA failure is wrapped in CommFatalError, which the outer handler logs and
                // rethrows.
                id = poa.servant_to_id(this);
            }
            catch (Exception ex) {
                throw new CommFatalError(
                    EBUSModuleExceptionHelper.getLocalizedMessage(
                        "EXCEPTION",
                        DefaultLocaleHelper.getDefaultLocale(),
                        new String[] {"servant_to_id"}),
                    ex);
            }

            try {
                poa.deactivate_object(id);
            }
            catch (Exception ex) {
                throw new CommFatalError(
                    EBUSModuleExceptionHelper.getLocalizedMessage(
                        "EXCEPTION",
                        DefaultLocaleHelper.getDefaultLocale(),
                        new String[] {"deactivate_object"}),
                    ex);
            }
        }
        catch (RuntimeException e) {
            // We print the stack trace, since this is an unpredicted scenario
            TraceLog.Error(
                e,
                "Server error! Please report this logging entry.\n Trace: close error at ");
            throw e;
        }
        catch (Error e) {
            // We print the stack trace, since this is an unpredicted scenario
            TraceLog.Error(
                e,
                "Server error! Please report this logging entry.\n Trace: close error at ");
            throw e;
        }
    }

    /**
     * The method to be overridden by sub-classes to cascade close connections
     * or anything to properly close a connection.
     * 
     * @see CascadeCloseCapable#cascadeClose()
     */
    //  implement CascadeCloseCapable
    protected void cascadeClose ()
    {

        String threadName = Thread.currentThread().getName();

        // The thread name is tagged during the close so log entries can be traced to it, and the
        // finally block always restores it.
        Thread.currentThread().setName(threadName + " [CascadeClose]");

        try {
            int count = this.closeAdapter.cascadeClose();
            TraceLog.S("Closed " + count + " existing connections");
        }
        catch (CascadeCloseExceptionKeeper e) {
            // dont throw anything, just log it.
            TraceLog
                .Error(e, "Error intercepted when "

                    + "closing all connections of the Corba server");
        }
        finally {
            Thread.currentThread().setName(threadName);
        }

        // The isClosed flag makes sure the thread pool shutdown runs only once, even when
        // cascadeClose is called again; connections are still closed on every call.
        synchronized (this) {
            if (this.isClosed) {
                return;
            }
            this.isClosed = true;
        }

        ThreadPoolManager.getInstance().shutdown();
    }
}
