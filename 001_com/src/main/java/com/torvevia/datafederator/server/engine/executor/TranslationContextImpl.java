package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;

/**
 * An object containing context and information about the translation.
 */
public class TranslationContextImpl implements TranslationContext {
    
    private ServerQueryContext queryContext;
    
    public TranslationContextImpl(
            ServerQueryContext queryContext){
        this.queryContext = queryContext;
    }
  
    /**
     * Get the collation for alpha-numeric comparisons.
     */
    public String getCompCollation() {
        // Asked on every call, so a change to the connection's collation is seen at once.
        return queryContext.getConnectionContext().getCompCollation().getCollationParameter();
    }
    
    /**
     * Get the collation for sorting. 
     */
    public String getSortCollation() {
        return queryContext.getConnectionContext().getSortCollation().getCollationParameter();
    }
}
