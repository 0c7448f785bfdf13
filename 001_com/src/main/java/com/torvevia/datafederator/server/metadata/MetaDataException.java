package com.torvevia.datafederator.server.metadata;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

/**
 * Exception of the MetaDataManager
 * 
 */
public class MetaDataException extends LeSelectException
{

	/**
	 * Changing this breaks deserialization of instances written with the current value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * a specific schema name was specified; the name was invalid
	 */
	public static final String INVALID_SCHEMA_NAME = "INVALID_SCHEMA_NAME";

	/**
	 * a specific catalog was requested; the catalog could not be found
	 */
	public static final String CATALOG_NOT_FOUND = "CATALOG_NOT_FOUND";
	
	/**
	 * a specific source was requested; the source could not be found
	 */
	public static final String SOURCE_NOT_FOUND = "SOURCE_NOT_FOUND";

	/**
	 * an attempt has been made to create a catalog with an existing name
	 */
	public static final String CATALOG_ALREADY_EXISTS = "CATALOG_ALREADY_EXISTS";

	/**
	 * a specific schema was requested; the schema could not be found
	 */
	public static final String SCHEMA_NOT_FOUND = "SCHEMA_NOT_FOUND";
	/**
	 * a specific table was requested; the table could not be found
	 */
	public static final String TABLE_NOT_FOUND = "TABLE_NOT_FOUND";

	/**
	 * a specific column was requested; the column could not be found
	 */
	public static final String COLUMN_NOT_FOUND = "COLUMN_NOT_FOUND";

	/**
	 * The metadata manager couldn't be initialized
	 */
	public static final String INITIALIZATION_FAILURE = "INITIALIZATION_FAILURE";
	
	/**
	 * A specified wrapper/driver could not be found
	 */
	public static final String PROVIDER_NOT_FOUND = "PROVIDER_NOT_FOUND";
	
	/**
	 * could not instantiate a class
	 */
	public static final String COULD_NOT_INSTANTIATE_CLASS = "COULD_NOT_INSTANTIATE_CLASS";
	
	/**
	 * illegal access while instantiating a class
	 */
	public static final String ILLEGAL_ACCESS_INSTANTIATING_CLASS = "ILLEGAL_ACCESS_INSTANTIATING_CLASS";	
	
	/**
	 * The ERROR_LOADING keys name the object kind whose loading failed; each is passed as the
	 * message key.
	 */
	public static final String ERROR_LOADING_CATALOG = "ERROR_LOADING_CATALOG";	
	
	public static final String ERROR_LOADING_MAPPING = "ERROR_LOADING_MAPPING";	
	
	public static final String ERROR_LOADING_TABLE = "ERROR_LOADING_TABLE";	
	
	public static final String ERROR_LOADING_KEYS = "ERROR_LOADING_KEYS";	
	
	public static final String ERROR_LOADING_FOREIGN_KEYS = "ERROR_LOADING_FOREIGN_KEYS";	
	
	public static final String ERROR_LOADING_COLUMNS = "ERROR_LOADING_COLUMNS";	
	
	public static final String ERROR_LOADING_COLUMN = "ERROR_LOADING_COLUMN";	
	
	/**
	 * Used when a cardinality cannot be computed because the table has restricted access.
	 */
	public static final String ERROR_CANNOT_COMPUTE_CARDINALITY_ON_RESTRICTED_ACCESS_TABLE = "ERROR_CANNOT_COMPUTE_CARDINALITY_ON_RESTRICTED_ACCESS_TABLE";	
	
	/**
	 * Default component for the constructors that take no component, so their messages resolve
	 * under the metadata component.
	 */
	public static final Component COMPONENT = new Component(
			MetaDataException.class.getPackage(), "metadata");

	/**
	 * The varargs arguments fill the message; the cause is passed on separately.
	 */
	public MetaDataException(String messageKey, Exception cause,
			Object... arguments)
	{
		super(COMPONENT, messageKey, arguments, cause);
	}

	public MetaDataException(String messageKey)
	{
		super(COMPONENT, messageKey);
	}

	public MetaDataException(Component component, String messageKey,
			Exception cause, Object... arguments)
	{
	  super(component, messageKey, arguments, cause);	
	}

	public MetaDataException(Component component, String messageKey)
	{
	  super(component, messageKey);
	}
	

	  public MetaDataException(Component component, String messageKey, Object... arguments)
	  {
	    super(component, messageKey, arguments);
	  }
	
	public MetaDataException(String messageKey, Object... arguments)
	{
		super(COMPONENT, messageKey, arguments);
	}
	
	/**
	 * A LeSelectException happened that has already been reported to client. We
	 * wrap it so that LeSelectException does produce only one error in the
	 * trace and log.
	 * 
	 * @param lse
	 *            the exception that has already been reported
	 * @return the MetadataException embedding the lse that has already been
	 *         reported
	 */
	public static MetaDataException reportedLeSelectException(LeSelectException lse) {
		// The reported exception is both the cause and the only message argument, so the message
		// can reuse its text.
		return new MetaDataException(REPORTED_ERROR, lse, lse);
	}

	public static MetaDataException reportedWrapperException(
			WrapperReference wr, WrapperException we) {
		// Turns the wrapper failure into a LeSelectException first, then marks it as already
		// reported.
		LeSelectException lse = LeSelectExceptionHelper.createFromWrapper(wr,
				we);
		return reportedLeSelectException(lse);
	}
	
	/**
	 * Has this error been already reported
	 */
	private static final String REPORTED_ERROR = "REPORTED_ERROR";
}
