/*
 * Maps each integer database code to the name of its configuration file (.cfg) and its default
 * translation file (.xml), and escapes LIKE patterns for a given code. Both lookups are static
 * switch statements over the DATABASE_* constants. Each returns a bare file name from the private
 * constants, or null for a code it does not list; nothing here opens or checks the files. Several
 * codes share one file, and the groupings differ between the two lookups. escapeWildcards does not
 * use the lookups: it uses a bracket scheme for the exact DATABASE_SQLSERVER code and hands every
 * other code to WildcardQuoter.quote.
 */
package com.torvevia.datafederator.wrappers.Common.Databases;

import com.torvevia.datafederator.server.util.WildcardQuoter;

/**
 * All members are static, so callers use the class directly and no instance holds state.
 */
public class DatabaseHelper
{
    // database codes
    public static final int DATABASE_MYSQL = 30;
    /**
     * Codes are matched only by equality, because their values do not follow version order:
     * DATABASE_ORACLE11 is 107, below DATABASE_ORACLE10 at 108, and DATABASE_ORACLE_EXADATA is
     * 101. Never test them by range. Every code is a case label in getConfigurationFile, and Java
     * rejects duplicate case labels, so a new code that reuses an existing value fails to compile
     * once it is added there.
     */
    public static final int DATABASE_MYSQL_ODBC = 32;
    public static final int DATABASE_DB2 = 40;
    public static final int DATABASE_DB2_ISERIES = 42;
    public static final int DATABASE_DB2_ZSERIES = 45;
    public static final int DATABASE_MSACCESS = 50;
    public static final int DATABASE_ORACLE8 = 100;
    public static final int DATABASE_ORACLE9 = 105;
    public static final int DATABASE_ORACLE10 = 108;
    public static final int DATABASE_ORACLE11 = 107;
    public static final int DATABASE_ORACLE_EXADATA = 101;
    public static final int DATABASE_ORACLEEBS = 109;
    public static final int DATABASE_ORACLE12 = 117;
    public static final int DATABASE_SQLSERVER = 110;
    public static final int DATABASE_SQLSERVER2005 = 111;
    public static final int DATABASE_SQLSERVER2012 = 115;
    public static final int DATABASE_SQLSERVER2014 = 119;    
    public static final int DATABASE_SQLSERVER2008 = 112;
    public static final int DATABASE_SQLSERVER2005_OLEDB = 113;
    public static final int DATABASE_SQLSERVER2008_OLEDB = 114;
    public static final int DATABASE_SQLSERVER2012_OLEDB = 116;
    public static final int DATABASE_SQLSERVER2014_OLEDB = 120;
    public static final int DATABASE_SYBASE_SA = 125;
    public static final int DATABASE_SYBASE_SA_ODBC = 126;
    public static final int DATABASE_TERADATA12 = 131;
    public static final int DATABASE_TERADATA13 = 132;
    public static final int DATABASE_TERADATA14 = 133;
    public static final int DATABASE_TERADATA15 = 134;
    public static final int DATABASE_NETEZZA = 150;
    public static final int DATABASE_SAS = 160;
    public static final int DATABASE_INFORMIX_XPS = 170;
    public static final int DATABASE_INFORMIX_IDS = 171;
    public static final int DATABASE_INFORMIX_IDS11 = 172;
    public static final int DATABASE_INFORMIX_XPS_ODBC = 173;
    public static final int DATABASE_INFORMIX_IDS_ODBC = 174;
    public static final int DATABASE_INFORMIX_IDS11_ODBC = 175;
    public static final int DATABASE_SYBASE_ASIQ = 180;
    public static final int DATABASE_SYBASE_IQ15 = 181;
    public static final int DATABASE_SYBASE_IQ16 = 182;
    public static final int DATABASE_SYBASE_ASE = 190;
    public static final int DATABASE_EXCEL = 210;
    public static final int DATABASE_DATAFEDERATOR = 220;
    public static final int DATABASE_NEOVIEW = 230;
    public static final int DATABASE_MAXDB = 320;
    public static final int DATABASE_GREENPLUM3_JDBC = 240;
    public static final int DATABASE_GREENPLUM3_ODBC = 241;
    public static final int DATABASE_GREENPLUM4_JDBC = 242;
    public static final int DATABASE_GREENPLUM4_ODBC = 243;
    public static final int DATABASE_TEXT_FILES = 350;
    public static final int DATABASE_TEXT_FILES_BO_OC = 351;
    /**
     * DATABASE_GENERIC is matched like any other code, mapping to generic.cfg and generic.xml in
     * the two lookups.
     */
    public static final int DATABASE_GENERIC = 999;
    public static final int DATABASE_POSTGRE_SQL = 250;
    public static final int DATABASE_POSTGRE_SQL9 = 251;
    public static final int DATABASE_PROGRESS = 260;
    public static final int DATABASE_SAP_HDB = 270;
    public static final int DATABASE_SAP_ERP = 280;
    public static final int DATABASE_APACHE_HIVE_ON_CLOUDERA_HADOOP = 290;
    public static final int DATABASE_APACHE_HIVE_ON_AMAZON = 300;
    public static final int DATABASE_XML = 301;
    public static final int DATABASE_WEBSERVICE = 302;
    public static final int DATABASE_ODATA = 360;
    public static final int DATABASE_HP_VERTICA = 370;
    public static final int DATABASE_CLOUDERA_IMPALA = 390;
    public static final int DATABASE_SALESFORCE = 391;
    public static final int DATABASE_AMAZON_REDSHIFT = 400;

    // translation files
    private static final String TRANSLATION_FILE_CLOUDERA_IMPALA = "clouderaImpala.xml";
    /**
     * Bare file names that getDefaultTranslationFile returns unchanged; this class adds no
     * directory to them. One name can serve several codes: oracle9i.xml serves six.
     */
    private static final String TRANSLATION_FILE_SALESFORCE = "salesforce.xml";
    private static final String TRANSLATION_FILE_ORACLE_8R2 = "oracle8r2.xml";
    private static final String TRANSLATION_FILE_ORACLE_9 = "oracle9i.xml";
    private static final String TRANSLATION_FILE_SQLSERVER = "sqlserver.xml";
    private static final String TRANSLATION_FILE_SQLSERVER2008 = "sqlserver2008.xml";
    private static final String TRANSLATION_FILE_MYSQL = "mysql.xml";
    private static final String TRANSLATION_FILE_DB2 = "db2.xml";
    private static final String TRANSLATION_FILE_DB2_ZSERIES = "db2_zseries.xml";
    private static final String TRANSLATION_FILE_MSACCESS = "access.xml";
    private static final String TRANSLATION_FILE_NETEZZA = "netezza.xml";
    private static final String TRANSLATION_FILE_TERADATA = "teradata.xml";
    private static final String TRANSLATION_FILE_SAS = "sas.xml";
    private static final String TRANSLATION_FILE_INFORMIX_XPS = "informix_xps.xml";
    private static final String TRANSLATION_FILE_INFORMIX_IDS = "informix_ids.xml";
    private static final String TRANSLATION_FILE_SYBASE_ASIQ = "sybase_asiq.xml";
    private static final String TRANSLATION_FILE_SYBASE_SA = "sybase_sa.xml";
    private static final String TRANSLATION_FILE_SYBASE_ASE = "sybase_ase.xml";
    private static final String TRANSLATION_FILE_EXCEL = "excel.xml";
    private static final String TRANSLATION_FILE_DATAFEDERATOR = "datafederator.xml";
    private static final String TRANSLATION_FILE_MAXDB = "maxdb.xml";
    private static final String TRANSLATION_FILE_NEOVIEW = "neoview.xml";
    private static final String TRANSLATION_FILE_GREENPLUM = "greenplum.xml";
    private static final String TRANSLATION_FILE_POSTGRE_SQL = "postgresql.xml";
    private static final String TRANSLATION_FILE_TEXT_FILES = "text.xml";
    private static final String TRANSLATION_FILE_PROGRESS = "openedge.xml";
    private static final String TRANSLATION_FILE_GENERIC = "generic.xml";
    private static final String TRANSLATION_FILE_SAP_HDB = "hdb.xml";
    private static final String TRANSLATION_FILE_APACHE_HIVE = "hive.xml";
    private static final String TRANSLATION_FILE_XML = "xml.xml";
    private static final String TRANSLATION_FILE_WEBSERVICE = "webservice.xml";
    private static final String TRANSLATION_FILE_ODATA = "odata.xml";
    private static final String TRANSLATION_FILE_HP_VERTICA = "vertica.xml";
    private static final String TRANSLATION_FILE_AMAZON_REDSHIFT = "amazon_redshift.xml";

    //configuration files
    private static final String CONFIGURATION_FILE_TERADATA12 = "teradata12.cfg";
    /**
     * Bare file names that getConfigurationFile returns unchanged. Several codes reuse another
     * code's file, e.g. teradata13.cfg serves DATABASE_TERADATA13 through DATABASE_TERADATA15.
     */
    private static final String CONFIGURATION_FILE_TERADATA13 = "teradata13.cfg";
    private static final String CONFIGURATION_FILE_ORACLE8 = "oracle8.cfg";
    private static final String CONFIGURATION_FILE_ORACLE9 = "oracle9.cfg";
    private static final String CONFIGURATION_FILE_ORACLE10 = "oracle10.cfg";
    private static final String CONFIGURATION_FILE_ORACLE11 = "oracle11.cfg";
    private static final String CONFIGURATION_FILE_ORACLE12 = "oracle12.cfg";
    private static final String CONFIGURATION_FILE_SQLSERVER = "sqlserver.cfg";
    private static final String CONFIGURATION_FILE_SQLSERVER2005 = "sqlserver2005.cfg";
    private static final String CONFIGURATION_FILE_SQLSERVER2005_OLEDB = "sqlserver2005_oledb.cfg";
    private static final String CONFIGURATION_FILE_MSACCESS = "msaccess.cfg";
    private static final String CONFIGURATION_FILE_MYSQL = "mysql.cfg";
    private static final String CONFIGURATION_FILE_MYSQL_ODBC= "mysql_odbc.cfg";
    private static final String CONFIGURATION_FILE_DB2 = "db2.cfg";
    private static final String CONFIGURATION_FILE_DB2_ISERIES = "db2_iseries.cfg";
    private static final String CONFIGURATION_FILE_DB2_ZSERIES = "db2_zseries.cfg";
    private static final String CONFIGURATION_FILE_EXCEL = "excel.cfg";
    private static final String CONFIGURATION_FILE_GENERIC = "generic.cfg";
    private static final String CONFIGURATION_FILE_INFORMIX_IDS = "informix_ids.cfg";
    private static final String CONFIGURATION_FILE_INFORMIX_IDS_ODBC = "informix_ids_odbc.cfg";
    private static final String CONFIGURATION_FILE_INFORMIX_IDS11 = "informix_ids11.cfg";
    private static final String CONFIGURATION_FILE_INFORMIX_IDS11_ODBC = "informix_ids11_odbc.cfg";
    private static final String CONFIGURATION_FILE_INFORMIX_XPS = "informix_xps.cfg";
    private static final String CONFIGURATION_FILE_INFORMIX_XPS_ODBC = "informix_xps_odbc.cfg";
    private static final String CONFIGURATION_FILE_NETEZZA = "netezza.cfg";
    private static final String CONFIGURATION_FILE_DATAFEDERATOR = "datafederator.cfg";
    private static final String CONFIGURATION_FILE_SYBASE_ASIQ = "sybase_asiq.cfg";
    private static final String CONFIGURATION_FILE_SYBASE_IQ15 = "sybase_iq15.cfg";
    private static final String CONFIGURATION_FILE_SYBASE_ASE = "sybase_ase.cfg";
    private static final String CONFIGURATION_FILE_SYBASE_SA = "sybase_sa.cfg";
    private static final String CONFIGURATION_FILE_SYBASE_SA_ODBC = "sybase_sa_odbc.cfg";
    private static final String CONFIGURATION_FILE_SAS = "sas.cfg";
    private static final String CONFIGURATION_FILE_MAXDB = "maxdb.cfg";
    /**
     * Which of these two names a code gets is fixed per code in getConfigurationFile, not by any
     * runtime setting.
     */
    private static final String CONFIGURATION_FILE_GREENPLUM_CATALOG_TRUE   = "greenplum_catalog_true.cfg";
    private static final String CONFIGURATION_FILE_GREENPLUM_CATALOG_FALSE  = "greenplum_catalog_false.cfg";
    private static final String CONFIGURATION_FILE_TEXT_FILES = "text.cfg";
    private static final String CONFIGURATION_FILE_TEXT_FILES_BO_OC = "text_booc.cfg";
    private static final String CONFIGURATION_FILE_NEOVIEW = "neoview.cfg";
    private static final String CONFIGURATION_FILE_POSTGRE_SQL = "postgresql.cfg";
    private static final String CONFIGURATION_FILE_PROGRESS = "openedge.cfg";
    private static final String CONFIGURATION_FILE_SAP_HDB = "sap_hdb.cfg";
    private static final String CONFIGURATION_FILE_SAP_ERP = "sap_erp.cfg";
    private static final String CONFIGURATION_FILE_APACHE_HIVE = "hive.cfg";
    private static final String CONFIGURATION_FILE_XML = "xml.cfg";
    private static final String CONFIGURATION_FILE_WEBSERVICE = "webservice.cfg";
    private static final String CONFIGURATION_FILE_ODATA = "odata.cfg";
    private static final String CONFIGURATION_FILE_HP_VERTICA = "vertica.cfg";
    private static final String CONFIGURATION_FILE_CLOUDERA_IMPALA = "clouderaImpala.cfg";
    private static final String CONFIGURATION_FILE_SALESFORCE = "salesforce.cfg";
    private static final String CONFIGURATION_FILE_AMAZON_REDSHIFT = "amazon_redshift.cfg";


    /**
     * Returns the configuration file name for a code through a switch with fall-through groups.
     * Any code without a case, such as 0 or a negative value, gets null, so callers must check for
     * null before using the result. Every DATABASE_* constant has a case here.
     */
    public static String getConfigurationFile(int driver)
    {
        switch (driver)
        {
        // DATABASE_ORACLE8 through DATABASE_ORACLE12 each return their own file.
        case DATABASE_ORACLE8:
            return CONFIGURATION_FILE_ORACLE8;

        case DATABASE_ORACLE9:
            return CONFIGURATION_FILE_ORACLE9;
        case DATABASE_ORACLE10:
            return CONFIGURATION_FILE_ORACLE10;
        case DATABASE_ORACLE11:
            return CONFIGURATION_FILE_ORACLE11;
        case DATABASE_ORACLE12:
            return CONFIGURATION_FILE_ORACLE12;
        // DATABASE_ORACLE_EXADATA and DATABASE_ORACLEEBS have no file of their own and reuse
        // oracle11.cfg, so getConfigurationFile(101) returns "oracle11.cfg".
        case DATABASE_ORACLE_EXADATA:
            return CONFIGURATION_FILE_ORACLE11;
        case DATABASE_ORACLEEBS:
            return CONFIGURATION_FILE_ORACLE11;
            
        // The plain DATABASE_SQLSERVER code keeps sqlserver.cfg, while the four versioned codes
        // below fall through to sqlserver2005.cfg; a case added inside that run shares the same
        // file.
        case DATABASE_SQLSERVER:
            return CONFIGURATION_FILE_SQLSERVER;
        case DATABASE_SQLSERVER2005:
        case DATABASE_SQLSERVER2008:
        case DATABASE_SQLSERVER2012:
        case DATABASE_SQLSERVER2014:
            return CONFIGURATION_FILE_SQLSERVER2005;

        // DATABASE_TERADATA12 alone uses teradata12.cfg; DATABASE_TERADATA13 through
        // DATABASE_TERADATA15 fall through to teradata13.cfg.
        case DATABASE_TERADATA12:
            return CONFIGURATION_FILE_TERADATA12;
        case DATABASE_TERADATA13:
        case DATABASE_TERADATA14:
        case DATABASE_TERADATA15:
            return CONFIGURATION_FILE_TERADATA13;
       
        case DATABASE_EXCEL:
            return CONFIGURATION_FILE_EXCEL;
           
        case DATABASE_MSACCESS:
            return CONFIGURATION_FILE_MSACCESS;
           
        case DATABASE_MYSQL:
            return CONFIGURATION_FILE_MYSQL;
        
        case DATABASE_MYSQL_ODBC:
            return CONFIGURATION_FILE_MYSQL_ODBC;
        
        case DATABASE_NETEZZA:
            return CONFIGURATION_FILE_NETEZZA;
           
        case DATABASE_DB2:
            return CONFIGURATION_FILE_DB2;
        
        case DATABASE_DB2_ISERIES:
            return CONFIGURATION_FILE_DB2_ISERIES;
     
        case DATABASE_DB2_ZSERIES:
           return CONFIGURATION_FILE_DB2_ZSERIES;
            
         // The four _OLEDB codes share sqlserver2005_oledb.cfg, separate from the non-OLEDB
         // sqlserver2005.cfg group above.
         case DATABASE_SQLSERVER2005_OLEDB:
         case DATABASE_SQLSERVER2008_OLEDB:
         case DATABASE_SQLSERVER2012_OLEDB:
         case DATABASE_SQLSERVER2014_OLEDB:
             return CONFIGURATION_FILE_SQLSERVER2005_OLEDB;
             
        case DATABASE_DATAFEDERATOR:
            return CONFIGURATION_FILE_DATAFEDERATOR;
            
        case DATABASE_INFORMIX_XPS:
            return CONFIGURATION_FILE_INFORMIX_XPS;
        
        case DATABASE_INFORMIX_IDS:
            return CONFIGURATION_FILE_INFORMIX_IDS;
        
        case DATABASE_INFORMIX_IDS11:
            return CONFIGURATION_FILE_INFORMIX_IDS11;
        
        case DATABASE_INFORMIX_XPS_ODBC:
            return CONFIGURATION_FILE_INFORMIX_XPS_ODBC;
        
        case DATABASE_INFORMIX_IDS_ODBC:
            return CONFIGURATION_FILE_INFORMIX_IDS_ODBC;
        
        case DATABASE_INFORMIX_IDS11_ODBC:
            return CONFIGURATION_FILE_INFORMIX_IDS11_ODBC;
        
        case DATABASE_SYBASE_ASIQ:
            return CONFIGURATION_FILE_SYBASE_ASIQ;
            
        // DATABASE_SYBASE_IQ16 reuses the IQ15 file, while DATABASE_SYBASE_ASIQ keeps
        // sybase_asiq.cfg.
        case DATABASE_SYBASE_IQ15:
        case DATABASE_SYBASE_IQ16:
            return CONFIGURATION_FILE_SYBASE_IQ15;

        case DATABASE_SYBASE_ASE:
            return CONFIGURATION_FILE_SYBASE_ASE;
           
        case DATABASE_SYBASE_SA:
            return CONFIGURATION_FILE_SYBASE_SA;
        
        case DATABASE_SYBASE_SA_ODBC:
                return CONFIGURATION_FILE_SYBASE_SA_ODBC;
       case DATABASE_SAS:
           return CONFIGURATION_FILE_SAS;
       
       case DATABASE_MAXDB:
           return CONFIGURATION_FILE_MAXDB;

       case DATABASE_GENERIC:
           return CONFIGURATION_FILE_GENERIC;
          
        case DATABASE_NEOVIEW:
            return CONFIGURATION_FILE_NEOVIEW;
            
        // getConfigurationFile(240), (241) and (242) all give "greenplum_catalog_false.cfg"; only
        // 243, DATABASE_GREENPLUM4_ODBC, gives "greenplum_catalog_true.cfg".
        case DATABASE_GREENPLUM3_JDBC:
        case DATABASE_GREENPLUM3_ODBC:
        case DATABASE_GREENPLUM4_JDBC:
            return CONFIGURATION_FILE_GREENPLUM_CATALOG_FALSE;
            
        case DATABASE_GREENPLUM4_ODBC:
            return CONFIGURATION_FILE_GREENPLUM_CATALOG_TRUE;
            
        // DATABASE_POSTGRE_SQL and DATABASE_POSTGRE_SQL9 share postgresql.cfg, and the two
        // DATABASE_APACHE_HIVE_* codes below likewise share hive.cfg.
        case DATABASE_POSTGRE_SQL:
        case DATABASE_POSTGRE_SQL9:
            return CONFIGURATION_FILE_POSTGRE_SQL;
            
        // DATABASE_TEXT_FILES and DATABASE_TEXT_FILES_BO_OC get different configuration files
        // here, but only DATABASE_TEXT_FILES has a case in getDefaultTranslationFile.
        case DATABASE_TEXT_FILES:
            return CONFIGURATION_FILE_TEXT_FILES;

        case DATABASE_TEXT_FILES_BO_OC:
            return CONFIGURATION_FILE_TEXT_FILES_BO_OC;
            
        case DATABASE_PROGRESS:
            return CONFIGURATION_FILE_PROGRESS;
            
        case DATABASE_SAP_HDB:
            return CONFIGURATION_FILE_SAP_HDB;
            
        // DATABASE_SAP_ERP has a configuration file here but no case in getDefaultTranslationFile,
        // where it gets null.
        case DATABASE_SAP_ERP:
            return CONFIGURATION_FILE_SAP_ERP;
            
        case DATABASE_APACHE_HIVE_ON_CLOUDERA_HADOOP:
        case DATABASE_APACHE_HIVE_ON_AMAZON:
            return CONFIGURATION_FILE_APACHE_HIVE;
        
        case DATABASE_XML:
            return CONFIGURATION_FILE_XML;
            
        case DATABASE_WEBSERVICE:
            return CONFIGURATION_FILE_WEBSERVICE;
            
        case DATABASE_ODATA:
            return CONFIGURATION_FILE_ODATA;    
            
        case DATABASE_HP_VERTICA:
            return CONFIGURATION_FILE_HP_VERTICA;
        
        case DATABASE_CLOUDERA_IMPALA:
            return CONFIGURATION_FILE_CLOUDERA_IMPALA;

        case DATABASE_SALESFORCE:
            return CONFIGURATION_FILE_SALESFORCE;
        
        case DATABASE_AMAZON_REDSHIFT:
            return CONFIGURATION_FILE_AMAZON_REDSHIFT;        
            
        // An unknown code yields null rather than an exception or a fallback; to get generic.cfg,
        // DATABASE_GENERIC must be passed explicitly.
        default:
            return null;
        }
    }

    
    /**
     * Returns the default translation file name for a code, or null for an unlisted code. Its
     * groups differ from getConfigurationFile: DATABASE_SQLSERVER2005 (111) gets sqlserver2005.cfg
     * there but sqlserver.xml here, while DATABASE_SQLSERVER2008 (112) gets sqlserver2005.cfg
     * there and sqlserver2008.xml here. DATABASE_SAP_ERP and DATABASE_TEXT_FILES_BO_OC have no
     * case and return null, even though each has a configuration file.
     */
    public static String getDefaultTranslationFile(int driver)
    {

        switch (driver)
        {
        // Only DATABASE_ORACLE8 uses oracle8r2.xml; every other DATABASE_ORACLE* code falls
        // through to oracle9i.xml.
        case DATABASE_ORACLE8:
            return TRANSLATION_FILE_ORACLE_8R2;
            
        case DATABASE_ORACLE9:
        case DATABASE_ORACLE10:
        case DATABASE_ORACLE11:
        case DATABASE_ORACLE12:
        case DATABASE_ORACLE_EXADATA:
        case DATABASE_ORACLEEBS:
            return TRANSLATION_FILE_ORACLE_9;
            
        // The split lies between the 2005 and 2008 codes, and each _OLEDB code follows its
        // non-OLEDB counterpart: 113 gives sqlserver.xml and 114 gives sqlserver2008.xml.
        case DATABASE_SQLSERVER:
        case DATABASE_SQLSERVER2005:
        case DATABASE_SQLSERVER2005_OLEDB:
            return TRANSLATION_FILE_SQLSERVER;

        case DATABASE_SQLSERVER2008_OLEDB:
        case DATABASE_SQLSERVER2008:
        case DATABASE_SQLSERVER2012_OLEDB:
        case DATABASE_SQLSERVER2012:
        case DATABASE_SQLSERVER2014_OLEDB:
        case DATABASE_SQLSERVER2014:
                return TRANSLATION_FILE_SQLSERVER2008;

        // Both of these cases return teradata.xml, so every DATABASE_TERADATA* code gets the same
        // translation file, although DATABASE_TERADATA12 has its own configuration file.
        case DATABASE_TERADATA12:
            return TRANSLATION_FILE_TERADATA;
            
        case DATABASE_TERADATA13:
        case DATABASE_TERADATA14:
        case DATABASE_TERADATA15:
            return TRANSLATION_FILE_TERADATA;

        case DATABASE_EXCEL:
            return TRANSLATION_FILE_EXCEL;
            
        case DATABASE_MSACCESS:
            return TRANSLATION_FILE_MSACCESS;
            
        case DATABASE_MYSQL:
        case DATABASE_MYSQL_ODBC:
            return TRANSLATION_FILE_MYSQL;
            
        case DATABASE_NETEZZA:
            return TRANSLATION_FILE_NETEZZA;
            
        // DATABASE_DB2_ISERIES shares db2.xml with DATABASE_DB2 although each has its own .cfg;
        // DATABASE_DB2_ZSERIES is the only one of the three with a separate translation file.
        case DATABASE_DB2:
        case DATABASE_DB2_ISERIES:
            return TRANSLATION_FILE_DB2;
            
        case DATABASE_DB2_ZSERIES:
            return TRANSLATION_FILE_DB2_ZSERIES;
            
        case DATABASE_DATAFEDERATOR:
            return TRANSLATION_FILE_DATAFEDERATOR;
            
        // Each _ODBC variant returns the same file as its non-ODBC counterpart, and all four
        // DATABASE_INFORMIX_IDS* codes share informix_ids.xml.
        case DATABASE_INFORMIX_XPS:
        case DATABASE_INFORMIX_XPS_ODBC:
            return TRANSLATION_FILE_INFORMIX_XPS;
        
        case DATABASE_INFORMIX_IDS:
        case DATABASE_INFORMIX_IDS11:
        case DATABASE_INFORMIX_IDS_ODBC:
        case DATABASE_INFORMIX_IDS11_ODBC:
            return TRANSLATION_FILE_INFORMIX_IDS;
        
        // DATABASE_SYBASE_ASIQ, DATABASE_SYBASE_IQ15 and DATABASE_SYBASE_IQ16 all end at
        // sybase_asiq.xml, even though IQ15 and IQ16 get a different .cfg.
        case DATABASE_SYBASE_ASIQ:
            return TRANSLATION_FILE_SYBASE_ASIQ;
            
        case DATABASE_SYBASE_IQ15:
        case DATABASE_SYBASE_IQ16:
            return TRANSLATION_FILE_SYBASE_ASIQ;

        case DATABASE_SYBASE_ASE:
            return TRANSLATION_FILE_SYBASE_ASE;
            
        case DATABASE_SYBASE_SA:
        case DATABASE_SYBASE_SA_ODBC:
            return TRANSLATION_FILE_SYBASE_SA;
           
        case DATABASE_SAS:
            return TRANSLATION_FILE_SAS;
           
        case DATABASE_MAXDB:
            return TRANSLATION_FILE_MAXDB;
            
        case DATABASE_GENERIC:
            return TRANSLATION_FILE_GENERIC;
            
        case DATABASE_NEOVIEW:
            return TRANSLATION_FILE_NEOVIEW;
            
        // Unlike in the configuration lookup, all four DATABASE_GREENPLUM* codes share one
        // translation file here.
        case DATABASE_GREENPLUM3_JDBC:
        case DATABASE_GREENPLUM3_ODBC:
        case DATABASE_GREENPLUM4_JDBC:
        case DATABASE_GREENPLUM4_ODBC:
            return TRANSLATION_FILE_GREENPLUM;
            
         case DATABASE_POSTGRE_SQL:
        case DATABASE_POSTGRE_SQL9:
            return TRANSLATION_FILE_POSTGRE_SQL;
            
        case DATABASE_TEXT_FILES:
            return TRANSLATION_FILE_TEXT_FILES;
            
        case DATABASE_PROGRESS:
            return TRANSLATION_FILE_PROGRESS;

        case DATABASE_SAP_HDB:
            return TRANSLATION_FILE_SAP_HDB;
            
        case DATABASE_APACHE_HIVE_ON_CLOUDERA_HADOOP:
        case DATABASE_APACHE_HIVE_ON_AMAZON:
            return TRANSLATION_FILE_APACHE_HIVE;
            
        case DATABASE_XML:
            return TRANSLATION_FILE_XML;
            
        case DATABASE_WEBSERVICE:
            return TRANSLATION_FILE_WEBSERVICE;
            
        case DATABASE_ODATA:
            return TRANSLATION_FILE_ODATA;
            
        case DATABASE_HP_VERTICA:
            return TRANSLATION_FILE_HP_VERTICA;        
        
        case DATABASE_CLOUDERA_IMPALA:
            return TRANSLATION_FILE_CLOUDERA_IMPALA;

        case DATABASE_SALESFORCE:
            return TRANSLATION_FILE_SALESFORCE;

        case DATABASE_AMAZON_REDSHIFT:
            return TRANSLATION_FILE_AMAZON_REDSHIFT; 
            
        // Unlisted codes get null, the same contract as getConfigurationFile.
        default:
            return null;
        }

    }


    /**
     * Escape the passed "likeString" so that it can be safely used in an SQL like clause.
     * Especially, it escapes the wildcards ("%" and "_")
     */
    static public String escapeWildcards(int nodeType, String likeString, String escapeString)
    {
        // A null pattern returns null before the switch, so neither the character loop nor
        // WildcardQuoter.quote ever sees null. An empty pattern passes through, and the bracket
        // branch returns it empty.
        if (likeString == null)
        {
            return null;
        }

        String returned;

        // Only the exact code DATABASE_SQLSERVER (110) takes the bracket branch;
        // DATABASE_SQLSERVER2005 and every other code go to the default branch.
        switch (nodeType)
        {
        // MS SQL server use [] to escape
        case DATABASE_SQLSERVER:
            StringBuffer buffer = new StringBuffer();
            char[] array = likeString.toCharArray();
            for (int index = 0; index < array.length; index++)
            {
                char current = array[index];
                // A character is wrapped when it is '_', '%', '[' or equal to escapeString. That
                // last test compares against a one-character string, so it only matches a
                // one-character escapeString, never a null or longer one. ']' is not in the set
                // and is copied unchanged.
                if (current == '_' || current == '%' || current == '[' || ("" + current).equals(escapeString))
                {
                    // With escapeString "!", the pattern "50%_off" becomes "50[%][_]off", and
                    // "a!b" becomes "a[!]b".
                    buffer.append('[');
                    buffer.append(current);
                    buffer.append(']');
                }
                else
                {
                    buffer.append(current);
                }
            }

            returned = buffer.toString();
            break;

        default:
            // Every other code delegates to WildcardQuoter.quote. The second argument is "_%" with
            // escapeString appended, e.g. "_%!" for escapeString "!", and the third is
            // escapeString itself.
            returned = WildcardQuoter.quote(likeString, "_%" + escapeString, escapeString);
            break;
        }

        return returned;
    }
}
