package com.torvevia.datafederator.server.communication.ebus.module;

import com.torvevia.datafederator.common.ExceptionHelper;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.ExceptionCauseChain;
import com.torvevia.datafederator.common.communication.corba.ebus.LeSelect.LeSelectRemoteException;
import com.torvevia.datafederator.server.communicationinterface.module.CommModuleException;
import com.torvevia.datafederator.server.legacycore.QSVersion;
import com.torvevia.datafederator.server.util.Constants;
import com.torvevia.datafederator.server.util.ErrorCodes;
import com.torvevia.datafederator.server.util.cascade.CascadeCloseExceptionKeeper;

import java.sql.SQLException;

/**
 * Utility class for the convertions of exceptions from one type to another.
 */
public class ExceptionConverter
{

    /**
     * Converts a {@link SQLException} and all its chained
     * {@link SQLException SQLExceptions} to a single
     * {@link LeSelectRemoteException}, one entry per exception of the chain,
     * with an empty support message for each entry.
     * 
     * @param e
     *            the exception to be converted.
     * @return the corresponding {@link LeSelectRemoteException}.
     */
    public static LeSelectRemoteException convert (SQLException e)
    {
        //
        // First, compute the number of SQLException in the nexted list:
        //
        int count = (1);
        // Counting starts at 1 because the given exception is itself the first entry; the walk
        // only counts the chained ones after it, so e must not be null.
        SQLException tmpEx = e;
        while ((tmpEx = tmpEx.getNextException()) != null) {
            count++;
        }

        //
        // Second, convert each exception to a class used by the protocol
        // LeSelect for exceptions, in the order of the chain.
        //
        tmpEx = e;
        // All six arrays share one length so index i describes the same exception in each; the
        // protocol structure relies on that alignment.
        int[] codes = new int[count];
        String[] sqlStates = new String[count];
        String[] messages = new String[count];
        String[] classes = new String[count];
        ExceptionCauseChain[] causes = new ExceptionCauseChain[count];
        String[] supportMessages = new String[count];
        for (int i = 0; i < count; i++) {

            codes[i] = tmpEx.getErrorCode();

            // Concatenating with an empty string turns a null SQL state into the text "null"
            // rather than a null array entry.
            sqlStates[i] = (tmpEx.getSQLState() + "");

            messages[i] = (tmpEx.getMessage() + "");

            classes[i] = (tmpEx.getClass().getName());

            // A null cause yields an ExceptionCauseChain with zero-length arrays, never a null
            // element.
            causes[i] = convertCause(tmpEx.getCause());

            supportMessages[i] = "";

            // After the last entry this becomes null, which is fine because the loop ends on the
            // count taken above.
            tmpEx = tmpEx.getNextException();

        }

        return new LeSelectRemoteException(
            codes,
            sqlStates,
            messages,
            classes,
            causes,
            supportMessages);
    }

    /**
     * Utility method to walk an arbitrary long list of chain exceptions and to
     * return it as the LeSelect transferable structure.
     * 
     * @param cause
     *            the cause to transform.
     * @return the {@link ExceptionCauseChain} structure, empty if no cause
     *         available.
     */
    private static ExceptionCauseChain convertCause (Throwable cause)
    {
        //
        // First, compute the number of causes in the associated list
        //
        int count = (0);
        // Counting starts at 0 here, unlike the SQLException walk, since a null cause means an
        // empty chain. A cause chain that loops back on itself would never end this walk.
        Throwable tmpEx = cause;
        while (tmpEx != null) {
            count++;
            tmpEx = tmpEx.getCause();
        }

        //
        // Second, convert each cause to a class used by the protocol
        // LeSelect for exceptions, in the order of the cause chain.
        //
        tmpEx = cause;
        String[] messages = new String[count];
        String[] classes = new String[count];
        String[] supportMessages = new String[count];
        for (int i = 0; i < count; i++) {

            // A null message becomes the text "null" instead of a null array entry.
            messages[i] = (tmpEx.getMessage() + "");

            classes[i] = (tmpEx.getClass().getName() + "");

            supportMessages[i] = "";

            tmpEx = tmpEx.getCause();

        }

        return new ExceptionCauseChain(messages, classes, supportMessages);
    }

    /**
     * Adds in one {@link LeSelectRemoteException} another
     * {@link LeSelectRemoteException}.
     * 
     * @param ex1
     *            the first parameter.
     * @param ex2
     *            the second parameter.
     * @return the first parameter with the second parameter inserted after it.
     */
    public final static LeSelectRemoteException add (
        LeSelectRemoteException ex1,
        LeSelectRemoteException ex2)
    {
        // Each field is rebuilt as ex1's entries followed by ex2's; for example 2 codes plus 3
        // codes gives 5, with ex2's at indexes 2 to 4.
        int[] codes = new int[ex1.codes.length + ex2.codes.length];
        System.arraycopy(ex1.codes, 0, codes, 0, ex1.codes.length);
        System.arraycopy(
            ex2.codes,
            0,
            codes,
            ex1.codes.length,
            ex2.codes.length);

        String[] messages =
            new String[ex1.messages.length + ex2.messages.length];
        System.arraycopy(ex1.messages, 0, messages, 0, ex1.messages.length);
        System.arraycopy(
            ex2.messages,
            0,
            messages,
            ex1.messages.length,
            ex2.messages.length);

        String[] sqlStates =
            new String[ex1.sqlStates.length + ex2.sqlStates.length];
        System.arraycopy(
            ex1.sqlStates,
            0,
            sqlStates,
            0,
            ex1.sqlStates.length);
        System.arraycopy(
            ex2.sqlStates,
            0,
            sqlStates,
            ex1.sqlStates.length,
            ex2.sqlStates.length);

        String[] classes = new String[ex1.classes.length + ex2.classes.length];
        System.arraycopy(ex1.classes, 0, classes, 0, ex1.classes.length);
        System.arraycopy(
            ex2.classes,
            0,
            classes,
            ex1.classes.length,
            ex2.classes.length);

        ExceptionCauseChain[] causes =
            new ExceptionCauseChain[ex1.causes.length + ex2.causes.length];
        System.arraycopy(ex1.causes, 0, causes, 0, ex1.causes.length);
        System.arraycopy(
            ex2.causes,
            0,
            causes,
            ex1.causes.length,
            ex2.causes.length);

        // Support messages are merged like the other fields: ex1's entries followed by ex2's.
        String[] supportMessages =
            new String[ex1.supportMessages.length + ex2.supportMessages.length];
        System.arraycopy(
            ex1.supportMessages,
            0,
            supportMessages,
            0,
            ex1.supportMessages.length);
        System.arraycopy(
            ex2.supportMessages,
            0,
            supportMessages,
            ex1.supportMessages.length,
            ex2.supportMessages.length);

        // ex1 is changed in place and also returned, so callers may ignore the return value, as
        // unfold does.
        ex1.classes = classes;
        ex1.codes = codes;
        ex1.sqlStates = sqlStates;
        ex1.messages = messages;
        ex1.causes = causes;
        ex1.supportMessages = supportMessages;

        return ex1;
    }

    /**
     * Converts a {@link CommModuleException} to a
     * {@link LeSelectRemoteException}.
     * 
     * @param ex
     *            the exception to be converted.
     * @return the corresponding {@link LeSelectRemoteException}.
     */
    public static LeSelectRemoteException convert (CommModuleException ex)
    {
        // The support message is built here, but create always stores an empty support message, so
        // it never reaches the client.
        return create(
            ErrorCodes.DEFAULT_CODE,
            "HY000",
            ex.getMessage(),
            ex.getClass(),
            ex.getCause(),
            "<server version='"
                + QSVersion.getInstance().getFullComponentName(true)
                + "'>"
                + Constants.EOL
                + ex.getMessage()
                + Constants.EOL
                + ExceptionHelper.stackTrace(ex));
    }

    /**
     * Creates an exception as the LeSelect transfered structure.
     * 
     * @param code
     *            the code of the exception.
     * @param sqlState
     *            the sql state subpart of the exception.
     * @param message
     *            the message subpart of the exception.
     * @param clazz
     *            the class of the exception.
     * @param cause
     *            the cause of the exception.
     * @param supportMessage
     *            the support message for the exception (not transmitted, the
     *            support message is left empty).
     * @return an {@link LeSelectRemoteException} characterized as per the given
     *         parameters.
     */
    public static LeSelectRemoteException create (
        int code,
        String sqlState,
        String message,
        Class clazz,
        Throwable cause,
        String supportMessage)
    {
        // A created exception always holds exactly one entry.
        int count = 1;
        int[] codes = new int[count];
        String[] sqlStates = new String[count];
        String[] messages = new String[count];
        String[] classes = new String[count];
        ExceptionCauseChain[] causes = new ExceptionCauseChain[count];
        String[] supportMessages = new String[count];

        codes[0] = code;
        // Prefixing with an empty string turns a null sqlState or message into the text "null".
        sqlStates[0] = ("" + sqlState);
        messages[0] = ("" + message);
        classes[0] = (clazz.getName());
        causes[0] = convertCause(cause);
        // The supportMessage parameter is deliberately not transmitted; the entry is always empty.
        supportMessages[0] = "";

        return new LeSelectRemoteException(
            codes,
            sqlStates,
            messages,
            classes,
            causes,
            supportMessages);
    }

    /**
     * Converts an {@link CascadeCloseExceptionKeeper} to a
     * {@link LeSelectRemoteException}.
     * <p>
     * For each exception of the chain, when its cause is a
     * {@link LeSelectRemoteException}, that cause is used as is (same class,
     * messages...).
     * <p>
     * Otherwise the result is generated as per the convert method of this
     * class.
     * <p>
     * All the resulting entries are appended to the initial exception, if any.
     * 
     * @param initialEx
     *            the initial exception, if any
     * @param e
     *            the exception to be converted.
     * @return the corresponding {@link LeSelectRemoteException}.
     */
    public static LeSelectRemoteException unfold (
        LeSelectRemoteException initialEx,
        CascadeCloseExceptionKeeper e)
    {
        // With no initial exception the first converted entry becomes the result, and that entry's
        // object is then extended in place by later ones. When the first cause is an existing
        // LeSelectRemoteException, that object itself is changed.
        LeSelectRemoteException lsre = initialEx;

        // unfold the exception
        for (SQLException sqle = e; sqle != null; sqle = sqle.getNextException()) {
            if (sqle.getCause() instanceof LeSelectRemoteException) {
                if (lsre == null) {
                    lsre = (LeSelectRemoteException) sqle.getCause();
                }
                else {
                    add(lsre, (LeSelectRemoteException) sqle.getCause());
                }
            }
            else {

                // Only the cause of each link is converted, wrapped in a new keeper of its own, so
                // the link's own message and code are not part of the result.
                LeSelectRemoteException exc =
                    convert((CascadeCloseExceptionKeeper) new CascadeCloseExceptionKeeper()
                        .initCause(sqle.getCause()));
                if (lsre == null) {
                    lsre = exc;
                }
                else {
                    add(lsre, exc);
                }
            }
        }

        // Returns null only when initialEx is null and e is null.
        return lsre;
    }
}
