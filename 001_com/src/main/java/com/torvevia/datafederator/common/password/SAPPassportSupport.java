package com.torvevia.datafederator.common.password;

/**
 *
 * This class indicates if SAPPassport is supported. Currently detects it by trying to load the DSRPassport class.
 */
public class SAPPassportSupport {

    /**
     * Whether or not SAP Passport is supported
     */
    private final static boolean SAP_PASSPORT_SUPPORT;

    /**
     * Perform the support detection
     */
    static {
        // The check runs once, when the class is loaded, and the result stays fixed for the life
        // of the JVM.
        boolean support = false;
        try {
            // Only the presence of the class is tested; loading it also runs its static
            // initialisation.
            Class<?> passport = Class.forName("com.sap.jdsr.passport.DSRPassport");
            if (passport != null) {
                support = true;
            }
        } catch (ClassNotFoundException cnfe) {
            support = false;
        }
        SAP_PASSPORT_SUPPORT = support;
    }

    /**
     * Does the JVM support SAP Passport?
     * 
     * @return <code>true</code> if the JVM supports SAP Passport, <code>false</code> otherwise
     */
    public static boolean available() {
        return SAP_PASSPORT_SUPPORT;
    }

}
