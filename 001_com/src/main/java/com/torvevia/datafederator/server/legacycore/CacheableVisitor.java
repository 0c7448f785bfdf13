package com.torvevia.datafederator.server.legacycore;

/**
 * Visitor over cached resources. There is one method per resource state, and each method may abort
 * the visit by throwing.
 */
public interface CacheableVisitor {

   /**
    * @param createdNb The number of times getRessource() was called since it's
    *           creation.
    */
   public void visitDeprecated(Cacheable cacheable, int createdNb) throws LeSelectException;

   /**
    * Visit a ressource currently being active.
    *
    * @param threadNb The number of threads currently using this resource.
    */
   public void visitActive(Cacheable cacheable, int threadNb) throws LeSelectException;

   /** To visit a ressource currently being inactive. */
   public void visitInactive(Cacheable cacheable, long inactiveTime)
      throws LeSelectException;

}
