/*
 * Reads and writes relation properties on a CMS info object. A relation is a nested property bag
 * that holds an SI_TOTAL count plus one entry per linked object id, keyed by its ordinal as a
 * string. getRelationIds collects the ids and removeAllRelation strips every entry except the
 * count. setRelation combines the two to replace or append links and then writes the new count.
 * The instance helpers apply these to the object's own properties, and deleteRelations reads the
 * ids, drops the unwanted ones and rewrites the relation in replace mode.
 */
package com.torvevia.datafederator.nativeconnection.cms.internal;

import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.enterprise.ocaframework.PropertyIDs;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.internal.AbstractInfoObject;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class BaseInfoObject extends AbstractInfoObject {

    private static final long serialVersionUID = 1802199483736051124L;
    
    /**
     * Returns the linked ids in keySet order, skipping the SI_TOTAL key; every other key is cast
     * to Integer and its value to an Integer id. When the count is zero or less, the result is an
     * immutable empty list rather than a new ArrayList.
     */
    public static Collection<Integer> getRelationIds (IProperties relationProperties) {
        Collection<Integer> result = null;
        IProperty totalProperty = relationProperties.getProperty (PropertyIDs.SI_TOTAL);
        Integer total = (Integer) totalProperty.getValue ();
        if (total.intValue () > 0) {
            result = new ArrayList<Integer> (total.intValue ());
            Iterator<?> keys = relationProperties.keySet ().iterator ();
            while (keys.hasNext ()) {
                Integer key = (Integer) keys.next ();
                if (! PropertyIDs.SI_TOTAL.equals (key)) {
                    IProperty p = relationProperties.getProperty (key);
                    Integer id = (Integer) p.getValue ();
                    result.add (id);
                }
            }
        }
        if (result == null) {
            result = Collections.<Integer>emptyList ();
        }
        return result;
    }

    /**
     * Removes every entry except SI_TOTAL and returns how many were removed; the count itself is
     * left unchanged for the caller to reset.
     */
    public static int removeAllRelation (IProperties properties) {
        int nb = 0;
        Iterator<?> keys = properties.keySet ().iterator ();
        while (keys.hasNext ()) {
            Integer key = (Integer) keys.next ();
            if (! PropertyIDs.SI_TOTAL.equals (key)) {
                properties.remove (key);
                nb++;
            }
        }
        return nb;
    }

    public static void setRelation (IInfoObject infoObject, Integer propertyId
                                    , Collection<Integer> linkedObjectIDs
                                    , boolean replaceExistingLinks) {
        IProperty relationProperty = infoObject.properties ().getProperty (propertyId);
        if (relationProperty == null) {
            throw new IllegalStateException ("Missing relation "+IDHelper.idToName (propertyId)); 
        }
        // When not replacing and there is nothing to add, the bag is left untouched; with replace
        // set, a null or empty collection clears all links instead.
        if (! replaceExistingLinks && (linkedObjectIDs == null || linkedObjectIDs.isEmpty ())) {
            return;
        }
        IProperties relationProperties = (IProperties) relationProperty.getValue ();
        IProperty totalProperty = relationProperties.getProperty (PropertyIDs.SI_TOTAL);
        int size = ((Integer) totalProperty.getValue ()).intValue ();
        Collection<Integer> oldLinks = Collections.<Integer>emptyList ();
        // Example with stored ids 5 and 7 (total 2) and new ids [7, 9]: with replace, both entries
        // go, and 7 and 9 are written as "1" and "2", total 2; without replace, 7 is skipped as
        // already present and 9 is written as "3", total 3.
        if (replaceExistingLinks && size != 0) {
            removeAllRelation (relationProperties);
            size = 0;
        }
        else {
            oldLinks = getRelationIds (relationProperties);
        }
        if (linkedObjectIDs != null) {
            for (Integer id : linkedObjectIDs) {
                if (! oldLinks.contains (id)) {
                    size++;
                    relationProperties.add (Integer.toString (size), id, 0);
                }
            }
        }
        // The count is written last so that it matches the highest ordinal key added above.
        totalProperty.setValue (size);
    }

    protected Collection<Integer> getRelation (Integer propertyId) {
        IProperty property = getProperty (propertyId);
        IProperties relationProperties = (IProperties) property.getValue ();
        return getRelationIds (relationProperties);
    }

    protected void setRelation (Integer propertyId
                                , Collection<Integer> linkedObjectIDs
                                , boolean replaceExistingLinks) {
        BaseInfoObject.setRelation (this, propertyId, linkedObjectIDs, replaceExistingLinks);
    }

    /**
     * Builds a fresh relation bag under propertyId, with SI_TOTAL first and then ids keyed from
     * "1". For example, [4, 8] gives SI_TOTAL 2, "1"→4 and "2"→8, and a null collection gives just
     * SI_TOTAL 0.
     */
    protected PropertyBag createRelationalBag (Integer propertyId, Collection<Integer> linkedObjectIDs) {
        PropertyBag mainBag = (PropertyBag) properties ();
        Property property = mainBag.addPropertyBag (propertyId, null);
        PropertyBag relationBag = property.getPropertyBag ();
        int size = linkedObjectIDs == null ? 0: linkedObjectIDs.size ();
        relationBag.addItem (PropertyIDs.SI_TOTAL, size, 0);
        if (size > 0) {
            int i = 1;
            for (Integer id : linkedObjectIDs) {
                relationBag.addItem (Integer.toString (i++), id, 0);
            }
        }
        return relationBag;
    }

    /**
     * Rewriting in replace mode renumbers the survivors from 1, so deleting 5 from {3, 5, 9}
     * leaves "1"→3, "2"→9 and total 2.
     */
    protected void deleteRelations (Integer propertyId, Collection<Integer> linksToDelete) {
        // first retrieve the values
        Collection<Integer> currentLinks = getRelation (propertyId);
        // then just delete the appropriates ones
        currentLinks.removeAll (linksToDelete);
        // finally set the modified relationship
        setRelation (propertyId, currentLinks, true);
    }

    protected void deleteAllRelations (Integer propertyId) {
        IProperty relationProperty = properties ().getProperty (propertyId);
        IProperties relationProperties = (IProperties) relationProperty.getValue ();
        BaseInfoObject.removeAllRelation(relationProperties);
        // The count is reset here because removeAllRelation leaves SI_TOTAL at its old value.
        relationProperties.setProperty (PropertyIDs.SI_TOTAL, 0);
    }

}
