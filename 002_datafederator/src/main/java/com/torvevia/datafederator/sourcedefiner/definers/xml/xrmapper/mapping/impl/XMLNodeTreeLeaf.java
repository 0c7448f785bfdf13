/*
 * Pairs an XMLNodeTree node with a path string, both fixed at construction, and passes
 * documentation and qualification queries through to that node.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.impl;

import com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.XMLNodeTree;

public class XMLNodeTreeLeaf {
  
  private XMLNodeTree node;
  private String path;
  
  XMLNodeTreeLeaf(XMLNodeTree pnode, String ppath){
    this.path = ppath;
    this.node = pnode;
  }
  
  String getPath(){
    return path;
  }
  
  XMLNodeTree getNode(){
    return node;
  }

  public String getDocumentation() {
    return node.getDocumentation();
  }
  
  /**
   * The cast means the stored node must be an XMLNodeTreeImpl, or a ClassCastException is thrown.
   */
  boolean isXMLQualified(){
    return ((XMLNodeTreeImpl) node).isXMLQualified();
  }

}
