package com.torvevia.datafederator.server.clustermanager;

import com.torvevia.datafederator.server.engine.request.Option;
import com.torvevia.datafederator.server.engine.request.Request;
import com.torvevia.datafederator.server.engine.request.RequestType;

import java.util.ArrayList;
import java.util.List;

/**
 * This class translates {@link ClusterEvent} into {@link Request} and vice versa.
 * It is used as a common place for all translation rules.
 *
 */
public class ClusterEventFactory {
    /**
     * All the node options possible for this class of messages
     */
    public enum ClusterEventOption {
        /**
         * {@link ClusterEvent.EventType} of the event
         */
        EVENT_TYPE("EventType"),

        /**
         * Connector ID
         */
        CONNECTOR_ID("ConnectorID"),
        /**
         * Definition version of the connector
         */
        DEFINITION_VERSION("DefinitionVersion"),
        /**
         * Property version of the connector
         */
        PROPERTY_VERSION("PropertyVersion"),
        /**
         * Refresh version of the connector
         */
        REFRESH_VERSION("RefreshVersion"),
        /**
         * New connector name
         */
        CONNECTOR_NAME("ConnectorName"),

        /**
         * Statistics version
         */
        STATISTICS_VERSION("StatisticsVersion"),

        /**
         * Parameters version
         */
        PARAMETERS_VERSION("ParametersVersion");

        /**
         * Name of the option
         */
        private String name;

        /**
         * Creates the cluster option
         *
         * @param name String name of the option
         */
        private ClusterEventOption( final String name ) {
            // This string is the option key on the wire, so changing it breaks sender and receiver
            // until both change.
            this.name = name;
        }

        /**
         * @return String name of the option
         */
        public String getName() {
            return name;
        }
    }

    /**
     * @return a synchronize event
     */
    static ClusterEvent getSynchronizeEvent() {
        // The factory never builds a request for SYNCHRONIZE, so this event stays local.
        return new ClusterEvent() {
            public ClusterEvent.EventType getEventType() {
                return ClusterEvent.EventType.SYNCHRONIZE;
            }
        };
    }

    /**
     * Creates a concrete instance of {@link ClusterEvent} by analyzing the request and reconstructing the adequate event.
     * Does the reverse action of {@link #createRequest(ClusterEvent)}.
     *
     * @param request Request received.
     * @return the rebuilt cluster event.
     * @throws ClusterManagerException when a problem is encountered during unmarshalling of the request
     */
    public static ClusterEvent createEvent( final Request request )
            throws ClusterManagerException {
        // Stays null for SYNCHRONIZE, so callers must handle a null result.
        ClusterEvent event = null;

        // Reads the type first, so a missing or unknown type fails before any other option is
        // looked at.
        switch ( getEventType( request ) ) {
        case ALTER_CONNECTOR:

            // Every version option must be present, otherwise the matching "missing" exception is
            // thrown.
            event = createAlterConnectorEvent( getConnectorID( request ),
                    getConnectorDefinitionVersion( request ),
                    getConnectorPropertyVersion( request ),
                    getConnectorRefreshVersion( request ) );
            break;
        case CHANGE_CONNECTOR_PROPERTIES:

            event = createChangeConnectorPropertiesEvent( getConnectorID( request ),
                    getConnectorDefinitionVersion( request ),
                    getConnectorPropertyVersion( request ),
                    getConnectorRefreshVersion( request ) );
            break;
        case REFRESH_CONNECTOR:

            // Same options as ALTER_CONNECTOR; only the event type tells them apart.
            event = createRefreshConnectorEvent( getConnectorID( request ),
                    getConnectorDefinitionVersion( request ),
                    getConnectorPropertyVersion( request ),
                    getConnectorRefreshVersion( request ) );
            break;
        case RENAME_CONNECTOR:

            // Carries no versions, only the ID and the new name.
            event = createRenameConnectorEvent( getConnectorID( request ),
                    getNewConnectorName( request ) );
            break;
        case DROP_CONNECTOR:

            // Rebuilds from the ID alone, matching the two options the sender writes.
            event = createDropConnectorEvent( getConnectorID( request ) );
            break;
        case CHANGE_STATISTICS:

            event = createChangeStatisticsEvent( getConnectorID( request ),
                    getStatisticsVersion( request ) );
            break;
        case DROP_STATISTICS:

            event = createDropStatisticsEvent( getConnectorID( request ) );
            break;
        case CHANGE_PARAMETERS:

            // This event has no connector ID; only the parameters version is read.
            event = createChangeParametersEvent( getParametersVersion( request ) );
            break;
        case SYNCHRONIZE:

            // No event is built, null is returned
            break;
        // Reached only by EventType constants added without a case here; getEventType already
        // rejects unknown names.
        default:

            // Reads the type again from the request to name it in the error.
            throw ClusterManagerExceptionHelper.unknownEventType(
                    getEventType( request ).name() );
        }
        return event;

    }

    /**
     * @param request request
     * @return fetch from the request the EventType
     * @throws ClusterManagerException failed to rebuild the request-borne event
     */
    private static ClusterEvent.EventType getEventType(
            final Request request )
            throws ClusterManagerException {
        // Retrieve the option
        Option option = request.getOption( ClusterEventOption.EVENT_TYPE.getName() );
        // Any request without this option is rejected instead of being treated as SYNCHRONIZE.
        if ( option == null ) {
            throw ClusterManagerExceptionHelper.missingEventType();
        }

        ClusterEvent.EventType result = null;
        try {
            // The match is exact and case sensitive against the enum constant names, which is what
            // createRequest writes with name().
            result = ClusterEvent.EventType.valueOf( option.getString() );
        } catch ( IllegalArgumentException e ) {
            // Converted so callers see a ClusterManagerException and not the unchecked
            // IllegalArgumentException.
            throw ClusterManagerExceptionHelper.unknownEventType( option.getString() );
        }

        return result;
    }

    /**
     * @param request request
     * @return fetch from the request the connectorID
     * @throws ClusterManagerException failed to rebuild the request-borne event
     */
    private static String getConnectorID( final Request request )
            throws ClusterManagerException {
        // Retrieve the option
        Option option = request.getOption( ClusterEventOption.CONNECTOR_ID.getName() );
        // The option must exist, but its value is not checked here for null or empty.
        if ( option == null ) {
            throw ClusterManagerExceptionHelper.missingConnectorID();
        }

        return option.getString();
    }

    /**
     * @param request request
     * @return fetch from the request the new connector name
     * @throws ClusterManagerException failed to rebuild the request-borne event
     */
    private static String getNewConnectorName( final Request request )
            throws ClusterManagerException {
        // Retrieve the option
        Option option = request.getOption( ClusterEventOption.CONNECTOR_NAME.getName() );
        if ( option == null ) {
            throw ClusterManagerExceptionHelper.missingConnectorName();
        }

        return option.getString();
    }

    /**
     * @param request request
     * @return fetch from the request the connector definition version
     * @throws ClusterManagerException failed to rebuild the request-borne event
     */
    private static long getConnectorDefinitionVersion(
            final Request request )
            throws ClusterManagerException {
        // Retrieve the option
        Option option = request.getOption( ClusterEventOption.DEFINITION_VERSION.getName() );
        if ( option == null ) {
            throw ClusterManagerExceptionHelper.missingConnectorDefinitionVersion();
        }

        // The sender stores a Long, and it is read back with getLong.
        return option.getLong();
    }

    /**
     * @param request request
     * @return fetch from the request the connector property version
     * @throws ClusterManagerException failed to rebuild the request-borne event
     */
    private static long getConnectorPropertyVersion(
            final Request request )
            throws ClusterManagerException {
        // Retrieve the option
        Option option = request.getOption( ClusterEventOption.PROPERTY_VERSION.getName() );
        if ( option == null ) {
            throw ClusterManagerExceptionHelper.missingConnectorPropertyVersion();
        }

        return option.getLong();
    }

    /**
     * @param request request
     * @return fetch from the request the connector refresh version
     * @throws ClusterManagerException failed to rebuild the request-borne event
     */
    private static long getConnectorRefreshVersion(
            final Request request )
            throws ClusterManagerException {
        // Retrieve the option
        Option option = request.getOption( ClusterEventOption.REFRESH_VERSION.getName() );
        if ( option == null ) {
            throw ClusterManagerExceptionHelper.missingConnectorRefreshVersion();
        }

        return option.getLong();
    }

    /**
     * @param request request
     * @return fetch from the request the statistics version of the connector
     * @throws ClusterManagerException failed to rebuild the request-borne event
     */
    private static long getStatisticsVersion( final Request request )
            throws ClusterManagerException {
        // Retrieve the option
        Option option = request.getOption( ClusterEventOption.STATISTICS_VERSION.getName() );
        if ( option == null ) {
            throw ClusterManagerExceptionHelper.missingStatisticsVersion();
        }

        return option.getLong();
    }

    /**
     * @param request request
     * @return fetch from the request the version of the parameters
     * @throws ClusterManagerException failed to rebuild the request-borne event
     */
    private static long getParametersVersion( final Request request )
            throws ClusterManagerException {
        // Retrieve the option
        Option option = request.getOption( ClusterEventOption.PARAMETERS_VERSION.getName() );
        if ( option == null ) {
            throw ClusterManagerExceptionHelper.missingParametersVersion();
        }

        return option.getLong();
    }

    /**
     * Marshalls the {@link ClusterEvent} into a {@link Request}. Returns an INVALIDATE_CACHE request.
     *
     * @param event the instance of the cluster event to broadcast
     * @return the built request.
     * @see #createEvent(Request)
     * @throws ClusterManagerException failed to marshall the cluster event
     */
    public static Request createRequest( final ClusterEvent event ) throws ClusterManagerException {
        Request request;
        // Switching over the event to build request depending on event type
        switch ( event.getEventType() ) {
        case ALTER_CONNECTOR: {
            // Downcasting
            AlterConnectorEvent connectorEvent = (AlterConnectorEvent) event;

            // Constructing the request

            String requestName = RequestType.INVALIDATE_CACHE.getName();
            // Capacity 5 matches the event type, ID and three versions.
            List<Option> options = new ArrayList<Option>( 5 );
            // Add the event type
            String eventTypeName = ClusterEventOption.EVENT_TYPE.getName();
            // Written with name() so that valueOf in getEventType can read it back.
            String eventTypeValue = connectorEvent.getEventType().name();
            Option eventTypeOption = new Option( eventTypeName, eventTypeValue );
            options.add( eventTypeOption );
            // Add the connector ID
            String connectorIdName = ClusterEventOption.CONNECTOR_ID.getName();
            String connectorIdValue = connectorEvent.getConnectorID();
            Option connectorIdOption = new Option( connectorIdName,
                                                   connectorIdValue );
            options.add( connectorIdOption );
            // Add the definition
            String definitionVersionName = ClusterEventOption.DEFINITION_VERSION.getName();
            // Autoboxed to Long so the Option is created with a numeric value.
            Long definitionVersionValue = connectorEvent.getConnectorDefinitionVersion();
            Option definitionVersionOption = new Option(
                    definitionVersionName, definitionVersionValue );
            options.add( definitionVersionOption );
            // Add the property version
            String propertyVersionName = ClusterEventOption.PROPERTY_VERSION.getName();
            Long propertyVersionValue = connectorEvent.getConnectorPropertyVersion();
            Option propertyVersionOption = new Option( propertyVersionName,
                                                       propertyVersionValue );
            options.add( propertyVersionOption );
            // Add the refresh version
            String refreshVersionName = ClusterEventOption.REFRESH_VERSION.getName();
            Long refreshVersionValue = connectorEvent.getConnectorRefreshVersion();
            Option refreshVersionOption = new Option( refreshVersionName,
                                                      refreshVersionValue );
            options.add( refreshVersionOption );

            // Build the request
            request = new Request( requestName, options );

            break;
        }
        case CHANGE_CONNECTOR_PROPERTIES: {
            // Downcasting
            ChangeConnectorPropertiesEvent connectorEvent = (ChangeConnectorPropertiesEvent) event;

            // Constructing the request

            String requestName = RequestType.INVALIDATE_CACHE.getName();
            List<Option> options = new ArrayList<Option>( 5 );
            // Add the event type
            String eventTypeName = ClusterEventOption.EVENT_TYPE.getName();
            String eventTypeValue = connectorEvent.getEventType().name();
            Option eventTypeOption = new Option( eventTypeName, eventTypeValue );
            options.add( eventTypeOption );
            // Add the connector ID
            String connectorIdName = ClusterEventOption.CONNECTOR_ID.getName();
            String connectorIdValue = connectorEvent.getConnectorID();
            Option connectorIdOption = new Option( connectorIdName,
                                                   connectorIdValue );
            options.add( connectorIdOption );
            // Add the definition
            String definitionVersionName = ClusterEventOption.DEFINITION_VERSION.getName();
            Long definitionVersionValue = connectorEvent.getConnectorDefinitionVersion();
            Option definitionVersionOption = new Option(
                    definitionVersionName, definitionVersionValue );
            options.add( definitionVersionOption );
            // Add the property
            String propertyVersionName = ClusterEventOption.PROPERTY_VERSION.getName();
            Long propertyVersionValue = connectorEvent.getConnectorPropertyVersion();
            Option propertyVersionOption = new Option( propertyVersionName,
                                                       propertyVersionValue );
            options.add( propertyVersionOption );
            // Add the refresh
            String refreshVersionName = ClusterEventOption.REFRESH_VERSION.getName();
            Long refreshVersionValue = connectorEvent.getConnectorRefreshVersion();
            Option refreshVersionOption = new Option( refreshVersionName,
                                                      refreshVersionValue );
            options.add( refreshVersionOption );

            // Build the request
            request = new Request( requestName, options );

            break;
        }
        case REFRESH_CONNECTOR: {
            // Downcasting
            RefreshConnectorEvent connectorEvent = (RefreshConnectorEvent) event;

            // Constructing the request

            String requestName = RequestType.INVALIDATE_CACHE.getName();
            List<Option> options = new ArrayList<Option>( 5 );
            // Add the event type
            String eventTypeName = ClusterEventOption.EVENT_TYPE.getName();
            String eventTypeValue = connectorEvent.getEventType().name();
            Option eventTypeOption = new Option( eventTypeName, eventTypeValue );
            options.add( eventTypeOption );
            // Add the connector ID
            String connectorIdName = ClusterEventOption.CONNECTOR_ID.getName();
            String connectorIdValue = connectorEvent.getConnectorID();
            Option connectorIdOption = new Option( connectorIdName,
                                                   connectorIdValue );
            options.add( connectorIdOption );
            // Add the definition
            String definitionVersionName = ClusterEventOption.DEFINITION_VERSION.getName();
            Long definitionVersionValue = connectorEvent.getConnectorDefinitionVersion();
            Option definitionVersionOption = new Option(
                    definitionVersionName, definitionVersionValue );
            options.add( definitionVersionOption );
            // Add the property
            String propertyVersionName = ClusterEventOption.PROPERTY_VERSION.getName();
            Long propertyVersionValue = connectorEvent.getConnectorPropertyVersion();
            Option propertyVersionOption = new Option( propertyVersionName,
                                                       propertyVersionValue );
            options.add( propertyVersionOption );
            // Add the refresh
            String refreshVersionName = ClusterEventOption.REFRESH_VERSION.getName();
            Long refreshVersionValue = connectorEvent.getConnectorRefreshVersion();
            Option refreshVersionOption = new Option( refreshVersionName,
                                                      refreshVersionValue );
            options.add( refreshVersionOption );

            // Build the request
            request = new Request( requestName, options );

            break;
        }
        // Three options: type, ID and new name, read back by getNewConnectorName.
        case RENAME_CONNECTOR: {
            // Downcasting
            RenameConnectorEvent connectorEvent = (RenameConnectorEvent) event;

            // Constructing the request

            String requestName = RequestType.INVALIDATE_CACHE.getName();
            List<Option> options = new ArrayList<Option>( 3 );
            // Add the event type
            String eventTypeName = ClusterEventOption.EVENT_TYPE.getName();
            String eventTypeValue = connectorEvent.getEventType().name();
            Option eventTypeOption = new Option( eventTypeName, eventTypeValue );
            options.add( eventTypeOption );
            // Add the connector ID
            String connectorIdName = ClusterEventOption.CONNECTOR_ID.getName();
            String connectorIdValue = connectorEvent.getConnectorID();
            Option connectorIdOption = new Option( connectorIdName,
                                                   connectorIdValue );
            options.add( connectorIdOption );
            // Add the connector name
            String connectorNameName = ClusterEventOption.CONNECTOR_NAME.getName();
            String connectorNameValue = connectorEvent.getNewConnectorName();
            Option connectorNameOption = new Option( connectorNameName,
                                                     connectorNameValue );
            options.add( connectorNameOption );

            // Build the request
            request = new Request( requestName, options );

            break;
        }
        // The cast to the abstract base also works for DropConnectorEvent, and only its ID is
        // sent, so any version fields are not transmitted.
        case DROP_CONNECTOR: {
            // Downcasting
            AbstractConnectorClusterEvent connectorEvent = (AbstractConnectorClusterEvent) event;

            // Constructing the request

            String requestName = RequestType.INVALIDATE_CACHE.getName();
            List<Option> options = new ArrayList<Option>( 2 );
            // Add the event type
            String eventTypeName = ClusterEventOption.EVENT_TYPE.getName();
            String eventTypeValue = connectorEvent.getEventType().name();
            Option eventTypeOption = new Option( eventTypeName, eventTypeValue );
            options.add( eventTypeOption );
            // Add the connector ID
            String connectorIdName = ClusterEventOption.CONNECTOR_ID.getName();
            String connectorIdValue = connectorEvent.getConnectorID();
            Option connectorIdOption = new Option( connectorIdName,
                                                   connectorIdValue );
            options.add( connectorIdOption );

            // Build the request
            request = new Request( requestName, options );

            break;
        }
        // The statistics event is not a connector event, so it has its own cast and options.
        case CHANGE_STATISTICS: {
            // Downcasting
            ChangeStatisticsEvent statisticsEvent = (ChangeStatisticsEvent) event;

            // Constructing the request

            String requestName = RequestType.INVALIDATE_CACHE.getName();
            List<Option> options = new ArrayList<Option>( 3 );
            // Add the event type
            String eventTypeName = ClusterEventOption.EVENT_TYPE.getName();
            String eventTypeValue = statisticsEvent.getEventType().name();
            Option eventTypeOption = new Option( eventTypeName, eventTypeValue );
            options.add( eventTypeOption );
            // Add the connector ID
            String connectorIdName = ClusterEventOption.CONNECTOR_ID.getName();
            String connectorIdValue = statisticsEvent.getConnectorID();
            Option connectorIdOption = new Option( connectorIdName,
                                                   connectorIdValue );
            options.add( connectorIdOption );
            // Add the statistics version
            String statisticsVersionName = ClusterEventOption.STATISTICS_VERSION.getName();
            Long statisticsVersionValue = statisticsEvent.getStatisticsVersion();
            Option statisticsVersionOption = new Option( statisticsVersionName,
                                                         statisticsVersionValue );
            options.add( statisticsVersionOption );

            // Build the request
            request = new Request( requestName, options );

            break;
        }
        // Sends only the type and the ID, the two options createEvent reads back for
        // DROP_STATISTICS.
        case DROP_STATISTICS: {
            // Downcasting
            DropStatisticsEvent statisticsEvent = (DropStatisticsEvent) event;

            // Constructing the request

            String requestName = RequestType.INVALIDATE_CACHE.getName();
            List<Option> options = new ArrayList<Option>( 3 );
            // Add the event type
            String eventTypeName = ClusterEventOption.EVENT_TYPE.getName();
            String eventTypeValue = statisticsEvent.getEventType().name();
            Option eventTypeOption = new Option( eventTypeName, eventTypeValue );
            options.add( eventTypeOption );
            // Add the connector ID
            String connectorIdName = ClusterEventOption.CONNECTOR_ID.getName();
            String connectorIdValue = statisticsEvent.getConnectorID();
            Option connectorIdOption = new Option( connectorIdName,
                                                   connectorIdValue );
            options.add( connectorIdOption );

            // Build the request
            request = new Request( requestName, options );

            break;
        }
        // The only case with no connector ID: type plus parameters version.
        case CHANGE_PARAMETERS: {
            // Downcasting
            ChangeParametersEvent parametersEvent = (ChangeParametersEvent) event;

            // Constructing the request

            String requestName = RequestType.INVALIDATE_CACHE.getName();
            List<Option> options = new ArrayList<Option>( 2 );
            // Add the event type
            String eventTypeName = ClusterEventOption.EVENT_TYPE.getName();
            String eventTypeValue = parametersEvent.getEventType().name();
            Option eventTypeOption = new Option( eventTypeName, eventTypeValue );
            options.add( eventTypeOption );
            // Add the parameters version
            String parametersVersionName = ClusterEventOption.PARAMETERS_VERSION.getName();
            Long parametersVersionValue = parametersEvent.getParametersVersion();
            Option statisticsVersionOption = new Option(
                    parametersVersionName, parametersVersionValue );
            options.add( statisticsVersionOption );

            // Build the request
            request = new Request( requestName, options );

            break;
        }
        // Also reached by SYNCHRONIZE, so a synchronize event cannot be marshalled and throws
        // here.
        default: {
            // Gives the unhandled type name in the error.
            throw ClusterManagerExceptionHelper.unknownEventType( event.getEventType().name() );
        }
        }
        // Always assigned, because every case either assigns a request or throws.
        return request;

    }

    /**
     * Creates a {@link DropConnectorEvent}
     * 
     * @param connectorID
     * @return a {@link DropConnectorEvent}
     */
    public static DropConnectorEvent createDropConnectorEvent(
            final String connectorID ) {
        // Only the ID is set, so its versions stay zero.
        return new DropConnectorEvent( connectorID );
    }

    /**
     * Creates a {@link RefreshConnectorEvent}
     * 
     * @param connectorID
     * @param connectorDefinitionVersion
     * @param connectorPropertyVersion
     * @param connectorRefreshVersion
     * @return a {@link RefreshConnectorEvent}
     */
    public static RefreshConnectorEvent createRefreshConnectorEvent(
            final String connectorID,
            final long connectorDefinitionVersion,
            final long connectorPropertyVersion,
            final long connectorRefreshVersion ) {
        return new RefreshConnectorEvent( connectorID,
                                          connectorDefinitionVersion,
                                          connectorPropertyVersion,
                                          connectorRefreshVersion );
    }

    /**
     * Creates a {@link AlterConnectorEvent}
     * 
     * @param connectorID
     * @param connectorDefinitionVersion
     * @param connectorPropertyVersion
     * @param connectorRefreshVersion
     * @return a {@link AlterConnectorEvent}
     */
    public static AlterConnectorEvent createAlterConnectorEvent(
            final String connectorID,
            final long connectorDefinitionVersion,
            final long connectorPropertyVersion,
            final long connectorRefreshVersion ) {
        return new AlterConnectorEvent( connectorID,
                                        connectorDefinitionVersion,
                                        connectorPropertyVersion,
                                        connectorRefreshVersion );
    }

    /**
     * Creates a {@link RenameConnectorEvent}
     * 
     * @param connectorID the connector ID
     * @param newConnectorName the new name
     * @return a {@link RenameConnectorEvent}
     */
    public static RenameConnectorEvent createRenameConnectorEvent(
            final String connectorID,
            final String newConnectorName ) {
        // The new name is sent as the ConnectorName option and read back by createEvent.
        return new RenameConnectorEvent( connectorID, newConnectorName );
    }

    /**
     * Creates a {@link ChangeConnectorPropertiesEvent}
     * 
     * @param connectorID
     * @param connectorDefinitionVersion
     * @param connectorPropertyVersion
     * @param connectorRefreshVersion
     * @return {@link ChangeConnectorPropertiesEvent} created
     */
    public static ChangeConnectorPropertiesEvent createChangeConnectorPropertiesEvent(
            final String connectorID,
            final long connectorDefinitionVersion,
            final long connectorPropertyVersion,
            final long connectorRefreshVersion ) {
        return new ChangeConnectorPropertiesEvent( connectorID,
                                                   connectorDefinitionVersion,
                                                   connectorPropertyVersion,
                                                   connectorRefreshVersion );
    }

    /**
     * Creates a {@link ChangeStatisticsEvent}
     * 
     * @param connectorID connectorID
     * @param statisticsVersion statisticsVersion
     * @return {@link ChangeStatisticsEvent} the created {@link ChangeStatisticsEvent}
     */
    public static ChangeStatisticsEvent createChangeStatisticsEvent(
            final String connectorID,
            final long statisticsVersion ) {
        // The version is passed as given; no range or order is checked here.
        return new ChangeStatisticsEvent( connectorID, statisticsVersion );
    }

    /**
     * Creates a {@link DropStatisticsEvent}
     * 
     * @param connectorID dropped connector id
     * @return {@link DropStatisticsEvent} the created {@link DropStatisticsEvent}
     */
    public static DropStatisticsEvent createDropStatisticsEvent(
            final String connectorID ) {
        return new DropStatisticsEvent( connectorID );
    }

    /**
     * Creates a {@link ChangeParametersEvent}
     * 
     * @param parametersVersion new version of the parameters
     * @return a {@link ChangeParametersEvent} freshly created
     */
    public static ChangeParametersEvent createChangeParametersEvent(
            final long parametersVersion ) {
        // The version is stored as given, with no check on its value.
        return new ChangeParametersEvent( parametersVersion );
    }
}
