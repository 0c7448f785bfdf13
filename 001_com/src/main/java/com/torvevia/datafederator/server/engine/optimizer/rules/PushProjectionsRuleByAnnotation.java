/*
 * Works out, for the whole plan under a root node, which variables each node must keep, then
 * applies that by setting retained variables or inserting projection nodes. It runs several passes
 * over one flat list of the subtree: it attaches a projections annotation to each node, records
 * subnode info from front to back, then walks from back to front, merging input variables into
 * each parent's annotation and computing retained variables, and finally inserts projections. The
 * `root` field and that list are shared with the helper that stacks a new ProjectionNode over a
 * non-local root and rebuilds the list, so later passes see the new node.
 */
package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.Annotation;
import com.torvevia.datafederator.server.engine.optimizer.BindAccessNode;
import com.torvevia.datafederator.server.engine.optimizer.BindQueryNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionNode;
import com.torvevia.datafederator.server.engine.optimizer.ProjectionsAnnotation;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PushProjectionsRuleByAnnotation implements InferencePlanRule {

	private static class PushProjectionsRuleByAnnotationCookie implements InferenceCookie {
		PushProjectionsRuleByAnnotationCookie() {
		}
	}

	/**
	 * Current top of the plan, read by activate and replaced by createRootLocalProjectionNode; it
	 * is the node activate returns.
	 */
	private PlanNode root = null;


	@Override
	public String getName() {
		return "PushProjectionsRuleByAnnotation";
	}


	/**
	 * Filtre les PlanNode
	 */
	@Override
	public InferenceCookie doesFilter(PlanNode aPlanNode) throws LeSelectException {
		// Only a root is filtered, because activate processes the root's whole subtree at once.
		if (aPlanNode.isRoot()) {
			return new PushProjectionsRuleByAnnotationCookie();
		}
		return null;
	}


	/**
	 * Traitement du nœud courant.
	 * 
	 * @param aPlanNode
	 *            : Nœud courant
	 * @param aCookie
	 *            : <code>PushProjectionsRuleByAnnotationCookie</code>
	 * 
	 */
	@Override
	public PlanNode[] activate(PlanNode aPlanNode, InferenceCookie aCookie,
			InferenceEngine inferenceEngine, InferenceStrategy inferenceStrategy)
			throws LeSelectException {

		List<PlanNode> allNodes = new ArrayList<PlanNode>();

		// recupere la liste des subnodes
		aPlanNode.computeSubtreeAsList(allNodes);

		for (PlanNode current : allNodes) {
			current.attachProjA();
		}

		// The first list entry is taken as the root of the collected subtree.
		root = allNodes.get(0);
		ProjectionsAnnotation projA = (ProjectionsAnnotation) root.getAnnotation(Annotation.PROJECTIONS);

		// A root with no retained variables yet keeps all of its output variables.
		if (projA.getVariablesToRetain() == null) {
			projA.setVariablesToRetain(root.getOutputVariables());
			projA.setIsRoot(true);
		}

		// A non-local root whose retained list holds duplicates, e.g. [A, B, A], gets a projection
		// on top with the full list, while the cloned old root keeps only [A, B].
		if (!root.getLocalization().isLocal()) {
			Vector<PlanVariable> colToRetains = projA.getVariablesToRetain();
			Vector<PlanVariable> unduplicateColToRetains = eliminateDuplicate(colToRetains);

			if (colToRetains.size() != unduplicateColToRetains.size()) {
				PlanNode oldRoot = createRootLocalProjectionNode(allNodes, colToRetains);

				// recopier unduplicateColToRetains dans le projA de l'ancien root
				ProjectionsAnnotation oldProjA = (ProjectionsAnnotation) oldRoot.getAnnotation(Annotation.PROJECTIONS);
				oldProjA.setVariablesToRetain(unduplicateColToRetains);

				// The root is now the new projection, so its annotation is fetched again.
				projA = (ProjectionsAnnotation) root.getAnnotation(Annotation.PROJECTIONS);
			}
		}

		// remplir les projA a retenir leftParent rightParent des col en entree
		for (int i = 0; i < allNodes.size(); i++) {
			PlanNode current = allNodes.get(i);

			projA = (ProjectionsAnnotation) current.getAnnotation(Annotation.PROJECTIONS);

			projA.setSubnodesInfo(current);
		}

		// Each node adds its own input variables to its parent's annotation, so a parent's list
		// includes those of the nodes handled before it in this walk.
		for (int i = allNodes.size() - 1; i >= 0; i--) {
			PlanNode current = allNodes.get(i);

			projA = (ProjectionsAnnotation) current.getAnnotation(Annotation.PROJECTIONS);

			List<PlanVariable> inputVariables = getInputVariables(current);
			inputVariables.addAll(projA.getInputVariables());

			projA.setInputVariables(inputVariables);

			// On recupere les colonnes a retenir
			PlanVariable addedVar = projA.setVariablesToRetain(current);

			if (!current.isRoot()) {
				// set sur le parent les variables en entree
				// creer une nouvelle liste pour ne plus avoir la meme reference
				PlanNode parent = current.getParent();

				ProjectionsAnnotation parentProjA = (ProjectionsAnnotation) parent.getAnnotation(Annotation.PROJECTIONS);

				// A new list is built so that parent and child do not share the same list object.
				List<PlanVariable> parentInputVariables = new ArrayList<PlanVariable>();
				parentInputVariables.addAll(inputVariables);
				parentInputVariables.addAll(parentProjA.getInputVariables());

				parentProjA.setInputVariables(parentInputVariables);
			} else // rootLocal rajouter a la fin une projection local
			if (!current.isLocal() && addedVar != null) {
				// For a non-local root that gained a variable, a copy of its retained variables
				// without that variable becomes the list for a new root projection.
				Vector<PlanVariable> varToRetain = new Vector<PlanVariable>(projA.getVariablesToRetain());
				varToRetain.remove(addedVar);
				createRootLocalProjectionNode(allNodes, varToRetain);
			}
		}

		// inserer les projectionNode
		for (int i = allNodes.size() - 1; i >= 0; i--) {
			PlanNode current = allNodes.get(i);

			// Applies each node's computed retained variables, from the end of the list back to
			// the start.
			setLocalProjectionsInfo(current);
		}

		// Both the filtered node and the possibly new root are marked, so this rule is not applied
		// to them again.
		aPlanNode.markApplied(this);
		allNodes = null;
		root.markApplied(this);

		return new PlanNode[] { root };

	}


	/**
	 * Clones the current root under a new ProjectionNode that keeps `colToRetains`, makes the
	 * projection the root, and refills `allNodes` from it; returns the clone so the caller can
	 * change its annotation.
	 */
	private PlanNode createRootLocalProjectionNode(List<PlanNode> allNodes,
			Vector<PlanVariable> colToRetains) throws LeSelectException {

		// clone de l'ancien root, place sous une nouvelle projection root
		PlanNode oldRoot = (PlanNode) root.clone();
		ProjectionNode theNewRoot = root.getPlanTree().createProjectionNode(colToRetains);

		theNewRoot.setSubnode(oldRoot);
		theNewRoot.attachProjA();
		root = theNewRoot;
		allNodes.clear();

		// recuperer la nouvelle liste des noeuds depuis le nouveau root
		root.computeSubtreeAsList(allNodes);
		return oldRoot;
	}


	/**
	 * Gives the variables a node needs as input by itself: the restricted variables of an
	 * AccessRestrictionNode, otherwise a new empty list.
	 */
	private List<PlanVariable> getInputVariables(PlanNode node) {
		List<PlanVariable> inputVariables = new ArrayList<PlanVariable>();

		if (node instanceof AccessRestrictionNode) {
			// The restriction gives a new list on each call, so the later addAll in activate
			// leaves the node's restricted variables alone.
			return ((AccessRestrictionNode) node).getRestrictedVariables();
		}
		return inputVariables;
	}


	/**
	 * Keeps the first occurrence of each variable by equals, in the original order.
	 */
	private Vector<PlanVariable> eliminateDuplicate(Vector<PlanVariable> variables) {
		Vector<PlanVariable> result = new Vector<PlanVariable>();

		for (PlanVariable var : variables) {
			if (!result.contains(var)) {
				result.add(var);
			}
		}
		return result;
	}


	/**
	 * Skips optimized nodes. A node whose localization can project gets the retained list set
	 * directly; a node that cannot project, other than a bind access or bind query node, gets a
	 * ProjectionNode inserted above it, placed at its parent's localization, when that parent can
	 * project.
	 */
	private void setLocalProjectionsInfo(PlanNode current) throws LeSelectException {
		ProjectionsAnnotation projA = (ProjectionsAnnotation) current.getAnnotation(Annotation.PROJECTIONS);

		InferenceData theIData = current.getInferenceDataAlways();
		if (theIData.isOptimized()) {
			return;
		}

		Localization thisL10n = current.getLocalization();
		Localization theParentL10n = current.getParentLocalization();

		if (thisL10n.canProject()) {
			current.setVariablesToRetain(projA.getVariablesToRetain());
		} else {
			if (current instanceof BindAccessNode || current instanceof BindQueryNode) {
				return;
			}
			if (theParentL10n != null && theParentL10n.canProject()) {
				ProjectionNode theProjectNode = current.getPlanTree()
						.createProjectionNode(projA.getVariablesToRetain());

				theProjectNode.setLocalization(theParentL10n);
				current.insertNodeUpon(theProjectNode);
			}
		}
	}
}
