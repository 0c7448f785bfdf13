/*
 * Runs one prepared query against the SAP BW source. The constructor keeps the connection and the
 * query, and it reduces the context's data locale to its language code. Each execute call binds
 * the parameter set into SQL text, pairs that text with the language in a SapNWBIQuery, and opens
 * a result set. That result set is stored so that close and cancel can release it later.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess.SapNWBIQuery;

import java.util.Locale;

public class SapNWBIWrapperPreparedStatement implements WrapperPreparedStatement {

    SapNWBIWrapperConnection wrConnection;

    SapNWBIWrapperResultSet resultSet;

    WrapperQuery query;
    
    String sapDataLanguage;

    public SapNWBIWrapperPreparedStatement(SapNWBIWrapperConnection wrConnection, WrapperQuery query, WrapperQueryContext context) {
        this.wrConnection = wrConnection;
        this.query = query;
        Locale dataLocale = context.getDataLocale();
        // A missing data locale gives a null language, and that null is passed as it is to every
        // query this statement builds.
        sapDataLanguage = dataLocale == null ? null : dataLocale.getLanguage();
    }

    @Override
    public void close() throws WrapperException {
        if (resultSet != null)
            resultSet.close();
    }

    @Override
    public void cancel() throws WrapperException {
        // Cancelling does the same as closing: it closes the stored result set, if there is one.
        close();
    }

    @Override
    public WrapperResultSet execute(WrapperQueryParameterSet parameterSet) throws WrapperException {
        SapNWBIQuery sapQuery = new SapNWBIQuery(query.getSQLString(parameterSet), sapDataLanguage);
        // Each call overwrites the stored reference, so close() reaches only the result set from
        // the latest execute.
        resultSet = new SapNWBIWrapperResultSet(wrConnection, sapQuery);
        return resultSet;
    }

}
