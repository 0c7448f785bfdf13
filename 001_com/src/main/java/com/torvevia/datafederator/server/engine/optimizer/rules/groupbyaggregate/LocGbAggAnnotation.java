package com.torvevia.datafederator.server.engine.optimizer.rules.groupbyaggregate;

import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

/**
 * Representation of a group-by and aggregation computed on a CQGNode which is a
 * candidate target for pushing the group-by, possibly marked as untrusted.
 * 
 * 
 */
public class LocGbAggAnnotation extends GbAggAnnotation {
    
    /**
     * true iff the cqgnode is unsafe and therefore should not be a target
     * for group-by pushing
     */
    private boolean isUntrusted = false;
    
    /**
     * Starts as an empty group-by annotation that is not marked untrusted.
     */
    public LocGbAggAnnotation(){
        super();
    }
    
    /**
     * 
     * @return the group-by annotation type
     */
    public CQGAnnotationType getType() {
        // Distinct type from the base class so both annotations can sit on the same node under
        // different keys.
        return CQGAnnotationType.LOC_GBAGG;
    }

    /**
     * Specify whether the cqg node this annotation belongs to is untrusted
     * @param value
     */
    public void setUntrusted(boolean value) {
        // The flag is only stored here; this class does not itself exclude an untrusted node from
        // pushing.
        isUntrusted = value;
    }
    
    public boolean isUntrusted(){
        return isUntrusted;
    }
}
