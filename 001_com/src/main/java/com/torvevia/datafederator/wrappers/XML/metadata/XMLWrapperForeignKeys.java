package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.ForeignKeys;

/**
 * The XMLWrapperForeignKeys interface
 */
public interface XMLWrapperForeignKeys extends ForeignKeys {

}
