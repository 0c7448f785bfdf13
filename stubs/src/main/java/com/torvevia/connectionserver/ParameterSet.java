/* Stand-in for the Connection Server middleware API com.torvevia.connectionserver (not served by any registry), done over JDBC:
   the parameters of a statement, in marker order. */
package com.torvevia.connectionserver;

import java.util.ArrayList;
import java.util.List;

public class ParameterSet {
    private final List<Parameter> parameters;

    private ParameterSet(int capacity) {
        parameters = new ArrayList<Parameter>(capacity);
    }

    public static ParameterSet getInstance(int capacity) {
        return new ParameterSet(capacity);
    }

    public void add(int index, Parameter parameter) {
        parameters.add(index, parameter);
    }

    public Parameter get(int index) {
        return parameters.get(index);
    }

    int size() {
        return parameters.size();
    }
}
