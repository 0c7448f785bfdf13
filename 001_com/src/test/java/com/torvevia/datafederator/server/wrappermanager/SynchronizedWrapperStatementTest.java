/*
 * Checks that cancel on a synchronized statement wrapper reaches the wrapped statement while
 * another thread's execute is still running under the wrapper's monitor, the Object passed to each
 * constructor. The delegate proxy signals started when execute begins, then waits on cancelled,
 * which only a cancel call releases. If cancel had to wait for the monitor, it could not get in
 * until the 10-second wait ran out, and the 3-second timeout would fail the test.
 */
package com.torvevia.datafederator.server.wrappermanager;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class SynchronizedWrapperStatementTest {

    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch cancelled = new CountDownLatch(1);

    /** A delegate whose execute call runs until cancel is called (or 10 seconds pass). */
    private <T> T delegate(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            if (m.getName().equals("cancel")) {
                cancelled.countDown();
            } else {
                started.countDown();
                cancelled.await(10, TimeUnit.SECONDS);
            }
            return null;
        }));
    }

    /** Runs execute on another thread and cancels it from this one while it holds the monitor. */
    private void cancelWhileExecuting(Executable execute, Executable cancel) throws Exception {
        // Made a daemon, so a thread still waiting on the delegate cannot keep the JVM alive.
        Thread t = new Thread(() -> assertDoesNotThrow(execute));
        t.setDaemon(true);
        t.start();
        // Waits until execute is inside the delegate, so cancel really runs while execute holds
        // the monitor.
        started.await();
        assertTimeoutPreemptively(Duration.ofSeconds(3), cancel);
        t.join();
    }

    @Test
    void cancelReachesARunningExecuteQuery() throws Exception {
        SynchronizedWrapperStatement s = new SynchronizedWrapperStatement(delegate(WrapperStatement.class), new Object());
        cancelWhileExecuting(() -> s.executeQuery(null, null), s::cancel);
    }

    @Test
    void cancelReachesARunningPreparedExecute() throws Exception {
        SynchronizedWrapperPreparedStatement s = new SynchronizedWrapperPreparedStatement(
                delegate(WrapperPreparedStatement.class), new Object());
        cancelWhileExecuting(() -> s.execute(null), s::cancel);
    }
}
