package com.torvevia.datafederator.server.util.monitoring;

/**
 * One monitoring value of a category instance: its definition, the id of the category instance it
 * belongs to, a timestamp (-1 when unset) and the value.
 */
public class Message {

    private final MessageDef messageDef;

    private final CategoryId parentId;

    private final long timestamp;

    private final Object value;

    /**
     * Nothing is checked here. getName and toString need a non-null definition.
     */
    public Message(MessageDef messageDef, CategoryId parentId, long timestamp, Object value) {
        this.messageDef = messageDef;
        this.parentId = parentId;
        this.timestamp = timestamp;
        this.value = value;
    }

    public MessageDef getMessageDef() {
        return messageDef;
    }

    public String getName() {
        return messageDef.getName();
    }

    public CategoryId getParentId() {
        return parentId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        // For example the name "rows", id elements 12 and 3, an unset timestamp and the value 500
        // give rows[12, 3]@-1=500.
        return messageDef.getName() + parentId + "@" + timestamp + "=" + value;
    }
}
