package com.torvevia.datafederator.spi.wrapper;

/**
 * List of current query plan strategies available for this connection. The cursor is initially positioned before
 * the first strategy retrievable. To retrieve the first available strategy,
 * the application calls the <code>next()</code> method.
 * <br><br>
 * Once all strategies are retrieved, the next call to <code>next()</code>
 * should return <code>false</code> and the subsequent calls to any other
 * methods of this interface are unspecified.
 * The cursor positioned after the last element is called the after-last position.
 *
 */
public interface WrapperStrategies
{
	/**
	 * Returns the identifier for the next available strategy.
	 * An unique identifier described which strategy is targeted
	 * by this strategy dataset in a open strategy format.
	 *
	 * @return Strategy key for the current retrieved row
	 * @throws WrapperException if an error occurs during the processing of this request
	 * @exception IllegalStateException if the cursor is not in a valid position.
	 * Particularly, it should occurs at all time when the connection is in <code>TDBC::Closed</code> state.
	 *
	 */
	String getStrategyKey() throws WrapperException;

	/**
	 * Returns the current strategy name.
	 * Strategy name could be like "FindInDatasource" or "Ask1By1" or "BulkInsert" or whatever.
	 * Of course, this method and its related counterparts in the strategy definition table must
	 * return well known strategy names, <code>strategyKey</code> parameter being considered
	 * as a hint (to the user) about the strategy type.
	 *
	 * @return Strategy name for the current retrieved row
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 *
	 * @exception IllegalStateException if the cursor is not in a valid position.
	 * Particularly, it should occurs at all time when the connection is in <code>TDBC::Closed</code> state.
	 * 
	 */
	String getStrategyName() throws WrapperException;

	/**
	 * Returns the current strategy type.
	 * Strategy type could be like "P-shipping" or "Join Operator" or whatever.
	 *
	 * @return Strategy type for the current retrieved row
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 * @exception IllegalStateException if the cursor is not in a valid position.
	 */
	String getStrategyType() throws WrapperException;

	/**
	 * Returns the current strategy status.
	 * Returns whether this strategy is connection default strategy.
	 *
	 * @return <code>true</code> if the strategy of the current retrieved row is the default one
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 * @exception IllegalStateException if the cursor is not in a valid position.
	 */
	boolean isDefaultStrategy() throws WrapperException;

	/**
	 * Positions the cursor to the next available strategy information row in this
	 * <code>WrapperStrategies</code> object. When the call is terminated, the cursor
	 * is located on an valid strategy if there is any strategy left
	 * available. When the cursor is already positioned after the last
	 * element and the user calls this method, it does nothing and returns <code>false</code>
	 * again. 
	 *
	 * @return <code>true</code> if there is a new information available; <code>false</code>
	 *			 if there are no more strategies.
	 * @throws WrapperException if an error occurs during the processing of this request
	 *
	 */
	boolean next() throws WrapperException;


	/**
	 * Closes this <code>WrapperStrategies</code> and move to a closing state, from
	 * which no I/O activities can occur. It should not be possible to call any
	 * activity-triggering method after closing of a wrapper strategies dataset.
	 * Closing the strategies dataset frees up resources not only from the wrapper,
	 * but also on the pseudo JDBC side. Hence, this method can not return any error.
	 */
	void close();

}


// Local Variables:
// mode: java
// tab-width: 4
// End:
