/*
 * Writes the statistics stored for a set of tables as XML grouped into REPOSITORY, CATALOG, SCHEMA
 * and TABLE elements. The constructor fetches the database metadata for the query session and the
 * statistics repository up front. getFragment then walks the given names in set order, opening and
 * closing catalog and schema elements as those parts change, and hands each table to addTable.
 * addTable reads the table's metadata, writes its table-level statistics, and calls addColumns for
 * the column-level ones. Both are looked up in the repository by the ID of the wrapper session for
 * the catalog. All text and the indentation level are kept in the inherited buffer and level
 * fields.
 */
package com.torvevia.datafederator.server.engine.planinfo;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.metadata.DatabaseMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.TableMetaData;
import com.torvevia.datafederator.server.metadata.repository.RStatistics;
import com.torvevia.datafederator.server.metadata.repository.StatisticsRepository;

import java.util.TreeSet;

/**
 * Generates and maintains a XML representation for statistical metadata.
 */
public class StatisticsSerializer extends XmlLexer {

  /**
   * Maps each element written by this class to its tag name; UV, UT, SV and ST are the user value,
   * user time, source value and source time elements.
   */
  private enum StatisticsTag {
    REPOSITORY("REPOSITORY"),
    CATALOG("CATALOG"),
    SCHEMA("SCHEMA"),
    TABLE("TABLE"),
    COLUMN("COLUMN"),
    COLUMN_NAME("COLUMN_NAME"),
    STATISTICS("STATISTICS"),
    UV("USER_VALUE"),
    UT("USER_TIME"),
    SV("SOURCE_VALUE"),
    ST("SOURCE_TIME"),
    USAGE_POLICY("USAGE_POLICY_TYPE");

    private String name;

    /**
     * Constructor.
     * 
     * @param name tag name
     */
    StatisticsTag(String name) {
      this.name = name;
    }

    /**
     * Returns the tag name.
     * 
     * @return tag name
     */
    public String getName() {
      return name;
    }

  };

  /**
   * These fields are filled once by the constructor and reused for every table looked up during
   * serialization.
   */
  private DatabaseMetaData databaseMetaData = null;
  private StatisticsRepository statisticsRepository = null;
  private ServerQueryContext queryContext = null;

  /**
   * Creates a serializer reading metadata and statistics for the given query
   * context.
   * 
   * @param queryContext current query context
   * @throws MetaDataException database meta data cannot be accessed
   */
  public StatisticsSerializer(ServerQueryContext queryContext) throws MetaDataException {

    // Both lookups go through the MetaDataManager singleton. A failure to read the session's
    // database metadata surfaces as MetaDataException before any XML is written.
    this.databaseMetaData = MetaDataManager.getInstance().getDatabaseMetaData(
        queryContext.getQuerySession());
    this.statisticsRepository = MetaDataManager.getInstance().getStatisticsManager().getStatisticsRepository();
    this.queryContext = queryContext;
  }

  /**
   * Returns a well formed XML document containing statistical metadata.
   * 
   * @param qualifiedNames a treeset of QualifiedName.
   * @throws LeSelectException if metadata or statistics cannot be read
   * @return a well formed XML document containing statistical metadata
   */
  public String getDocument(TreeSet<QualifiedName> qualifiedNames) throws LeSelectException {
    // The header and the fragment go into the same buffer, which is not cleared, so the returned
    // string is everything this instance has written so far.
    buffer.append("<?xml version='1.0' encoding='UTF-8'?>"); // TODO replace this
                                                             // by 'generateXMLHeader()'
    buffer.append(newline);

    getFragment(qualifiedNames);
    return buffer.toString();
  }

  /**
   * Returns a well formed XML document containing statistical metadata without
   * header.
   * 
   * @param qualifiedNames a treeset of QualifiedName.
   * @throws LeSelectException if metadata or statistics cannot be read
   * @return a well formed XML document containing statistical metadata
   */
  public String getFragment(TreeSet<QualifiedName> qualifiedNames) throws LeSelectException {
    String catalogName;
    String schemaName;
    String tableName;
    // Both are null only before the first name is processed; after that they hold the catalog and
    // schema whose elements are still open.
    String lastCatalogName = null;
    String lastSchemaName = null;

    openTag(StatisticsTag.REPOSITORY.getName(), Attribute.NO, Newline.YES);
    // For names in the order c1.s1.t1, c1.s1.t2, c1.s2.t3, c2.s1.t4, the output is CATALOG c1
    // holding SCHEMA s1 (with t1 and t2) and SCHEMA s2 (with t3), then CATALOG c2 holding SCHEMA
    // s1 (with t4). A catalog or schema whose names are split up by others in the set order would
    // open repeated elements.
    for (QualifiedName qn : qualifiedNames) {
      catalogName = qn.getCatalog();
      schemaName = qn.getSchema();
      tableName = qn.getTable();

      // With level starting at 0, CATALOG opens at level 1 and SCHEMA at level 2, and addTable
      // then works one and two levels deeper. The continue skips the comparisons below, which need
      // non-null previous names.
      if (lastCatalogName == null && lastSchemaName == null) { // first iteration
        level++;
        addCatalog(catalogName);
        level++;
        addSchema(catalogName, schemaName);
        addTable(catalogName, schemaName, tableName);
        lastSchemaName = schemaName;
        lastCatalogName = catalogName;
        continue;
      }

      // Within the same catalog, only a schema change requires closing the open SCHEMA and opening
      // a new one at the same level; a repeated schema just receives another table.
      if (catalogName.equals(lastCatalogName)) {
        if (!schemaName.equals(lastSchemaName)) {
          closeTag(StatisticsTag.SCHEMA.getName(), Indent.YES, Newline.YES);
          addSchema(catalogName, schemaName);
          lastSchemaName = schemaName;
        }
      }
      else {
        // On a catalog change, the SCHEMA is closed at level 2 and the CATALOG at level 1, then
        // new ones are opened and level is back at 2 for addTable. The schema is reopened even if
        // its name matches the previous one, because it belongs to the new catalog.
        closeTag(StatisticsTag.SCHEMA.getName(), Indent.YES, Newline.YES);
        level--;
        closeTag(StatisticsTag.CATALOG.getName(), Indent.YES, Newline.YES);
        addCatalog(catalogName);
        level++;
        addSchema(catalogName, schemaName);
        lastSchemaName = schemaName;
        lastCatalogName = catalogName;
      }
      addTable(catalogName, schemaName, tableName);
    }

    // Close open schema and catalog tags
    if (lastSchemaName != null) {
      closeTag(StatisticsTag.SCHEMA.getName(), Indent.YES, Newline.YES); // close schema
      level--;
    }
    if (lastCatalogName != null) {
      closeTag(StatisticsTag.CATALOG.getName(), Indent.YES, Newline.YES); // close catalog
      level--;
    }
    closeTag(StatisticsTag.REPOSITORY.getName(), Indent.YES, Newline.YES);

    return buffer.toString();
  }

  /**
   * Leaves the CATALOG start tag open at the current level; getFragment writes the closing tag.
   */
  private void addCatalog(String catalogName) {
    openTag(StatisticsTag.CATALOG.getName(), Attribute.YES, Newline.NO);
    addAttribute("NAME", catalogName, Indent.NO, Newline.NO);
    closeOpenTag(Newline.YES);
  }

  /**
   * Opens SCHEMA with only its name; the catalog name is not written into this element.
   */
  private void addSchema(String catalogName, String schemaName) throws MetaDataException {
    openTag(StatisticsTag.SCHEMA.getName(), Attribute.YES, Newline.NO);
    addAttribute("NAME", schemaName, Indent.NO, Newline.NO);
    closeOpenTag(Newline.YES);
  }

  /**
   * Raises level for TABLE and again for its children, and restores both before returning. The
   * written NAME comes from the table metadata rather than from the tableName argument, so it
   * follows whatever name the metadata reports.
   */
  private void addTable(String catalogName, String schemaName, String tableName) throws LeSelectException {
    level++;
    TableMetaData tableMetaData = this.databaseMetaData.getTable(catalogName, schemaName, tableName);

    openTag(StatisticsTag.TABLE.getName(), Attribute.YES, Newline.NO);
    addAttribute("NAME", tableMetaData.getName(), Indent.NO, Newline.NO);
    closeOpenTag(Newline.YES);

    level++;
    // Table Statistics
    String connectorId = queryContext.getQuerySession().getWrapperSession(catalogName).getID();
    RStatistics tableStats = statisticsRepository.getTableStatistics(connectorId, schemaName, tableName);

    // Only rows of statistics type 0 are written here, as table statistics; other rows are
    // skipped, and type 2 rows are written later by addColumns. For example, a table with one type
    // 0 row and two type 2 rows gets one STATISTICS TYPE='0' element followed by two TYPE='2'
    // elements.
    while (tableStats.next()) {
      if (tableStats.getStatisticsType() == 0) {
        openTag(StatisticsTag.STATISTICS.getName(), Attribute.YES, Newline.NO);
        addAttribute("TYPE", "0", Indent.NO, Newline.NO);
        closeOpenTag(Newline.YES);

        // The children sit one level below STATISTICS, which is level 5 (20 spaces) for the first
        // table of a document.
        level++;
        addSimpleElement(StatisticsTag.UV.getName(), tableStats.getUserValue());
        addSimpleElement(StatisticsTag.UT.getName(), tableStats.getUserTime());
        addSimpleElement(StatisticsTag.SV.getName(), tableStats.getSourceValue());
        addSimpleElement(StatisticsTag.ST.getName(), tableStats.getSourceTime());
        addSimpleElement(StatisticsTag.USAGE_POLICY.getName(), tableStats.getUsagePolicyType());
        level--;

        closeTag(StatisticsTag.STATISTICS.getName(), Indent.YES, Newline.YES);
      }
    }

    // Table columns
    addColumns(catalogName, schemaName, tableName, tableMetaData.getColumnNames());

    // Close table
    level--;

    closeTag(StatisticsTag.TABLE.getName(), Indent.YES, Newline.YES);
    level--;
  }

  /**
   * Repeats the repository lookup from addTable and writes each type 2 row as a STATISTICS element
   * that carries the column name. It writes at the level addTable left, the same level as the
   * table statistics.
   */
  private void addColumns(String catalogName, String schemaName, String tableName, String[] columnNames)
      throws LeSelectException {
    String connectorId = queryContext.getQuerySession().getWrapperSession(catalogName).getID();
    RStatistics tableStats = statisticsRepository.getTableStatistics(connectorId, schemaName, tableName);

    while (tableStats.next()) {
      // Column Statistics
      if (tableStats.getStatisticsType() == 2) {
        openTag(StatisticsTag.STATISTICS.getName(), Attribute.YES, Newline.NO);
        addAttribute("TYPE", "2", Indent.NO, Newline.NO);
        closeOpenTag(Newline.YES);

        level++;
        addSimpleElement(StatisticsTag.COLUMN_NAME.getName(), tableStats.getColumnName());
        addSimpleElement(StatisticsTag.UV.getName(), tableStats.getUserValue());
        addSimpleElement(StatisticsTag.UT.getName(), tableStats.getUserTime());
        addSimpleElement(StatisticsTag.SV.getName(), tableStats.getSourceValue());
        addSimpleElement(StatisticsTag.ST.getName(), tableStats.getSourceTime());
        addSimpleElement(StatisticsTag.USAGE_POLICY.getName(), tableStats.getUsagePolicyType());
        level--;

        closeTag(StatisticsTag.STATISTICS.getName(), Indent.YES, Newline.YES);
      }
    }
  }
}
