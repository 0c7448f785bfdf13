package com.torvevia.datafederator.spi.wrapper.service;

/**
 * Infrastructure service providing reservable unique identifiers.
 *
 * The client sets the service scope for identifier generation.
 *
 */
public interface UIDGeneratorService
{
    /**
     * Retrieves the given generator.
     *
     * @param generatorId The id of the service to use.
     * @return a UID generator.
     */
    public UIDGenerator getGenerator(int generatorId);
}
