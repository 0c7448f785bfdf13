/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   one value of a record, as fetched; the getters convert it. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class Field {
    private final Object value;

    Field(Object value) {
        this.value = value;
    }

    public boolean NullData() {
        return value == null;
    }

    public Object getObject() throws CSException {
        return value;
    }

    public String getString() throws CSException {
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public int getInt() throws CSException {
        return value == null ? 0 : number().intValue();
    }

    public long getLong() throws CSException {
        return value == null ? 0 : number().longValue();
    }

    public double getDouble() throws CSException {
        return value == null ? 0 : number().doubleValue();
    }

    public BigDecimal getBigDecimal() throws CSException {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(number().toString());
    }

    public Date getDate() throws CSException {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        return new Date(moment().getTime());
    }

    public Time getTime() throws CSException {
        if (value == null || value instanceof Time) {
            return (Time) value;
        }
        if (value instanceof String) {
            try {
                return Time.valueOf(((String) value).trim());
            } catch (IllegalArgumentException e) {
                throw cannotConvert("TIME");
            }
        }
        return new Time(moment().getTime());
    }

    public Timestamp getTimestamp() throws CSException {
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        return new Timestamp(moment().getTime());
    }

    private Number number() throws CSException {
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw cannotConvert("a number");
        }
    }

    private java.util.Date moment() throws CSException {
        if (value instanceof java.util.Date) {
            return (java.util.Date) value;
        }
        String text = value.toString().trim();
        try {
            return text.length() <= 10 ? Date.valueOf(text) : Timestamp.valueOf(text);
        } catch (IllegalArgumentException e) {
            throw cannotConvert("a date");
        }
    }

    private CSException cannotConvert(String type) {
        return new CSException("Cannot convert the value '" + value + "' to " + type);
    }
}
