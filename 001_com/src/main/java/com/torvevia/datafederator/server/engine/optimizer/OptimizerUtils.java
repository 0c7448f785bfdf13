/*
 * Copies the variables of a raw Vector into a new ArrayList, keeping their order.
 */
package com.torvevia.datafederator.server.engine.optimizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class OptimizerUtils {
    public static List<PlanVariable> convertVectorToList(Vector vars) {
        List<PlanVariable> result = new ArrayList<PlanVariable>();
        // Passing null throws NullPointerException; an empty Vector gives an empty list.
        result.addAll(vars);
        
        return result;
    }
}
