package com.torvevia.datafederator.server.engine.commands.explain;

import com.torvevia.datafederator.server.engine.commands.CommandArguments;

import java.util.Locale;

/** 
 * Argument for the explain command
 */
public class ExplainCommandArgument extends CommandArguments
{
	// Constants---------------------------------------------------------------
	/** QueryOptimizer Options */
    private static final String DISPLAY_RULES = "-r";
    private static final String DISPLAY_VDG = "-vdg";
    private static final String DISPLAY_SQL = "-sql";
    private static final String BASIC_INDENTATION = "-7bit";
    private static final String REGRESSION_TEST = "-R";
    private static final String DISPLAY_CARDINALITY = "-st.card";
    private static final String DISPLAY_ROOT_ONLY = "-root";
    private static final String DISPLAY_LOCALIZATION = "-l";
    private static final String DISPLAY_OPTREE_OPID = "-id";

    /** Tree level options */
    private static final String ROOT_LEVEL = "-level:" + TreeLevel.ROOT.name().toLowerCase(Locale.ENGLISH);
    private static final String NODE_LEVEL = "-level:" + TreeLevel.NODE.name().toLowerCase(Locale.ENGLISH);
    private static final String BLOCK_LEVEL = "-level:" + TreeLevel.BLOCK.name().toLowerCase(Locale.ENGLISH);
    private static final String VARIABLE_LEVEL = "-level:" + TreeLevel.VARIABLE.name().toLowerCase(Locale.ENGLISH);
    
    /** Index of last stage number argument */
    private static final int LAST_STAGE_NUMBER_INDEX = 0;
    
    /** Index of annotation name argument */
	private static final int ANNOTATION_NAME_INDEX = LAST_STAGE_NUMBER_INDEX + 1;
    

    // Attributes---------------------------------------------------------------
    
	/** Last stage number argument for normal SQL query argument */
	private int lastStageNumber = Integer.MAX_VALUE;

	private String annotationName;



    // Methods------------------------------------------------------------------
    
    
    /**
     * Constructor for ExplainCommandArgument
     */
    ExplainCommandArgument(CommandArguments ca)
    {
        // Counting positional arguments minus one: with a single argument only the stage number is
        // read, while counts of 2 to 9 also read the annotation name.
        super(ca);
        if (ca.hasArguments()) {
        	// get the last stage number
        	switch (ca.getArgumentList().size() - 1) {
        	    case 0:
        	        break;
        	    case 1:
        		case 2:
        		case 3:
        		case 4:
        		case 5:
        		case 6:
        		case 7:
        		case 8:
        		case 9:
        		    this.annotationName = ca.getStringArgument(ANNOTATION_NAME_INDEX);
        		    break;
        		// Any other count returns early, leaving
        		// lastStageNumber at Integer.MAX_VALUE so the operator tree is printed.
        		default:
        		    return;
        	}
        	// Throws NumberFormatException when the first positional argument is not an integer.
        	this.lastStageNumber = Integer.parseInt(ca.getStringArgument(LAST_STAGE_NUMBER_INDEX));
        }        
    }

    /**
     * 
     * @return tree display level either #TreeLevel.ROOT, #TreeLevel.NODE or #TreeLevel.BLOCK
     * in function of options given in command.
     * Per default return #TreeLevel.VARIABLE level.
     */
    TreeLevel getTreeLevel()
    {
        // Checked in order ROOT, NODE, BLOCK, VARIABLE, so when several level options are given
        // the first one in this order wins.
        if (super.hasOption(ROOT_LEVEL)) {
            return TreeLevel.ROOT;
        }
        if (super.hasOption(NODE_LEVEL)) {
            return TreeLevel.NODE;
        }
        if (super.hasOption(BLOCK_LEVEL)) {
            return TreeLevel.BLOCK;
        }
        if (super.hasOption(VARIABLE_LEVEL)) {
            return TreeLevel.VARIABLE;
        }
        return TreeLevel.VARIABLE; // default level
    }
    
    /**
     * 
     * @return true if rules iterration schema should be displayed
     */
    boolean displayRules()
    {
        return super.hasOption(DISPLAY_RULES);
    }

    
    /**
     * 
     * @return true if VDG data structure should be displayed
     */
    boolean displayVDG()
    {
        return super.hasOption(DISPLAY_VDG);
    }

    
    /**
     * 
     * @return true if SQL query should be displayed
     */
    boolean displaySQL()
    {
        return super.hasOption(DISPLAY_SQL);
    }
    
    
    
    /**
     * 
     * @return true if system should display only ASCII basic character 
     */
    boolean use7BitIndentation()
    {
        return super.hasOption(BASIC_INDENTATION);
    }    

    
    

    boolean isRegressionTest()
    {
        return super.hasOption(REGRESSION_TEST);
    }
    
    
    boolean toDisplayCardinalityOnly()
    {
        return super.hasOption(DISPLAY_CARDINALITY);
    }
 

    boolean toDisplayRootOnly()
    {
        return super.hasOption(DISPLAY_ROOT_ONLY);
    }
    

    boolean displayLocalization()
    {
        return super.hasOption(DISPLAY_LOCALIZATION);
    }
    
    
    
    boolean displayOpTreeOpID()
    {
        return super.hasOption(DISPLAY_OPTREE_OPID);
    }
    
    

    
    int getLastStageNumber()
    {
        return lastStageNumber;
    }
    
    
    String getAnnotationName() {
        return annotationName;
    }
}
