/*
 * Base for a configuration that owns a name-keyed set of properties, checks whether they are
 * complete, and keeps their activation state in step with values. Subclasses fill the set in
 * initConfigurationProperties through addConfigurationProperty. setPropertyValue and
 * importInfoNode then assign values, and each assignment calls computeDependencies, which
 * re-evaluates every dependent's activators and flips its deactivated flag. isValid and
 * getNotCompletedMandatoryProperties read values and flags to decide completeness. XML export
 * writes one PROPERTY child per entry; import only refills properties already registered.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.designer.old.xml.InfoNodeEnumeration;
import com.torvevia.datafederator.sourcedefiner.ActivatorReference;
import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.Configuration;
import com.torvevia.datafederator.sourcedefiner.ConfigurationProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ConfigurationImpl extends AbstractExportableImportableImpl implements Configuration,
ConfigurationCreator {

    /**
     * Keyed by property name, so at most one property per name. HashMap order is unspecified, so
     * export order and array order are too.
     */
    private Map<String, ConfigurationPropertyImpl> props = new HashMap<String, ConfigurationPropertyImpl>();

    @Override
    public ConfigurationProperty[] getConfigurationProperties() {
        return props.values().toArray(new ConfigurationProperty[0]);
    }

    @Override
    public ConfigurationProperty getConfigurationProperty(String name) {
        return props.get(name);
    }

    @Override
    public boolean isCompleted() {
        // Completion and validity share one rule: see isValid.
        return isValid();
    }

    protected void removeConfigurationProperty(String name) {
        props.remove(name);
    }

    @Override
    protected void exportToDom(Document doc, Element element) {
        // Each property writes its own attributes into a fresh PROPERTY element, which is appended
        // under the given element.
        for (ConfigurationPropertyImpl confProp : props.values()) {
            Element configPropElt = doc.createElement("PROPERTY");
            confProp.exportToDom(doc, configPropElt);
            element.appendChild(configPropElt);
        }
    }

    @Override
    protected void importInfoNode(InfoNode info) {
        for (InfoNodeEnumeration configProperties = info.getElements("PROPERTY"); configProperties.hasMoreElements();) {
            InfoNode configProperty = configProperties.nextElement();
            String name = configProperty.getAttributeValue("name");
            ConfigurationPropertyImpl cp = props.get(name);
            // PROPERTY elements naming an unregistered property are skipped, so properties must be
            // registered before import for their values to load.
            if (cp != null) {
                cp.importInfoNode(configProperty);
                // Re-runs activation after each imported value, so dependents reflect the file's
                // values in document order.
                computeDependencies(cp.getName(), cp.getValue());
            }
        }
    }

    void clearConfigurationProperties() {
        props.clear();
    }

    /**
     * Blank means null or whitespace only. An optional or deactivated property is checked only
     * when it has a non-blank value. A mandatory active one must be non-blank and pass its
     * checker. Example: optional "port" left blank passes; mandatory "host" set to "  " fails.
     */
    boolean isValid() {
        boolean valid = true;
        for (ConfigurationPropertyImpl cp : props.values()) {
            if (cp.isOptional() || cp.isDeactivated()) {
                if (cp.getValue() != null && cp.getValue().trim().length() > 0) {
                    valid &= cp.isValid();
                }
            } else {
                valid &= (cp.getValue() != null) && (cp.getValue().trim().length() > 0) && cp.isValid();
            }
        }
        return valid;
    }

    protected abstract void initConfigurationProperties();

    @Override
    public void addConfigurationProperty(ConfigurationProperty prop) {
        // prevent adding duplicate properties
        if (props.get(prop.getName()) == null) {
            props.put(prop.getName(), (ConfigurationPropertyImpl) prop);
        }
    }

    @Override
    public ConfigurationPropertyImpl getConfigurationPropertyImpl(String name) {
        return props.get(name);
    }

    @Override
    public String[] getNotCompletedMandatoryProperties() {
        List<String> notCompleteProperties = new ArrayList<String>();
        for (ConfigurationPropertyImpl cp : props.values()) {
            // Uses the same mandatory rule as isValid, but names the failing properties instead of
            // folding them into one boolean.
            if (!(cp.isOptional() || cp.isDeactivated())) {
                // if property is not deactivated and not optional, check
                // if is field has a non-empty value and if it is valid
                if (cp.getValue() == null || cp.getValue().trim().length() == 0 || !cp.isValid()) {
                    // property is mandatory so value should be set and it is
                    // not
                    notCompleteProperties.add(cp.getName());
                }
            }
        }
        return notCompleteProperties.toArray(new String[0]);
    }

    @Override
    public void setPropertyValue(String propertyName, String propertyValue) throws CheckerException {
        // The property must exist, otherwise this dereferences null. A value rejected by the
        // checker throws before dependencies are recomputed, leaving state unchanged.
        getConfigurationPropertyImpl(propertyName).setValue(propertyValue);
        computeDependencies(propertyName, propertyValue);
    }

    /**
     * Updates the activation state of the dependents of a property. A single
     * ActivatorReference activates when the value of its property equals
     * (ignoring case) one of its values OR matches one of its regexps. A
     * dependent property is activated only if ALL of its ActivatorReferences
     * activate.
     * 
     * @param propertyName
     *            the name of the property to treat
     * @param propertyValue
     *            the new value of the property
     */
    private void computeDependencies(String propertyName, String propertyValue) {
        // Only the dependents of the changed property are re-evaluated, but each one checks all of
        // its activators against current values.
        ConfigurationProperty[] deps = getConfigurationPropertyImpl(propertyName).getDependents();

        for (int d = 0; d < deps.length; d++) {
            ConfigurationProperty dependentProp = deps[d];
            boolean allPropsActivate = true;
            ActivatorReference[] activators = dependentProp.getActivators();
            for (int a = 0; a < activators.length; a++) {
                ActivatorReference actRef = activators[a];
                // for each ActivatorReference of the property
                // singlePropActivate is a OR
                boolean singlePropActivate = false;
                // Every activator must name a registered property; a missing one dereferences
                // null.
                ConfigurationProperty actProp = getConfigurationProperty(actRef.getPropertyName());
                String actPropValue = actProp.getValue();
                // A null value is compared as the empty string, so a regexp such as ".*" or a
                // blank literal can still activate.
                actPropValue = actPropValue != null ? actPropValue : "";
                // compute all the values (string representation)
                String[] activatingValues = actRef.getPropertyValues();
                // Example: activator values ["file"] and current value "FILE" match here ignoring
                // case. The flag then stops both loops.
                for (int v = 0; !singlePropActivate && v < activatingValues.length; v++) {
                    singlePropActivate |= activatingValues[v].equalsIgnoreCase(actPropValue);
                }
                // compute all the regexps
                String[] activatingRegexps = actRef.getRegexpValues();
                for (int v = 0; !singlePropActivate && v < activatingRegexps.length; v++) {
                    // String.matches needs the whole value to match: "directory" matches "dir.*",
                    // but "subdir" does not.
                    singlePropActivate |= actPropValue.matches(activatingRegexps[v]);
                }
                // AND across activators: a dependent with activators on "mode" and "kind"
                // activates only if both match. With no activators it is always activated.
                allPropsActivate &= singlePropActivate;
            }
            ((ConfigurationPropertyImpl) dependentProp).setDeactivated(!allPropsActivate);
        }
    }

    /**
     * Throws NullPointerException for an unregistered name.
     */
    protected String getPropertyValue(String propertyName) {
        return getConfigurationPropertyImpl(propertyName).getValue();
    }
}
