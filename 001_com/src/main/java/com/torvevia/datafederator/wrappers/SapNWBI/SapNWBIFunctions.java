package com.torvevia.datafederator.wrappers.SapNWBI;

/**
 * Provides the names of the different ABAP functions supported in the
 * SAP NetWeaver BW wrapper.
 */
public class SapNWBIFunctions {

	/**
	 * The name of the RSDRI_DF_CONFIGURE ABAP function.
	 */
	public static final String ABAP_FUNCTION_RSDRI_DF_CONFIGURE = "RSDRI_DF_CONFIGURE";

	/**
	 * The name of the RSDRI_DF_TABLE_GETLIST ABAP function.
	 */
	public static final String ABAP_FUNCTION_RSDRI_DF_TABLE_GETLIST = "RSDRI_DF_TABLE_GETLIST";

	/**
	 * The name of the RSDRI_DF_TABLE_GETDETAIL ABAP function.
	 */
	public static final String ABAP_FUNCTION_RSDRI_DF_TABLE_GETDETAIL = "RSDRI_DF_TABLE_GETDETAIL";
	
	/**
	 * The name of the RSDRI_DF_GET_CARDINALITY ABAP function.
	 */
	public static final String ABAP_FUNCTION_RSDRI_DF_GET_CARDINALITY = "RSDRI_DF_GET_CARDINALITY";
	
	/**
	 * The name of the RSDRI_INFOPROV_READ_DF ABAP function.
	 */
	public static final String ABAP_FUNCTION_RSDRI_INFOPROV_READ_DF = "RSDRI_INFOPROV_READ_DF";
	
	/**
	 * The name of the RSDRI_DF_TEXT_READ ABAP function.
	 */
	public static final String ABAP_FUNCTION_RSDRI_DF_TEXT_READ = "RSDRI_DF_TEXT_READ";
	
	/**
	 * The name of the RSDRI_DF_GET_SYSTEM_INFO ABAP function
	 */
	public static final String ABAP_FUNCTION_RSDRI_DF_GET_SYSTEM_INFO = "RSDRI_DF_GET_SYSTEM_INFO";
	
	/**
	 * The name of the RSDRI_DF_RECEIVER ABAP function.
	 */
	public static final String ABAP_FUNCTION_RSDRI_DF_RECEIVER = "RSDRI_DF_RECEIVER";
	
	/**
	 * The name of the RSDRI_DF_TEST_RECEIVER ABAP function.
	 */
	public static final String ABAP_FUNCTION_RSDRI_DF_TEST_RECEIVER = "RSDRI_DF_TEST_RECEIVER";

	/**
	 * The name of the RSDRI_DF_GET_SUBTYPES ABAP function.
	 */
	public static final String ABAP_FUNCTION_RSDRI_DF_GET_SUBTYPES = "RSDRI_DF_GET_SUBTYPES";
	
}
