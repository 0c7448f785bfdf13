package com.torvevia.datafederator.server.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.server.engine.analyser.AnalyserExceptionHelper;
import com.torvevia.datafederator.server.engine.commands.UnlockCommand;
import com.torvevia.datafederator.server.engine.commands.explain.InfoGetterRepository;
import com.torvevia.datafederator.server.engine.request.handler.Help;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.params.TestServerHome;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineResourcesTest {

    /** Messages, vendor codes and SQLSTATEs come from the bundles of the components. */
    @Test
    void componentMessagesAndCodes(@TempDir File home) throws Exception {
        TestServerHome.start(home); // the exception reads the server locale
        try {
            LeSelectException canceled = QueryEngineExceptionHelper.queryCanceled();
            assertEquals("The query was canceled.", canceled.getLocalizedMessage());
            assertEquals("HY008", canceled.getSQLState());
            assertEquals(10100, canceled.getErrorCode());
        } finally {
            TestServerHome.stop();
        }
        assertEquals("Column C1 not found in table or alias T.", MessageHelper.format(AnalyserExceptionHelper.COMPONENT,
                Locale.ENGLISH, AnalyserExceptionHelper.VARIABLE_COLUMN_NAME_NOT_FOUND_IN_TABLE_NAME_OR_ALIAS,
                new Object[] { "C1", "T" }));
    }

    /** Explain annotation names map to their getter whatever their case; handlers and commands find their usage text. */
    @Test
    void repositoriesAndUsageTexts() {
        assertEquals("CQGAnnotationGetter", InfoGetterRepository.getGetterClassName("STATISTICS_ANNOTATION"));
        assertTrue(new Help().getUsage().startsWith("HELP [<command>]"));
        assertTrue(new UnlockCommand().getUsage().startsWith("execute unlock"));
    }
}
