package com.torvevia.datafederator.common;

import java.sql.SQLWarning;

/**
 * Warning used by Data Federator components.
 */

public class LeSelectWarning extends SQLWarning
{

	/**
	 * Convenient constructor for leselect warning.
	 * sqlstate is initialized to 01000.
	 * The vendorcode is initialized to 50000.
	 */
	public LeSelectWarning()
	{
		// 01000 is the generic SQL warning state; the message is null.
		super(null, "01000", WarningCodes.DEFAULT_CODE);
	}
		
	/**
	 * Convenient constructor for leselect warning.
	 * sqlstate is initialized to 01000.
	 * The vendorcode is initialized to 50000.
	 * @param message a description of the exception.
	 */
	public LeSelectWarning(String message)
	{
		super(message, "01000", WarningCodes.DEFAULT_CODE);
	}

	/**
	 * Convenient constructor for leselect warning.
	 * sqlstate is initialized to 01000.
	 * @param message a description of the exception.
	 * @param vendorCode a vendor code.
	 */
	public LeSelectWarning(String message, int vendorCode)
	{
		super(message, "01000", vendorCode);
	}

	/**
	 * Convenient constructor for leselect warning.
	 * sqlstate is initialized to null.
	 * The vendorcode is initialized to 0.
	 * @param message a description of the exception.
	 * @param w the following warning.
	 */
	public LeSelectWarning(String message, SQLWarning w)
	{
		// This form leaves the SQL state null and the vendor code 0, unlike the other
		// constructors.
		super(message);
		setNextWarning(w);
	}

	/**
	 * Convenient constructor for leselect warning.
	 * sqlstate is initialized to 01000.
	 * @param message a description of the exception.
	 * @param vendorCode a vendor code.
	 * @param w the following warning.
	 */
	public LeSelectWarning(String message, int vendorCode, SQLWarning w)
	{
		super(message, "01000", vendorCode);
		setNextWarning(w);
	}
	
}
