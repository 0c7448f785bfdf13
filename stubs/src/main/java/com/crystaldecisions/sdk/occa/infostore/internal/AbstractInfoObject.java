/* Stand-in for the CMS SDK (com.crystaldecisions.*, not served by any registry): only the members the
 * 003 plug-in calls. Base of info objects: a property bag and files held in memory. */
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IFiles;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IRemoteFile;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractInfoObject implements IInfoObject, Serializable {

    private static final long serialVersionUID = 1L;

    private final PropertyBag properties = new PropertyBag();

    private final Files files = new Files();

    public IProperties properties() {
        return properties;
    }

    /** null when the object has no such property. */
    public IProperty getProperty(Integer id) {
        return properties.getProperty(id);
    }

    public IFiles getFiles() {
        return files;
    }

    private static class Files implements IFiles, Serializable {

        private static final long serialVersionUID = 1L;

        private final List<RemoteFile> list = new ArrayList<RemoteFile>();

        public int size() {
            return list.size();
        }

        public Object get(int index) {
            return list.get(index);
        }

        public void replaceUnique(int index, byte[] content) {
            list.set(index, new RemoteFile(content));
        }

        public void addUniqueFile(byte[] content) {
            list.add(new RemoteFile(content));
        }
    }

    private static class RemoteFile implements IRemoteFile, Serializable {

        private static final long serialVersionUID = 1L;

        private final byte[] content;

        RemoteFile(byte[] content) {
            this.content = content.clone();
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(content);
        }
    }
}
