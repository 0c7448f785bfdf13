package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.optimizer.AccessNode;
import com.torvevia.datafederator.server.engine.optimizer.AnalyticPartitionByNode;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.nullability.NullableAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.projection.ProjectedVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for computing the keys in all SPJA nodes except aggregation.
 */
public class KeyComputer implements BottomUpAnnotationComputer<KeyAnnotation> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeAQG(AQGCQGNodeImpl node) throws LeSelectException {

		// The AQG keys are projected first, then constants are stripped, since constant detection
		// uses only projected variables.
		KeyComputationForAQG keyComputation = new KeyComputationForAQG(node.getAQG());
		KeyAnnotation annotation = null;
		annotation = keyComputation.computeKeys(); 
		annotation = project(node, annotation);

		// Process constants that are in the projection and remove them from
		// all keys. If a key becomes empty, replace the keys by one key
		// per projected variable.
		annotation = processConstantVars(node, annotation);

		return annotation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeAggregation(PlanNodeCQGNodeImpl node) throws LeSelectException {
		// Aggregation gives no key here; group-by keys are handled in computeGroupBy.
		return new KeyAnnotation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeCacheOrStore(PlanNodeCQGNodeImpl node) throws LeSelectException {
		// equivalent to projection
		return cloneAndProject(node);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeCacheReference(PlanNodeCQGNodeImpl node) throws LeSelectException {
		// Can have a key like [].
		return new KeyAnnotation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeBindQuery(PlanNodeCQGNodeImpl node) throws LeSelectException {
		return cloneAndProject(node);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeEmpty(PlanNodeCQGNodeImpl node) throws LeSelectException {
		return cloneAndProject(node);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public KeyAnnotation computeFullOuterJoin(PlanNodeCQGNodeImpl node) throws LeSelectException {
		KeyAnnotation keyAnnot = new KeyAnnotation();
		CQGNode leftLeaf = node.getSubNodes().get(0);
		CQGNode rightLeaf = node.getSubNodes().get(1);

	    KeyAnnotation leftLeafAnnotation = (KeyAnnotation)leftLeaf.getAnnotation(CQGAnnotationType.KEY);
		KeyAnnotation rightLeafAnnotation = (KeyAnnotation)rightLeaf.getAnnotation(CQGAnnotationType.KEY); 
		
		TinySet<Key<PlanVariable>> leftKeys = leftLeafAnnotation.getKeys();
		TinySet<Key<PlanVariable>> rightKeys = rightLeafAnnotation.getKeys();
		
		for (Key<PlanVariable> leftkey : leftKeys) {
			for (Key<PlanVariable> rightkey : rightKeys) {
				// concat of keys, done on clones
                try {
                    // Clones keep the children's key objects unchanged by concat; the result has
                    // one key per left and right key pair.
                    keyAnnot.addKey(Key.concat((Key<PlanVariable>)leftkey.clone(),
                                               (Key<PlanVariable>)rightkey.clone()));
                } catch (CloneNotSupportedException e) {
                    assert false;
                }
			}
		}
		
		List<PlanVariable> nonNullableVars = new ArrayList<PlanVariable>();
		for (int i=0; i< 2; i++) {
			NullableAnnotation<PlanVariable> annotation = (NullableAnnotation<PlanVariable>) node.getSubNodes().get(i).getAnnotation(CQGAnnotationType.NULLABLE);
			nonNullableVars.addAll(annotation.getNonNullableList());
		}
		// keep only the keys that contain at least one non-nullable variable
		for (int i=keyAnnot.getKeyCount()-1; i>=0; i--) {
			Key<PlanVariable> key = keyAnnot.getKeys().getElements().get(i);
			// A full outer join pads unmatched rows with nulls, so a combined key is kept only if
			// it holds at least one variable that is non-nullable in a child.
			boolean retain = false;
			for (EquivalentKeyAttributeSet<PlanVariable> vars : key) {
				for (PlanVariable var : vars) {
					if (nonNullableVars.contains(var)) {
						retain = true;
						break;
					}
				}
				if (retain)
					break;
			}
			if (!retain){
				keyAnnot.getKeys().remove(key);
			}
		}
		keyAnnot = project(node, keyAnnot);

		// Process constants that are in the projection and remove them from
		// all keys. If a key becomes empty, replace the keys by one key
		// per projected variable.
		keyAnnot = processConstantVars(node, keyAnnot);

		return keyAnnot;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeGroupBy(PlanNodeCQGNodeImpl node) throws LeSelectException {
		GroupByAggregateNode planNode = (GroupByAggregateNode)node.getPlanNode();
		
		KeyAnnotation keyAnnot = cloneAndProject(node);

		// Group-by variables form a key only when the child gave none and the plan node is not
		// untrusted.
		if ((keyAnnot.getKeyCount() == 0) && !planNode.isUntrusted()) {
			// Create a key from the group by variables, for those SQL engines we trust
			Key<PlanVariable> aKey = new Key<PlanVariable>(planNode.getGroupByVariables());
			keyAnnot.addKey(aKey);
			
			keyAnnot = project(node, keyAnnot);

			// Process constants that are in the projection and remove them from
			// all keys. If a key becomes empty, replace the keys by one key
			// per projected variable.
			keyAnnot = processConstantVars(node, keyAnnot);
		}

		return keyAnnot;
	}

	/**
	 * This function tries to remove constant variables from all keys that exist.
	 * If some keys are resulted empty, it replaces all previous keys by one key per projected variable.
	 * 
	 * @param node - CQG node
	 * @param keyAnno - key annotation for the node
	 * @return - key annotation after processing
	 */
	private KeyAnnotation processConstantVars(CQGNode node, KeyAnnotation keyAnno) throws LeSelectException {
		List<PlanVariable> nonNullConstVars = new ArrayList<PlanVariable>();
		ProjectedVarAnnotation projAnno = (ProjectedVarAnnotation)node.getAnnotation(CQGAnnotationType.PROJECTED_VARS);
		List<PlanVariable> projection = projAnno.getVariables();
		
		// Get constants in projection
		DomainAnnotation<PlanVariable> domains = (DomainAnnotation<PlanVariable>)node.getAnnotation(CQGAnnotationType.DOMAIN);			
		NullableAnnotation<PlanVariable> nullables = (NullableAnnotation<PlanVariable>)node.getAnnotation(CQGAnnotationType.NULLABLE);
		// A variable counts as constant if its domain is one value and it is not nullable, or if
		// its domain is empty; a variable with no domain is never treated as constant.
		for (int i=projection.size()-1; i>=0; i--) {
			PlanVariable var = projection.get(i);
			// Domain can be null at this point
			if(domains.getDomain(var) != null)
				if ((domains.getDomain(var).getIntervals().isSingleValue() && ! nullables.isNullable(var)) ||
					 domains.getDomain(var).getIntervals().isEmpty()){ //add non-nullable constants and empty column
					nonNullConstVars.add(var);
				}
		}
		
		// Remove constant variables from keys.
		TinySet<Key<PlanVariable>> keys = keyAnno.getKeys();
		for (int i=0; i<keys.size(); i++) {
			Key<PlanVariable> key = keys.getElements().get(i);
			// removeConstantsFromKey changes the key in place and returns the same object.
			key = removeConstantsFromKey(key, nonNullConstVars);
			
			// When a key empties, all keys are replaced by one single-variable key per projected
			// variable; the loop then goes on over those new keys.
			if (key.isEmpty()) {
				// Cannot have empty keys.
				// Replace the keys by a set of keys, one per projected variable.
				keyAnno.getKeys().clear();
				List<Key<PlanVariable>> newKeys = createSingleVarKeys(projection);
				keyAnno.getKeys().addAll(newKeys);
			}
		}
		
		return keyAnno;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeOrderBy(PlanNodeCQGNodeImpl node) throws LeSelectException {
		return cloneAndProject(node);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeProjection(PlanNodeCQGNodeImpl node) throws LeSelectException {
		return cloneAndProject(node);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeScan(PlanNodeCQGNodeImpl node) throws LeSelectException {		
		KeyAnnotation keyAnnotation = new KeyAnnotation();
		
		PlanNode planNode = node.getPlanNode();
		AccessNode accessNode = (AccessNode)planNode;
		
		List<List<PlanVariable>> listOfKeys = accessNode.getTableKeys();
		
		for (List<PlanVariable> listOfKeyAttrs : listOfKeys) {
			Key<PlanVariable> newKey = new Key<PlanVariable>(listOfKeyAttrs);
			keyAnnotation.addKey(newKey); 			
		}
		
		keyAnnotation = project(node, keyAnnotation);
		
		return keyAnnotation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeStarSemiJoin(PlanNodeCQGNodeImpl node) throws LeSelectException {
		return cloneAndProject(node);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeUnhandled(PlanNodeCQGNodeImpl node) throws LeSelectException {
		// Analytic partition-by nodes get no keys; every other unhandled node type is an error.
		if (node.getPlanNode() instanceof AnalyticPartitionByNode) {
			return new KeyAnnotation();
		}
		
		throw new LeSelectException("Node:"+node.toString()+" not handled by Key annotation");
		    
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeyAnnotation computeUnion(PlanNodeCQGNodeImpl node) throws LeSelectException {
		
		UnionNode uNode = (UnionNode)node.getPlanNode();
		KeyAnnotation annotation = null;

		NodeType type = uNode.getNodeType();
		// Any other union type leaves the annotation null, which project below does not accept.
		if ((type == NodeType.UNION) || (type == NodeType.ORDERED_UNION)) {
			annotation = KeyComputationForUnion.computeUnionAll(node);
		}
		else if (uNode.getNodeType() == NodeType.UNION_DISTINCT) {
			annotation = KeyComputationForUnion.computeUnionDistinct(node);
		}

		return project(node, annotation);
	}

	/**
	 * Project the key to the specified list of variables. Will return a null key if no variables of
	 * a varSet where projected.
	 * 
	 * @param key   Source Key
	 * @param projections   List of projections to keep
	 * @return the projected Key
	 */
	private static Key<PlanVariable> project(Key<PlanVariable> key, List<PlanVariable> projections) {
		Key<PlanVariable> newKey = new Key<PlanVariable>();
		for (EquivalentKeyAttributeSet<PlanVariable> equivAttrs : key) {
			assert(!equivAttrs.isEmpty()); // can not have empty varsets

			// Create new equivalent key attribute list
			EquivalentKeyAttributeSet<PlanVariable> newEquivAttrs = new EquivalentKeyAttributeSet<PlanVariable>(equivAttrs.size());

			// add for each projected key variable
			for (PlanVariable var : equivAttrs) {
				if (projections.contains(var)){
					newEquivAttrs.add(var);
				}
			}
			
			// If no variables where added, fail (do not return empty varset). 
			if (newEquivAttrs.isEmpty()) {
				return null;
			}

			// append to key
			newKey.add(newEquivAttrs);
		}
		
		return newKey;
	}
	
	/**
	 * Remove constants from a key.
	 * 
	 * @param key        current key
	 * @param constants  constant variables list
	 * @return     key after the process
	 */
	private static Key<PlanVariable> removeConstantsFromKey(Key<PlanVariable> key, List<PlanVariable> constants){
		// Going backward so removing by index does not shift attribute sets not yet checked.
		for (int i=key.getElements().size()-1; i>=0; i--){
			EquivalentKeyAttributeSet<PlanVariable> keyAttVars = key.getElements().get(i);
			for (PlanVariable constant : constants){
				if (keyAttVars.contains(constant)){
					// The whole attribute set is dropped if it holds any constant, since a fixed
					// value adds nothing to uniqueness.
					key.getElements().remove(i);
					break;
				}
			}
		}
		
		return key;
	}
	
	/**
	 * Create as many keys as variables in the list.
	 * 
	 * @param variables  the variables, one per key
	 * @return the single-variable keys
	 */
	private static List<Key<PlanVariable>> createSingleVarKeys(List<PlanVariable> variables) {
		// Set the capacity of the list.
		List<Key<PlanVariable>> keys = new ArrayList<Key<PlanVariable>>(variables.size());
		// The keys come out in reverse order of the variables.
		for (int i=variables.size()-1; i>=0; i--){
			Key<PlanVariable> key = new Key<PlanVariable>();
			EquivalentKeyAttributeSet<PlanVariable> attr = new EquivalentKeyAttributeSet<PlanVariable>();
			attr.add(variables.get(i));
			key.add(attr);
			keys.add(key);
		}
		return keys;
	}
	
	/**
	 * Project the current key annotation.
	 * 
	 * @param node  -  node whose projected variables are used
	 * @param annotation  -  key annotation to project
	 * @return the projected annotation
	 * @throws LeSelectException
	 */
	private KeyAnnotation project(CQGNode node, KeyAnnotation annotation) throws LeSelectException {
		ProjectedVarAnnotation projAnno = (ProjectedVarAnnotation)node.getAnnotation(CQGAnnotationType.PROJECTED_VARS);

		TinySet<Key<PlanVariable>> keys = annotation.getKeys();
		List<PlanVariable> projection = projAnno.getVariables();

		// remove not-projected variables
		//
		// List of keys to remove because one of their attribute sets has no projected variable.
		// This avoids iterating through a TinySet and removing members from it at the same time.
		List<Key<PlanVariable>> keyRemoveList = new ArrayList<Key<PlanVariable>>();
		for (Key<PlanVariable> key : keys) {
			// remove all not projected variables from key
			for (EquivalentKeyAttributeSet<PlanVariable> vars : key) {
				List<PlanVariable> attributeRemoveList = new ArrayList<PlanVariable>();
				for (PlanVariable var : vars) {
					if (!projection.contains(var)) {
						// Don't remove it here because we are looping.
						attributeRemoveList.add(var);
					}
				}
				vars.removeAll(attributeRemoveList);
			
				if (vars.isEmpty()) {
					// that attribute is not present in the projection.
					// Don't remove the key here. We're looping through the attributes (see vars.removeAll(attributeRemoveList) above).
					// So we will remove this key outside the for-loop (we need to break now).
					keyRemoveList.add(key);
					// Once one attribute set is empty the key is dropped anyway, so its other sets
					// are not checked.
					break;
				}
			}
		}
		// Remove the keys here, after we've looped, so as not to compromise the loop.
		keys.removeAll(keyRemoveList);
		
		return annotation;
	}

    /**
     * Clone annotation from subnode and make projection.
     * 
     * @param node
     *            - the CQG node
     * 
     * @return annotation
     * @throws LeSelectException
     */
    private KeyAnnotation cloneAndProject(PlanNodeCQGNodeImpl node) throws LeSelectException {
        List<CQGNode> subNodes = node.getSubNodes();
        // Only single-child nodes may use this; the child's annotation is cloned so that
        // projecting it leaves the child's keys unchanged.
        assert (subNodes.size() == 1);
        CQGNode subNode = node.getSubNodes().get(0);
        KeyAnnotation subAnnotation = (KeyAnnotation) subNode.getAnnotation(CQGAnnotationType.KEY);

        // clone annotation and project it
        KeyAnnotation keyAnnotation = null;
        try {
            keyAnnotation = (KeyAnnotation) subAnnotation.clone();
        }
        catch (CloneNotSupportedException e) {
            // If cloning fails, the annotation stays null and the projection below gets a null
            // annotation.
            TraceLog.Error(e, e.getMessage());
            assert false; // should not happen
        }
        keyAnnotation = project(node, keyAnnotation);

        // Process constants that are in the projection and remove them from
        // all keys. If a key becomes empty, replace the keys by one key
        // per projected variable.
        keyAnnotation = processConstantVars(node, keyAnnotation);

        return keyAnnotation;
    }

	@Override
	public CQGAnnotationType getAnnotationType() {
		return CQGAnnotationType.KEY;
	}
}
