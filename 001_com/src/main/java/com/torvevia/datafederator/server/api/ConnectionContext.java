/*
 * Holds the per-connection session state that server API code reads and changes: the owning
 * connection, the current catalog and schema, the message and data locales, the sort and
 * comparison collations, the user, and the connection id and login time. It also answers
 * authorization questions for a DBAction on a named target. Setters take plain strings and report
 * bad values through checked exceptions.
 */
package com.torvevia.datafederator.server.api;

import com.torvevia.datafederator.server.legacycore.DBAction;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.Reference;
import com.torvevia.datafederator.server.legacycore.User;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.server.util.collate.LeSelectCollateException;

import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;

public interface ConnectionContext extends Reference {

    public LSConnection getConnection();

    public String getCatalog();

    public String getSchema();

    public Locale getLocale();

    public Locale getDataLocale();

    public Collation getSortCollation();

    public Collation getCompCollation();

    public User getUser();

    public String getID();

    public Timestamp getLoginTime();

    public boolean isUnlocked(String clientAddress);

    public boolean isAdmin();

    public boolean checkAuthorization(DBAction action, String targetName) throws LeSelectException;

    /**
     * The detail map is an extra input to the authorization check, next to the action and the
     * target name.
     */
    public boolean checkAuthorization(DBAction action, String targetName, Map<String, String> detail)
        throws LeSelectException;

    /**
     * Unlike the other two overloads, this one returns a boxed Boolean and takes a flag named
     * solveForCurrentUser.
     */
    public Boolean checkAuthorization(DBAction action, String targetName, boolean solveForCurrentUser)
        throws LeSelectException;

    public void setSchema(String schema) throws LeSelectException;

    public void setCatalog(String catalog) throws LeSelectException;

    public void setLocale(String locale) throws LeSelectException;

    public void setDataLocale(String language) throws LeSelectException;

    /**
     * The collation setters declare LeSelectCollateException, while the catalog, schema and locale
     * setters declare LeSelectException, so callers must handle the two groups apart.
     */
    public void setCompCollation(String ps) throws LeSelectCollateException;

    public void setSortCollation(String ps) throws LeSelectCollateException;

}
