/*
 * Receives the start, text and end of a match, each tagged with a node id.
 */
package com.torvevia.datafederator.wrappers.XML.xpath.resultset;

import java.util.Stack;

public interface MatchEventListener {
    void onStartMatch(int nodeId, ParserReader parser, Stack valStack);
    void onEndMatch(int nodeId);
    void onText(int nodeId, String text);
}
