/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. The files stored with an info object. */
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IFiles {

    int size() throws SDKException;

    /** The file at index, an IRemoteFile. */
    Object get(int index) throws SDKException;

    void replaceUnique(int index, byte[] content) throws SDKException;

    void addUniqueFile(byte[] content) throws SDKException;
}
