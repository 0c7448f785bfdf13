package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.QualifiedColumnName;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.NewOptimizerExceptionHelper;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.TargetTableAccessRestrictionNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

/**
 * This rule detects, if it is a bind, that is not resolvable (i.e. there are no plan, that is
 * executable at a site)
 */
public class DetectUnresolvedTargetTables implements InferencePlanRule {
    /**
     * This rule never transforms anything; its whole effect is the exception thrown in doesFilter.
     */
    public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
            InferenceEngine inferenceEngine,InferenceStrategy aInferenceStrategy)
            throws LeSelectException {
        return null;
    }

    public InferenceCookie doesFilter(PlanNode aNode) throws LeSelectException {
        // Finding any target-table restriction node fails the whole optimization at once. The
        // outer-column list passed along is always empty.
        if ((aNode instanceof AccessRestrictionNode) && (aNode instanceof TargetTableAccessRestrictionNode)) {
            AccessRestrictionNode restrictedNode = (AccessRestrictionNode) aNode;
            // TODO: perhaps we may exclude some variables here if they are available in the outer query. Do we want
            //       to make that lookup ourself or do we want this exception to be thrown later at runtime?
            List<List<QualifiedColumnName>> outerColumnList = new ArrayList<List<QualifiedColumnName>>();   // don't know any available outer columns here
            throw NewOptimizerExceptionHelper.noBindingException(restrictedNode.getUnsolvedColumnsForPrinting(),
                                                                 outerColumnList);
        }
        return null;
    }

    public String getName() {
      return "DetectUnresolvedBindingParameters";
    }
}
