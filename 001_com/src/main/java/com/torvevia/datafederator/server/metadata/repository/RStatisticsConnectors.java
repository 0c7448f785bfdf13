/*
 * Iterates rows that pair a connector identifier with that connector's statistics version number.
 */
package com.torvevia.datafederator.server.metadata.repository;

import com.torvevia.datafederator.server.metadata.MetaDataIterator;

public interface RStatisticsConnectors extends MetaDataIterator{

	public String getConnectorId();

	public long getStatisticsVersionNumber();

}
