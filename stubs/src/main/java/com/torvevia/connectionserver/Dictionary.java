/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a dictionary is one java.sql.Connection answering from its DatabaseMetaData. Table names given to Columns, PrimaryKey and
   ForeignKeys are exact names. PrimaryKey rows are (COLUMN, PK_NAME) in key order; ForeignKeys rows are (FKCOLUMN, PKTABLE_CAT,
   PKTABLE_SCHEM, PKTABLE, PKCOLUMN, FK_NAME, PK_NAME) ordered by referenced table and key order. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class Dictionary {
    private Connection connection;
    private final DictionaryPropertySet properties;

    Dictionary(Connection connection, DictionaryPropertySet properties) throws CSException {
        this.connection = connection;
        this.properties = properties;
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            properties.values.putIfAbsent("PRIMARYKEY_AVAILABLE", Boolean.TRUE);
            properties.values.putIfAbsent("FOREIGNKEYS_AVAILABLE", Boolean.TRUE);
            properties.values.putIfAbsent("QUALIFIERS_AVAILABLE", Boolean.valueOf(metaData.supportsCatalogsInDataManipulation()));
            properties.values.putIfAbsent("OWNERS_AVAILABLE", Boolean.valueOf(metaData.supportsSchemasInDataManipulation()));
            properties.values.putIfAbsent("CATALOG_SEPARATOR", metaData.getCatalogSeparator());
            properties.values.putIfAbsent("IDENTIFIER_QUOTE_STRING", metaData.getIdentifierQuoteString());
        } catch (SQLException e) {
            close();
            throw new DBDError(e);
        }
    }

    public DictionaryPropertySet Properties() throws CSException {
        return properties;
    }

    /**
     * Tables whose name matches the pattern (null: all), of the given types (null or empty: the driver's table, view, alias,
     * synonym and temporary table types, not its indexes, sequences or types).
     */
    public TableSet Tables(QualifierType qualifier, OwnerType owner, String pattern, Collection<String> types) throws CSException {
        List<Table> tables = new ArrayList<Table>();
        try (java.sql.ResultSet rs = metaData().getTables(QualifierType.name(qualifier), OwnerType.name(owner),
                pattern == null ? "%" : pattern, (types == null || types.isEmpty() ? tableTypes() : types).toArray(new String[0]))) {
            while (rs.next()) {
                tables.add(new Table(new QualifierType(rs.getString("TABLE_CAT")), new OwnerType(rs.getString("TABLE_SCHEM")),
                    rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"), rs.getString("REMARKS")));
            }
        } catch (SQLException e) {
            throw new DBDError(e);
        }
        return new TableSet(tables);
    }

    public ColumnSet Columns(Table table) throws CSException {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        String owner = OwnerType.name(table.Owner());
        try (java.sql.ResultSet rs = metaData().getColumns(QualifierType.name(table.Qualifier()), owner, table.Name(), "%")) {
            while (rs.next()) {
                // the names are patterns for JDBC: keep the exact table only
                if (table.Name().equals(rs.getString("TABLE_NAME")) && (owner == null || owner.equals(rs.getString("TABLE_SCHEM")))) {
                    columns.add(new ColumnInfo(rs.getString("COLUMN_NAME"), rs.getString("REMARKS"), SQLType.of(rs.getInt("DATA_TYPE")),
                        rs.getString("TYPE_NAME"), rs.getLong("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
                        rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
                }
            }
        } catch (SQLException e) {
            throw new DBDError(e);
        }
        return new ColumnSet(columns);
    }

    public ResultSet PrimaryKey(Table table) throws CSException {
        TreeMap<Integer, Record> keyOrder = new TreeMap<Integer, Record>();
        try (java.sql.ResultSet rs = metaData().getPrimaryKeys(QualifierType.name(table.Qualifier()), OwnerType.name(table.Owner()), table.Name())) {
            for (Record record : ResultSet.strings(rs, "COLUMN_NAME", "PK_NAME", "KEY_SEQ")) {
                keyOrder.put(Integer.valueOf(record.get(2).getInt()), record);
            }
        } catch (SQLException e) {
            throw new DBDError(e);
        }
        return new ResultSet(new ArrayList<Record>(keyOrder.values()), strings("COLUMN", "PK_NAME"));
    }

    public ResultSet ForeignKeys(Table table) throws CSException {
        try (java.sql.ResultSet rs = metaData().getImportedKeys(QualifierType.name(table.Qualifier()), OwnerType.name(table.Owner()), table.Name())) {
            return new ResultSet(ResultSet.strings(rs, "FKCOLUMN_NAME", "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME",
                "FK_NAME", "PK_NAME"), strings("FKCOLUMN", "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE", "PKCOLUMN", "FK_NAME", "PK_NAME"));
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }

    public QualifierSet Qualifiers() throws CSException {
        List<QualifierType> list = new ArrayList<QualifierType>();
        try (java.sql.ResultSet rs = metaData().getCatalogs()) {
            while (rs.next()) {
                list.add(new QualifierType(rs.getString("TABLE_CAT")));
            }
        } catch (SQLException e) {
            throw new DBDError(e);
        }
        return new QualifierSet(list);
    }

    public OwnerSet Owners() throws CSException {
        return Owners(null);
    }

    public OwnerSet Owners(QualifierType qualifier) throws CSException {
        List<OwnerType> list = new ArrayList<OwnerType>();
        try (java.sql.ResultSet rs = metaData().getSchemas(QualifierType.name(qualifier), null)) {
            while (rs.next()) {
                list.add(new OwnerType(rs.getString("TABLE_SCHEM")));
            }
        } catch (SQLException e) {
            throw new DBDError(e);
        }
        return new OwnerSet(list);
    }

    public QualifierType CurrentQualifier() throws CSException {
        try {
            return new QualifierType(open().getCatalog());
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }

    public OwnerType CurrentOwner() throws CSException {
        try {
            return new OwnerType(open().getSchema());
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }

    public boolean isClosed() {
        return connection == null;
    }

    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // the connection is given up anyway
            }
            connection = null;
        }
    }

    private Connection open() throws CSException {
        if (connection == null) {
            throw new CSException("The dictionary is closed");
        }
        return connection;
    }

    private DatabaseMetaData metaData() throws CSException, SQLException {
        return open().getMetaData();
    }

    private List<String> tableTypes() throws CSException, SQLException {
        List<String> types = new ArrayList<String>();
        try (java.sql.ResultSet rs = metaData().getTableTypes()) {
            while (rs.next()) {
                String type = rs.getString("TABLE_TYPE").trim();
                if (type.matches(".*(TABLE|VIEW|ALIAS|SYNONYM|TEMPORARY).*")) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    private static DescriptionSet strings(String... names) {
        DescriptionSet set = new DescriptionSet();
        for (String name : names) {
            set.add(new ColumnDescription(name, SQLType.SQL_VarChar, JAVAType.JAVA_String, 128, 128, 0));
        }
        return set;
    }
}
