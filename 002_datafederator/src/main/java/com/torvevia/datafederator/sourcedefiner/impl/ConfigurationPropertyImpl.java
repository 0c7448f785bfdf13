/*
 * A single named configuration setting: its string value, optional and deactivated flags, an
 * optional checker, a Java type that drives a numeric type code and enum choices, and links to
 * other properties. Activators say which property values switch this one on. Dependents list the
 * properties whose activation ConfigurationImpl recomputes when this value changes. setValue
 * guards every assignment with the checker, including values loaded by importInfoNode.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.sourcedefiner.ActivatorReference;
import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.ConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfigurationPropertyImpl extends AbstractExportableImportableImpl implements ConfigurationProperty {

    private String                          name;

    private String                          value;

    /**
     * Flipped by ConfigurationImpl.computeDependencies whenever an activator's property changes.
     */
    private boolean                         deactivated = false;

    private boolean                         optional    = false;

    private boolean                         isExposedToLCM = false;

    private boolean                         isInternal = false;

    /**
     * Only the kind of class matters here: it feeds getType and getChoices.
     */
    private Class< ? >                         type      = null;

    private List<ActivatorReferenceImpl>    activators  = new ArrayList<ActivatorReferenceImpl>();

    /**
     * Properties whose activators refer to this one. Read by
     * ConfigurationImpl.computeDependencies.
     */
    private List<ConfigurationProperty>     dependents  = new ArrayList<ConfigurationProperty>();

    private PropertyCheckerInterface checker;

    /**
     * @param name
     * @param deactivated
     * @param optional
     * @param isExposedToLCM 
     * @param isInternal 
     */
    public ConfigurationPropertyImpl(String name, boolean deactivated, boolean optional, boolean isExposedToLCM, boolean isInternal) {
        super();
        this.name = name;
        this.deactivated = deactivated;
        this.optional = optional;
        this.isExposedToLCM = isExposedToLCM;
        this.isInternal = isInternal;
    }

    @Override
    public ActivatorReference[] getActivators() {
        if (activators == null) {
            return new ActivatorReferenceImpl[0];
        }
        return activators.toArray(new ActivatorReferenceImpl[0]);
    }

    @Override
    public PropertyCheckerInterface getChecker() {
        return checker;
    }

    @Override
    public ConfigurationProperty[] getDependents() {
        if (dependents == null) {
            return new ConfigurationProperty[0];
        }
        return dependents.toArray(new ConfigurationProperty[0]);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDeactivated() {
        return deactivated;
    }

    @Override
    public boolean isOptional() {
        return optional;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) throws CheckerException {
        // With no checker any value, including null, is accepted. A rejected value throws and
        // leaves the previous value in place.
        if (checker != null
        // test if property is correct
                && !checker.isValid(value)) {
            throw CheckerException.createCheckerException(value, getName());
        }
        this.value = value;
    }

    protected void setName(String name) {
        this.name = name;
    }

    void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }

    @Override
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    @Override
    protected void exportToDom(Document doc, Element element) {
        element.setAttribute("name", getName());
        element.setAttribute("value", getValue());
    }

    @Override
    protected void importInfoNode(InfoNode info) {
        // The name is taken from the node before the value is set, so the CheckerException reports
        // the new name. The exception is wrapped unchecked, aborting the whole import.
        name = info.getAttributeValue("name");
        String value = info.getAttributeValue("value");
        try {
            setValue(value);
        } catch (CheckerException e) {
            throw new RuntimeException(e);
        }
    }

    boolean isValid() {
        // No checker means any value is valid. Otherwise the current value is re-checked, so it
        // reflects a checker attached after the value was set.
        if (checker == null) {
            return true;
        }
        return checker.isValid(getValue());
    }

    public void setChecker(PropertyCheckerInterface c) {
        this.checker = c;
    }

    public void addActivator(ActivatorReferenceImpl activator) {
        activators.add(activator);
    }

    public void addDependent(ConfigurationProperty dep) {
        dependents.add(dep);
    }

    public void setExposedToLCM(boolean isExposedToLCM) {
        this.isExposedToLCM = isExposedToLCM;
    }

    public boolean isExposedToLCM() {
        return isExposedToLCM;
    }
    
    public void setType(Class< ? > clazz) {
        this.type = clazz;
    }

    @Override
    public int getType() {
        if(type == null) {
            return -1;
        }
        if(type.isEnum()) {
            return 3;
        } else if(type == Boolean.class) {
            return 1;
        } else if(type == Integer.class) {
            return 2;
        }
        else if(type == String.class) {
           return 0; 
        }
        // should not happen
        return -1; 
    }

    @Override
    public String[] getChoices() {
        // Returns the enum constants' toString values in declaration order. Non-enum or untyped
        // properties get null, not an empty array.
        if(type != null && type.isEnum()) {
            List<String> list = new ArrayList<String>();
            for(Object obj : type.getEnumConstants()) {
                list.add(obj.toString());
            }
            return list.toArray(new String[0]);
        }
        else {
            return null;
        }
    }

    @Override
    public boolean isInternal() {
        return isInternal;
    }
}
