package com.torvevia.datafederator.server.metadata;

/**
 * List of possible version parts.
 */
public enum VersionType {
	/** Version of metadata source. */
	METADATA,

	/** Version of properties. */
	PROPERTIES;
}
