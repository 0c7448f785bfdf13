/*
 * Creates a Wrapper from its configuration node, connection properties and container context;
 * getWrapperInfo returns descriptive text.
 */
package com.torvevia.datafederator.spi.wrapper;

import java.util.Properties;

public interface WrapperFactory {

    public Wrapper getWrapper(InfoNode infoNode, Properties connectionProperties, BootstrapContext context) throws WrapperException;

    public String getWrapperInfo();
}
