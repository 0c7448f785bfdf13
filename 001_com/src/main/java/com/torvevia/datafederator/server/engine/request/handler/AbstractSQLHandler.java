package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.server.engine.Query;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.PlanCursor;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * Abstract implementation of <b>RequestHandler</b> for SQL queries whether statistics or not.
 */
public abstract class AbstractSQLHandler
    extends AbstractHandler
{
    /** Prepared Query to execute */
    protected Query query;

    /**
     * Cancel the request.
     *
     * @see RequestHandler#cancel()
     */
    protected void cancelInternal()
    {
        ServerQueryContext queryCtx = getQueryContext();

        if (queryCtx == null) {
            return;
        }

        PlanCursor cursor = queryCtx.getPlanCursor();

        // States are tested in this order; a context in none of them that is neither canceled nor
        // closed is still marked as canceling at the end.
        if (queryCtx.isAnalyzing()) {
            queryCtx.startCanceling();
        } else if (queryCtx.isOptimizing()) {
            queryCtx.startCanceling();
        } else if (queryCtx.isPreparingForExecution()) {
            queryCtx.startCanceling();
            // wait for the end of create process
            synchronized (queryCtx) {
                if (cursor != null) {
                    cursor.cancel();
                }
            }
        } else if (queryCtx.isWaitingForExecution()) {
            queryCtx.startCanceling();
            // a cursor is created, we can wait to finish the preparation
            // before closing it
            synchronized (queryCtx) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // In the waiting and ready states the context itself is closed after the cursor, so no
            // further fetch can start.
            queryCtx.close();
        } else if (queryCtx.isReadyForNext()) {
            queryCtx.startCanceling();
            // a cursor is created, we can close it
            // but wait for the end of the creation
            synchronized (queryCtx) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            queryCtx.close();
        } else if (queryCtx.isExecuting()) {
            queryCtx.startCanceling();
            // cancel current query
            // wait for the end of the creation
            synchronized (queryCtx) {
                if (cursor != null) {
                    cursor.cancel();
                }
            }
        } else if (queryCtx.isCanceling()) {
            // A second cancel call while already canceling skips startCanceling and only
            // re-cancels the cursor, if one exists.
            synchronized (queryCtx) {
                if (cursor != null) {
                    cursor.cancel();
                }
            }
        } else if (! queryCtx.isCanceled() && ! queryCtx.isClosed()) {
            queryCtx.startCanceling();
        }
    }

    /**
     * Close the request.
     *
     * @throws LeSelectException : failed to close the cursor
     * @see RequestHandler#close()
     */
    protected void closeInternal()
        throws LeSelectException
    {
        // A handler with no context has nothing to close, so close is a no-op.
        ServerQueryContext queryCtx = getQueryContext();

        if (queryCtx == null) {
            return;
        }

        // close current cursor
        PlanCursor cursor = queryCtx.getPlanCursor();

        if (cursor != null) {
            cursor.close();
        }
    }
}
