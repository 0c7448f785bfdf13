/*
 * Renders an operator tree as indented text. printPlanToString starts the recursion at depth zero.
 * serializeToString chooses its output by the node's type string and, for projections and
 * cartesian products, calls serializeChildren, which recurses one level deeper. addOffset indents
 * each level, and all text goes into one shared StringBuffer in visit order.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Tools;

import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ProjectionOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;
import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.ScanOpTree;

import java.util.List;

public class PlanTools {

  /**
   * Example: a projection with variables T.a, T.b over a scan of T yields the lines "project(", "
   * scan(", "    T", "  )", "  a,b", ")".
   */
  public static String printPlanToString (SQLOpTree opTree) {
    StringBuffer plan = new StringBuffer();
    serializeToString(plan, opTree, 0);
    return plan != null ? plan.toString() : null;
  }

  private static void serializeToString (StringBuffer buff,  
                                         SQLOpTree opTree,
                                         int offset) {

    // Children are written before the variable list, so the projected columns appear after the
    // subtree.
    if("PROJECTION".equals(opTree.getType())) {
      ProjectionOpTree pot = (ProjectionOpTree) opTree;
      addOffset(buff, offset);
      buff.append(    "project(\n");
      serializeChildren(buff, opTree, offset);

      addOffset(buff, offset + 1);
      List variables = pot.getVariables();

      for(int i = 0; i < variables.size(); i++) {
        // Each variable must be table-qualified. "T.a" splits into ["T","a"] and only "a" is
        // printed; a name without a dot has no parts[1] and throws.
        String [] parts = ((String)variables.get(i)).split ("\\.");
        buff.append(parts[1]);
        // Commas go only between names, never after the last.
        if(i < variables.size() - 1) {
          buff.append(",");
        } 
      }
      buff.append("\n");
      addOffset(buff, offset);
      buff.append(")\n");
    } 
    if("SELECTION".equals(opTree.getType())) {

    }
    
    if("CARTESIANPRODUCT".equals(opTree.getType())) {

      addOffset(buff, offset);
      buff.append(    "cartesian(\n");
      serializeChildren(buff, opTree, offset);

      buff.append(")\n");
      
    }
    
    // Only the table name is printed here; this branch does not visit any children.
    if("SCAN".equals(opTree.getType())) {
      ScanOpTree scanot = (ScanOpTree) opTree;
      addOffset(buff, offset);
      buff.append(    "scan(\n");
      addOffset(buff, offset + 1);            
      buff.append(scanot.getTable());
      buff.append("\n");
      addOffset(buff, offset);
      buff.append(")\n");
    }
    if("SJOIN".equals(opTree.getType())) {
      addOffset(buff, offset);
      buff.append(    "sjoin(\n");
      addOffset(buff, offset + 1);            
      buff.append("\n");
      addOffset(buff, offset);
      buff.append(")\n");
    }
    
    if("SJOIN".equals(opTree.getType())) {
      addOffset(buff, offset);
      buff.append(    "sloj(\n");
      addOffset(buff, offset + 1);            
      buff.append("\n");
      addOffset(buff, offset);
      buff.append(")\n");
    }
  }

  private static void serializeChildren (StringBuffer buff, 
                                         SQLOpTree opTree, 
                                         int offset) {
    // Children are visited in list order, each at offset + 1.
    List children = opTree.getChildren();
    for(int i = 0; i < children.size(); i++){
      serializeToString(buff, (SQLOpTree) children.get(i), offset +1);
    }
  }

  
  /**
   * Each level adds two spaces; offset 0 adds nothing.
   */
  private static void addOffset (StringBuffer buff, int offset) {
    for(int i = 0; i < offset; i++) {
      buff.append("  ");
    }
  }
}
