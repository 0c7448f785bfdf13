/*
 * Carries a message key and arguments under the JDBC wrapper's component id, and can also chain
 * the SQLException that caused it as its cause.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.wrappers.Common.CommonWrapperException;

import java.sql.SQLException;

/**
 * Exception raised by the JDBC wrapper.
 */
public class JdbcWrapperException extends CommonWrapperException {

    JdbcWrapperException(String key, Object[] args) {
	super(JdbcWrapperExceptionHelper.COMPONENT, key, args);
    }

    JdbcWrapperException(String key, Object[] args, SQLException e) {
	super(JdbcWrapperExceptionHelper.COMPONENT, key, args);
	initCause(e);
    }

}
