/*
 * Builds a display tree from values that each carry a depth level, and answers whether a node is
 * the last child of its parent.
 */
package com.torvevia.datafederator.server.engine.commands.explain;

import java.util.ArrayList;
import java.util.List;

public class DisplayNode {

  private Object value;
  DisplayNode parent;
  List<DisplayNode> children;
  int level;
  
  public DisplayNode(Object value, int level) {
    this.value = value;
    this.level = level;
    children = new ArrayList<DisplayNode>();
  }
  
  /**
   * The root counts as last; any other node is last when indexOf finds it at the end of its
   * parent's children.
   */
  public boolean  isLastChild() {
    if (parent == null) {
      return true;
    }
    int index = parent.children.indexOf(this) + 1;
    return (index == parent.children.size()) ;
  }
  
  public int getLevel() {
    return level;
  }

  public List<DisplayNode> getChildren() {
    return children;
  }
  
  /**
   * Places the child relative to this node. A deeper child becomes a direct child. Otherwise the
   * walk starts at this node's parent and climbs one extra level per level the child is shallower.
   * For example, with this node at level 3 and the child at 1, the child attaches to the level 0
   * ancestor.
   */
  public void add (DisplayNode child) {
    int change  = (child.level - this.level);
    if ( change  > 0) {
      children.add(child);
      child.parent = this;
    } else {
      DisplayNode parent = this.parent;
      for (;change < 0 ; change++) {
         parent = parent.parent;
      }
      parent.children.add(child);
      child.parent = parent;
    }
  }
  
  @Override
  public String toString()  {
    if (this.value == null) {
      return null;
    }
    return this.value.toString();
  }
}
