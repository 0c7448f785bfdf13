/*
 * Holds a set of keys over plan variables as a CQG annotation of type KEY, and renders them as
 * text or XML by joining each key's own output. The clone builds a new set of cloned keys, so
 * editing the copy's set leaves the original's set alone. getKeys hands out the stored set itself,
 * so adding to it changes this annotation.
 */
package com.torvevia.datafederator.server.engine.optimizer.annotations;

import com.torvevia.datafederator.server.engine.optimizer.PlanVariable;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.Key;
import com.torvevia.datafederator.server.engine.optimizer.annotations.key.TinySet;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotation;
import com.torvevia.datafederator.server.engine.optimizer.aqg.CQGAnnotationType;

/**
 * This class is the implementation of an annotation that carries a set of
 * keys.
 * 
 * 
 */
public class KeyAnnotation implements CQGAnnotation, Cloneable
{
    /**
     * The list of keys
     */
    TinySet<Key<PlanVariable>> keyList = new TinySet<Key<PlanVariable>>();

    /**
     * Adds a key into this annotation
     * 
     * @param key
     */
    public void addKey(Key<PlanVariable> key)
    {
        keyList.add(key);
    }

    /**
     * @return the keys defined into this annotation
     */
    public TinySet<Key<PlanVariable>> getKeys()
    {
        return keyList;
    }

    /**
     * @return the number of keys
     */
    public int getKeyCount()
    {
        return keyList.size();
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        for (Key<PlanVariable> key : keyList) {
            sb.append(key.toString());
            sb.append(',');
        }
        // Cuts the comma left after the last key; with no keys the buffer stays empty and the
        // result is "", while keys A and B give "A,B".
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    @Override
    public CQGAnnotationType getType()
    {
        return CQGAnnotationType.KEY;
    }

    @Override
    public String toXMLString()
    {
        StringBuffer sb = new StringBuffer();

        for (Key<PlanVariable> key : keyList) {
            sb.append(key.toXMLString());
            sb.append(' ');
        }
        // Same trim as toString, but keys are separated by single spaces.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone copies only the keyList reference, so it is replaced below; otherwise clone
        // and original would share one set.
        KeyAnnotation clone = (KeyAnnotation) super.clone();
        // deep copy of keylist
        clone.keyList = new TinySet<Key<PlanVariable>>(keyList.size());
        for (Key<PlanVariable> key : keyList) {
            // clone returns Object, so the result goes through a raw Key cast, which is unchecked.
            @SuppressWarnings("unchecked")
            Key<PlanVariable> keyClone = (Key) key.clone();

            clone.keyList.add(keyClone);
        }
        return clone;
    }
}
