/*
 * Contract for a call that validates and then transforms an integer flag set.
 */
package com.torvevia.datafederator.server.legacycore;

public interface APICall {

   public void checkFlags(int flags) throws APICallException;

   public int getFlags(int flags);

}
