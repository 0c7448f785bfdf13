/*
 * Writes table metadata for a set of qualified table names as nested XML: catalogs, then each
 * catalog's schemas, then each schema's tables with their columns, keys and foreign keys. All
 * metadata comes from the database metadata resolved for the query session at construction. All
 * output goes into the inherited buffer, and the inherited level counter tracks nesting depth.
 * getDocument writes the XML header and delegates to getFragment, which walks the names once and
 * opens or closes catalog and schema elements whenever the catalog or schema differs from the
 * previous name.
 */
package com.torvevia.datafederator.server.engine.planinfo;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.ServerQueryContext;
import com.torvevia.datafederator.server.metadata.ColumnID;
import com.torvevia.datafederator.server.metadata.ColumnMetaData;
import com.torvevia.datafederator.server.metadata.DatabaseMetaData;
import com.torvevia.datafederator.server.metadata.ForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.KeyMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.TableMetaData;

import java.util.TreeSet;

/**
 * This class is used to serialize all the plan metadata 
 * with a xml format
 */
public class MetadataSerializer extends XmlLexer {

    /**
     * Metadata view of the query session; every catalog, schema, table and column lookup below
     * reads from it.
     */
    private DatabaseMetaData dbmd = null;

    /**
     * Create the a new serializer using the query session.
     * @param queryContext the query context
     */
	public MetadataSerializer(ServerQueryContext queryContext) {
		this.dbmd = MetaDataManager.getInstance().getDatabaseMetaData(queryContext.getQuerySession());
	}
	
	/**
	 * Get the metadata document in xml format.
	 * @param qualifiedNames the names of the metadata objects
	 * @return a complete xml document with header
	 * @throws MetaDataException
	 */
	public String getDocument(TreeSet<QualifiedName> qualifiedNames) throws MetaDataException {
		// XML attributes and root
		buffer.append("<?xml version='1.0' encoding='UTF-8'?>");
		buffer.append(newline);
		// The returned string is not needed here because getFragment appends to the same buffer
		// that is returned next.
		this.getFragment(qualifiedNames);
		// result
	    return buffer.toString();
	}
	
	/**
	 * Only serialize the Catalogs fragment
	 * @param qualifiedNames the names of the metadata objects
	 * @return a xml fragment
	 * @throws MetaDataException
	 */
	public String getFragment(TreeSet<QualifiedName> qualifiedNames) throws MetaDataException {
    	// Catalog and schema of the previous name; both stay null until the first name is written,
    	// which is how the loop and the closing steps tell an empty set from a non-empty one.
    	String lastCatalogName = null;
    	String lastSchemaName = null;

    	openTag(MetadataTag.CATALOGS.getName(), Attribute.NO, Newline.YES);
    	
     	// Elements are closed only when a name's catalog or schema differs from the previous one,
     	// so the output nests correctly only if names sharing a catalog and schema are adjacent in
     	// the set's iteration order.
     	for (QualifiedName qn : qualifiedNames) {
    		String catalogName = qn.getCatalog();
    		String schemaName = qn.getSchema();
    		String tableName = qn.getTable();
    		// First name: raise the depth for the catalog and again for the schema, open both,
    		// write the table, then skip the shared addTable below so the table is not written
    		// twice.
    		if (lastCatalogName == null && lastSchemaName == null) {
    			level ++;
    			addCatalog(catalogName);
    			level ++;
    			addSchema(catalogName, schemaName);
    			addTable(catalogName, schemaName, tableName);
    			lastSchemaName = schemaName;
    			lastCatalogName = catalogName;
    			continue;
    		} else if (catalogName.equals(lastCatalogName)) {	
    			if (!schemaName.equals(lastSchemaName)) {
    				closeTag(MetadataTag.SCHEMA.getName(), Indent.YES, Newline.YES);
        			addSchema(catalogName, schemaName);
        			lastSchemaName = schemaName;
    			}
   			} else {
    			// New catalog: close the open schema, step out one level, close the catalog, then
    			// open the new catalog and its first schema at the same depths as before. For
    			// example, names A.s1.t1 then B.s2.t2 give catalog A holding schema s1, followed
    			// by catalog B holding schema s2.
    			closeTag(MetadataTag.SCHEMA.getName(), Indent.YES, Newline.YES);
    			level --;
    			closeTag(MetadataTag.CATALOG.getName(), Indent.YES, Newline.YES);
    			addCatalog(catalogName);
    			level ++;
    			addSchema(catalogName, schemaName);
    			lastSchemaName = schemaName;
    			lastCatalogName = catalogName;
    		}
    		addTable(catalogName, schemaName, tableName);
    	}	
    	
    	// Closes whatever is still open after the last name; with an empty set both names are
    	// null, so no catalog is written, the depth is left unchanged and only the empty catalogs
    	// element is produced.
    	if (lastSchemaName != null) {
    		closeTag(MetadataTag.SCHEMA.getName(), Indent.YES, Newline.YES);
    		level --;
    	}
    	if (lastCatalogName != null) {
    		closeTag(MetadataTag.CATALOG.getName(), Indent.YES, Newline.YES);
    		level --;
    	}
    	closeTag(MetadataTag.CATALOGS.getName(), Indent.YES, Newline.YES);
        
    	// result
	    return buffer.toString();
	}

	/**
	 * Opens a catalog element carrying its name attribute and leaves it open for the schemas that
	 * follow.
	 */
	private void addCatalog(String catalogName) {
		openTag(MetadataTag.CATALOG.getName(), XmlLexer.Attribute.YES, XmlLexer.Newline.NO);
		addAttribute(MetadataTag.NAME.getName(), catalogName, Indent.NO, Newline.NO);
		closeOpenTag(Newline.YES);
	}

	private void addSchema(String catalogName, String schemaName) throws MetaDataException {
		// The schema element also records the source catalog and source schema names that the
		// catalog session maps this schema to.
		String sourceCatalogName = dbmd.getCatalogSession(catalogName).getSourceCatalogName(schemaName);
		String sourceSchemaName = dbmd.getCatalogSession(catalogName).getSourceSchemaName(schemaName);
		openTag(MetadataTag.SCHEMA.getName(), XmlLexer.Attribute.YES, XmlLexer.Newline.NO);
		addAttribute(MetadataTag.NAME.getName(), schemaName, Indent.NO, Newline.NO);
		addAttribute(MetadataTag.SOURCE_CATALOG.getName(), sourceCatalogName, Indent.NO, Newline.NO);
		addAttribute(MetadataTag.SOURCE_SCHEMA.getName(), sourceSchemaName, Indent.NO, Newline.NO);
		closeOpenTag(Newline.YES);
	}
	
	private void addTable(String catalogName, String schemaName, String tableName) throws MetaDataException {
		// The table sits one level below its schema; this step and the matching one at the end
		// keep the depth balanced for the caller.
		level++;
		/* Table
		 */
		TableMetaData tmd = dbmd.getTable(catalogName, schemaName, tableName);
		openTag(MetadataTag.TABLE.getName(), Attribute.YES, Newline.NO);
		addAttribute(MetadataTag.NAME.getName(), tmd.getName(), Indent.NO, Newline.NO);
		closeOpenTag(Newline.YES);
		// Columns, keys and foreign keys are nested one further level inside the table element.
		level++;
		/* columns
		 */
		addColumns(catalogName, schemaName, tableName, tmd.getColumnNames());
		/* keys
		 */
		addKeys(tmd.getKeys());
		/* foreign keys
		 */
		addForeignKeys(tmd.getForeignKeys());
		level--;
		closeTag(MetadataTag.TABLE.getName(), Indent.YES, Newline.YES);
		level--;
	}
	
	private void addColumns(String catalogName, String schemaName, String tableName, String[] columnNames) throws MetaDataException {
		/* columns
		 */
		openTag(MetadataTag.COLUMNS.getName(), Attribute.NO, Newline.YES);
		level++;
		for (int i=0; i < columnNames.length; i++) {
			String columnName = columnNames[i];
			ColumnMetaData cmd = dbmd.getColumn(catalogName, schemaName, tableName, columnName);
			// Each column is one self-closed element whose attributes come from the column
			// metadata.
			openTag(MetadataTag.COLUMN.getName(), Attribute.YES, Newline.NO);
			addAttribute(MetadataTag.NAME.getName(), columnName, Indent.NO, Newline.NO);
			addAttribute(MetadataTag.DATA_TYPE.getName(), cmd.getDataType().toString(), Indent.NO, Newline.NO);
			addAttribute(MetadataTag.SIZE.getName(), cmd.getSize(), Indent.NO, Newline.NO);
			addAttribute(MetadataTag.PRECISION.getName(), cmd.getPrecision(), Indent.NO, Newline.NO);
			addAttribute(MetadataTag.SCALE.getName(), cmd.getScale(), Indent.NO, Newline.NO);
			addAttribute(MetadataTag.NULLABLE.getName(), cmd.isNullable(), Indent.NO, Newline.NO);
			// Any input status other than MANDATORY or OPTIONAL is written as NONE.
			switch(cmd.getInputStatus()) {
				case MANDATORY:
					addAttribute("inputStatus", "MANDATORY", Indent.NO, Newline.NO);
					break;
				case OPTIONAL:
					addAttribute("inputStatus", "OPTIONAL", Indent.NO, Newline.NO);
					break;
				default:
					addAttribute("inputStatus", "NONE", Indent.NO, Newline.NO);
					break;
			}
			closeElement(Indent.NO, Newline.YES);
		}
		level--;
		closeTag(MetadataTag.COLUMNS.getName(), Indent.YES, Newline.YES);
	}
	
	private void addKeys(KeyMetaData[] kmd) throws MetaDataException {
		/* keys
		 */
		openTag(MetadataTag.KEYS.getName(), Attribute.NO, Newline.YES);
		level++;
		for (int i=0; i < kmd.length; i++) {
			openTag(MetadataTag.KEY.getName(), Attribute.YES, Newline.NO);
			addAttribute(MetadataTag.NAME.getName(), kmd[i].getName(), Indent.NO, Newline.NO);
			// Only primary keys get a type attribute; other keys carry just their name.
			if (kmd[i].isPrimary()) {
				addAttribute("type", "primary", Indent.NO, Newline.NO);
			}
			closeOpenTag(Newline.YES);
			level++;
			ColumnID[] cids = kmd[i].getColumnIDs();
			for (int j=0; j < cids.length; j++) {
				openTag(MetadataTag.COLUMN_REF.getName(), Attribute.YES, Newline.NO);
				// Key column references use the column tag name as their attribute, unlike
				// foreign-key references, which use name.
				addAttribute(MetadataTag.COLUMN.getName(), cids[j].getName(), Indent.NO, Newline.NO);
				closeElement(Indent.NO, Newline.YES);
			}
			level--;
			closeTag(MetadataTag.KEY.getName(), Indent.YES, Newline.YES);
		}
		level--;
		closeTag(MetadataTag.KEYS.getName(), Indent.YES, Newline.YES);
	}


	private void addForeignKeys(ForeignKeyMetaData[] fkmd) throws MetaDataException {
		openTag(MetadataTag.FKEYS.getName(), Attribute.NO, Newline.YES);
		level++;
		for (int i=0; i < fkmd.length; i++) {
			openTag(MetadataTag.FKEY.getName(), Attribute.YES, Newline.NO);
			addAttribute(MetadataTag.NAME.getName(), fkmd[i].getName(), Indent.NO, Newline.NO);
			addAttribute("reference", fkmd[i].getReferenceTableName(), Indent.NO, Newline.NO);
			closeOpenTag(Newline.YES);
			level++;
			ColumnID[] cids = fkmd[i].getColumnIDs();
			for (int j=0; j < cids.length; j++) {
				openTag(MetadataTag.COLUMN_REF.getName(), Attribute.YES, Newline.NO);
				addAttribute(MetadataTag.NAME.getName(), cids[j].getName(), Indent.NO, Newline.NO);
				// Referencing and referenced columns are paired by index, so the referenced column
				// array must be at least as long as the key's own column array.
				addAttribute("reference", fkmd[i].getReferencedColumnIDs()[j].getName(), Indent.NO, Newline.NO);
				closeElement(Indent.NO, Newline.YES);
			}
			level--;
			closeTag(MetadataTag.FKEY.getName(), Indent.YES, Newline.YES);
		}
		level--;
		closeTag(MetadataTag.FKEYS.getName(), Indent.YES, Newline.YES);
	}
	
}
