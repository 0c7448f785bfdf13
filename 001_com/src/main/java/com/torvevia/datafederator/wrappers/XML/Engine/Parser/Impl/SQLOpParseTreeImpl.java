/*
 * Inner node of a parse tree that holds a type string and its children in insertion order.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Parser.Impl;

import com.torvevia.datafederator.wrappers.XML.Engine.Parser.SQLOpParseNode;
import com.torvevia.datafederator.wrappers.XML.Engine.Parser.SQLOpParseTree;

import java.util.LinkedList;
import java.util.List;

public class SQLOpParseTreeImpl implements SQLOpParseTree {
	
	private String type;
	private List children;
	
	public SQLOpParseTreeImpl(String type){
		this.type=type;
		this.children = new LinkedList();
	}
	
	public void addChild(SQLOpParseNode pt){
		this.children.add(pt);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it alter this node's children.
	 */
	public List getChildren(){
		return children;
	}
	public String getType(){
		return type;
	}

}
