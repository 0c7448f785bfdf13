package com.torvevia.datafederator.server.metadata;

/**
 * Version of the Metadata.
 * <p>
 * The version of the Metadata is based on two numbers:
 * <ul>
 *  <li>The definition version</li>
 *  <li>The refresh version</li>
 * </ul>
 *
 */
public class MetadataVersion implements Version<MetadataVersion> {
    private Long definitionVersion;
    private Long refreshVersion;

    /**
     * Creates a new version DTO
     * 
     * @param definitionVersion the definition version
     * @param refreshVersion the refresh version
     */
    public MetadataVersion(long definitionVersion, long refreshVersion) {
        super();
        this.definitionVersion = definitionVersion;
        this.refreshVersion = refreshVersion;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + definitionVersion.hashCode();
        result = prime * result + refreshVersion.hashCode();
        return result;
    }

    @Override
    public VersionType getType() {
        return VersionType.METADATA;
    }

    /**
     * Gets the definition version
     * 
     * @return the definition version of this Metadata version
     */
    public long getDefinitionVersion() {
        return definitionVersion;
    }

    /**
     * Gets the refresh version
     * 
     * @return the refresh version of this Metadata version
     */
    public long getRefreshVersion() {
        return refreshVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null argument throws NullPointerException here instead of returning false.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Equal exactly when compareTo gives 0, so equals agrees with the ordering and with
        // hashCode, which uses the same two fields.
        return compareTo((MetadataVersion) obj) == 0;
    }

    @Override
    public int compareTo(Version<MetadataVersion> version) {
        // Only a MetadataVersion may be passed; any other Version implementation raises
        // ClassCastException.
        MetadataVersion other = (MetadataVersion) version;

        // Definition version decides first, and the refresh version only breaks ties. Example:
        // (2,0) sorts after (1,9).
        if (other.definitionVersion.longValue() != definitionVersion.longValue()) {
            return definitionVersion.compareTo(other.definitionVersion);
        }
        return refreshVersion.compareTo(other.refreshVersion);
    }
}
