/*
 * Turns the semi-join annotation of an optimized plan into a list of VarResolution rows for
 * display. The constructor registers the object with the plan, and varResolutionList stays null
 * until process() runs. process() walks the keys of the variable dependency map. For each key it
 * reads the matching cardinality and operator-id set from the other two maps, and resolves those
 * ids through the plan's operator map. It then clears plan and input, so process() can run only
 * once; a second call fails on the null input.
 */
package com.torvevia.datafederator.server.engine.planinfo.display;

import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.annotations.ui.SemiJoinInfo;
import com.torvevia.datafederator.server.engine.optimizer.annotations.varDependency.VariableDependency;
import com.torvevia.datafederator.server.engine.planinfo.AnnotatedPlan;
import com.torvevia.datafederator.server.engine.planinfo.PostProcessing;
import com.torvevia.datafederator.server.engine.planinfo.operator.AbstractOp;
import com.torvevia.datafederator.server.engine.planinfo.operator.SourceQueryOp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UISemiJoinInfo implements PostProcessing
{
    private List<VarResolution> varResolutionList;
    private SemiJoinInfo input;
    private AnnotatedPlan plan;
    
    public UISemiJoinInfo(AnnotatedPlan plan, SemiJoinInfo input)
    {
        super();
        this.plan = plan;
        this.input = input;
        // Registration happens last, after both fields are set, so the object is complete by the
        // time it is handed to the plan.
        plan.registerPostProcessing(this);
    }

    public void process()
    {
        Map<VariableDependency, TinySet<VariableDependency>> varMap = input.getVariableDependencyMap();
        Map<VariableDependency, Long> cardMap = input.getCardinalityDependencyMap();
        Map<VariableDependency, TinySet<Integer>> operatorMap = input.getOperatorDependencyMap();
        
        varResolutionList = new ArrayList<VarResolution>();
        for (Iterator<VariableDependency> keys = varMap.keySet().iterator(); keys.hasNext();)
        {
            VariableDependency key = keys.next();
            TinySet<VariableDependency> varSet = varMap.get(key);
            VarResolution varResolution = new VarResolution();
            varResolutionList.add(varResolution);
            varResolution.setVariable(key);
            // The three annotation maps must share keys. A key missing from the cardinality map
            // makes the unboxing throw NullPointerException, and a key missing from the operator
            // map fails the loop below the same way.
            varResolution.setNumberOfFilterValues(cardMap.get(key).longValue());
            
            List<VariableDependency> varList = new ArrayList<VariableDependency>();
            // The list is attached before it is filled. The VarResolution therefore holds this
            // same list object and sees every element added afterwards.
            varResolution.setVariables(varList);
            for (VariableDependency var : varSet)
            {
                varList.add(var);
            }
            
            TinySet<Integer> operatorIDSet = operatorMap.get(key);
            List<SourceQueryOp> sourceIDList = new ArrayList<SourceQueryOp>();
            varResolution.setSources(sourceIDList);
            // Only SOURCE_QUERY operators are kept. For example, ids {3, 7} where 7 is a join
            // operator give a sources list holding just operator 3. Every value in the plan's
            // operator map must be an AbstractOp, or the cast fails.
            for (Integer opid : operatorIDSet)
            {
                Object op = plan.getOperatorMap().get(opid);
                AbstractOp realOp = (AbstractOp) op;
                if (realOp.getType() == AbstractOp.Type.SOURCE_QUERY)
                {
                    sourceIDList.add((SourceQueryOp) realOp);
                }
            }
        }
        // Dropping these references stops the finished object from keeping the plan and the
        // annotation reachable.
        this.plan = null;
        this.input = null;
    }   

    public List<VarResolution> getVarResolutionList()
    {
        return varResolutionList;
    }

    public void setVarResolutionList(List<VarResolution> varResolutionList)
    {
        this.varResolutionList = varResolutionList;
    }
    

}
