/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the environment behind ConnectionServer.getInstance. Jobs and dictionaries each open their own java.sql.Connection from a
   connect string of "KEY=value" pairs separated by ";": URL (the JDBC URL; the key may be left out of the first pair), USER and
   PASSWORD. A ";" that does not start one of these keys belongs to the value before it, so URLs with ";" stay whole. The network
   layer and database names only pick the profiles; every layer is reached through the JDBC driver of the URL. */
package com.torvevia.connectionserver;

import com.sap.connectivity.foundation.api.CSException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class JdbcEnvironment implements Environment, JobFactory, DictionaryFactory, CORBAEnvironment {
    private final Map<SQLType, JAVAType> bindings = new EnumMap<SQLType, JAVAType>(SQLType.class);
    /** Kept only: this environment runs in-process, so a remote session changes nothing. */
    private String sessionID;

    public void SQLBinding(SQLType sqlType, JAVAType javaType) throws CSException {
        bindings.put(sqlType, javaType);
    }

    JAVAType binding(SQLType sqlType) {
        JAVAType type = bindings.get(sqlType);
        return type != null ? type : sqlType.defaultJavaType();
    }

    public JobProfile JobProfile(String networkLayer, String dbms) throws CSException {
        return new JobProfile(dbms);
    }

    public DictionaryProfile DictionaryProfile(String networkLayer, String dbms) throws CSException {
        return new DictionaryProfile();
    }

    public void sessionID(String serializedSession) throws CSException {
        sessionID = serializedSession;
    }

    public void close() {
    }

    public Object CreateJob(String connectString, String networkLayer, String dbms) throws CSException {
        return CreateJob(connectString, networkLayer, dbms, JobProfile(networkLayer, dbms).Properties());
    }

    public Object CreateJob(String connectString, String networkLayer, String dbms, JobPropertySet properties) throws CSException {
        return new Job(this, connect(connectString), properties.copy());
    }

    public Object CreateDictionary(String connectString, String networkLayer, String dbms) throws CSException {
        return CreateDictionary(connectString, networkLayer, dbms, DictionaryProfile(networkLayer, dbms).Properties());
    }

    public Object CreateDictionary(String connectString, String networkLayer, String dbms, DictionaryPropertySet properties) throws CSException {
        return new Dictionary(connect(connectString), properties.copy());
    }

    static Connection connect(String connectString) throws CSException {
        Map<String, String> values = new HashMap<String, String>();
        String key = "URL";
        for (String part : (connectString == null ? "" : connectString).split(";", -1)) {
            int eq = part.indexOf('=');
            String name = eq < 0 ? "" : part.substring(0, eq).trim().toUpperCase();
            if (name.equals("URL") || name.equals("USER") || name.equals("PASSWORD")) {
                key = name;
                values.put(key, part.substring(eq + 1));
            } else {
                values.put(key, values.containsKey(key) ? values.get(key) + ";" + part : part);
            }
        }
        String url = values.get("URL");
        if (url == null || url.trim().length() == 0) {
            throw new CSException("The connect string holds no JDBC URL");
        }
        Properties info = new Properties();
        if (values.get("USER") != null) {
            info.setProperty("user", values.get("USER"));
        }
        if (values.get("PASSWORD") != null) {
            info.setProperty("password", values.get("PASSWORD"));
        }
        try {
            return DriverManager.getConnection(url.trim(), info);
        } catch (SQLException e) {
            throw new DBDError(e);
        }
    }
}
