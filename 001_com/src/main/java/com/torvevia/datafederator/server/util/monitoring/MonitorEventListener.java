package com.torvevia.datafederator.server.util.monitoring;

/**
 * Monitor listener interface, describes an update event originated
 * from a monitoring producer. These events may concern messages or a category.
 * 
 */
public interface MonitorEventListener
{
    /**
     * Notifies changes for the specified category object.
     * @param category monitoring category object to notify.
     */
    public void process(Category category);

    /**
     * Notifies changes for the specified message object.
     * @param message monitoring message object to notify.
     */
    public void process(Message message);
}
