/*
 * Estimates row counts, per-column distinct-value counts and pairwise fanouts for each kind of CQG
 * node, working bottom up from the statistics annotations its sub-nodes already carry; -1 or a
 * null cardinality marks an unknown value. Most plan operators copy, sum or cap their children's
 * figures. An AQG node is worked out on its VDG: each leaf's statistics are wrapped in an object
 * mark ("color") on that leaf's variable nodes. Evaluators, single-variable filters,
 * block-expression cross products, equality joins and left outer joins then rewrite and merge
 * those shared colors in a fixed order. If a step lacks a needed figure, the AQG result keeps only
 * the node's own annotation.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.statistics;

import com.torvevia.datafederator.server.engine.common.Interval;
import com.torvevia.datafederator.server.engine.common.Intervals;
import com.torvevia.datafederator.server.engine.optimizer.AccessNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.CacheReferenceNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.GroupByAggregateNode;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanAggregatVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanCacheReferenceVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanSetVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.StarSemiJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.Term;
import com.torvevia.datafederator.server.engine.optimizer.UnionNode;
import com.torvevia.datafederator.server.engine.optimizer.annotations.BottomUpAnnotationComputer;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.Domain;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.annotations.domain.DomainComputerForAQG;
import com.torvevia.datafederator.server.engine.optimizer.annotations.outputVars.OutputVarAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceClass;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMark;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGObjectMarkImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.CQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.sap.tracelog.TraceLog;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class that computes various statistical information of a CQG Node
 * 
 */
public class StatisticsComputer implements
		BottomUpAnnotationComputer<StatisticsAnnotation> {
	/**
	 * Collects the statistics annotation of every sub-node into a map keyed by sub-node, then runs
	 * the full AQG computation with no extra variables to add.
	 */
	@Override
	public StatisticsAnnotation computeAQG(AQGCQGNodeImpl node) throws LeSelectException {
		Map<CQGNode, StatisticsAnnotation> leafAnnots = new TreeMap<CQGNode, StatisticsAnnotation>();
		for (CQGNode leaf : node.getSubNodes()) {
			StatisticsAnnotation leafAnnotation = (StatisticsAnnotation) leaf.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
			leafAnnots.put(leaf, leafAnnotation);
		}
		return computeAQG(node, leafAnnots, new ArrayList<PlanVariable>());
	}

	/**
	 *  Computes unique values and fanout for variables in the current AQG node
	 *  Algorithm:
	 *  	For each Block Expression:
	 *  		1) Merge all leaves colored with each BE
	 *  		2) Resolve Single variable filters/evaluators and select filters/evaluators
	 *  
	 *  	Resolve LOJ colored with respective BE and also 
	 *  	previous BE colored with preserved/nullable side 
	 */
	public StatisticsAnnotation computeAQG(AQGCQGNodeImpl node,
			Map<CQGNode, StatisticsAnnotation> leafAnnots, List<PlanVariable> statsNeededVars)
			throws LeSelectException {
		boolean availableStatistics = false;
		
		// The copy of the node's existing annotation is what each early exit below returns, so a
		// failed estimate leaves the node's prior figures untouched.
		StatisticsAnnotation nodeAnnotation = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		StatisticsAnnotation outputAnnotation = new StatisticsAnnotation(nodeAnnotation);
		
		// add missing variables to output annotation
		for (PlanVariable var: statsNeededVars) {
			if (!outputAnnotation.contains(var))
				outputAnnotation.addEmptyColumnInfo(var);
		}
		
		AQG aqg = node.getAQG();
		VDG vdg = aqg.getVDG();

		List<BlockExpression> bes = aqg.getBlockExpressionsAsList();
		List<EVDGNode> evals = vdg.getEvalAsList();
		List<FVDGNode> allFilters = vdg.getFiltersAsList();
		// Left outer joins are gathered in block-expression order, because each one later merges
		// its two sides and following joins must see the merged figures.
		List<BlockExtension> lojs = getOrderedBlockExtensions(aqg);

		// Marks left from an earlier run would otherwise be read by getColor as current colors.
		vdg.removeAllMarks();

		// Each leaf gets its own working annotation, keyed on VDG nodes instead of plan variables,
		// so the steps below can change it without touching the sub-node's annotation.
		TreeMap<CQGNode, BEStatisticsAnnotation> leafAnnotations = new TreeMap<CQGNode, BEStatisticsAnnotation>();
		for (BlockExpression be : bes) {
			for (CQGNode leaf : be.getLeaves()) {

				List<VVDGNode> vNodes = vdg.getVDGLeavesAsList(leaf);
				StatisticsAnnotation leafAnnotation = leafAnnots.get(leaf); 
				
				BEStatisticsAnnotation dupLeafAnnot = new BEStatisticsAnnotation();
				leafAnnotations.put(leaf, dupLeafAnnot);
				
				// A leaf with no known cardinality keeps a null one here; mergeBELeaves then
				// reports the block expression as having no statistics.
				if (leafAnnotation.getCardinality() != null)
					dupLeafAnnot.setCardinality(BigInteger.valueOf(leafAnnotation.getCardinality().longValue()));
				        
				// One column per VDG variable of the leaf, seeded with the distinct-value count
				// the leaf reported for the matching plan variable.
				for (VVDGNode vNode : vNodes) {
					ColumnInfo<VDGNode> ci = new ColumnInfo<VDGNode>(vNode, leafAnnotation.getNbOfDistinctValues(vNode.getPlanVariable()));
						
					dupLeafAnnot.addColumnInfo(ci);
				}
				// A leaf fanout is carried over only when both of its variables belong to this
				// leaf's VDG nodes; others are dropped.
				for (FanoutInfo<PlanVariable> fi : leafAnnotation.getFanoutsInfo()) {
					VariableVDGNode firstVar = vdg.getVariable(fi.getFirstColumn().getVariable());
					VariableVDGNode secondVar = vdg.getVariable(fi.getSecondColumn().getVariable());
					if (vNodes.contains(firstVar) && vNodes.contains(secondVar)) {
						FanoutInfo<VDGNode> dupFI = new FanoutInfo<VDGNode>(dupLeafAnnot.getColumnInfo(firstVar),
								dupLeafAnnot.getColumnInfo(secondVar));
						dupFI.setFanout(fi.getFanout());
						dupLeafAnnot.addFanoutInfo(dupFI);
					}
				}
				// A single mark object is attached to every variable node of the leaf, so any
				// later update through one node's color is seen from all of them.
				VDGObjectMarkImpl<BEStatisticsAnnotation> gColor = new VDGObjectMarkImpl<BEStatisticsAnnotation>(dupLeafAnnot);
				
				for (Iterator<VVDGNode> vNodeIterator = vNodes.iterator(); vNodeIterator.hasNext();) {
					VariableVDGNode vNode = vNodeIterator.next();
					vNode.attachMark(gColor);
				}
			}
		}
		// evals
		while (!evals.isEmpty() && applyEvals(evals))
			;

		// Evaluators have by now been colored pass after pass until a pass colors none or none
		// remain; the equivalence classes and domains built here drive the single-variable filter
		// step.
		EquivalenceManager<VariableVDGNode> eqManager = vdg.buildEquivalenceManager();
		DomainAnnotation<VariableVDGNode> domainAnnotation = DomainComputerForAQG.computeIntermediateAnnotationForAQG(node);
		
		// Single-variable filters run on the per-leaf colors, before leaves are merged, so their
		// reductions are applied to each leaf's own cardinality.
		availableStatistics = applySingleVariableFilters(eqManager, allFilters,
				domainAnnotation);
		if (!availableStatistics)
			return outputAnnotation;
		
		// Merge BE Leaves
		availableStatistics = mergeBELeaves(bes, leafAnnotations, vdg);
		if (!availableStatistics)
			return outputAnnotation;
		
		// Equality joins run after the merge, when the variables of one block expression share one
		// color and one cross-product cardinality.
		availableStatistics = applyEquiFilters(allFilters, vdg);
		if (!availableStatistics)
			return outputAnnotation;
		
		// Copies the merged colors into each block expression's own annotation, which computeLOJ
		// then reads and re-attaches.
		initializeBEStatAnnotation(bes, vdg);

		// Left outer joins run last because they read the block-expression annotations set just
		// above.
		availableStatistics = computeLOJ(lojs, aqg, vdg);
		if (!availableStatistics)
			return outputAnnotation;
		
		// The root block's annotation holds the final figures; they are mapped back from VDG nodes
		// to the plan variables of the output annotation.
		BlockExpression rootBE = aqg.getRootBlock();
		BEStatisticsAnnotation rootBEAnnot = (BEStatisticsAnnotation) rootBE.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		for (ColumnInfo<PlanVariable> colInfo : outputAnnotation.getColumnsInfo()) {
			colInfo.setNbDistinctValues(rootBEAnnot.getNbOfDistinctValues(vdg
					.getVariable(colInfo.getVariable())));
		}
		for (FanoutInfo<PlanVariable> fanInfo : outputAnnotation.getFanoutsInfo()) {
			VDGNode firstVar = vdg.getVariable(fanInfo.getFirstColumn()
					.getVariable());
			VDGNode secondVar = vdg.getVariable(fanInfo.getSecondColumn()
					.getVariable());

			fanInfo.setFanout(rootBEAnnot.getFanout(firstVar, secondVar));
		}
		
		// A null root cardinality leaves the output cardinality as copied from the node.
		if (rootBEAnnot.getCardinality() != null)
			outputAnnotation.setCardinality(rootBEAnnot.getCardinality().longValue());

		return outputAnnotation;

	}


	/**
	 * For each block expression, the color of the first colored VDG leaf supplies the cardinality;
	 * with no colored leaf the annotation is left as it was.
	 */
	private void initializeBEStatAnnotation(List<BlockExpression> bes, VDG vdg) {
		for (BlockExpression be : bes) {
			BEStatisticsAnnotation beAnnot = (BEStatisticsAnnotation) be
					.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
			VVDGNode[] nodes = vdg.getVDGLeaves(be);
			BEStatisticsAnnotation color = null;			
			for (VVDGNode node : nodes) {
				color = getColor(node);
				if (color != null)
					break;
			}
			
			if (color != null) {
	            beAnnot.setCardinality(color.getCardinality());
				
				// Each column reads its count from its own variable's color, which may differ from
				// the leaf color found above, and a column with no color keeps its value.
				for (ColumnInfo<VDGNode> colInfo : beAnnot.getColumnsInfo()) {
					// type 3 marks an evaluator node; a constant one has a single value
					if ((colInfo.getVariable().getType() == VDGNodeTypes.E)
							&& (((EVDGNode) colInfo.getVariable())
									.isConstant())) {
						// A constant evaluator yields one value for every row.
						colInfo.setNbDistinctValues(1L);
						continue;
					}
					
					color = getColor(colInfo.getVariable());
					if (color != null) {
						long distValues = color
								.getNbOfDistinctValues(colInfo.getVariable());
						
						colInfo.setNbDistinctValues(distValues);
					}
				}
				// The fanout is read from the color of the first column's variable.
				for (FanoutInfo<VDGNode> fanInfo : beAnnot.getFanoutsInfo()) {
					color = getColor(fanInfo.getFirstColumn().getVariable());
					if (color != null) {
						double fanout = color.getFanout(fanInfo
								.getFirstColumn().getVariable(), fanInfo
								.getSecondColumn().getVariable());
						fanInfo.setFanout(fanout);
					}
				}
			}
		}
	}

	/**
	 * Returns false as soon as a block expression has a leaf with an unknown cardinality;
	 * otherwise every block expression ends with one shared color.
	 */
	private boolean mergeBELeaves(List<BlockExpression> bes, TreeMap<CQGNode, BEStatisticsAnnotation> leafAnnotations, VDG vdg) {
		boolean unavailableStats = false;
		for (BlockExpression be : bes) {
			// Cardinality is the cross product of the leaves, e.g. leaves of 10 and 20 rows give
			// 200; a null result stays null when the block has no leaves.
			BigInteger beCardinality = null;
			
			for (CQGNode leaf : be.getLeaves()) {
				BEStatisticsAnnotation leafAnnot = leafAnnotations.get(leaf); 				
	            BigInteger leafCard = leafAnnot.getCardinality();
				if (leafCard == null) {
					unavailableStats = true;
					break;					
				}
				// Cardinalities are compared by reference, so only the BigInteger.ZERO constant
				// itself counts as empty; a zero leaf sets the product to zero rather than being
				// multiplied in.
				if (leafCard == BigInteger.ZERO) {							
					beCardinality = BigInteger.ZERO;
				} else if (beCardinality != null)
	                beCardinality = beCardinality.multiply(leafCard);
				else
					beCardinality = leafCard;				
			}
			
			// The inner break only leaves the leaf loop, so the failure is reported here.
			if (unavailableStats)
				return false;				

			// The merged color gathers every column and fanout of the block's leaves, and adds
			// each fanout's reverse too, so later lookups work in either direction.
			BEStatisticsAnnotation beColor = new BEStatisticsAnnotation();												
			beColor.setCardinality(beCardinality);
						
			for (CQGNode leaf : be.getLeaves()) {				
				BEStatisticsAnnotation leafAnnot = leafAnnotations.get(leaf); 

				for (ColumnInfo<VDGNode> ci : leafAnnot.getColumnsInfo())
					// at this point nbDistValues can be -1, but that does not matter.
					beColor.addColumnInfo(ci);
				
				for (FanoutInfo<VDGNode> fi : leafAnnot.getFanoutsInfo()) {
					beColor.addFanoutInfo(fi);
					beColor.addReverseFanout(fi);
				}
			}
			// The block's variable leaves and its evaluators all get the same new mark, replacing
			// their per-leaf colors.
			VDGMark newColor = new VDGObjectMarkImpl<BEStatisticsAnnotation>(
					beColor);
			VVDGNode[] nodes = vdg.getVDGLeaves(be);
			List<EVDGNode> eNodes = vdg.getEvalsAsList(be);
			for (VVDGNode node : nodes)
				node.attachMark(newColor);
			for (EVDGNode node : eNodes)
				node.attachMark(newColor);
		}
		return true;
	}

	/**
	 * Each block extension combines its preserved and nullable block expressions into one
	 * annotation; any unknown figure makes the whole step return false.
	 */
	private boolean computeLOJ(List<BlockExtension> lojs, AQG aqg, VDG vdg) throws LeSelectException {
        List<BlockExtension> coloredLOJs = new ArrayList<BlockExtension>();
        boolean unavailableStatistics = false;
        
		// And now LOF! (with eval colored)
		for (BlockExtension blockExtension : lojs) {
			LOFVDGNode[] lofs = vdg.getLof(blockExtension);
			BlockExpression rightBE = aqg.getNullableBlock(blockExtension);
			BlockExpression oneOfLeftBE = AQGUtil.getPreservedBE(blockExtension);
			BEStatisticsAnnotation leftSideAnnot = (BEStatisticsAnnotation) oneOfLeftBE.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
			BEStatisticsAnnotation rightBEAnnot = (BEStatisticsAnnotation) rightBE.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
			// Every processed extension is recorded so it can be removed from the caller's list at
			// the end.
			coloredLOJs.add(blockExtension);
			
            BigInteger leftCard = leftSideAnnot.getCardinality(); 
			BigInteger rightCard = rightBEAnnot.getCardinality();			
			BigInteger beCard = BigInteger.valueOf(-1);
			
			// Start from the cross product, e.g. 100 preserved and 50 nullable rows give 5000; an
			// empty preserved side gives zero and an empty nullable side keeps the preserved
			// count, since no nullable rows join.
			if (leftSideAnnot.isCardinalityAvailable() && rightBEAnnot.isCardinalityAvailable()) {
			    if (leftCard == BigInteger.ZERO)
			    	beCard = BigInteger.ZERO;
			    else if (rightCard == BigInteger.ZERO)
			    	beCard = leftCard;
			    else
			    	beCard = leftCard.multiply(rightCard);
			} else
				unavailableStatistics = true;
			
			if (unavailableStatistics)
				return false;						
            
		    // Only left outer filters that equate one variable on each side narrow the product;
		    // other filter kinds leave the cross product as it is.
		    for (LOFVDGNode lof : lofs) {
		    	if (lof.isSimpleVariableEqualityOnBothSides()) {
		            beCard = applyLOF(vdg, lof, beCard);
		            
					if (beCard == null) {
						unavailableStatistics = true;
						break;
					} else {
						// After applyLOF, the preserved variable's color holds the updated counts,
						// which are copied into the preserved block's columns that it also lists.
						BEStatisticsAnnotation color1 = getColor(vdg.getOnePreserved(lof));						
						for (ColumnInfo<VDGNode> colInfo : leftSideAnnot.getColumnsInfo()) {
							VDGNode var = colInfo.getVariable();
							if (color1.contains(var))
								colInfo.setNbDistinctValues(color1.getNbOfDistinctValues(var));
						}
					}
		    	}
		    }
		    
			if (unavailableStatistics)
				return false;						

	        // An outer join keeps every preserved row, so the result is never below the preserved
	        // cardinality; e.g. an estimate of 300 against 100 preserved rows stays 300.
	        leftSideAnnot.setCardinality(beCard.max(leftCard));
			// Each block expression whose annotation equals the nullable side's now carries the
			// preserved side's annotation, so a later extension that reaches one of those blocks
			// reads the merged result.
			for (BlockExpression be : aqg.getBlockExpressionsAsList()) {
				BEStatisticsAnnotation beAnnot = (BEStatisticsAnnotation) be.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
	            if (beAnnot.equals(rightBEAnnot))
	            	be.attachAnnotation(leftSideAnnot);
			}			
		}
			
		// The list passed in is emptied of the extensions handled here.
		if (!coloredLOJs.isEmpty())
			lojs.removeAll(coloredLOJs);				
		return !unavailableStatistics;
	}

	/**
	 * resolve eval marks
	 * 
	 * @param evals
	 * @return true if at least one evaluator was colored
	 */
	private boolean applyEvals(List<EVDGNode> evals) {
		// An evaluator is colored only when all its inputs share one color; the caller repeats
		// this until a pass colors nothing, which lets an evaluator that depends on another wait
		// for it.
		List<EVDGNode> coloredEvals = new ArrayList<EVDGNode>();
		for (EVDGNode eval : evals) {
			BEStatisticsAnnotation color = canExtendByEval(eval);
			if (color == null)
				continue;

			// The number of incoming links decides the estimate: no inputs, one input, or several.
			int nbArguments = eval.getIncomingLinks().length;
			// With no inputs the evaluator is constant: one distinct value, a fanout to any column
			// equal to that column's count, and a fanout of 1 from any column to it.
			if (nbArguments == 0) {
				setColor(eval, color);
				coloredEvals.add(eval);
				color.setNbOfDistinctValues(eval, 1L);	                				
				for (FanoutInfo<VDGNode> fi : color.getFanoutsInfo()) {
					if (fi.getFirstColumn().getVariable().equals(eval)) {
						fi.setFanout(color.getNbOfDistinctValues(fi
								.getSecondColumn().getVariable()));
					}
					if (fi.getSecondColumn().getVariable().equals(eval)) {
						fi.setFanout(1.0);
					}
				}							
			} else if (nbArguments == 1) {
				// With one input the evaluator inherits that input's distinct count and fanouts.
				setColor(eval, color);
				coloredEvals.add(eval);
				VDGNode vNode = eval.getIncomingLinks()[0].getSource();
				long nbDistinctValues = color.getNbOfDistinctValues(vNode);
				color.setNbOfDistinctValues(eval, nbDistinctValues);
				
				
				// New fanouts are collected first and added after the loop, so the color's fanout
				// collection is not changed while it is being iterated.
				List<FanoutInfo<VDGNode>> fanoutsToAdd =  new ArrayList<FanoutInfo<VDGNode>>();
				for (FanoutInfo<VDGNode> fi : color.getFanoutsInfo()) {
					if (fi.getFirstColumn().getVariable().equals(vNode)) {
						FanoutInfo<VDGNode> newFI = new FanoutInfo<VDGNode>(
								new ColumnInfo<VDGNode>(eval), fi
										.getSecondColumn());
						newFI.setFanout(fi.getFanout());
						fanoutsToAdd.add(newFI);
					}
					if (fi.getSecondColumn().getVariable().equals(vNode)) {
						FanoutInfo<VDGNode> newFI = new FanoutInfo<VDGNode>(fi
								.getFirstColumn(), new ColumnInfo<VDGNode>(eval));
						newFI.setFanout(fi.getFanout());
						fanoutsToAdd.add(newFI);
					}
				}
				for (FanoutInfo<VDGNode> fi : fanoutsToAdd)
					color.addFanoutInfo(fi);
			} else
				if (color.getCardinality() != null) {
					// With several inputs the count is the product of the input counts, capped by
					// the cardinality; e.g. inputs of 10 and 20 distinct values give 150 under a
					// cardinality of 150 and 200 under 1000.
					setColor(eval, color);
					coloredEvals.add(eval);
					long multDvi = 1;
					for (VDGLink link : eval.getIncomingLinks()) {
						multDvi *= color.getNbOfDistinctValues(link.getSource());
					}
					long nbDistinctValues = color.getCardinality().longValue();
					// A negative product is ignored, leaving the cardinality as the count.
					if ((multDvi >= 0) && (multDvi < nbDistinctValues))
						nbDistinctValues = multDvi;
					color.setNbOfDistinctValues(eval, nbDistinctValues);
				}
			}
		// Colored evaluators leave the list, so the caller's loop ends once the list is empty or a
		// pass colors nothing.
		if (!coloredEvals.isEmpty()) {
			evals.removeAll(coloredEvals);
			return true;
		}
		return false;
	}

	/**
	 * Returns the color an evaluator can take, or null if it cannot be colored yet.
	 */
	private static BEStatisticsAnnotation canExtendByEval(EVDGNode eNode) {
		BEStatisticsAnnotation color = null;
		VDGLink[] links = eNode.getIncomingLinks();
		// A constant evaluator takes the color of the first colored variable leaf of its block
		// expression.
		if (links.length == 0) {
			BlockExpression be = eNode.getBlockExpression();
			VVDGNode[] vNodes = be.getAQG().getVDG().getVDGLeaves(be);
			for (VVDGNode vNode : vNodes) {
				color = getColor(vNode);
				if (color != null)
					return color;
			}
		} else {
			// Otherwise every input must already be colored, all with a color equal to the first
			// input's; any missing or differing color returns null.
			color = getColor(links[0].getSource());
			if (color == null)
				return null;
			for (int i = 1; i < links.length; i++) {
				BEStatisticsAnnotation aColor = getColor(links[i].getSource());

				if ((aColor == null) || (!color.equals(aColor)))
					return null;
			}
		}
		return color;
	}

	/**
	 * Returns the statistics object wrapped by a node's OBJECT mark, or null when the node has
	 * none.
	 */
	private static BEStatisticsAnnotation getColor(VDGNode node) {
		VDGObjectMarkImpl<BEStatisticsAnnotation> color = (VDGObjectMarkImpl<BEStatisticsAnnotation>) 
				node.getMark(VDGMarkType.OBJECT);
		
		if (color != null)
			return color.getObject();
		return null;
	}

	/**
	 * A fresh mark wraps the given annotation, so the node shares that object with every other
	 * node carrying it.
	 */
	protected static void setColor(VDGNode node, BEStatisticsAnnotation color) {
		VDGMark mark = new VDGObjectMarkImpl<BEStatisticsAnnotation>(color);
		node.attachMark(mark);
	}

	/**
	 * Resolve single variable filters
	 * 
	 * @param  [in] eqManager
	 * @param  [in out] allFilters Set of filters
	 * @param  [in] domainAnnotation Domain annotation instance
	 * @return true if successfully applied filters, otherwise false
	 * @throws LeSelectException
	 */
	private boolean applySingleVariableFilters(EquivalenceManager<VariableVDGNode> eqManager,
			List<FVDGNode> allFilters, DomainAnnotation<VariableVDGNode> domainAnnotation)
			throws LeSelectException {
		// Filters are taken one source variable at a time: the first usable filter on a variable
		// narrows its color to the number of values the variable's domain allows, and every
		// single-input filter on that variable is then treated as handled.
		List<FVDGNode> coloredFilters = new ArrayList<FVDGNode>();
		boolean unavailableStatistics = false;

		for (FVDGNode filter : allFilters) {
			// A filter already handled through an earlier filter on the same variable is skipped.
			if (coloredFilters.contains(filter))
				continue;
			VDGLink[] links = filter.getIncomingLinks();
			// Only filters with at most one input are handled here; multi-input filters stay for
			// applyEquiFilters.
			if (links.length > 1)
				continue;
			BEStatisticsAnnotation color = canExtendByFilter(filter);
			if (color == null)
				continue;
			setColor(filter, color);
			// All single-input filters on the same source are marked handled, because the domain
			// of that variable already reflects every one of them; they leave the list even if the
			// domain below yields no count.
			for (FVDGNode sameVarFilter : allFilters) {
				VDGLink olinks[] = sameVarFilter.getIncomingLinks();
				if ((olinks.length == 1)
						&& olinks[0].getSource().equals(links[0].getSource()))
					coloredFilters.add(sameVarFilter);
			}
			
			// The domain is looked up through the representant of the variable's equivalence
			// class.
			EquivalenceClass<VariableVDGNode> eqClass = eqManager.getEquivalenceClass((VariableVDGNode) links[0].getSource());

			Domain<VariableVDGNode> domain = domainAnnotation.getDomain(eqClass.getRepresentant());
			if (domain == null) {
				if (TraceLog.S.wouldTrace())
					TraceLog.S("Domain of variable" + links[0].getSource()
							+ " is not available. Skip.");
				continue;
			}
				
			Intervals intervals = domain.getIntervals();
			if (intervals == null)
				continue;
			
			long noOfTerms = intervals.getNumberOfValues();
			
			// An unknown or unbounded number of domain values gives no reduction, so the filter is
			// skipped.
			if ((noOfTerms == Interval.UNKNOWN) || (noOfTerms == Interval.INFINITY))
				continue;
			
			VDGNode vNode = filter.getIncomingLinks()[0].getSource();
			long nbDistinctValues = color.getNbOfDistinctValues(vNode);			
			
			// The filter cannot leave more values than the column already has.
			noOfTerms = Math.min(nbDistinctValues, noOfTerms);
			
			BigInteger card = color.getCardinality();
			
			long finalDistValues = noOfTerms;
			// An unknown count or cardinality stops the whole step with no filters removed.
			if ((nbDistinctValues == -1) || (!color.isCardinalityAvailable())) {
				unavailableStatistics = true;
				break;
			} else if ((nbDistinctValues == 0) || (card == BigInteger.ZERO)) {
				card = BigInteger.ZERO;
				finalDistValues = 0;
			} else {
                // Rows shrink in proportion to the values kept, dividing first; e.g. 1000 rows, 50
                // values, 5 allowed give 1000/50*5 = 100, while 300 values give 1000/300 = 3,
                // times 5 = 15.
                card = card.divide(BigInteger.valueOf(nbDistinctValues)).multiply(BigInteger.valueOf(noOfTerms));
			}
			
			// Every other column with a known count is capped by the new cardinality, its own
			// count, and its fanout from the filtered variable times the values kept.
			for (ColumnInfo<VDGNode> colInfo : color.getColumnsInfo()) {
				VDGNode node = colInfo.getVariable();
				long initDistVal = colInfo.getNbDistinctValues();
				if (initDistVal == -1)
					continue;				
				
				// A missing fanout is estimated from the counts and the cardinality before the
				// filter.
				double initialFanout = color.getFanout(vNode, node);
				if (initialFanout == -1)
					initialFanout = StatisticsUtility.getEstimatedFanout(nbDistinctValues, initDistVal, color.getCardinality());
				// The cast truncates the fanout before the multiply, so a fanout of 2.5 with 5
				// values kept gives 10.
				colInfo.setNbDistinctValues(Math.min(card.longValue(),
						Math.min(initDistVal, (long) initialFanout
								* noOfTerms)));
			}
			
			// The filtered variable's count is set after the column loop, overwriting whatever
			// that loop computed for it.
			color.setCardinality(card);
			color.setNbOfDistinctValues(vNode, finalDistValues);
			// A fanout into the filtered variable cannot exceed the number of values it now holds.
			for (FanoutInfo<VDGNode> fanInfo : color.getFanoutsInfo()) {
				if (fanInfo.getSecondColumn().getVariable().equals(vNode))
					fanInfo.setFanout(Math.min(fanInfo.getFanout(), 
							noOfTerms));
			}
		}

		if (unavailableStatistics)
			return false;
		
		if (!coloredFilters.isEmpty())
			allFilters.removeAll(coloredFilters);
		return true;
	}
	

	/**
	 * Returns the color shared by all of a filter's inputs, or null when the filter cannot be
	 * estimated.
	 */
	private static BEStatisticsAnnotation canExtendByFilter(FVDGNode fNode) {
		// A filter with a native expression is not estimated.
		if (fNode.getDisjunction().containsNativeExpression())
			 return null;
		
		VDGLink[] links = fNode.getIncomingLinks();
		BEStatisticsAnnotation color = null;
		
		// The color of the first input is taken as the reference; an uncolored first input ends
		// the check at once.
		for (VDGLink link : fNode.getIncomingLinks()) {
			color = getColor(link.getSource());
			if (color == null) 
				return null;
			break;
		}			
		
		// Each input, the first included, must carry a color equal to the reference.
		for (VDGLink link : links) {
			BEStatisticsAnnotation inputColor = getColor(link.getSource());
			if (inputColor == null) 
				return null;
			if (!color.equals(inputColor)) 
				return null;			
		}

		return color;
	}

	/**
	 * apply all simple variable equality filters this function colors the other
	 * leaves with min dvi and min nb dvi of this equivalent class
	 * 
	 * @param filters
	 */
	private boolean applyEquiFilters(List<FVDGNode> filters, VDG vdg) {
		// Every filter still in the list is copied here, so a successful run removes all remaining
		// filters from the caller's list, not only equalities.
		List<FVDGNode> coloredFilters = new ArrayList<FVDGNode>();
        coloredFilters.addAll(filters);
		
        boolean unavailableStatistics = false;
        // maxDistValues accumulates the product of the counts in one equivalence class and
        // minDistValues their minimum; both are reset per class.
        long maxDistValues = 1;
        long minDistValues = Long.MAX_VALUE;
        
        EquivalenceManager<VariableVDGNode> equivManager = vdg.buildEquivalenceManager();
        Set<EquivalenceClass<VariableVDGNode>> eqClasses = equivManager.getEquivalentClasses();
        
        BEStatisticsAnnotation color = null;   
        
        for (EquivalenceClass<VariableVDGNode> eqClass : eqClasses) {
        	
        	maxDistValues = 1;
        	minDistValues = Long.MAX_VALUE;
        	
        	List<VariableVDGNode> joinVars = eqClass.getElements();
        	// All reads and writes for an equivalence class go through the color of its first
        	// element.
        	VariableVDGNode someVDGNode = joinVars.get(0);
        	color = getColor(someVDGNode);
        	BigInteger beCardinality = color.getCardinality();
        	
            // An unknown count stops the step; a zero count makes the result empty.
            for (VariableVDGNode vNode : joinVars) {
				long distVal = color.getNbOfDistinctValues(vNode);	            	
					if (distVal == -1) {
						unavailableStatistics = true;
						break;					
					} else if (distVal == 0) {
						beCardinality = BigInteger.ZERO;
						break;
					}
				
				maxDistValues *= distVal;
				minDistValues = Math.min(minDistValues, distVal);
			}              

            // The cross product is scaled by the smallest count over the product of all counts,
            // e.g. 10000 rows with counts 20 and 50 give 10000*20/1000 = 200.
            if (beCardinality != null)
                if (maxDistValues > 0) {
					beCardinality = beCardinality.multiply(BigInteger
							.valueOf(minDistValues)).divide(
							BigInteger.valueOf(maxDistValues));
                }					                
            
            // The estimate is raised to at least one row, even when a zero count set it to zero,
            // and the joined count cannot exceed it.
            beCardinality = beCardinality.max(BigInteger.ONE);
            minDistValues = beCardinality.min(BigInteger.valueOf(minDistValues)).longValue();
            
            // Each column with a known count is re-estimated from its smallest positive fanout out
            // of any join variable, or from an estimate when none is known.
            for (ColumnInfo<VDGNode> colInfo : color.getColumnsInfo()) {
                VDGNode currVar = colInfo.getVariable();
                double minFanout = Long.MAX_VALUE;                
                long initialDistValue = colInfo.getNbDistinctValues();
                if (initialDistValue != -1) {
                    for (VariableVDGNode vNode : joinVars) {
						double initialFanout = color.getFanout(vNode, currVar);
						if (initialFanout > 0)
							minFanout = Math.min(minFanout, initialFanout);
					}
					if (minFanout == Long.MAX_VALUE)
						minFanout = StatisticsUtility.getEstimatedFanout(
								minDistValues, initialDistValue,
								beCardinality);
					long estimatedDistinctValue = StatisticsUtility.getEstimatedDistinctValue(minFanout, minDistValues, initialDistValue);
					colInfo.setNbDistinctValues(beCardinality.min(BigInteger.valueOf(estimatedDistinctValue)).longValue());					
                }
			}            
            
            // After the join, every variable in the class has the same number of distinct values.
            for (VariableVDGNode vNode: joinVars) {
            	color.setNbOfDistinctValues(vNode, minDistValues);
            }     
            
            // Fanouts into or out of one join variable are copied to every member of the class,
            // keeping the smaller value where one exists; new ones wait until after the loop so
            // the collection is not changed while iterated.
            List<FanoutInfo<VDGNode>> fiToAdd = new ArrayList<FanoutInfo<VDGNode>>(); 
            for (FanoutInfo<VDGNode> fi : color.getFanoutsInfo()) {
				VDGNode firstVar = fi.getFirstColumn().getVariable();
				VDGNode secondVar = fi.getSecondColumn().getVariable();				
				// Two variables in the same class map one to one.
				if (joinVars.contains(firstVar) && joinVars.contains(secondVar))
					fi.setFanout(1);
				else if (joinVars.contains(firstVar)) {					
					for (VariableVDGNode vNode: joinVars) {
						FanoutInfo<VDGNode> newFi = new FanoutInfo<VDGNode>(new ColumnInfo<VDGNode>(vNode), new ColumnInfo<VDGNode>(secondVar));
						if (color.getFanoutsInfo().contains(newFi))
							color.setFanout(vNode, secondVar, Math.min(fi.getFanout(), newFi.getFanout()));
						else {
							newFi.setFanout(fi.getFanout());
							fiToAdd.add(newFi);
						}
					}
				} else if (joinVars.contains(secondVar)) {					
					for (VariableVDGNode vNode: joinVars) { 
						FanoutInfo<VDGNode> newFi = new FanoutInfo<VDGNode>(new ColumnInfo<VDGNode>(firstVar), new ColumnInfo<VDGNode>(vNode));
						if (color.getFanoutsInfo().contains(newFi))
							color.setFanout(firstVar, vNode, Math.min(fi.getFanout(), newFi.getFanout()));
						else {
							newFi.setFanout(fi.getFanout());
							fiToAdd.add(newFi);
						}
					}
				}
			}
            
            for (FanoutInfo<VDGNode> fi: fiToAdd)
            	color.addFanoutInfo(fi); 
            
            if (unavailableStatistics)
				break;
                        
            // The new cardinality is stored only when the class finished without an unknown count.
            color.setCardinality(beCardinality); 		
        }   
        
        if (unavailableStatistics)
        	return false;
		
		if (!coloredFilters.isEmpty())
			filters.removeAll(coloredFilters);
		
		return true;
	}

	/**
	 * Apply a simple variable equality LOF: estimates the resulting cardinality
	 * and distinct values from the preserved and nullable sides, then recolors
	 * the nullable side with the preserved side's annotation.
	 *
	 * @return the new cardinality, or null if distinct values are unavailable
     */
	private BigInteger applyLOF(VDG vdg, LOFVDGNode lof, BigInteger beCardinality) {
		// The preserved and nullable variables of the filter each read their own color, which may
		// still be two separate annotations.
		VDGNode leftVar = vdg.getOnePreserved(lof);
		VDGNode rightVar = vdg.getOneNullable(lof);

		long leftVarnbDistValues = getColor(leftVar).getNbOfDistinctValues(
				leftVar);
		long rightVarnbDistValues = getColor(rightVar).getNbOfDistinctValues(
				rightVar);
		
		BEStatisticsAnnotation leftColor = getColor(leftVar);
		BEStatisticsAnnotation rightColor = getColor(rightVar);
		
		VDGLink[] inComingLinks = lof.getIncomingLinks();
		
        BigInteger leftCard = leftColor.getCardinality();
        BigInteger rightCard = rightColor.getCardinality();
		
		// An unknown count on either side gives null, which computeLOJ treats as missing
		// statistics.
		if ((leftVarnbDistValues == -1) || (rightVarnbDistValues == -1)) {
                beCardinality = null;
                return beCardinality;
        }

        // A preserved side with no values gives zero rows, a nullable side with no values keeps
        // the preserved rows, and otherwise the product is divided by the larger count.
        if (leftVarnbDistValues == 0)  
        	beCardinality = BigInteger.valueOf(0);
        else if (rightVarnbDistValues == 0)
        	beCardinality = leftCard;
        else if (leftVarnbDistValues < rightVarnbDistValues)
        	beCardinality = beCardinality.divide(BigInteger.valueOf(rightVarnbDistValues));
        else {
        	// When the preserved side has at least as many values, the unmatched preserved rows
        	// are added; e.g. 5000 rows, preserved count 20, nullable 10 give 5000/20 + 100*10/20
        	// = 250 + 50 = 300.
        	long diff = leftVarnbDistValues - rightVarnbDistValues;
            beCardinality = beCardinality.divide(BigInteger.valueOf(leftVarnbDistValues)).add(
                  leftCard.multiply(BigInteger.valueOf(diff)).divide(BigInteger.valueOf(leftVarnbDistValues)));
		}
        
		List<ColumnInfo<VDGNode>> colsToAdd = new ArrayList<ColumnInfo<VDGNode>>();
		// The joined variables share the smaller of the two counts, capped by the new cardinality.
		long minDistValues = Math.min(leftVarnbDistValues,
				rightVarnbDistValues);
		minDistValues = Math.min(beCardinality.longValue(), minDistValues);
		long estimatedDistinctValue = -1L;		
		// When the nullable side has more values, every column on both sides is re-estimated from
		// its fanout from the join variable; an unknown count stays -1, as the cap is a minimum.
		if (leftVarnbDistValues < rightVarnbDistValues) {
			for (ColumnInfo<VDGNode> colInfo : leftColor.getColumnsInfo()) {
				VDGNode var = colInfo.getVariable();
				estimatedDistinctValue = -1L;
				long initialDistVal = leftColor.getNbOfDistinctValues(var);
				if (initialDistVal != -1) {
					double initialFanout = leftColor.getFanout(leftVar, var);
					if (initialFanout == -1)
						initialFanout = StatisticsUtility.getEstimatedFanout(
								leftVarnbDistValues, initialDistVal,
								leftColor.getCardinality());
					estimatedDistinctValue = StatisticsUtility
							.getEstimatedDistinctValue(initialFanout,
									minDistValues, initialDistVal);
				}
				
				estimatedDistinctValue = beCardinality.min(BigInteger.valueOf(estimatedDistinctValue)).longValue();
				colInfo.setNbDistinctValues(estimatedDistinctValue);
			}
			for (ColumnInfo<VDGNode> colInfo : rightColor.getColumnsInfo()) {
				VDGNode var = colInfo.getVariable();
				long initialDistinctValue = rightColor.getNbOfDistinctValues(var);
				estimatedDistinctValue = -1L;
				if (initialDistinctValue != -1) {					
					double initialFanout = rightColor.getFanout(rightVar, var);
					if (initialFanout == -1)
						initialFanout = StatisticsUtility.getEstimatedFanout(
								rightVarnbDistValues, initialDistinctValue,
								rightCard);
					estimatedDistinctValue = StatisticsUtility
							.getEstimatedDistinctValue(initialFanout,
									minDistValues, initialDistinctValue);
				}
				
				estimatedDistinctValue = beCardinality.min(BigInteger.valueOf(estimatedDistinctValue)).longValue();
				ColumnInfo<VDGNode> newCI = new ColumnInfo<VDGNode>(var,
						estimatedDistinctValue);
				colsToAdd.add(newCI);
			}
			
			// The preserved color sets every filter input to the shared count and links each to
			// the next with a fanout of 1.
			for (int i = 0; i < inComingLinks.length; i++) {
				VDGLink link = inComingLinks[i];
				VDGNode var = link.getSource();

				leftColor.setNbOfDistinctValues(var, minDistValues);
				if (i < inComingLinks.length - 1)
					leftColor
							.setFanout(var, inComingLinks[i + 1].getSource(), 1.0);
			}

		} else {
			// Otherwise each column only keeps its count capped by the new cardinality.
			for (ColumnInfo<VDGNode> colInfo : leftColor.getColumnsInfo()) {
				estimatedDistinctValue = -1L;
				VDGNode var = colInfo.getVariable();
				long initialDistinctValue = leftColor.getNbOfDistinctValues(var);
				if (initialDistinctValue != -1) {
					estimatedDistinctValue = Math.min(beCardinality.longValue(),
							initialDistinctValue);
				}
				
				estimatedDistinctValue = beCardinality.min(BigInteger.valueOf(estimatedDistinctValue)).longValue();
				colInfo.setNbDistinctValues(estimatedDistinctValue);
			}
			
			for (ColumnInfo<VDGNode> colInfo : rightColor.getColumnsInfo()) {
				estimatedDistinctValue = -1L;
				VDGNode var = colInfo.getVariable();
				long initialDistinctValue = rightColor.getNbOfDistinctValues(var);
				
				if (initialDistinctValue != -1) {
					estimatedDistinctValue = Math.min(initialDistinctValue,
							beCardinality.longValue());
				}
				
				estimatedDistinctValue = beCardinality.min(BigInteger.valueOf(estimatedDistinctValue)).longValue();
				ColumnInfo<VDGNode> newCI = new ColumnInfo<VDGNode>(colInfo
						.getVariable(), estimatedDistinctValue);
				colsToAdd.add(newCI);						
			}
		}
		// Nullable-side columns become part of the preserved color, which now describes the joined
		// result.
		for (ColumnInfo<VDGNode> colInfo : colsToAdd)
			leftColor.addColumnInfo(colInfo);

		leftColor.setCardinality(beCardinality);

		// Each node returned for the OBJECT mark type whose color is the nullable side's
		// annotation is re-marked with the preserved side's annotation, so either side now reads
		// the merged figures.
		List<VDGNode> rightVars = vdg.getAllNodes(VDGMarkType.OBJECT);
		VDGMark newColor = new VDGObjectMarkImpl<BEStatisticsAnnotation>(
				leftColor);
		for (VDGNode rVar : rightVars) {
			VDGMark mark = rVar.getMark(VDGMarkType.OBJECT);

			if (rightColor.equals((((VDGObjectMarkImpl<BEStatisticsAnnotation>) mark)
					.getObject())))
				rVar.attachMark(newColor);
		}

		return beCardinality;
	}

	/**
	 * Lists the block extension exported by each block expression, in the order produced by
	 * AQGUtil, skipping blocks that export none.
	 */
	private List<BlockExtension> getOrderedBlockExtensions(AQG aqg) throws LeSelectException 
	{
		List<BlockExtension> blockExtensions = new ArrayList<BlockExtension>();
		List<BlockExpression> orderedBes = AQGUtil.generateBlockExpressionOrder(aqg);
		for (BlockExpression be : orderedBes) {
            BlockExtension bExt = aqg.getExportingBlock(be);
			if (bExt != null)
				blockExtensions.add(bExt);
		}
		return  blockExtensions;
	}
	
	@Override
	public StatisticsAnnotation computeGroupBy(PlanNodeCQGNodeImpl node) {
		// Estimates a grouping from its first sub-node: StatisticsUtility.estimateGroupBy gives
		// the row count, with -1 turned into a null cardinality.
		StatisticsAnnotation statAnnot = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		
		List<CQGNode> subNodes = node.getSubNodes();
		CQGNode subNode = subNodes.get(0);
		StatisticsAnnotation childAnnot = (StatisticsAnnotation) subNode.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);

		GroupByAggregateNode gbNode = (GroupByAggregateNode) node.getPlanNode();
		List<PlanVariable> gbVars = gbNode.getGroupByVariables();
		List<PlanAggregatVariable> aggVars = gbNode.getAggregateVariables();
		
		long estCard = StatisticsUtility.estimateGroupBy(subNode, gbVars);
		if (estCard == -1) {
			statAnnot.setCardinality(null);
		} else {
			statAnnot.setCardinality(estCard);
		}
		

		// A grouping column keeps the child's count; an aggregate over a grouping column takes
		// that column's count, and any other aggregate takes the estimated group count, which may
		// be -1.
		for (ColumnInfo<PlanVariable> colInfo : statAnnot.getColumnsInfo()) {
			if (gbVars.contains(colInfo.getVariable())) {
				long distValues = childAnnot.getNbOfDistinctValues(colInfo
						.getVariable());
				
				colInfo.setNbDistinctValues(distValues);
				
			} else if (aggVars.contains(colInfo.getVariable())) {  
				int varIndex = aggVars.indexOf(colInfo.getVariable());
				if (gbVars.contains(aggVars.get(varIndex).getInputVariable())) {
					colInfo.setNbDistinctValues(childAnnot
							.getNbOfDistinctValues(aggVars.get(varIndex)
									.getInputVariable()));
				} else {
					colInfo.setNbDistinctValues(estCard);
				}
				
				
			}
		}
		// Between two grouping columns the child's fanout holds; every other fanout is set to 1.
		for (FanoutInfo<PlanVariable> fanInfo : statAnnot.getFanoutsInfo()) {
			if (gbVars.contains(fanInfo.getFirstColumn()
					.getVariable())
					&& gbVars.contains(fanInfo.getSecondColumn()
							.getVariable())) {
				double fanout = childAnnot.getFanout(fanInfo.getFirstColumn()
						.getVariable(), fanInfo.getSecondColumn()
						.getVariable());
				
				fanInfo.setFanout(fanout);
				
			} else {
				fanInfo.setFanout(1);
			}				
		}
		return statAnnot;
	}


	@Override
	public StatisticsAnnotation computeAggregation(PlanNodeCQGNodeImpl node) {
		// An aggregation without grouping yields one row, so each count and fanout is 1.
		StatisticsAnnotation outputAnnotation = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		
		outputAnnotation.setCardinality(Long.valueOf(1L));
				
		for (ColumnInfo<PlanVariable> col : outputAnnotation.getColumnsInfo()) {
			col.setNbDistinctValues(1L);
		}	
		
		for (FanoutInfo<PlanVariable> fanInfo : outputAnnotation.getFanoutsInfo()) {
			fanInfo.setFanout(1L);
		}
		
		return outputAnnotation;		
	}
	
	@Override
	public StatisticsAnnotation computeFullOuterJoin(PlanNodeCQGNodeImpl node)
			throws LeSelectException {
		// The cardinality is set only when both sides know theirs; other figures come from
		// whichever side outputs the variable.
		StatisticsAnnotation statAnnot = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		
		List<CQGNode> subNodes = node.getSubNodes();

		OJoinNode fojNode = (OJoinNode) node.getPlanNode();

		CQGNode leftSubNode = subNodes.get(0);
		CQGNode rightSubNode = subNodes.get(1);
		
		StatisticsAnnotation leftAnnot = (StatisticsAnnotation) leftSubNode
				.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		StatisticsAnnotation rightAnnot = (StatisticsAnnotation) rightSubNode
				.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);

		if (leftAnnot.isCardinalityAvailable() && rightAnnot.isCardinalityAvailable()) {
			long cardinality = getCardinalityForFOJ(leftSubNode, rightSubNode, leftAnnot, rightAnnot, fojNode);

				statAnnot.setCardinality(cardinality);
		}

		long distValues = -1L;
		// A column output by neither side keeps the value set for the previous column, starting at
		// -1.
		for (ColumnInfo<PlanVariable> col : statAnnot.getColumnsInfo()) {
			PlanVariable var = col.getVariable();

			if (getOutputVariables(leftSubNode).contains(var)) {
				distValues  = leftAnnot.getNbOfDistinctValues(var);

			} else if (getOutputVariables(rightSubNode).contains(var)) 
				distValues = rightAnnot.getNbOfDistinctValues(var);

			col.setNbDistinctValues(distValues);
		}
		
		// A fanout is copied only from a side that outputs both of its variables; otherwise it is
		// -1.
		for (FanoutInfo<PlanVariable> fanInfo : statAnnot.getFanoutsInfo()) {
			double fanout = -1L;
			if (getOutputVariables(leftSubNode).contains(
					fanInfo.getFirstColumn().getVariable())
					&& getOutputVariables(leftSubNode).contains(
							fanInfo.getSecondColumn().getVariable())) 
				fanout = leftAnnot.getFanout(fanInfo.getFirstColumn()
						.getVariable(), fanInfo.getSecondColumn()
						.getVariable());
			else 
			if (getOutputVariables(rightSubNode).contains(
					fanInfo.getFirstColumn().getVariable())
					&& getOutputVariables(rightSubNode).contains(
							fanInfo.getSecondColumn().getVariable())) {
				fanout = rightAnnot.getFanout(fanInfo.getFirstColumn()
						.getVariable(), fanInfo.getSecondColumn()
						.getVariable());
			}
			fanInfo.setFanout(fanout);
		}

		return statAnnot;
	}

	private long getCardinalityForFOJ(CQGNode leftSubNode, CQGNode rightSubNode, StatisticsAnnotation leftAnnot, StatisticsAnnotation rightAnnot, OJoinNode fojNode) throws LeSelectException
	{
		// Starts from the cross product and narrows it by each equality disjunction of the join,
		// treating them as if applied in turn.
		Long cardinality = null;
		long leftCardinality = leftAnnot.getCardinality().longValue();
		long rightCardinality = rightAnnot.getCardinality().longValue();
		// With an empty side the result is the larger cardinality, as a full outer join keeps
		// every row of the other side.
		if (!((leftCardinality == 0) || (rightCardinality == 0))) {
			cardinality = leftCardinality
					* rightCardinality;
			int noOfDisjunctions = fojNode.countDisjunctions();
			boolean varOrdering = true;
			for (int i = 0; i < noOfDisjunctions; i++) {
				Disjunction d = fojNode.getDisjunction(i);
				if (d.isSimpleVariableEquality()) {
					Term t = d.getTerm(0);
					PlanVariable leftVar, rightVar;
					leftVar = (PlanVariable)t.getVariables().get(0);
					rightVar = (PlanVariable)t.getVariables().get(1);
					long leftDistValues = -1;
					long rightDistValues = -1;						
					// The count for each variable is read from the side whose outputs contain it;
					// if the left variable is in neither side's outputs both stay -1 and -1 is
					// returned.
					if (getOutputVariables(leftSubNode).contains(leftVar)) {
						leftDistValues = leftAnnot.getNbOfDistinctValues(leftVar);
						rightDistValues = rightAnnot.getNbOfDistinctValues(rightVar);									
					} else if (getOutputVariables(rightSubNode).contains(leftVar)) {
						rightDistValues = leftAnnot
								.getNbOfDistinctValues(rightVar);
						leftDistValues = rightAnnot.getNbOfDistinctValues(leftVar);
						varOrdering = false;
					}
					if ((leftDistValues == -1) || (rightDistValues == -1)) {
						cardinality = -1L;
						return cardinality;
					}
					long diff = Math.abs(leftDistValues - rightDistValues);
					long maxDV = Math.max(leftDistValues, rightDistValues);
					// Since > binds tighter than ^, this tests (left count greater) XOR
					// varOrdering: with varOrdering true a larger left count takes the left
					// cardinality for the unmatched rows, otherwise the right; once varOrdering is
					// false the choice is reversed.
					if (leftDistValues > rightDistValues ^ varOrdering) {
						// E.g. 100 and 50 rows with counts 20 and 10 give 5000/20 + 10*100/20 =
						// 250 + 50 = 300.
						cardinality = cardinality / maxDV + diff
								* rightAnnot.getCardinality()
										.longValue() / maxDV;
					} else {
						cardinality = cardinality / maxDV + diff
								* leftAnnot.getCardinality()
										.longValue() / maxDV;
					}
				}
			}
			// A full outer join keeps every row of both sides, so the estimate is at least the
			// larger input.
			cardinality = Math.max(cardinality.longValue(), Math.max(leftCardinality, rightCardinality));
		} else {
			cardinality = Math.max(leftCardinality, rightCardinality);
		}
		return cardinality;		
	}
	
	@Override
	public StatisticsAnnotation computeStarSemiJoin(PlanNodeCQGNodeImpl node) {
		// The fact input is the first sub-node; each dimension is a cache reference whose cache
		// node holds its statistics.
		CQGImpl cqgTree = (CQGImpl) node.getCQG();
		CQGNode fact = node.getSubNodes().get(0);
		StatisticsAnnotation factAnnot = (StatisticsAnnotation) fact.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		StarSemiJoinNode sjNode = (StarSemiJoinNode) node.getPlanNode();
		PlanNode[] dims = sjNode.getDimensions();
		List<PlanVariable> factVars = new ArrayList<PlanVariable>();
		List<Long> cardinalities = new ArrayList<Long>();
		for (int i = 0; i < dims.length; i++) {
			CacheReferenceNodeImpl dim = (CacheReferenceNodeImpl) dims[i];
			int cacheID = dim.getCacheId();
			CQGNode cache = cqgTree.getCacheNode(cacheID);
			StatisticsAnnotation dimAnnot = (StatisticsAnnotation) cache.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
			PlanCacheReferenceVariable[] dimVars = sjNode.getDimensionKeys(dims[i]);
			PlanVariable[] factKeys = sjNode.getFactKeys(dims[i]);
			// Dimension keys and fact keys are paired by index: each fact key is listed with the
			// distinct-value count of its matching dimension key.
			for(int keyIndex = 0; keyIndex < dimVars.length; keyIndex++) {
				PlanCacheReferenceVariable refVar = dimVars[keyIndex];
				PlanVariable cacheVar = refVar.getCacheReference();
				long dimDist = dimAnnot.getNbOfDistinctValues(cacheVar);
				factVars.add(factKeys[keyIndex]);
				cardinalities.add(Long.valueOf(dimDist));
			}

		}	
		// StatisticsUtility derives the reduced fact statistics from those key and count pairs.
		return StatisticsUtility.computeSemiJoinEffect(factAnnot, factVars,
				cardinalities);
	}

	@Override
	public StatisticsAnnotation computeOrderBy(PlanNodeCQGNodeImpl node) {
		// Ordering changes no counts, so the child's statistics are copied.
		return computeFromSingleChild(node);
	}

	@Override
	public StatisticsAnnotation computeProjection(PlanNodeCQGNodeImpl node) {
		// Projection keeps the same rows, so the child's figures for the kept variables are
		// copied.
		return computeFromSingleChild(node);
	}

	@Override
	public StatisticsAnnotation computeScan(PlanNodeCQGNodeImpl node)
			throws LeSelectException {
		// Statistics come from the access node: its row count and per-column counts, with -1 for
		// anything unknown.
		StatisticsAnnotation outputAnnotation = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		AccessNodeImpl accessNode = (AccessNodeImpl) node.getPlanNode();
		
		long cardinality = accessNode.getRowCount();
		
		for (ColumnInfo<PlanVariable> ci : outputAnnotation.getColumnsInfo()) {
			long distValues = accessNode.getColumnInfo(
					ci.getVariable()).getNbDistinctValues();
			
			// A column cannot hold more values than there are rows, so a positive row count below
			// a column's count is raised to it; e.g. 100 rows and a column of 150 values give 150.
			if (distValues >= 0) {
				ci.setNbDistinctValues(distValues);
				if ((cardinality > 0) && (distValues > cardinality))
					cardinality = distValues;					
			}
		}
		
		// A row count of -1 becomes a null cardinality.
		if (cardinality == -1)
			outputAnnotation.setCardinality(null);
		else
			outputAnnotation.setCardinality(cardinality);
		
		// Only fanouts still unknown are filled in.
		for (FanoutInfo<PlanVariable> fi: outputAnnotation.getFanoutsInfo()) {
			if (fi.getFanout() != -1)
				continue;
			double fanout = -1;
	        long distValues1 = accessNode.getColumnInfo(fi.getFirstColumn().getVariable()).getNbDistinctValues();
	        long distValues2 = accessNode.getColumnInfo(fi.getSecondColumn().getVariable()).getNbDistinctValues();
	        double reverseFanout = outputAnnotation.getFanout(fi.getSecondColumn().getVariable(), 
						fi.getFirstColumn().getVariable());	        		        
			if ((distValues1 > 0) && (distValues2 > 0)) {				
				// A known reverse fanout is converted using both counts, e.g. a reverse fanout of
				// 2 with 100 and 50 values gives 2*50/100 = 1.0; otherwise it is estimated from
				// the cardinality.
				if (reverseFanout > 0)
					fanout = reverseFanout * distValues2 / distValues1;
				else if (outputAnnotation.isCardinalityAvailable())
					fanout = StatisticsUtility.getEstimatedFanout(distValues1, distValues2, outputAnnotation.getCardinality().longValue());			
				}			

			fi.setFanout(fanout);
		}
		return outputAnnotation;
	}

	@Override
	public StatisticsAnnotation computeUnion(PlanNodeCQGNodeImpl node) {
		// Union rows add up across all inputs, and the cardinality becomes null if any input lacks
		// one.
		StatisticsAnnotation statAnnot = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		
		UnionNode uNode = (UnionNode) node.getPlanNode();
		List<CQGNode> subNodes = node.getSubNodes();	
		
		Long unionCardinality = Long.valueOf(0L);
		boolean cardinalityUnavailable = false;
		for (int index = 0; index < subNodes.size(); index++) {
			CQGNode subNode = subNodes.get(index);
			StatisticsAnnotation childAnnot = (StatisticsAnnotation) subNode
					.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);

			if (!childAnnot.isCardinalityAvailable())
				cardinalityUnavailable = true;
			else 
			   unionCardinality += childAnnot.getCardinality().longValue();

			// Each output column maps to its input's variable at the same index; counts are
			// summed, so a value present in two inputs counts twice, e.g. 10 and 15 give 25.
			for (ColumnInfo<PlanVariable> ci : statAnnot.getColumnsInfo()) {
				long distValues = ci.getNbDistinctValues();
				PlanSetVariable psVar = uNode.getEqualVariable(ci.getVariable());
				PlanVariable childVar = psVar.getVariables()[index];
				long childDistVal = childAnnot.getNbOfDistinctValues(childVar);
				// A -1 from any input stays -1 for the rest of the loop, since later inputs add
				// only to a count of zero or more.
				if (childDistVal == -1) 
					distValues = -1L;
				else if (index == 0) 
					distValues = childDistVal;
				else if (distValues >= 0)
					distValues += childDistVal;
								
				ci.setNbDistinctValues(distValues);
			}
			
			// Each fanout is the largest seen among the inputs and the value it started with.
			for (FanoutInfo<PlanVariable> fanInfo : statAnnot.getFanoutsInfo()) {
				PlanSetVariable psVar1 = uNode.getEqualVariable(fanInfo.getFirstColumn().getVariable());
				PlanSetVariable psVar2 = uNode.getEqualVariable(fanInfo.getSecondColumn().getVariable());
				PlanVariable childVar1 = psVar1.getVariables()[index];
				PlanVariable childVar2 = psVar2.getVariables()[index];
				double fanout = childAnnot.getFanout(childVar1, childVar2);
				double maxFanout = fanInfo.getFanout();
				fanInfo.setFanout(Math.max(fanout, maxFanout));
			}
		}
		if (cardinalityUnavailable)
			unionCardinality = null;
		statAnnot.setCardinality(unionCardinality);
		return statAnnot;
	}

	@Override
	public StatisticsAnnotation computeUnhandled(PlanNodeCQGNodeImpl node) {
		// Unknown node types keep their annotation unchanged.
		StatisticsAnnotation outputAnnotation = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		return outputAnnotation;
	}

	@Override
	public StatisticsAnnotation computeEmpty(PlanNodeCQGNodeImpl node) {
		// An empty result has no rows, and every count and fanout is zero.
		StatisticsAnnotation outputAnnotation = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		
		outputAnnotation.setCardinality(Long.valueOf(0L));
		
		for (ColumnInfo<PlanVariable> col : outputAnnotation.getColumnsInfo()) {
			col.setNbDistinctValues(0L);
		}	
		
		for (FanoutInfo<PlanVariable> fanInfo : outputAnnotation.getFanoutsInfo()) {
			fanInfo.setFanout(0L);
		}
		
		return outputAnnotation;		
	}

	@Override
	public StatisticsAnnotation computeCacheOrStore(PlanNodeCQGNodeImpl node) {
		// Caching or storing a result changes no counts, so the child's figures are copied.
		return computeFromSingleChild(node);
	}

	@Override
	public StatisticsAnnotation computeCacheReference(PlanNodeCQGNodeImpl node)
			throws LeSelectException {
		// A cache reference copies the cached node's statistics, mapping each reference variable
		// to its cached variable.
		StatisticsAnnotation statAnnot = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);

		CacheReferenceNodeImpl refNode = (CacheReferenceNodeImpl) node
				.getPlanNode();
		CQGNode cacheNode = node.getCQG().getCacheNodesMap().get(refNode.getCacheId());
		StatisticsAnnotation cacheAnnot = (StatisticsAnnotation) cacheNode
				.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		statAnnot.setCardinality(cacheAnnot.getCardinality());
		for (ColumnInfo<PlanVariable> colInfo : statAnnot.getColumnsInfo()) {
			PlanCacheReferenceVariable refVar = (PlanCacheReferenceVariable) colInfo
					.getVariable();
			long distValues = cacheAnnot.getNbOfDistinctValues(refVar
					.getCacheReference());

			colInfo.setNbDistinctValues(distValues);
		}
		for (FanoutInfo<PlanVariable> fanInfo : statAnnot.getFanoutsInfo()) {
			PlanCacheReferenceVariable refVar1 = (PlanCacheReferenceVariable) fanInfo
					.getFirstColumn().getVariable();
			PlanCacheReferenceVariable refVar2 = (PlanCacheReferenceVariable) fanInfo
					.getSecondColumn().getVariable();
			double fanout = cacheAnnot.getFanout(refVar1.getCacheReference(),
					refVar2.getCacheReference());

			fanInfo.setFanout(fanout);
		}

		return statAnnot;
	}

	@Override
	public StatisticsAnnotation computeBindQuery(PlanNodeCQGNodeImpl node)
			throws LeSelectException {
		// Binding a query takes its statistics from the single child.
		return computeFromSingleChild(node);
	}


	// ==================== HELPER FUNCTIONS ========================= //
	private StatisticsAnnotation computeFromSingleChild(PlanNodeCQGNodeImpl node)
	{
		// Copies cardinality, counts and fanouts from the first sub-node by the same variables.
		StatisticsAnnotation statAnnot = (StatisticsAnnotation) node.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		
		CQGNode subNode = node.getSubNodes().get(0);
		
		StatisticsAnnotation childAnnot = (StatisticsAnnotation) subNode.getAnnotation(CQGAnnotationType.STATISTICS_ANNOTATION);
		
		statAnnot.setCardinality(childAnnot.getCardinality());
		for (ColumnInfo<PlanVariable> colInfo : statAnnot.getColumnsInfo()) {
			long distValues = childAnnot.getNbOfDistinctValues(colInfo
					.getVariable());

			colInfo.setNbDistinctValues(distValues);
		}
		for (FanoutInfo<PlanVariable> fanInfo : statAnnot.getFanoutsInfo()) {
			double fanout = childAnnot.getFanout(fanInfo.getFirstColumn()
					.getVariable(), fanInfo.getSecondColumn().getVariable());
			fanInfo.setFanout(fanout);
		}
		
		return statAnnot;		
	}
	
	
	/**
	 * obtain the list of output variables of the given node
	 */
	private List<PlanVariable> getOutputVariables(CQGNode node) {
		// Reads the output-variable annotation of the node.
		OutputVarAnnotation opVars = (OutputVarAnnotation) node.getAnnotation(CQGAnnotationType.OUTPUT_VARS);
		return opVars.getOutputVariables();
	}

	@Override
	public CQGAnnotationType getAnnotationType() {
		// Identifies which annotation this computer produces.
		return CQGAnnotationType.STATISTICS_ANNOTATION;
	}
}
