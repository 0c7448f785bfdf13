package com.torvevia.datafederator.server.util.monitoring;

import com.torvevia.datafederator.server.util.monitoring.constant.HasTimestamp;
import com.torvevia.datafederator.server.util.monitoring.constant.ValueType;

/**
 * Definition of a monitoring message: level, category and value type.
 */
public class MessageDef
{
    /**
     * Name.
     */
    private final String name;

    /**
     * Index in category.
     */
    private final int index;
    
    /**
     * Definition level.
     */
    private final Level level;

    /**
     * Value type, Integer, Text, ... Void.
     */
    private final ValueType valueType;

    /**
     * Category definition to which this message definition belongs.
     */
    private final CategoryDef categoryDef;

    /**
     * Has or not a timestamp ?
     */
    private final HasTimestamp hasTimestamp;

    /**
     * Constructor.
     * @param categoryDef parent category, where this message is defined.
     * @param id index in the category.
     * @param name name
     * @param level monitoring level.
     * @param hasTimestamp whether a timestamp is recorded.
     * @param valueType value type.
     */
    public MessageDef(//
        CategoryDef categoryDef, //
        final int id, //
        final String name, //
        final Level level, //
        final HasTimestamp hasTimestamp, //
        final ValueType valueType)
    {
        this.categoryDef = categoryDef;
        this.name      = name;
        this.index     = id;
        this.level     = level;
        this.hasTimestamp  = hasTimestamp;
        this.valueType = valueType;
    }

    /**
     * @return index associated to this message definition.
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @return the unique identifier of this MessageDef:
     * the category index multiplied by CategoryDef.MAX_MESSAGE_DEF_COUNT
     * plus the index of this MessageDef.
     */
    public int getGlobalId()
    {
        // Example: category index 2 and message index 3 give 2*256+3 = 515. Message indexes must
        // stay below 256 for ids to be unique.
        return categoryDef.getIndex()*CategoryDef.MAX_MESSAGE_DEF_COUNT+index;
    }

    /**
     * @return name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return level.
     */
    public Level getLevel()
    {
        return level;
    }

    /**
     * @return categoryDef, this MessageDef is a member of.
     */
    public CategoryDef getCategoryDef()
    {
        return this.categoryDef;
    }

    /**
     * Whether this MessageDef has a timestamp.
     * @return whether this MessageDef logs the time when it is received by the server.
     */
    public boolean hasTimestamp()
    {
        return hasTimestamp == HasTimestamp.TRUE;
    }

    /**
     * Whether this MessageDef has a userValue.
     * @return true when a user value is provided to the MessageDef, false otherwise.
     */
    public boolean hasValue()
    {
        return valueType != ValueType.VOID;
    }

    /**
     * Whether values of this MessageDef may contain special characters (i.e. newlines, special ASCII characters, ...).
     * @return true only for TEXT messages.
     */
    public boolean containsSpecialCharacter()
    {
        return valueType == ValueType.TEXT;
    }

    /**
     * @return value type.
     */
    public ValueType getValueType()
    {
        return valueType;
    }
}
