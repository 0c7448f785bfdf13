package com.torvevia.datafederator.server.engine.executor.buffer;

import com.sap.tracelog.TraceLog;

import java.io.File;
import java.io.IOException;

/**
 * Interface that allows the access to one query to it's own accounted temporary files
 */
public class DiskProxy {

    /** Pattern used to create tempfiles names */
    private static final String PREFIX = "dat"; //$NON-NLS-1$

    /** Pattern used to create tempfiles names */
    private static final String POSTFIX = ".tmp"; //$NON-NLS-1$

    /** Directory for tempfiles with this prefix */
    private File tempFileDir;

    /** Constructor */
    DiskProxy(File rootDir, String prefix) {
        // The result of mkdirs is ignored. A failure shows up later, when createTempFile throws
        // IOException.
        tempFileDir = new File(rootDir, prefix);
        tempFileDir.mkdirs();
    }

    /**
     * Query an accounted temporary file. Create one in the query tempdir
     * 
     * @return a temporary file for this query
     */
    File createTempFile() throws IOException {
        // The file name has the form dat<random>.tmp, created inside this query's directory.
        File tempFile = File.createTempFile(PREFIX, POSTFIX, tempFileDir);

        return tempFile;
    }

    /** Deletes temporary files from this query */
    public void close() {
        // Only the files directly in the directory are deleted. Subdirectories are not descended
        // into, which would make the directory delete fail and log a warning.
        File[] tempFiles = tempFileDir.listFiles();
        if (tempFiles == null) {
            return;
        }
        for (int i = 0; i < tempFiles.length; i++) {
            if (tempFiles[i].exists()) {
                if (tempFiles[i].delete() == false) {
                    TraceLog.Warning("Failed deleting temporary file: " + tempFiles[i].getAbsolutePath()); //$NON-NLS-1$
                }
            }
        }
        if (tempFileDir.delete() == false) {
            TraceLog.Warning("Failed deleting temporary directory: " + tempFileDir.getAbsolutePath()); //$NON-NLS-1$
        }
    }

    /** Computes temporary files disk usage */
    long getDiskUsage() {
        // This is a non-recursive sum of file lengths in bytes. It is 0 if the directory is
        // missing or unreadable.
        long totalDiskUsage = 0;
        File list[] = tempFileDir.listFiles();
        if (list == null) {
            return totalDiskUsage;
        }
        for (int i = 0; i < list.length; i++) {
            totalDiskUsage += list[i].length();
        }
        return totalDiskUsage;
    }
}
