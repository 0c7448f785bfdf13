package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.wrappermanager.WrapperManager;

import java.util.Collection;
import java.util.TreeMap;

/**
 * This class define a live query session that can be attached to an engine.
 */
public class QuerySession {

    /**
     * Connection attributes passed when each wrapper session is created.
     */
    protected ConnectionContext context; //connection context
    /**
     * One session per wrapper name, kept sorted by name.
     */
    protected TreeMap<String, WrapperSession> wrapperSessions; //Remote wrappers sessions

    public QuerySession(ConnectionContext context) {
        this.context = context;
        wrapperSessions = new TreeMap<String, WrapperSession>();
    }

    /**
     * Get an up-to-date WrapperSession for a given wrapper name.
     *
     */
    public WrapperSession getWrapperSession(WrapperReference wr)
        throws LeSelectException {

        // Sessions are cached by name, so later calls reuse the session created first.
        WrapperSession session;
        //synchronized so that the session lookup and creation are serialized
        synchronized (this) {
            session = wrapperSessions.get(wr.getName());
            if (session == null) {
                session = WrapperManager.getInstance().getWrapperSession(wr, context);
                wrapperSessions.put(wr.getName(), session);
            }
        }
        return session;
    }

    public WrapperSession getWrapperSession(String wrapperName)
        throws LeSelectException {
        return getWrapperSession(new WrapperReference(wrapperName));

    }

    public void close() {
        // Every cached session is closed and the cache emptied, so a later call creates new
        // sessions.
        if (wrapperSessions != null) {
            Collection<WrapperSession> coll = wrapperSessions.values();
            for (WrapperSession s: coll) {
                s.close();
            }
            wrapperSessions.clear();
        }
    }

    /**
     * Getter for the ConnectionContext.
     */
    public ConnectionContext getConnectionContext() {
        return context;
    }
}
