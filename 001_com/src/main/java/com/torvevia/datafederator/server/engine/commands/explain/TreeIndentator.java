package com.torvevia.datafederator.server.engine.commands.explain;

public class TreeIndentator {
    
    /** Constants----------------------------------------------------------- */
    /** Vertical tree legs: | */
    private char vertical = '|';

    /** Horizontal tree legs: - */
    private char horizontal = '-';
    
    /** Horizontal / vertical cross: + */
    private char cross = '+';
    /** Bottom left angle of the last branch: + */
    private char bottomLeftAngle = '+';

    /** Space character */
    private char space = ' ';

    /** tree indentator step */
    private int step = 4;

    /** Attributes--------------------------------------------------------- */
    /**
     * String used for formatting trees, one step per tree level
     */
    private StringBuilder indent = new StringBuilder();

    /*---------------------------------------------------------------------
     * Methods
     *--------------------------------------------------------------------*/
    /**
     * 	Informs that tree is growing down for the given node of #hasNoDaughter condition
     */
    public void goDown(boolean noDaugther, boolean isLastSon) {
        // The position of the parent's branch; with step 4 and an indent of length 8, the branch
        // starts at index 4.
        int indent_len = this.indent.length() - this.step;
    	
    	//-----------------------------------------------------
    	// 1. replacing parent node cross by vertical characters
    	//-----------------------------------------------------
    	if (indent_len >= 0) {
    		// Below a last child the parent's column is blank; otherwise a vertical bar keeps its
    		// sibling line going.
    		if (isLastSon) {
    			this.indent.setCharAt(indent_len++, space); 
			}
    		else {    		
    			this.indent.setCharAt(indent_len++, vertical); 
			}
    		for (int i = 1; i < this.step; i++) {
    			this.indent.setCharAt(indent_len++, space);
   			}
    	}
    	
    	//---------------------------------------
    	// 2. appending the two parts of a branch character
    	//---------------------------------------
    	if (noDaugther) {
    		this.indent.append(this.bottomLeftAngle);
    	} else {
    		this.indent.append(this.cross);
    	}
    	// Each level appends exactly step characters: one branch character followed by step - 1
    	// horizontal characters.
    	for (int i = 1; i < this.step; i++) {
    		this.indent.append(this.horizontal);
    	}
    }
    
    /**
	 * Informs that tree is going up to parent node
    */
    public boolean goUp() {
		// Never shrinks below zero; returns false when already at the top level.
		if (this.indent.length() >= this.step) {
			this.indent.setLength(this.indent.length() - this.step);
			return true;
		}
		return false;
	}
    
	/**
     * Returns the indentation as a string appenble to display
     */
    public String getIndentation() {
        return this.indent.toString();
    }

    /**
     * Definition of basic ASCII characters for indentation
     */
    public void setBasicAsciiIndentation() {
    	this.bottomLeftAngle = '+';
        this.cross = '+';
        this.horizontal = '-';
        this.vertical = '|';	    	
    }

    /**
     * Definition of box drawing characters for indentation
     */
    public void setExtendedAsciiIndentation() {
    	// Unicode box drawing characters, which need a Unicode-capable output to display.
    	this.bottomLeftAngle = '\u2514';
        this.cross = '\u251c';
        this.horizontal = '\u2500';
        this.vertical = '\u2502';
   }
}
