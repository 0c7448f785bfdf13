package com.torvevia.datafederator.server.engine.analyser;

import com.torvevia.datafederator.server.engine.QualifiedName;
import com.torvevia.datafederator.server.engine.QueryNode;
import com.torvevia.datafederator.server.engine.QueryTable;
import com.torvevia.datafederator.server.engine.Variable;
import com.torvevia.datafederator.server.util.Util;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

/**
 * Variable implementation.
 */
public class VariableImpl implements Variable {
    
	/**
	 * Type -1 prints as "?" in toString.
	 */
	private int type = -1; // -1 means don't know its type;
    /**
     * A table index of -2 marks a variable that is an entity parameter; size and scale then report
     * -1.
     */
    public static final int INDEX_FROM_ENTITY_FOR_ENTITY_PARAMETER = -2;
    public static final int INDEX_NOT_INITIALIZED = -1;
    
    /** The qualified name of the table. */
	private QualifiedName qualifiedTableName;

	/** The column name. */
	private String columnName;

	/** The index for accessing result column values in its table. */
	private int indexInTable = INDEX_NOT_INITIALIZED;

	/** the position of the table in the FROM list. */
	private int fromTableIndex = INDEX_NOT_INITIALIZED;
    
	/**
	 * Position is set by the variable node list, where equal nodes share one position.
	 */
	private int positionInExpression = -1;

	/** The query node that matches the variable. */
	private QueryNode fromEntity;

	/**
	 * Creates a variable.
	 */
	protected VariableImpl() {
	}
	
    /**
     * Creates a variable.
     * 
     * @param column The column name.
     * @param name The table qualified name.
     */
    public VariableImpl(String column, QualifiedName name) {
        // A null name leaves the table name unset, so toSQLString then emits the column without a
        // table prefix.
        if (name != null) {
            this.qualifiedTableName = name;
        }
        
        this.columnName = column;
    }

    /**
     * Creates a variable.
     * 
     * @param column The column name.
     * @param table The table name.
     */
    public VariableImpl(String column, String table) {
        this.qualifiedTableName = new QualifiedName(table);
        this.columnName = column;
    }

    /**
     * Defines the table qualified name of the variable.
     * 
     * @param name
     *            The table name.
     */
    public void setQualifiedTableName(QualifiedName name) {
        this.qualifiedTableName = name;
    }

    /**
     * Gets the table qualified name of the variable.
     * 
     * @return The table name.
     */
    public QualifiedName getQualifiedTableName() {
        return this.qualifiedTableName;
    }

	public String getColumnName() {
		return this.columnName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setIndexInTable(int index) {
		this.indexInTable = index;
	}

	public int getIndexInTable() {
		return this.indexInTable;
	}

	/**
	 * Same value as getIndexInTable, under the name used by the Variable interface.
	 */
	public int getIndexInFromEntity() {
		return this.indexInTable;
	}
	
	public void setIndexOfTable(int index) {
		this.fromTableIndex = index;
	}

	public int getIndexOfTable() {
		return this.fromTableIndex;
	}

	/**
	 * Same value as getIndexOfTable.
	 */
	public int getIndexInFromClause() {
		return this.fromTableIndex;
	}

    /**
     * Gets the query node to which the variable belongs.
     * 
     * @return The query node.
     */
    public QueryNode getFromEntity() {
        return this.fromEntity;
    }

	/**
	 * Defines the query node to which the variable refers.
	 * 
	 * @param aFromEntity
	 *            The query node.
	 */
	public void setFromEntity(QueryNode aFromEntity) {
		this.fromEntity = aFromEntity;

		// An alias takes precedence over the table's qualified name; without an alias only table
		// nodes supply a name, and other nodes keep the current one. A null entity throws here.
		if (aFromEntity.getAlias() == null) {
			if (aFromEntity instanceof QueryTable) {
				setQualifiedTableName(((QueryTable) aFromEntity).getQualifiedName());
			}
		}
		else {
			setQualifiedTableName(new QualifiedName(aFromEntity.getAlias()));
		}
	}

	/**
	 * Can be used to put a specific location not saved in other fields
	 */
	public void setPosition(int aI) {
		this.positionInExpression = aI;		
	}

    public int getPosition() {
        return this.positionInExpression;
    }
    
    /**
     * Gets the size of the variable.
     * 
     * @return The size.
     */
    public int getSize() {
        // Entity parameters have no backing column, so no size is read from the entity metadata.
        if (this.fromTableIndex == INDEX_FROM_ENTITY_FOR_ENTITY_PARAMETER) {
            return -1;
        }
		// Requires the from entity and the index in table to be set; otherwise this throws or
		// reads the wrong column.
		return this.fromEntity.getMetaData().getColumnSize(getIndexInTable());
	}

	/**
	 * Gets the decimal scale of the variable.
	 * 
	 * @return The decimal scale.
	 */
	public int getDecimalScale() {
	    if (this.fromTableIndex == INDEX_FROM_ENTITY_FOR_ENTITY_PARAMETER) {
            return -1;
        }
		return this.fromEntity.getMetaData().getColumnScale(getIndexInTable());
	}
    
    public VariableImpl duplicate() {
        VariableImpl newVariable = new VariableImpl(getColumnName(), getQualifiedTableName());
        newVariable.setType(type);
        newVariable.setIndexInTable(getIndexInTable());
        newVariable.setIndexOfTable(getIndexOfTable());
        // Setting the entity after copying the name may replace the copied name with the entity's
        // alias or qualified name.
        if (getFromEntity() != null) {
            newVariable.setFromEntity(getFromEntity());
        }
        newVariable.setPosition(getPosition());
        
        return newVariable;
    }
	
	/**
	 * Variables without a from entity compare only by index in table; with one, the entity, the
	 * table index and the column index must all match. Column and table names are ignored.
	 */
	public boolean equals(Object aVariable) {
		if (! (aVariable instanceof VariableImpl)) {
			return false;
		}
		
		VariableImpl var = (VariableImpl)aVariable;
		
		if (this.fromEntity == null) {
			if (var.fromEntity == null) {
				return this.indexInTable == var.indexInTable;
			}
			return false;
		}
		else if (var.fromEntity == null) {
			return false;
		}

		return this.fromEntity.equals(var.fromEntity) && this.fromTableIndex == var.fromTableIndex && this.indexInTable == var.indexInTable;
	}

	public int hashCode() {
		int entityHash = this.fromEntity == null ? 0 : this.fromEntity.hashCode();
		// The shift binds tighter than XOR, so this is hash ^ (index >> 2); for index 5 that is
		// hash ^ 1. It stays consistent with equals, which compares both fields.
		return entityHash ^ this.indexInTable >> 2;
	}

    /**
     * When both sides come from table references, the qualified table name replaces the FROM
     * position, so the same table at two FROM positions counts as the same.
     */
    public boolean isTheSame(VariableImpl aVar) {
        QualifiedName thisFullName;
        QualifiedName varFullName;
        if (this.fromEntity instanceof TableImpl) {
            thisFullName = ((TableImpl)fromEntity).getQualifiedName();
        }
        else {
            thisFullName = null;
        }
        if (aVar.fromEntity instanceof TableImpl) {
            varFullName = ((TableImpl)aVar.fromEntity).getQualifiedName();
        }
        else {
            varFullName = null;
        }
        if (thisFullName != null && varFullName != null) {
            return thisFullName.equals(varFullName) && getIndexInTable() == aVar.getIndexInTable();
        }
        else {
            return getIndexInTable() == aVar.getIndexInTable() && getIndexInFromClause() == aVar.getIndexInFromClause();
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (this.fromTableIndex != INDEX_FROM_ENTITY_FOR_ENTITY_PARAMETER) {
	        sb.append("[");
	        sb.append(this.qualifiedTableName);
	        sb.append("(" + this.fromTableIndex + ").");
	        
	        sb.append(this.columnName);
	        sb.append("(" + this.indexInTable + ")");
        } else {
        	sb.append("[P: ");
	        sb.append(this.columnName);
	        sb.append("(" + this.indexInTable + ")");        	
        }
        sb.append(": ");

        if (this.type == -1) {
        	sb.append("?");
        } else {
        	sb.append(WrapperTypes.typeName(this.type));
        }
        sb.append("]");
        return sb.toString();
    }

    public String toSQLString() {
        StringBuffer sb = new StringBuffer();
        if (this.qualifiedTableName != null) {
            sb.append(this.qualifiedTableName.toDoubleQuotedString());
            sb.append(".");
        } 
        if (columnName == null) {
            // Without a column name the column is written as its 1-based ordinal, for example
            // index 2 becomes "3".
            int index = this.indexInTable + 1;
            sb.append(index);
        }
        else {
            if (columnName.equals("*")) {
                sb.append("*");
            }
            else {
                sb.append('"');
                // The column name is escaped before it is placed between double quotes; "*" is
                // written bare.
                sb.append(Util.doEscapeDoubleQuoted(columnName));
                sb.append('"');
            }
        }
        return sb.toString();
    }
    
    public boolean isEntityParameter() {
		return getIndexOfTable() == INDEX_FROM_ENTITY_FOR_ENTITY_PARAMETER;
	}
}
