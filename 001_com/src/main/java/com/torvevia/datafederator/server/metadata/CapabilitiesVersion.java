/*
 * Holds three version counters for capabilities and orders them definition first, then properties,
 * then refresh; equals and the ordering agree, and hashCode mixes all three counters.
 */
package com.torvevia.datafederator.server.metadata;

/**
 * Version of the capabilities, made of the definition, properties and refresh
 * versions.
 * 
 */
public class CapabilitiesVersion implements Version<CapabilitiesVersion> {
	private Long definitionVersion;

	private Long refreshVersion;

	private Long propertiesVersion;

	/**
	 * Arguments come in definition, properties, refresh order, which differs from the field
	 * declaration order; the longs are boxed here, so the Long fields are never null.
	 */
	public CapabilitiesVersion(long definitionVersion, long propertiesVersion,
			long refreshVersion) {
		this.definitionVersion = definitionVersion;
		this.refreshVersion = refreshVersion;
		this.propertiesVersion = propertiesVersion;
	}

	@Override
	public VersionType getType() {
		return VersionType.PROPERTIES;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + definitionVersion.hashCode();
		result = prime * result + refreshVersion.hashCode();
		result = prime * result + propertiesVersion.hashCode();
		return result;
	}

	public long getDefinitionVersion() {
		return definitionVersion;
	}

	public long getRefreshVersion() {
		return refreshVersion;
	}

	public long getPropertiesVersion() {
		return propertiesVersion;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		return compareTo((CapabilitiesVersion) obj) == 0;
	}

	@Override
	public int compareTo(Version<CapabilitiesVersion> v) {
		CapabilitiesVersion obj = (CapabilitiesVersion) v;
		if (obj.definitionVersion.longValue() != definitionVersion
				.longValue()) {
			return this.definitionVersion.compareTo(obj.definitionVersion);
		}
		if (obj.propertiesVersion.longValue() != propertiesVersion
				.longValue()) {
			return this.propertiesVersion.compareTo(obj.propertiesVersion);
		}
		return this.refreshVersion.compareTo(obj.refreshVersion);
	}
}
