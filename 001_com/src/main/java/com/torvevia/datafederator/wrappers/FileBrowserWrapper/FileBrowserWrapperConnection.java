/*
 * Creates statements bound to the wrapper's shared FileBrowser and supplies the metadata and the
 * default expression translator. A plain statement is made without a query and gets its query as
 * the argument of executeQuery. A prepared statement keeps its query, so that execute(parameters)
 * can fill it in later.
 */
package com.torvevia.datafederator.wrappers.FileBrowserWrapper;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.wrappers.WrapperDefaultExpressionTranslator;

/**
 * Connection of a file browser connector; it holds no server session (each listing connects).
 */
public class FileBrowserWrapperConnection implements WrapperConnection {

    /**
     * Used only to reach the shared FileBrowser for each new statement.
     */
    private FileBrowserWrapper wrapper;

    FileBrowserWrapperConnection(FileBrowserWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public WrapperStatement createStatement() throws WrapperException {
        // With a null query, this statement must be run through executeQuery, which takes the
        // query as an argument.
        return new FileBrowserWrapperStatement(wrapper.getFileBrowser(), null);
    }

    public WrapperPreparedStatement prepareStatement(WrapperQuery query, WrapperQueryContext context)
            throws WrapperException {
        // The query context is not kept; only the query is needed to find the table and the
        // queryPath value.
        return new FileBrowserWrapperStatement(wrapper.getFileBrowser(), query);
    }

    public boolean supportsPreparedStatements() throws WrapperException {
        return true;
    }

    public WrapperMetaData getMetaData() throws WrapperException {
        // A new metadata object is returned on every call.
        return new FileBrowserMetaData();
    }

    public WrapperExpressionTranslator getExpressionTranslator(TranslationContext context) throws WrapperException {
        return new WrapperDefaultExpressionTranslator(context);
    }

    public String[] executeCommand(String command) throws WrapperException {
        // No commands are supported, so there is no result to return.
        return null;
    }

    /**
     * There is nothing to release, since each listing connects on its own.
     */
    public void close() throws WrapperException {
    }
}
