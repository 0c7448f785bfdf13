package com.torvevia.datafederator.common.password;

import com.sap.jdsr.passport.DSRPassport;
import com.sap.jdsr.passport.EncodeDecode;
import com.sap.jdsr.util.ConvertHelper;

/**
 *
 * Fake DSRPassport implementation. Only use for Debug or Test purpose
 */
public class FakeSAPPassport extends DSRPassport {

    /**
     * Counter for passports
     */
    private static int counter = 0;

    /**
     * Version
     */
    private final static int VERSION = 0;

    /**
     * Flag for the SAP passport
     */
    private final static int TRACEFLAG = 0;

    /**
     * The System ID, as byte Array
     */
    private final static byte[] SYSTEM_ID = null;

    /**
     * The Service
     */
    private final static int SERVICE = 0;

    /**
     * The user name, as byte Array
     */
    private final static byte[] USER = null;

    /**
     * Type of Action
     */
    private final static int ACTION_TYPE = 0;

    /**
     * The previous System ID, as byte Array
     */
    private final static byte[] PREV_SYSTEM_ID = null;

    /**
     * The Transaction ID, as byte Array
     */
    private final static byte[] TRANS_ID = null;

    /**
     * The Client Number, as byte Array
     */
    private final static byte[] CLIENT_NUMBER = null;

    /**
     * The System Type (IS_Host, JAVA, ...)
     */
    private final static int SYSTEM_TYPE = 0;

    /**
     * The Root Context ID, as byte Array
     */
    private final static byte[] ROOT_CONTEXT_ID = null;

    /**
     * The Connection ID, as byte Array
     */
    private final static byte[] CONNECTION_ID = null;

    /**
     * The connection Counter
     */
    private final static int CONNECTION_COUNTER = 0;

    /**
     * Constructor
     */
    public FakeSAPPassport() {
        // Every field except the action is zero or null, so passports differ only by their action
        // name, "FakeDSRPassport" followed by the counter value, such as "FakeDSRPassport0" and
        // then "FakeDSRPassport1".
        super(VERSION, TRACEFLAG, SYSTEM_ID, SERVICE, USER, ("FakeDSRPassport" + getCounter()).getBytes(), ACTION_TYPE,
              PREV_SYSTEM_ID, TRANS_ID, CLIENT_NUMBER, SYSTEM_TYPE, ROOT_CONTEXT_ID, CONNECTION_ID,
              CONNECTION_COUNTER);
    }

    /**
     * @return a counter to be used when getting an action name
     */
    private static synchronized int getCounter() {
        // The counter is returned before it is incremented, so the first passport after a reset is
        // numbered 0. The method is synchronized, so concurrent constructors never get the same
        // number.
        return counter++;
    }

    /**
     * Reset the Counter to 0
     */
    public static synchronized void resetCounter() {
        // After a reset, the next action names start again from 0, so names from before and after
        // the reset can repeat.
        counter = 0;
    }

    /**
     * Return the Action Name of a SAP Passport
     * 
     * @param passportString The String Equivalent of the passport
     */
    public static String actionOfPassport(String passportString) {
        // A null or empty string returns null without being decoded, and null is also returned
        // when decoding gives no passport.
        if (passportString == null || passportString.length() == 0) {
            return null;
        } else {
            // The input must be the hex form that getFakePassport produces, because it is turned
            // back into bytes before decoding.
            DSRPassport passport = EncodeDecode.decodeBytePassport(ConvertHelper.hexToByteArray(passportString));
            if (passport == null) {
                return null;
            } else {
                return passport.getAction();
            }
        }
    }

}
