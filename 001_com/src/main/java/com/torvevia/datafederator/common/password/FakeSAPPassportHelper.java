package com.torvevia.datafederator.common.password;

import com.sap.jdsr.passport.EncodeDecode;
import com.sap.jdsr.util.ConvertHelper;
import com.sap.tracelog.Context;
import com.sap.tracelog.TraceLog;

/**
 *
 * Helper class for the Fake SAP Passport implementation
 */
public class FakeSAPPassportHelper {

    /**
     * @return a new Fake SAP Passport
     */
    public static String getFakePassport() {
        FakeSAPPassport pass = new FakeSAPPassport();
        // The passport is returned as hex text so it can be carried as a String and later passed
        // to actionOfPassport.
        byte[] passBytes = EncodeDecode.encodeBytePassport(pass);
        return ConvertHelper.byteArrayToHex(passBytes);
    }

    /**
     * Log a message with the action name of the SAP Passport
     * 
     * @param method The name of the method being executed
     */
    public static void logS(String method) {
        // This reads the passport of the current trace context, so the logged action is null when
        // that context has no passport or an empty one.
        String actionName = FakeSAPPassport.actionOfPassport(Context.Info.get().passport());
        TraceLog.S("[Passport] " + method + " - " + "Action of SAP Passport is " + actionName);
    }

}
