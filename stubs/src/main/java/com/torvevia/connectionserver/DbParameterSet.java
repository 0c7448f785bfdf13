/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the database parameters of a profile. DB_TYPE is the database name without its version words ("Oracle 11" gives "Oracle"). */
package com.torvevia.connectionserver;

import java.util.HashMap;
import java.util.Map;

public class DbParameterSet {
    private final Map<String, String> configuration = new HashMap<String, String>();

    DbParameterSet(String dbms) {
        StringBuilder type = new StringBuilder();
        for (String word : (dbms == null ? "" : dbms).split(" ")) {
            if (word.length() > 0 && !Character.isDigit(word.charAt(0))) {
                type.append(type.length() > 0 ? " " : "").append(word);
            }
        }
        configuration.put("DB_TYPE", type.toString());
    }

    public Map<String, String> Configuration() {
        return configuration;
    }
}
