/*
 * Implements a built-in procedure that takes a connector name and a free-form command, passes the
 * command to that connector's connection and returns each output string as one RESULT row. The
 * constructor checks catalog access and runs the command straight away inside a short-lived
 * wrapper session, keeping only the returned string array. next then replays that array row by row
 * through a counter. Because no connector resources stay open after construction, close and cancel
 * have nothing to release.
 */
package com.torvevia.datafederator.server.engine.executor.procedures.builtin;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.StringHolder;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureArgument;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureDescriptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureEntry;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExceptionHelper;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureExecution;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignature;
import com.torvevia.datafederator.server.engine.executor.procedures.ProcedureSignatureImpl;
import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Locale;

public class ProcedureExecuteConnectorCommand extends AbstractBuiltInProcedure {

    // constants
    private static final String NAME = "executeConnectorCommand";
    
    // row description
    private static final String DESCRIPTION_KEY = "DESCRIPTION_EXECUTE_CONNECTOR_COMMAND";
    
    /**
     * A single string column; each element of the command output becomes one row.
     */
    private static final String[] COLUMN_NAMES = {
        "RESULT"};
        
    private static final int[] COLUMN_TYPES = 
        {	//	LeSelect type codes
            WrapperTypes.STRING
        };
        
    // prototype
    private static final ProcedureSignature SIGNATURE = new ProcedureSignatureImpl(NAME,
            new int[] 
	            {	//	LeSelect type codes
		            WrapperTypes.STRING,
		            WrapperTypes.STRING
	            }, 
	        COLUMN_TYPES, 
	        COLUMN_NAMES);
        
    /**
     * Registry entry exposing the name, the localized description and the single signature;
     * getInstance effectively runs the command, since all the work happens in the constructor.
     */
    public static ProcedureEntry getRoutineEntry() {
        return new ProcedureEntry() {
            private final ProcedureSignature[] signatures = new ProcedureSignature[] 
                                                      {
                	ProcedureExecuteConnectorCommand.SIGNATURE
                                                      };
            
            @Override
            public String getName() {
                return NAME;
            }
            
            @Override
            public String getDescription(Locale locale) {
            	return ProcedureDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
            }
            
            @Override
            public ProcedureSignature[] getSignatures() {
                return this.signatures;
            }
            
            @Override
            public ProcedureExecution getInstance(ProcedureSignature signature,
                    ProcedureArgument[] arguments,
                    ServerQueryContext queryContext) throws LeSelectException {
            	
                return new ProcedureExecuteConnectorCommand(signature, arguments, queryContext);
            }
        };
    }
    
// members	
    String [] cmdOutputs = null;
    /**
     * Advanced after each read, so it always equals the number of rows already returned.
     */
    int counter=0; // used by next() to access the cmdOutputs elements;

    public ProcedureExecuteConnectorCommand(ProcedureSignature signature,
            ProcedureArgument[] arguments, ServerQueryContext queryContext) throws LeSelectException
    {
    	super(signature, arguments, queryContext);

    	String connector = this.arguments[0].stringValue();
    	String command = this.arguments[1].stringValue();

    	// first check if the user is authorized to access the catalog:
    	if (!queryContext.getConnectionContext().checkAuthorization(
    			DBAction.ACCESS_CATALOG, connector)) {
    		// Authorization is checked before any session is opened, so a refused user triggers no
    		// connector call.
    		throw ProcedureExceptionHelper.insufficientPrivilege(getSignature());
    	}

    	WrapperSession wSession = null;

    	try {
    		wSession = queryContext.getQuerySession().getWrapperSession( new WrapperReference(connector));
    		// A null array means the connector does not support commands; an empty array is
    		// accepted and yields a result with no rows.
    		this.cmdOutputs = wSession.getConnection().executeCommand(command);
    		if (this.cmdOutputs == null) {
    			throw ProcedureExceptionHelper.commandsAreNotSupported(connector);
    		}
    	} catch (WrapperException e) {
        	// Only connector errors are wrapped here, tagged with the connector reference; the
        	// LeSelect catch below rethrows unchanged, including the unsupported-commands error.
        	throw LeSelectExceptionHelper.createFromWrapper(new WrapperReference(connector), e);
    	} catch (LeSelectException lse) {
    		throw lse;
    	} finally {
    		// Runs on every path, success or failure, so the session is closed before the
    		// constructor returns or throws; the output array is all that is kept.
    		if (wSession != null) {
    			wSession.close();
    		}
    	}
    }
        
    @Override
    public boolean next() throws LeSelectException {
        // Example: an output of two strings gives two rows, the counter going from 0 to 1 to 2,
        // and the third call returns false.
        if ((this.cmdOutputs != null) && (this.counter < this.cmdOutputs.length)) {
        	StringHolder colHolder = (StringHolder) valueHolders[0];
            colHolder.isNull = false;
        	colHolder.value = this.cmdOutputs[this.counter++];
        	return true;
        }
        return false;
    }
    
    @Override
    public void close() {
		// nothing to close or clean
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public void cancel() {
		// if a query has been launched in the wrapper and you wanted to cancel it,
		// this is the method which would do the wrapper call.
    }
}
