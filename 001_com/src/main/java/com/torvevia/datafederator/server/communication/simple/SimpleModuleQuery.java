package com.torvevia.datafederator.server.communication.simple;

import com.torvevia.datafederator.common.AbstractQuery;

/**
 * The definition of all queries used by the simple query module
 * to access to the back office system. Some predefined queries
 * are defined below.
 */
public class SimpleModuleQuery extends AbstractQuery {

	/**
	 * Select all objects (columns and rows) in the specified table
	 * @param table name of the table to query
	 */
	public static final SimpleModuleQuery SCAN =
		new SimpleModuleQuery("SELECT * FROM {0}");

	/**
	 * Select information about tables in the database
	 * @param catalog the name of the database (can be null)
	 * @param schema the name of the schema  (can be null)
	 * @param table name of a table 
	 */
	public static final SimpleModuleQuery TABLES =
		new SimpleModuleQuery("CALL getTables(''{0}'', ''{1}'', ''{2}'')");

	/**
	 * Select information about columns in the database
	 * @param catalog the name of the database (can be null)
	 * @param schema the name of the schema  (can be null)
	 * @param table name of a table 
	 */
	public static final SimpleModuleQuery COLUMNS =
		new SimpleModuleQuery("CALL getColumns(''{0}'', ''{1}'', ''{2}'', ''%'')");

	/**
	 * Select keys for the specified table
	 * @param catalog the name of the database (can be null)
	 * @param schema the name of the schema  (can be null)
	 * @param table name of a table 
	 */
	public static final SimpleModuleQuery KEYS =
		new SimpleModuleQuery("CALL getKeys(''{0}'', ''{1}'', ''{2}'')");

	/**
	 * Select imported keys for the specified table
	 * @param catalog the name of the database (can be null)
	 * @param schema the name of the schema  (can be null)
	 * @param table name of a table 
	 */
	public static final SimpleModuleQuery IMPORTED_KEYS =
		new SimpleModuleQuery("CALL getImportedKeys(''{0}'', ''{1}'', ''{2}'')");

	/**
	 * Select information about connectors in the database
	 * @param connector name of a connection (cf: getCatalogs)
	 */
	public static final SimpleModuleQuery CONNECTORS =
		new SimpleModuleQuery("CALL getConnectors(''{0}'')");

	/**
	 * Select information about views in the /leselect/system directory
	 * @param pattern name of the view (% is allowed)
	 */
	public static final SimpleModuleQuery VIEWS =
		new SimpleModuleQuery(
			"SELECT * FROM /leselect/system/views WHERE PATTERN = ''{0}'' ");

	/**
	 * Return history information (SQL history view)
	 */
	public static final SimpleModuleQuery HISTORY =
		new SimpleModuleQuery("execute queryStatus -history ()");

	/**
	 * Creates a new Query object.
	 * See AbstractQuery#AbstractQuery
	 */
	private SimpleModuleQuery(String query) {
		// Private, so the only instances are the constants declared in this class.
		super(query);
	}
}
