/*
 * Maps Connection Server type codes to Data Federator wrapper type codes and back. It also turns a
 * DBMS name and network layer into a DatabaseHelper code. It tunes a job's array fetch size from
 * the expected row width. Every method is static and keeps no state. The checks run in a fixed
 * order and return on the first match, so the order of the branches decides the result.
 */
package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.JAVAType;
import com.torvevia.connectionserver.Job;
import com.torvevia.connectionserver.SQLType;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.torvevia.datafederator.wrappers.Common.Databases.DatabaseHelper;
import com.sap.connectivity.foundation.api.CSException;
import com.sap.tracelog.TraceLog;

/**
 * Helper class used to make several conversions:<ul>
 * <li> Convert SQL types of Connection Server (CS) to types used by Data Federator (DF)
 * <li> Convert CS JAVA types to types used by DF
 * <li> Convert DF connector type to CS connector type
 * <li> Get DB code for CS DB type
 * </ul>
 */
class CSHelper {
	/**
	 * Each layer name is compared case-sensitively against the networkLayer argument of
	 * getDatabaseCode.
	 */
	private static final String ODBC_NETWORK_LAYER = "ODBC";
	private static final String OLEDB_NETWORK_LAYER = "OLE DB";
	private static final String BO_OC_NETWORK_LAYER = "BO OC";

	/**
	 * Convert  Connection Server SQL type to DF type
	 * @param sqlType Connection Server SQL type to convert
	 * @return corresponding DF type code
	 */
	static int convertCSSQLtoDF(SQLType sqlType) {
		// The name() call here means sqlType must not be null.
		TraceLog.S("SQLType: " + sqlType.name());

		// TINYINT, SMALLINT and INTEGER all map to INTEGER. BIGINT is mapped to DECIMAL below.
		if ((sqlType == SQLType.SQL_TinyInt)  ||
			(sqlType == SQLType.SQL_SmallInt) ||
			(sqlType == SQLType.SQL_Integer))
			return WrapperTypes.INTEGER;
		if (sqlType == SQLType.SQL_Bit   )
			return WrapperTypes.BOOLEAN;
		if ((sqlType == SQLType.SQL_Real  ) ||
			(sqlType == SQLType.SQL_Float ) ||
			(sqlType == SQLType.SQL_Double))
			return WrapperTypes.DOUBLE;
		if ((sqlType == SQLType.SQL_Decimal  ) ||
			(sqlType == SQLType.SQL_BigInt   ) ||
			(sqlType == SQLType.SQL_Numeric  ))
			return WrapperTypes.DECIMAL;
		// XML columns are reported as strings, together with the character types.
		if ((sqlType == SQLType.SQL_Char        ) ||
			(sqlType == SQLType.SQL_VarChar     ) ||
			(sqlType == SQLType.SQL_LongVarChar) ||
			(sqlType == SQLType.SQL_Xml))
			return WrapperTypes.STRING;
		if (sqlType == SQLType.SQL_Date     )
			return WrapperTypes.DATE;
		if (sqlType == SQLType.SQL_Time     )
			return WrapperTypes.TIME;
		if (sqlType == SQLType.SQL_TimeStamp)
			return WrapperTypes.TIMESTAMP;

		// Any SQL type not listed above, such as binary types, maps to NULL, meaning there is no
		// Data Federator equivalent.
		return WrapperTypes.NULL;
	}

	/**
	 * Convert  Connection Server JAVA type to DF type
	 * @param javaType Connection Server JAVA type to convert
	 * @return corresponding DF type code
	 */
	static int convertCSJavaToDF(JAVAType javaType) {
		// The name() call here means javaType must not be null.
		TraceLog.S("JAVAType: " + javaType.name());

		if (javaType == JAVAType.JAVA_String)
			return WrapperTypes.STRING;

		if (javaType == JAVAType.JAVA_Binary)
			return WrapperTypes.BINARY;

		if ((javaType == JAVAType.JAVA_Byte)  ||
			(javaType == JAVAType.JAVA_Short) ||
			(javaType == JAVAType.JAVA_Int))
			return WrapperTypes.INTEGER;

		// A Java long maps to DECIMAL, not INTEGER, which matches how BIGINT is handled in
		// convertCSSQLtoDF.
		if ((javaType == JAVAType.JAVA_Long  ) ||
			(javaType == JAVAType.JAVA_BigDecimal       ))
			return WrapperTypes.DECIMAL;

		if ((javaType == JAVAType.JAVA_Float ) ||
			(javaType == JAVAType.JAVA_Double))
			return WrapperTypes.DOUBLE;

		if (javaType == JAVAType.JAVA_Time     )
			return WrapperTypes.TIME;
		if (javaType == JAVAType.JAVA_Date     )
			return WrapperTypes.DATE;
		if (javaType == JAVAType.JAVA_Timestamp)
			return WrapperTypes.TIMESTAMP;

		// Any Java type not matched above maps to NULL.
		return WrapperTypes.NULL;
	}


    /**
     * Convert DF type to a CS JavaType. 
     * 
     * A call to a non supported type case or a conversion forbidden by DF returns null type.
     * @param dfType DF type code
     * @param dbms string with DBMS and version
     * @return CS Java type
	 * @throws WrapperException 
     */
    static JAVAType convertDFTypeToCS(int dfType, String dbms) throws WrapperException {
       // Only the INTEGER, BOOLEAN, DATE, TIME, TIMESTAMP and DECIMAL cases read dbms, and there
       // it must be non-null. The other cases ignore it.
       switch (dfType) {
       case WrapperTypes.BINARY:
           return JAVAType.JAVA_Binary;

       case WrapperTypes.INTEGER:
           // The two source kinds named here get no Java type for INTEGER, so null is returned.
           if (dbms.equals("Generic OData 2.0") || dbms.equals("XML Files"))
               return null;
           else 
               return JAVAType.JAVA_Int;

       case WrapperTypes.BOOLEAN:
           // BOOLEAN is converted to a string only for DBMS names with this prefix. For every
           // other DBMS, BOOLEAN has no target type.
           if (dbms.startsWith("Informix D"))
               return JAVAType.JAVA_String;
           return null;

       case WrapperTypes.STRING:
           return JAVAType.JAVA_String;

       case WrapperTypes.DOUBLE:
           return JAVAType.JAVA_Double;

       case WrapperTypes.DATE:
           // Either prefix refuses DATE. All other DBMS names get the Java date type.
           if (dbms.startsWith("Informix X"))
               return null;
           if (dbms.startsWith("Apache Hadoop"))
               return null;
           return JAVAType.JAVA_Date;
       case WrapperTypes.TIME:
           if (dbms.startsWith("Apache Hadoop"))
               return null;
           return JAVAType.JAVA_Time;

       case WrapperTypes.TIMESTAMP:
           if (dbms.startsWith("Apache Hadoop"))
               return null;
           return JAVAType.JAVA_Timestamp;
       
       case WrapperTypes.DECIMAL:
           // These spreadsheet and desktop sources carry decimals as doubles. The check comes
           // before the prefix test that returns null.
           if (dbms.equals("Excel Spreadsheet") || dbms.startsWith("MS Excel") || dbms.startsWith("MS Access"))
               return JAVAType.JAVA_Double;
           
           if (dbms.startsWith("Apache Hadoop"))
               return null;

           return JAVAType.JAVA_BigDecimal;

       case WrapperTypes.BLOB:
           return JAVAType.JAVA_Binary;

       // NULL and any unlisted code, CLOB-like codes included, return null.
       case WrapperTypes.NULL:     // no equivalent types
       default:
           return null;
       }
    }

    /**
     * Get database code for CS DBMS to support.
     * @param networkLayer - network layer used
     * @param dbms - string with DBMS and version
     * @return DB code (-1 if DBMS is not known via Connection Server)
     */
    public static int getDatabaseCode(final String networkLayer, final String dbms) {
        
    	// A null dbms gives -1 before any string call is made. networkLayer is only read in
    	// branches where the result depends on the layer, and there it must be non-null.
    	if (dbms == null) {
    		return -1;
    	}

        // Prefix match on the whole product family: any DBMS name with this prefix is caught here,
        // before the exact-name tests below.
        if (dbms.startsWith("Informix XPS")) {
           if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_INFORMIX_XPS_ODBC;
            } else {
                return DatabaseHelper.DATABASE_INFORMIX_XPS;
            }
        } 

        // For layer-dependent products, ODBC picks the ODBC variant and any other layer picks the
        // native one. For example, ("ODBC", "Informix Dynamic Server 10") gives
        // DATABASE_INFORMIX_IDS_ODBC.
        if (dbms.equals("Informix Dynamic Server 2000") || dbms.equals("Informix Dynamic Server 10")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_INFORMIX_IDS_ODBC;
            } else {
                return DatabaseHelper.DATABASE_INFORMIX_IDS;
            }
        }

        // Two different DBMS names map to the same code.
        if (dbms.startsWith("Netezza Server")) {
            return DatabaseHelper.DATABASE_NETEZZA;
        }
        if (dbms.startsWith("IBM Puredata (Netezza) Server")) {
            return DatabaseHelper.DATABASE_NETEZZA;
        }

        if (dbms.equals("Sybase ASIQ 12")) {
            return DatabaseHelper.DATABASE_SYBASE_ASIQ;
        }

        if (dbms.equals("Sybase IQ 15")) {
            return DatabaseHelper.DATABASE_SYBASE_IQ15;
        }
        
        if (dbms.equals("Sybase IQ 16")) {
            return DatabaseHelper.DATABASE_SYBASE_IQ16;
        }
        
        // Several releases share one code because only these exact strings match. Any other
        // release string falls through and ends at -1.
        if (dbms.equals("Sybase Adaptive Server 15")  || dbms.equals("Sybase Adaptive Server Enterprise 15") || dbms.equals("Sybase Adaptive Server Enterprise 15.5") || dbms.equals("Sybase Adaptive Server Enterprise 16.0")) {
            return DatabaseHelper.DATABASE_SYBASE_ASE;
        }
      
        if (dbms.startsWith("Sybase SQL Anywhere")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_SYBASE_SA_ODBC;
            } else {
                return DatabaseHelper.DATABASE_SYBASE_SA;
            }
        }

        if (dbms.equals("Teradata 12")) {
            return DatabaseHelper.DATABASE_TERADATA12;
        }
        if (dbms.equals("Teradata 13")) {
            return DatabaseHelper.DATABASE_TERADATA13;
        }
        if (dbms.equals("Teradata 14")) {
            return DatabaseHelper.DATABASE_TERADATA14;
        }
        if (dbms.equals("Teradata 15")) {
            return DatabaseHelper.DATABASE_TERADATA15;
        }

        if (dbms.equals("Oracle 11")) {
            return DatabaseHelper.DATABASE_ORACLE11;
        }

        if (dbms.equals("Oracle 10")) {
            return DatabaseHelper.DATABASE_ORACLE10;
        }

        if (dbms.equals("Oracle EBS")) {
            return DatabaseHelper.DATABASE_ORACLEEBS;
        }
        
        if (dbms.equals("Oracle 12")) {
            return DatabaseHelper.DATABASE_ORACLE12;
        }
        
        if (dbms.equals("Oracle Exadata")) {
            return DatabaseHelper.DATABASE_ORACLE_EXADATA;
        }
        
        // The three generic datasource names share one code.
        if (dbms.equals("Generic ODBC datasource") 
             || dbms.equals("Generic ODBC3 datasource")
             || dbms.equals("Generic JDBC datasource")) {
            return DatabaseHelper.DATABASE_GENERIC;
        }
        
        if (dbms.equals("Informix Dynamic Server 11")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_INFORMIX_IDS11_ODBC;
            } else {
                return DatabaseHelper.DATABASE_INFORMIX_IDS11;
            }
        }

        // The same spreadsheet test as in convertDFTypeToCS, so names matched there as doubles
        // resolve to this code.
        if (dbms.equals("Excel Spreadsheet") || dbms.startsWith("MS Excel")) {
           return DatabaseHelper.DATABASE_EXCEL;
        }

        // For these releases the alternative layer is OLE DB, not ODBC. Any layer other than OLE
        // DB, ODBC included, gives the plain code.
        if (dbms.equals("MS SQL Server 2014")) {
           if (networkLayer.equals(OLEDB_NETWORK_LAYER)) {
               return DatabaseHelper.DATABASE_SQLSERVER2014_OLEDB;
           } else {
               return DatabaseHelper.DATABASE_SQLSERVER2014;
           }
        }
        
        if (dbms.equals("MS SQL Server 2012")) {
           if (networkLayer.equals(OLEDB_NETWORK_LAYER)) {
               return DatabaseHelper.DATABASE_SQLSERVER2012_OLEDB;
           } else {
               return DatabaseHelper.DATABASE_SQLSERVER2012;
           }
        }
        
        if (dbms.equals("MS SQL Server 2008")) {
            if (networkLayer.equals(OLEDB_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_SQLSERVER2008_OLEDB;
            } else {
                return DatabaseHelper.DATABASE_SQLSERVER2008;
            }
        }
        
        if (dbms.equals("MS SQL Server 2005")) {
            if (networkLayer.equals(OLEDB_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_SQLSERVER2005_OLEDB;
            } else {
                return DatabaseHelper.DATABASE_SQLSERVER2005;
            }
        }

        if (dbms.startsWith("MS Access")) {
            return DatabaseHelper.DATABASE_MSACCESS;
        }
        
        if (dbms.equals("DB2 v9") || dbms.equals("DB2 UDB v8") || dbms.equals("DB2 10 for LUW") 
        		|| dbms.equals("DB2 10.5 for LUW")) {
            return DatabaseHelper.DATABASE_DB2;
        }
        if (dbms.equals("DB2 UDB for iSeries v5") 
        		|| dbms.equals("DB2 for i v6") || dbms.equals("DB2 for i v7")) {
            return DatabaseHelper.DATABASE_DB2_ISERIES;
        }	
        if (dbms.equals("DB2 UDB for z/OS v8") || dbms.equals("DB2 for z/OS v9") 
        		|| dbms.equals("DB2 10 for z/OS") || dbms.equals("DB2 for z/OS v11")) {
            return DatabaseHelper.DATABASE_DB2_ZSERIES;
        }	

        if (dbms.equals("MySQL 5")) {
           if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_MYSQL_ODBC;
           } else {
                return DatabaseHelper.DATABASE_MYSQL;
           }
        }

        if (dbms.equals("MaxDB 7.7")) {
            return DatabaseHelper.DATABASE_MAXDB;
        }

        if (dbms.equals("HP Neoview")) {
            return DatabaseHelper.DATABASE_NEOVIEW;
        }
        
        if (dbms.equals("GreenPlum 3")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_GREENPLUM3_ODBC;
            } else {
                return DatabaseHelper.DATABASE_GREENPLUM3_JDBC;
            }
        }
        
        if (dbms.equals("GreenPlum 4")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_GREENPLUM4_ODBC;
            } else {
                return DatabaseHelper.DATABASE_GREENPLUM4_JDBC;
            }
        }
        
        if (dbms.equals("PostgreSQL 8")) {
            return DatabaseHelper.DATABASE_POSTGRE_SQL;
        }
        if (dbms.equals("PostgreSQL 9")) {
            return DatabaseHelper.DATABASE_POSTGRE_SQL9;
        }
        
        // Here the layer test is against the BO OC layer name.
        if (dbms.equals("Text Files")) {
            if (networkLayer.equals(BO_OC_NETWORK_LAYER)) {
                return DatabaseHelper.DATABASE_TEXT_FILES_BO_OC;
            } else {
                return DatabaseHelper.DATABASE_TEXT_FILES;
            }
        }
        
        if (dbms.equals("Progress OpenEdge 10")) {
            return DatabaseHelper.DATABASE_PROGRESS;
        }
        
        if (dbms.equals("Progress OpenEdge 11")) {
            return DatabaseHelper.DATABASE_PROGRESS;
        }
       
        // Prefix tests from here on map whole families of names to one code.
        if (dbms.startsWith("SAP High-Performance") || dbms.startsWith("SAP HANA")) {
           return DatabaseHelper.DATABASE_SAP_HDB;
        }

        if (dbms.startsWith("SAP ERP") || (dbms.startsWith("mySAP ERP")) || (dbms.startsWith("SAP R/3"))) {
		   return DatabaseHelper.DATABASE_SAP_ERP;
        }

        if (dbms.startsWith("Apache Hadoop")) {
		   return DatabaseHelper.DATABASE_APACHE_HIVE_ON_CLOUDERA_HADOOP;
        }

        if (dbms.startsWith("Amazon EMR")) {
		   return DatabaseHelper.DATABASE_APACHE_HIVE_ON_AMAZON;
        }

        if (dbms.startsWith("Cloudera Impala")) {
		   return DatabaseHelper.DATABASE_CLOUDERA_IMPALA;
        }
        
        // The last few tests ignore case, unlike the earlier ones. For example, "xml files"
        // matches here.
        if (dbms.equalsIgnoreCase("XML Files")) {
		   return DatabaseHelper.DATABASE_XML;
        }
        
        if (dbms.equalsIgnoreCase("Web Services (WSDL 1.1)")) {
		   return DatabaseHelper.DATABASE_WEBSERVICE;
        }
        if (dbms.equalsIgnoreCase("Generic OData 2.0")) {
 		   return DatabaseHelper.DATABASE_ODATA;
         }
        if (dbms.equalsIgnoreCase("HP Vertica 6.1")) {
  		   return DatabaseHelper.DATABASE_HP_VERTICA;
         }
        if (dbms.equalsIgnoreCase("Salesforce.com")) {
   		   return DatabaseHelper.DATABASE_SALESFORCE;
          } 
        if (dbms.equalsIgnoreCase("Amazon Redshift")) {
   		   return DatabaseHelper.DATABASE_AMAZON_REDSHIFT;
          }  
            
        // No branch matched, so the DBMS is not known. Callers receive -1, the same value as for a
        // null dbms.
        return -1;
    }

    /**
     * Sets ARRAY_FETCH_SIZE on the job's properties when a better value is found. expectedSizes
     * holds the expected byte width of each column, and arrayFetchBufferSize is the byte budget
     * for one fetch.
     */
    static void optimizeFetchSize(final Job job, final int arrayFetchSize, final int arrayFetchBufferSize, final int[] expectedSizes)
	throws CSException {
    	
    	// A long sum, so many wide columns do not overflow.
    	long estimatedRowSize = 0;
        int optimalFetchSize;
		for (int i=0; i < expectedSizes.length; i++) {
    		estimatedRowSize += expectedSizes[i];
    	}
    	
    	// An empty or all-zero width array skips the division and falls back to the whole buffer
    	// size.
    	if (estimatedRowSize > 0) {
    		// Example: a buffer of 1048576 bytes and widths {100, 156} give 1048576 / 256 = 4096
    		// rows.
    		optimalFetchSize = (int) (arrayFetchBufferSize / estimatedRowSize);
    	} else {
    		optimalFetchSize = arrayFetchBufferSize;
    	}
    	
        // The quotient is 0 when a single row is wider than the buffer. At least one row must
        // still be fetched, so 1 is used.
        if (optimalFetchSize < 1) {		// definitely too big
 			TraceLog.S("Limit of connection array fetch to 1 instead of " + arrayFetchSize + 
       				   " because size "+ estimatedRowSize + " is over limit of " + 
       				   arrayFetchBufferSize/1024 + " ko");
    		optimalFetchSize = 1;
    	} else {
 			// The computed size never lowers the configured one. For example, a computed 5 against
 			// a configured 10 keeps 10.
 			if (optimalFetchSize < arrayFetchSize) {
	 			TraceLog.S("Using original array fetch size as computed optimal one is lower");
	    		optimalFetchSize = arrayFetchSize;
 			}
		}
		// The property is written only when the result differs. In the example above, 4096
		// replaces a configured 10, while keeping 10 writes nothing.
		if (optimalFetchSize != arrayFetchSize) {
			TraceLog.S("Overwriting array fetch size " + arrayFetchSize + 
				   "with optimal fetch size " + optimalFetchSize);
			job.Properties().setIntProperty("ARRAY_FETCH_SIZE", optimalFetchSize);
		} 
    }
}
