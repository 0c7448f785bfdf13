/*
 * Declares one node of a mapped XML schema: qualified and plain names, boolean properties
 * (nullable, attribute, ID, foreign ID, PCDATA, text) with setters that take no argument, a path,
 * a list of descriptions, an integer parameter id, and printing or serializing to a string.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping;

import java.util.List;

public interface XMLNode
{

    public String getQualifiedName();

    public String getName();

    public boolean isComplex();

    public boolean isNullable();

    public boolean isAttribute();

    public void setNullable();

    public void setAttribute();

    public void setID();

    public boolean isID();

    public boolean hasPCDATA();

    public void setPCDATA();

    public void addDesc(String s);

    public List<String> getDesc();

    public void setPath(String s);

    public String getPath();

    public void setForeignID();

    public boolean isForeignID();

    public boolean isText();

    public void setText();

    public void setParameterID(int i);

    public int getParameterID();

    public void print();

    public String serialize();

}
