package com.torvevia.datafederator.wrappers.XML.XMLWrapper.tools.file;

import java.util.LinkedList;
import java.util.List;

/**
 * This class represent a dir. For example, if there is a directory a, one of its
 * sub-directories is b and there are files in a and b, representation in the code:
 * <pre>
 * a [file1, file2]
 * |_b [fileb1,fileb2]
 * </pre>
 *
 */
public class XMLDir {
    /**
     * the directory local path, relative to the root dir, no leading and trailing "/"
     */
    private String path;

    /**
     * file list in this directory
     */
    private List files = new LinkedList();

    /**
     * XMLDir constructor.
     *
     * @param path Directory local path, relative to the root path, no trailing and leading "/", for example, "sub-dir".
     */
    public XMLDir(String path) {
        // The path is stored as given; nothing here strips slashes or rejects null, so callers
        // must pass it already relative to the root.
        this.path = path;
    }

    /**
     * Get the directory path, relative to the data source root path.
     *
     * @return directory path
     */
    public String getPath() {
        return path;
    }

    /**
     * Add a file to its file list.
     *
     * @param f XMLFile
     */
    public void addFile(XMLFile f) {
        files.add(f);
    }

    /**
     * Return the file list in this directory.
     *
     * @return file list
     */
    public List getFiles() {
        // This is the live list, not a copy, so callers that add to or remove from it change this
        // directory's contents.
        return files;
    }
}
