package com.torvevia.datafederator.server.engine.executor;

import com.torvevia.datafederator.server.engine.QueryEngineExceptionHelper;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

/**
 * BlockingNode is the abstract class to design a 'blocking node' in a relational algebraic tree.
 *
 */
public abstract class BlockingNode extends ExecutableMemoryConsumerNode {

  /**
   * Sentinel for a cardinality that is not known, which is why getCardinality returns a long.
   */
  public final static long UNVAILABLE = -1;

  /**
   * Lifecycle of a blocking node: inputs are fully consumed before any output is produced.
   */
  protected enum STATE {
    INIT, CONSUME_INPUTS, PRODUCE_OUTPUTS, END
  }

  protected STATE state = STATE.INIT;

  BlockingNode(int id, ServerQueryContext queryContext) {
    super(id, queryContext);
  }

  /**
   * Execute
   * @throws LeSelectException in case of error
   */
  public final void execute() throws LeSelectException {
    executeInternal();
  }

  /**
   * Rewind (can be done only in PRODUCE_OUTPUT state)
   * @throws LeSelectException in case of error
   */
  public void rewind() throws LeSelectException {

    // Rewind is silently ignored outside PRODUCE_OUTPUTS, so a node still consuming its inputs or
    // already ended is never reset.
    if(state!=STATE.PRODUCE_OUTPUTS){
      return;
    }

    rewindInternal();
  }

	@Override
	/**
   * OpenInternal
   * @throws LeSelectException in case of error
   */
  protected abstract void openInternal() throws LeSelectException;

  /**
   * Execute the inputs.
   * @throws LeSelectException in case of error
   */
  protected abstract void executeInternal() throws LeSelectException;

	@Override
	/**
   * Next
   * @return boolean
   * @throws LeSelectException in case of error
   */
  public final boolean next() throws LeSelectException {

    // Cancellation is checked before every row, so a cancelled query fails on its next fetch even
    // when rows are still buffered.
    if (queryContext.isCanceling()) {
      throw QueryEngineExceptionHelper.queryCanceled();
    }

    boolean hasNext = nextInternal();
    return hasNext;
  }

	@Override
	/**
   * NextInternal
   * @return boolean
   * @throws LeSelectException in case of error
   */
  protected abstract boolean nextInternal() throws LeSelectException;


  /**
   * rewindInternal
   * @throws LeSelectException in case of error
   */
  protected abstract void rewindInternal() throws LeSelectException;

  /**
   * closeInternal
   */
	@Override
	protected abstract void closeInternal();

  @Override
  protected abstract void cancelInternal();
  /**
   * getCardinality
   * @return long
   */
  protected abstract long getCardinality();

}
