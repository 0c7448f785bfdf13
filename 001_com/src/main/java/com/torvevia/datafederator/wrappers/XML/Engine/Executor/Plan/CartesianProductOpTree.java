package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan;

/**
 * Implements Q x P. Do not use on large scan volume!!
 */
public interface CartesianProductOpTree extends SQLOpTree {

}
