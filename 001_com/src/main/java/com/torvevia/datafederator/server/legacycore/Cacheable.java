/*
 * Cached object with an ID and a reference that supports passivation, activation and notice of
 * removal.
 */
package com.torvevia.datafederator.server.legacycore;

public interface Cacheable {

   public Reference getReference();

   public String getID();

   public void passivate();

   public void activate() throws LeSelectException;

   public void removed();

}
