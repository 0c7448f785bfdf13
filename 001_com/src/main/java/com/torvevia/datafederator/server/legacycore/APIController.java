package com.torvevia.datafederator.server.legacycore;

/**
 * Handle internal state representing the validity of calls (through setFlag,
 * resetFlag and call) and provide an API to check a call (before it is
 * performed) via the check method.
 */
public class APIController {

   private int flags;

   public APIController() {
      this.flags = 0;
   }

   /**
    * Check before performing the call; this leaves the flags untouched.
    */
   public void check(APICall call) throws APICallException {
      call.checkFlags(flags);
   }

   public void call(APICall call) {
      // The call computes the whole new flag word, so it can clear flags as well as set them.
      flags = call.getFlags(flags);
   }

   public void call(APICall call, int flag) {
      // The extra flag is ORed in after the call's own update, so the call cannot clear it.
      flags = call.getFlags(flags) | flag;
   }

   public void setFlag(int flag) {
      flags |= flag;
   }

   public void resetFlag(int flag) {
      flags &= ~flag;
   }

   public boolean isSet(int flag) {
      // True only when every bit of flag is set; for example flags 0b0110 and flag 0b0011 gives
      // false. A zero flag always gives true.
      return (flags & flag) == flag;
   }

}
