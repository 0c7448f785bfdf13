package com.torvevia.datafederator.server.engine.optimizer.rules;

/**
 * The default rule cookie.
 *
 */
public class DefaultInferenceRuleCookie implements InferenceCookie {
}
