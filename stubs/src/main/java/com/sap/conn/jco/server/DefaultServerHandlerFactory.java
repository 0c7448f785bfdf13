/* Stand-in for the SAP JCo 3 library com.sap.conn.jco.server (proprietary, not served by any registry): the handler factory that picks a handler by the name of the called function module. */
package com.sap.conn.jco.server;

import java.util.HashMap;
import java.util.Map;

public final class DefaultServerHandlerFactory {
    private DefaultServerHandlerFactory() {
    }

    public static class FunctionHandlerFactory {
        private final Map<String, JCoServerFunctionHandler> handlers = new HashMap<String, JCoServerFunctionHandler>();

        public void registerHandler(String functionName, JCoServerFunctionHandler handler) {
            handlers.put(functionName, handler);
        }

        JCoServerFunctionHandler getHandler(String functionName) {
            return handlers.get(functionName);
        }
    }
}
