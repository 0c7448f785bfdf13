/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. Factory a host loads to make plug-in objects of one kind. */
package com.crystaldecisions.sdk.occa.pluginmgr;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.Locale;

public interface IPluginFactory {

    Object makePlugin(String type) throws SDKException;

    String getLocalizedDescription(Locale locale);

    String getLocalizedName(Locale locale);
}
