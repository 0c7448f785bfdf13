/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

import java.io.InputStream;

public interface IRemoteFile {

    InputStream getInputStream() throws SDKException;
}
