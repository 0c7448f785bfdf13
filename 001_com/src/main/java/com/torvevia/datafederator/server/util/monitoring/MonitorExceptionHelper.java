package com.torvevia.datafederator.server.util.monitoring;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;

import java.util.Locale;

/**
 * Builds localized MonitorExceptions from message keys. Every raise method throws and never
 * returns normally, which lets callers rely on flow stopping after the call.
 */
public class MonitorExceptionHelper
{   
    /**
     * The component that maps with this package.
     */
    protected static final Component COMPONENT = new Component(MonitorExceptionHelper.class.getPackage(), "monitor");

    private final static String MESSAGE_NOT_IN_CATEGORY_KEY = "MESSAGE_NOT_IN_CATEGORY"; 

    private final static String INVALID_CATEGORY_DEF_KEY = "INVALID_CATEGORY_DEF";
    
    private final static String MESSAGE_DEF_INDEX_OVERFLOW_KEY = "MESSAGE_DEF_INDEX_OVERFLOW";

    private final static String MESSAGE_DEF_INDEX_UNDERFLOW_KEY = "MESSAGE_DEF_INDEX_UNDERFLOW";

    private final static String DUPLICATE_MESSAGE_DEF_INDEX_KEY = "DUPLICATE_MESSAGE_DEF_INDEX";

    private final static String INITIALIZATION_FAILURE_KEY = "INITIALIZATION_FAILURE";

    private final static String UNKNWON_CATEGORY_KEY = "UNKNWON_CATEGORY";
    
    private final static String DUPLICATE_MESSAGE_IN_CATEGORY_KEY = "DUPLICATE_MESSAGE_IN_CATEGORY";
    
    private final static String CHANGE_READ_ONLY_PROPERTY_KEY = "CHANGE_READ_ONLY_PROPERTY";
    
    /**
     * Raises a message not in category exception.  Intended only for failfast assertion behaviour.
     * @param message MessageDef that was not found in the category.
     * @param category Category which the message should be in.
     *
     * @throws MonitorException always
     */
    public static void raiseMessageNotInCategory(MessageDef message, CategoryDef category) throws MonitorException
    {
        throw createMonitorException(
        		MESSAGE_NOT_IN_CATEGORY_KEY, 
                (Exception)null,
                message.getName(),
                category.getName()
                );
    }

    /**
     * Raises an invalid category definition exception.  Intended only for failfast assertion behaviour.
     * @param categoryDef Category the error is thrown for
     *
     * @throws MonitorException always
     */
    public static void raiseInvalidCategoryDef(CategoryDef categoryDef) throws MonitorException
    {
        throw createMonitorException(
        		INVALID_CATEGORY_DEF_KEY, 
                (Exception)null,
                categoryDef.getName()
                );
    }
    
    /**
     * Raises a MessageDef index overflow error.  Intended only for failfast assertion behaviour.
     * @param messageDef Message whose index overflowed 
     * @throws MonitorException always
     */
    public static void raiseMessageDefIndexOverflow(MessageDef messageDef) throws MonitorException
    {
        throw createMonitorException(
                MESSAGE_DEF_INDEX_OVERFLOW_KEY,
                (Exception)null,
                new Integer(messageDef.getIndex()),
                new Integer(CategoryDef.MAX_MESSAGE_DEF_COUNT)
                );
    }
    
    /**
     * The message arguments are the definition name, the category name, and both messages' text.
     */
    public static void raiseDuplicateMessageInCategory(Message oldMessage,Message newMessage) throws MonitorException
    {
        throw createMonitorException(
                DUPLICATE_MESSAGE_IN_CATEGORY_KEY,
                (Exception)null,
                oldMessage.getMessageDef().getName(),
                oldMessage.getMessageDef().getCategoryDef().getName(),
                oldMessage.toString(),
                newMessage.toString()
                );
    }

    /**
     * Raises a MessageDef index underflow error.  Intended only for failfast assertion behaviour.
     * @param messageDef MessageDef whose index less than 0 
     * @throws MonitorException always
     */
    public static void raiseMessageDefIndexUnderflow(MessageDef messageDef) throws MonitorException
    {
        throw createMonitorException(
                MESSAGE_DEF_INDEX_UNDERFLOW_KEY,
                (Exception)null,
                new Integer(messageDef.getIndex())
                );
    }
    
    /**
     * Raises a duplicate MessageDef index error. Intended only for failfast assertion behaviour.
     * @param messageDef MessageDef,
     *        whose index is already used in this category. 
     *        The newly inserted message is not added to the category.
     * 
     * @throws MonitorException always
     */
    public static void raiseDuplicateMessageDefIndex(MessageDef messageDef) throws MonitorException
    {
        throw createMonitorException(
                DUPLICATE_MESSAGE_DEF_INDEX_KEY,
                (Exception)null,
                new Integer(messageDef.getIndex())       
        );
    }
    
    public static void raiseInitializationException() throws MonitorException
    {
        throw createMonitorException(
        		INITIALIZATION_FAILURE_KEY,
                (Exception)null,
                (Object[])null
                );
    }
    
    public static void raiseInitializationException(Throwable cause) throws MonitorException
    {
        throw createMonitorException(
        		INITIALIZATION_FAILURE_KEY,
                cause,
                (Object[])null
                );
    }
    
    public static void raiseUnknownCategory(String categoryName) throws MonitorException
    {
        throw createMonitorException(
        		UNKNWON_CATEGORY_KEY,
                (Exception)null,
                categoryName
                );
    }
    
    public static void raiseChangeReadOnlyProperty() throws MonitorException
    {
        throw createMonitorException(
        		CHANGE_READ_ONLY_PROPERTY_KEY,
                (Exception)null,
                (Object[])null
                );
    }
    
    /**
     * Create and return an instance of MonitorException with translation message
     *
     * @param messageKey The key of the message to be translated
     * @param cause The cause of the exception to be raised
     * @param arguments The optional argument of the exception to be raised
     *
     * @return The exception
     */
    private static MonitorException createMonitorException(final String messageKey, final Throwable cause,
    		final Object... arguments)
    {
    	// The arguments fill the key's pattern in the default locale; the argument count must
    	// match the pattern for that key.
    	String message = MessageHelper.format(COMPONENT, Locale.getDefault(),
    			messageKey, arguments);

        return new MonitorException(message, cause);
    }
}
