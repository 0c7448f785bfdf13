/*
 * Derives the keys of a whole query graph from the keys annotated on its leaves, working on the
 * variable dependency graph. Each leaf becomes a partition of keys and variables, tagged by a
 * color mark that is spread through evaluations and narrowed by single-term null or constant
 * filters. Each block's partitions are reduced by a dominance graph to one, and blocks are folded
 * in order, with outer-join extensions combining their keys with those gathered so far. The colors
 * list ties marks back to partitions, and the public updatePartition and updateColor keep them in
 * step.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations.key;

import com.torvevia.datafederator.server.engine.optimizer.Disjunction;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.KeyAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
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
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGObjectMarkImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VariableVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGUtil;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExtensionImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.ArrayList;
import java.util.List;

public class KeyComputationForAQG
{
  AQG aqg;
  VDG vdg;
  /**
   * Built at the start of computeKeys, so it is null until then; key conversion and filter
   * handling look up equivalence classes through it.
   */
  EquivalenceManager<VariableVDGNode> equivManager;
  /**
   * One object mark per partition made in initPartitions, never cleared; marks are matched by
   * identity to find a node's partition or a partition's color.
   */
  List<VDGObjectMarkImpl<Partition>> colors;
   
  public KeyComputationForAQG(AQG aqg)
  {
    this.aqg = aqg;
    this.vdg = aqg.getVDG();
    colors = new ArrayList<VDGObjectMarkImpl<Partition>>();
  }

  /**
   * Runs in three passes: every block gets its initial partitions first, then blocks are folded in
   * the order AQGUtil gives, then the surviving VDG-level keys are mapped back to plan variables.
   */
  public KeyAnnotation computeKeys() throws LeSelectException
  {
    KeyAnnotation annotation = new KeyAnnotation();
    this.equivManager = vdg.buildEquivalenceManager();
    
    // TODO: heuristic to order the block for key computation.
    List<BlockExpression> beToProcess = AQGUtil.generateBlockExpressionOrder(this.aqg);

    int nbOfBE = beToProcess.size();

    List<TinySet <Partition>> partitionsForBE = new ArrayList<TinySet <Partition>>(nbOfBE);
    List<BlockExpression> processedBE = new ArrayList<BlockExpression>(beToProcess.size());
    TinySet <Key<VariableVDGNode>> processedKeys = new TinySet<Key<VariableVDGNode>>();
    // Marks are cleared before any partition is colored, since a mark on a node is how a partition
    // tells what it has already absorbed.
    vdg.removeAllMarks();
    for (BlockExpression be : beToProcess) {
      TinySet <Partition> initialPartitions = initPartitions(be);
      // One block without usable leaf keys ends the computation here with an empty annotation,
      // before any block is combined.
      if (initialPartitions != null && !initialPartitions.isEmpty()) {
        partitionsForBE.add(initialPartitions);
      } else {
        return annotation;
      }
    }

    // check if there is any potential inter-block keys
    for (int i = 0; i < nbOfBE; i++) {
      BlockExpression be = beToProcess.get(i);
      TinySet <Partition> initialPartitions = partitionsForBE.get(i);
      Partition partitionForBE = computePartitionForBE(initialPartitions);

      BlockExtensionImpl loj = (BlockExtensionImpl) this.aqg.getExportingBlock(be);
      // For an outer-join extension, keys gathered from earlier blocks are combined with this
      // block's keys; otherwise this block's keys replace whatever was gathered.
      if (loj != null) {
        processedKeys = computeKeysForExtension(processedKeys, processedBE, loj, partitionForBE.getKeys());
      } else {
        processedKeys = partitionForBE.getKeys();
      }
      processedBE.add(be);
    }
    
    // With no block expressions the set stays empty and the annotation carries no keys.
    for (Key <VariableVDGNode> k : processedKeys) {
      annotation.addKey(KeyConverter.createPlanVariableKey(k, this.equivManager));
    }
    return annotation;
  }

  private TinySet <Key <VariableVDGNode>> computeKeysForExtension(
                                                                  TinySet <Key <VariableVDGNode>> processedKeys,
                                                                  List<BlockExpression> processedBE,
                                                                  BlockExtensionImpl loj,
                                                                  TinySet <Key <VariableVDGNode>> beKeys)
  {
    // look for a key of the inner side whose attributes are all bound by the LOJ condition
    boolean isBlockDominated = false;
    // A key with no attribute sets passes the inner test vacuously and counts as bound.
    for (Key <VariableVDGNode> beKey : beKeys) {
      boolean keyHasSuperSet = true;
      for (EquivalentKeyAttributeSet <VariableVDGNode> attributes : beKey) {
        if (!isAttributeSetUsedInJoinCondition(attributes, loj)) {
          keyHasSuperSet = false;
          break;
        }
      }
      if (keyHasSuperSet) {
        isBlockDominated  = true;
        break;
      }
    }
    if (isBlockDominated) {
      // inner side dominates itself. No new key added
      return processedKeys;
    } else {
      // inner side is not dominated. Combine the keys of the outer side with the keys (of the inner side) that do not bind
      return computeCartesianProductKeysForLOJ(processedKeys, beKeys, loj);
    }
  }
  
  /**
   * Only LOF conditions that equate simple variables on both sides count; for each, the variable
   * returned by getOneNullable is tested for membership, and the first hit answers true.
   */
  private boolean isAttributeSetUsedInJoinCondition(EquivalentKeyAttributeSet <VariableVDGNode> attributes, BlockExtensionImpl loj)
  {
    LOFVDGNode[] lofs = vdg.getLof(loj);
    for (int i = 0; i< lofs.length; i ++) {
      LOFVDGNode lof = lofs[i];
      if (lof.isSimpleVariableEqualityOnBothSides()) {
        VariableVDGNode variable = vdg.getOneNullable(lof);
        if (attributes.contains(variable)) {
          return true;
        }
      }
    }
    return false;
  }

  private Partition computePartitionForBE(TinySet <Partition> initialPartitions) throws LeSelectException
  {
    DominanceGraph graph = new DominanceGraph(this, initialPartitions);
    return graph.getMasterPartition();
  }

  /**
   * Returns null, rather than an empty set, when a leaf has no key annotation or none of its keys
   * converts to the VDG, which makes computeKeys stop. Each leaf gets its own partition and color,
   * attached to the leaf's variables before updatePartition spreads it.
   */
  private TinySet <Partition> initPartitions(BlockExpression be) throws LeSelectException
  {
    CQGNode[] leaves = be.getLeaves();
    TinySet <Partition> partitions = new TinySet<Partition>(leaves.length);
    for (CQGNode leaf : leaves) {
      KeyAnnotation leafAnnotation = (KeyAnnotation) leaf.getAnnotation(CQGAnnotationType.KEY);
      if (leafAnnotation == null || leafAnnotation.getKeys() == null) {
        return null;
      } else {
        TinySet <Key<VariableVDGNode>> vdgKeys = new TinySet<Key<VariableVDGNode>>(leafAnnotation.getKeyCount());
        for (Key<PlanVariable> key : leafAnnotation.getKeys()) {
          Key<VariableVDGNode> vdgkey = KeyConverter.createVDGVariableKey(key, this.vdg.getLeafVariables(leaf), this.equivManager);
          if (vdgkey != null) {
            vdgKeys.add(vdgkey);
          }
        }
        if (vdgKeys.isEmpty()) {
          return null;
        }
        // Variables are scoped to this block here, whereas the key conversion above used the
        // one-argument leaf lookup.
        VVDGNode[] vs = this.vdg.getLeafVariables(be, leaf);
        TinySet <VariableVDGNode> vdgVariables = new TinySet<VariableVDGNode>(vs.length);
        for (VVDGNode v : vs) {
          vdgVariables.add(v);
        }
        Partition partition = new Partition(vdgKeys, vdgVariables);
        partitions.add(partition);
        VDGObjectMarkImpl<Partition> color = new VDGObjectMarkImpl<Partition>(partition);
        // The color is registered before updatePartition runs, because updatePartition looks the
        // color up in this list.
        this.colors.add(color);

        // mark all outputs with the new color
        for (VariableVDGNode v : vs) {
          v.attachMark(color);
        }
        updatePartition(partition);
      }
    }
    return partitions;
  }

  /**
   * The partition must already have a color in colors, since getColor returns null otherwise.
   * Evaluations are absorbed until a pass adds none; each pass either marks and removes at least
   * one eval or breaks, so the loop ends. Filters are checked once, after that closure, so their
   * input test sees every eval the partition took in.
   */
  public void updatePartition(Partition partition)
  {
    List<EVDGNode> allEvals = this.vdg.getEvalAsList();
    List<FVDGNode> allFilters = this.vdg.getFiltersAsList();

    List<EVDGNode> newEvals = new ArrayList<EVDGNode>();
    VDGMark partitionColor = getColor(partition);
    while (!allEvals.isEmpty()) {
      for (EVDGNode eval : allEvals) {
        // An eval qualifies only if it has no mark of this color's type yet and AQGUtil reports
        // all its inputs marked for the partition; absorbing it adds it to the partition's
        // variables, so evals that read it can qualify in the next pass.
        if (eval.getMark(partitionColor.getType()) == null && AQGUtil.hasAllInputMarked(eval, partition)) {
          newEvals.add(eval);
          eval.attachMark(partitionColor);
          TinySet <Key<VariableVDGNode>> newKeys = computeEffectOfEvalOnKeys(partition.getKeys(), eval);
          partition.setKeys(newKeys);
          partition.addVariable(eval);
        }
      }
      if (!newEvals.isEmpty()) {
        allEvals.removeAll(newEvals);
        newEvals.clear();
        
      } else {
        break;
      }
    }
    for (FVDGNode filter : allFilters) {
      if (filter.getMark(partitionColor.getType()) == null && AQGUtil.hasAllInputMarked(filter, partition)) {
        filter.attachMark(partitionColor);
        computeEffectOfFilterOnKeys(partition, filter);
      }
    }
  }

  /**
   * Returns the input keys unchanged, so evaluations only add variables to a partition and never
   * alter its keys.
   */
  private TinySet <Key<VariableVDGNode>> computeEffectOfEvalOnKeys(TinySet <Key<VariableVDGNode>> inputKeys, EVDGNode evalNode)
  {
    // Currently EVDG is not used to optimize ...
    return inputKeys;
  }

  /**
   * Only trusted filters with exactly one term change keys. For an is-null or constant-binding
   * term, each variable equivalent to a filter input that carries some partition's color is
   * stripped from this partition's keys.
   */
  private void computeEffectOfFilterOnKeys(Partition partition, FVDGNode filterNode) 
  {
    // A single-term "is null" or constant binding filter on v removes v from the keys.
    if (!filterNode.isTrusted()) {
      return;
    }
    Disjunction d =  filterNode.getDisjunction();
    // ignore predicates with OR's etc
    if (d.countTerms() != 1) {
      return;
    }
    boolean isNullTerm = d.isIsNullTerm();
    boolean isSimpleConstantBindingRelation =  d.isConstantBindingRelation() && d.countTerms() == 1; 
    if (isNullTerm || isSimpleConstantBindingRelation) {
      for (VDGLink link : filterNode.getIncomingLinks()) {
        VariableVDGNode var = (VariableVDGNode) link.getSource();
        EquivalenceClass <VariableVDGNode> eqClass = this.equivManager.getEquivalenceClass(var);
        for (VariableVDGNode eqVar : eqClass.getElements()) {
          Partition newPartition = getPartition(eqVar);
          if (newPartition != null) { // are we sure newPartition == partition
            updatePartitionKeysDueToFilter(partition, eqVar);
          }
        }
      }
    }
  }

  /**
   * Compares by identity and retargets every color that wrapped oldPartition, so nodes already
   * marked keep their marks but getPartition now resolves them to newPartition.
   */
  public void updateColor(Partition newPartition, Partition oldPartition)
  {
    for (VDGObjectMarkImpl<Partition> color : this.colors) {
      if (color.getObject() == oldPartition) {
        color.setObject(newPartition);
      }
    }
  }

  private VDGObjectMarkImpl<Partition> getColor(Partition partition)
  {
    for (VDGObjectMarkImpl<Partition> color : this.colors) {
      if (color.getObject() == partition) {
        return color;
      }
    }
    return null;
  }

  /**
   * Returns null for a variable with no object mark or whose mark is not one of this computation's
   * colors.
   */
  private Partition getPartition(VariableVDGNode var)
  {
    for (VDGObjectMarkImpl<Partition> color : this.colors) {
      if (color == var.getMark(VDGMarkType.OBJECT)) {
        return color.getObject();
      }
    }
    return null;
  }

  /**
   * Key objects are edited in place: every attribute set containing var is removed, so key
   * [(a),(b)] with var a becomes [(b)]. A key left empty, such as [(a)], is replaced by one
   * single-attribute key per partition variable, so variables x and y yield [(x)] and [(y)].
   */
  private void updatePartitionKeysDueToFilter(Partition partition, VariableVDGNode var)
  {
    TinySet <Key<VariableVDGNode>> inputKeys = partition.getKeys();
    // TODO: We should remove Key that contain EXACTLY the single variable 'var' !!!
    TinySet <Key<VariableVDGNode>> updatedKeys = new TinySet <Key<VariableVDGNode>>();
    
    List<EquivalentKeyAttributeSet <VariableVDGNode>> attrsToBeRemoved =  new ArrayList <EquivalentKeyAttributeSet <VariableVDGNode>> ();
    boolean attrUsedInFilter = false;
    for (Key<VariableVDGNode> key : inputKeys) {
      for (int j = 0; j < key.getElements().size(); j++) {
        EquivalentKeyAttributeSet <VariableVDGNode> keyAttrSet = key.getElements().get(j);
        attrUsedInFilter = false;
        for (VariableVDGNode keyAttribute : keyAttrSet) {
          // Matching uses equals, so only var itself counts here; its equivalents come through
          // separate calls from computeEffectOfFilterOnKeys.
          if (keyAttribute.equals(var)) {
            attrUsedInFilter = true;
            break;
          }
        }
        if (attrUsedInFilter) {
          attrsToBeRemoved.add(keyAttrSet);
        }
      }
      if (!attrsToBeRemoved.isEmpty()) {
        key.removeAll(attrsToBeRemoved);
      }

      // Every attribute of the key is bound by the filter:
      // each variable of the partition becomes a single-attribute key
      if (key.isEmpty()) {
        for (VariableVDGNode partitionVar: partition.getVariables()) {
          Key <VariableVDGNode> newKey = new Key <VariableVDGNode> (partitionVar);
          updatedKeys.add(newKey);
        }
      } else {
        updatedKeys.add(key);
      }
    }
    // TODO: Should remove duplicate keys !!!
    partition.setKeys(updatedKeys);
  }

  public EquivalenceManager <VariableVDGNode> getEquivManager()
  {
    return this.equivManager;
  }

  /**
   * Produces one key per pair of outer and inner keys, so the count is their product and is zero
   * if either set is empty. Each new key holds all outer attribute sets plus the inner ones not
   * bound by the join equality; outer [(o)] with inner [(i1),(i2)] and i1 bound gives [(o),(i2)].
   */
  private TinySet <Key<VariableVDGNode>> computeCartesianProductKeysForLOJ(TinySet <Key<VariableVDGNode>> outerSideKeys,
                                                                    TinySet <Key<VariableVDGNode>> nonOuterSideKeys,
                                                                    BlockExtensionImpl loj)
  {
    TinySet <Key<VariableVDGNode>> newKeys = new TinySet <Key<VariableVDGNode>>();
    
    for (Key<VariableVDGNode> key1 : outerSideKeys) {
      for (Key<VariableVDGNode> key2 : nonOuterSideKeys) {
        Key<VariableVDGNode> newKey = new Key<VariableVDGNode>(key1.size() + key2.size());
        for (EquivalentKeyAttributeSet <VariableVDGNode> attributes1 : key1) {
          newKey.add(attributes1);
        }
        for (EquivalentKeyAttributeSet <VariableVDGNode> attributes2 : key2) {
          if (!isAttributeSetUsedInJoinCondition(attributes2, loj)) {
            newKey.add(attributes2);
          }
        }
        newKeys.add(newKey);
      }
    }
    return newKeys;
  }
}
