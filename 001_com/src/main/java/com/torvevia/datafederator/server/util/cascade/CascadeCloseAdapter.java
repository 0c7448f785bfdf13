package com.torvevia.datafederator.server.util.cascade;

import com.sap.tracelog.TraceLog;

import java.util.HashSet;

/**
 * Helper class to be used for either VS or ES implementation of
 * {@link CascadeCloseCapable}
 */
public class CascadeCloseAdapter
{
    /**
     * The set holds only registered children that are still open; a child that closes itself is
     * removed through closed().
     */
    private final HashSet<CascadeCloseCapable> cascadeCloseables = new HashSet<CascadeCloseCapable>();

    /**
     * Entity to be cascade closed.
     */
    private final CascadeCloseCapable closable;

	/**
	 * After this becomes true, put closes a new child at once instead of keeping it.
	 */
	private boolean closed;

    /**
     * Creates an adapter for an entity to handle the required cascade close behavior. It will call the entity's
     * {@link CascadeCloseCapable#notifyActivity() notifyActivity()} method
     *
     * @param who Entity whose cascading entities are tracked by this adapter.
     */
    public CascadeCloseAdapter(CascadeCloseCapable who)
    {
        this.closable = who;
        this.closed = false;
    }

    /**
     * Closes all the mappings. We keep the map so if an exception arises we keep the ones that remained opened.
     *
     * @throws CascadeCloseExceptionKeeper except if an error occurs closing one or more elements.
     * This exception inherit from {@link java.sql.SQLException}
     * @return The number of mappings that were to be closed
     */
    public final int cascadeClose() throws CascadeCloseExceptionKeeper
    {
    	CascadeCloseExceptionKeeper keepEx = null;
        CascadeCloseCapable[] entity = new CascadeCloseCapable[0];

        // The children are copied and the flag is set under one lock, so a put that comes later
        // sees closed and never lands in a set that will not be closed again.
        synchronized(this)
        {
            entity = cascadeCloseables.toArray(entity);
            closed = true;
        }

        int closedEntities = entity.length;
        // Each close runs outside the lock, so a child that calls closed(this) while closing does
        // not block on this adapter.
        for(int i = 0;i < entity.length;i++)
        {
            try
            {
                entity[i].close();
            }
            catch(Exception e)
            {
            	// A failed close is counted out but does not stop the loop, so every child still
            	// gets a close call.
            	closedEntities--;

            	if(keepEx == null)
            	{
            		keepEx = new CascadeCloseExceptionKeeper();
            		// The first failure becomes the cause of the thrown exception, and each later
            		// one is chained with setNextException.
            		keepEx.initCause(e);
            	}
            	else
            	{
            		CascadeCloseExceptionKeeper tempEx = new CascadeCloseExceptionKeeper();
            		tempEx.initCause(e);
            		keepEx.setNextException(tempEx);
            	}
            }
        }

        TraceLog.S("Closed " + closedEntities + " from " + entity.length + " entities without errors.");

        if(keepEx != null)
        {
        	throw keepEx;
        }
        // The count returned is the number of children that were tried, not the number that closed
        // without error.
        return entity.length;
    }

    /**
     * This method should be called by a {@link CascadeCloseCapable} entity when it itself closes.
     * It will allow tracking it to close any non closed cascade entity.
     *
     * @param who Entity that has been closed.
     */
    public final synchronized void closed(CascadeCloseCapable who)
    {
        cascadeCloseables.remove(who);
    }

    /**
     * This method should be called internally  by an entity to help register the cascading closable entities.
     * If the adapter has already been cascade closed, the entity is closed right away instead of being kept.
     * @param entity {@link com.torvevia.datafederator.server.util.cascade.CascadeCloseCapable} entity that
     * has to be cascade closed when this adapter's entity {@link #closable} closes
     * @return true if the entity has been kept and will be closed when this adapter's entity {@link #closable} is
     * cascade closed, false otherwise.
     *
     * @throws Exception May any close exception be forwarded.
     */
    public final boolean put(CascadeCloseCapable entity) throws Exception
    {
    	// indicates if we should close the entity or not
    	boolean shouldClose = false;

        synchronized(this)
        {
            if(!closed)
            {
                cascadeCloseables.add(entity);
            }
            else
            {
            	shouldClose = true;
            }
        }

        if(shouldClose)
        {
        	// The close runs after the lock is released; an exception it throws goes to the
        	// caller, and put then returns nothing.
        	entity.close();
        }

        return !shouldClose;
    }

    /**
     * @return The number of entities registered to be cascade closed
     */
    public final int getClosablesNumber()
    {
        // This read of size is not synchronized, so a count taken while other threads register or
        // close children can be out of date.
        return cascadeCloseables.size();
    }

    /**
     * Called as general activity procedure; should not be called from outside the entity that needs cascade close support.
     * It will inform the
     * {@link  com.torvevia.datafederator.server.util.cascade.CascadeCloseAdapter#closable closable} entity
     * that an activity occurred
     *
     * @see CascadeCloseCapable#notifyActivity
     */
    public final void notifyActivity()
    {
        closable.notifyActivity();
    }
}
