package com.torvevia.datafederator.server.engine.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * this tool generates all possible combinations of a given collection
 * @param <E> element type of the collection
 */
public class CombinationsGenerator<E> {

	/**
	 * generates all possible combinations of the collection
	 * @param collection collection whose combinations must be generated
	 * @return all possible combinations of the collection except the empty set
	 */
	public List<List<E>> generateCombinations(List<E> collection) {
		// Combinations come out grouped by size, smallest first, each keeping the collection's
		// order; n elements give 2^n - 1 lists, so 3 elements give 7. An empty collection gives an
		// empty result.
		List<List<E>> result = new ArrayList<List<E>>();
		for (int i = 1; i <= collection.size(); i++) {
			generatePartialCombinations(new ArrayList<E>(), 0, i, collection, result);
		}
		return result;
	}

	/**
	 * generates all combinations that complete the partial solution with restToFind elements picked from the collection
	 * @param partialSolution partial solution of the algorithm
	 * @param currentCursor cursor on the given collection; the next element to be inserted in the partial solution
	 * @param restToFind number of elements left to find in the collection to have a complete solution
	 * @param collection collection from which elements must be picked
	 * @param results all generated combinations
	 */
	private void generatePartialCombinations(List<E> partialSolution, int currentCursor, int restToFind, List<E> collection, List<List<E>> results) {
		if (restToFind == 0) {
			results.add(partialSolution);
			return;
		}
		// Starting at the cursor picks only later elements, so {a,b} is produced once and never
		// again as {b,a}. Duplicates in the collection are treated as distinct positions.
		for (int i = currentCursor; i < collection.size(); i++) {
			// Each branch gets its own copy because the finished list is stored in the results
			// as-is.
			List<E> newPartialSolution = new ArrayList<E>();
			newPartialSolution.addAll(partialSolution);
			newPartialSolution.add(collection.get(i));

			generatePartialCombinations(newPartialSolution, i + 1, restToFind - 1, collection, results);
		}
	}
}
