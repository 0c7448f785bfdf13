/*
 * Info object for native connections. It keeps the connection type as a string property and a
 * single content blob as the first file in the repository files attached to the object. initFrs or
 * setFrsContent create or overwrite that file, and getFrsContent streams it back.
 */
package com.torvevia.datafederator.nativeconnection.cms.internal;

import com.torvevia.datafederator.nativeconnection.DfNativeType;
import com.torvevia.datafederator.nativeconnection.cms.IDfNativeInfoObject;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IFiles;
import com.crystaldecisions.sdk.occa.infostore.IRemoteFile;
import com.crystaldecisions.sdk.properties.IProperty;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class DfNativeInfoObject extends BaseInfoObject implements IDfNativeInfoObject {

    private static final long serialVersionUID = 1802199483736051124L;

    /**
     * Slot of the one content file that all file methods read or write.
     */
    private static final int FRS_CONTENT_FILE_INDEX = 0;

    @Override
    public DfNativeType getType () {
        IProperty property = getProperty (SI_CONNECTION_TYPE);
        String name = property == null ? null : (String) property.getValue ();
        // A missing property and an empty string both mean no type, so null is returned.
        if (name == null || name.length () == 0) {
            return null;
        }
        return DfNativeType.getType (name);
    }

    @Override
    public void setType (DfNativeType type) {
        properties ().setProperty (SI_CONNECTION_TYPE, type.getId ());
    }

    /**
     * Writes an empty byte array into slot 0. It replaces the file when exactly one exists; any
     * other count, including zero, adds a file instead. Nothing happens when getFiles returns
     * null.
     */
    @Override
    public void initFrs () throws SDKException {
        IFiles files = getFiles ();
        if (files != null) {
            byte[] content = new byte[0];
            if (files.size () == 1) {
                files.replaceUnique (FRS_CONTENT_FILE_INDEX, content);
            }
            else {
                files.addUniqueFile (content);
            }
        }
    }

    /**
     * Expects the file at slot 0 to exist already and reads it as a remote file stream.
     */
    @Override
    public InputStream getFrsContent () throws SDKException {
        IFiles files = getFiles ();
        IRemoteFile contentFile = (IRemoteFile) files.get (FRS_CONTENT_FILE_INDEX);
        return contentFile.getInputStream ();
    }

    @Override
    public void setFrsContent (ByteArrayOutputStream outputStream) throws SDKException {
        // A null stream leaves the stored content unchanged.
        if (outputStream != null) {
            IFiles files = getFiles ();
            if (files != null) {
                if (files.size () == 1) {
                    files.replaceUnique (FRS_CONTENT_FILE_INDEX, outputStream.toByteArray ());
                }
                else {
                    files.addUniqueFile (outputStream.toByteArray ());
                }
            }
        }
    }
}
