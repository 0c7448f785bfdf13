package com.torvevia.datafederator.spi.wrapper.service;

/**
 * Provider for reservable unique identifiers.
 *
 * Provides uid generation as well as uid release with
 * per-generator granularity.
 *
 */
public interface UIDGenerator
{
    /**
     * Each id obtained here is meant to be handed back through returnID once no longer used.
     */
    public int reserveID();
    public void returnID(int id);
}
