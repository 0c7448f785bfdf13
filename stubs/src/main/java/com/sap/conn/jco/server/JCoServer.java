/* Stand-in for the SAP JCo 3 library com.sap.conn.jco.server (proprietary, not served by any registry): a server registered at the gateway under its program ID (jco.server.progid) from start() to stop(), running the
   handlers of its handler factory for the function modules called on it. start() reports ALIVE, or DEAD when another server
   holds the program ID; stop() reports STOPPED. Listeners are told on the calling thread. */
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class JCoServer {
    private final String name;

    private final Properties props;

    private volatile JCoServerState state = JCoServerState.STOPPED;

    private DefaultServerHandlerFactory.FunctionHandlerFactory handlerFactory;

    private final List<JCoServerStateChangedListener> stateListeners = new CopyOnWriteArrayList<JCoServerStateChangedListener>();

    private final List<JCoServerExceptionListener> exceptionListeners = new CopyOnWriteArrayList<JCoServerExceptionListener>();

    private final List<JCoServerErrorListener> errorListeners = new CopyOnWriteArrayList<JCoServerErrorListener>();

    JCoServer(String name, Properties props) {
        this.name = name;
        this.props = props;
    }

    String getName() {
        return name;
    }

    public String getProgramID() {
        return props.getProperty("jco.server.progid");
    }

    public boolean getSncMode() {
        return "1".equals(props.getProperty("jco.server.snc_mode"));
    }

    public JCoServerState getState() {
        return state;
    }

    /** The repository to look function modules up in; the calls that arrive here already carry theirs. */
    public void setRepository(JCoDestination destination) {
    }

    public void setCallHandlerFactory(DefaultServerHandlerFactory.FunctionHandlerFactory factory) {
        this.handlerFactory = factory;
    }

    public void start() {
        // Real JCo starts the server from its own threads, passing through STARTED before ALIVE;
        // here the final state is set before start() returns.
        changeState(JCoServerFactory.register(this) ? JCoServerState.ALIVE : JCoServerState.DEAD);
    }

    public void stop() {
        JCoServerFactory.unregister(this);
        changeState(JCoServerState.STOPPED);
    }

    public void release() {
        JCoServerFactory.release(this);
    }

    private void changeState(JCoServerState newState) {
        JCoServerState old = state;
        state = newState;
        for (JCoServerStateChangedListener l : stateListeners) {
            l.serverStateChangeOccurred(this, old, newState);
        }
    }

    /**
     * For the stand-in's BW systems: runs the handler of the called function module, as the gateway does for an RFC to
     * this program ID. A failure of the handler is told to the listeners and reaches the caller as SYSTEM_FAILURE.
     */
    public void dispatch(JCoFunction function) throws AbapException {
        JCoServerFunctionHandler handler = handlerFactory == null ? null : handlerFactory.getHandler(function.getName());
        if (state != JCoServerState.ALIVE || handler == null) {
            throw new AbapException("SYSTEM_FAILURE", "Server " + getProgramID() + " cannot run " + function.getName());
        }
        try {
            handler.handleRequest(new JCoServerContext() {
            }, function);
        } catch (RuntimeException e) {
            for (JCoServerExceptionListener l : exceptionListeners) {
                l.serverExceptionOccurred(this, name, null, e);
            }
            throw new AbapException("SYSTEM_FAILURE", String.valueOf(e.getMessage()));
        } catch (Error e) {
            for (JCoServerErrorListener l : errorListeners) {
                l.serverErrorOccurred(this, name, null, e);
            }
            throw new AbapException("SYSTEM_FAILURE", String.valueOf(e.getMessage()));
        }
    }

    public void addServerStateChangedListener(JCoServerStateChangedListener l) {
        stateListeners.add(l);
    }

    public void removeServerStateChangedListener(JCoServerStateChangedListener l) {
        stateListeners.remove(l);
    }

    public void addServerExceptionListener(JCoServerExceptionListener l) {
        exceptionListeners.add(l);
    }

    public void removeServerExceptionListener(JCoServerExceptionListener l) {
        exceptionListeners.remove(l);
    }

    public void addServerErrorListener(JCoServerErrorListener l) {
        errorListeners.add(l);
    }

    public void removeServerErrorListener(JCoServerErrorListener l) {
        errorListeners.remove(l);
    }
}
