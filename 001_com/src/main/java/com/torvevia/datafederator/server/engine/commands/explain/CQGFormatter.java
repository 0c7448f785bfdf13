/*
 * Renders a CQG as an indented text tree for an explain command. toString starts at the root, and
 * beautifyCQGNode sends each node to printPlanNode or beautifyAQG, both of which recurse into
 * sub-nodes. An AQG node can also list its block expressions, block extensions and VDG variables,
 * and each variable is expanded recursively along its links. Every method shares one
 * TreeIndentator, so each goDown must be matched by a goUp for later lines to line up; an optional
 * InfoGetter appends extra text per line. The flags are read only during rendering, so set them
 * before calling toString.
 */
package com.torvevia.datafederator.server.engine.commands.explain;

import com.torvevia.datafederator.server.engine.optimizer.AccessNode;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.OJoinNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.PlanTableVariable;
import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.aqg.AQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExpression;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockExtension;
import com.torvevia.datafederator.server.engine.optimizer.aqg.BlockID;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.EVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.FVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOEVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.LOFVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGLink;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VDGNodeTypes;
import com.torvevia.datafederator.server.engine.optimizer.aqg.VVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.WVDGNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.AQGCQGNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExpressionImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.BlockExtensionImpl;
import com.torvevia.datafederator.server.engine.optimizer.aqg.impl.PlanNodeCQGNodeImpl;
import com.sap.tracelog.TraceLog;

import java.text.DecimalFormat;
import java.util.List;

public class CQGFormatter {


  private static final String NEWLINE = "\n";
  /**
   * Package prefix with a trailing dot, added to info getter class names that do not already start
   * with it.
   */
  private final static String DEFAULT_INFO_GETTER_PACKAGE = CQGFormatter.class.getPackage().getName() + ".";
  
  /**
   * Selects how much detail an AQG node shows. It has no default, and it is compared by enum order
   * whenever an AQG node is rendered, so setTreeDisplayLevel must be called before rendering a
   * graph that contains one.
   */
  private TreeLevel treeLevel;
  /**
   * Pads integer IDs to at least two digits: 7 prints as 07, while 123 stays 123.
   */
  private static DecimalFormat formatter  = new DecimalFormat("00");
  private CQG cqg;
  private boolean printReverseVDGLink =  false;
  private boolean printOutputVariable = false;
  /**
   * When null, no method appends extra per-line information.
   */
  private InfoGetter info;


  /**
   * Holds the current depth and branch prefix for every recursive method, which is why goDown and
   * goUp calls must stay paired.
   */
  private TreeIndentator indentator;

  /**
   * When set, plan nodes omit their indentation, type and ID, and no method visits sub-nodes.
   */
  private boolean printCardinalityOnly = false;

  private boolean printLocalization = false;

  /**
   * When set, sub-nodes of the root are not visited.
   */
  private boolean printRootOnly = false;

  public CQGFormatter(CQG cqg) {
    indentator = new TreeIndentator();
    this.cqg = cqg;
  }

  /**
   * Resolves infoName to a class through InfoGetterRepository, qualifies it with this package when
   * needed, and instantiates it reflectively. Any failure, including an unknown name, is traced
   * and leaves info null, so rendering still works without the extra info.
   */
  public CQGFormatter(CQG cqg, String infoName) {
    this(cqg);
    if (infoName != null) {
      String infoGetterClassName = InfoGetterRepository.getGetterClassName(infoName);
      if ((infoGetterClassName != null) && !infoGetterClassName.startsWith(DEFAULT_INFO_GETTER_PACKAGE))
      {
        infoGetterClassName = DEFAULT_INFO_GETTER_PACKAGE + infoGetterClassName;
      }
      try {
        Class infoGetterClass = Class.forName(infoGetterClassName);
        info = (InfoGetter) infoGetterClass.newInstance();
        info.setInfoName(infoName);
      	}
      catch (Exception e) {
    	  TraceLog.M(e, e);
      }
    }
  }

  public CQGFormatter(CQG cqg, InfoGetter info) {
    this(cqg);
    this.info = info;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    // The root has no siblings and no parent, so both flags start true.
    boolean thisIsLastChild = true;
    boolean parentIsLastChild = true;
    buffer = beautifyCQGNode(buffer, cqg.getRoot(), thisIsLastChild, parentIsLastChild);
    return buffer.toString();
  }

  /**
   * Any node not of the AQG type must be a PlanNodeCQGNodeImpl, because printPlanNode casts it.
   */
  private StringBuilder beautifyCQGNode(StringBuilder buffer, CQGNode node, boolean isLastChild, boolean parentIsLastChild) {
    // type 0 is an AQG node, anything else wraps a plan node
    if (node.getType() == CQGNode.AQG) {
      buffer = beautifyAQG(buffer, node, isLastChild, parentIsLastChild);
    } else  {      
      buffer = printPlanNode(buffer, node, isLastChild, parentIsLastChild);
    }
    return buffer;
  }

  /**
   * Displays planNodes 
   * 
   * @param buffer
   * @param node
   * @param isLastChild
   * @param parentIsLastChild
   * @return
   */
  private StringBuilder printPlanNode(StringBuilder buffer, CQGNode node,
      boolean isLastChild, boolean parentIsLastChild) {
    // The root is printed without descending, so it gets no branch prefix; the goUp at the end
    // uses the same test so depth stays balanced.
    if (node.getParentNode() != null) {
      indentator.goDown(isLastChild, parentIsLastChild);
    }  
    PlanNode planNode = ((PlanNodeCQGNodeImpl) node).getPlanNode();
    if (!printCardinalityOnly) {
    	buffer.append(indentator.getIndentation());
        buffer.append(planNode.getNodeType().getName());
        buffer = beautifyOID(buffer, node.getID());
    }
    // Localization is shown in braces: the localization's own text for non-local nodes, and the
    // word local otherwise.
    if(printLocalization) {
      buffer.append("{");
      if(!node.getLocalization().isLocal()) {
        buffer.append(node.getLocalization());
      } else {
        buffer.append("local");
      }
      buffer.append("}");
    }    
    if (planNode.getNodeType() == NodeType.ACCESS) {
      AccessNode access = (AccessNode) planNode;
      // Prefers the table alias and falls back to the table name; the qualified name follows in
      // square brackets.
      String name = access.getTable().getAlias();
      if (name == null) {
        name = access.getTable().getName();
      }      
      buffer.append(" " + name + " [" + access.getTable().getQualifiedName() + "]");
    } else if (planNode.getNodeType() == NodeType.OUTER_JOIN) {
      OJoinNode oj = (OJoinNode) planNode;
      // Each join disjunction is appended as its SQL text inside its own brackets.
      int count = oj.countDisjunctions();
      for (int i = 0; i < count; i++) {
        buffer.append("[" + oj.getDisjunction(i).toSQLString() + "]");
      }
    }  
    if (info != null) {
      // The last argument is true here, whereas beautifyAQG may pass false when block lines follow
      // the info.
      buffer = info.appendInfo(buffer, indentator, node, isLastChild, printCardinalityOnly, true);
    }
    buffer.append(NEWLINE);
    if (!this.printRootOnly && !this.printCardinalityOnly) {
	    List<CQGNode> children = node.getSubNodes();
	    for (int i = 0; i < children.size(); i++) {
	      // A child is last when it is the final list entry, and this node's own isLastChild
	      // becomes the child's parentIsLastChild.
	      buffer = beautifyCQGNode(buffer, children.get(i), (i + 1 == children.size()), isLastChild);
	    }
    }
    if (node.getParentNode() != null) {
      indentator.goUp();
    } 
    
    return buffer;
  }

  /**
   * Displays Aqg's informations
   * 
   * @param buffer command line output
   * @param node node describing the AQG
   * @param isLastChild
   * @param parentIsLastChild
   * @return String containing graphical display of AQG
   */
  private StringBuilder beautifyAQG(StringBuilder buffer, CQGNode node, boolean isLastChild, boolean parentIsLastChild) {
    // Unlike printPlanNode, an AQG node always descends, even when it is the root.
    indentator.goDown(isLastChild, parentIsLastChild);

    AQG aqg = ((AQGCQGNodeImpl) node).getAQG();

    buffer.append(indentator.getIndentation());
    buffer.append("AQG");
    buffer = beautifyOID(buffer, node.getID());
    if (printLocalization) {
      buffer.append("{");
      if (!node.getLocalization().isLocal()) {
        buffer.append(node.getLocalization());
      } else {
        buffer.append("local");
      }
      buffer.append("}");
    }
    // The info is marked as last only when the display level is NODE or earlier in TreeLevel's
    // order.
    boolean  infoIsLastChild = (treeLevel.compareTo(TreeLevel.NODE) <= 0); 
    if (info != null) {
      buffer = info.appendInfo(buffer, indentator, node, isLastChild, printCardinalityOnly, infoIsLastChild);
    }
    buffer.append(NEWLINE);

    BlockExpression[] bes = aqg.getBlockExpressions();
   	BlockExtension[] lojs = aqg.getBlockExtensions();
    WVDGNode[] outputVariables = aqg.getVDG().getWVariables();
    VDGNode[] leafVariables = aqg.getVDG().getVDGLeaves();
    // Leaves the AQG line's level and then descends two levels, so block and variable lines sit
    // below the AQG line. The goUp after them leaves one level open for sub-nodes, which the goUp
    // after the child loop closes.
    indentator.goUp();
    indentator.goDown(isLastChild, parentIsLastChild);
    indentator.goDown(isLastChild, isLastChild);
    // lastChildIndex starts as the index of the final entry across the groups printed here and
    // drops by each group's size after that group, so i == lastChildIndex marks the final entry of
    // the final group. With 2 block expressions, 1 extension and no variables, it starts at 2;
    // neither expression matches, it drops to 0, and the extension at i = 0 is last.
    int lastChildIndex = 0;
    if (treeLevel.compareTo(TreeLevel.BLOCK) >=0) {
        lastChildIndex +=  bes.length + lojs.length - 1;
    }
    if (treeLevel.compareTo(TreeLevel.BLOCK) >=0) {
    	if (this.printOutputVariable) {
    		lastChildIndex +=  outputVariables.length;
    	}
        if (this.printReverseVDGLink) {
          lastChildIndex += leafVariables.length;
       }
    	for (int i = 0; i < bes.length; i++) {
    		buffer = beautifyBlockExpression(buffer, (BlockExpressionImpl) bes[i], (i == lastChildIndex), false);
    	}
    	lastChildIndex -=  bes.length; 
    	for (int i = 0; i < lojs.length; i++) {
    		buffer = beautifyBlockExtension(buffer, (BlockExtensionImpl) lojs[i], (i == lastChildIndex), false);
    	}
    }
    // Variables appear only at the VARIABLE level or later, and each group only when its flag is
    // set.
    if (treeLevel.compareTo(TreeLevel.VARIABLE) >=0) {
    if (this.printOutputVariable) {
    	lastChildIndex -=  lojs.length;
    	// Output W variables are expanded backward along incoming links to their sources.
    	for (int i = 0; i < outputVariables.length; i++) {
    		buffer = beautifyIncomingVariable(buffer, outputVariables[i], (i == lastChildIndex), false);
    	}
    }
    if (this.printReverseVDGLink) {
    	lastChildIndex -=  outputVariables.length;
    	// Leaf variables are expanded forward along outgoing links.
    	for (int i = 0; i < leafVariables.length; i++) {
    		buffer = beautifyOutgoingVariable(buffer, leafVariables[i], (i == lastChildIndex), false);
    	}
    }
    }
    indentator.goUp();
    if (!this.printRootOnly &&  !printCardinalityOnly) {
	    // Sub-nodes are rendered after the block and variable lines, one level below the AQG line.
	    List<CQGNode> children = node.getSubNodes();
	    for (int i = 0; i < children.size(); i++) {
	      buffer = beautifyCQGNode(buffer, children.get(i), (i == children.size() - 1), isLastChild);
	    }
	    indentator.goUp();
    }

    return buffer;
  }

  /**
   * Prints output variables of a VDG going for table node to leaves
   * 
   * @param buffer command line output
   * @param v variable
   * @param isLastChild
   * @param parentIsLast
   * @return String containing graphical display of output variables
   */
  private StringBuilder beautifyOutgoingVariable(StringBuilder buffer, VDGNode v, boolean isLastChild, boolean parentIsLast) {
    // Prints one variable line, then recurses into the destination of each outgoing link one level
    // deeper, stopping at variables that have no outgoing links. The recursive result is ignored
    // because every call appends to the same buffer.
    indentator.goDown(isLastChild, parentIsLast);
    buffer.append(indentator.getIndentation());
    buffer.append(VDGNodeTypes.typeAsString(v.getType()));
    buffer = beautifyOID(buffer, v.getID());
    // F and LOF variables show their disjunction as SQL; LOE, E and V variables show their plan
    // variable; other types print only type and ID.
    if (v.getType() == VDGNodeTypes.F) {
    	buffer.append(" " + ((FVDGNode) v).getDisjunction().toSQLString());
    } else if (v.getType() == VDGNodeTypes.LOF) {
      buffer.append(" " + ((LOFVDGNode) v).getDisjunction().toSQLString());
    } else if (v.getType() == VDGNodeTypes.LOE) {
    	buffer.append(" " + toString(((LOEVDGNode) v).getPlanVariable()));
    } else if (v.getType() == VDGNodeTypes.E) {
      buffer.append(" " + toString(((EVDGNode) v).getPlanVariable()));
    } else if (v.getType() == VDGNodeTypes.V) {
      buffer.append(" " + toString(((VVDGNode) v).getPlanVariable()));
     } 
    if ( this.info != null) {
      buffer = info.appendInfo(buffer, indentator, v, isLastChild, this.printCardinalityOnly, true);
    }   
    buffer.append(NEWLINE);

    VDGLink[] links = v.getOutgoingLinks();
    for (int i = 0; i < links.length; i++) {
      beautifyOutgoingVariable(buffer, links[i].getDestination(), (i + 1 == links.length), isLastChild);
    }
    indentator.goUp();
    return buffer;
  }

  /**
   * 
   * @param buffer command line output
   * @param v variable
   * @param isLastChild
   * @param parentIsLast
   * @return String containing graphical display of input variables
   */
  private StringBuilder beautifyIncomingVariable(StringBuilder buffer, VDGNode v, boolean isLastChild, boolean parentIsLast) {
    // Mirrors beautifyOutgoingVariable, but walks incoming links back to each link's source.
    indentator.goDown(isLastChild, parentIsLast);
    buffer.append(indentator.getIndentation());
    buffer.append(VDGNodeTypes.typeAsString(v.getType()));
    buffer = beautifyOID(buffer, v.getID());
    if (v.getType() == VDGNodeTypes.F) {
    	buffer.append(" " + ((FVDGNode) v).getDisjunction().toSQLString());
    } else if (v.getType() == VDGNodeTypes.LOF) {
        buffer.append(" " + ((LOFVDGNode) v).getDisjunction().toSQLString());
    } else if (v.getType() == VDGNodeTypes.LOE) {
		buffer.append(" " + toString(((LOEVDGNode) v).getPlanVariable()));
	} else if (v.getType() == VDGNodeTypes.E) {
		buffer.append(" " + toString(((EVDGNode) v).getPlanVariable()));
    } else if (v.getType() == VDGNodeTypes.V) {
      buffer.append(" " + toString(((VVDGNode) v).getPlanVariable()));
    } 
    if ( this.info != null) {
      buffer = info.appendInfo(buffer, indentator, v, isLastChild, this.printCardinalityOnly, true);
    }

    buffer.append(NEWLINE);

    VDGLink[] links = v.getIncomingLinks();
    for (int i = 0; i < links.length; i++) {
      beautifyIncomingVariable(buffer, links[i].getSource(), (i + 1 == links.length), isLastChild);
    }
    indentator.goUp();
    return buffer;
  }

  /**
   * Displays BlockExpression
   * @param buffer command output
   * @param be BlockExpression node
   * @param isLastChild
   * @param parentIsLastChild
   * @return String containing BE graphical display
   */
  private StringBuilder beautifyBlockExpression(StringBuilder buffer, BlockExpressionImpl be,  boolean isLastChild, boolean parentIsLastChild) {
    indentator.goDown(isLastChild, parentIsLastChild);

    buffer.append(indentator.getIndentation());
    buffer.append("BE");
    buffer = beautifyOID(buffer, be.getID());

    // Each leaf is written as its type and padded ID followed by a comma, for example AQG[01],.
    buffer.append(" LEAF[");
    for (CQGNode leaf : be.getLeaves()) {
      if (leaf.getType() == CQGNode.AQG) {
        buffer.append("AQG");
      } else {
        buffer.append(((PlanNodeCQGNodeImpl) leaf).getPlanNode().getNodeType().getName() );
      }
      buffer = beautifyOID(buffer, leaf.getID());
      buffer.append(',');
    }
    // Overwrites the final trailing comma with the closing bracket.
    buffer.setCharAt(buffer.length() - 1, ']');
    if ( this.info != null) {
      buffer = info.appendInfo(buffer, indentator, be, isLastChild, this.printCardinalityOnly, true);
    }
    buffer.append(NEWLINE);
    FVDGNode[] filters = be.getAQG().getVDG().getFilters(
			be);
    EVDGNode[] evals = be.getAQG().getVDG().getEval(
			be);
    // Uses the same countdown as beautifyAQG: with 2 filters and 1 eval it starts at 2, drops to 0
    // after the filters, and marks the eval as last.
    int lastChildIndex =  filters.length + evals.length - 1;
    for (int i = 0; i < filters.length; i++) {
        buffer = beautifyIncomingVariable(buffer, filters[i], (i == lastChildIndex), isLastChild);
    }
    lastChildIndex -= filters.length;
    for (int i = 0; i < evals.length; i++) {
        buffer = beautifyIncomingVariable(buffer, evals[i], (i == lastChildIndex), isLastChild);
    }
    indentator.goUp();
    return buffer;
  }


  /**
   * 
   * @param buffer command output
   * @param node node to print
   * @param isLastChild
   * @param parentIsLastChild
   * @return String containing BE graphical display
   */
  private StringBuilder beautifyBlockExtension(StringBuilder buffer, BlockExtension node, boolean isLastChild, boolean parentIsLastChild) {
    indentator.goDown(isLastChild, parentIsLastChild);

    buffer.append(indentator.getIndentation());
    buffer.append("LOJ");
    buffer = beautifyOID(buffer, node.getID());
    if ( this.info != null) {
      buffer = info.appendInfo(buffer, indentator, node, isLastChild, this.printCardinalityOnly, true);
    }

    buffer.append(NEWLINE);
    LOFVDGNode[] lofs = node.getAQG().getVDG().getLof(node);
    LOEVDGNode[] loes = node.getAQG().getVDG().getLoe(node);
    // Same countdown scheme, applied to LOF variables first and then LOE variables.
    int lastChildIndex =  lofs.length + loes.length - 1;
    for (int i = 0; i < lofs.length; i++) {
        buffer = beautifyIncomingVariable(buffer, lofs[i], (i == lastChildIndex), isLastChild);
    }
    lastChildIndex -= lofs.length;
    for (int i = 0; i < loes.length; i++) {
        buffer = beautifyIncomingVariable(buffer, loes[i], (i == lastChildIndex), isLastChild);
    }
    indentator.goUp();
    return buffer;
  }
  

  /**
   * A BlockID is written through its own string form, without padding.
   */
  private StringBuilder beautifyOID(StringBuilder buffer, BlockID oid) {
    buffer.append('[');
    buffer.append(oid);
    buffer.append(']');
    return buffer;
  }

  private StringBuilder beautifyOID(StringBuilder buffer, int oid) {
    buffer.append('[');
    buffer.append(formatter.format(oid));
    buffer.append(']');
    return buffer;
  }

  public void setPrintReverseVDGLink(boolean printReverseVDGLink) {
    this.printReverseVDGLink = printReverseVDGLink;
  }

  public void setPrintOutputVariable(boolean printOutputVariable) {
    this.printOutputVariable = printOutputVariable;
  }
  /**
   * A table column prints as alias.column, or tablename.column when there is no alias; any other
   * variable uses its SQL text.
   */
  private String toString(PlanVariable var) {
	  if (var instanceof PlanTableVariable) {
		String table = var.getTable().getAlias();
		if (table==null)
			table = var.getTable().getName();
		return table+"."+((PlanTableVariable)var).getColumnName();
	  } else {
		return var.toSQLString();
	  }
  }

  /**
   * true selects plain ASCII branch characters, and false selects extended ASCII.
   */
  public void setBasicIndentation(boolean bool) {
    if (bool) {
      indentator.setBasicAsciiIndentation();
    } else {
      indentator.setExtendedAsciiIndentation();
    }
  }

  /**
   * @param printLocalization the printLocalization to set
   */
  public void setPrintLocalization(boolean printLocalization) {
    this.printLocalization = printLocalization;
  }

  /**
   * @param printCardinalityOnly the printCardinalityOnly to set
   */
  public void setPrintCardinalityOnly(boolean printCardinalityOnly) {
    this.printCardinalityOnly = printCardinalityOnly;
  }

  /**
   * @param printRootOnly the printRootOnly to set
   */
  public void setPrintRootOnly(boolean printRootOnly) {
    this.printRootOnly = printRootOnly;
  }

  /**
   * @param level the treeLevel to set
   */
  public void setTreeDisplayLevel(TreeLevel level) {
    this.treeLevel = level;
  }
  
  
}
