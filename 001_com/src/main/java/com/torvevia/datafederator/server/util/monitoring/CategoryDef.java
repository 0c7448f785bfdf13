package com.torvevia.datafederator.server.util.monitoring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract definition of a category of monitoring messages.
 */
public abstract class CategoryDef implements Iterable<MessageDef>
{
    /**
     * Cardinality limit for message definitions in a category.
     */
    public static final int MAX_MESSAGE_DEF_COUNT = 0x100;

    /**
     * Index of this category
     * Just used for making MessageDef's globalIds unique.
     */
    private int index;
    
    /**
     * Name of this category.
     */
    private final String name;

    /**
     * Message definitions.
     */
    private MessageDef messageDefs[];

    /**
     * Temporary List used for storing messageDefs
     * while initializing. It is set to null once
     * the list is frozen.
     */
    private List<MessageDef> tempMessageDefList;

    /**
     * The lowest message level for messageDefs of this categoryDef.
     */
    private Level lowestMessageLevel = Level.L4;

    /**
     * True if this category can no longer be changed,
     * i.e. when the initialization phase is finished. 
     */
    private boolean readonly = false;

    /**
     * Protected constructor.
     * @param name category name.
     */
    @SuppressWarnings("unchecked")
    protected CategoryDef(String name)
    {
        this.name     = name;
        // The list is pre-filled with MAX_MESSAGE_DEF_COUNT nulls so set() can place each
        // definition at its own index in any order; an index of 256 or more, or below 0, makes
        // set() throw.
        this.tempMessageDefList = new ArrayList<MessageDef>(MAX_MESSAGE_DEF_COUNT);
        for(int i = 0; i < MAX_MESSAGE_DEF_COUNT; i++)
        {
            tempMessageDefList.add(null);
        }
    }

    /**
     * @return category name.
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Calculates the local index of a MessageDef given its global index.
     * the global index is defined as follow:
     *   (CategoryDef index * MAX_MESSAGE_DEF_COUNT) + MessageDef index
     * @param messageDefGlobalId global index of a MessageDef.
     * @return local index of MessageDef.
     */
    public static Integer getMessageDefLocalId(Integer messageDefGlobalId)
    {
        // Example: with 256 slots per category, global id 515 is category 2, local index 3.
        return messageDefGlobalId % MAX_MESSAGE_DEF_COUNT;
    }

    /**
     * Whether this message definition is contained in this category.
     * @param messageDef message definition.
     * @return true if message definition is contained in this category.
     */
    public boolean contains(MessageDef messageDef)
    {
        // Compares only with the definition stored at that index. This needs validate() to have
        // run first, and an index outside 0..count-1 makes the array access throw.
        return messageDefs[messageDef.getIndex()].equals(messageDef);
    }

    /* (non-Javadoc)
     * Implements Iterable#iterator()
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<MessageDef> iterator()
    {
       List<MessageDef> list = Arrays.asList(messageDefs);
       return list.iterator();
    }

    /**
     * Returns the message definition associated with the specified local message index.
     * @param messageDefIndex local message index.
     * @return message definition associated with the specified local message index.
     */
    public MessageDef getMessageDef(Integer messageDefIndex)
    {
        return messageDefs[messageDefIndex];
    }

    /**
     * @return message definition count.
     */
    public int getMessageDefCount()
    {
        return messageDefs.length;
    }

    /**
     * Adds a message definition to this category.
     * Actual addition is deferred to validate.
     * @param messageDef message definition to add.
     * @throws MonitorException if this category has already been validated.
     */
    public void addMessageDef(MessageDef messageDef) throws MonitorException
    {
        if(!readonly)
        {
            // A second definition with the same index silently replaces the first one.
            tempMessageDefList.set(messageDef.getIndex(), messageDef);
            // Keeps the minimum, so the field starts at L4 and can only move down toward L0.
            if(messageDef.getLevel().compareTo(lowestMessageLevel) < 0)
            {
                lowestMessageLevel = messageDef.getLevel();
            }
        }
        else
        {
            MonitorExceptionHelper.raiseChangeReadOnlyProperty();
        }
    }

    /**
     * Lowest message level for messageDefs in this category.
     * It is determined by calling addMessageDef.
     * @return lowest message level.
     */
    public Level getLowestMessageLevel()
    {
        return lowestMessageLevel;
    }

    /**
     * @return identifier length associated to this category.
     */
    public abstract int getIdLength();

    /**
     * Returns the index of this category.
     * @return the index of this category.
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Sets the index of this category.
     * @param id the index of this category.
     */
    public void setIndex(int id)
    {
        this.index = id;
    }

    /**
     * Validate the structure of this CategoryDef. Checks that the message
     * definitions occupy contiguous indexes starting at 0 and that each one
     * is stored at its own index. Otherwise, an exception is thrown.
     * 
     * Must be called when the category is completely defined. Afterwards
     * the category is read-only and addMessageDef throws an exception.
     * 
     * This is essentially a fail fast method.
     * 
     * @throws MonitorException 
     * 
     * May throw the following exception:
     * - {@link com.torvevia.datafederator.server.util.monitoring.MonitorExceptionHelper.raiseInvalidCategoryDef() InvalidCategoryDef}
     */
    public void validate() throws MonitorException
    {
        // Repeated calls do nothing, so the array built by the first call is kept.
        if(readonly)
        {
            return;
        }
        //check tempMessageDefList
        int index = 0;
        
        // Takes the leading run of non-null entries; each entry must sit at the index it reports.
        while(index < tempMessageDefList.size() && tempMessageDefList.get(index) != null)
        {
            if(index != tempMessageDefList.get(index).getIndex() )
            {
                MonitorExceptionHelper.raiseInvalidCategoryDef(this);
            }
            index++;
        }
        // Any definition after the first gap makes the category invalid. For example, indexes
        // 0,1,3 fail because slot 2 is empty.
        for(int i = index; i < tempMessageDefList.size(); i++)
        {
            if(tempMessageDefList.get(i) != null)
            {
                MonitorExceptionHelper.raiseInvalidCategoryDef(this);
            }
        }
        messageDefs = new MessageDef[index];
        for(int i = 0; i < index; i++)
        {
            messageDefs[i] = tempMessageDefList.get(i);
        }
        // Drops the temporary list; once readonly is set, addMessageDef raises instead of touching
        // it.
        tempMessageDefList = null;
        readonly = true;
    }
}
