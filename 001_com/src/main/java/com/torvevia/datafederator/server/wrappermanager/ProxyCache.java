package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.legacycore.CacheObserver;
import com.torvevia.datafederator.server.legacycore.Cacheable;
import com.torvevia.datafederator.server.legacycore.ExpiryCache;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.Reference;
import com.torvevia.datafederator.spi.wrapper.IntroscopeMetrics;

/**
 * An expiry cache of proxies that keeps the connector count metric up to date.
 */
public class ProxyCache extends ExpiryCache
{
	
   /**
    * Entries idle longer than maxIdleTime expire as ExpiryCache decides; the observer is passed
    * through unchanged.
    */
   public ProxyCache(String name, long maxIdleTime, CacheObserver cacheObserver)
   {
	  super(name, maxIdleTime, cacheObserver);
   }

   /**
	* Deprecates a proxy and decreases the connection count.
	* @see com.torvevia.datafederator.server.legacycore.Cache#deprecate(Reference)
	*/
   public boolean deprecate(Reference reference) throws LeSelectException
   {
	  // The metric is decremented only when the parent reports success, so a failed or repeated
	  // deprecation does not lower the count twice.
	  boolean success = super.deprecate(reference);
	  if (success)
	  {
		 IntroscopeMetrics.connectorDecrement();
	  }
	  return success;
   }
   
   /**
	* Deprecates a connector by its ID and decreases the connection count. 
	* @see com.torvevia.datafederator.server.legacycore.Cache#deprecateByID(String)
	*/
   public boolean deprecateByID(String id) throws LeSelectException
   {
	  // Same rule as deprecate: the counter drops only on success.
	  boolean success = super.deprecateByID(id);
	  if (success)
	  {
		 IntroscopeMetrics.connectorDecrement();
	  }
	  return success;
   }
   
   /**
	* Adds a proxy to the Cache and increases the connection count. 
	* @see com.torvevia.datafederator.server.legacycore.Cache#add(Cacheable)
	*/
   public void add(Cacheable cacheable) throws LeSelectException
   {
	  // The increment comes after super.add, so an add that throws leaves the metric unchanged.
	  super.add(cacheable);
	  IntroscopeMetrics.connectorIncrement();
   }
}
