package com.torvevia.datafederator.wrappers.FileBrowserWrapper;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperFactory;

import java.util.Properties;

/**
 * Creates the file browser connectors (WrapperName "FileBrowserWrapper"): tables FILES (the
 * listing of the directory given in queryPath) and DEFAULT_DIR over an FTP or SMB server.
 */
public class FileBrowserWrapperFactory implements WrapperFactory {

    public Wrapper getWrapper(InfoNode wrapperInfo, Properties properties, BootstrapContext context)
            throws WrapperException {
        // The properties and bootstrap context are unused. The connector is configured only by the
        // CONNECTION element of wrapperInfo.
        return new FileBrowserWrapper(wrapperInfo);
    }

    public String getWrapperInfo() {
        return null;
    }
}
