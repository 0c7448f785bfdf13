/*
 * Runs a single-table query against the FileBrowser. The table name chooses between the default
 * directory and a directory listing. For a listing, the directory path comes from the SQL text
 * through a regular expression, not from the parsed query. A prepared statement first fills its
 * parameters into that text through getSQLString, so the same pattern then finds the bound
 * literal. A FileBrowserException is turned into a WrapperException that keeps it as its cause.
 */
package com.torvevia.datafederator.wrappers.FileBrowserWrapper;

import com.torvevia.datafederator.spi.wrapper.InvalidUnionQueryException;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryParameterSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSet;
import com.torvevia.datafederator.spi.wrapper.WrapperResultSetMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser.FileBrowser;
import com.torvevia.datafederator.wrappers.FileBrowserWrapper.FileBrowser.FileBrowserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Statement (and prepared statement, for the bind joins on queryPath) of a file browser
 * connector. DEFAULT_DIR gives the default directory; FILES lists the directory whose path is the
 * value of the mandatory input column queryPath, a literal of the query's condition
 * "queryPath = '...'" (the parameters of a prepared statement are put into the query text).
 */
public class FileBrowserWrapperStatement implements WrapperStatement, WrapperPreparedStatement {

    /**
     * Matches the queryPath column name, an optional closing double quote, "=", an optional N
     * prefix and a quoted literal in which '' stands for one quote. For example, queryPath =
     * 'it''s/dir' captures "it''s/dir". The match ignores case.
     */
    static final Pattern QUERY_PATH_CONDITION = Pattern.compile(
            "\\b" + FileBrowserMetaData.COLUMNS_TABLE_FILES[FileBrowserMetaData.COL_NUMBER_QUERY_PATH - 1][0]
            + "\"?\\s*=\\s*N?'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);

    private FileBrowser fileBrowser;

    /**
     * Null for a statement made by createStatement; only execute(parameters) reads this field.
     */
    private WrapperQuery query;

    FileBrowserWrapperStatement(FileBrowser fileBrowser, WrapperQuery query) {
        this.fileBrowser = fileBrowser;
        this.query = query;
    }

    public WrapperResultSet executeQuery(WrapperQuery query, WrapperQueryContext queryCtx) throws WrapperException {
        // The query argument is used here, not the field, so a plain statement works without a
        // stored query.
        return execute(query, query.getSQLString());
    }

    public WrapperResultSet execute(WrapperQueryParameterSet queryParameters) throws WrapperException {
        return execute(query, query.getSQLString(queryParameters));
    }

    private WrapperResultSet execute(WrapperQuery query, String sql) throws WrapperException {
        String table;
        try {
            // A query that cannot be reduced to a union query is rejected; otherwise the first
            // table of the first FROM clause decides the result.
            table = query.toUnionQuery().getFromClause(1).getTableName(1);
        } catch (InvalidUnionQueryException e) {
            WrapperException we = new WrapperException("FileBrowserWrapper: only single table scans are supported: " + sql);
            we.initCause(e);
            throw we;
        }
        // This is a substring test, so any table name that contains DEFAULT_DIR selects the
        // default directory; every other name is treated as FILES.
        if (table.indexOf(FileBrowserMetaData.TABLE_NAME_DEFAULT_DIR) >= 0) {
            try {
                return new FileBrowserDefaultDirResultSet(fileBrowser.getDefaultDirectory());
            } catch (FileBrowserException e) {
                WrapperException we = new WrapperException(e.getMessage());
                we.initCause(e);
                throw we;
            }
        }
        Matcher m = QUERY_PATH_CONDITION.matcher(sql);
        // find takes the first match in the SQL text, so any later condition on queryPath is
        // ignored.
        if (!m.find()) {
            throw new WrapperException("FileBrowserWrapper: the query must give a value to the input column queryPath: " + sql);
        }
        // Undoes the quote escaping; the captured "it''s/dir" becomes the path "it's/dir".
        return new FileBrowserResultSet(fileBrowser, m.group(1).replace("''", "'"));
    }

    public int executeUpdate(WrapperQuery query, WrapperQueryContext queryCtx) throws WrapperException {
        // The table is read-only.
        throw new WrapperException("FileBrowserWrapper: updates are not supported");
    }

    public WrapperResultSetMetaData describe(String strSQL) throws WrapperException {
        // Returns no result-set description.
        return null;
    }

    /**
     * There is nothing to cancel at the statement level.
     */
    public void cancel() throws WrapperException {
    }

    public void close() throws WrapperException {
    }
}
