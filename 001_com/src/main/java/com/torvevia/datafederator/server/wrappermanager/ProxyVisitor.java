package com.torvevia.datafederator.server.wrappermanager;

import com.torvevia.datafederator.server.legacycore.Cacheable;
import com.torvevia.datafederator.server.legacycore.CacheableVisitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This is intended to be a (reusable) visitor class that aggregates 
 * information about proxies in the different caches.  Each method simply 
 * captures the reference and the count.  Then, there is a method
 * buildProxyInfo() that will generate a list of ProxyInfo objects out of
 * the internal structures (lists).
 */
class ProxyVisitor implements CacheableVisitor
{

   private List<ProxyInfo> active;
   private List<ProxyInfo> deprecated;
   private List<ProxyInfo> inactive;

   ProxyVisitor()
   {
	  active = new LinkedList<ProxyInfo>();
	  deprecated = new LinkedList<ProxyInfo>();
	  inactive = new LinkedList<ProxyInfo>();
   }

   public void visitActive(Cacheable cacheable, int count)
   {
	  // Active and deprecated entries record the reference count and leave the access time at 0.
	  active.add(new ProxyInfo(cacheable.getReference().getHumanReadable(), count, 0, ProxyInfo.ACTIVE));
   }

   public void visitDeprecated(Cacheable cacheable, int count)
   {
	  deprecated.add(new ProxyInfo(cacheable.getReference().getHumanReadable(), count, 0, ProxyInfo.DEPRECATED));
   }

   public void visitInactive(Cacheable cacheable, long lastUsedTime)
   {
	  // Inactive entries record the last-used time and set the count to 0.
	  inactive.add(new ProxyInfo(cacheable.getReference().getHumanReadable(), 0, lastUsedTime, ProxyInfo.INACTIVE));
   }

   List<ProxyInfo> buildProxyInfo()
   {

	  // Results are ordered with active entries first, then deprecated, then inactive, whatever
	  // order the cache visits them in.
	  List<ProxyInfo> results = new ArrayList<ProxyInfo>(active.size() + deprecated.size() + inactive.size());
	  results.addAll(active);
	  results.addAll(deprecated);
	  results.addAll(inactive);

	  // Clearing the lists lets the same visitor be reused for another pass.
	  active.clear();
	  deprecated.clear();
	  inactive.clear();

	  return results;
   }
}
