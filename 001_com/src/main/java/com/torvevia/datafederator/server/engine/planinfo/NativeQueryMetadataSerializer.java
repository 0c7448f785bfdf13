/*
 * Turns a list of parsed native queries into an XML catalog description, with each query written
 * as a table with its columns. The constructor indexes the queries in a TreeMap keyed by data
 * source ID, schema name and query name. getFragment walks that map in key order and opens a new
 * CATALOG/SCHEMA pair whenever the catalog part of the key changes. It hands each query to
 * addTable, which writes COLUMNS and then KEYS and FKEYS elements with nothing inside them. All
 * output and the indentation level live in the inherited buffer and level fields, so each emit
 * call depends on the level left by the one before.
 */
package com.torvevia.datafederator.server.engine.planinfo;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.analyser.ColumnMetaData;
import com.torvevia.datafederator.server.engine.analyser.ParsedNativeQuery;
import com.torvevia.datafederator.server.metadata.DataType;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.server.metadata.MetaDataException;

import java.util.List;
import java.util.TreeMap;

/**
 * Generates and maintains a XML representation for native query metadata.
 */
public class NativeQueryMetadataSerializer extends XmlLexer {

  /*
   * Native query schema name.
   */
  private final static String SCHEMA_NAME = "";

  /* Contains native query metadata used for generating metadata xml */
  private TreeMap<QualifiedName, ParsedNativeQuery> nativeQueries = new TreeMap<QualifiedName, ParsedNativeQuery>();

  /**
   * Creates a serializer for the given native queries.
   * @param nativeQueryList list of parsed native queries
   */
  public NativeQueryMetadataSerializer(List<ParsedNativeQuery> nativeQueryList) {
    super();
    // Prepare the tree storing metadata
    for (ParsedNativeQuery q : nativeQueryList) {
      // The data source ID becomes the catalog part of the key, so queries of one source are
      // written under a shared catalog element. A later query whose key compares equal to an
      // earlier one replaces it in the map.
      QualifiedName name = new QualifiedName(q.getDataSourceID(), SCHEMA_NAME, q.getName());
      nativeQueries.put(name, q);
    }
  }

  /**
   * Returns a well formed XML document containing native query metadata.
   */
  public String getDocument() throws MetaDataException {
    // The header goes into the same buffer that getFragment fills. The buffer is not cleared here,
    // so a second call on the same instance returns the earlier output followed by the new one.
    buffer.append("<?xml version='1.0' encoding='UTF-8'?>");
    buffer.append(newline);
    getFragment();
    return buffer.toString();
  }

  /**
   * Returns a well formed XML document containing native query metadata without
  * header.
   */
  public String getFragment() throws MetaDataException {
    // Null means no catalog has been opened yet. It also decides at the end whether a SCHEMA and
    // CATALOG still need closing, so an empty query list yields only an empty CATALOGS element.
    String lastCatalogName = null;

    openTag(MetadataTag.CATALOGS.getName(), Attribute.NO, Newline.YES);
    // Catalog grouping relies on keys with the same catalog coming one after another in the map's
    // order; each change of catalog closes the previous pair and opens a new one.
    for (QualifiedName qname : nativeQueries.keySet()) {
      String catalogName = qname.getCatalog();
      // With level starting at 0, CATALOGS sits at column 0 and CATALOG at level 1 (4 spaces).
      // addCatalog briefly uses level 2 for SCHEMA, and the second increment leaves level at 2 so
      // that addTable opens TABLE at level 3 (12 spaces).
      if (lastCatalogName == null) { // first iteration
        level++;
        addCatalog(catalogName);
        level++;
        addTable(nativeQueries.get(qname));
        lastCatalogName = catalogName;
      }
      else if (!catalogName.equals(lastCatalogName)) {
        // The SCHEMA is closed at level 2 and the CATALOG at level 1. addCatalog then reopens both
        // at those levels, and level returns to 2 for the next table.
        closeTag(MetadataTag.SCHEMA.getName(), Indent.YES, Newline.YES);
        level--;
        closeTag(MetadataTag.CATALOG.getName(), Indent.YES, Newline.YES);
        addCatalog(catalogName);
        level++;
        lastCatalogName = catalogName;
        addTable(nativeQueries.get(qname));
      }
      else {
        addTable(nativeQueries.get(qname));
      }
    }
    // Close open schema and catalog tags
    if (lastCatalogName != null) {
      // The two decrements undo the two increments from the first iteration, so CATALOGS is closed
      // at the level it was opened.
      closeTag(MetadataTag.SCHEMA.getName(), Indent.YES, Newline.YES); // close schema
      level--;
      closeTag(MetadataTag.CATALOG.getName(), Indent.YES, Newline.YES); // close catalog
      level--;
    }
    closeTag(MetadataTag.CATALOGS.getName(), Indent.YES, Newline.YES);

    return buffer.toString();
  }

  /**
   * Writes the CATALOG start tag and the SCHEMA start tag under it, leaving both open for the
   * caller to close. Level is raised only for the SCHEMA line and then restored, so the caller's
   * level is unchanged after the call.
   */
  private void addCatalog(String catalogName) {
    openTag(MetadataTag.CATALOG.getName(), Attribute.YES, Newline.NO);
    addAttribute(MetadataTag.NAME.getName(), catalogName, Indent.NO, Newline.NO);
    closeOpenTag(Newline.YES);

    level++;
    openTag(MetadataTag.SCHEMA.getName(), Attribute.YES, Newline.NO);
    addAttribute(MetadataTag.NAME.getName(), SCHEMA_NAME, Indent.NO, Newline.NO); // always no schema
    addAttribute(MetadataTag.SOURCE_CATALOG.getName(), "", Indent.NO, Newline.NO);
    addAttribute(MetadataTag.SOURCE_SCHEMA.getName(), "", Indent.NO, Newline.NO);
    closeOpenTag(Newline.YES);
    level--;
  }

  /**
   * Raises level around the table and again around its children, and lowers both before returning,
   * so the caller's level is unchanged. COLUMNS, KEYS and FKEYS therefore sit one step deeper than
   * TABLE.
   */
  private void addTable(ParsedNativeQuery table) throws MetaDataException {
    level++;
    openTag(MetadataTag.TABLE.getName(), Attribute.YES, Newline.NO);
    // This takes getName(), like the other attributes in this class.
    addAttribute(MetadataTag.NAME.getName(), table.getName(), Indent.NO, Newline.NO);
    closeOpenTag(Newline.YES);

    level++;
    addColumns(table.getColumnMetaDataList());
    addKeys();
    addForeignKeys();
    level--;

    closeTag(MetadataTag.TABLE.getName(), Indent.YES, Newline.YES);
    level--;
  }

  /**
   * Each column becomes a self-closing COLUMN element whose attributes all stay on one line,
   * because closeElement is called without indentation. PRECISION is always written with an empty
   * value.
   */
  private void addColumns(List<ColumnMetaData> columns) throws MetaDataException {
    ColumnMetaData column;
    String columnName;
    openTag(MetadataTag.COLUMNS.getName(), Attribute.NO, Newline.YES);
    level++;
    for (int i = 0; i < columns.size(); i++) {
      column = columns.get(i);
      columnName = column.getName();
      openTag(MetadataTag.COLUMN.getName(), Attribute.YES, Newline.NO);
      addAttribute(MetadataTag.NAME.getName(), columnName, Indent.NO, Newline.NO);
      addAttribute(MetadataTag.DATA_TYPE.getName(), DataType.fromWrapperType(column.getType()), Indent.NO, Newline.NO);
      addAttribute(MetadataTag.SIZE.getName(), column.getSize(), Indent.NO, Newline.NO);
      addAttribute(MetadataTag.PRECISION.getName(), "", Indent.NO, Newline.NO);
      addAttribute(MetadataTag.SCALE.getName(), column.getScale(), Indent.NO, Newline.NO);
      addAttribute(MetadataTag.NULLABLE.getName(), column.isNullable(), Indent.NO, Newline.NO);
      // IS_REQUIRED is written only for MANDATORY ("true") or OPTIONAL ("false"); any other input
      // status, including null, leaves the attribute out.
      if (column.getInputStatus() == InputStatus.MANDATORY) {
        addAttribute(MetadataTag.IS_REQUIRED.getName(), "true", Indent.NO, Newline.NO);
      }
      else if (column.getInputStatus() == InputStatus.OPTIONAL) {
        addAttribute(MetadataTag.IS_REQUIRED.getName(), "false", Indent.NO, Newline.NO);
      }
      closeElement(Indent.NO, Newline.YES);
    }
    level--;
    closeTag(MetadataTag.COLUMNS.getName(), Indent.YES, Newline.YES);
  }

  /**
   * Writes KEYS start and end tags with nothing between them, at the same level as COLUMNS.
   */
  private void addKeys() throws MetaDataException {
    openTag(MetadataTag.KEYS.getName(), Attribute.NO, Newline.YES);
    // TODO: Keys to be processed
    closeTag(MetadataTag.KEYS.getName(), Indent.YES, Newline.YES);
  }

  /**
   * Writes FKEYS start and end tags with nothing between them, directly after KEYS and at the same
   * level.
   */
  private void addForeignKeys() throws MetaDataException {
    openTag(MetadataTag.FKEYS.getName(), Attribute.NO, Newline.YES);
    // TODO: Foreign Keys to be processed
    closeTag(MetadataTag.FKEYS.getName(), Indent.YES, Newline.YES);
  }
}
