package com.torvevia.datafederator.spi.wrapper;

/**
* When a WrapperConnection is returned from a Wrapper's getConnection method, 
* the connection may implement this interface to indicate that this connection supports multiple 
* threads (eg. the connected database manages efficiently multiple requests arriving on the same connection from multiple threads).
* This improved connection model can be used for both synchronous and parallel execution models.
* 
*
* @see Wrapper
*/

public interface MultipleThreadsModel {
}
