/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   a statement parameter, bound with setObject (a string one with setString). */
package com.torvevia.connectionserver;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class Parameter {
    private Object value;

    private Parameter(Object value) {
        this.value = value;
    }

    public static Parameter getInstance(int value) {
        return new Parameter(Integer.valueOf(value));
    }

    public static Parameter getInstance(double value) {
        return new Parameter(Double.valueOf(value));
    }

    public static Parameter getInstance(Date value) {
        return new Parameter(value);
    }

    public static Parameter getInstance(Time value) {
        return new Parameter(value);
    }

    public static Parameter getInstance(Timestamp value) {
        return new Parameter(value);
    }

    public static Parameter getInstance(BigDecimal value) {
        return new Parameter(value);
    }

    /** The size is the buffer size of the middleware; JDBC needs none. */
    public static Parameter getInstance(String value, int size) {
        return new Parameter(value);
    }

    public void setInt(int value) {
        this.value = Integer.valueOf(value);
    }

    public void setDouble(double value) {
        this.value = Double.valueOf(value);
    }

    public void setObject(Object value) {
        this.value = value;
    }

    public void setBigDecimal(BigDecimal value) {
        this.value = value;
    }

    public void setString(String value) {
        this.value = value;
    }

    Object value() {
        return value;
    }
}
