package com.torvevia.datafederator.sourcedefiner.definers.sas.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.designer.old.xml.InfoNodeEnumeration;
import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.definers.sas.LibRef;
import com.torvevia.datafederator.sourcedefiner.definers.sas.LibRefsConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyImpl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * LibRefsConfigurationProperty implementation.
 *
 */
public class LibRefsConfigurationPropertyImpl extends ConfigurationPropertyImpl
    implements LibRefsConfigurationProperty {
  /**
   * SAS LibRef source property element.
   */
  private static final String ELEMENT_LIB_REF = "LIBREF";

  /**
   * Name of the Location of the DataSets Property.
   */
  private static final String ATTRIBUTE_LIB_LOCATION = "libLocation";

  /**
   * Name of the Name of the Library property.
   */
  private static final String ATTRIBUTE_LIB_NAME = "libName";

  /**
   * The LibRefs.
   */
  private List<LibRef> libRefs = new ArrayList<LibRef>();

  /**
   * Constructor.
   * @param name Name
   * @param deactivated Deactivated
   * @param optional Optional
   */
  public LibRefsConfigurationPropertyImpl(String name, boolean deactivated,
      boolean optional) {
    super(name, deactivated, optional, false, false);
  }

  /**
   * {@inheritDoc}
   */
  public LibRef[] getLibRefs() {
    // Returns a new array on each call, so changing it leaves the stored list unchanged.
    return this.libRefs.toArray(new LibRef[0]);
  }

  /**
   * {@inheritDoc}
   */
  public void setLibRefs(LibRef[] librefs) throws CheckerException {
    // Each entry is checked before it is added to a new list, which replaces the previous
    // librefSet only once all entries passed; if one fails, the earlier set is kept. A null array
    // or a null name or location throws NullPointerException.
    List<LibRef> newLibRefs = new ArrayList<LibRef>();
    for (LibRef libRef : librefs) {
      validateLibraryName(libRef.getLibName());
      validateLibraryLocation(libRef.getLibLocation());
      newLibRefs.add(libRef);
    }
    this.libRefs = newLibRefs;
  }


  /**
   * Validates the library name.
   * @param name Library name
   * @throws CheckerException if an error occurs
   */
  static void validateLibraryName(String name) throws CheckerException {
    // A name containing a space, such as "my lib", is rejected. An empty name passes.
    if (name.indexOf(' ') >= 0) {
      throw LibRefCheckerException.createLibNameCheckerException(name);
    }
  }

  /**
   * Validates the library location.
   * @param location Library location
   * @throws CheckerException if an error occurs
   */
  static void validateLibraryLocation(String location) throws CheckerException {
    // A location containing a single quote is rejected. A null location throws
    // NullPointerException instead of CheckerException.
    if (location.indexOf('\'') >= 0) {
      throw LibRefCheckerException.createLibLocationCheckerException(location);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void deleteLibRef(LibRef libRef) {
    // Removes only the first entry that is equal in both name and location, by LibRefImpl.equals.
    // If nothing matches, the call does nothing.
    this.libRefs.remove(libRef);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void exportToDom(Document doc, Element element) {
    element.setAttribute("name", getName());
    // One LIBREF child is written per entry, in list order, and importInfoNode reads the same
    // attribute names back.
    for (LibRef libRef : libRefs) {
      Element libRefEl = doc.createElement(ELEMENT_LIB_REF);
      libRefEl.setAttribute(ATTRIBUTE_LIB_NAME, libRef.getLibName());
      libRefEl.setAttribute(ATTRIBUTE_LIB_LOCATION, libRef.getLibLocation());
      element.appendChild(libRefEl);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void importInfoNode(InfoNode info) {
    setName(info.getAttributeValue("name"));

    for (InfoNodeEnumeration libRefProps = info.getElements(ELEMENT_LIB_REF);
        libRefProps.hasMoreElements();) {
      InfoNode libRefEl = libRefProps.nextElement();
      String name = libRefEl.getAttributeValue(ATTRIBUTE_LIB_NAME);
      String location = libRefEl.getAttributeValue(ATTRIBUTE_LIB_LOCATION);
      // Imported entries skip validateLibraryName and validateLibraryLocation and are added to any
      // entries already in the list rather than replacing them.
      this.libRefs.add(new LibRefImpl(name, location));
    }
  }
}
