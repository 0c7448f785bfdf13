/*
 * Abstract base for plan operators that holds the ordered list of child operators, which
 * subclasses read directly within the package. It provides addChild and getChildren, and default
 * versions of getType and clearChildren for subclasses to override.
 */
package com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.Impl;

import com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree;

import java.util.LinkedList;
import java.util.List;

/**
 * Abstact class which implements SQLOpTree interface.
 * 
 */
public abstract class SQLOpTreeImpl implements SQLOpTree {

  /**List of SQLOpTree*/
  List children  =  new LinkedList();
  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#addChild(com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree)
   */
  public void addChild(SQLOpTree op){
      // Children keep the order they were added in, and subclasses rely on position, for example
      // SJoin's left child at 0.
      this.children.add(op);
  }

  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#getType()
   */
  public String getType(){
      // A null tag matches none of the type checks the operators use for dispatch.
      return null;
  }
  
  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#getChildren()
   */
  public List getChildren(){
      return this.children;
  }

  /**
   * @see com.torvevia.datafederator.wrappers.XML.Engine.Executor.Plan.SQLOpTree#clearChildren()
   */
  public void clearChildren() {
      // After this, getChildren returns null; the subclasses shown override it to use a new empty
      // list.
      this.children = null;
  }
  
  
}
