package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;

import java.util.List;

/**
 * Converts keys between the VariableVDGNode and PlanVariable views. A key is a list of attribute
 * sets, and each set holds attributes that are equivalent for the key.
 */
public class KeyConverter {

    /**
     * Create a Key<PlanVariable> from a given Key<VariableVDGNode>.
     * 
     * @param input
     * @return A copy of Key<VariableVDGNode>, where each VariableVDGNode is
     *         replaced by its PlanVariable.
     */
    public static Key<PlanVariable> createPlanVariableKey(Key<VariableVDGNode> input) {
        // Every input set maps to exactly one output set, in the same order, even when the set is
        // empty.
        final Key<PlanVariable> newKey = new Key<PlanVariable>(input.size());
        for (final EquivalentKeyAttributeSet<VariableVDGNode> attributeSet : input) {
            final EquivalentKeyAttributeSet<PlanVariable> newAttributeSet = new EquivalentKeyAttributeSet<PlanVariable>(
                    attributeSet.size());
            for (final VariableVDGNode attribute : attributeSet) {
                final PlanVariable newAttribute = attribute.getPlanVariable();
                newAttributeSet.add(newAttribute);
            }
            newKey.add(newAttributeSet);
        }
        return newKey;
    }

    /**
     * Create a Key<PlanVariable> from a given Key<VariableVDGNode>.
     * 
     * @param input
     * @param equivManager
     *            from which we get all the equivalent VariableVDGNode.
     * @return A copy of Key<VariableVDGNode>, where each VariableVDGNode is
     *         replaced by its PlanVariable and all equivalent VariableVDGNode
     *         are added to the PlanVariable set.
     */
    public static Key<PlanVariable> createPlanVariableKey(Key<VariableVDGNode> input, EquivalenceManager<VariableVDGNode> equivManager) {
        // Empty input sets are skipped, so the result may hold fewer sets than the input.
        final Key<PlanVariable> newKey = new Key<PlanVariable>(input.size());
        for (final EquivalentKeyAttributeSet<VariableVDGNode> attributeSet : input) {
            if (attributeSet.size() == 0) {
                continue;
            }
            // Only the representative is looked up, so the output set is the whole equivalence
            // class of the representative and not just the nodes in the input set.
            final VariableVDGNode vdgRepresentant = attributeSet.getRepresentative();
            final List<VariableVDGNode> equivVdgAttrs = equivManager.getEquivalenceClass(vdgRepresentant).getElements();
            final EquivalentKeyAttributeSet<PlanVariable> newAttributeSet = new EquivalentKeyAttributeSet<PlanVariable>(equivVdgAttrs.size());
            for (final VariableVDGNode equivVdgAttr : equivVdgAttrs) {
                final PlanVariable newAttribute = equivVdgAttr.getPlanVariable();
                newAttributeSet.add(newAttribute);
            }
            newKey.add(newAttributeSet);
        }
        return newKey;
    }

    /**
     * Create a Key<VariableVDGNode> from a given Key<PlanVariable> for a source
     * node.
     * 
     * @param input
     * @param vdgVariables
     * @return a copy of Key<PlanVariable>, where each PlanVariable is replaced
     *         by its equivalent VariableVDGNodes given as a parameter.
     */
    public static Key<VariableVDGNode> createVDGVariableKey(Key<PlanVariable> input, VariableVDGNode[] vdgVariables) {
        final Key<VariableVDGNode> newKey = new Key<VariableVDGNode>(input.size());
        for (final EquivalentKeyAttributeSet<PlanVariable> attributeSet : input) {
            final EquivalentKeyAttributeSet<VariableVDGNode> newAttributeSet = new EquivalentKeyAttributeSet<VariableVDGNode>(attributeSet
                    .size());
            for (final PlanVariable attribute : attributeSet) {
                for (final VariableVDGNode vdgVariable : vdgVariables) {
                    if (vdgVariable.getPlanVariable().equals(attribute)) {
                        newAttributeSet.add(vdgVariable);
                    }
                }
            }
            if (newAttributeSet.size() == 0) {
                // Returns null as soon as one set has no match, so a partial key is never
                // returned.
                return null;
            }
            newKey.add(newAttributeSet);
        }
        return newKey;
    }

    /**
     * Like createVDGVariableKey, but this function can handle the cases in
     * which for several vdgVariable for the same planVariable the key is
     * unique. In this case the VDGNodes are set as equivalent in the
     * equivManager.
     * 
     * @param input
     * @param vdgVariables
     * @param equivManager
     * @return
     */
    public static Key<VariableVDGNode> createVDGVariableKey(Key<PlanVariable> input, VariableVDGNode[] vdgVariables,
            EquivalenceManager<VariableVDGNode> equivManager) {
        // Each output set holds one node. When several nodes share a plan variable, the first
        // match becomes the representative and every later match is recorded as equivalent to it
        // in equivManager.
        final Key<VariableVDGNode> newKey = new Key<VariableVDGNode>(input.size());
        for (final EquivalentKeyAttributeSet<PlanVariable> attributeSet : input) {
            final EquivalentKeyAttributeSet<VariableVDGNode> newAttributeSet = new EquivalentKeyAttributeSet<VariableVDGNode>(
                    1);
            VariableVDGNode vdgRepresentant = null;
            for (final PlanVariable attribute : attributeSet) {
                for (final VariableVDGNode vdgVariable : vdgVariables) {
                    if (vdgVariable.getPlanVariable().equals(attribute)) {
                        if (vdgRepresentant == null) {
                            vdgRepresentant = vdgVariable;
                        } else {
                            // This has a side effect on equivManager. It happens even if a later
                            // set has no match and the method then returns null.
                            equivManager.setEquivalence(vdgVariable,
                                    vdgRepresentant);
                        }
                    }
                }
            }
            if (vdgRepresentant == null) {
                // Null means this attribute set has no VDG node, so the key cannot be carried
                // over.
                return null;
            }
            newAttributeSet.add(vdgRepresentant);
            newKey.add(newAttributeSet);
        }
        return newKey;
    }
}
