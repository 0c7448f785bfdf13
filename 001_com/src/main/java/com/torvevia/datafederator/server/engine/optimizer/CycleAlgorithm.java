package com.torvevia.datafederator.server.engine.optimizer;

import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Finds cycles in the dominance relation between equivalence classes of the ECDG and merges each
 * cycle into a single class.
 */
public class CycleAlgorithm {

	private ECDG ecdg;
	
	public CycleAlgorithm (ECDG graph) {
		this.ecdg = graph;
	}
	
	/**
	 * findCycles
	 * This method determines if a cycle exists starting from an edge and following the dominance
	 * relation of the edges. A detected cycle is merged into a single edge.
	 * 
	 * @param edge
	 * @return true if a cycle was found
	 */
	public boolean findCycles(ECDG.Edge edge, Path currentPath, List<ECDG.Edge> list)
	{	  
		// Every dominating class is followed at each step, so the search is a full depth-first
		// traversal.
		if (!edge.isVisited() && !edge.getDominatingEquivalenceClasses().isEmpty())
		{
			Iterator iterator = edge.getDominatingEquivalenceClasses().iterator();
			while (iterator.hasNext()) {
				ECDG.Edge dominatingEdge = (ECDG.Edge) iterator.next();

				if (currentPath.isCycle(dominatingEdge)) {
					// we found our cycle

					// get cycle path
					Cycle cycle = new Cycle(currentPath.getCyclePath(dominatingEdge));

					List<ECDG.Edge> edgeListFromCycle = cycle.getPath().getEdgeList();

					createMergedEdge(edgeListFromCycle, list);

					return true;
				} else // no cycle
				{   
					currentPath.add(dominatingEdge);
					// The recursion depth grows with the length of the dominance chain.
					if (findCycles(dominatingEdge, currentPath, list)) {
						return true;
					}
					currentPath.edgeList.removeLast();
				}
			}
			edge.setVisited(true);
			return false;
		}
		return false;
	}


	// create merged Edge
	public void createMergedEdge(List<ECDG.Edge> edgeListInDetectedCycle, List<ECDG.Edge> list)
	{
		List <PlanVariable> equivalentInputColumns = new ArrayList<PlanVariable>();
		List <PlanVariable> equivalentColumns = new ArrayList<PlanVariable>();
		VDG vdg = null; 
		List<ECDG.Edge> dominatingClassesFromOutside = new ArrayList<ECDG.Edge>();
		List<ECDG.Edge> dominatedListFromOutside = new ArrayList<ECDG.Edge>();

		// create merged edge and remove old edges 
		for (ECDG.Edge edge : edgeListInDetectedCycle)
		{  
			equivalentInputColumns.addAll(edge.getInputColumns());
			equivalentColumns.addAll(edge.getEquivalentNonInputColumns());
			// The VDG of the last edge in the cycle is the one kept by the merged edge.
			vdg = edge.getVDG();

			// save dominatingClasses from outside the cycle
			for(ECDG.Edge dominatingEdge : edge.getDominatingEquivalenceClasses()) 
			{
				if (!edgeListInDetectedCycle.contains(dominatingEdge))
				{
					dominatingClassesFromOutside.add(dominatingEdge);
				}
			}
			// save dominated from outside the cycle
			for(ECDG.Edge dominated : ecdg.getDominatedList(edge)) 
			{
				if (!edgeListInDetectedCycle.contains(dominated))
				{
					dominatedListFromOutside.add(dominated);
				}
			}

			// The old edges are removed only after their outside relations have been saved.
			ecdg.removeEdge(edge);
		}
		// add merged edge 
		ECDG.Edge mergedEdge = ecdg.addEquivalenceClass(equivalentColumns, equivalentInputColumns, vdg);

		// add from outside dominating
		for(ECDG.Edge newDominating : dominatingClassesFromOutside)
		{
			ecdg.addDominanceRelationship(mergedEdge,newDominating); 
		}
		// add from outside dominated
		for( ECDG.Edge newParent : dominatedListFromOutside)
		{
			ecdg.addDominanceRelationship(newParent,mergedEdge);
		}

		// The work list is rebuilt from the whole graph, so classes already processed are checked
		// again against the merged graph.
		list.clear();
		list.addAll(ecdg.getAllEquivalenceClasses()); 
	} 

	public void resolveCycles () {

		List<ECDG.Edge> list = new ArrayList<ECDG.Edge>();
		
		list.clear();
		list.addAll(ecdg.getAllEquivalenceClasses());
		
		//while List is not empty
		while (list.size() > 0) 
		{
		  ECDG.Edge edge = list.get(0);
		  list.remove(0);
		  
		  if (!edge.isVisited() && !edge.getDominatingEquivalenceClasses().isEmpty()) {
		  Path currentPath = new Path(edge);
		  // The starting edge is added here because the Path(edge) constructor does not store it.
		  currentPath.add(edge);
		  findCycles(edge, currentPath, list);
		  }
		}
	}

	/********************************************
	 * Class Path
	 * Description: Internally linked discreet records for storage of the path of dominance relations
	 */
	private class Path
	{
		LinkedList<ECDG.Edge> edgeList = new LinkedList<ECDG.Edge>();

		public Path(ECDG.Edge edge){
		}
		public Path(List<ECDG.Edge> subList)
		{
			edgeList.addAll(subList);
		}
		//find Subpath
		public Path getCyclePath(ECDG.Edge dominatingEdge)
		{
			// With two edges or fewer the whole path is treated as the cycle.
			if (edgeList.size() > 2)
			{
				int indexStartCycle = edgeList.indexOf(dominatingEdge);
				// indexOf of the last element returns its first occurrence; this holds because the
				// path never contains duplicates, as isCycle is checked before add.
				int indexEndCycle = edgeList.indexOf(edgeList.getLast());
				return(new Path(edgeList.subList(indexStartCycle, indexEndCycle+1)));
			}
			return(new Path(edgeList));
		}
		public boolean isCycle(ECDG.Edge dominatingEdge)
		{
			if (edgeList.contains(dominatingEdge))
			{ 
				return (true);
			}
			return (false);
		}

		// add a member the the list
		public void add(ECDG.Edge edge) {
			edgeList.add(edge);
		}
		
		public List<ECDG.Edge> getEdgeList(){
			return(edgeList);
		}
	}
	
	private class Cycle
	{
		private Path path;
		
		public Path getPath() {
			return this.path;
		}
		
		public Cycle (Path path) {
			this.path = path;
		}
		
	}

}
