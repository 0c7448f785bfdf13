package com.torvevia.datafederator.wrappers.ConnectionServer;

import com.torvevia.connectionserver.JAVAType;
import com.torvevia.connectionserver.Job;
import com.torvevia.connectionserver.SQLType;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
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
	private static final String ODBC_NETWORK_LAYER = "ODBC";
	private static final String OLEDB_NETWORK_LAYER = "OLE DB";
	private static final String BO_OC_NETWORK_LAYER = "BO OC";

	/**
	 * Convert  Connection Server SQL type to DF type
	 * @param sqlType Connection Server SQL type to convert
	 * @return corresponding DF type code
	 */
	static int convertCSSQLtoDF(SQLType sqlType) {
		// The argument must not be null, since name() is called for the trace first.
		TraceLog.S("SQLType: " + sqlType.name());

		if ((sqlType == SQLType.SQL_TinyInt)  ||
			(sqlType == SQLType.SQL_SmallInt) ||
			(sqlType == SQLType.SQL_Integer))
			return 1;
		if (sqlType == SQLType.SQL_Bit   )
			return 2;
		if ((sqlType == SQLType.SQL_Real  ) ||
			(sqlType == SQLType.SQL_Float ) ||
			(sqlType == SQLType.SQL_Double))
			return 3;
		if ((sqlType == SQLType.SQL_Decimal  ) ||
			(sqlType == SQLType.SQL_BigInt   ) ||
			(sqlType == SQLType.SQL_Numeric  ))
			return 10;
		if ((sqlType == SQLType.SQL_Char        ) ||
			(sqlType == SQLType.SQL_VarChar     ) ||
			(sqlType == SQLType.SQL_LongVarChar) ||
			(sqlType == SQLType.SQL_Xml))
			return 4;
		if (sqlType == SQLType.SQL_Date     )
			return 8;
		if (sqlType == SQLType.SQL_Time     )
			return 7;
		if (sqlType == SQLType.SQL_TimeStamp)
			return 6;

		// Any SQL type not listed falls back to code 9.
		return 9;
	}

	/**
	 * Convert  Connection Server JAVA type to DF type
	 * @param javaType Connection Server JAVA type to convert
	 * @return corresponding DF type code
	 */
	static int convertCSJavaToDF(JAVAType javaType) {
		TraceLog.S("JAVAType: " + javaType.name());

		if (javaType == JAVAType.JAVA_String)
			return 4;

		if (javaType == JAVAType.JAVA_Binary)
			return 5;

		if ((javaType == JAVAType.JAVA_Byte)  ||
			(javaType == JAVAType.JAVA_Short) ||
			(javaType == JAVAType.JAVA_Int))
			return 1;

		if ((javaType == JAVAType.JAVA_Long  ) ||
			(javaType == JAVAType.JAVA_BigDecimal       ))
			return 10;

		if ((javaType == JAVAType.JAVA_Float ) ||
			(javaType == JAVAType.JAVA_Double))
			return 3;

		if (javaType == JAVAType.JAVA_Time     )
			return 7;
		if (javaType == JAVAType.JAVA_Date     )
			return 8;
		if (javaType == JAVAType.JAVA_Timestamp)
			return 6;

		// Any Java type not listed falls back to code 9; BINARY maps to 5 here but has no SQL
		// counterpart above.
		return 9;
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
       // A null return means the type cannot be used for this DBMS; dbms must not be null.
       switch (dfType) {
       case 5:
           return JAVAType.JAVA_Binary;

       case 1:
           if (dbms.equals("Generic OData 2.0") || dbms.equals("XML Files"))
               return null;
           else 
               return JAVAType.JAVA_Int;

       case 2:
           if (dbms.startsWith("Informix D"))
               return JAVAType.JAVA_String;
           return null;

       case 4:
           return JAVAType.JAVA_String;

       case 3:
           return JAVAType.JAVA_Double;

       case 8:
           if (dbms.startsWith("Informix X"))
               return null;
           if (dbms.startsWith("Apache Hadoop"))
               return null;
           return JAVAType.JAVA_Date;
       case 7:
           if (dbms.startsWith("Apache Hadoop"))
               return null;
           return JAVAType.JAVA_Time;

       case 6:
           if (dbms.startsWith("Apache Hadoop"))
               return null;
           return JAVAType.JAVA_Timestamp;
       
       // Spreadsheet and Access sources get doubles instead of BigDecimal.
       case 10:
           if (dbms.equals("Excel Spreadsheet") || dbms.startsWith("MS Excel") || dbms.startsWith("MS Access"))
               return JAVAType.JAVA_Double;
           
           if (dbms.startsWith("Apache Hadoop"))
               return null;

           return JAVAType.JAVA_BigDecimal;

       case 11:
           return JAVAType.JAVA_Binary;

       case 9:     // no equivalent types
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
        
    	// Only dbms is checked for null; networkLayer must be non-null whenever a matched branch
    	// compares it.
    	if (dbms == null) {
    		return -1;
    	}

        // Checks run in order and the first match wins, so broad prefix tests must stay apart from
        // exact names they would shadow.
        if (dbms.startsWith("Informix XPS")) {
           if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return 173;
            } else {
                return 170;
            }
        } 

        if (dbms.equals("Informix Dynamic Server 2000") || dbms.equals("Informix Dynamic Server 10")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return 174;
            } else {
                return 171;
            }
        }

        if (dbms.startsWith("Netezza Server")) {
            return 150;
        }
        if (dbms.startsWith("IBM Puredata (Netezza) Server")) {
            return 150;
        }

        if (dbms.equals("Sybase ASIQ 12")) {
            return 180;
        }

        if (dbms.equals("Sybase IQ 15")) {
            return 181;
        }
        
        if (dbms.equals("Sybase IQ 16")) {
            return 182;
        }
        
        if (dbms.equals("Sybase Adaptive Server 15")  || dbms.equals("Sybase Adaptive Server Enterprise 15") || dbms.equals("Sybase Adaptive Server Enterprise 15.5") || dbms.equals("Sybase Adaptive Server Enterprise 16.0")) {
            return 190;
        }
      
        if (dbms.startsWith("Sybase SQL Anywhere")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return 126;
            } else {
                return 125;
            }
        }

        if (dbms.equals("Teradata 12")) {
            return 131;
        }
        if (dbms.equals("Teradata 13")) {
            return 132;
        }
        if (dbms.equals("Teradata 14")) {
            return 133;
        }
        if (dbms.equals("Teradata 15")) {
            return 134;
        }

        if (dbms.equals("Oracle 11")) {
            return 107;
        }

        if (dbms.equals("Oracle 10")) {
            return 108;
        }

        if (dbms.equals("Oracle EBS")) {
            return 109;
        }
        
        if (dbms.equals("Oracle 12")) {
            return 117;
        }
        
        if (dbms.equals("Oracle Exadata")) {
            return 101;
        }
        
        if (dbms.equals("Generic ODBC datasource") 
             || dbms.equals("Generic ODBC3 datasource")
             || dbms.equals("Generic JDBC datasource")) {
            return 999;
        }
        
        if (dbms.equals("Informix Dynamic Server 11")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return 175;
            } else {
                return 172;
            }
        }

        if (dbms.equals("Excel Spreadsheet") || dbms.startsWith("MS Excel")) {
           return 210;
        }

        // SQL Server codes depend on OLE DB; every other layer gets the second code.
        if (dbms.equals("MS SQL Server 2014")) {
           if (networkLayer.equals(OLEDB_NETWORK_LAYER)) {
               return 120;
           } else {
               return 119;
           }
        }
        
        if (dbms.equals("MS SQL Server 2012")) {
           if (networkLayer.equals(OLEDB_NETWORK_LAYER)) {
               return 116;
           } else {
               return 115;
           }
        }
        
        if (dbms.equals("MS SQL Server 2008")) {
            if (networkLayer.equals(OLEDB_NETWORK_LAYER)) {
                return 114;
            } else {
                return 112;
            }
        }
        
        if (dbms.equals("MS SQL Server 2005")) {
            if (networkLayer.equals(OLEDB_NETWORK_LAYER)) {
                return 113;
            } else {
                return 111;
            }
        }

        if (dbms.startsWith("MS Access")) {
            return 50;
        }
        
        if (dbms.equals("DB2 v9") || dbms.equals("DB2 UDB v8") || dbms.equals("DB2 10 for LUW") 
        		|| dbms.equals("DB2 10.5 for LUW")) {
            return 40;
        }
        if (dbms.equals("DB2 UDB for iSeries v5") 
        		|| dbms.equals("DB2 for i v6") || dbms.equals("DB2 for i v7")) {
            return 42;
        }	
        if (dbms.equals("DB2 UDB for z/OS v8") || dbms.equals("DB2 for z/OS v9") 
        		|| dbms.equals("DB2 10 for z/OS") || dbms.equals("DB2 for z/OS v11")) {
            return 45;
        }	

        if (dbms.equals("MySQL 5")) {
           if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return 32;
           } else {
                return 30;
           }
        }

        if (dbms.equals("MaxDB 7.7")) {
            return 320;
        }

        if (dbms.equals("HP Neoview")) {
            return 230;
        }
        
        if (dbms.equals("GreenPlum 3")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return 241;
            } else {
                return 240;
            }
        }
        
        if (dbms.equals("GreenPlum 4")) {
            if (networkLayer.equals(ODBC_NETWORK_LAYER)) {
                return 243;
            } else {
                return 242;
            }
        }
        
        if (dbms.equals("PostgreSQL 8")) {
            return 250;
        }
        if (dbms.equals("PostgreSQL 9")) {
            return 251;
        }
        
        if (dbms.equals("Text Files")) {
            if (networkLayer.equals(BO_OC_NETWORK_LAYER)) {
                return 351;
            } else {
                return 350;
            }
        }
        
        if (dbms.equals("Progress OpenEdge 10")) {
            return 260;
        }
        
        if (dbms.equals("Progress OpenEdge 11")) {
            return 260;
        }
       
        if (dbms.startsWith("SAP High-Performance") || dbms.startsWith("SAP HANA")) {
           return 270;
        }

        if (dbms.startsWith("SAP ERP") || (dbms.startsWith("mySAP ERP")) || (dbms.startsWith("SAP R/3"))) {
		   return 280;
        }

        if (dbms.startsWith("Apache Hadoop")) {
		   return 290;
        }

        if (dbms.startsWith("Amazon EMR")) {
		   return 300;
        }

        if (dbms.startsWith("Cloudera Impala")) {
		   return 390;
        }
        
        // These last names match ignoring case, unlike the earlier checks.
        if (dbms.equalsIgnoreCase("XML Files")) {
		   return 301;
        }
        
        if (dbms.equalsIgnoreCase("Web Services (WSDL 1.1)")) {
		   return 302;
        }
        if (dbms.equalsIgnoreCase("Generic OData 2.0")) {
 		   return 360;
         }
        if (dbms.equalsIgnoreCase("HP Vertica 6.1")) {
  		   return 370;
         }
        if (dbms.equalsIgnoreCase("Salesforce.com")) {
   		   return 391;
          } 
        if (dbms.equalsIgnoreCase("Amazon Redshift")) {
   		   return 400;
          }  
            
        return -1;
    }

    /**
     * Raises the job's array fetch size to how many estimated rows fit into the fetch buffer,
     * never below the configured size.
     */
    static void optimizeFetchSize(final Job job, final int arrayFetchSize, final int arrayFetchBufferSize, final int[] expectedSizes)
	throws CSException {
    	
    	long estimatedRowSize = 0;
        int optimalFetchSize;
		// Summed in a long so many large column sizes cannot overflow.
		for (int i=0; i < expectedSizes.length; i++) {
    		estimatedRowSize += expectedSizes[i];
    	}
    	
    	if (estimatedRowSize > 0) {
    		// Example: a buffer of 1048576 bytes and a row estimate of 4096 give 256 rows.
    		optimalFetchSize = (int) (arrayFetchBufferSize / estimatedRowSize);
    	} else {
    		optimalFetchSize = arrayFetchBufferSize;
    	}
    	
        // A single row larger than the buffer still needs a fetch size of 1.
        if (optimalFetchSize < 1) {		// definitely too big
 			TraceLog.S("Limit of connection array fetch to 1 instead of " + arrayFetchSize + 
       				   " because size "+ estimatedRowSize + " is over limit of " + 
       				   arrayFetchBufferSize/1024 + " ko");
    		optimalFetchSize = 1;
    	} else {
 			if (optimalFetchSize < arrayFetchSize) {
	 			TraceLog.S("Using original array fetch size as computed optimal one is lower");
	    		optimalFetchSize = arrayFetchSize;
 			}
		}
		// The property is written only when the value changed, which can only be an increase.
		if (optimalFetchSize != arrayFetchSize) {
			TraceLog.S("Overwriting array fetch size " + arrayFetchSize + 
				   "with optimal fetch size " + optimalFetchSize);
			job.Properties().setIntProperty("ARRAY_FETCH_SIZE", optimalFetchSize);
		} 
    }
}
