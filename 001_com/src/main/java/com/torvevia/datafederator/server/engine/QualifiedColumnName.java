package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.Util;

public class QualifiedColumnName extends QualifiedName
{
	private String tableAlias;
	private String columnName;
	private QualifiedName qualifiedName;
	
	public QualifiedColumnName (QualifiedName pQualifiedName, String pAlias, String pColumnName)
	{
		// The table parts are copied into the superclass; a null pQualifiedName fails here.
		super(pQualifiedName.getCatalog(), pQualifiedName.getSchema(), pQualifiedName.getTable());
		tableAlias = pAlias;
		columnName = pColumnName;
		qualifiedName = pQualifiedName;
	}
	
	public String getAlias()
	{
		return tableAlias;
	}
	
	public String getColumnName()
	{
		return columnName;
	}
	
	@Override
	public String toString()
	{
		// Example: schema S, table T and column C print as "S"."T"."C".
		String qn = super.toDoubleQuotedString();
		StringBuffer s = new StringBuffer();
		s.append(qn);
		if (qn.length()!=0)
			s.append(".");
		s.append('"'+Util.doEscapeDoubleQuoted(columnName)+'"');
		return s.toString();
	}
	
	@Override
	public boolean equals(Object arg) {
		if (arg instanceof QualifiedColumnName) {
			QualifiedColumnName qualCol = (QualifiedColumnName)arg;
			String qualColName = qualCol.getColumnName();
			// A null column name on the other object always makes the objects unequal.
			if (qualColName == null) return false;
			String qualColAlias = qualCol.getAlias();
			// The aliases are compared only when the other object has one; otherwise the column
			// name and the inherited catalog, schema and table decide.
			if (qualColAlias != null)
				return (qualColName.equals(this.columnName)) && (qualColAlias.equals(this.tableAlias)) && (super.equals(arg));
			else
				return (qualColName.equals(this.columnName)) && (super.equals(arg));
		}
		else
			return false;
	}
	
    @Override
    public int hashCode() {
        final int prime = 23;
        int result = super.hashCode();
        // The alias is left out of the hash, so objects that differ only by alias hash alike.
        if (columnName!=null)
            result = prime * result + columnName.hashCode();
        return result;
    }

	
	@Override
	public String toDoubleQuotedString()
	{
		StringBuffer s = new StringBuffer();
		// An alias replaces the whole table qualification: alias X with column C prints as
		// "X"."C".
		if (tableAlias!=null)
			s.append('"'+Util.doEscapeDoubleQuoted(tableAlias)+'"');
		else
			s.append(super.toDoubleQuotedString());
		if (s.length()!=0)
			s.append(".");
		s.append('"'+Util.doEscapeDoubleQuoted(columnName)+'"');
		return s.toString();
	}
	
	public QualifiedName getQualifiedName () 
	{
		return qualifiedName;
	}
}
