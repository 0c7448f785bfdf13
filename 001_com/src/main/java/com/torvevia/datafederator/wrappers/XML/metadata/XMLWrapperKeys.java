package com.torvevia.datafederator.wrappers.XML.metadata;

import com.torvevia.datafederator.spi.wrapper.Keys;

/**
 * The XMLWrapperKeys interface
 */
public interface XMLWrapperKeys extends Keys{

}
