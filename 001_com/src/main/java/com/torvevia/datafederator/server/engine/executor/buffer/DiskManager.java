package com.torvevia.datafederator.server.engine.executor.buffer;

import com.torvevia.datafederator.server.engine.QueryEngineInstallParameters;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.AdminLog;
import com.sap.tracelog.TraceLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Internal management of virtual temporary files. Virtual, to provide a way of knowing which files are used by one
 * query. Allows each query to access to temporary files. Is responsible of every delete temporary operation on files.
 */
class DiskManager {

    /** Keeps track of proxies that have been allocated to each query */
    private Map<ServerQueryContext, DiskProxy> proxies;

    /** Keeps track of file tree */
    private File tempFileRootDir;

    /** Length of a query temporary directory name */
    private final int tempDirIndexLength = 8;

    /** Constructor */
    DiskManager() throws LeSelectException {
        // A Hashtable, so single map operations are synchronized. A get followed by a put in
        // getDiskProxy is still not atomic as a pair.
        proxies = new Hashtable<ServerQueryContext, DiskProxy>();

        File workingDir = QueryEngineInstallParameters.getInstance().getWorkingDir();
        tempFileRootDir = new File(workingDir, "disk"); //$NON-NLS-1$
        if (tempFileRootDir.exists()) {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Using existing temporary directory: " + tempFileRootDir); //$NON-NLS-1$
            }
            if (!tempFileRootDir.isDirectory()) {
                throw BufferManagerExceptionHelper.invalidTempDirectory(tempFileRootDir);
            }
            if (!tempFileRootDir.canWrite()) {
                AdminLog.Error("Cannot write in temporary directory " + tempFileRootDir //$NON-NLS-1$
                        + ". Please check if it is not in read-only mode or contact the support."); //$NON-NLS-1$
                throw BufferManagerExceptionHelper.cannotWriteTempDirectory(tempFileRootDir);
            }
            // Warn when old files remain in the directory.
            if (tempFileRootDir.list().length != 0) {
                TraceLog.Warning("Warning- There are files in temporary directory: " + tempFileRootDir); //$NON-NLS-1$
            }
        } else {
            if (TraceLog.S.wouldTrace()) {
                TraceLog.S("Creating temporary directory: " + tempFileRootDir); //$NON-NLS-1$
            }
            boolean fileCreated = tempFileRootDir.mkdirs();
            if (!fileCreated) {
                AdminLog.Error("Cannot create temporary directory " + tempFileRootDir //$NON-NLS-1$
                        + ". Please check if the parent directory is not in read-only mode or contact the support."); //$NON-NLS-1$
                throw BufferManagerExceptionHelper.cannotCreateTempDirectory(tempFileRootDir);
            }
            // Only a directory created here is marked for removal at JVM exit, and
            // File.deleteOnExit removes it only if it is empty by then.
            tempFileRootDir.deleteOnExit();
        }
    }

    /**
     * Query an accounted temporary file interface for this query. Creates one if not yet present
     * 
     * @param query the query by which the temporary file is requested
     * @return a temporary file for this query
     */
    DiskProxy getDiskProxy(ServerQueryContext query) {
        // Creation and setDiskUsed happen only the first time a query asks. Later calls return the
        // same proxy.
        DiskProxy diskProxy = proxies.get(query);
        if (diskProxy == null) {
            diskProxy = createDiskProxy(query);
            query.getQueryInfo().setDiskUsed();
        }
        return diskProxy;
    }

    /**
     * Creates the tempfiles directory proxy for this query and registers it
     * 
     * @param query the query for which the tempfiles directory is created
     * @return the tempfiles directory for this query
     */
    private DiskProxy createDiskProxy(ServerQueryContext query) {
        // Queries whose short IDs end in the same 8 digits share one directory name. Their cleanup
        // then deletes each other's files.
        String tempDirName = normalizeFileName(query.getQueryInfo().getShortQueryID());
        DiskProxy diskProxy = new DiskProxy(tempFileRootDir, tempDirName);
        proxies.put(query, diskProxy);
        return diskProxy;
    }

    /**
     * Deletes the tempfiles of this query. The block is deleted
     * 
     * @param query id of the query whose tempfiles is to be deleted
     */
    void releaseDiskProxy(ServerQueryContext query) {
        DiskProxy diskProxy = proxies.get(query);
        if (diskProxy == null) {
            return;
        }
        // The files are deleted before the entry is removed, so getDiskUsage may still count the
        // query while close() is running.
        diskProxy.close();
        proxies.remove(query);
    }

    /** Computes disk usage. */
    long getDiskUsage() {
        long totalDiskUsage = 0;
        Iterator<DiskProxy> it = new ArrayList<DiskProxy>(proxies.values()).iterator();
        while (it.hasNext()) {
            DiskProxy proxy = it.next();
            totalDiskUsage += proxy.getDiskUsage();
        }
        return totalDiskUsage;
    }

    /**
     * Return a directory name of 8 characters built from the trailing digits of the input name (at most 8), left
     * padded with '0'.
     **/
    private String normalizeFileName(String input) {
        // For example "Q123" gives "00000123", and "ABC" gives "00000000". The scan stops at the
        // first non-digit from the right, and at most 8 digits are kept.
        char[] newName = new char[this.tempDirIndexLength];
        for (int i = 0; i < this.tempDirIndexLength; i++) {
            newName[i] = '0';
        }
        char[] chars = input.toCharArray();
        int lastIndex = chars.length - 1;
        int lastNewNameIndex = this.tempDirIndexLength - 1;
        while (0 <= lastIndex && 0 <= lastNewNameIndex) {
            if (Character.isDigit(chars[lastIndex])) {
                newName[lastNewNameIndex] = chars[lastIndex];
                lastIndex--;
                lastNewNameIndex--;
            } else {
                break;
            }
        }
        return new String(newName);
    }
}
