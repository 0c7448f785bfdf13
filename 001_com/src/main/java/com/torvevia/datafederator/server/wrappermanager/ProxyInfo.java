/*
 * Immutable snapshot of one cached proxy: its readable name, reference count, last access time and
 * cache state, with text forms for display.
 */
package com.torvevia.datafederator.server.wrappermanager;

/**
 * Container for the data describing a cached proxy.
 */
public class ProxyInfo
{
   /**
    * State codes stored in state; any other value shows as UNKNOWN in getStateName.
    */
   static final int INACTIVE = 0;
   static final int ACTIVE = 1;
   static final int DEPRECATED = 2;

   private String name;
   private int count;
   private long lastAccessTime;
   private int state;

   /**
    * No check is made on state or count; values are stored as given.
    */
   ProxyInfo(String name, int count, long lastAccessTime, int state)
   {
	  this.name = name;
	  this.count = count;
	  this.lastAccessTime = lastAccessTime;
	  this.state = state;
   }

   public long getLastAccessTime()
   {
	  return lastAccessTime;
   }

   public String getName()
   {
	  return name;
   }

   public int getReferenceCount()
   {
	  return count;
   }

   public int getState()
   {
	  return state;
   }

   public String getStateName()
   {
	  switch (state)
	  {
		 case INACTIVE:
			return "INACTIVE";
		 case ACTIVE:
			return "ACTIVE";
		 case DEPRECATED:
			return "DEPRECATED";
		 default:
			return "UNKNOWN"; // should *never happen*
	  }
   }

   public String toString()
   {
	  // Inactive entries leave out the reference count, while active and deprecated ones show it,
	  // for example name [3] (ACTIVE).
	  switch (state)
	  {
		 case INACTIVE:

			return name + " (" + this.getStateName() + ")";


		 case ACTIVE:
			return name + " [" + count + "]" + " (" + this.getStateName() + ")";
		 case DEPRECATED:
			return name + " [" + count + "]" + " (" + this.getStateName() + ")";
		 default:
			return name + " (" + this.getStateName() + ")"; // should *never happen*
	  }
   }
}
