package com.torvevia.datafederator.server.clustermanager;

/**
 * Signal that the parameters are changed
 */
public class ChangeParametersEvent implements ClusterEvent
{

    /**
     * New parameters version number
     */
    private long parametersVersion;

    /**
     * @param parametersVersion the new version of the parameters
     */
    public ChangeParametersEvent( final long parametersVersion )
    {
        // Sent as the only option besides the event type in the request.
        this.parametersVersion = parametersVersion;
    }

    /**
     * @return parameters version number
     */
    public long getParametersVersion()
    {
        return parametersVersion;
    }

    /**
     * @return EventType.CHANGE_PARAMETERS
     */
    public EventType getEventType()
    {
        // The factory uses this value to decide which class to cast to and which option to read
        // back.
        return EventType.CHANGE_PARAMETERS;
    }

}
