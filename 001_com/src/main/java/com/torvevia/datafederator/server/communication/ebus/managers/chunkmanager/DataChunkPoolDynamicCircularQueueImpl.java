package com.torvevia.datafederator.server.communication.ebus.managers.chunkmanager;

/**
 * Empty class without implementation.
 */
class DataChunkPoolDynamicCircularQueueImpl {
}
