package com.torvevia.datafederator.server.engine.optimizer.aqg;

/**
 * Enumeration of all CQG annotation.
 * Only one annotation instance is allowed per type and per CQG node.
 */
public enum CQGAnnotationType
{
    /** group by clause annotation. */
   GBAGG,
   /** local group by clause annotation. */
   LOC_GBAGG,
   /** group by clause on the rewriting repository. */
   REWRITING_GBAGG,
   /** key set annotation. */
   KEY,
   /** domain annotation. */
   DOMAIN,
   /** nullable annotation. */
   NULLABLE,
   /** contains estimated stats about the CQG node. */
   STATISTICS_ANNOTATION,
   /** contains a list of the variables that are actually produced by a CQG node. */
   OUTPUT_VARS, 
   /** contains the list of the variables that must be projected in output of a LOJ block in order to perfom subquoing
    * of the inner sub-block on the columns of the join predicate of the FOJ. */
   SJ_NEEDREDUCVARS,
   /** contains the list of the new reduction variables that can be used in the sub-block of a LOJ
    * and that were not present before the subquoing operation. */
   SJ_REDUCVARS,
   /** contains the var dependency of a CQG.
    * Includes functional dependent variables as well as functional implied (implied by requoing) variables. */
   VAR_DEPENDENCY,
   /** legacy annotation used to display information in UI explain graph. */
   UI_EXPLAIN_INFO,
   /** new output var annotation. */
   PROJECTED_VARS,
   /** additional generated filter variables annotation. */
   FILTER_VARS;

   /**
    * Looks up a constant by its exact declared name, as produced by name() or toString(). A name
    * that matches no constant makes valueOf throw IllegalArgumentException, and a null name throws
    * NullPointerException; neither is caught here.
    */
   public static CQGAnnotationType getAnnotationTypeByString(String annotationName)
   {
      // Matching is case sensitive, so "key" does not resolve to KEY.
      return valueOf(annotationName);
   }
}
