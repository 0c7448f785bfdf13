package com.torvevia.datafederator.spi.wrapper;

/**
 * This interface provides credential information about a principal.
 * It is passed by the system to the wrapper's WrapperAccess and
 * WrapperDataSource instances when a wrapper's getConnection method
 * is called.
 */
public interface WrapperPrincipal extends java.security.Principal {
}
