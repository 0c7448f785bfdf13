package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.Domain;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.nullability.NullableAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

public class KeyComputationForUnion {

	/**
	 * Returns the index of the first input with the fewest keys, so ties go to the lowest index;
	 * with no inputs it returns 0.
	 */
	private static int getInputWithMinNumberOfKeys(CQGNode union) {
		int minKeyCount = Integer.MAX_VALUE;
		int inputIndex = 0;
		List<CQGNode> inputs = union.getSubNodes();
		for (int i=0; i<inputs.size(); i++) {
            CQGNode input = inputs.get(i);
			// Every input must already carry a KEY annotation, since the count is read without a
			// null check.
			KeyAnnotation annotation = (KeyAnnotation)input.getAnnotation(CQGAnnotationType.KEY);
			int keyCount = annotation.getKeyCount();
			if (keyCount < minKeyCount) {
				minKeyCount = keyCount;
				inputIndex = i;
			}
		}

		return inputIndex;
	}

	/**
	 * Returns whether all the attributes in the specified key exist in one of the keys of the specified child.
	 * 
	 * @param unionKey the key being verified
	 * @param childKeys the child's keys
	 * @param childIndex the child's index; used to access the planSetVariable
	 * @return whether all the attributes in the specified key exist per the specified child
	 */
	private static boolean isChildKey(Key<PlanVariable> unionKey, TinySet<Key<PlanVariable>> childKeys, int childIndex) {
		// Loop through all the child keys
		for (Key<PlanVariable> childKey : childKeys) {
			// A child key matches only if every union attribute maps to a variable inside one of
			// its attribute sets; a union key with no attribute sets matches the first child key.
			boolean foundKey = true;
			// For each attribute set in the union key, look for a match in the child key
			for (EquivalentKeyAttributeSet<PlanVariable> ukAttrSet : unionKey) {
				// Get the variable for the specified child
				PlanVariable childVar = ((PlanSetVariable)ukAttrSet.getRepresentative()).getVariables()[childIndex];
				boolean foundVar = false;
				// Iterate over the child key attribute sets to look for a match
				for (EquivalentKeyAttributeSet<PlanVariable> ckAttrSet : childKey) {
					if (ckAttrSet.contains(childVar)) {
						foundVar = true;
						break;
					}
				}
				// If the current attribute was not found in any of the child attribute sets, this child key does not match
				if (!foundVar) {
					foundKey = false;
				}
			}
			// All attributes were found in this child key
			if (foundKey) {
				return true;
			}
		}
		
		// The key is not found as a child key
		return false;
	}
	
	
	/**
	 * UNION DISTINCT removes duplicate rows, so when no union-all key survives, the full set of
	 * output variables is used as a key.
	 */
	public static KeyAnnotation computeUnionDistinct(CQGNode union) throws LeSelectException {
		KeyAnnotation annotation = computeUnionAll(union);
		
		if (annotation.getKeyCount() == 0) {
			// Each output variable gets its own attribute set, so every column is required, not
			// interchangeable.
			Key<PlanVariable> key = new Key<PlanVariable>();
			List<PlanVariable> vars = union.getOutputVariables();
			for (PlanVariable var : vars) {
				EquivalentKeyAttributeSet<PlanVariable> attributeSet = new EquivalentKeyAttributeSet<PlanVariable>();
				attributeSet.add(var);
				key.add(attributeSet);	
			}
			annotation.addKey(key);
		}
		
		return annotation;
	}
	
	/**
	 * Get keys for a UNION:
	 * 
	 * (1) A key of the union must be a key of every child.
	 * (2) At least one attribute of the key must have non-overlapping domains
	 *     across the children, otherwise the key is disregarded.
	 */
	public static KeyAnnotation computeUnionAll(CQGNode union) throws LeSelectException {
		KeyAnnotation annotation = new KeyAnnotation();
		
		// Get the index of the child with the smallest number of keys
		int childIndex = getInputWithMinNumberOfKeys(union);
		List<PlanSetVariable> unionSetVars = (List<PlanSetVariable>)((List<?>)union.getOutputVariables());
		// Get the union's children
		final List<CQGNode> children = union.getSubNodes();
		
		// Get the keys from the child with the smallest number of keys
		TinySet<Key<PlanVariable>> leafKeys = getKeys(union.getSubNodes().get(childIndex));

		// Candidates are built from that child's keys by mapping each child variable back to the
		// union output that carries it.
		TinySet<Key<PlanVariable>> unionKeys = new TinySet<Key<PlanVariable>>(leafKeys.size());
		
		// Build the candidate union keys from the keys of that child
		for (Key<PlanVariable> leafKey : leafKeys) {
			Key<PlanVariable> unionKey = new Key<PlanVariable>();
			
			// The key is added only once it is filled, and only when every attribute set of the
			// child key is carried by a union output, so no partial candidate is kept.
			boolean complete = true;
			
			// for each equivalent key attribute set of the current child key
			for (EquivalentKeyAttributeSet<PlanVariable> attributeSet : leafKey) {
				boolean found = false;
				// look in the output variables of the union if there is a planSetVar matching one of the key variables
				for (PlanSetVariable unionSetVar : unionSetVars) {
					PlanVariable childVar = unionSetVar.getVariables()[childIndex];

					if (attributeSet.contains(childVar)) {
						
						// if yes, we create an equivalentAttributeSet with it
						// this equivalentAttributeSet will be containing only this planSetVar
						EquivalentKeyAttributeSet<PlanVariable> unionAttributeSet = new EquivalentKeyAttributeSet<PlanVariable>(1);
						unionAttributeSet.add(unionSetVar);

						// and add the equivalentAttributeSet to the key
						
						unionKey.add(unionAttributeSet);
						found = true;
					}
				}
				if (!found) {
					complete = false;
				}
			}
			if (complete) {
				unionKeys.add(unionKey);
			}
		}

		// Step 1: Remove all non-keys of the union
		for (int ukIndex = 0; ukIndex < unionKeys.size(); ukIndex++) {
			Key<PlanVariable> unionKey = unionKeys.getElements().get(ukIndex);
			// For each of the candidates, determine if every child also has the key
			// If one child does not have the key, then don't add the key to the union key annotation
			for (int i=0; i<children.size(); i++) {
				// Get the annotation for the current child
				KeyAnnotation childAnnotation = (KeyAnnotation)children.get(i).getAnnotation(CQGAnnotationType.KEY);
				// Get the keys belonging to the current child
				TinySet<Key<PlanVariable>> childKeys = childAnnotation.getKeys();
				boolean isChildKey = isChildKey(unionKey, childKeys, i);
				if (!isChildKey) {
					unionKeys.remove(unionKey);
					ukIndex--;
					break;
				}
			}
		}
		
		// Step 2: Verify with domain and nullables annotations for each of the children
		for (int kIndex = 0; kIndex < unionKeys.size(); kIndex++) {
			Key<PlanVariable> unionKey = unionKeys.getElements().get(kIndex);
			boolean isKey = false;
			for (EquivalentKeyAttributeSet<PlanVariable> attrSet : unionKey) {
				// Get the child variables represented by the current planSetVar
				PlanVariable[] vars = ((PlanSetVariable)attrSet.getRepresentative()).getVariables();
				boolean domainOverlap = false;
				
				// Loop over all the children to look at all the possible 1:1 matches
				for (int i=0; i<children.size(); i++) {
					DomainAnnotation<PlanVariable> thisDomainAnno = (DomainAnnotation<PlanVariable>)children.get(i).getAnnotation(CQGAnnotationType.DOMAIN);
					NullableAnnotation<PlanVariable> thisNullableAnno = (NullableAnnotation<PlanVariable>)children.get(i).getAnnotation(CQGAnnotationType.NULLABLE);
					// A missing domain annotation on any child ends the whole computation,
					// returning only the keys accepted so far.
					if (thisDomainAnno == null) {
						// The domain annotation has not been computed
						// Let's forget about the key
						return annotation;
					}
					Domain<PlanVariable> thisDomain = thisDomainAnno.getDomain(vars[i]);
					
					// Without a domain nothing proves the values are disjoint, so overlap is
					// assumed.
					if (thisDomain == null) {
						// No domain to check against
						domainOverlap = true;
						break;
					}
					
					boolean thisIsNullable = thisNullableAnno.isNullable(vars[i]);
					
					for (int j=i+1; j<children.size(); j++) {
						DomainAnnotation<PlanVariable> otherDomainAnno = (DomainAnnotation<PlanVariable>)children.get(j).getAnnotation(CQGAnnotationType.DOMAIN);
						NullableAnnotation<PlanVariable> otherNullableAnno = (NullableAnnotation<PlanVariable>)children.get(j).getAnnotation(CQGAnnotationType.NULLABLE);
						if (otherDomainAnno == null) {
							// The domain annotation has not been computed
							// Let's forget about the key
							return annotation;
						}
						
						Domain<PlanVariable> otherDomain = otherDomainAnno.getDomain(vars[j]);

						if (otherDomain == null) {
							// No domain to check against
							domainOverlap = true;
							break;
						}

						boolean otherIsNullable = otherNullableAnno.isNullable(vars[j]);

						// Two nullable sides could both give null, so they count as overlapping.
						if (thisIsNullable && otherIsNullable) {
							domainOverlap = true;
							break;
						}
						
						// The intervals are cloned because intersect changes the receiver, which
						// would corrupt the children's domain annotations.
						Intervals thisIntervals = (Intervals)thisDomain.getIntervals().clone();
						Intervals otherIntervals = (Intervals)otherDomain.getIntervals().clone();


						thisIntervals.intersect(otherIntervals);
						
						if (!thisIntervals.isEmpty()) {
							domainOverlap = true;
							break;
						}
					}

					if (domainOverlap) {
						break;
					}
				}
				
				if (!domainOverlap) {
					isKey = true;
					break;
				}
			}
		
			if (isKey) {
				annotation.addKey(unionKey);
			}
		}

		return annotation;
	}

	private static TinySet<Key<PlanVariable>> getKeys(CQGNode node) {
		KeyAnnotation annotation = (KeyAnnotation)node.getAnnotation(CQGAnnotationType.KEY);

		return annotation.getKeys();
	}
	
}
