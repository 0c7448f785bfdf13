package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.Dictionary;
import com.torvevia.connectionserver.Field;
import com.torvevia.connectionserver.Record;
import com.torvevia.connectionserver.ResultSet;
import com.torvevia.datafederator.spi.wrapper.ForeignKeys;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of ForeignKeys class to access Connection Server dictionary.
 */
class CSForeignKeys implements ForeignKeys {
    private final static int FKCOLUMN_NAME_INDEX = 0;
    private final static int PKTABLE_CAT_INDEX = 1;
    private final static int PKTABLE_SCHEM_INDEX = 2;
    private final static int PKTABLE_NAME_INDEX = 3;
    private final static int PKCOLUMN_NAME_INDEX = 4;
    
    private final static int FK_NAME_INDEX = 5;
    private final static int PK_NAME_INDEX = 6;
    
    private final static String GENERATED_PK = "GENERATED_PK";
    
    private ForeignKeyInfo currentKey;
	private Iterator it;
	private CSWrapperMetaData csWrapperMetaData;
	private CSWrapperParameters configuration;
	
	/**
	 * One foreign key: its name, the referenced key name and table, and the paired column lists in
	 * record order.
	 */
	class ForeignKeyInfo {
		private String fkName;
		private String rkName;
		private String rkTableCat;
		private String rkTableSchem;
		private String rkTableName;
		
		private List fkColumns;
		private List rkColumns;

		ForeignKeyInfo(final String fkName, final String rkName,
		          final String rkTableCat, final String rkTableSchem, final String rkTableName,
		          final List fkColumns, final List rkColumns) {
			
			this.fkName = fkName;
			this.rkName = rkName;
			this.rkTableCat = rkTableCat;
			this.rkTableSchem = rkTableSchem;
			this.rkTableName = rkTableName;
			
			this.fkColumns = fkColumns;
			this.rkColumns = rkColumns;
		}
		
		String fkName() {
			return this.fkName;
		}
        
		String rkName() {
			return this.rkName;
		}
		
		String rkCatalogName() {
			return this.rkTableCat;
		}
		String rkSchemaName() {
			return this.rkTableSchem;
		}
		
		String rkTableName() {
			return this.rkTableName;
		}

		List fkColumns() {
			return this.fkColumns;
		}

		List rkColumns() {
			return this.rkColumns;
		}
		
		
	}

	/**
     * Build a <code>CSForeignKeys</code> instance.
     * @param dictionary Connection Server dictionary, closed once the keys are loaded
     * @param results retrieved foreign keys
     * @param configuration wrapper configuration
	 * @param csWrapperMetaData wrapper implementation
	 * @throws WrapperException 
     */
	public CSForeignKeys(final Dictionary dictionary, final ResultSet results, final CSWrapperParameters configuration, 
			             CSWrapperMetaData csWrapperMetaData)
	throws WrapperException {
		// The configuration must be set before loadForeignKeys, which reads its catalog and schema
		// support flags.
		this.csWrapperMetaData = csWrapperMetaData;
		this.configuration = configuration;
		
		try {
			// Process result set to create list of foreign keys to return
			this.it = loadForeignKeys(results).iterator();
			// The dictionary is closed only after all records are loaded; on CSException it is
			// left open.
			dictionary.close();
		} catch (CSException e) {
			throw CSWrapperException.reportedCSException(e);		
		}		
	}
	
	@Override
	public boolean next() throws WrapperException {
		if (this.it.hasNext()) {
			// Raw iterator over ForeignKeyInfo entries built by loadForeignKeys.
			this.currentKey = (ForeignKeyInfo)it.next();
			return true;
		}
		return false;
	}

	@Override
	public String getForeignKeyName() throws WrapperException {
		TraceLog.S("CSWrapper-->Foreign Key Name: "+this.currentKey.fkName());
		return this.currentKey.fkName();
	}

	@Override
	public String getReferencedKeyName() throws WrapperException {
		TraceLog.S("CSWrapper-->Referenced Key Name: "+this.currentKey.rkName());
		return this.currentKey.rkName();
	}

	@Override
	public String getReferencedKeyCatalogName() throws WrapperException {
		TraceLog.S("CSWrapper-->Referenced Key Catalog Name: "+this.currentKey.rkCatalogName());
		return this.currentKey.rkCatalogName();
	}

	@Override
	public String getReferencedKeySchemaName() throws WrapperException {
		TraceLog.S("CSWrapper-->Referenced Key Schema Name: "+this.currentKey.rkSchemaName());
		return this.currentKey.rkSchemaName();
	}

	@Override
	public String getReferencedKeyTableName() throws WrapperException {
		TraceLog.S("CSWrapper-->Referenced Key Table Name: "+this.currentKey.rkTableName());
		return this.currentKey.rkTableName();
	}

	@Override
	public int getColumnCount() throws WrapperException {
		return this.currentKey.fkColumns().size();
	}

	@Override
	public String getForeignKeyColumnName(final int index) throws WrapperException {
		try{
			// Column indexes are 1-based, so index 1 reads the first column; out of range indexes
			// become a wrapper exception.
			return (String)this.currentKey.fkColumns().get(index - 1);
		}catch(IndexOutOfBoundsException e){
			TraceLog.S("CSWrapper-->IndexOutOfBoundsException "+e.getMessage());
			throw CSWrapperException.errorGettingForeignKeys(e);
		}
	}
	
	@Override
	public String getReferencedKeyColumnName(final int index) throws WrapperException {
		try{
			return (String)this.currentKey.rkColumns().get(index - 1);
		}catch(IndexOutOfBoundsException e){
			TraceLog.S("CSWrapper-->IndexOutOfBoundsException "+e.getMessage());
			throw CSWrapperException.errorGettingForeignKeys(e);
		}
	}

	/**
	 * Close foreign keys list
	 */
	@Override
	public void close() {
		// Only drops references; the dictionary and result set were already closed while loading.
		this.it = null;
		this.currentKey = null;
	}

	/**
	 * Groups records into keys by referenced table name and foreign key name; two unnamed keys to the
	 * same table are merged into one.
	 */
	private List loadForeignKeys(final ResultSet results) throws CSException {
		List fkeys = new ArrayList();
		
		Iterator it = results.Records().iterator();
		boolean hasAtLeastOne = false;
		List fkColumns       = new ArrayList();
		List rkColumns       = new ArrayList();
		String fkName        = null;
		String rkName        = null;
		String rkTableCat    = null;
		String rkTableSchem  = null;
		String rkTableName   = null;
		String fkColumnName  = null;
		String rkColumnName  = null;
		
		while (it.hasNext()) {
			Record record = (Record) it.next();
			hasAtLeastOne = true;

			String pkTableName = null;
			
			if ( ! (record.get(PKTABLE_NAME_INDEX).NullData())){
				pkTableName = (record.get(PKTABLE_NAME_INDEX).getString());
			}

			// The record's foreign key name. Missing, empty or literal NULL names become
			// GENERATED_FK_ plus the table, e.g. GENERATED_FK_ORDERS; a null table gives
			// GENERATED_FK_null.
			String pkFkName = null;
			if ( ! (record.get(FK_NAME_INDEX).NullData())) {
				pkFkName = (record.get(FK_NAME_INDEX).getString());
			}
			if ((pkFkName == null) || (pkFkName.equals("")) || (pkFkName.equals("NULL"))) {
				pkFkName = "GENERATED_FK_" + pkTableName;
	         	TraceLog.S("FK_NAME was generated, because ForeignKeys method returned null or empty value for FK_NAME");
			}
			// A change of referenced table or of foreign key name ends the previous key; the first
			// record never triggers this because rkTableName and fkName start as null.
			if (((rkTableName != null) && ( ! rkTableName.equals(pkTableName))) || ((fkName != null) && ( ! fkName.equals(pkFkName)))){
				// new table or key, start a new foreign key
				ForeignKeyInfo fki = new ForeignKeyInfo(
						fkName, rkName,
						rkTableCat, rkTableSchem, rkTableName ,
						fkColumns, rkColumns);
				addForeignKey(fkeys, fki);
				
				fkColumns = new ArrayList();
				rkColumns = new ArrayList();
			}
			// Catalog, schema and key names are overwritten by every record, so each key keeps the
			// values of its last record.
			rkTableName = pkTableName;

			//rkTableCat
			if ( ! (record.get(PKTABLE_CAT_INDEX).NullData()) && this.configuration.getSupportsCatalog()) {
				rkTableCat = (record.get(PKTABLE_CAT_INDEX).getString());
			}
			else {
				rkTableCat = null;
			}
			
			//rkTableSchem
			if ( ! (record.get(PKTABLE_SCHEM_INDEX).NullData()) && this.configuration.getSupportsSchema() ) {
				rkTableSchem = (record.get(PKTABLE_SCHEM_INDEX).getString());
			}
			else {
				rkTableSchem = null;
			}
		
			//FK_NAME
			fkName = pkFkName;
		
			


			//PK_NAME
			if ( ! (record.get(PK_NAME_INDEX).NullData())) {
				rkName = (record.get(PK_NAME_INDEX).getString());
			} else {
				rkName = null;
			}
			if ((rkName == null) || (rkName.equals(""))) {
				rkName = GENERATED_PK; 
		     	TraceLog.S("Assume PK_NAME = '"+GENERATED_PK+"', because ForeignKeys method returned null or empty value for PK_NAME");
			};
		
			
			// Foreign Keys info
			fkColumnName = record.get(FKCOLUMN_NAME_INDEX).getString();
			rkColumnName = record.get(PKCOLUMN_NAME_INDEX).getString();
			fkColumns.add(fkColumnName);
			rkColumns.add(rkColumnName);
		}

		// Flushes the final key; with no records the list stays empty.
		if (hasAtLeastOne) {
			// last foreign key
			ForeignKeyInfo fki = new ForeignKeyInfo(
					fkName, rkName,
					rkTableCat, rkTableSchem, rkTableName ,
					fkColumns, rkColumns);
			addForeignKey(fkeys, fki);
		}
		// Result set is closed only on success.
		results.close();
		return fkeys;
	}

	/**
	 * Adds a key, or appends its columns to the key of the same name and referenced table already
	 * added: records ordered by referenced table and key order interleave two keys to one table.
	 */
	private void addForeignKey(List fkeys, ForeignKeyInfo fki) {
		for (Iterator i = fkeys.iterator(); i.hasNext(); ) {
			ForeignKeyInfo key = (ForeignKeyInfo) i.next();
			if (key.fkName().equals(fki.fkName()) && String.valueOf(key.rkTableName()).equals(String.valueOf(fki.rkTableName()))) {
				key.fkColumns().addAll(fki.fkColumns());
				key.rkColumns().addAll(fki.rkColumns());
				return;
			}
		}
		fkeys.add(fki);
	}

}
