package com.torvevia.datafederator.server.engine.optimizer.rules;

import com.torvevia.datafederator.server.engine.common.util.CombinationsGenerator;
import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EquivalenceManager;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGIntegerMark;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGIntegerMarkImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGMarkType;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGReachableMark;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.WVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.VDGReachableMarkImpl;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers for the binding computation over a VDG. Colours and reachability are kept as
 * marks on the VDG nodes, so each pass either clears or overwrites the marks it depends on before
 * reading them.
 */
public class ComputeBindingsUtil
{

   /**
    * Color type that represents Expression variables.
    */
   static final int EXP_COLOUR = 1;

   /**
    * Color type that represents Dependent variables.
    */
   static final int DEP_COLOUR = 0;

   /**
    * Dummy color type that represents unset Coloring.
    */
   static final int NO_COLOUR = -1;

   /**
    * Returns the VDGReachableMark from a given VDG Node.
    * 
    * @param vdgNode VDG Node to get the mark from
    * @return the VDGReachableMark of the given VDG node, or null if there is no such mark.
    */
   static VDGReachableMark getReachableMark( VDGNode vdgNode )
   {
      // The cast assumes that any mark of type REACHABLE is a VDGReachableMark. The result is null
      // when the node has never been marked, and callers such as extendUnlinkedLeaves dereference
      // it without a check.
      VDGReachableMark mark = (VDGReachableMark) vdgNode.getMark( VDGMarkType.REACHABLE );
      return mark;
   }

   /**
    * Sets the VDGReachableMark for a given VDG node. If it doesn't exists, it creates a new one.
    * 
    * @param vdgNode VDGNode to set the mark to
    * @param reachable boolean mark to set
    */
   static void setReachableMark( VDGNode vdgNode, boolean reachable )
   {
      // At most one mark per type is kept on a node, so an existing mark is updated in place
      // rather than a second one being attached.
      VDGReachableMark mark = (VDGReachableMark) vdgNode.getMark( VDGMarkType.REACHABLE );
      if (mark == null)
      {
         vdgNode.attachMark( new VDGReachableMarkImpl( reachable ) );
      }
      else
      {
         mark.setReachable( reachable );
      }
   }

   /**
    * Returns the VDGIntegerMark of a given VDG node or a NO_COLOR if there is no such mark.
    * 
    * @param vdgNode
    * @return the VDGIntegerMark of the VDG node or NO_COLOR.
    */
   static int getColour( VDGNode vdgNode )
   {
      // An unmarked node reads as NO_COLOUR (-1). Real colours must therefore never be -1, or they
      // would be taken for "uncoloured".
      VDGIntegerMark mark = (VDGIntegerMark) vdgNode.getMark( VDGMarkType.INTEGER );
      if (mark == null)
      {
         // vdgNode is not marked
         return NO_COLOUR;
      }
      return mark.getInt();
   }

   /**
    * Sets the VDGIntegerMark in a given VDG node if it doesn't already exists. Otherwise the existing mark's value is
    * changed.
    * 
    * @param vdgNode VDG node to get or set the mark
    * @param colour the color type
    * @see VDGIntegerMark
    */
   static void setColour( VDGNode vdgNode, int colour )
   {
      // This reuses the existing INTEGER mark so that a node never carries two colours at once.
      VDGIntegerMark mark = (VDGIntegerMark) vdgNode.getMark( VDGMarkType.INTEGER );
      if (mark == null)
      {
         vdgNode.attachMark( new VDGIntegerMarkImpl( colour ) );
      }
      else
      {
         mark.setInt( colour );
      }
   }

   /**
    * Propagates the information that nodes passed are not reachable to its descendencies: nodes that are not reachable
    * anymore since the ones passed are not reachable.
    * 
    * @param nonReachable List of <code>VVDGNode</code>, with all non-behind Variables.
    */
   static void propagateNonReachable( List<VVDGNode> nonReachable )
   {
      // This is a breadth-first walk with no visited set. A node that is reachable along several
      // paths is queued and marked once per path. A cycle in the outgoing links would make the
      // loop endless.
      List<VDGNode> toVisit = new LinkedList<VDGNode>();
      toVisit.addAll( nonReachable );
      while (!toVisit.isEmpty())
      {
         // Removing from the head of a LinkedList is constant time, which is why a LinkedList is
         // used for the queue.
         VDGNode currentNode = toVisit.remove( 0 );
         setReachableMark( currentNode, false );
         VDGLink[] outLinks = currentNode.getOutgoingLinks();
         for (int i = 0; i < outLinks.length; i++)
         {
            VDGNode destination = outLinks[i].getDestination();
            toVisit.add( destination );
         }
      }
   }

   /**
    * Propagates the information that node passed is reachable to its descendencies: nodes that are reachable now since
    * the one passed. Only nodes whose father nodes are all reachable (either it is the one passed or already known as
    * reachable; in that case an inconsistency could be introduced on given node) are accepted.
    * 
    * @param reachable VDGNode that is reachable.
    */
   static void propagateReachable( VDGNode reachable )
   {
      // A node is marked reachable only once every one of its sources is marked reachable. A node
      // with a single unmarked parent stays unmarked until that parent is propagated in a later
      // call.
      List<VDGNode> toVisit = new LinkedList<VDGNode>();
      toVisit.add( reachable );
      while (!toVisit.isEmpty())
      {
         VDGNode currentNode = toVisit.remove( 0 );
         VDGLink[] outLinks = currentNode.getOutgoingLinks();
         for (int i = 0; i < outLinks.length; i++)
         {
            VDGNode destination = outLinks[i].getDestination();
            boolean allInputReachable = true;
            VDGLink[] inLinks = destination.getIncomingLinks();
            for (int j = 0; j < inLinks.length; j++)
            {
               VDGNode source = inLinks[j].getSource();
               // A missing mark counts the same as an explicit false. Sources that were never
               // visited therefore block propagation.
               if (getReachableMark( source ) == null || getReachableMark( source ).isReachable() == false )
               {
                  // one of the input variables does not have reachable mark or it's not object reachable
                  allInputReachable = false;
                  break;
               }
            }
            if (allInputReachable)
            {
               setReachableMark( destination, true );
               // A destination is re-queued each time one of its parents makes it fully reachable.
               // It can be visited more than once, but each visit only re-sets the same true mark.
               toVisit.add( destination );
            }
         }
      }
   }

   /**
    * Propagates the information of the reachable variables to its descent variables.
    * 
    * @param reachables a list of <code>VVDGNode</code> that are Reachable
    * @see ComputeBindingsUtil#propagateReachable(VDGNode) to check which are the nodes that will be considered greachable.
    */
   static void propagateReachable( List<VVDGNode> reachables )
   {
      // Each starting node is propagated separately. Because of the all-parents rule, the order of
      // the list can decide how much is marked before a later start completes a node's inputs.
      Iterator<VVDGNode> iter = reachables.iterator();
      while (iter.hasNext())
      {
         VDGNode vdgNode = iter.next();
         propagateReachable( vdgNode );
      }
   }

   /**
    * Returns a list of colored nodes, given a specific vdg and a intercolor.
    * 
    * @param vdg Var Dependencies Graph where nodes are searched
    * @param color a specific colour identifier
    * @return C - list of nodes which are marked with a given colour
    */
   static List<VDGNode> getColouredNodes( VDG vdg, int color )
   {
      List<VDGNode> result = new ArrayList<VDGNode>();
      // Only nodes that carry an INTEGER mark are returned by getAllNodes here, so the cast and
      // getInt below never see a missing mark.
      List<VDGNode> allColors = vdg.getAllNodes( VDGMarkType.INTEGER );
      Iterator<VDGNode> iter = allColors.iterator();
      while (iter.hasNext())
      {
         VDGNode vdgNode = iter.next();
         VDGIntegerMark mark = (VDGIntegerMark) vdgNode.getMark( VDGMarkType.INTEGER );
         if (mark.getInt() == color)
         {
            result.add( vdgNode );
         }
      }
      return result;
   }

   /**
    * Returns a list of non-reachable nodes, given a specific vdg
    * 
    * @param vdg Var Dependencies Graph where nodes are searched
    * @return NR - list of non reachable nodes if found, empty List otherwise
    */
   static List<VDGNode> getNR( VDG vdg )
   {
      List<VDGNode> result = new ArrayList<VDGNode>();
      List<VDGNode> allVars = vdg.getAllNodes();
      // first add all unreachable nodes
      Iterator<VDGNode> iter = allVars.iterator();
      while (iter.hasNext())
      {
         VDGNode vdgNode = iter.next();
         VDGReachableMark mark = (VDGReachableMark) vdgNode.getMark( VDGMarkType.REACHABLE );
         // A node with no reachable mark is counted as non-reachable, the same as a false mark. On
         // a fresh VDG every node ends up in the result.
         if (mark != null && mark.isReachable())
         {
            /* 
             This vdgNode is object reachable so continue with the search of unreachable vars 
             since (for us, object reachable vars is the same as reachable ones)
             */
            continue;
         }
         result.add( vdgNode );
      }
      return result;
   }

   /**
    * Returns the common colour's equivalence from a the set of marked Vars that are father nodes of <code>vdgNode</code>.
    * The definition of equivalence is passed by parameter.
    * 
    * @param vdgNode node to get the colour of its father nodes.
    * @param eqManager object that defines the equivalence between colours.
    * @return the common colour from all the father's Vars colours. Returns NO_COLOUR if no common colour is available.
    * @see ComputeBindingsUtil#NO_COLOUR
    */
   static int getCommonInputColor( VDGNode vdgNode, EquivalenceManager<Integer> eqManager )
   {
      boolean haveSameColor = true;
      // The result starts as NO_COLOUR. A node with no incoming links therefore returns NO_COLOUR,
      // even though haveSameColor stays true.
      int color = ComputeBindingsUtil.NO_COLOUR;
      // a PROJECTION will have exactly only one parent
      // we take the color of the firstone (or none) and we compare it with the other (none existent in this case)
      VDGLink in[];
      in = vdgNode.getIncomingLinks();
      for (int iIn = 0; iIn < in.length; iIn++)
      {
         VDGLink inLink = in[iIn];
         // This check is always true inside the loop, because the loop only runs while incoming
         // links exist.
         if (vdgNode.getIncomingLinks().length != 0)
         {
            // the first time we will assign a new color
            int theColor = getColour( inLink.getSource() );
            // A single uncoloured parent is enough to make the result NO_COLOUR. Colour is only
            // inherited when every parent is coloured.
            if (theColor == ComputeBindingsUtil.NO_COLOUR)
            {
               haveSameColor = false;
               break;
            }
            else
            {
               if (color == ComputeBindingsUtil.NO_COLOUR)
               {
                  color = theColor;
               }
               else
               {
                  // Colours are compared through the equivalence manager, not with ==. Two leaf
                  // colours merged earlier by an equality filter therefore count as common, and
                  // the first parent's colour is returned.
                  if (!eqManager.isEquivalent( new Integer( color ), new Integer( theColor ) ))
                  {
                     haveSameColor = false;
                     // the two colors are NOT the same so we'll not have a common color
                     break;
                  }
               }
            }
         }
      }
      if (haveSameColor)
      {
         return color;
      }
      else
      {
         return ComputeBindingsUtil.NO_COLOUR;
      }

   }

   /**
    * Colors every possible VDG node from a VDG graph with the EXPRESSION color, given a BlockExpression that contains
    * this VDGs and a list of leaves to be coloured.
    * 
    * @param vdg Var Dependencies Graph over which expressions are to be coloured
    * @param be Block that k born from this VDG
    * @param expressionLeaves CQGNode leaves to be coloured
    * @see ComputeBindingsUtil#EXP_COLOUR to get which the type is.
    */
   static void colourMaximumExpression( VDG vdg, BlockExpression be, List<CQGNode> expressionLeaves )
   {
      // Colours left over from a previous run, such as leaf IDs from checkAllLeavesConnected, must
      // be cleared. Otherwise stale values equal to 0 or 1 would read as DEP or EXP.
      vdg.removeMarks( VDGMarkType.INTEGER );
      // first put in the allVars all those who are in leaves
      // and remember that this could be more than one per leaf
      List<VVDGNode> allVars = new ArrayList<VVDGNode>();
      Iterator<CQGNode> iterLeaves = expressionLeaves.iterator();
      while (iterLeaves.hasNext())
      {
         CQGNode expressionLeaf = iterLeaves.next();
         allVars.addAll( vdg.getVDGLeavesAsList( expressionLeaf ) );
      }

      // colour the leaf variables as EXPRESSION
      Iterator<VVDGNode> iterVar = allVars.iterator();
      while (iterVar.hasNext())
      {
         VVDGNode var = iterVar.next();
         setColour( var, EXP_COLOUR );
      }
      List<EVDGNode> allEvals = vdg.getEvalsAsList( be );

      List<EVDGNode> delta = new ArrayList<EVDGNode>();
      // This is a fixed-point loop. Each pass colours the evals whose parents are all EXP, and
      // coloured evals are dropped from allEvals. The loop stops when a pass adds nothing or when
      // allEvals is emptied.
      while (true)
      {
         Iterator<EVDGNode> iterEval = allEvals.iterator();
         while (iterEval.hasNext())
         {
            EVDGNode eval = iterEval.next();
            boolean needsColoured = true;
            VDGLink in[];
            in = eval.getIncomingLinks();
            for (int iIn = 0; iIn < in.length; iIn++)
            {
               VDGLink inLink = in[iIn];
               // parent is not EXPRESSION colored
               if (getColour( inLink.getSource() ) != ComputeBindingsUtil.EXP_COLOUR)
               {
                  needsColoured = false;
                  break;
               }
            }
            if (needsColoured)
            {
               // apply color EXPRESSION to this
               setColour( eval, EXP_COLOUR );
               // prepare to continue over new ones if found
               delta.add( eval );
            }
         }

         if (delta.size() == 0)
         {
            // no new eval coloured: finalize process with what we have so far
            break; // end while(true)
         }
         // When every remaining eval was coloured in one pass, allEvals ends up empty. The
         // dependent-colouring loop below then has nothing to visit.
         if (delta.size() == allEvals.size())
         {
            // ALL the eval nodes were coloured in this step
            allEvals.removeAll( delta );
            // finalize process with what we have so far
            break; // end while(true)
         }
         // we also need to remove delta which contains all the new guys
         // in next loop we should find more than we have now or none (leaving the while for those we have now)
         allEvals.removeAll( delta );
         // delta must be cleared between passes, or the size tests above would count evals from
         // earlier passes.
         delta.clear();
      }
      // the remaining evals having some parent with EXP_COLOUR are coloured as DEP_COLOUR
      Iterator<EVDGNode> iterEval = allEvals.iterator();
      while (iterEval.hasNext())
      {
         EVDGNode eval = iterEval.next();
         VDGLink in[];
         boolean isDependent = false;
         in = eval.getIncomingLinks();
         for (int iIn = 0; iIn < in.length; iIn++)
         {
            VDGLink inLink = in[iIn];
            // get the current colour of the parent
            if (getColour( inLink.getSource() ) == ComputeBindingsUtil.EXP_COLOUR)
            {
               // this is a dependent variable
               isDependent = true;
               break;
            }
         }
         if (isDependent)
         {
            setColour( eval, DEP_COLOUR );
         }
      }

      // filters: EXPRESSION if all parents are EXPRESSION coloured, DEP if only some are
      List<FVDGNode> allFilters = vdg.getFiltersAsList( be );
      Iterator<FVDGNode> iterFilt = allFilters.iterator();
      while (iterFilt.hasNext())
      {
         FVDGNode filter = iterFilt.next();
         boolean isPartialDependent = false;
         // This starts as true, so a filter with no incoming links is coloured EXP.
         boolean isFullDependent = true;

         VDGLink in[];
         VDGNode vdgNode;
         in = filter.getIncomingLinks();
         for (int iIn = 0; iIn < in.length; iIn++)
         {
            VDGLink inLink = in[iIn];
            vdgNode = inLink.getSource();
            if (getColour( vdgNode ) == ComputeBindingsUtil.EXP_COLOUR)
            {
               isPartialDependent = true;
            }
            else
            {
               isFullDependent = false;

            }
         }
         // Filters are checked once, after the evals are final, so an EXP filter never feeds back
         // into eval colouring. Filters with no EXP parent stay uncoloured.
         if (isFullDependent)
         {
            setColour( filter, EXP_COLOUR );
         }
         else if (isPartialDependent)
         {
            setColour( filter, DEP_COLOUR );
         }
      }

      // LOF nodes having some EXPRESSION coloured parent are coloured as DEP_COLOUR
      LOFVDGNode[] allLOFs = vdg.getLof();
      for (int idx = 0; idx < allLOFs.length; ++idx)
      {
         LOFVDGNode lof = allLOFs[ idx];
         boolean isPartialDependent = false;
         VDGLink in[];
         VDGNode vdgNode;

         in = lof.getIncomingLinks();
         for (int iIn = 0; iIn < in.length; iIn++)
         {
            VDGLink inLink = in[iIn];
            vdgNode = inLink.getSource();
            if (getColour( vdgNode ) == ComputeBindingsUtil.EXP_COLOUR)
            {
               // if parent is coloured as EXPRESSION type
               isPartialDependent = true;
               break;
            }
         }
         if (isPartialDependent)
         {
            setColour( lof, DEP_COLOUR );
         }
      }

      // LOE nodes having some EXPRESSION coloured parent are coloured as DEP_COLOUR
      LOEVDGNode[] allLOEs = vdg.getLoe();
      for (int idx = 0; idx < allLOEs.length; ++idx)
      {
         LOEVDGNode loe = allLOEs[ idx];
         // The father variable is overwritten with each source. Only the colour test on it
         // matters, not its final value.
         VDGNode father = loe;
         boolean isDependent = false;
         VDGLink in[];

         in = father.getIncomingLinks();
         for (int iIn = 0; iIn < in.length; iIn++)
         {
            VDGLink fatherLink = in[iIn];
            father = fatherLink.getSource();
            if (getColour( father ) == ComputeBindingsUtil.EXP_COLOUR)
            {
               isDependent = true;
               break;
            }
         }
         if (isDependent)
         {
            setColour( loe, DEP_COLOUR );
         }
      }

      // W variables having some EXPRESSION coloured parent are coloured as DEP_COLOUR
      WVDGNode[] allWs = vdg.getWVariables();
      for (int idx = 0; idx < allWs.length; ++idx)
      {
         WVDGNode w = allWs[ idx];
         boolean isDependent = false;
         VDGNode father = w;

         VDGLink in[];
         in = w.getIncomingLinks();
         for (int iIn = 0; iIn < in.length; iIn++)
         {
            VDGLink wLink = in[iIn];
            father = wLink.getSource();
            if (getColour( father ) == ComputeBindingsUtil.EXP_COLOUR)
            {
               isDependent = true;
               // one of the parents is EXPRESSION coloured
               break;
            }
         }
         if (isDependent)
         {
            setColour( w, DEP_COLOUR );
         }
      }
   }

   /**
    * Verifies if all leaves from the <code>leaves</code> param, according to the <code>aqg</code> expecification, are
    * connected.
    * 
    * @param aqg AQG form where leaves are take.
    * @param leaves List of leaves to be jointed.
    * @return true if all leaves from parameter are connected, false otherwise.
    */
   static boolean checkAllLeavesConnected( AQGImpl aqg, List<CQGNode> leaves )
   {
      VDG vdg = aqg.getVDG();
      // Check if, through e and f functions, all leaves are connected
      // traverse all Evals and Filters inside the BlockExpression
      // at the very end
      // the coloring should be only on 1 color to all leaves
      // if this is not the case, then they are not connected correctly

      EquivalenceManager<Integer> eqManager = new EquivalenceManager<Integer>();
      // leaves must not be empty, since element 0 is read before any check. All leaves are
      // compared with this block by identity.
      BlockExpression be = aqg.getBlockExpression( leaves.get( 0 ) );
      // verify if we may have leaves from more than one block, if yes, directly return false
      Iterator<CQGNode> iterLeaves = leaves.iterator();
      while (iterLeaves.hasNext())
      {
         CQGNode leaf = iterLeaves.next();
         if (aqg.getBlockExpression( leaf ) != be)
         {
            // all leaves must belong to the same block expression otherwise,
            // they are definedly not connected
            return false;
         }
      }
      // at this point we are sure that all leaves are from the same
      // blockexpression. We should now verify with the leaves from this BlockExpression if all are connected
      // just get the VVDG Leaves associated to this leafs, colour their leaves with an individual colour and propagate that coloring
      vdg.removeMarks( VDGMarkType.INTEGER );
      iterLeaves = leaves.iterator();
      while (iterLeaves.hasNext())
      {
         CQGNode leaf = iterLeaves.next();
         List<VVDGNode> vvdgNodes = vdg.getVDGLeavesAsList( leaf );
         // Each leaf's ID is used as its colour, so IDs must be distinct and must not be -1.
         // Touching the equivalence class registers the colour, so a leaf with no connections
         // still counts as its own class.
         int leafColour = leaf.getID();
         // in the getEquivalenceClass call we are just creating the new eq class instead of creating a transient object
         eqManager.getEquivalenceClass( new Integer( leafColour ) );
         Iterator<VVDGNode> iterator = vvdgNodes.iterator();
         while (iterator.hasNext())
         {
            VDGNode vdgNode = iterator.next();
            ComputeBindingsUtil.setColour( vdgNode, leafColour );
         }
      }
      // now that we have coloured all the leaf Vars, lets traverse the vdg looking for all
      // eval and filter nodes
      List<VDGNode> allNodes = new ArrayList<VDGNode>();
      List<EVDGNode> allEvals = vdg.getEvalsAsList( be );
      Iterator<EVDGNode> iterEval = allEvals.iterator();
      while (iterEval.hasNext())
      {
         EVDGNode eval = iterEval.next();
         // Constant evals are skipped so that they cannot link leaves. Only connections propagated
         // from leaf variables count.
         if (!eval.isConstant())
         {
            allNodes.add( eval );
         }
      }
      List<FVDGNode> allFilters = vdg.getFiltersAsList( be );
      Iterator<FVDGNode> iterFilt = allFilters.iterator();
      while (iterFilt.hasNext())
      {
         FVDGNode filter = iterFilt.next();
         // Only filters that are simple variable equalities are considered. They are the nodes
         // that merge two colours in the else branch below.
         if (filter.isSimpleVariableEquality())
         {
            allNodes.add( filter );
         }
     }

      List<VDGNode> delta = new ArrayList<VDGNode>();
      while (true)
      {
         int classCount = eqManager.getEquivalentClasses().size();
         // for each node of the variable-dependency graph of the expression
         // verify if all its parents are coloured with the same color, in this case
         // colour the node and put it in a delta list
         Iterator<VDGNode> iterNode = allNodes.iterator();
         while (iterNode.hasNext())
         {
            VDGNode cNode = iterNode.next();
            // (interpretate this as a set of equivalence classes over colours since we may
            // have a different definition for equality (in the case of PROJECTION or UNION for example)
            if (cNode.getType() == VDGNodeTypes.E)
            {
               int commonInputColor = ComputeBindingsUtil.getCommonInputColor( cNode, eqManager );
               if (commonInputColor != ComputeBindingsUtil.NO_COLOUR)
               {
                  ComputeBindingsUtil.setColour( cNode, commonInputColor );
                  delta.add( cNode );
               }
            }
            else
            {
               // a node with two coloured inputs makes both colours equivalent
               VDGLink[] incomingLinks = cNode.getIncomingLinks();
               if (incomingLinks.length == 2)
               {
                  int color1 = ComputeBindingsUtil.getColour( incomingLinks[ 0]. getSource() );
                  int color2 = ComputeBindingsUtil.getColour( incomingLinks[ 1]. getSource() );
                  if (color1 != ComputeBindingsUtil.NO_COLOUR && color2 != ComputeBindingsUtil.NO_COLOUR)
                  {
                     // This merge takes effect on the next pass. getCommonInputColor then sees the
                     // two leaf colours as equivalent and can colour nodes that join them.
                     eqManager.setEquivalence( new Integer( color1), new Integer(color2) );
                  }

               }
            }
         }

         // The loop continues while some node was coloured and some remain, or while colours were
         // merged in this pass. Otherwise a single pass decides.
         if (delta.size() != 0)
         {
            if (delta.size() != allNodes.size())
            {
               allNodes.removeAll( delta );
               delta.clear();
               continue;
            }
            // ALL the nodes were coloured in this step
            allNodes.removeAll( delta );
         }
         else if (eqManager.getEquivalentClasses().size() != classCount)
         {
            continue;
         }

         // when we have more than 1 equivalence class, it means we are missing some connection
         // we are not dealing with constants, just only trust on what we propagated from leaves
         return eqManager.getEquivalentClasses().size() == 1;
      }
   }

   /**
    * Given a Valid BlockExpression that is coloured following the desired colour scheme, it completes <code>b</code>
    * with leaves that are possible bindings for this blocks. The only condition is that are connected with the other
    * leaves.
    * 
    * @param vdg VDG Graph from where leaves are got.
    * @param be BlockExpression coloured.
    * @param expressionLeaves list of CQGnodes that are leaves where more bindings should be applied.
    * @return List of extended Leaves
    * @throws LeSelectException
    */
   static List<CQGNode> extendUnlinkedLeaves( VDG vdg, BlockExpression be, List<CQGNode> expressionLeaves ) throws LeSelectException
   {
      // This assumes the VDG is a VDGImpl. Any other implementation makes the cast fail.
      AQGImpl aqg = ((VDGImpl) vdg).getAQG();

      // candidateSet is the set of other leaves that could be linked to those
      // in the existing expression (but still not)
      List<CQGNode> candidates = new ArrayList<CQGNode>();

      List<CQGNode> beLeaves = java.util.Arrays.asList(be.getLeaves());
      Iterator<CQGNode> iterLeaves = beLeaves.iterator();
      while (iterLeaves.hasNext())
      {
         CQGNode leaf = iterLeaves.next();
         if (expressionLeaves.contains( leaf ))
         {
            //  next
         }
         else
         {
            // this is done taking the first VVDG leaf only
            VVDGNode[] vNodes = vdg.getVDGLeaves( leaf );
            if (vNodes.length > 0)
            {
               VVDGNode vNode = vNodes[ 0];
               // The reachable mark is read without a null check, so the first VVDG leaf of every
               // candidate must already have been marked by the propagation steps.
               if (getReachableMark( vNode ).isReachable() && !candidates.contains( leaf ))
               {
                  candidates.add( leaf );
               }
            }
         } // end of loop over unlinked leaf
      }

      // here we have all candidateLeaves
      CombinationsGenerator<CQGNode> combinationGenerator = new CombinationsGenerator<CQGNode>();
      // Combinations are tried in the order the generator returns them, and the first connected
      // one wins. Each try also rewrites the INTEGER marks through checkAllLeavesConnected.
      List<List<CQGNode>> combinations = combinationGenerator.generateCombinations( candidates );
      Iterator<List<CQGNode>> iterComb = combinations.iterator();
      while (iterComb.hasNext())
      {
         List<CQGNode> combination = iterComb.next();
         // The expression leaves are appended after the candidates. checkAllLeavesConnected
         // therefore takes its block from the first candidate when there is one.
         combination.addAll( expressionLeaves );
         // verifiy if all elements of this combination are completely linked
         if (checkAllLeavesConnected( aqg, combination ))
         {
            return combination;
         }
      }
      // no combination of candidates is connected with the expression leaves
      return null;
   }

   /**
    * Gets a PlanVariableNodeCQGNodeImpl and return all direct subnodes coming from its inputs links (if not union) or
    * from its input links (if projection located at the right side of union...A projection over a projection will make
    * this it to fail) and projections father of the union nodes.
    * 
    * @param node PlanVariableNodeCQGNodeImpl to get its subnodes
    * @return array of subnode CQGNodes
    * @throws LeSelectException
    */
   static CQGNode[] getSubNodes( PlanNodeCQGNodeImpl node ) throws LeSelectException
   {
      CQGLink[] subNodeLinks = node.getOutgoingLinks();
      CQGNode[] subNodes = new CQGNode[ subNodeLinks.length];
      // Non-union nodes return their direct children. For a union, each child must be a
      // single-child projection that is skipped, so the grandchild is returned instead.
      if (!NodeType.UNION.equals( node.getPlanNode().getNodeType()))
      {
         for (int i = 0; i < subNodeLinks.length; i++)
         {
            subNodes[ i] = subNodeLinks[ i].getDestination();
         }
      }
      else
      {
         for (int i = 0; i < subNodeLinks.length; i++)
         {
            CQGNode projectionNode = subNodeLinks[ i].getDestination();
            // Children of type 0 skip the projection type check but must still have exactly one
            // outgoing link.
            if (projectionNode.getType() != CQGNode.AQG)
            {
               NodeType type = ((PlanNodeCQGNodeImpl) projectionNode).getPlanNode().getNodeType();
               if (!NodeType.PROJECTION.equals( type))
               {
                  throw new LeSelectInternalException( "There is no projection under an union" );
               }
            }
            CQGLink[] linksUnder = projectionNode.getOutgoingLinks();
            if (linksUnder.length != 1)
            {
               throw new LeSelectInternalException( "There is " + linksUnder.length + " under a projection" );
            }
            subNodes[ i] = linksUnder[ 0].getDestination();
         }
      }
      return subNodes;
   }

   /**
    * Test if it is possible to push the cache under this node.
    * 
    * @param node the node under which we want to push the cache
    * @return boolean test
    * @throws LeSelectException
    */
   public static boolean canPushCacheNodeUnder( CQGNode node ) throws LeSelectException
   {
      // Type-0 nodes are not plan nodes, and the cast below would fail on them. They always accept
      // the cache.
      if (node.getType() == CQGNode.AQG)
      {
         return true;
      }
      PlanNodeCQGNodeImpl planNodeCQGNode = (PlanNodeCQGNodeImpl) node;
      PlanNode planNode = planNodeCQGNode.getPlanNode();
      NodeType nodeType = planNode.getNodeType();
      // AGGREGATE is the only type named here that refuses the cache. Any type not listed also
      // falls through to false.
      if (NodeType.AGGREGATE.equals( nodeType))
      {
         return false;
      }
      else if (NodeType.UNION.equals( nodeType))
      {
         return true;
      }
      else if (NodeType.UNION_DISTINCT.equals( nodeType))
      {
         return true;
      }
      else if (NodeType.OUTER_JOIN.equals( nodeType))
      {
         return true;
      }
      else if (NodeType.GROUP_BY_AGGREGATE.equals( nodeType))
      {
         return true;
      }
      else if (NodeType.DISTINCT.equals( nodeType))
      {
         return true;
      }
      else if (NodeType.ORDER_BY.equals( nodeType))
      {
         return true;
      }
      else if (NodeType.PROJECTION.equals( nodeType))
      {
         return true;
      }
      else if (NodeType.STORE.equals( nodeType))
      {
         return true;
      }
      else if (NodeType.ACCESS.equals( nodeType))
      {
         return true;
      }
      else if (NodeType.TARGET_TABLE_ACCESS_RESTRICTION_NODE.equals( nodeType))
      {
         return true;
      }
      return false;
   }

   /**
    * Check if variable which outputs referenced in <code>arNode</code> are optional variables. If so AQGImpl.solveAccessRestrictions
    * can not be called.
    * 
    * @param arNode AccessRestrictionNode where unsolvedBindings have to be taken.
    * @param unsolvedBinding list of planVaraibles that have not been solved.
    * @return tru if all unsolvedBinding correspont to input variables in <code>arNode</code>.
    */
   static boolean onlyOptionalNeedResolution( AccessRestrictionNode arNode, List<PlanVariable> unsolvedBinding )
   {
      if (arNode == null)
      {
         // With no access restriction node there is nothing optional, so resolution is reported as
         // needed.
         return false;
      }
      List<PlanVariable> optVars = arNode.getOptionalVariables();
      // An empty unsolved list returns true.
      Iterator<PlanVariable> itVar = unsolvedBinding.iterator();
      while (itVar.hasNext())
      {
         if (!optVars.contains( itVar.next() ))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Render <code>arNode</code> as if all variables were solved. It is a safe method to call so LSO will not do a 
    * derivation over a AccessRestriction that has unsolved input variables.
    * 
    * @param accessRestriction AccessRestrictionNode where unsolved variables will be removed.
    */
   static void removeAllUnsolvedBindings( AccessRestrictionNode accessRestriction )
   {
      // The unsolved variables are copied first, because removeBinding may change the collection
      // that is being iterated.
      List<PlanVariable> toRemove = new ArrayList<PlanVariable>();
      Iterator<PlanVariable> it = accessRestriction.getUnsolvedVariables().iterator();
      while (it.hasNext())
      {
         toRemove.add( it.next() );
      }
      it = toRemove.iterator();
      while (it.hasNext())
      {
         accessRestriction.removeBinding( it.next() );
      }
   }
}
