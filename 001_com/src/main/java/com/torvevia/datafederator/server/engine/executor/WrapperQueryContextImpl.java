package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryHints;

import java.util.Locale;

/**
 * A pass through context information containing identifiers and pointers to
 * information required by wrapper to generate the native query.
 * This includes a query identifier, hints and a pointer to the LeSelect query
 * context.
 * @see {@link ServerQueryContext}
 */
public class WrapperQueryContextImpl 
    implements WrapperQueryContext {

    private String queryId;
    private WrapperQueryHints hints;
    private ServerQueryContext lsQueryContext;
    
    
    /**
     * The query context supplies collations and the data locale, read on each call rather than
     * copied.
     */
    public WrapperQueryContextImpl (String queryId, 
    		WrapperQueryHints hints, 
            ServerQueryContext lsQueryContext) {
        this.queryId = queryId;
        this.hints = hints;
        this.lsQueryContext = lsQueryContext;
    }

    public  String getQueryID () {
        return queryId;
    }

    public WrapperQueryHints getHints () {
        return hints;
    }

	/**
	 * Get the collation for alpha-numeric comparisons.
	 */
	public String getCompCollation()
	{
		return lsQueryContext.getConnectionContext().getCompCollation().getCollationParameter();
	}
    
	/**
	 * Get the collation for sorting. 
	 */
	public String getSortCollation()
	{
		return lsQueryContext.getConnectionContext().getSortCollation().getCollationParameter();
	}

    public ServerQueryContext getLSQueryContext() {
        return lsQueryContext;
    }

    /**
     * The data locale comes from the connection, not the default locale of the runtime.
     */
    public Locale getDataLocale() {
        return lsQueryContext.getConnectionContext().getDataLocale();
    }

}
