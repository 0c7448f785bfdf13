package com.torvevia.datafederator.server.engine;

import com.torvevia.datafederator.common.Util;

/**
 * A qualified name.
 * 
 */
public class QualifiedName implements Comparable<QualifiedName>
{
	/**
	 * Never used for serialization, since the class is not Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private String catalogName;

	private String schemaName;

	private String tableName;

	public QualifiedName( String table )
	{
		this( null, null, table );
	}

	public QualifiedName( String schema, String table )
	{
		this( null, schema, table );
	}

	/**
	 * Create a qualified name.
	 * 
	 * @param catalog
	 *            the catalog name. May be <code>null</code> if there is none.
	 * @param schema
	 *            the schema name. May be <code>null</code> if there is none.
	 * @param theTable
	 *            the table name. May not be <code>null</code>.
	 */
	public QualifiedName( String catalog, String schema, String theTable )
	{
		catalogName = catalog;
		schemaName = schema;
		tableName = theTable;
	}

	/**
	 * Get the catalog name.
	 * 
	 * @return the catalog name. May return <code>null</code>.
	 */
	public String getCatalog()
	{
		return catalogName;
	}

	public void setCatalog( String catalog )
	{
		catalogName = catalog;
	}

	/**
	 * Get the schema name.
	 * 
	 * @return the schema name. May return <code>null</code>.
	 */
	public String getSchema()
	{
		return schemaName;
	}

	public void setSchema( String schema )
	{
		schemaName = schema;
	}

	/**
	 * Get the table name.
	 * 
	 * @return the table name.
	 */
	public String getTable()
	{
		return tableName;
	}

	public void setTable( String table )
	{
		tableName = table;
	}

	public String getName()
	{
		return tableName;
	}

	/**
	 * Append a name to the qualifier.
	 * 
	 * @param name
	 *            the name to append.
	 */
	public void append( String name )
	{
		// Shifts the existing parts to the left. Appending a, b, c, d gives catalog b, schema c,
		// table d, so a is lost.
		if( tableName == null )
		{
			tableName = name;
		}
		else if( schemaName == null )
		{
			schemaName = tableName;
			tableName = name;
		}
		else
		{
			catalogName = schemaName;
			schemaName = tableName;
			tableName = name;
		}
	}

	/**
	 * Tell if this is a simple name.
	 * 
	 * @return <code>true</code> if there are no catalog or schema components.
	 */
	public boolean isSimpleName()
	{
		return catalogName == null && schemaName == null;
	}

	@Override
	public boolean equals( Object other )
	{
		if( this == other )
		{
			return true;
		}

		if( other instanceof QualifiedName )
		{
			QualifiedName otherQN = ( QualifiedName ) other;

            // Every part is compared with null handled on both sides, so unnamed parts match only
            // other unnamed parts.
            if( tableName == null )
            {
                if( otherQN.tableName != null )
                {
                    return false;
                }
            }
            else if( !tableName.equals( otherQN.tableName ) )
            {
                return false;
            }
            if( schemaName == null )
            {
                if( otherQN.schemaName != null )
                {
                    return false;
                }
            }
            else if( !schemaName.equals( otherQN.schemaName ) )
            {
                return false;
            }
            if( catalogName == null )
            {
                if( otherQN.catalogName != null )
                {
                    return false;
                }
            }
            else if( !catalogName.equals( otherQN.catalogName ) )
            {
                return false;
            }
            return true;
        }
        else
            return false;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int hashcode = 1;
		// Null parts are skipped rather than hashed. Names that differ only in which part is null
		// can therefore share a hash, which is still consistent with equals.
		if( catalogName != null )
			hashcode = prime * hashcode + catalogName.hashCode();
		if( schemaName != null )
			hashcode = prime * hashcode + schemaName.hashCode();
		if( tableName != null )
			hashcode = prime * hashcode + tableName.hashCode();
		return hashcode;
	}

	private String toDoubleQuotedString( boolean quotes )
	{
		StringBuilder sb = new StringBuilder();
		String tc = catalogName;
		if( tc != null && quotes )
			tc = '"' + Util.doEscapeDoubleQuoted( tc ) + '"';
		String ts = schemaName;
		if( ts != null && quotes )
			ts = '"' + Util.doEscapeDoubleQuoted( ts ) + '"';
		String tt = tableName;
		if( tt != null && quotes )
			tt = '"' + Util.doEscapeDoubleQuoted( tt ) + '"';
		// A catalog with a null schema prints the text null in the middle, for example c.null.t.
		if( tc != null )
		{
			sb.append( tc );
			sb.append( "." );
			sb.append( ts );
			sb.append( "." );
			sb.append( tt );
		}
		else if( ts != null )
		{
			sb.append( ts );
			sb.append( "." );
			sb.append( tt );
		}
		else
		{
			if( tt != null )
				sb.append( tt );
			else
			{
				if( quotes )
					sb.append( '"' );
				// NONAME is printed only when the catalog, schema and table are all null.
				sb.append( "NONAME" );
				if( quotes )
					sb.append( '"' );
			}
		}
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toDoubleQuotedString( false );
	}

	public String toDoubleQuotedString()
	{
		return toDoubleQuotedString( true );
	}

	@Override
	public int compareTo( QualifiedName o )
	{
		int cat;
		// Null catalog and schema sort before non-null ones. The table is compared without a null
		// check, so a null table throws NullPointerException.
		if( this == o )
			return 0;
		else if( getCatalog() == null )
		{
			if( o.getCatalog() == null )
				cat = 0;
			else
				return -1;
		}
		else
		{
			if( o.getCatalog() == null )
				return 1;
			else
				cat = getCatalog().compareTo( o.getCatalog() );
		}

		if( cat != 0 )
			return cat;

		if( getSchema() == null )
		{
			if( o.getSchema() == null )
				cat = 0;
			else
				return -1;
		}
		else
		{
			if( o.getSchema() == null )
				return 1;
			else
				cat = getSchema().compareTo( o.getSchema() );
		}

		if( cat != 0 )
			return cat;

		return getTable().compareTo( o.getTable() );
	}

}
