package com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser;

/**
 * The listing of one directory: ".", "..", then its entries in the server's order.
 */
public class FileList {

    private FileDescription[] fileDescriptions;

    FileList(FileDescription[] fileDescriptions) {
        this.fileDescriptions = fileDescriptions;
    }

    public FileDescription[] getFileDescriptions() {
        // This returns the array held by the list, not a copy, so callers must not change it.
        return fileDescriptions;
    }
}
