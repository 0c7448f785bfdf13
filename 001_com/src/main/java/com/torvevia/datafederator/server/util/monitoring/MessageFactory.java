package com.torvevia.datafederator.server.util.monitoring;

/**
 * Factory for Messages.
 * 
 */
public class MessageFactory
{
    /**
     * Creates a monitoring message.
     * @param messageDef message definition.
     * @param categoryIdElements category identifier array.
     * @param timestamp timestamp.
     * @param value any object to monitor.
     * @return message object.
     */
    static public Message createMessage(MessageDef messageDef, final Object[] categoryIdElements, long timestamp, Object value)
    {
        // build Category Id
        CategoryId id = new CategoryId(categoryIdElements);
        return createMessage(messageDef, id, timestamp, value);
    }

    /**
     * Creates a monitoring message.
     * @param messageDef message definition.
     * @param categoryId category identifier.
     * @param timestamp timestamp.
     * @param value any object to monitor.
     * @return message object.
     */
    static public Message createMessage(MessageDef messageDef, CategoryId categoryId, long timestamp, Object value)
    {
        return new Message(messageDef, categoryId, timestamp, value);
    }
}
