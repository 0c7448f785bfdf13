/*
 * Holds dot-prefixed key suffixes for monitor settings; MAX_LEVEL alone has no leading separator.
 */
package com.torvevia.datafederator.server.util.monitoring.constant;

public interface MonitorConfig {
	final char SEPARATOR = '.';
	final String NAME = SEPARATOR + "name";
	final String CATEGORY = SEPARATOR + "category";
	final String FACTORY_CLASS = SEPARATOR + "factoryClass";
	final String MAX_LEVEL = "maxLevel";
}
