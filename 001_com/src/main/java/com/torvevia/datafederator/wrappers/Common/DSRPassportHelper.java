package com.torvevia.datafederator.wrappers.Common;

import com.sap.jdsr.passport.DSRPassport;
import com.sap.jdsr.passport.EncodeDecode;
import com.sap.jdsr.util.ConvertHelper;

/**
 * A helper class to check PASSPORT value from DSR
 */
public class DSRPassportHelper {

	/**
	 * Gets <code>DSRPassport</code> object out of passport string and returns passport ACTION
	 * 
	 * @param passportString
	 * 
	 * @return Passport ACTION value
	 */
	public static String actionOfPassport(String passportString) {
		// Null and empty input return null without decoding, so callers cannot tell an absent
		// passport from an undecodable one.
		if( passportString == null || passportString.length() == 0 ) {
			return null;
		}

		// try to decode passport
		DSRPassport passport = EncodeDecode.decodeBytePassport(ConvertHelper.hexToByteArray(passportString)); 
		if( passport == null ) {
			return null;
		}

		// The action is trimmed so callers can compare it without padding.
		return passport.getAction().trim();
	}

}
