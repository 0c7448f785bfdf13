package com.torvevia.datafederator.server.engine.executor;

/**
 * An address for a tuple of data in a {@link RandomAccessBufferFile}.
 */
 public interface TupleAddress 
{

	/**
	 * The buffer file that holds the tuple this address points to.
	 */
	RandomAccessBufferFile getBufferFile ();

    /**
     * Creates a new copy of this tuple address.
     */
    TupleAddress duplicate ();

    /**
     * Set this address from another one.
     */
    TupleAddress setFrom (TupleAddress address);

}
