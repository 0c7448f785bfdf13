package com.torvevia.datafederator.server.engine.commands.explain;

import java.io.UnsupportedEncodingException;

public class OpTreeFormatter {
	
	
	private static final String DEFAULT_FILE_CHARSET_NAME = "UTF-8";
	/** Newline string separator */
	private static final String NEWLINE = "\n";
	private TreeIndentator indentator = new TreeIndentator();

    /**
     * Each text line becomes a node whose depth is half its count of leading spaces; every node is
     * attached under the node before it, so the result is a single chain of nodes.
     */
    private DisplayNode buildIndentationTree(String text) {
	    byte[] tab;
	    try {
	        tab = text.getBytes(DEFAULT_FILE_CHARSET_NAME);
	    }
	    catch (UnsupportedEncodingException e) {
	        throw new RuntimeException(e);
	    }
		int beginningOfLine = 0;
		int endOfLine = 0;
		int index = 0;
		int length = tab.length;
		int currentIndentation = 0;
		DisplayNode currentNode = null;
		DisplayNode root = null;
		while (index < length) {
		if (tab[index] == '\r') {
		    // skip carriage returns
		    ++index;
		    }
		else if (tab[index] == ' ') {
			// Starts at 1, so n leading spaces give n + 1; for example 4 spaces give 5, which is
			// depth 2 after integer division.
			currentIndentation = 1;
			for (; index < length && tab[index] == ' '; ++index) {
				++currentIndentation;
			}
		}
		else {
		    beginningOfLine = index++;
			while (index < length && tab[index] != '\n')
					++index;
		    endOfLine = index;
		    String s;
            try {
                s = new String(tab, beginningOfLine, endOfLine - beginningOfLine, DEFAULT_FILE_CHARSET_NAME);
            }
            catch (UnsupportedEncodingException e) {
                // we want the exception to propagate
                throw new RuntimeException(e); 
            }
			// Skips the '\n'; at end of text this steps one past length, which still ends the
			// loop.
			++index;
			DisplayNode node = new DisplayNode(s, currentIndentation / 2);
			if (root == null) {
				root = currentNode = node;
            }
			else {
				currentNode.add(node);
				currentNode = node;
			}
		}
	}
		// Returns null for empty or whitespace-only text.
		return root;
	}
	   

    

	/**
	 * Returns the ASCII tree formatting for the given indention tree
	 */
	private String getAsciiTree(DisplayNode root)
	{
		StringBuilder sb = new StringBuilder();
		sb = getAsciiTree(sb, root);
		return sb.toString();
	}

  
	
	
	/**
	 * Appends the given node and its children, recursively, to the buffer
	 */
	private StringBuilder getAsciiTree(StringBuilder sb, DisplayNode node)
	{
	    // append the node first
	    sb.append(indentator.getIndentation());
	    sb.append(node);
	    sb.append(NEWLINE);
	    // append recursively for all children
	    for(int i = 0; i < node.getChildren().size(); i++) {        
	        DisplayNode child = node.getChildren().get(i);
	        // The indentator is shared state, so each goDown must be paired with a goUp after the
	        // child is printed.
	        indentator.goDown(child.isLastChild(), node.isLastChild());
	        sb = getAsciiTree(sb, child);
	        indentator.goUp();
	    }
	    return sb;
	}
	
	
	 
	/**
     * Returns the given indented text formatted as an ASCII tree
     */
    public String getAsciiTree(String s)
    {
        // create the indentation tree first
        DisplayNode root = buildIndentationTree(s);
        // print the ASCII tree from the indention tree
        return getAsciiTree(root);
    }
            

    /**
     * Selects basic or extended characters for the tree branches
     */
    public void setBasicIndentation(boolean basic)
    {
        if (basic) {
            indentator.setBasicAsciiIndentation();
        }
        else {
            indentator.setExtendedAsciiIndentation();
        }
    }    

}
