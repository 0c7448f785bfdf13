/*
 * Manages connectors, called wrappers here. Their definitions sit in a repository whose factory
 * class is loaded at startup, Wrapper instances are built through cached WrapperFactory objects,
 * and WrapperProxy objects are handed out from a ProxyCache with check-out/check-in counting.
 * Create, alter, property changes, rename, refresh and drop first update the repository or the
 * in-memory temporary store, then deprecate the cached proxy for that reference (and for create,
 * alter and property changes add and check in a fresh one), then notify every registered
 * WrapperObserver. Temporary connectors live only in two maps, keyed by reference and by owning
 * connection, and are dropped whenever ConnectionManager reports an event for their connection.
 * Cluster events deprecate cached proxies whose stored versions have moved past the proxy's, and
 * createInstance must run before getInstance.
 */
package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.api.LSConnection;
import com.torvevia.datafederator.server.clustermanager.AbstractConnectorClusterEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterEvent;
import com.torvevia.datafederator.server.clustermanager.ClusterObserver;
import com.torvevia.datafederator.server.core.WrapperConfiguration;
import com.torvevia.datafederator.server.core.WrapperProxy;
import com.torvevia.datafederator.server.core.WrapperProxyConnectionInfo;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperRepository;
import com.torvevia.datafederator.server.core.WrapperRepositoryFactory;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.core.connectionmanager.ConnectionManager;
import com.torvevia.datafederator.server.legacycore.CacheObserver;
import com.torvevia.datafederator.server.legacycore.Cacheable;
import com.torvevia.datafederator.server.legacycore.CacheableVisitor;
import com.torvevia.datafederator.server.legacycore.ConnectionObserver;
import com.torvevia.datafederator.server.legacycore.LeSelectBadXMLException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.Constants;
import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.MultipleThreadsModel;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperFactory;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyInfo;
import com.torvevia.datafederator.spi.wrapper.WrapperPropertyValueChecker;
import com.sap.tracelog.AdminLog;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class WrapperManager implements CacheObserver, ConnectionObserver, ClusterObserver {

    /**
     * Attribute names on the PARAMETERS element whose values getProtectedWrapperDefinition
     * replaces with HIDDEN_INFO before handing the definition out; attributes that are absent stay
     * absent.
     */
    private static final String PROPERTY_CONNECTSTRING = "CONNECTSTRING";

    private static final String PROPERTY_PARAMSTRING = "PARAMSTRING";

    private static final String PROPERTY_PASSWORD = "PASSWORD";

    private static final String HIDDEN_INFO = "***";

    /**
     * Install parameter naming the WrapperRepositoryFactory class that createWrapperRepository
     * loads by reflection when the singleton is built.
     */
    private static final String P_WRAPPER_PROVIDER = "core.wrapper.provider";

    /**
     * Install parameter key for the period handed to ProxyCache as GRACE_WRAPPER_PERIOD.
     */
    private static final String CONNECTOR_GRACE_PERIOD = "com.torvevia.datafederator.server.wrappermanager.connector_grace_period";

    /**
     * Collects the IDs of active and inactive cached proxies, skipping deprecated ones, for the
     * SYNCHRONIZE branch of update(ClusterEvent). The list only grows, so that branch makes a new
     * instance for each event instead of reusing one.
     */
    private class ProxyIdsVisitor implements CacheableVisitor {

        private List<String> connectorIDs = new ArrayList<String>();

        @Override
        public void visitActive(Cacheable cacheable, int referenceCount) throws LeSelectException {
            connectorIDs.add(cacheable.getID());
        }

        @Override
        public void visitDeprecated(Cacheable cacheable, int referenceCount) throws LeSelectException {
        }

        @Override
        public void visitInactive(Cacheable cacheable, long lastAccessTime) throws LeSelectException {
            connectorIDs.add(cacheable.getID());
        }

        public List<String> getConnectorIDs() {
            return connectorIDs;
        }
    }

    /**
     * Read once at class load and passed to the ProxyCache constructor; changing the install
     * parameter later has no effect on a running manager.
     */
    private static final long GRACE_WRAPPER_PERIOD = WrapperManagerInstallParameters
            .getInstance().getLong(CONNECTOR_GRACE_PERIOD);

    /**
     * One context shared by every wrapper that any factory creates through
     * createWrapper(WrapperFactory, ...).
     */
    private static final BootstrapContext BOOTSTRAPCONTEXT;

    private static final String P_WRAPPER_CONFIGURATION = "core.wrapper.configuration";

    /**
     * Maps a WRAPPERNAME attribute value to a factory class name; consulted by createWrapper when
     * WRAPPERCLASS is absent and by getWrapperInfo.
     */
    private static final Properties DEFAULT_WRAPPER_FACTORIES;

    /**
     * getMonitor compares this parameter's value case-insensitively against NEVER, ALWAYS and
     * AUTOMATIC and fails on anything else.
     */
    private static final String EXTERNAL_SYNCHRONIZATION_PARAMETER = "core.wrappers.externalSynchronization";

    private static final String NEVER = "never";

    private static final String ALWAYS = "always";

    private static final String AUTOMATIC = "automatic";

    /**
     * Persistent store for connector definitions and properties; temporary connectors are never
     * written here.
     */
    private WrapperRepository repository;

    /**
     * The only record of temporary connectors, keyed by reference; isTemporaryWrapper and
     * getTemporaryWrapperConfiguration read this map, and it must change together with
     * temporaryWrappersPerConnection.
     */
    private Map<WrapperReference, TemporaryWrapperConfiguration> temporaryWrapperConfigurations = new HashMap<WrapperReference, TemporaryWrapperConfiguration>();

    /**
     * Which connection created which temporary connectors; used to allow only the owner to see,
     * alter, refresh or drop one, and to drop all of a connection's connectors at once.
     */
    private Map<ConnectionContext, List<WrapperReference>> temporaryWrappersPerConnection = new HashMap<ConnectionContext, List<WrapperReference>>();

    /**
     * One factory instance per class name, created on first use by getWrapperFactory and reused
     * for every later wrapper of that class.
     */
    private Map<String, WrapperFactory> factories;

    private Set<WrapperObserver> wrapperObservers;

    /**
     * Holds one proxy per connector reference; callers of checkOut or getWrapperProxy must give
     * each proxy back through checkIn or releaseWrapperProxy so reference counts balance.
     */
    private ProxyCache proxiesCache;

    /**
     * Shared visitor instances; getProxiesInfo, getState and getWrapperProxyConnectionsInfo run
     * them only while holding this object's lock.
     */
    private ProxyVisitor proxyVisitor = new ProxyVisitor();

    private ProxyConnectionsVisitor proxyConnectionsVisitor = new ProxyConnectionsVisitor();

    /**
     * Set by createInstance and cleared by shutdown; getInstance fails while it is null.
     */
    private static WrapperManager theInstance;

    static {
        // Runs at class load. Every failure here ends in LeSelectFatalError, which is unchecked,
        // so class initialization fails and no WrapperManager can be created in this class loader.
        try {

            BOOTSTRAPCONTEXT = new BootstrapContextImpl();

        } catch (LeSelectException e) {
            throw new LeSelectFatalError("Cannot create bootstrap context", e);
        }

        DEFAULT_WRAPPER_FACTORIES = new Properties();

        String wrapperFactoriesConfiguration = WrapperManagerInstallParameters.getInstance()
                .getString(P_WRAPPER_CONFIGURATION);

        // The resource name is resolved through Class.getResourceAsStream, so a name without a
        // leading slash is looked up relative to this class's package; a missing resource yields
        // null and is treated as fatal below.
        InputStream wrapperFactoriesStream = WrapperManager.class
                .getResourceAsStream(wrapperFactoriesConfiguration);

        if (wrapperFactoriesStream == null) {

            String message = "Wrapper configuration resource " + wrapperFactoriesConfiguration
                    + " not found. " + "Contact the support.";

            AdminLog.Error(message);

            throw new LeSelectFatalError(message);
        }

        try {

            DEFAULT_WRAPPER_FACTORIES.load(wrapperFactoriesStream);

        } catch (IOException e) {

            String message = "Wrapper configuration resource " + wrapperFactoriesConfiguration
                    + " could not be loaded: " + e;

            AdminLog.Error(e, message + ". " + "Contact the support.");

            throw new LeSelectFatalError(message, e);
        }

    }

    /**
     * Order matters: the repository is built first, the cache gets this manager as its
     * CacheObserver, and only then does the manager register with ConnectionManager so connection
     * events can trigger removeTemporaryWrappers.
     */
    private WrapperManager() throws LeSelectException {
        repository = createWrapperRepository();
        factories = new HashMap<String, WrapperFactory>();
        wrapperObservers = new HashSet<WrapperObserver>();
        proxiesCache = new ProxyCache("proxiesCache", GRACE_WRAPPER_PERIOD, this);
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        connectionManager.addObserver(this);
    }

    /**
     * Not synchronized: it only reads the field, and throws when createInstance was never called
     * or shutdown has since cleared the instance.
     */
    public static WrapperManager getInstance() throws LeSelectException {
        if (theInstance == null)
            throw new LeSelectInternalException("WrapperManager not instantiated");
        return theInstance;
    }

    public Map<WrapperReference, WrapperConfiguration> getWrapperReferenceConfigurationMap(List<WrapperReference> wrList)
            throws LeSelectException {
        return repository.getWrapperReferenceConfigurationMap(wrList);
    }

    /**
     * Synchronized on the class, so two racing callers cannot both build an instance; a second
     * call fails until shutdown resets theInstance.
     */
    public static synchronized WrapperManager createInstance() throws LeSelectException {
        if (theInstance != null)
            throw new LeSelectInternalException("WrapperManager singleton already instantiated");
        theInstance = new WrapperManager();
        return theInstance;
    }

    /**
     * Shuts down the proxy cache before the repository and then clears the singleton, after which
     * createInstance may be called again.
     */
    public synchronized void shutdown() {
        TraceLog.S("Shutting down");
        proxiesCache.shutdown();
        repository.shutdown();
        theInstance = null;
        TraceLog.S("Shutdown ok");
    }

    /**
     * The session keeps this manager, the reference and the connection; no proxy is checked out
     * here.
     */
    public synchronized WrapperSession getWrapperSession(WrapperReference wr,
            ConnectionContext connectionContext) throws LeSelectException {
        return new WrapperSessionImpl(this, wr, connectionContext);
    }

    public synchronized Iterator<WrapperReference> getWrapperReferences() throws LeSelectException {
        return repository.getWrapperReferences();
    }

    /**
     * Checks the cache first; a cached proxy proves existence but checkOut raises its reference
     * count, so it is checked straight back in. Otherwise a null modification time from the
     * repository means nothing is stored, and the temporary map decides, regardless of which
     * connection owns the entry.
     */
    public synchronized boolean exists(WrapperReference wr) throws LeSelectException {
        WrapperProxy wp = (WrapperProxy) proxiesCache.checkOut(wr);
        if (wp == null) {
            Long wrapperModificationTime = repository.getWrapperModificationTime(wr);
            if (wrapperModificationTime == null)
                return isTemporaryWrapper(wr);
            return true;
        }
        proxiesCache.checkIn(wp);
        return true;
    }

    public synchronized WrapperReference getWrapperReference(String wrapperID)
            throws LeSelectException {
        return repository.getWrapperReference(wrapperID);
    }

    public String getWrapperNameFromRepositoryOptions(String options) throws LeSelectException {
        return repository.getWrapperNameFromRepositoryOptions(options);
    }

    /**
     * Temporary connectors have no repository entry, so they end in the invalid-connector error
     * here; any cached proxy for an unknown reference is deprecated before throwing.
     */
    public synchronized Properties getWrapperProperties(WrapperReference wr)
            throws LeSelectException {
        WrapperConfiguration wrapperConfiguration = repository.getWrapperConfiguration(wr);
        if (wrapperConfiguration == null) {
            proxiesCache.deprecate(wr);
            AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                    + "Check the connector name or contact the " + "support.");
            throw WrapperManagerExceptionHelper.invalidConnector(wr);
        }
        return wrapperConfiguration.getProperties();
    }

    public synchronized boolean hasCustomProperties(WrapperReference wr) throws LeSelectException {
        return repository.containsProperties(wr);
    }

    public synchronized Long getWrapperModificationTime(WrapperReference wr)
            throws LeSelectException {
        return repository.getWrapperModificationTime(wr);
    }

    /**
     * Rejects a name already used by a temporary or stored connector, builds and validates a
     * wrapper from the definition, stores the configuration (repository or temporary maps), then
     * swaps a fresh proxy into the cache and notifies observers with CREATED.
     */
    public synchronized WrapperInfo create(WrapperReference wr, String wrapperDefinition,
            Map<String, String> repositoryOptions, boolean isTemporary,
            ConnectionContext connectionContext) throws LeSelectException {
        if (TraceLog.S.wouldTrace()) TraceLog.S("Creating wrapper " + wr);
        if (isTemporaryWrapper(wr) || repository.getWrapperConfiguration(wr) != null) {
            AdminLog.Error("Connector name '" + wr + "' is already defined. "
                    + "Check the connector name or contact the support.");
            throw WrapperManagerExceptionHelper.connectorAlreadyExists(wr);
        }
        // The wrapper is built before anything is stored, so a definition that fails to parse or
        // instantiate leaves the repository and temporary maps untouched; no custom properties
        // exist yet, so null is passed.
        Wrapper wrapper = createWrapper(wr, wrapperDefinition, null);
        WrapperConfiguration configuration;
        if (!isTemporary) {
            try {
                configuration = repository.create(wr, wrapperDefinition, repositoryOptions);
                // A null result from repository.create is treated as the name already existing,
                // the same as the check above.
                if (configuration == null) {
                    AdminLog.Error("Connector name '" + wr + "' is already defined. "
                            + "Check the connector name or contact the support.");
                    throw WrapperManagerExceptionHelper.connectorAlreadyExists(wr);
                }
            } catch (LeSelectException e) {
                // The wrapper will not be cached on this path, so it is closed here before
                // rethrowing.
                wrapper.close();
                throw e;
            }
        } else {
            configuration = createTemporaryWrapper(wr, connectionContext, wrapperDefinition);
        }
        WrapperProxy wp = createWrapperProxy(wrapper, wr, configuration);
        // Deprecating first retires any older proxy under the same reference; add is paired with
        // checkIn because no caller holds this proxy, unlike getWrapperProxy where the caller's
        // releaseWrapperProxy does the check-in.
        proxiesCache.deprecate(wr);
        proxiesCache.add(wp);
        proxiesCache.checkIn(wp);
        WrapperInfo wrInfo = new WrapperInfo(wp.getID(), wr.getName(), wp
                .getDefinitionVersion(), wp.getPropertiesVersion(), wp.getRefreshVersion());
        // Observers run only after the cache holds the new proxy, still under this object's lock.
        notifyObservers(wr, WrapperObserver.WrapperEventType.CREATED, connectionContext, wrInfo);
        return wrInfo;
    }

    /**
     * For a stored connector: validates the new definition, carries over old properties it still
     * accepts, writes properties then definition, and caches a proxy built from both. Temporary
     * connectors only get their definition replaced, and only by their owning connection.
     */
    public synchronized WrapperInfo alter(WrapperReference wr, String newDefinition,
            ConnectionContext connectionContext) throws LeSelectException {
        if (TraceLog.S.wouldTrace()) TraceLog.S("Altering wrapper definition" + wr);
        WrapperConfiguration wrapperConfiguration = repository.getWrapperConfiguration(wr);
        // This first wrapper is built without properties, only to validate the new definition and
        // to learn which properties it declares.
        Wrapper wrapper = createWrapper(wr, newDefinition, null);
        if (wrapperConfiguration == null) {
            if (!isTemporaryWrapper(wr)) {
                proxiesCache.deprecate(wr);
                AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                        + "Check the connector name or contact the " + "support.");
                throw WrapperManagerExceptionHelper.invalidConnector(wr);
            }
            // Temporary connectors have no stored properties, so no normalization happens;
            // alterTemporaryWrapper rejects callers that don't own the connector.
            wrapperConfiguration = alterTemporaryWrapper(wr, connectionContext, newDefinition);
        } else {
            Properties oldProperties = wrapperConfiguration.getProperties();
            Properties normalizedProperties = new Properties();
            try {
                WrapperPropertyInfo[] wrapperPropertyInfo;
                try {
                    wrapperPropertyInfo = wrapper.getWrapperPropertyInfo(connectionContext
                            .getLocale());
                } catch (WrapperException we) {
                    throw LeSelectExceptionHelper.createFromWrapper(wr, we);
                }
                Map<String, WrapperPropertyValueChecker> propertyList = new HashMap<String, WrapperPropertyValueChecker>();
                for (WrapperPropertyInfo wpr : wrapperPropertyInfo) {
                    propertyList.put(wpr.getName(), wpr.getValueChecker());
                }
                // Keeps only old properties the new definition still declares, normalized by their
                // checker; unknown names, null values and values the checker rejects are dropped
                // without error. Example: old A=1 and B=x with a new definition declaring only A,
                // whose checker maps 1 to 01, gives A=01.
                for (Object propertyName : oldProperties.keySet()) {
                    if (!propertyList.containsKey(propertyName)) {
                        continue;
                    }
                    String propertyValue = (String) oldProperties.get(propertyName);
                    if (propertyValue == null) {
                        continue;
                    }
                    WrapperPropertyValueChecker checker = propertyList.get(propertyName);
                    if (checker == null) {
                        normalizedProperties.put(propertyName, propertyValue);
                    } else {
                        String normalizedPropertyValue = null;
                        try {
                            normalizedPropertyValue = checker.getNormalizedValue(propertyValue);
                        } catch (WrapperException we) {
                            continue;
                        }
                        normalizedProperties.put(propertyName, normalizedPropertyValue);
                    }
                }
            } finally {
                // The validation wrapper is always closed, whether normalization succeeds or
                // throws.
                wrapper.close();
            }
            // The second wrapper carries the carried-over properties; it is the one that ends up
            // in the cache.
            wrapper = createWrapper(wr, newDefinition, normalizedProperties);
            try {
                // Properties are written before the definition, and the configuration returned by
                // alter is the one used for the proxy and the WrapperInfo.
                wrapperConfiguration = repository.setProperties(wr, normalizedProperties);
                wrapperConfiguration = repository.alter(wr, newDefinition);
            } catch (LeSelectException e) {
                wrapper.close();
                throw e;
            }
        }
        // Reached with null when the temporary configuration vanished or the repository's alter
        // found no connector; the already-built wrapper is closed since it won't be cached.
        if (wrapperConfiguration == null) {
            wrapper.close();
            proxiesCache.deprecate(wr);
            AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                    + "Check the connector name or contact the " + "support.");
            throw WrapperManagerExceptionHelper.invalidConnector(wr);
        }
        WrapperProxy wp = createWrapperProxy(wrapper, wr, wrapperConfiguration);
        proxiesCache.deprecate(wr);
        proxiesCache.add(wp);
        proxiesCache.checkIn(wp);
        // Versions come from the configuration just stored rather than from the proxy, as create
        // and alterProperties do.
        WrapperInfo wrInfo = new WrapperInfo(wrapperConfiguration.getID(), wr.getName(),
                wrapperConfiguration.getDefinitionVersion(), wrapperConfiguration
                        .getPropertiesVersion(), wrapperConfiguration.getRefreshVersion());
        notifyObservers(wr, WrapperObserver.WrapperEventType.DEFINITION_ALTERED, connectionContext, wrInfo);
        return wrInfo;
    }

    /**
     * Validates and normalizes the requested changes against the connector's current property
     * infos, merges them into the stored properties, stores the result and caches a proxy built
     * with it. A null value in updatedProperties removes that property.
     */
    public synchronized WrapperInfo alterProperties(WrapperReference wr,
            Map<String, String> updatedProperties, ConnectionContext connectionContext)
            throws LeSelectException {
        if (TraceLog.S.wouldTrace()) TraceLog.S("Altering wrapper properties: " + wr);
        Map<String, String> normalizedProperties = new HashMap<String, String>();
        // getWrapperProxy enforces temporary-connector ownership and may build a proxy; it is
        // released in the finally block whatever the validation outcome.
        WrapperProxy wrapperProxy = getWrapperProxy(wr, connectionContext);
        try {
            WrapperPropertyInfo[] wrapperPropertyInfo = wrapperProxy
                    .getWrapperPropertyInfo(connectionContext.getLocale());
            Map<String, WrapperPropertyValueChecker> propertyList = new HashMap<String, WrapperPropertyValueChecker>();
            for (WrapperPropertyInfo wpr : wrapperPropertyInfo) {
                propertyList.put(wpr.getName(), wpr.getValueChecker());
            }
            // Any undeclared property name fails the whole call before anything is stored; null
            // values are copied through as null so buildEffectiveProperties can treat them as
            // removals.
            for (String propertyName : updatedProperties.keySet()) {
                if (!propertyList.containsKey(propertyName)) {
                    AdminLog.Error("Invalid property '" + propertyName + "' for connector '" + wr
                            + "'. " + "Check the connector property or contact the "
                            + "support.");
                    throw WrapperManagerExceptionHelper.invalidWrapperProperty(propertyName, wr);
                }
                String propertyValue = updatedProperties.get(propertyName);
                if (propertyValue == null) {
                    normalizedProperties.put(propertyName, propertyValue);
                } else {
                    WrapperPropertyValueChecker checker = propertyList.get(propertyName);
                    if (checker == null) {
                        normalizedProperties.put(propertyName, propertyValue);
                    } else {
                        String normalizedPropertyValue = null;
                        try {
                            // Unlike alter, which silently drops rejected values, a value the
                            // checker rejects here aborts the call.
                            normalizedPropertyValue = checker.getNormalizedValue(propertyValue);
                        } catch (WrapperException we) {
                            throw LeSelectExceptionHelper.createFromWrapper(wr, we);
                        }
                        normalizedProperties.put(propertyName, normalizedPropertyValue);
                    }
                }
            }
        } finally {
            releaseWrapperProxy(wrapperProxy);
        }
        // Temporary connectors can pass the validation above but cannot hold properties, so they
        // are rejected only at this point.
        WrapperConfiguration wrapperConfiguration = repository.getWrapperConfiguration(wr);
        if (wrapperConfiguration == null) {
            if (isTemporaryWrapper(wr)) {
                throw WrapperManagerExceptionHelper.propertiesForTemporaryWrapperNotAllowed(wr);
            }
            proxiesCache.deprecate(wr);
            AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                    + "Check the connector name or contact the " + "support.");
            throw WrapperManagerExceptionHelper.invalidConnector(wr);
        }
        String currentDefinition = wrapperConfiguration.getDefinition();
        Properties currentProperties = wrapperConfiguration.getProperties();
        // Merges current and requested values; see buildEffectiveProperties for how nulls remove
        // entries.
        Properties effectiveProperties = buildEffectiveProperties(currentProperties,
                normalizedProperties);
        Wrapper wrapper = createWrapper(wr, currentDefinition, effectiveProperties);
        WrapperConfiguration configuration;
        try {
            configuration = repository.setProperties(wr, effectiveProperties);
        } catch (LeSelectException e) {
            wrapper.close();
            throw e;
        }
        WrapperProxy wp = createWrapperProxy(wrapper, wr, configuration);
        proxiesCache.deprecate(wr);
        proxiesCache.add(wp);
        proxiesCache.checkIn(wp);
        WrapperInfo wrInfo = new WrapperInfo(wp.getID(), wr.getName(), wp.getDefinitionVersion(),
                wp.getPropertiesVersion(), wp.getRefreshVersion());
        notifyObservers(wr, WrapperObserver.WrapperEventType.PROPERTIES_ALTERED, connectionContext, wrInfo);
        return wrInfo;
    }

    /**
     * Temporary connectors cannot be renamed and a temporary name cannot be taken over. The old
     * reference's proxy is deprecated whatever the repository returns, and no new proxy is cached,
     * so the first getWrapperProxy for newWr builds one. Observers receive the old reference with
     * a WrapperInfo carrying the new name.
     */
    public synchronized WrapperInfo rename(WrapperReference wr, WrapperReference newWr,
            ConnectionContext connectionContext) throws LeSelectException {
        if (TraceLog.S.wouldTrace()) TraceLog.S("Renaming wrapper " + wr + " to " + newWr);
        if (isTemporaryWrapper(wr)) {
            AdminLog.Error("Renaming a temporary connector is not allowed: "
                    + "trying to rename connector '" + wr + "'. "
                    + "Contact the " + "support.");
            throw WrapperManagerExceptionHelper.renamingTemporaryConnectorNotAllowed(wr);
        }
        if (isTemporaryWrapper(newWr)) {
            AdminLog.Error("Connector name '" + newWr + "' is already defined. "
                    + "Check the connector name or contact the " + "support.");
            throw WrapperManagerExceptionHelper.connectorAlreadyExists(newWr);
        }
        WrapperConfiguration wc = repository.rename(wr, newWr);
        proxiesCache.deprecate(wr);
        if (wc == null) {
            AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                    + "Check the connector name or contact the " + "support.");
            throw WrapperManagerExceptionHelper.invalidConnector(wr);
        }
        WrapperInfo wrInfo = new WrapperInfo(wc.getID(), newWr.getName(), wc.getDefinitionVersion(),
                wc.getPropertiesVersion(), wc.getRefreshVersion());
        notifyObservers(wr, WrapperObserver.WrapperEventType.RENAMED, connectionContext, wrInfo);
        return wrInfo;
    }

    /**
     * A temporary connector may be refreshed only by its owning connection, and its configuration
     * is reused unchanged; a stored one goes through repository.refresh. In both cases the cached
     * proxy is deprecated, so the next getWrapperProxy builds a new wrapper.
     */
    public synchronized WrapperInfo refresh(WrapperReference wr, ConnectionContext connectionContext)
            throws LeSelectException {
        if (TraceLog.S.wouldTrace()) TraceLog.S("Refreshing wrapper " + wr);
        WrapperConfiguration wc = getTemporaryWrapperConfiguration(wr);
        if (wc != null && !isConnectionContextTemporaryWrapper(wr, connectionContext)) {
            AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                    + "Check the connector name or contact the " + "support.");
            throw WrapperManagerExceptionHelper.invalidConnector(wr);
        }
        proxiesCache.deprecate(wr);
        if (wc == null) {
            wc = repository.refresh(wr);
            if (wc == null) {
                proxiesCache.deprecate(wr);
                AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                        + "Check the connector name or contact the " + "support.");
                throw WrapperManagerExceptionHelper.invalidConnector(wr);
            }
        }
        WrapperInfo wrInfo = new WrapperInfo(wc.getID(), wr.getName(), wc.getDefinitionVersion(),
                wc.getPropertiesVersion(), wc.getRefreshVersion());
        notifyObservers(wr, WrapperObserver.WrapperEventType.REFRESHED, connectionContext, wrInfo);
        return wrInfo;
    }

    /**
     * Clears all custom properties by storing null, then caches a proxy built from the current
     * definition with no properties; temporary connectors are rejected because they cannot hold
     * properties.
     */
    public synchronized WrapperInfo resetProperties(WrapperReference wr,
            ConnectionContext connectionContext) throws LeSelectException {
        if (TraceLog.S.wouldTrace()) TraceLog.S("Resetting properties for wrapper " + wr);
        WrapperConfiguration wrapperConfiguration = repository.getWrapperConfiguration(wr);
        if (wrapperConfiguration == null) {
            if (isTemporaryWrapper(wr)) {
                throw WrapperManagerExceptionHelper.propertiesForTemporaryWrapperNotAllowed(wr);
            }
            proxiesCache.deprecate(wr);
            AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                    + "Check the connector name or contact the " + "support.");
            throw WrapperManagerExceptionHelper.invalidConnector(wr);
        }
        String currentDefinition = wrapperConfiguration.getDefinition();
        Wrapper wrapper = createWrapper(wr, currentDefinition, null);
        WrapperConfiguration configuration;
        try {
            configuration = repository.setProperties(wr, null);
        } catch (LeSelectException e) {
            wrapper.close();
            throw e;
        }
        WrapperProxy wp = createWrapperProxy(wrapper, wr, configuration);
        proxiesCache.deprecate(wr);
        proxiesCache.add(wp);
        proxiesCache.checkIn(wp);
        WrapperInfo wrInfo = new WrapperInfo(wp.getID(), wr.getName(), wp.getDefinitionVersion(),
                wp.getPropertiesVersion(), wp.getRefreshVersion());
        notifyObservers(wr, WrapperObserver.WrapperEventType.PROPERTIES_ALTERED, connectionContext, wrInfo);
        return wrInfo;
    }

    /**
     * Tries the repository first and then the temporary maps, where only the owning connection can
     * drop an entry. With silent set, an unknown name returns null instead of throwing; the cached
     * proxy is deprecated either way.
     */
    public synchronized WrapperInfo drop(WrapperReference wr, boolean silent,
            ConnectionContext connectionContext) throws LeSelectException {
        if (TraceLog.S.wouldTrace()) TraceLog.S("Dropping wrapper " + wr);
        WrapperConfiguration wc = repository.drop(wr);
        if (wc == null) {
            wc = removeTemporaryWrapper(wr, connectionContext);
        }
        if (wc != null) {
            WrapperInfo wrInfo = new WrapperInfo(wc.getID(), wr.getName(), wc
                    .getDefinitionVersion(), wc.getPropertiesVersion(), wc.getRefreshVersion());
            proxiesCache.deprecate(wr);
            notifyObservers(wr, WrapperObserver.WrapperEventType.DROPPED, connectionContext, wrInfo);
            return wrInfo;
        }
        proxiesCache.deprecate(wr);
        if (!silent) {
            AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                    + "Check the connector name or contact the " + "support.");
            throw WrapperManagerExceptionHelper.invalidConnector(wr);
        } else {
            return null;
        }
    }

    /**
     * Parses the definition, visible only to the owner when temporary, and replaces the connect
     * string, parameter string and password attributes of the first PARAMETERS element with
     * HIDDEN_INFO, returning the re-serialized tree.
     */
    public synchronized String getProtectedWrapperDefinition(WrapperReference wr,
            ConnectionContext cc) throws LeSelectException {
        String wrapperDefinition = getWrapperDefinition(wr, cc);
        InfoNode wrapperInfo = createInfoNode(wr, wrapperDefinition);
        InfoNodeEnumeration infoEnum = wrapperInfo.getElements("PARAMETERS");
        if (!infoEnum.hasMoreElements()) {
            throw WrapperManagerExceptionHelper.elementMissing("Parameters", wr);
        }
        InfoNode wrapperParametersInfo = infoEnum.nextElement();
        if (wrapperParametersInfo.getAttributeValue(PROPERTY_CONNECTSTRING) != null) {
            wrapperParametersInfo.setAttributeValue(PROPERTY_CONNECTSTRING, HIDDEN_INFO);
        }
        if (wrapperParametersInfo.getAttributeValue(PROPERTY_PARAMSTRING) != null) {
            wrapperParametersInfo.setAttributeValue(PROPERTY_PARAMSTRING, HIDDEN_INFO);
        }
        if (wrapperParametersInfo.getAttributeValue(PROPERTY_PASSWORD) != null) {
            wrapperParametersInfo.setAttributeValue(PROPERTY_PASSWORD, HIDDEN_INFO);
        }
        return wrapperInfo.toString();
    }

    /**
     * Uses a checked-out proxy so the property infos match the wrapper as currently configured;
     * the proxy is released even if the call throws.
     */
    public synchronized WrapperPropertyInfo[] getWrapperPropertyInfo(WrapperReference wr,
            ConnectionContext connectionContext) throws LeSelectException {
        WrapperPropertyInfo[] wrapperPropertyInfo;
        WrapperProxy wp = getWrapperProxy(wr, connectionContext);
        try {
            wrapperPropertyInfo = wp.getWrapperPropertyInfo(connectionContext.getLocale());
        } finally {
            releaseWrapperProxy(wp);
        }
        return wrapperPropertyInfo;
    }

    /**
     * Returns whether the cache held an entry for the reference.
     */
    private synchronized boolean deprecate(WrapperReference wr) throws LeSelectException {
        boolean exists = proxiesCache.deprecate(wr);
        if (!exists) return false;
        return true;
    }

    /**
     * Same as deprecate but keyed by connector ID; used by the cluster event handling.
     */
    private synchronized boolean deprecateByID(String connectorID) throws LeSelectException {
        boolean exists = proxiesCache.deprecateByID(connectorID);
        if (!exists) return false;
        return true;
    }

    /**
     * Runs the shared visitor over the cache and returns the list it collected.
     */
    public synchronized List<ProxyInfo> getProxiesInfo() throws LeSelectException {
        proxiesCache.accept(proxyVisitor);
        return proxyVisitor.buildProxyInfo();
    }

    public synchronized List<WrapperProxyConnectionInfo> getWrapperProxyConnectionsInfo()
            throws LeSelectException {
        proxiesCache.accept(proxyConnectionsVisitor);
        return proxyConnectionsVisitor.buildInfo();
    }

    /**
     * Builds a text report from the proxy infos: inactive proxies appear both under valid and
     * under free, active ones only under valid, deprecated ones under deprecated. The temporary
     * section is added only when some connection has an entry; each line holds the connection ID
     * and its list of references.
     */
    public synchronized String getState() throws LeSelectException {
        proxiesCache.accept(proxyVisitor);
        List<ProxyInfo> info = proxyVisitor.buildProxyInfo();
        StringBuffer valid = new StringBuffer();
        StringBuffer deprecated = new StringBuffer();
        StringBuffer free = new StringBuffer();
        StringBuffer temporaryRefs = new StringBuffer();
        Iterator<ProxyInfo> it = info.iterator();
        while (it.hasNext()) {
            ProxyInfo pi = it.next();
            switch (pi.getState()) {
                case ProxyInfo.INACTIVE:
                    valid.append(pi.getName() + " [" + pi.getReferenceCount() + "]");
                    valid.append(Constants.EOL);
                    free.append(pi.getName());
                    free.append(Constants.EOL);
                    break;
                case ProxyInfo.ACTIVE:
                    valid.append(pi.getName() + " [" + pi.getReferenceCount() + "]");
                    valid.append(Constants.EOL);
                    break;
                case ProxyInfo.DEPRECATED:
                    deprecated.append(pi.getName() + " [" + pi.getReferenceCount() + "]");
                    deprecated.append(Constants.EOL);
                    break;
                default:
                    TraceLog.Warning("Invalid state for ProxyInfo object: " + pi);
            }
        }
        Set<Map.Entry<ConnectionContext, List<WrapperReference>>> set = temporaryWrappersPerConnection
                .entrySet();
        for (Map.Entry<ConnectionContext, List<WrapperReference>> entry : set) {
            String cID = entry.getKey().getID();
            List<WrapperReference> list = entry.getValue();
            temporaryRefs.append(Constants.EOL);
            temporaryRefs.append(cID);
            temporaryRefs.append(": ");
            temporaryRefs.append(list);
        }
        StringBuffer result = new StringBuffer();
        result.append("valid objects:");
        result.append(Constants.EOL);
        result.append(valid);
        result.append("deprecated objects:");
        result.append(Constants.EOL);
        result.append(deprecated);
        result.append("free objects:");
        result.append(Constants.EOL);
        result.append(free);
        if (temporaryRefs.length() > 0) {
            result.append("temporary objects:");
            result.append(temporaryRefs);
        }
        return result.toString();
    }

    public synchronized void addObserver(WrapperObserver wrapperObserver) {
        wrapperObservers.add(wrapperObserver);
    }

    public synchronized boolean deleteObserver(WrapperObserver wrapperObserver) {
        return wrapperObservers.remove(wrapperObserver);
    }

    /**
     * Any event from ConnectionManager drops all temporary connectors of that connection; the
     * event code is not inspected.
     */
    public synchronized void update(LSConnection connection, int event) throws LeSelectException {
        ConnectionContext connectionContext = connection.getConnectionContext();
        TraceLog.S("Captured event for connection: " + connectionContext.getID());
        removeTemporaryWrappers(connectionContext);
    }

    /**
     * Cache notifications are ignored.
     */
    public synchronized void update(Cacheable object, int event) {
    }

    /**
     * True for a temporary connector owned by any connection; ownership is checked separately by
     * isConnectionContextTemporaryWrapper.
     */
    public boolean isTemporaryWrapper(WrapperReference wr) throws LeSelectException {
        return temporaryWrapperConfigurations.get(wr) != null;
    }

    /**
     * Prefers the stored definition; a temporary one is returned only to its owning connection,
     * and anything else ends in the invalid-connector error.
     */
    private String getWrapperDefinition(WrapperReference wr, ConnectionContext cc)
            throws LeSelectException {
        WrapperConfiguration wrapperConfiguration = repository.getWrapperConfiguration(wr);
        if (wrapperConfiguration == null) {
            wrapperConfiguration = getTemporaryWrapperConfiguration(wr);
            if (wrapperConfiguration == null) {
                proxiesCache.deprecate(wr);
                AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                        + "Check the connector name or contact the " + "support.");
                throw WrapperManagerExceptionHelper.invalidConnector(wr);
            }
            if (!isConnectionContextTemporaryWrapper(wr, cc)) {
                AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                        + "Check the connector name or contact the " + "support.");
                throw WrapperManagerExceptionHelper.invalidConnector(wr);
            }
        }
        return wrapperConfiguration.getDefinition();
    }

    /**
     * Loads the class named by P_WRAPPER_PROVIDER through its no-argument constructor and asks it
     * for the repository; lookup and instantiation failures are turned into LeSelectException
     * values.
     */
    private WrapperRepository createWrapperRepository() throws LeSelectException {
        String theClassName = WrapperManagerInstallParameters.getInstance().getString(
                P_WRAPPER_PROVIDER);
        try {
            WrapperRepositoryFactory factory = (WrapperRepositoryFactory) Class.forName(
                    theClassName).newInstance();
            return factory.getWrapperRepository();
        } catch (ClassNotFoundException anException) {
            throw WrapperManagerExceptionHelper.providerNotFound(theClassName);
        } catch (InstantiationException anException) {
            throw WrapperManagerExceptionHelper.couldNotInstantiateClass(theClassName);
        } catch (IllegalAccessException anException) {
            throw WrapperManagerExceptionHelper.illegalAccessInstantiatingClass(theClassName);
        }
    }

    /**
     * Observers are called in HashSet iteration order, which is unspecified, and run under the
     * caller's lock.
     */
    private void notifyObservers(WrapperReference wr, WrapperObserver.WrapperEventType event,
            ConnectionContext connectionContext, WrapperInfo wrInfo) {
        Iterator<WrapperObserver> it = wrapperObservers.iterator();
        while (it.hasNext()) {
            WrapperObserver wo = it.next();
            wo.update(wr, event, connectionContext, wrInfo);
        }
    }

    /**
     * The root element must be WRAPPER. WRAPPERCLASS names the factory directly; without it,
     * WRAPPERNAME is looked up in DEFAULT_WRAPPER_FACTORIES and an unknown name fails. Only the
     * first PARAMETERS element is passed to the factory together with properties, which may be
     * null.
     */
    private Wrapper createWrapper(WrapperReference wr, String wrapperDefinition,
            Properties properties) throws LeSelectException {
        InfoNode wrapperInfo = createInfoNode(wr, wrapperDefinition);
        if (!wrapperInfo.getName().equals("WRAPPER")) {
            throw WrapperManagerExceptionHelper.elementMissing("Wrapper", wr);
        }
        String wrapperFactoryClassName = wrapperInfo.getAttributeValue("WRAPPERCLASS");
        if (wrapperFactoryClassName == null) {
            String wrapperName = wrapperInfo.getAttributeValue("WRAPPERNAME");
            if (wrapperName == null) {
                throw WrapperManagerExceptionHelper.noWrapperNameOrWrapperClass(wr);
            }
            wrapperFactoryClassName = DEFAULT_WRAPPER_FACTORIES.getProperty(wrapperName);
            if (wrapperFactoryClassName == null) {
                throw WrapperManagerExceptionHelper.invalidAttribueValue("WrapperName",
                        wrapperName, wr);
            }
        }
        if (wrapperInfo.getAttributeValue("RESOURCE") != null) {
            TraceLog.Warning("Deprecated attribute 'Resource' found for wrapper: " + wr);
        }
        InfoNodeEnumeration infoEnum = wrapperInfo.getElements("PARAMETERS");
        if (!infoEnum.hasMoreElements()) {
            throw WrapperManagerExceptionHelper.elementMissing("Parameters", wr);
        }
        InfoNode wrapperParametersInfo = infoEnum.nextElement();
        WrapperFactory wf = getWrapperFactory(wrapperFactoryClassName);
        Wrapper wrapper = createWrapper(wf, wrapperParametersInfo, properties, wr);
        TraceLog.S("Got new wrapper for " + wr);
        return wrapper;
    }

    private WrapperProxy createWrapperProxy(Wrapper wrapper, WrapperReference wr,
            WrapperConfiguration wc) {
        return new WrapperProxyImpl(wrapper, wr, wc);
    }

    /**
     * The identifier is first treated as a wrapper name key; getProperty's default makes an
     * unknown key be used as the factory class name itself.
     */
    public String getWrapperInfo(String identifier) throws LeSelectException {
        String wrapperFactoryClassName = DEFAULT_WRAPPER_FACTORIES.getProperty(identifier,
                identifier);
        WrapperFactory wrapperFactory = getWrapperFactory(wrapperFactoryClassName);
        return wrapperFactory.getWrapperInfo();
    }


    /**
     * Factories are cached per class name, and only after successful instantiation, so a failing
     * class is attempted again on every later call.
     */
    private synchronized WrapperFactory getWrapperFactory(String wrapperFactoryClassName)
            throws LeSelectException {
        WrapperFactory wf = factories.get(wrapperFactoryClassName);
        if (wf != null) return wf;
        try {
            Class wfc = Class.forName(wrapperFactoryClassName);
            Object obj = wfc.newInstance();
            if (!(obj instanceof WrapperFactory)) {
                throw WrapperManagerExceptionHelper
                        .classDoesNotImplementWrapperFactory(wrapperFactoryClassName);
            }
            wf = (WrapperFactory) obj;
        } catch (ClassNotFoundException e) {
            throw WrapperManagerExceptionHelper.wrapperFactoryClassNotFound(wrapperFactoryClassName);
        } catch (InstantiationException e) {
            throw WrapperManagerExceptionHelper.wrapperInstantiationError(wrapperFactoryClassName);
        } catch (IllegalAccessException e) {
            throw WrapperManagerExceptionHelper.wrapperIllegalAccess(wrapperFactoryClassName);
        }
        factories.put(wrapperFactoryClassName, wf);
        TraceLog.S("Created wrapper factory " + wrapperFactoryClassName);
        return wf;
    }

    /**
     * A new parser per call; I/O and malformed XML errors are logged and wrapped with the
     * connector reference.
     */
    private InfoNode createInfoNode(WrapperReference wr, String definition)
            throws LeSelectException {
        try {
            return new XMLParser().parse(definition);
        } catch (IOException e) {
            AdminLog.Error("An I/O error occurred while reading connector definition"
                    + " for connector '" + wr + "'. " + "Check I/O access or contact the "
                    + "support.");
            throw WrapperManagerExceptionHelper.ioErrorReadingWrapperDefinition(wr, e);
        } catch (LeSelectBadXMLException e) {
            AdminLog.Error("Connector definition is invalid for connector '" + wr + "': " + e
                    + ". " + "Check the connector definition or contact the " + "support.");
            throw WrapperManagerExceptionHelper.invalidWrapperDefinition(wr, e);
        }
    }

    /**
     * Returns a checked-out proxy that the caller must release through releaseWrapperProxy. The
     * temporary-ownership check runs before the cache so a non-owner cannot obtain a proxy that
     * another connection left cached. On a miss a wrapper is built from the stored or temporary
     * configuration, and adding it to the cache counts as the caller's check-out.
     */
    synchronized WrapperProxy getWrapperProxy(WrapperReference wr, ConnectionContext cc)
            throws LeSelectException {
        if (TraceLog.S.wouldTrace()) TraceLog.S("Asking for wrapper: " + wr);
        WrapperConfiguration twc = getTemporaryWrapperConfiguration(wr);
        if (twc != null && !isConnectionContextTemporaryWrapper(wr, cc)) {
            AdminLog.Error("Invalid connector name '" + wr + "'. " + "Check the connector name or contact the support.");
            throw WrapperManagerExceptionHelper.invalidConnector(wr);
        }
        WrapperProxy wp = (WrapperProxy) proxiesCache.checkOut(wr);
        if (wp == null) {
            WrapperConfiguration wrapperConfiguration = repository.getWrapperConfiguration(wr);
            if (wrapperConfiguration == null) {
                wrapperConfiguration = twc;
                if (wrapperConfiguration == null) {
                    AdminLog.Error("Invalid connector name '" + wr + "'. "
                            + "Check the connector name or contact the support.");
                    throw WrapperManagerExceptionHelper.invalidConnector(wr);
                }
            }
            String wrapperDefinition = wrapperConfiguration.getDefinition();
            Properties properties = wrapperConfiguration.getProperties();
            Wrapper wrapper = createWrapper(wr, wrapperDefinition, properties);
            wp = createWrapperProxy(wrapper, wr, wrapperConfiguration);
            proxiesCache.add(wp);
        }
        return wp;
    }

    /**
     * Matches by name, not by WrapperReference equality; a connection with no temporary connectors
     * yields false.
     */
    private boolean isConnectionContextTemporaryWrapper(WrapperReference wr,
            ConnectionContext connectionContext) {
        boolean isValid = false;
        List<WrapperReference> list = temporaryWrappersPerConnection.get(connectionContext);
        if (list == null) return false;
        for (int i = 0; i < list.size(); i++) {
            if (wr.getName().equals(list.get(i).getName())) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    /**
     * Counterpart of getWrapperProxy; every proxy obtained there must pass through here exactly
     * once.
     */
    synchronized void releaseWrapperProxy(WrapperProxy wp) {
        if (TraceLog.S.wouldTrace()) TraceLog.S("Releasing wrapper proxy: " + wp);
        proxiesCache.checkIn(wp);
    }

    /**
     * A WrapperException from the factory keeps its wrapper-specific details; any other exception
     * is reported as a faulty wrapper. The result is wrapped in SynchronizedWrapper when
     * getMonitor returns a monitor.
     */
    private Wrapper createWrapper(WrapperFactory wf, InfoNode infoNode, Properties properties,
            WrapperReference wrapperReference) throws LeSelectException {
        Wrapper wrapper;
        try {
            wrapper = wf.getWrapper(infoNode, properties, BOOTSTRAPCONTEXT);
        } catch (WrapperException we) {
            throw LeSelectExceptionHelper.createFromWrapper(wrapperReference, we);
        } catch (Exception e) {
            throw LeSelectExceptionHelper.createFromBadWrapper(wrapperReference, e);
        }
        Object monitor = getMonitor(wrapper, wrapperReference);
        if (monitor != null) {
            wrapper = new SynchronizedWrapper(wrapper, monitor);
        }
        return wrapper;
    }

    /**
     * The parameter is read on every wrapper creation. Each wrapper gets its own monitor object,
     * so external locking serializes calls on that wrapper only. automatic skips locking for
     * wrappers implementing MultipleThreadsModel, and an unknown value throws a fatal error when a
     * wrapper is built.
     */
    private Object getMonitor(Wrapper w, WrapperReference wr) {
        Object monitor;
        String syncOption = WrapperManagerInstallParameters.getInstance().getString(
                EXTERNAL_SYNCHRONIZATION_PARAMETER);
        if (syncOption.equalsIgnoreCase(NEVER)) {
            monitor = null;
        } else if (syncOption.equalsIgnoreCase(ALWAYS)) {
            monitor = new Object();
        } else if (syncOption.equalsIgnoreCase(AUTOMATIC)) {
            if ((w instanceof MultipleThreadsModel)) {
                monitor = null;
                TraceLog.S("No external synchronization needed for this wrapper");
            } else {
                monitor = new Object();
                TraceLog.S("External synchronization needed for wrapper " + wr);
            }
        } else {
            throw new LeSelectFatalError("Invalid value for parameter '"
                    + EXTERNAL_SYNCHRONIZATION_PARAMETER
                    + "', correct values are {never, always, automatic}");
        }
        return monitor;
    }

    private WrapperConfiguration getTemporaryWrapperConfiguration(WrapperReference wr)
            throws LeSelectException {
        return temporaryWrapperConfigurations.get(wr);
    }

    /**
     * Registers the connector in both temporary maps, creating the connection's list on first use;
     * the caller has already checked that the name is free.
     */
    private WrapperConfiguration createTemporaryWrapper(WrapperReference wr,
            ConnectionContext connectionContext, String definition) {
        TemporaryWrapperConfiguration configuration = new TemporaryWrapperConfiguration(wr,
                definition);
        temporaryWrapperConfigurations.put(wr, configuration);
        List<WrapperReference> wrapperReferences = temporaryWrappersPerConnection
                .get(connectionContext);
        if (wrapperReferences == null) {
            wrapperReferences = new ArrayList<WrapperReference>();
            temporaryWrappersPerConnection.put(connectionContext, wrapperReferences);
        }
        wrapperReferences.add(wr);
        return configuration;
    }

    /**
     * Only the owning connection may alter; the definition is changed in place on the existing
     * configuration object, and null comes back if the entry is gone.
     */
    private WrapperConfiguration alterTemporaryWrapper(WrapperReference wr,
            ConnectionContext connectionContext, String newDefinition) throws LeSelectException {
        if (!isConnectionContextTemporaryWrapper(wr, connectionContext)) {
            AdminLog.Error("Invalid connector name '" + wr + "'. " + " "
                    + "Check the connector name or contact the " + "support.");
            throw WrapperManagerExceptionHelper.invalidConnector(wr);
        }
        TemporaryWrapperConfiguration configuration = temporaryWrapperConfigurations.get(wr);
        if (configuration != null) {
            configuration.alterDefinition(newDefinition);
        }
        return configuration;
    }

    /**
     * Only the owning connection can remove a temporary connector. It is taken out of the owner's
     * list, or failing that out of whichever list holds it, and the configuration is returned
     * either way.
     */
    private WrapperConfiguration removeTemporaryWrapper(WrapperReference wr,
            ConnectionContext connectionContext) {
        if (!isConnectionContextTemporaryWrapper(wr, connectionContext)) {
            return null;
        }
        WrapperConfiguration twc = temporaryWrapperConfigurations.remove(wr);
        if (twc != null) {
            List<WrapperReference> wrapperReferences = temporaryWrappersPerConnection
                    .get(connectionContext);
            if (wrapperReferences != null && wrapperReferences.remove(wr)) {
                return twc;
            }
            Set<Map.Entry<ConnectionContext, List<WrapperReference>>> set = temporaryWrappersPerConnection
                    .entrySet();
            for (Map.Entry<ConnectionContext, List<WrapperReference>> entry : set) {
                List<WrapperReference> list = entry.getValue();
                if (list.remove(wr)) {
                    return twc;
                }
            }
            return twc;
        }
        return null;
    }

    /**
     * Takes the connection's whole list out first, then for each reference removes its
     * configuration, deprecates its cached proxy and sends DROPPED to observers.
     */
    private void removeTemporaryWrappers(ConnectionContext connectionContext)
            throws LeSelectException {
        if (TraceLog.S.wouldTrace()) {
            TraceLog.S("Removing all temporary wrappers for connection: " + connectionContext.getID());
        }
        List<WrapperReference> wrapperReferences = temporaryWrappersPerConnection
                .remove(connectionContext);
        if (wrapperReferences != null) {
            if (TraceLog.S.wouldTrace()) TraceLog.S("Removing : " + wrapperReferences);
            for (WrapperReference wr : wrapperReferences) {
                WrapperConfiguration wc = temporaryWrapperConfigurations.remove(wr);
                WrapperInfo wrInfo = new WrapperInfo(wc.getID(), wr.getName(), wc
                        .getDefinitionVersion(), wc.getPropertiesVersion(), wc.getRefreshVersion());
                proxiesCache.deprecate(wr);
                notifyObservers(wr, WrapperObserver.WrapperEventType.DROPPED, connectionContext,
                        wrInfo);
            }
        }
    }

    /**
     * Copies the current properties and applies updates, where null removes a key. Example:
     * current A=1, B=2 with updates A=3, B=null, C=4 gives A=3, C=4.
     */
    private Properties buildEffectiveProperties(Properties currentProperties,
            Map<String, String> updatedProperties) {
        Properties newProperties = new Properties();
        newProperties.putAll(currentProperties);
        for (Map.Entry<String, String> entry : updatedProperties.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                newProperties.remove(entry.getKey());
            } else {
                newProperties.put(entry.getKey(), value);
            }
        }
        return newProperties;
    }

    /**
     * Not synchronized; cache work goes through proxiesCache and deprecation through the
     * synchronized deprecateByID. For connector events the proxy is checked out by ID, its stored
     * configuration reloaded and compared, and it is always checked back in; a failed reload
     * leaves wc null, which deprecates it.
     */
    @Override
    public void update(ClusterEvent event) {
        ClusterEvent.EventType eType = event.getEventType();
        switch (eType) {
            case ALTER_CONNECTOR:
            case CHANGE_CONNECTOR_PROPERTIES:
            case RENAME_CONNECTOR:
            case DROP_CONNECTOR:
            case REFRESH_CONNECTOR:
                AbstractConnectorClusterEvent ev = (AbstractConnectorClusterEvent) event;
                String connectorID = ev.getConnectorID();
                WrapperProxy wp = null;
                try {
                    wp = (WrapperProxy) proxiesCache.checkOutByID(connectorID);
                } catch (LeSelectException e) {
                    TraceLog.Warning(e, "Exception occurred while processing cluster event");
                    break;
                }
                if (wp != null) {
                    WrapperConfiguration wc = null;
                    try {
                        wc = repository.getWrapperConfiguration(wp.getWrapperReference());
                    } catch (LeSelectException e) {
                        TraceLog.Warning(e, "Exception occurred while processing cluster event");
                    }
                    try {
                        deprecateProxyIfConnectorChanged(connectorID, wp, wc);
                    } catch (LeSelectException e) {
                        TraceLog.Warning(e, "Exception occurred while processing cluster event");
                    } finally {
                        proxiesCache.checkIn(wp);
                    }
                }
                break;
            // Checks every active or inactive proxy at once: all are checked out, their
            // configurations are loaded in one repository call and each is compared. If that call
            // fails, every checked-out proxy is deprecated and checked in so none stays held.
            case SYNCHRONIZE:
                ProxyIdsVisitor proxyVisitor = new ProxyIdsVisitor();
                try {
                    proxiesCache.accept(proxyVisitor);
                } catch (LeSelectException e) {
                    TraceLog.Warning(e,
                            "Exception occurred while processing cluster synchronization event");
                    break;
                }
                List<WrapperReference> wrList = new ArrayList<WrapperReference>();
                Map<String, WrapperProxy> connIDwpMap = new HashMap<String, WrapperProxy>();
                for (String connID : proxyVisitor.getConnectorIDs()) {
                    wp = null;
                    try {
                        wp = (WrapperProxy) proxiesCache.checkOutByID(connID);
                    } catch (LeSelectException e) {
                        TraceLog.Warning(e,
                                "Exception occurred while processing cluster synchronization event");
                        continue;
                    }
                    if (wp != null) {
                        wrList.add(wp.getWrapperReference());
                        connIDwpMap.put(connID, wp);
                    }
                }
                Map<WrapperReference, WrapperConfiguration> wrcMap = null;
                try {
                    wrcMap = repository.getWrapperReferenceConfigurationMap(wrList);
                } catch (LeSelectException e) {
                    TraceLog.Warning(e,
                            "Exception occurred while processing cluster synchronization event");
                    for (Map.Entry<String, WrapperProxy> entry : connIDwpMap.entrySet()) {
                        try {
                            deprecateByID(entry.getKey());
                        } catch (LeSelectException e1) {
                        }
                        proxiesCache.checkIn(entry.getValue());
                    }
                    return;
                }
                for (Map.Entry<String, WrapperProxy> entry : connIDwpMap.entrySet()) {
                    String connID = entry.getKey();
                    wp = entry.getValue();
                    WrapperConfiguration wc = wrcMap.get(wp.getWrapperReference());
                    try {
                        deprecateProxyIfConnectorChanged(connID, wp, wc);
                    } catch (LeSelectException e) {
                        TraceLog.Warning(e,
                                "Exception occurred while processing cluster synchronization event");
                    }
                    proxiesCache.checkIn(wp);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deprecates when the connector no longer exists, when the stored ID differs (the name now
     * points at another connector), or when any stored version is newer. Example: proxy versions
     * 2,1,0 against stored 2,2,0 deprecate because the properties version rose.
     */
    private void deprecateProxyIfConnectorChanged(String connectorID, WrapperProxy wp,
            WrapperConfiguration wc) throws LeSelectException {
        if (wc == null) {
            deprecateByID(connectorID);
        } else if (connectorID.equals(wc.getID())) {
            if (wp.getDefinitionVersion() < wc.getDefinitionVersion()
                    || wp.getPropertiesVersion() < wc.getPropertiesVersion()
                    || wp.getRefreshVersion() < wc.getRefreshVersion()) {
                deprecateByID(connectorID);
            }
        } else {
            deprecateByID(connectorID);
        }
    }
}
