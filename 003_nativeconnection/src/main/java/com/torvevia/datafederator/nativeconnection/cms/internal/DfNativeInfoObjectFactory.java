/*
 * Plug-in factory called with a type name. Only "desktop" produces a DfNativeInfoObject, and every
 * other type raises PluginNotFound.
 */
package com.torvevia.datafederator.nativeconnection.cms.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.pluginmgr.IPluginFactory;

import java.util.Locale;

/**
 * Factory for plug-in info object support.
 */
public class DfNativeInfoObjectFactory implements IPluginFactory {

    @Override
    public Object makePlugin (String type) throws SDKException {
        if ("desktop".equals (type)) {
            return new DfNativeInfoObject ();
        }
        // The requested type is appended straight after the prefix, with no separator.
        throw new SDKException.PluginNotFound ("CrystalEnterprise.DataFederator.DataSource" + type);
    }

    @Override
    public String getLocalizedDescription (Locale locale) {
        // The description is empty and the name fixed, whatever the locale.
        return "";
    }

    @Override
    public String getLocalizedName (Locale locale) {
        return "DataFederator.DataSource";
    }
}
