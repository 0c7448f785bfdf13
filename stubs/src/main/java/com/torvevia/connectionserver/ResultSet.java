/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the result of an execution. Records of a query are read from the java.sql.ResultSet while they are iterated (each column by
   the getter of its description's Java type; strings longer than the description's size are cut); dictionary results are lists. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ResultSet {
    private java.sql.ResultSet rows;
    private final List<Record> records;
    private final DescriptionSet descriptions;
    private final long rowsAffected;

    ResultSet(java.sql.ResultSet rows, DescriptionSet descriptions, long rowsAffected) {
        this.rows = rows;
        this.records = null;
        this.descriptions = descriptions;
        this.rowsAffected = rowsAffected;
    }

    ResultSet(List<Record> records, DescriptionSet descriptions) {
        this.records = records;
        this.descriptions = descriptions;
        this.rowsAffected = -1;
    }

    /** Reads every row of a dictionary query as string fields of the named columns. */
    static List<Record> strings(java.sql.ResultSet rs, String... columns) throws SQLException {
        List<Record> list = new ArrayList<Record>();
        while (rs.next()) {
            List<Field> fields = new ArrayList<Field>();
            for (String column : columns) {
                fields.add(new Field(rs.getString(column)));
            }
            list.add(new Record(fields));
        }
        return list;
    }

    public Iterable<Record> Records() {
        if (records != null) {
            return records;
        }
        return new Iterable<Record>() {
            public Iterator<Record> iterator() {
                return new Iterator<Record>() {
                    private Boolean ahead;

                    public boolean hasNext() {
                        if (ahead == null) {
                            try {
                                ahead = Boolean.valueOf(rows != null && rows.next());
                            } catch (SQLException e) {
                                throw new IllegalStateException(new DBDError(e));
                            }
                        }
                        return ahead.booleanValue();
                    }

                    public Record next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        ahead = null;
                        try {
                            List<Field> fields = new ArrayList<Field>();
                            for (int i = 0; i < descriptions.size(); i++) {
                                ColumnDescription description = descriptions.get(i);
                                Object value = description.JAVADataType().read(rows, i + 1);
                                if (rows.wasNull()) {
                                    value = null;
                                } else if (value instanceof String && description.Size() > 0 && ((String) value).length() > description.Size()) {
                                    value = ((String) value).substring(0, description.Size());
                                }
                                fields.add(new Field(value));
                            }
                            return new Record(fields);
                        } catch (SQLException e) {
                            throw new IllegalStateException(new DBDError(e));
                        }
                    }

                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    public DescriptionSet Descriptions() {
        return descriptions;
    }

    public long RowsAffected() throws CSException {
        return rowsAffected;
    }

    public void close() throws CSException {
        try {
            if (rows != null) {
                rows.close();
                rows = null;
            }
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }
}
