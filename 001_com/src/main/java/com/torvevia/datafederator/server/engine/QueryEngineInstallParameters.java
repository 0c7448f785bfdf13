/*
 * Resolves the query engine's working directory from the "core.workingDir" install parameter and
 * holds it in a lazily built process-wide singleton. The value AUTOMATIC creates a fresh
 * timestamped folder under the JVM temp directory. Any other value is resolved through
 * StartupParameters and must already be a writable directory. A failed check throws from the
 * constructor, so theInstance stays null and the next getInstance tries again. shutdown clears the
 * singleton, so a later getInstance reads the parameter again.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.InstallParameters;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.sap.tracelog.TraceLog;

import java.io.File;

public class QueryEngineInstallParameters extends InstallParameters {

    // Working Directory
    private static final String P_WORKINGDIR = "core.workingDir";

    // AUTOMATIC mode
    private static final String AUTOMATIC_VALUE = "AUTOMATIC";

    private static QueryEngineInstallParameters theInstance = null;

    // specified working directory
    private File workingDir;

    private QueryEngineInstallParameters() throws LeSelectException {
        super(QueryEngineExceptionHelper.COMPONENT);

        // Working Directory
        String workD = getString(P_WORKINGDIR);

        // Exact, case-sensitive match; "automatic" would be taken as a relative path.
        if (workD.equals(AUTOMATIC_VALUE)) {

            TraceLog.S("Use automatic " + P_WORKINGDIR);

            String tmpDir = System.getProperty("java.io.tmpdir");
            long timestamp = System.currentTimeMillis();

            // The millisecond stamp makes the name unique per start. For example, tmpDir /tmp and
            // a clock value of 42 give /tmp/DataFederation42.
            workD = tmpDir + File.separator + "DataFederation" + timestamp;
            workingDir = new File(workD);
            // mkdir must create a new directory; deleteOnExit only removes the directory if it
            // is empty when the JVM exits.
            if (!workingDir.mkdir()) {
                // mkdir also returns false when the folder already exists or its parent is
                // missing, so a name collision fails here too.
                throw QueryEngineExceptionHelper.invalidWorkingDirectory(workingDir);
            }
            workingDir.deleteOnExit();

        } else {

            TraceLog.S("Use " + P_WORKINGDIR + ": " + workD);

            // resolved against the startup parameters location
            workingDir = StartupParameters.getInstance().getFile(workD);

            // A missing path also fails isDirectory, so it is reported as invalid rather than
            // unwritable; the writability check runs only for real directories.
            if (!workingDir.isDirectory()) {
                throw QueryEngineExceptionHelper.invalidWorkingDirectory(workingDir);

            } else if (!workingDir.canWrite()) {
                throw QueryEngineExceptionHelper.cannotWriteWorkingDirectory(workingDir);
            }

            // check Warnings
            String[] files = workingDir.list();

            // Leftover files only produce a warning; startup continues with the directory as it
            // is.
            if (files.length != 0) {
                TraceLog.Warning("Warning- There are files in working directory: " + workingDir);
            }
        }

        TraceLog.S("Working dir is: " + workingDir);
    }

    /**
     * Synchronized so that concurrent first callers build and validate just one instance.
     */
    public synchronized static QueryEngineInstallParameters getInstance() throws LeSelectException {
        if (theInstance == null) {
            theInstance = new QueryEngineInstallParameters();
        }

        return theInstance;
    }

    /* (non-Javadoc)
     * @see com.torvevia.datafederator.server.params.InstallParameters#shutdown()
     */
    @Override
    public void shutdown() {
        // The singleton is dropped before the superclass shuts down, so any getInstance call that
        // follows builds a new one.
        theInstance = null;
        super.shutdown();
    }

    /**
     * @return a file describing the working directory.
     */
    public File getWorkingDir() {
        return workingDir;
    }
}
