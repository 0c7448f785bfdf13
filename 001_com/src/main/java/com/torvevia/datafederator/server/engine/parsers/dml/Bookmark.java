package com.torvevia.datafederator.server.engine.parsers.dml;

/**
 * The bookmark (if any) as parsed in a query. ParsedSQL keeps it (setBookmark/getBookmark) and
 * ParsedQuery.getBookmark returns the one of its first union term. The SQL grammar has no bookmark
 * syntax, so terms read by SQLParser carry none.
 */
public class Bookmark {
}
