/*
 * Holds dot-prefixed key suffixes that are appended to a category's configuration prefix.
 */
package com.torvevia.datafederator.server.util.monitoring.constant;

public interface CategoryConfig {
	final char SEPARATOR = '.';
	final String INDEX = SEPARATOR + "index";
	final String NAME = SEPARATOR + "name";
	final String FACTORY_CLASS = SEPARATOR + "factoryClass";
}
