package com.torvevia.datafederator.server.engine.optimizer.aqg;

import com.torvevia.datafederator.server.engine.optimizer.AccessRestrictionNode;
import com.torvevia.datafederator.server.engine.optimizer.Localization;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.legacycore.LeSelectException;

import java.util.List;

/**
 * Basic interface for all CQG nodes.
 * 
 * A CQG node contains all kind of annotations but does not contain
 * any details about the sub nodes. It is really a CQG node in a CQG 
 * context.
 * 
 * It provides access to :
 * - incoming links
 * - outcoming links
 * - subnodes (for construction)
 * - toIdString : a short string identifying the CQG (short XML output) 
 */
public interface CQGNode extends Comparable
{
   /** type indicating a communication node (AQG). */
   public static final int AQG = 0;

   /** type indicating an operator node. */
   public static final int NOT_AQG = 1;

   /** 
    * Each node is identified by an ID. To be used in serialization.
    * @return this node ID.
    */
   public int getID();

   /**
    * @return all incoming CQGLinks that should be used for
    * navigating through all nodes.
    * Must be a duplicate.
    */
   public CQGLink[] getIncomingLinks();

   /**
    * @return all outcoming CQGLinks that should be used for
    * navigating through all nodes.
    * Must be a duplicate.
    */
   public CQGLink[] getOutgoingLinks();

   /**
    * @return the subnodes of this CQGNode
    */
   public List<CQGNode> getSubNodes();

   /**
    * @return the parent node of this CQG node.
    */
   public CQGNode getParentNode();

   /**
    * @return the type of this CQG node
    */
   public int getType();

   /**
    * A short string intended to identify the node. To be used
    * only by XML rendering difference.
    * @return the identifying string.
    */
   public String toIdString();

   /**
    * Returns the equivalent localization object of this CQG node that is
    * made of TL abstraction only.
    * @return the localization information for this CQG node.
    */
   public Localization getLocalization();

   /**
    * 
    * Retrieves the output variables of this node.
    * 
    * @return list of output variables
    * @throws LeSelectException 
    * @deprecated Only used by optimizer at once ruleset and in BlockExpressionBuilder
    */
   @Deprecated
   public List<PlanVariable> getOutputVariables() throws LeSelectException;

   /**
    * Get access restriction for a virtual AQG node.
    * This should return null for regular CQG nodes.
    * @return Returns the accessRestriction.
    */
   public AccessRestrictionNode getAccessRestriction();

   /**
    * Attach an annotation to this CQG node. At most one annotation
    * for each type is allowed.
    * @param annotation the annotation to add/replace if already
    * of the same type (erase previous if necessary)
    * @return the annotation replaced, null if none was there
    */
   public CQGAnnotation attachAnnotation(CQGAnnotation annotation);

   /**
    * Retrieve an annotation of the specified type if any.
    * @param typ the type of annotation to look for.
    * @return the annotation of the matching type if any, null if none.
    */
   public CQGAnnotation getAnnotation(CQGAnnotationType typ);

   /**
    * Set only the access restriction for an AQG Node.
    * @param accessRestriction The accessRestriction to set.
    */
   public void setAccessRestriction(AccessRestrictionNode accessRestriction);

   /**
    * Remove a specific annotation type.
    * @param typ the type of annotation to remove.
    */
   public void removeAnnotation(CQGAnnotationType typ);

   /**
    * Remove all annotation contained in this node.
    */
   public void removeAllAnnotations();

   /**
    * @return the parent CQG for this node.
    */
   public CQG getCQG();

   /**
    * Set the localization information for this node.
    * Use carefully, especially when building middle result node and setting some
    * forbidden annotations (like BE id)
    * @param localization The localization to set.
    */
   public void setLocalization(Localization localization);

   /**
    * Prints the CQG annotations of the given type for this node as an xml string.
    * @param type the type of annotation to print.
    * @return the xml string representation.
    */
   public String toXMLAnnotationString(CQGAnnotationType type);

   /**
    * Return the flag indicating that this CQG node was optimized.
    * If pre-analysis passes (like requoing) have already benefited
    * from optimization.
    * @return Returns the optimized flag.
    */
   public boolean isOptimized();

   /**
    * Set the flag indicating that this CQG node was optimized.
    * If pre-analysis passes (like requoing) have already benefited
    * from optimization.
    * @param optimized The optimized to set.
    */
   public void setOptimized(boolean optimized);

}
