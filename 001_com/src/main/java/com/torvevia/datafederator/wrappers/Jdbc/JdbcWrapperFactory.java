/*
 * Chooses and builds the wrapper for a data source: getWrapper parses the wrapper info, user
 * parameters and bootstrap context into JdbcWrapperParameters. It then returns a SASWrapper for
 * the SAS database code and a JdbcWrapper for every other code, both built from those parameters
 * and the same context.
 */
package com.torvevia.datafederator.wrappers.Jdbc;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.Wrapper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperFactory;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;

import java.util.Properties;

public class JdbcWrapperFactory
    implements WrapperFactory
{
    public Wrapper getWrapper(InfoNode wrapperInfo,
                              Properties userParameters,
                              BootstrapContext ctx)
    throws WrapperException {
        JdbcWrapperParameters params = new JdbcWrapperParameters(wrapperInfo,
                                                                 userParameters,
                                                                 ctx);
        switch (params.getDatabaseCode()) {
        // SAS
        case DatabaseHelper.DATABASE_SAS:
            return new SASWrapper(params, ctx);
        default:
            return new JdbcWrapper (params, ctx);
        }
    }

    /**
     * No description text is provided; callers receive null.
     */
    public String getWrapperInfo() {
        return null;
    }
}
