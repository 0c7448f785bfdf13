package com.torvevia.datafederator.server.params;

import java.io.File;
import java.io.IOException;

/** Gives a test the startup parameters of a server whose home is a given directory with an empty server.properties. */
public final class TestServerHome {

    private TestServerHome() {
    }

    public static void start(File home) throws IOException {
        File conf = new File(home, "server.properties");
        conf.createNewFile();
        System.setProperty(StartupParameters.LESELECT_HOME_PARAMETER, home.getPath());
        System.setProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER, conf.getPath());
        StartupParameters.createInstance(null);
    }

    public static void stop() {
        InstallParameters.shutdownAllInstallParameters();
        StartupParameters.getInstance().shutdown();
        System.clearProperty(StartupParameters.LESELECT_HOME_PARAMETER);
        System.clearProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER);
    }
}
