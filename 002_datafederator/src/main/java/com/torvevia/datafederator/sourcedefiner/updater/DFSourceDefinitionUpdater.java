package com.torvevia.datafederator.sourcedefiner.updater;

import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.SimpleConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.SourceDefinerTypeException;
import com.torvevia.datafederator.sourcedefiner.UpdatableConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * This class allows updating an existing SourceDefinition. It proposes two methods of initialization : either from an existing exported SD (XML), or
 * from an existing SD stored in a Central Server.
 * In both cases, the configured SD can then be either exported in the XML format, or directly applied to the server.
 * 
 * <i>Use Case Example</i> :<br>
 * Case of an already exported XML SD you want to alter.
 * <ol>
 * <li>Create the updater instance through dedicated factory.</li>
 * <li>Use {@link #initializeFromDFNativeDefinition(InputStream, String, QueryServerConnectionFactory)} as initialization step.</li>
 * <li>Retrieve the configurable properties using {@link #getPropertiesToConfigure(java.util.Properties)}.</li>
 * <li>Input values for the properties in a <i>Properties</i> object.</li>
 * <li>Call {@link #setProperties(java.util.Properties)} to apply the properties modification.</li>
 * <li>Finish with a call to {@link #exportDefinition(java.io.OutputStream)}, or {@link #alterConnectorConfiguration()}.</li>
 * </ol>
 * <i>Second Use Case Example</i> :<br>
 * Case of a SD stored in the Central Server you want to retrieve and alter.
 * <ol>
 * <li>Create the updater instance through dedicated factory.</li>
 * <li>Use {@link #initializeFromCSDefinition(String, String, String, String, String, QueryServerConnectionFactory)} as initialization step.</li>
 * <li>Retrieve the configurable properties using {@link #getPropertiesToConfigure(java.util.Properties)}.</li>
 * <li>Input values for the properties in a <i>Properties</i> object.</li>
 * <li>Call {@link #setProperties(java.util.Properties)} to apply the properties modification.</li>
 * <li>Finish with a call to {@link #exportDefinition(java.io.OutputStream)}, or {@link #alterConnectorConfiguration()}.</li>
 * </ol>
 */
public interface DFSourceDefinitionUpdater {

	/**
     * Initializes this updater from a source definition previously exported and a DataFederator server address.
	 * 
     * @param sourceDefinitionStream
     *            = an <i>InputStream</i> object providing the definition of a DataFederator Source stored in the XML format
     * @param dfServerURI
     *            = the URI used to connect to the server
     * @param connectionFactory
     *            = a factory to help connecting to a Data Federator Server.
	 * @throws SourceDefinerTypeException
	 */
	void initializeFromDFNativeDefinition(InputStream sourceDefinitionStream, String dfServerURI,
			QueryServerConnectionFactory connectionFactory) throws SourceDefinerTypeException;

	/**
	 * Initializes this updater from a source definition stored in a Central Server.
	 * 
	 * @param definitionName
	 *            = a string representing the name of that source definition
	 * @param domain
	 *            = a string representing the domain of the server where that source definition is expected to be located
	 * @param centralServerUserName
	 *            = a string representing the user name to connect to the central server
	 * @param centralServerPassword
	 *            = a string representing the password to connect to the central server
	 * @param dfServerURI
	 *            = the URI of the server where this SD is expected
	 * @param connectionFactory
	 *            = a factory to help connecting to a Data Federator Server.
	 * @throws DataFederatorSourceDefinerException
	 */
	void initializeFromCSDefinition(String definitionName, String domain, String centralServerUserName,
			String centralServerPassword, String dfServerURI, QueryServerConnectionFactory connectionFactory)
			throws DataFederatorSourceDefinerException;

	/**
	 * Gets the description of configurable properties from the Source Definition which was previously imported. Based on this description, through
	 * {@link #setProperties(java.util.Properties)}, you will be allowed to modify these properties.
	 * 
	 * @param properties
	 * 			A properties object containing values that are already known by the user.
	 * @return an array of <i>UpdatableConfigurationProperty</i>
	 */
	UpdatableConfigurationProperty[] getPropertiesToConfigure(Properties properties);

	/**
	 * Gets all details about current SD before modification.
	 * @return an array of <i>SimpleConfigurationProperty</i>
	 */
	SimpleConfigurationProperty[] getSourceDefinitionDetails();

	/**
	 * Sets all defined properties.
	 * Use {@link #getPropertiesToConfigure(java.util.Properties)} to get the exact name of properties.
	 * 
	 * @param properties
	 * 			A properties object containing values defined for some of <i>UpdatableConfigurationProperty</i> obtained from {@link #getPropertiesToConfigure(java.util.Properties)}
	 * @throws CheckerException
	 *             when an Exception occurs during checks effectuation
	 * @throws ConfigurationPropertyException
	 *             when properties are not supported by the Updater
	 */
	void setProperties(Properties properties) throws CheckerException, ConfigurationPropertyException;

	/**
	 * Exports a definition of this source definition with all modification done to it.
	 * 
	 * @param outputStream
	 *            a <i>OutputStream</i> of any kind, receiving the exported SD
	 */
	void exportDefinition(OutputStream outputStream);

	/**
	 * Performs the modification of an existing SourceDefinition on the Data Federator
	 * Server identified at the initialization time ({@link #initializeFromDFNativeDefinition(InputStream, String, QueryServerConnectionFactory)} or
	 * {@link #initializeFromCSDefinition(String, String, String, String, String, QueryServerConnectionFactory)})
	 * @throws DataFederatorSourceDefinerException
	 *             when the modification fails
	 */
	void alterConnectorConfiguration() throws DataFederatorSourceDefinerException;
}
