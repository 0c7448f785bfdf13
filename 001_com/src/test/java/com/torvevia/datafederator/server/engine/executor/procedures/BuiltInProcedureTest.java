/*
 * Builds the getFunctionSignatures procedure through ProceduresRepository and checks its output
 * holders. Their count and types must match the signature's columns, and next() must fill them
 * from the first signature of FunctionRepository. Since the signatures read the system parameters,
 * setup creates those on a temporary home only when getInstance throws LeSelectFatalError. It
 * records that in a flag, so teardown shuts down only what this class started.
 */
package com.torvevia.datafederator.server.engine.executor.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.datafederator.server.engine.executor.functions.FunctionRepository;
import com.torvevia.datafederator.server.engine.executor.functions.Signature;
import com.torvevia.datafederator.server.engine.executor.holders.IntHolder;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.holders.ValueHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.InstallParameters;
import com.torvevia.datafederator.server.params.StartupParameters;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.params.TestServerHome;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuiltInProcedureTest {

    /**
     * Set only when systemParameters created the parameters; parameters that already existed in
     * the JVM are left running after the tests.
     */
    private static boolean started;

    /** The signatures of the procedures size their columns from the system parameters. */
    @BeforeAll
    static void systemParameters(@TempDir File home) throws Exception {
        try {
            // Succeeds when another test in the same JVM already created the instance; then
            // nothing here is created or stopped.
            SystemParameters.getInstance();
        } catch (LeSelectFatalError notYet) {
            TestServerHome.start(home); // a home with an empty server.properties
            StartupParameters.getInstance().shutdown(); // the system parameters make their own
            SystemParameters.createInstance(null);
            started = true;
        }
    }

    @AfterAll
    static void stop() {
        if (started) {
            // Stops the system parameters, then all install parameters, then clears the two
            // properties that TestServerHome.start set.
            SystemParameters.getInstance().shutdown();
            InstallParameters.shutdownAllInstallParameters();
            System.clearProperty(StartupParameters.LESELECT_HOME_PARAMETER);
            System.clearProperty(StartupParameters.SERVERCONFIG_FILE_PARAMETER);
        }
    }

    /** One typed output holder per column of the signature, filled by next(). */
    @Test
    void getFunctionSignaturesFillsItsOutputHolders() throws Exception {
        // An empty type array selects the signature without arguments, so the procedure gets no
        // arguments and null as its third parameter.
        ProcedureSignature signature = ProceduresRepository.getSignature("getFunctionSignatures", new int[0]);
        ProcedureExecution procedure = ProceduresRepository.generateProcedure(signature, new ProcedureArgument[0], null);
        ValueHolder[] out = procedure.getOutputHolders();
        assertEquals(signature.getOutputColumnCount(), out.length);
        // The first column is a string holder, the second an integer holder.
        assertTrue(out[0] instanceof StringHolder && out[1] instanceof IntHolder);

        // The first next() fills the holders in place; the array read before stays the one that is
        // filled.
        assertTrue(procedure.next());
        Signature first = FunctionRepository.signatureIterator().next();
        assertEquals(first.getName(), out[0].stringValue());
        // The integer column of the first row is expected to hold 1.
        assertEquals(1, ((IntHolder) out[1]).value);
        // Only one row is read before close.
        procedure.close();
    }
}
