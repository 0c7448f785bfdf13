/*
 * Pairs a numeric path id with the listener for that path.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset.nfa;

import com.torvevia.datafederator.wrappers.XML.xpath.resultset.MatchEventListener;

class PathContext {
    int pathID;
    MatchEventListener listener;
}
