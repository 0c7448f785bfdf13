package com.torvevia.datafederator.server.engine.commands.explain;

import com.torvevia.datafederator.server.engine.optimizer.AnnotationDebugHelper;
import com.torvevia.datafederator.server.engine.optimizer.CQGPlanNodeImpl;
import com.torvevia.datafederator.server.engine.optimizer.NodeType;
import com.torvevia.datafederator.server.engine.optimizer.PlanNode;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQG;

/**
 * This class formats annotations on a CQG Planification Tree
 * 
 */
public class QueryPlanFormatter {
    
    private String annotationName;
    private boolean printOutputVariable;
    private boolean printReverseVDGLink;
    private boolean useBasicAsciiIndentation;
    private boolean printCardinalityOnly;
    private boolean printRootOnly;
    private TreeLevel treeLevel;
    private boolean printLocalization = false; 

    public QueryPlanFormatter()
    {
        // The defaults print the NODE level with no annotation filter; ExplainCommand, by
        // contrast, defaults to the VARIABLE level.
        this.annotationName = "";
        this.printOutputVariable = false;
        this.printReverseVDGLink = false;
        this.printCardinalityOnly = false;
        this.printRootOnly = false;
        // This default is overwritten whenever setTreeDisplayLevel is called, even with null.
        this.treeLevel = TreeLevel.NODE;
        this.printLocalization = false;
    }



    /**
     * Sets the annotation name, a null name is ignored
     * @param name
     */
    public void setAnnotationName(String name)
    {
        if (name != null) {
            this.annotationName = name;
        }
    }


    /**
     * 
     * @param isPrintOutputVariable true if output variables should be printed for each element of the cartesian
     * product graph node.
     */
    public void setPrintOutputVariable(boolean isPrintOutputVariable)
    {
        this.printOutputVariable = isPrintOutputVariable;
    }
    

    /**
     * Sets whether basic ASCII characters are used for indentation
     */
    public void setBasicIndentation(boolean doUseBasicIndentation)
    {
        this.useBasicAsciiIndentation = doUseBasicIndentation;
    }



    /**
     * @param isPrintReverseVDGLink true if link to the VDG should be printed
     */
    public void setPrintReverseVDGLink(boolean isPrintReverseVDGLink)
    {
        this.printReverseVDGLink = isPrintReverseVDGLink;
    }


    
    public void setPrintCardinalityOnly(boolean isPrintCardinalityOnly)
    {
        this.printCardinalityOnly = isPrintCardinalityOnly;
    }



    public void setPrintRootOnly(boolean isPrintRootOnly)
    {
        this.printRootOnly = isPrintRootOnly;
    }
    
    
    /**
     * 
     * @param level display level of the plan tree
     */
    public void setTreeDisplayLevel(TreeLevel level)
    {
        this.treeLevel = level;
    }
    


    public void setPrintLocalization(boolean printLocalization) {
        this.printLocalization = printLocalization;
    }



    /**
     * Formats the plan tree rooted at the given node together with its annotations.
     */
    public String format(PlanNode rootNode)
    {
    	String result = null;
        // Only a CQG root wrapper uses the detailed CQGFormatter; with any other node type the
        // display options are ignored and only the annotation name is used.
        if (rootNode.getNodeType() == NodeType.CQG_ROOT_WRAPPER) {
            // Relies on nodes of type CQG_ROOT_WRAPPER being CQGPlanNodeImpl instances; otherwise
            // the cast throws ClassCastException.
            CQG cqg = ((CQGPlanNodeImpl)rootNode).getCQG();
            CQGFormatter helper = new CQGFormatter(cqg, this.annotationName);
            helper.setPrintOutputVariable(this.printOutputVariable);
            helper.setPrintReverseVDGLink(this.printReverseVDGLink);
            helper.setBasicIndentation(this.useBasicAsciiIndentation);
            helper.setPrintRootOnly(this.printRootOnly);
            helper.setPrintCardinalityOnly(this.printCardinalityOnly);
            helper.setTreeDisplayLevel(this.treeLevel);
            helper.setPrintLocalization(this.printLocalization);
            result = helper.toString();
        }
        else {
        	result = AnnotationDebugHelper.printTreeWithAnnotation(rootNode, this.annotationName);
        }
        return result;
    }
}
