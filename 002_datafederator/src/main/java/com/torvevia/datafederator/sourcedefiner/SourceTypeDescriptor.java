package com.torvevia.datafederator.sourcedefiner;

/**
 * A null provider or network layer marks a descriptor that is not Anywhere.
 */
public interface SourceTypeDescriptor {

	/**
	 * @return the provider name if the source descriptor is an AnywhereSourceDescriptor 
	 * null otherwise
	 */
	public String getProvider();

	/**
	 * @return the source type of null value
	 */
	public String getSourceType();

	/**
	 * @return the network layer name if the source descriptor is an
	 * AnywhereSourceDescriptor null otherwise
	 */
	public String getNetworkLayer();

}
