package com.torvevia.datafederator.common.api;

import java.sql.DatabaseMetaData;

/**
* A helper to access to the LeSelect's metadata with all visible warnings now: <br>
* <i>S_TABLES</i>, <i>S_COLUMNS</i>, <i>S_CATALOGS</i>, <i>S_SCHEMAS</i>, <i>S_PRIMARY_KEYS</i>, <i>S_EXPORTED_KEYS</i> <i>S_IMPORTED_KEYS</i>
*/
public interface LSDatabaseMetaData extends DatabaseMetaData {
    /**
    * Get a LeSelect description of the tables available in a catalog.
    * The Java original method returns a ResultSet full of crap!
    * @exception LSDriverException on error
    * @return <i>ResultSet</i> in which each row is a table description
    *         The snippet below lists the columns defined within the returned <i>ResultSet</i>:
    * <blockquote ><pre >
    *      // Field                 Type            Desc
    *      {CATALOG_NAME          , VARCHAR,        "<description>"}
    *      {SCHEMA_NAME           , VARCHAR,        "<description>"}
    *      {TABLE_NAME            , VARCHAR,        "<description>"}
    *      {TABLE_TYPE            , VARCHAR,        "<description>"}
    *      {"S_ID"                , VARCHAR,        "<description>"}
    *      {"S_CREATION_DATE"     , VARCHAR,        "<description>"}
    *      {"S_CDC_TIMESTAMP"     , VARCHAR,        "<description>"}
    * </pre></blockquote >
    */
    LSResultSet lsGetTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws LSDriverException;

    /**
    * Get a LeSelect description of table columns available in
    * the specified catalog.
    * The Java original method returns a ResultSet full of crap!
    * @exception LSDriverException on error
    * @return <i>ResultSet</i> in which each row is a column description
    *         The snippet below lists the column defined within the returned <i>ResultSet</i>:
    * <blockquote ><pre >
    *      // Field                 Type            Desc
    *      {CATALOG_NAME          , VARCHAR,        "<description>"}
    *      {SCHEMA_NAME           , VARCHAR,        "<description>"}
    *      {TABLE_NAME            , VARCHAR,        "<description>"}
    *      {COLUMN_NAME           , VARCHAR,        "<description>"}
    *      {USER_TYPE_NAME        , VARCHAR,        "<description>"}
    *      {S_PRECISION           , INTEGER,        "<description>"}
    *      {S_LENGTH              , INTEGER,        "<description>"}
    *      {S_SCALE               , INTEGER,        "<description>"}
    *      {S_ABSTRACT_TYPE_NAME  , VARCHAR,        "<description>"}
    *      {BASIC_TYPE            , VARCHAR,        "<description>"}
    *      {S_PARTITION_KEY       , BIT,            "<description>"}
    *      {S_CLUSTER_KEY         , BIT,            "<description>"}
    *      {S_ID                  , VARCHAR,        "<description>"}
    *      {S_CREATION_DATE       , VARCHAR,        "<description>"}
    * </pre></blockquote >
    */
    LSResultSet lsGetColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws LSDriverException;

    /**
    * Get a LeSelect description of the catalogs available in this
    * database.
    * The Java original method returns a ResultSet full of crap!
    * @exception LSDriverException on error
    * @return <i>ResultSet</i> in which each row is a catalog description
    *         The snippet below lists the column defined within the returned <i>ResultSet</i>:
    * <blockquote ><pre >
    *      // Field                 Type            Desc
    *      {CATALOG_NAME          , VARCHAR,        "<description>"}
    *      {S_ID                  , VARCHAR,        "<description>"}
    *      {S_CREATION_DATE       , VARCHAR,        "<description>"}
    * </pre></blockquote >
    */
    LSResultSet lsGetCatalogs() throws LSDriverException;

    /**
    * Get a LeSelect description of the schemas available in this
    * database.
    * The Java original method returns a ResultSet full of crap!
    * @exception LSDriverException on error
    * @return <i>ResultSet</i> in which each row is a schema description
    *         The snippet below lists the column defined within the returned <i>ResultSet</i>:
    * <blockquote ><pre >
    *      // Field                 Type            Desc
    *      {SCHEMA_NAME           , VARCHAR,        "<description>"}
    *      {S_ID                  , VARCHAR,        "<description>"}
    *      {S_CREATION_DATE       , VARCHAR,        "<description>"}
    * </pre></blockquote >
    */
    LSResultSet lsGetSchemas() throws LSDriverException;

    /**
    * Get a LeSelect description of the primary key columns in specified
    * table.
    * The Java original method returns a ResultSet full of crap!
    * @exception LSDriverException on error
    * @return <i>ResultSet</i> in which each row is a primary key column description
    *         The snippet below lists the column defined within the returned <i>ResultSet</i>:
    * <blockquote ><pre >
    *      // Field                 Type            Desc
    *      {CATALOG_NAME          , VARCHAR,        "<description>"}
    *      {SCHEMA_NAME           , VARCHAR,        "<description>"}
    *      {TABLE_NAME            , VARCHAR,        "<description>"}
    *      {COLUMN_NAME           , VARCHAR,        "<description>"}
    *      {KEY_SEQ               , VARCHAR,        "<description>"}
    *      {S_ID                  , VARCHAR,        "<description>"}
    *      {S_CREATION_DATE       , VARCHAR,        "<description>"}
    * </pre></blockquote >
    */
    LSResultSet lsGetPrimaryKeys(String catalog, String schema, String table) throws LSDriverException;

    /**
    * Get a LeSelect description of the foreign key columns that reference
    * specified table's primary key columns (the foreign keys exported
    * by a table).
    * The Java original method returns a ResultSet full of crap!
    * @exception LSDriverException on error
    * @return <i>ResultSet</i> in which each row is a foreign key column description
    *         The snippet below lists the column defined within the returned <i>ResultSet</i>:
    * <blockquote ><pre >
    *      // Field                 Type            Desc
    *      {PKTABLE_CAT           , VARCHAR,        "<description>"}
    *      {PKTABLE_SCHEM         , VARCHAR,        "<description>"}
    *      {PKTABLE_NAME          , VARCHAR,        "<description>"}
    *      {PKCOLUMN_NAME         , VARCHAR,        "<description>"}
    *      {FKTABLE_CAT           , VARCHAR,        "<description>"}
    *      {FKTABLE_SCHEM         , VARCHAR,        "<description>"}
    *      {FKTABLE_NAME          , VARCHAR,        "<description>"}
    *      {FKCOLUMN_NAME         , VARCHAR,        "<description>"}
    *      {KEY_SEQ               , VARCHAR,        "<description>"}
    *      {S_ID                  , VARCHAR,        "<description>"}
    *      {S_CREATION_DATE       , VARCHAR,        "<description>"}
    * </pre></blockquote >
    */
    LSResultSet lsGetExportedKeys(String catalog, String schema, String table) throws LSDriverException;

    /**
    * Get a LeSelect description of the primary key columns that are
    * referenced by specified table's foreign key columns (the primary keys
    * imported by a table).
    * The Java original method returns a ResultSet full of crap!
    * @exception LSDriverException on error
    * @return <i>ResultSet</i> in which each row is a primary key column description
    *         The snippet below lists the column defined within the returned <i>ResultSet</i>:
    * <blockquote ><pre >
    *      // Field                 Type            Desc
    *      {PKTABLE_CAT           , VARCHAR,        "<description>"}
    *      {PKTABLE_SCHEM         , VARCHAR,        "<description>"}
    *      {PKTABLE_NAME          , VARCHAR,        "<description>"}
    *      {PKCOLUMN_NAME         , VARCHAR,        "<description>"}
    *      {FKTABLE_CAT           , VARCHAR,        "<description>"}
    *      {FKTABLE_SCHEM         , VARCHAR,        "<description>"}
    *      {FKTABLE_NAME          , VARCHAR,        "<description>"}
    *      {FKcolumn_NAME         , VARCHAR,        "<description>"}
    *      {KEY_SEQ               , VARCHAR,        "<description>"}
    *      {S_ID                  , VARCHAR,        "<description>"}
    *      {S_CREATION_DATE       , VARCHAR,        "<description>"}
    * </pre></blockquote >
    */
    LSResultSet lsGetImportedKeys(String catalog, String schema, String table) throws LSDriverException;

}
