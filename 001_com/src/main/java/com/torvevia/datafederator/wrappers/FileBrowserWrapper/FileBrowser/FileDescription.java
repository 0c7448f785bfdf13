package com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser;

/**
 * One entry of a directory listing: its full path, its name and its kind. The entries "." and
 * ".." carry the path of the listed directory and of its parent.
 */
public class FileDescription {

    private String path;
    private String name;
    private boolean file;
    /**
     * The two flags are independent. An FTP symbolic link, for example, has neither file nor
     * directory set.
     */
    private boolean directory;

    /**
     * Package-private: descriptions are only made by FileBrowser listings.
     */
    FileDescription(String path, String name, boolean file, boolean directory) {
        this.path = path;
        this.name = name;
        this.file = file;
        this.directory = directory;
    }

    /**
     * The listing is read when the FileList is made, so this does not fail; the result sets that
     * read descriptions are written for a browser whose reads may fail.
     */
    public String getPath() throws FileBrowserException {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() throws FileBrowserException {
        return file;
    }

    public boolean isDirectory() {
        return directory;
    }
}
