package com.torvevia.datafederator.server.core;

/**
 * Marker interface to mark some objects as wrapper cookie.
 * 
 * An entity can allocate a cookie to a wrapper. Most of the time
 * it will be a key or an handler to some other object. This way,
 * this entity can avoid any spurious object creation during wrapper API
 * usage.
 * 
 *
 */
public interface WrapperCookie {

}
