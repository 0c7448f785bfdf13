package com.torvevia.datafederator.server.util.monitoring;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Aggregation of monitoring messages for a same category.
 */
public class Category implements Iterable<Message>
{
    /**
     * Category id.
     */
    private CategoryId id;

    /**
     * Category definition.
     */
    private CategoryDef categoryDef;

    /**
     * Collection of messages in this category.
     */
    protected Message messages[];

    /**
     * Protected constructor dedicated to overriding subclasses
     * (no id and no category).
     */
    protected Category()
    {
    }

    /**
     * Constructor.
     * @param categoryDef category definition.
     * @param id category id.
     */
    @SuppressWarnings("unchecked")
    public Category(final CategoryDef categoryDef, final CategoryId id)
    {
        this.categoryDef = categoryDef;
        this.id          = id;
        // The array has one slot per message definition, so getMessageDefCount() must be final
        // (after validate()) before a Category is built.
        this.messages    = new Message [categoryDef.getMessageDefCount()];
    }

    /**
     * @return category id.
     */
    public final CategoryId getId()
    {
        return id;
    }

    /**
     * @return category definition.
     */
    public final CategoryDef getCategoryDef()
    {
        return categoryDef;
    }

    /**
     * Adds a message.
     * @param message message to add.
     * @throws MonitorException if message definition does not belong to this category
     * or there is another message with the same message definition in this category.
     */
    public void addMessage(Message message) throws MonitorException
    {
        if ( getCategoryDef().contains(message.getMessageDef()) )
        {
            // The slot is indexed by the definition's local index, so a category holds at most one
            // message per definition; a second one with the same definition is rejected rather
            // than replacing the first.
            if ( messages[message.getMessageDef().getIndex()] == null )
            {
                messages[message.getMessageDef().getIndex()] = message;
            }
            else
            {
                // raise exception: message definition already added to category
                MonitorExceptionHelper.raiseDuplicateMessageInCategory(messages[message.getMessageDef().getIndex()], message);
            }
        }
        else
        {
            // raise exception: message definition does not belong to category
            MonitorExceptionHelper.raiseMessageNotInCategory(message.getMessageDef(), categoryDef);
        }
    }

    /**
     * Removes the message associated with a message definition.
     * @param messageDef message definition whose message is removed.
     */
    public void removeMessage(MessageDef messageDef)
    {
        // A null definition is ignored; a valid definition whose slot is already empty leaves it
        // empty.
        if ( messageDef == null ){ return; }

        messages[messageDef.getIndex()] = null;
    }

    /**
     * @param messageDef message definition.
     * @return message in this category that corresponds to the provided message definition.
     */
    public Message getMessage(MessageDef messageDef)
    {
        // Returns null when no message has been added for this definition.
        return messages[messageDef.getIndex()];
    }

    /* (non-Javadoc)
     * Implements Iterable#iterator()
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<Message> iterator()
    {
        // The iterator walks every slot in definition order and yields null for definitions
        // without a message.
        return Arrays.asList(messages).iterator();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // header: name and id
        sb.append(this.categoryDef.getName());
        sb.append(" [");
        sb.append(System.getProperty("line.separator"));
        sb.append("  id=");
        sb.append(this.id.toString());
        sb.append(System.getProperty("line.separator"));

		// messages
        for ( int i = 0; i < messages.length; ++i )
        {
            sb.append('\t');
            sb.append(categoryDef.getMessageDef(i).getName());
            sb.append('=');
            if ( messages[i] != null )
            {
                if ( messages[i].getMessageDef().hasTimestamp() )
                {
                    sb.append('[');
                    sb.append(messages[i].getTimestamp());
                    sb.append(']');
                }
                if ( messages[i].getMessageDef().hasValue() )
                {
                    sb.append(messages[i].getMessageDef().getValueType());
                    sb.append('(');
                    sb.append(messages[i].getValue());
                    sb.append(')');
                }
            }
            sb.append(System.getProperty("line.separator"));
        }

        // closing brace
        sb.append(']');
        sb.append(System.getProperty("line.separator"));

        return sb.toString();
    }
}
