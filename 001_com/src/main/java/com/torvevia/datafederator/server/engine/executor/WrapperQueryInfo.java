package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;

/**
 * Internal class (not a doc item)
 * 
 */
public class WrapperQueryInfo {
    // Temporary table alias
    private int tAlias = 0;

    // Temporary column alias
    private int cAlias = 0;

    WrapperExpressionTranslator wrapperTranslator;

    /**
     * @param wrapperTranslator
     */
    public WrapperQueryInfo(WrapperExpressionTranslator wrapperTranslator) {
        this.wrapperTranslator = wrapperTranslator;
    }

    /**
     * @return wrapperTranslator
     */
    WrapperExpressionTranslator getWrapperTranslator() {
        return wrapperTranslator;
    }

    /**
     * Use this function to create generation of unique table names inside the query
     */
    public int genNewTableAlias() {
        // Pre-increment, so the first alias handed out is 1 and each later call gives the next
        // integer; the counter is per instance and never reset.
        return ++tAlias;
    }

    /**
     * Use this function to create unique column alias name inside query
     * 
     */
    public int genNewColumnsAlias() {
        return ++cAlias;
    }

}
