package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface implemented by the wrapper for connecting and querying the backend.
 *
 */
public interface WrapperConnection {
    /**
     * Callers should check supportsPreparedStatements before choosing prepareStatement over this
     * method.
     */
    public WrapperStatement createStatement() throws WrapperException;

    public WrapperPreparedStatement prepareStatement(WrapperQuery query,
        WrapperQueryContext context) throws WrapperException;

    /**
     * When this returns false, prepareStatement should not be relied on.
     */
    public boolean supportsPreparedStatements() throws WrapperException;

    public WrapperMetaData getMetaData() throws WrapperException;

    public WrapperExpressionTranslator getExpressionTranslator(TranslationContext context)
        throws WrapperException;

    /**
     * Execute a native command on the underlying data source.  This is generally implemented for
     * administrative commands, and usually returns a list of results corresponding to the different
     * statements contained in the executed command.  Any exception thrown is returned to the client
     * application in a SQLException, except if the exception thrown is a
     * {@link com.torvevia.datafederator.spi.wrapper.WrapperException}, where the delivered
     * error code must be below 100000 in order to be returned to the client application.
     *
     */
    public String[] executeCommand(String command)
        throws WrapperException;

    /**
     * Releases backend resources; the statements created on this connection should be closed
     * first.
     */
    public void close() throws WrapperException;
}
