package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for all logic for manipulating ECDG.
 * 
 */
public class ECDG {
	
	private List<Edge> equivalenceClasses;
	
	public ECDG () {
		equivalenceClasses = new ArrayList<Edge>();
	}
	
	/**
	 * Returns a copy of all the equivalence classes of the graph.
	 * 
	 * @return Returns the equivalence classes found
	 */
	public List<Edge> getAllEquivalenceClasses () {
		List<Edge> allEquivalenceClasses = new ArrayList<Edge>();
		allEquivalenceClasses.addAll(equivalenceClasses);
		return allEquivalenceClasses;
	}
	
	/**
	 * Adds a new equivalence class. An instance of this new equivalence class is returned
	 * if it was successfully added, otherwise null is returned.
	 * 
	 * @param equivalentColumns The columns that are equivalent because of join predicates.
	 * @param equivalentInputColumns The input columns of the equivalent columns.
	 * @param vdg A reference to the VDG for the equivalence class added
	 */
	public Edge addEquivalenceClass(List<PlanVariable> equivalentColumns, List<PlanVariable> equivalentInputColumns, VDG vdg) {
		Edge edge = new Edge(equivalentColumns, equivalentInputColumns, vdg);
		// ArrayList.add always returns true, so the null branch is never reached.
		if (equivalenceClasses.add(edge)) {
			return edge;
		} else {
			return null;
		}
	}
	
	/**
	 * Adds a dominance relation between two equivalent class edges. The second parameter dominates the
	 * first.
	 * 
	 * @param dominatedEquivalenceClass Represents equivalence class that must be dominated.
	 * @param dominatingEquivalenceClass Represents equivalence class that must dominate the first class.
	 */
	public void addDominanceRelationship (Edge dominatedEquivalenceClass, Edge dominatingEquivalenceClass) {
		// Edge has no equals override, so this finds the same instance. If that edge is absent,
		// only a trace message results.
		for (Edge dominatedEdge : this.equivalenceClasses) {
			if (dominatedEdge.equals(dominatedEquivalenceClass)) {
				
				// Prevents duplicate dominating entries, so each dominator is listed once per
				// edge.
				if (!dominatedEdge.dominatingEquivalenceClasses.contains(dominatingEquivalenceClass)) {
					dominatedEdge.dominatingEquivalenceClasses.add(dominatingEquivalenceClass);
				}
				return;
			}
		}
		if (TraceLog.S.wouldTrace()) {
			TraceLog.S("Error: Trying to add a dominance relationship to an edge that is not part of the ECDG graph.");					
		}
	}
	
	/**
	 * Returns the equivalence classes dominated by the given edge.
	 */
	public List<Edge> getDominatedList(Edge edge) {
		List<Edge> dominatedList = new ArrayList<Edge>();
		for (Edge dominated : this.equivalenceClasses) {
			if (dominated.getDominatingEquivalenceClasses().contains(edge)) {
				// Adds the dominated edge once for each time the edge appears in its dominator
				// list; duplicates are prevented on add, so that is normally once.
				for (Edge dominating : dominated.getDominatingEquivalenceClasses()) {
					if (dominating.equals(edge)) {
						dominatedList.add(dominated);
					}
				}
			}
		}
		return dominatedList;
	}
	
	public Edge getEdge(PlanVariable var) {
		// Returns the first equivalence class that contains the variable, in insertion order, or
		// null when none does.
		for (Edge edge : getAllEquivalenceClasses()) {
			for (PlanVariable col : edge.equivalentColumns) {
				if (col.equals(var)) {
					return edge;
				}
			}
		}
		return null;
	}
	
	/**
	 * Clears this edge from every class it dominates before removing it, so no class keeps a
	 * dominator that has left the graph.
	 */
	public void removeEdge(Edge edge) {
		List<Edge> dominatedList = getDominatedList(edge);
		
		if (!dominatedList.isEmpty()) {
			for (Edge dominatedEdge : dominatedList) {
				dominatedEdge.dominatingEquivalenceClasses.remove(edge);
			}
		}
		
		this.equivalenceClasses.remove(edge);
	}
	
	/**
	 * Represents an ECDG Edge (equivalence class).
	 *
	 */
	public class Edge {
		
		List<PlanVariable> equivalentColumns;
		List<PlanVariable> equivalentInputColumns;
		List<Edge> dominatingEquivalenceClasses;
		VDG vdg;
		private boolean visited;
		
		private Edge(List<PlanVariable> equivalentColumns, List<PlanVariable> equivalentInputColumns, VDG vdg) {
			this.equivalentColumns = equivalentColumns;
			this.equivalentInputColumns = equivalentInputColumns;
			this.dominatingEquivalenceClasses = new ArrayList<Edge>();
			this.vdg = vdg;
		}
		
		public List<PlanVariable> getEquivalentNonInputColumns() {
			List<PlanVariable> restrictedNonInputColumns = new ArrayList<PlanVariable>();
			for (PlanVariable planVariable : this.equivalentColumns) {
				if (!this.equivalentInputColumns.contains(planVariable)) {
					restrictedNonInputColumns.add(planVariable);
				}
			}
			return restrictedNonInputColumns;
		}
		
		public boolean containsNonInputColumns() {
			// This assumes the input columns are a subset of the equivalent columns; it compares
			// sizes only.
			return this.equivalentColumns.size() > this.equivalentInputColumns.size();
		}
		
		public List<PlanVariable> getInputColumns() {
			// Unlike the dominator list, this returns the live list, not a copy.
			return this.equivalentInputColumns;
		}
		
		public VDG getVDG() {
			return this.vdg;
		}
		
		public boolean isDominated() {
			return !this.dominatingEquivalenceClasses.isEmpty();
		}
		
		public boolean isVisited() {
			return visited;
		}

		public void setVisited(boolean visited) {
			this.visited = visited;
		}

		/**
		 * Returns a copy, so callers cannot change the dominance relation through it. The relation
		 * is changed only through the ECDG methods.
		 */
		public List<Edge> getDominatingEquivalenceClasses() {
			List<Edge> allEquivalenceClasses = new ArrayList<Edge>();
			allEquivalenceClasses.addAll(this.dominatingEquivalenceClasses);
			return allEquivalenceClasses;
		}
	}
}
