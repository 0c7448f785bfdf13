/*
 * Gathers, for one table named by catalog, schema and name, the column names, the names the source
 * uses for the table and for each column, the keys, the foreign keys and one binding pattern built
 * from the columns' input statuses. The constructor reads these once, through the metadata
 * manager's database metadata for the given session. The getters for description, type, size,
 * scale, nullability and input status instead look the column up again by name on each call. The
 * constructor must store the name and session before prepareBindingPattern runs, because that step
 * reads input statuses through the same lookup.
 */
package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.core.WrapperSession;
import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QuerySession;
import com.torvevia.datafederator.server.legacycore.BindingPattern;
import com.torvevia.datafederator.server.legacycore.BindingPatterns;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectFatalError;
import com.torvevia.datafederator.server.legacycore.TableMetaData;
import com.torvevia.datafederator.server.metadata.DataType;
import com.torvevia.datafederator.server.metadata.DatabaseMetaData;
import com.torvevia.datafederator.server.metadata.ForeignKeyMetaData;
import com.torvevia.datafederator.server.metadata.InputStatus;
import com.torvevia.datafederator.server.metadata.KeyMetaData;
import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.MetaDataManager;
import com.torvevia.datafederator.server.metadata.ServerSource;

import java.util.ArrayList;
import java.util.List;

public class TableMetaDataImpl implements TableMetaData {
	
	/**
	 * The qualified name of the table.
	 */
	private QualifiedName qualifiedTableName;

	/**
	 * The source qualified name of the table.
	 */
	private String sourceQualifiedTableName;

	/**
	 * The source qualified name of the table columns.
	 */
	private String[] sourceQualifiedColumnNames;
	
	/**
	 * The column names.
	 */
	private String[] columns;

	/**
	 * The keys metadata.
	 */
	private KeyMetaData[] keysMetadata;

	/**
	 * The foreign keys metadata.
	 */
	private ForeignKeyMetaData[] fKeyMetadata;

	/**
	 * The binding patern.
	 */
	private BindingPatterns bindingPatterns;

    /**
     * The query session.
     */
    private QuerySession session;

	/**
	 * Creates a table metadata implementation for the specified table metadata.
	 * 
	 * @param name
	 *            The table qualified name.
	 * @param session
	 *            The query session.
	 * @throws LeSelectException
	 *             If it is impossible to create the metadata.
	 */
	public TableMetaDataImpl(QualifiedName name, QuerySession session) throws LeSelectException {
		this.qualifiedTableName = name;
        this.session = session;
        
        // The catalog session and the wrapper session both come from the name's catalog, and are
        // used together below to ask the source for its own qualified table and column names.
        DatabaseMetaData metadata = MetaDataManager.getInstance().getDatabaseMetaData(session);
		ServerSource catalog = metadata.getCatalogSession(name.getCatalog());
		WrapperSession wSession = session.getWrapperSession(name.getCatalog());
		com.torvevia.datafederator.server.metadata.TableMetaData table = metadata.checkTable(name.getCatalog(), name.getSchema(), name.getName());
		this.columns = table.getColumnNames();
		this.sourceQualifiedTableName = catalog.getSourceQualifiedTableName(wSession, name.getCatalog(), name.getSchema(), name.getTable());
		// This array runs parallel to columns: entry i is the source's name for column i, so both
		// arrays have the same length.
		this.sourceQualifiedColumnNames = new String[this.columns.length];
		for (int i = 0; i < this.columns.length; i++) {
			this.sourceQualifiedColumnNames[i] = catalog.getSourceQualifiedColumnName(wSession, name.getCatalog(), this.columns[i]);
		}
		this.fKeyMetadata = table.getForeignKeys();
		this.keysMetadata = table.getKeys();
		// Runs last, since it needs columns filled to size its arrays and the stored session for
		// the input-status lookups.
		prepareBindingPattern();
	}

	/**
	 * Converts the internal representation of the input status into LeSelect API one.
	 */
	private void prepareBindingPattern() {
		List abindingPatterns = new ArrayList();
		boolean[] rb = new boolean[getColumnCount()];
		boolean[] ab = new boolean[getColumnCount()];
		boolean[] ob = new boolean[getColumnCount()];
		
		// Each column sets exactly one of the three flags: MANDATORY sets rb, OPTIONAL sets ob,
		// and any other status sets ab. For statuses MANDATORY, OPTIONAL and some other value, rb
		// is true,false,false, ob is false,true,false and ab is false,false,true.
		for (int i = 0; i < rb.length; i++) {
			switch (getColumnInputStatus(i)) {
				case MANDATORY:
					rb[i] = true;
					ab[i] = false;
					ob[i] = false;
					break;
				case OPTIONAL:
					rb[i] = false;
					ab[i] = false;
					ob[i] = true;
					break;
				default:
					rb[i] = false;
					ab[i] = true;
					ob[i] = false;
					break;
			}
		}		
		// The arrays are passed in the order ab, rb, ob, and this pattern is the only one in the
		// list.
		BindingPattern bp = new BindingPatternImpl(ab, rb, ob);
		
		abindingPatterns.add(bp);
		
		bindingPatterns = new BindingPatternsImpl(abindingPatterns);
	}

	public ForeignKeyMetaData[] getForeignKeysMetaData() throws LeSelectException {
		return this.fKeyMetadata;
	}

	public KeyMetaData[] getKeysMetaData() throws LeSelectException {
		return this.keysMetadata;
	}

	public String getName() {
		return this.qualifiedTableName.getName();
	}

    /**
     * Returns the first key flagged primary, or null when no key is flagged.
     */
    public KeyMetaData getPrimaryKeysMetaData() throws LeSelectException {
		// search for the primary key
		for (int i = 0; i < this.keysMetadata.length; i++) {
			if (this.keysMetadata[i].isPrimary()) {
				return this.keysMetadata[i];
			}
		}
		return null;
	}

	public String getSourceQualifiedTableName() {
		return this.sourceQualifiedTableName;
	}
    
    public String getSourceQualifiedColumnName(int i) {
        return this.sourceQualifiedColumnNames[i];
    }
	
	public int getColumnCount() {
		return this.columns.length;
	}

	/**
	 * Column getters index into columns by position, so an index outside 0 to getColumnCount()-1
	 * fails with ArrayIndexOutOfBoundsException before any metadata lookup.
	 */
	public String getColumnDescription(int columnIndex) {
		return getColumnMetaData(this.columns[columnIndex]).getDescription();
	}

    public InputStatus getColumnInputStatus(int index) {
        return getColumnMetaData(this.columns[index]).getInputStatus();
    }

	public boolean getColumnIsNullable(int columnIndex) {
		return getColumnMetaData(this.columns[columnIndex]).isNullable();
	}

	public String getColumnName(int columnIndex) {
		return this.columns[columnIndex];
	}

	public int getColumnScale(int columnIndex) {
		return getColumnMetaData(this.columns[columnIndex]).getScale();
	}

	public int getColumnSize(int columnIndex) {
		return getColumnMetaData(this.columns[columnIndex]).getSize();
	}

	/**
	 * The stored data type goes through DataType.toWrapperType, so callers get the wrapper's type
	 * code, not the metadata's own type value.
	 */
	public int getColumnType(int columnIndex) {
		return DataType.toWrapperType(getColumnMetaData(this.columns[columnIndex]).getDataType());
	}

	public BindingPatterns getRestrictedAccesses() {
		return this.bindingPatterns;
	}
	
	public QualifiedName getQualifiedTableName() {
	    return this.qualifiedTableName;
	}

	/**
	 * Fetches the database metadata for the stored session on every call and looks the column up
	 * by catalog, schema, table and column name. A MetaDataException becomes LeSelectFatalError
	 * carrying only its localized message; since no throws clause is declared, that error is
	 * unchecked, and the column getters declare none either.
	 */
	private com.torvevia.datafederator.server.metadata.ColumnMetaData getColumnMetaData(String columnName) {
	    DatabaseMetaData metadata = MetaDataManager.getInstance().getDatabaseMetaData(this.session);
        
	    try {
            return metadata.getColumn(this.qualifiedTableName.getCatalog(), this.qualifiedTableName.getSchema(), this.qualifiedTableName.getTable(),
                    columnName);
	    }
	    catch (MetaDataException e) {
	        throw new LeSelectFatalError(e.getLocalizedMessage());
	    }
	}
}
