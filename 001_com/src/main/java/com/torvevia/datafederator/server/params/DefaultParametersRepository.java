/*
 * Keeps parameter name/value pairs in memory together with one version counter that rises by one
 * on each change. setValue always raises it, even when the stored value is unchanged, while
 * dropParameter raises it only when the name was present. Both return the counter as it stands
 * after the call.
 */
package com.torvevia.datafederator.server.params;

import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultParametersRepository implements ParametersRepository {
    private Map<String, String> parameters = new HashMap<String, String>();
    private long version = 0;

    public long dropParameter(String parameterName)
            throws LeSelectException {
        if (parameters.containsKey(parameterName)) {
            parameters.remove(parameterName);
            this.version++;
        }
        return this.version;
    }

    public long getVersion() throws LeSelectException {
        return this.version;
    }

    public Iterator<String[]> listParametersValues() throws LeSelectException {
        List<String[]> propertyList = new ArrayList<String[]>();
        for (String propertyName : this.parameters.keySet()) {
            String[] parameter = new String[3];
            parameter[0] = propertyName;
            parameter[1] = this.parameters.get(propertyName);
            // Every row carries the same repository-wide counter, not a per-parameter version, and
            // rows come out in HashMap order.
            parameter[2] = String.valueOf(this.version);
            propertyList.add(parameter);
        }
        return propertyList.iterator();
    }

    public long setValue(String parameterName, String value)
            throws LeSelectException {
        this.parameters.put(parameterName, value);
        this.version++;
        return this.version;
    }
}
