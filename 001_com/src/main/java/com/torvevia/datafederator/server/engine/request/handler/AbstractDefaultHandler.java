package com.torvevia.datafederator.server.engine.request.handler;

import com.torvevia.datafederator.server.engine.QueryParameterSet;
import com.torvevia.datafederator.server.engine.QueryParameterSetImpl;
import com.torvevia.datafederator.server.engine.ResultType;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * This class provides a default implementation for most RequestHandler method.
 * <p>
 * The non-final ones can be overridden.
 * <ul>
 * <li> getResultType(): a generic "Result" column
 * <li> prepareInternal(): default & empty parameter set
 * <li> cancelInternal(): no-op
 * <li> closeInternal(): no-op
 * </ul>
 */
public abstract class AbstractDefaultHandler extends AbstractHandler {

    /**
     * Name of the single column returned by handlers that keep the default result type.
     */
    public static final String      DEFAULT_COLUMN_NAME         = "Result";
    private PreparedRequestResultType resultType;
	    

    @Override
    public ResultType getResultType() {
    	// The result type is built lazily once and then reused for this handler.
    	if (resultType != null) {
            return resultType;
        }
        resultType = new PreparedRequestResultType(1);
        // One column named "Result"; the numeric arguments are passed as they stand.
        resultType.addColumn(new ColumnType(DEFAULT_COLUMN_NAME, 4, -1, -1, -1));
        return resultType;
    }

    @Override
    protected final QueryParameterSet prepareInternal() throws LeSelectException {
        return new QueryParameterSetImpl(0);
    }

    @Override
    protected void cancelInternal() throws LeSelectException {
    }
    @Override
    protected void closeInternal() throws LeSelectException {
    }
}
