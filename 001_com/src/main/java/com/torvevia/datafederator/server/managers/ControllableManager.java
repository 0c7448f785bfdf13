package com.torvevia.datafederator.server.managers;

/**
 * Marker interface for controllable manager objects.
 */
public interface ControllableManager
{
}
