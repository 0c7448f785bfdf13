package com.torvevia.datafederator.sourcedefiner;

/**
 * DataFederatorSourceUpdater alter connector name on DataFederator Server
 */
public interface DataFederatorSourceUpdater {
	/**
	 * Alter the source definition to DataFederator Server
	 * 
	 * @param oldConnectorName the name of the connector in data federation
	 * @param newConnectorName the new name of the connector in data federation
	 * @throws DataFederatorSourceDefinerException if there is a problem while altering
	 * {@link DataFederatorSourceDefiner} definition on DataFederator Server, for example there
	 * is already a connector with the given name
	 */
	public void alterConnectorName(String oldConnectorName, String newConnectorName) throws DataFederatorSourceDefinerException;
}
