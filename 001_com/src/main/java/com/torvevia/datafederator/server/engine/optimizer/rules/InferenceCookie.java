/*
 * A marker type with no members: a rule returns one from doesFilter to signal a match.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

public abstract interface InferenceCookie
{
}
