package com.torvevia.datafederator.server.util.cascade;

/**
 * Helper that closes an object instance {@see CascadeCloseCapable} in its own thread
 */
public final class CascadeCloseThread extends Thread
{
    /**
     * Closes the entity on its own thread, named CascadeClose.
     */
    private CascadeCloseCapable entity;
    private HiddenExceptionLogger logger;

	/**
	 * Parameterized constructor
	 * @param entity Cascade close capable instance on which close method will be called.
         * @param logger A logger to log hidden exceptions in
	 */
	public CascadeCloseThread(CascadeCloseCapable entity, HiddenExceptionLogger logger)
    {
        this.entity = entity;
        setName("CascadeClose");
        this.logger = logger;
    }

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */    
    public void run()
    {
        try
        {
			entity.close();
		}
        catch(Throwable t)
		{
        	logger.log(t);
		}
    }

}
