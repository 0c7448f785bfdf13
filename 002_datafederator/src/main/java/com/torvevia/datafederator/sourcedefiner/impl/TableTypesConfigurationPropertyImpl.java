/*
 * Configuration property whose value is a set of table types rather than one string. The set keeps
 * insertion order and ignores duplicates. setTableTypes replaces the set and checks each type name
 * with the property's checker, whereas setValue and importInfoNode add parsed types without
 * checking, leaving isValid to recheck them later. Export writes one TABLE_TYPE child holding each
 * type's name, and importInfoNode reads those children back.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.designer.old.xml.InfoNodeEnumeration;
import com.torvevia.datafederator.sourcedefiner.CheckerException;
import com.torvevia.datafederator.sourcedefiner.TableType;
import com.torvevia.datafederator.sourcedefiner.TableTypesConfigurationProperty;
import com.torvevia.datafederator.sourcedefiner.checkers.PropertyCheckerInterface;

import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Implementation of the {@link TableTypesConfigurationProperty}.
 *
 */
public class TableTypesConfigurationPropertyImpl extends ConfigurationPropertyImpl implements TableTypesConfigurationProperty
{
  /**
   * {@link Set} of {@link TableType} supported by the source.
   */
  Set<TableType> types ;

  private static final String ELEMENT_TABLE_TYPE = "TABLE_TYPE"; //$NON-NLS-1$

  public TableTypesConfigurationPropertyImpl(String name, boolean deactivated, boolean optional)
  {
    super(name,deactivated,optional,false,false);
    types = new LinkedHashSet<TableType>();
  }

  /**
   *
   * {@inheritDoc}
   */
  public void deleteTableType(TableType type)
  {
    types.remove(type);
  }

  /**
   *
   * {@inheritDoc}
   */
  public TableType[] getTableTypes()
  {
    return types.toArray(new TableType[0]);
  }

  /**
   *
   * {@inheritDoc}
   */
  public void setTableTypes(TableType[] types) throws CheckerException
  {
    // The set is emptied before any check, so a failing type leaves only the types before it: for
    // A, B, C with B rejected, the set ends as just A and the exception is thrown.
    this.types.clear();
    PropertyCheckerInterface checker = getChecker();

    for (TableType type: types)
    {
      if (!checker.isValid(type.name()))
      {
        throw CheckerException.createCheckerException(type.name(), getName());
      }
      else
      {
        this.types.add(type);
      }
    }
  }

  /**
   *
   * {@inheritDoc}
   */
  @Override
  protected void  exportToDom(Document doc, Element element)
  {
    super.exportToDom(doc, element);
    for(TableType type : types)
    {
      Element  tType = doc.createElement(ELEMENT_TABLE_TYPE);
      // Each type is stored as its enum name under the name attribute, which importInfoNode passes
      // to TableType.createFromString.
      tType.setAttribute(ATTRIBUTE_NAME, type.name());
      element.appendChild(tType);
    }

  }

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.sourcedefiner.impl.ExportableImportableImpl#importInfoNode(com.torvevia.datafederator.designer.old.xml.InfoNode)
   */
  @Override
  protected void importInfoNode(InfoNode info)
  {
    // Only the name attribute is read here; super.importInfoNode is not called.
    setName(info.getAttributeValue(ATTRIBUTE_NAME));

    InfoNodeEnumeration tTypesElement = info.getElements(ELEMENT_TABLE_TYPE);
    while (tTypesElement.hasMoreElements())
    {
      InfoNode tTypeElement = tTypesElement.nextElement();
      String name = tTypeElement.getAttributeValue(ATTRIBUTE_NAME);
      // Names that createFromString cannot map give null and are skipped; the set is not cleared,
      // so imported types are added to any already present.
      TableType type = TableType.createFromString(name);
      if(type != null)
      {
        types.add(type);
      }

    }

  }

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyImpl#isValid()
   */
  @Override
  boolean isValid()
  {
    boolean valid = true;
    PropertyCheckerInterface checker = getChecker();
    for (TableType type: types)
    {
      // The non-short-circuit &= checks every type; an empty set stays valid, since valid starts
      // true.
      valid &= checker.isValid(type.name());
    }
    return valid;
  }

  /* (non-Javadoc)
   * @see com.torvevia.datafederator.sourcedefiner.impl.ConfigurationPropertyImpl#setValue(java.lang.String)
   */
  @Override
  public void setValue(String value) throws CheckerException
  {
    // Adds one type instead of replacing the set; an unrecognized value is ignored, and no checker
    // runs on this path.
    TableType type = TableType.createFromString(value);
    if(type != null)
    {
      types.add(type);
    }
  }
}
