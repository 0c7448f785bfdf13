/*
 * Answers metadata lookups for a web-service XML wrapper by reading attributes from an InfoNode
 * tree passed to the superclass. Table-level settings come through getTableParameter, and
 * column-level settings come from the COLUMN child nodes of a table node. Many getters return
 * null, false or a default value when a table, column or attribute is absent, so callers must
 * check what they get back. getCredentials is the only method that uses the bootstrap context and
 * principal stored at construction. It picks between a credential-service lookup and a stored
 * username and password, depending on the table's authentication mode.
 */
package com.torvevia.datafederator.wrappers.XML.WSWrapper.MetaData;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.WrapperPrincipal;
import com.torvevia.datafederator.spi.wrapper.service.Credential;
import com.torvevia.datafederator.spi.wrapper.service.CredentialService;
import com.torvevia.datafederator.spi.wrapper.service.CredentialServiceException;
import com.torvevia.datafederator.wrappers.PrintableEncrypt;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.SOAPHeaderDescriptor;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.XMLTypeFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.ValueTransformer;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.ValueTransformerException;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLMetaData;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.XMLType;
import com.torvevia.datafederator.wrappers.XML.Commons.Security.XMLCredentials;
import com.torvevia.datafederator.wrappers.XML.Commons.Security.XMLCredentialsFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSNamespace;
import com.torvevia.datafederator.wrappers.XML.Commons.Tools.InfoNodeTools;
import com.sap.tracelog.TraceLog;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WSXMLMetaDataImpl extends AbstractMetaData implements XMLMetaData {

	/**
	 * Read only in getCredentials, to reach the credential service in the two service-backed
	 * authentication modes.
	 */
	private BootstrapContext bc;
	/**
	 * Identity whose credential is looked up in those modes; its name is also put into the
	 * exception when no credential is found.
	 */
	private WrapperPrincipal principal;
	
	/**
	 * Neither context nor principal is checked here; they are first dereferenced in
	 * getCredentials.
	 */
	public WSXMLMetaDataImpl (InfoNode in,
							  BootstrapContext bc,
							  WrapperPrincipal principal) {
		super (in);
		this.bc        = bc;
		this.principal = principal;
	}
	
	public String getTablePath(String tableName) {
		return getTableParameter(tableName, "path");
	}

	/**
	 * Compares columnName exactly, case-sensitively, with each COLUMN's name attribute, and the
	 * first match wins. Returns null both when the table is missing and when no column matches.
	 */
	public String getColumnPath(String tableName, String columnName) {
		
		InfoNode tIN = getTableInfoNode(tableName);
		
		if (tIN != null) {
			// Iterate on column InfoNodes
			InfoNodeEnumeration ine = tIN.getElements("COLUMN");
			while (ine.hasMoreElements()) {
				InfoNode in = ine.nextElement();
				if (columnName.equals(in.getAttributeValue("name"))) {
					return in.getAttributeValue("path");
				}
			}
		}
		// If we get here, we could not find the column
		return null;
	}
	
	/**
	 * Returns the path of the first COLUMN whose PRIMARYKEY attribute is "true" in any letter
	 * case, such as "TRUE". With a composite key, only that first key column is reported.
	 */
	public String getPrimaryKeyPath(String tableName) {
		InfoNode tIN = getTableInfoNode(tableName);
		
		if (tIN != null) {
			InfoNodeEnumeration ine = tIN.getElements("COLUMN");
			while (ine.hasMoreElements()) {
				InfoNode in = ine.nextElement();
				String foreignKeyAsString = in.getAttributeValue("PRIMARYKEY");
				if ("true".equalsIgnoreCase(foreignKeyAsString)) {
					return in.getAttributeValue("PATH");
				}
			}
		}

		// If we get here, we could not find the column
		return null;
	}
	
	/**
	 * Uses the same scan as getPrimaryKeyPath but returns NAME, so both methods describe the same
	 * column.
	 */
	public String getPrimaryKeyName(String tableName) {
		InfoNode tIN = getTableInfoNode(tableName);
		
		if (tIN != null) {
			InfoNodeEnumeration ine = tIN.getElements("COLUMN");
			while (ine.hasMoreElements()) {
				InfoNode in = ine.nextElement();
				String foreignKeyAsString = in.getAttributeValue("PRIMARYKEY");
				if ("true".equalsIgnoreCase(foreignKeyAsString)) {
					return in.getAttributeValue("NAME");
				}
			}
		}

		// If we get here, we could not find the column
		return null;
	}
	
	public String getTableOperation(String tableName) {
		return getTableParameter(tableName, "operation");
	}
	
	/**
	 * Always a two-element array: index 0 holds the prefix and index 1 the URI. Either one may be
	 * null on its own.
	 */
	public String[] getTableNamespace (String tableName) {
		String[] result = new String[2];
		result[0] = getTableParameter(tableName, "namespacePrefix");
		result[1] = getTableParameter(tableName, "namespaceURI");
		return result;
	}

	/**
	 * The URI is required and the prefix is optional; a whitespace-only value counts as absent.
	 * For example, URI "  " with prefix "ns" gives null.
	 */
	public WSNamespace getColumnNamespace(String tableName, String columnName) {
		
		InfoNode columnInfoNode = getColumnInfoNode(tableName, columnName);

		String namespaceURI = columnInfoNode.getAttributeValue("NAMESPACEURI");
		String namespacePrefix = columnInfoNode.getAttributeValue("NAMESPACEPREFIX");

		if ((namespaceURI != null) && (namespaceURI.trim().length() > 0)) {
			if ((namespacePrefix != null) && (namespacePrefix.trim().length() > 0)) {
				return new WSNamespace (namespaceURI, namespacePrefix);
			} else {
				return new WSNamespace (namespaceURI);				
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Keys are qualified as table.column, so table "Orders" with column "id" gives "Orders.id".
	 * LinkedHashMap keeps the document order of the COLUMN nodes, and a duplicate column name
	 * keeps its first position but takes the later path. A table with no columns gives an empty
	 * map, while a missing table gives null.
	 */
	public Map<String,String> getTableColumnPaths(String tableName) {

		InfoNode tIN = getTableInfoNode(tableName);

		Map<String,String> result = new LinkedHashMap<String,String>();
		
		if (tIN != null) {
			// Iterate on column InfoNodes			
			InfoNodeEnumeration ine = tIN.getElements("COLUMN");

			while (ine.hasMoreElements()) {
				InfoNode in = ine.nextElement();

				String attName = tableName + "." + in.getAttributeValue("name");
				String attPath = in.getAttributeValue("path");

				result.put(attName, attPath);
			}
			
			return result;
		}
		else {
			// If we get here, we could not find the table
			return null;
		}
	}

	public String getSOAPAction(String tableName) {
		return getTableParameter(tableName, "soapaction");
	}
	
	public XMLType getColumnType(String tableName, String columnName) {
		InfoNode columnInfoNode = getColumnInfoNode(tableName, columnName);
		// The raw TYPE attribute is handed to the factory to build the type object.
		return XMLTypeFactory.createXMLType(columnInfoNode.getAttributeValue("TYPE"));
	}
	
	/**
	 * The mode is matched case-insensitively. callerImpersonation looks up by principal alone,
	 * principalMapping looks up by principal plus the table's loginDomain, and any other or
	 * missing mode reads the stored username and password.
	 */
	public XMLCredentials getCredentials(String tableName) throws XMLException {
		
		// Retrieve the authentication mode and deal with it
		String authentificationMode = getTableParameter (tableName,
		                                                 "authenticationMode");

		String ntlmDomain = getTableParameter(tableName, "ntlmDomain");

		String username = null;
		String password = null;
		
		if ("callerImpersonation".equalsIgnoreCase(authentificationMode)) {
			try {
				CredentialService service  = bc.getCredentialService();
				Credential        credential = service.getCredential(principal);
				if (credential == null) {
					// This XMLException is not a CredentialServiceException, so it passes the
					// catch below and reaches the caller directly.
					throw XMLExceptionFactory.credentialNotFoundForCallerImpersonation(principal.getName());
				}
				username = credential.getPublicCredential();
				password = credential.getPrivateCredential();
			}
			catch (CredentialServiceException e) {
				// Service failures are rethrown as XMLException carrying only the localized
				// message text.
				throw XMLExceptionFactory.reportedCredentialServiceError(e.getLocalizedMessage());
			}
		}
		else if ("principalMapping".equalsIgnoreCase(authentificationMode)) {
			String loginDomain =
				getTableParameter (tableName, "loginDomain");
			try {
				CredentialService service    = bc.getCredentialService();
				Credential        credential = service.getCredential (principal,
				                                                      loginDomain);
				if (credential == null) {
					throw XMLExceptionFactory.credentialNotFoundForPrincipalMapping(principal.getName(), loginDomain);
				}
				username = credential.getPublicCredential();
				password = credential.getPrivateCredential();
			}
			catch (CredentialServiceException e) {

				throw XMLExceptionFactory.reportedCredentialServiceError(e.getLocalizedMessage());
			}
		}
		else
		{
			username = getTableParameter (tableName, "username");
			password = getTableParameter (tableName, "password");

			java.lang.String isPasswordEncrypted = getTableParameter (tableName, "ISPASSWORDENCRYPTED");
			
			// Decryption runs only when the trimmed flag is exactly lowercase "true". Unlike the
			// other flags here, "TRUE" does not count.
			if(password!=null && isPasswordEncrypted!=null && "true".equals(isPasswordEncrypted.trim())) //$NON-NLS-1$
			{
				TraceLog.S("Password is encrypted"); //$NON-NLS-1$
				try{
					password = PrintableEncrypt.decrypt(password);
				}
				catch (IllegalArgumentException e) {
					// Keep the stored value if it cannot be decrypted
					TraceLog.S("Invalid encrypted password");//$NON-NLS-1$
				}
			}
		}
		// Credentials are built only when both parts are present. For example, a username with no
		// password gives null rather than partial credentials. ntlmDomain is passed through even
		// when it is null.
		if ((username != null) && (password != null)) {
			return XMLCredentialsFactory.createXMLCredentials(username,
			                                                  password,
			                                                  ntlmDomain); 
		}
		else {
			return null;
		}
	}
	
  // Get the size of a column
  public int getColumnSize (String tableName, String columnName) {
    // No null check is made on the column node before reading SIZE.
    InfoNode columnInfoNode = getColumnInfoNode(tableName, columnName);

    String sizeAsString = columnInfoNode.getAttributeValue("SIZE");

    // -1 is the sentinel that stays in place when either conversion exception is thrown and
    // swallowed below.
    int size = -1;

    try {
      size = ValueTransformer.getintFromString (sizeAsString);
    }

    catch (XMLException e) {}
    catch (ValueTransformerException e) {}

    return size;
  }
  
	// Is the column bound to a parameter
	public boolean isBound (String tableName, String columnName) {
		InfoNode columnInfoNode = getColumnInfoNode(tableName, columnName);

		if (columnInfoNode != null) {
			String boundAsString = columnInfoNode.getAttributeValue("BOUND");
			
			// The value is trimmed but compared case-sensitively, so " true " counts while "True"
			// does not.
			if ((boundAsString != null) && ("true".equals(boundAsString.trim()))) {
				return true;
			}
		}
		return false;
	}
	
	// Get the parameter order ID
	public String getParameterOrderID (String tableName, String columnName) {
		// Initialize the parameterOrderID
		String parameterOrderID = null;
		
		// Retrieve the InfoNode of the column
		InfoNode columnInfoNode  = getColumnInfoNode (tableName, columnName);
		
		// Retrieve the parameterOrderID
		if (columnInfoNode != null) {
			// An empty string is treated as absent, but the value is not trimmed, so "  " is
			// returned as an ID.
			parameterOrderID =
				columnInfoNode.getAttributeValue ("PARAMETERORDERID");
			
			// Check whether the ID exists or not
			if ((parameterOrderID != null) && (parameterOrderID.length () > 0)) {
				// Return the parameter order ID
				return parameterOrderID;
			}
		}
		
		// If we get here, we could not find the parameterOrderID
		return null;
	}
	
	// Is the column the file ID for a document
	public boolean isFileID (String tableName, String columnName) {
		InfoNode columnInfoNode = getColumnInfoNode(tableName, columnName);

		if (columnInfoNode != null) {
			String boundAsString = columnInfoNode.getAttributeValue("SYSTEM");
			
			// The SYSTEM attribute must equal "fileID" exactly after trimming.
			if ((boundAsString != null) && ("fileID".equals(boundAsString.trim()))) {
				return true;
			}
		}
		return false;
	}

	// Get the XMLType string
	public String getXMLType (String tableName, String columnName) {
		// Retrieve the InfoNode of the column
		InfoNode columnInfoNode = getColumnInfoNode (tableName, columnName);
		
		// Falls back to "string" when the column or its XMLTYPE is missing. An empty attribute
		// value is returned unchanged.
		if (columnInfoNode != null) {
			// Retrieve the XML type string
			String xmlTypeAsString =
									 columnInfoNode.getAttributeValue ("XMLTYPE");
			
			// Check that the string is consistent
			if (xmlTypeAsString != null) {
				return xmlTypeAsString;
			}
		}
		
		// If something went wrong, return "string" by default
		return "string";
	}
	
	public String getTableAttributeValue(String tableName,String attName)
	{
		return getTableParameter(tableName, attName);
	}
	
	// Returns the name of the column in the XML.
	// The name can be different depending on the XML type of the column.
	public String getXMLName (String tableName, String columnName) {
		// Retrieve the InfoNode of the column
		InfoNode columnInfoNode = getColumnInfoNode (tableName, columnName);
		
		// Both the missing-node branch and the missing-XMLNAME path return columnName unchanged.
		if (columnInfoNode != null) {
			// Retrieve the XML name string
			String xmlNameAsString = columnInfoNode.getAttributeValue ("XMLNAME");
			if (xmlNameAsString != null) {
				return xmlNameAsString;
			}
		}
		else {
      return columnName;
    }

		return columnName;
	}
	
	/**
	 * Collects every FOREIGNKEYDEFINITION under the table; the path begins with "TABLE" to match
	 * the table node itself at offset 0. It then returns FKTNAME from the first definition whose
	 * COLUMNMAPPING/FKCOLUMN has a name equal to foreignKeyName.
	 */
	public String getReferencedTableName (String tableName, String foreignKeyName) {

		InfoNode tableInfoNode = getTableInfoNode(tableName);
		if (tableInfoNode != null) {
			String[] fkPath = {"TABLE", "FOREIGNKEYDEFINITIONS", "FOREIGNKEYDEFINITION"};
			List<InfoNode> result = new LinkedList<InfoNode>();
			InfoNodeTools.getInfoNodeListByPath(tableInfoNode, fkPath, 0, result);
			
			// Find a FOREIGNKEYDEFINITION that contains foreignKeyName
			for (int i =  0; i < result.size(); i++) {
				String[] pathSProjCol = {"FOREIGNKEYDEFINITION", "COLUMNMAPPING", "FKCOLUMN"};
				InfoNode fkDef = result.get(i);
				// A new path array is built for each definition, rooted at the definition node
				// rather than the table.
				InfoNode n = InfoNodeTools.getInfoNodeByAttributeValue(fkDef, pathSProjCol, "name", foreignKeyName);
				if (n != null){
					return fkDef.getAttributeValue("FKTNAME");
				}
			}
		}
		
		return null;
	}
	
	public boolean isForeignKeyColumn (String tableName, String attName) {
		InfoNode columnInfoNode = getColumnInfoNode(tableName, attName);
		if (columnInfoNode != null) {
			String foreignKeyAsString = columnInfoNode.getAttributeValue("FOREIGNKEY");
			// A null attribute also gives false, because the comparison is made on the literal.
			if ("true".equalsIgnoreCase(foreignKeyAsString)) {
				return true;
			}
		}
		
		return false;
	}

    public boolean isPrimaryKeyColumn (String tableName, String attName) {
        InfoNode columnInfoNode = getColumnInfoNode(tableName, attName);
        if (columnInfoNode != null) {
            String foreignKeyAsString = columnInfoNode.getAttributeValue("PRIMARYKEY");
            if ("true".equalsIgnoreCase(foreignKeyAsString)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The path is resolved from the table node, and the descriptor wraps the SOAPHEADER node it
     * finds.
     */
    public SOAPHeaderDescriptor getSOAPHeader(String tableName) {
        InfoNode tIN = getTableInfoNode(tableName);

        InfoNode shIN = InfoNodeTools.getInfoNodeByPath(tIN, new String[] {"TABLE", "SERVICEPARAMETERS", "SOAPHEADER"});

        if (shIN != null) {
            return new SOAPHeaderDescriptor(shIN);
        } else {
            return null;
        }


    }

    //EVERY OPERATION WILL HAVE THE SAME VALUE FOR THIS PARAMETER
    public Boolean addNamespaceInParameter(){
    	// Reads from the root node held by the superclass rather than from a table node, so no
    	// table name is needed. The result has three states: TRUE for a trimmed, case-insensitive
    	// "true", FALSE for any other value that is present, and null when the attribute is
    	// absent.
    	String[] parametersPath = { "PARAMETERS"};
        InfoNode parametersInfoNode = InfoNodeTools.getInfoNodeByPath(in, parametersPath);

		String parNamespace = parametersInfoNode.getAttributeValue("addNamespaceInParameter");

		if(parNamespace!=null){
			if ("true".equalsIgnoreCase(parNamespace.trim())) { //$NON-NLS-1$
				return Boolean.TRUE;
			}
			else{
				return Boolean.FALSE;
			}
		}
		else{
			return null;
		}
    }
    
    /**
     * Has the same three states as addNamespaceInParameter, but without trimming, so " true" gives
     * FALSE. A missing column also gives null.
     */
    public Boolean isXMLQualified(String tableName, String columnName) {
        InfoNode columnInfoNode = getColumnInfoNode(tableName, columnName);
        if (columnInfoNode != null) {
            String xmlQualified = columnInfoNode.getAttributeValue("XMLQUALIFIED");
            if (xmlQualified != null) {
                if ("true".equalsIgnoreCase(xmlQualified)) { //$NON-NLS-1$
                    return Boolean.TRUE;
                }
                else {
                    return Boolean.FALSE;
                }
            }
            else {
                return null;
            }
        } 
        else {
            return null;
        }
    }

}
