package com.torvevia.datafederator.server.engine.optimizer.aqg;

/*
 * 
 * An AQG block extension encapsulates an AQG isolated block joined to others
 * through Left Outer Join relations. Typically, a BlockExtension is undivisible,
 * and defines its own scope (meaning that sharing predicates do not apply). This
 * also guarantees (in a more restrictive way than BEs) that BlockExtension can be 
 * localized as a whole to an existing localization in the current AQG instance.
 * 
 * Block extension can also be identified within their boundaries since:
 * <ul>
 *   <li>they expose a concept of <em>preserved</em> variables (columns)</li>
 *   <li>and: <em>nullable</em> variables</li>
 * </ul>  
 * <p>Note that a block extension can contain several LOJ filters (conjunctions) but
 * only have a single Preserved BE (being the left part of the LOJ).</p>
 */

public interface BlockExtension extends AQGBlock {

    /**
     * Returns whether this LOJ extension is <em>null accepting</em>, that is, any values
     * taken by preserved attributes can be filtered out of the LOJ result set during a
     * "last" LOJ filtering.
     * @return true if no preserved attributes are exported; false otherwise
     */
    boolean isNullAccepting();

}
