package com.torvevia.datafederator.spi.wrapper;

/**
 * Interface for building fragments specific to update statements. This 
 * interface will be used to build fragments related to a DDL operation like a
 * create database table new syntax and also for a DML update statement.
 * 
 */
public interface UpdateFragment{

	// Create or drop table or insert into table
	public enum Operation{
		CREATE,
		DROP,
		INSERT
	};
	
	/**
	 * ifExists qualifies the operation, for example guarding a DROP against a table that is not
	 * there.
	 */
	public void setOperation( Operation parameter1, String parameter2, boolean ifExists );

	public void addColumn( String parameter1 );

	public void addValue( String parameter1 );

	public String getFragmentString();
}
