/*
 * Wraps one wrapper session and its connection for query execution. It turns wrapper failures into
 * LeSelectException, hands out plain and prepared statements, and creates temporary tables. Every
 * temporary table made through one connector draws its ID from a single UID generator, which is
 * sized from the MAX_TEMPORARY_TABLES system parameter. Closing the connector closes the session.
 */
package com.torvevia.datafederator.server.engine.executor.connector;

import com.torvevia.datafederator.server.core.WrapperReference;
import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectExceptionHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.params.SystemParameters;
import com.torvevia.datafederator.server.wrappermanager.DefaultUIDGeneratorService;
import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.service.UIDGenerator;
import com.torvevia.datafederator.spi.wrapper.service.UIDGeneratorService;
import com.sap.tracelog.TraceLog;

public class Connector {
	
	private WrapperSession ws;
	private WrapperConnection wc;
	private WrapperReference wr;
	
	private static final String MAX_TEMPORARY_TABLES = "MAX_TEMPORARY_TABLES";
	private int maxTemporaryTables;
	private UIDGenerator uidGenerator;
	
	/**
	 * The connection is taken from the session once, here, and later statement and translator
	 * calls reuse it.
	 */
	protected Connector(WrapperReference wrapperReference, WrapperSession wrapperSession) throws LeSelectException {
		ws = wrapperSession;
		wr = wrapperReference;
		try {
			// A missing or unreadable MAX_TEMPORARY_TABLES parameter is turned into a fatal error,
			// so the connector is never built without a limit.
			maxTemporaryTables=SystemParameters.getInstance().getInt(MAX_TEMPORARY_TABLES);
		} catch (LeSelectException e) {
			throw new LeSelectFatalError(e);
		}
		UIDGeneratorService uidService = new DefaultUIDGeneratorService();
		// The generator is asked for with the table limit as its argument, and each
		// ConnectorTemporaryTable reserves and returns its ID through it.
		uidGenerator=uidService.getGenerator(maxTemporaryTables);
	    wc = ws.getConnection();
	}
	
	/**
	 * Safe to call more than once: the session is set to null after the first close, so later
	 * calls do nothing.
	 */
	public void close() {
		if (ws != null) {
			TraceLog.S("Closing wrapper session "+ws);
			ws.close();
			ws = null;
		}
	}

	/**
	 * WrapperException is reported as a wrapper error, while any other exception the connection
	 * throws is reported through the bad-wrapper path. createStatement and prepareStatement use
	 * the same two-way mapping.
	 */
	public WrapperExpressionTranslator getExpressionTranslator(TranslationContext context) throws LeSelectException {
		try {
			return wc.getExpressionTranslator(context);			
		} catch (WrapperException e) {
			throw LeSelectExceptionHelper.createFromWrapper(wr, e);			
		} catch (Exception e) {
			throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
		}
	}
	
	public ConnectorStatement createStatement() throws LeSelectException {
		try {
			return new ConnectorStatement(this, wr, wc.createStatement());			
		} catch (WrapperException e) {
			throw LeSelectExceptionHelper.createFromWrapper(wr, e);			
		} catch (Exception e) {
			throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
		}
	}

	public ConnectorPreparedStatement prepareStatement(WrapperQuery query,
			WrapperQueryContext context) throws LeSelectException {
		try {
			return new ConnectorPreparedStatement(wr, wc.prepareStatement(query, context), query);			
		} catch (WrapperException e) {
			throw LeSelectExceptionHelper.createFromWrapper(wr, e);			
		} catch (Exception e) {
			throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
		}
	}	
	
	public WrapperReference getWrapperReference() {
		return wr;
	}
	
	/**
	 * The table is built through the given statement, which must belong to this connector because
	 * the table reaches the expression translator through the statement's connector.
	 */
	public ConnectorTemporaryTable createTemporaryTable(ConnectorStatement wrapperProxyStatement, TranslationContext translationContext,
			WrapperQueryContext wrapperQueryContext, int[] columnTypes, int[] columnSizes, int[] columnScales) throws LeSelectException {
		return new ConnectorTemporaryTable(wrapperProxyStatement, translationContext, wrapperQueryContext, uidGenerator, columnTypes, columnSizes, columnScales);
	}

	public WrapperMetaData getWrapperMetaData() throws LeSelectException {
		try {
			return wc.getMetaData();			
		} catch (WrapperException e) {
			// Unlike the other methods, a WrapperException here becomes a plain LeSelectException
			// that carries the wrapper's localized message.
			throw new LeSelectException(e.getLocalizedMessage(), e);			
		} catch (Exception e) {
			throw LeSelectExceptionHelper.createFromBadWrapper(wr, e);
		}
	}
}
