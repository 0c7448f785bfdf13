/*
 * Contract for a row cursor over query results that is also a MemoryConsumer tied to a
 * QueryMemoryManager. It advances with next, reads typed values by column index, reports nulls
 * through wasNull, and tracks its open and closed state. It also gives access to its
 * ServerQueryContext and its LSResultSet, which prepareRS builds from a connection context and a
 * query.
 */
package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.api.LSResultSet;
import com.torvevia.datafederator.server.api.ConnectionContext;
import com.torvevia.datafederator.server.engine.executor.MemoryConsumer;
import com.torvevia.datafederator.server.engine.executor.QueryMemoryManager;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public interface QueryCursor extends MemoryConsumer
{
    public boolean				next () throws LeSelectException;
    public void					close ();
    public boolean              wasNull() throws LeSelectException;
    public String               getString(int columnIndex) throws LeSelectException;
    public BigDecimal           getBigDecimal(int columnIndex) throws LeSelectException;
    public boolean              getBoolean(int columnIndex) throws LeSelectException;
    public Blob                 getBlob(int columnIndex) throws LeSelectException;
    public int                  getInt(int columnIndex) throws LeSelectException;
    public double               getDouble(int columnIndex) throws LeSelectException;
    public InputStream          getBinaryStream(int columnIndex) throws LeSelectException;
    public Timestamp            getTimestamp(int columnIndex) throws LeSelectException;
    public Date                 getDate (int columnIndex) throws LeSelectException;
    public Time                 getTime (int columnIndex) throws LeSelectException;
    public Object               getNull (int columnIndex) throws LeSelectException;
    public boolean				isOpened ();
    public boolean				isClosed ();
    /**
     * Receives the memory manager that getMemoryManager later returns.
     */
    public void					readyForOpen (QueryMemoryManager memoryManager) throws LeSelectException;
    public ServerQueryContext 	getQueryContext();
    public LSResultSet			getResultSet ();
    public LSResultSet			prepareRS(ConnectionContext cContext, Query query) throws LeSelectException;
    public QueryMemoryManager   getMemoryManager ();
}
