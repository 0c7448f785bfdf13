package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.core.WrapperProxy;
import com.torvevia.datafederator.server.core.WrapperProxyConnectionInfo;
import com.torvevia.datafederator.server.legacycore.Cacheable;
import com.torvevia.datafederator.server.legacycore.CacheableVisitor;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Class used to visit WrapperProxy objects in a Cache and return 
 * a list containing the proxies' connection information.
 */
class ProxyConnectionsVisitor implements CacheableVisitor
{
   /**
	* A list to accumulate information about a proxy's connections.
	*/
   private List<WrapperProxyConnectionInfo> info = new LinkedList<WrapperProxyConnectionInfo>();


   
   /**
	* @see com.torvevia.datafederator.server.legacycore.CacheableVisitor#visitActive(Cacheable, int)
	*/
   public void visitActive(Cacheable cacheable, int count) throws LeSelectException
   {
	  // Entries are collected the same way in every state; the count and last-used time are
	  // ignored.
	  process(cacheable);
   }
   
   /**
	* @see com.torvevia.datafederator.server.legacycore.CacheableVisitor#visitDeprecated(Cacheable, int)	
	*/
   public void visitDeprecated(Cacheable cacheable, int count) throws LeSelectException
   {
	  process(cacheable);
   }

   /**
	* @see com.torvevia.datafederator.server.legacycore.CacheableVisitor#visitInactive(Cacheable, long)
	*/
   public void visitInactive(Cacheable cacheable, long lastUsedTime) throws LeSelectException
   {
	  process(cacheable);
   }

   /**
	* Returns the connection information accumulated so far and resets it.
	* @return A list of the visited proxies' connection information.
	*/
   List<WrapperProxyConnectionInfo> buildInfo()
   {
	  // Returns a copy and empties the accumulator, so the visitor can be reused for another pass
	  // without carrying old entries.
	  List<WrapperProxyConnectionInfo> results = new ArrayList<WrapperProxyConnectionInfo>(info.size());
	  results.addAll(info);
	  info.clear();
	  return results;
   }
   
   /**
	* Accumulates the connection information of a cacheable if it is a wrapper proxy.
	* @param cacheable A cacheable.
	*/
   void process(Cacheable cacheable) throws LeSelectException
   {
	  // Cacheables that are not wrapper proxies are skipped without error.
	  if (cacheable instanceof WrapperProxy)
	  {
		 WrapperProxy wrapperProxy = (WrapperProxy) cacheable;
		 List<WrapperProxyConnectionInfo> r = wrapperProxy.getInfo();
		 // A proxy that reports null connection info adds nothing.
		 if (r != null)
		 {
			info.addAll(r);
		 }
	  }
   }
}
