/*
 * Points StartupParameters at a temporary server home, a configuration file that does not exist
 * and a trace log file, all through system properties. It then checks that createInstance keeps
 * the trace log file even though the configuration cannot be read. The instance is shut down, and
 * finally clears the properties so that later tests do not inherit them.
 */
package com.torvevia.datafederator.server.params;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupParametersTest {

    @Test
    void traceLogFileOfTheSystemPropertyIsKeptWhenTheServerConfigCannotBeRead(@TempDir File home) {
        File traceLog = new File(home, "tracelog.ini");
        System.setProperty(StartupParameters.LESELECT_HOME_PARAMETER, home.getPath());
        System.setProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER, new File(home, "missing.properties").getPath());
        System.setProperty(StartupParameters.TRACELOG_CONF_PARAMETER, traceLog.getPath());
        try {
            assertEquals(traceLog, StartupParameters.createInstance(null).getTraceLogConfigurationFile());
            StartupParameters.getInstance().shutdown();
        } finally {
            TestServerHome.clearProperties();
            System.clearProperty(StartupParameters.TRACELOG_CONF_PARAMETER);
        }
    }
}
