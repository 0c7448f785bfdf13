/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. Checked exception of SDK calls. */
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }

    /** No plug-in of the requested kind. */
    public static class PluginNotFound extends SDKException {

        private static final long serialVersionUID = 1L;

        public PluginNotFound(String name) {
            super("Plugin not found: " + name);
        }
    }
}
