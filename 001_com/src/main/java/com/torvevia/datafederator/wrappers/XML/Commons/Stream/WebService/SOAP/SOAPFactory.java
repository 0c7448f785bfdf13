package com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.SOAP;

import com.torvevia.datafederator.wrappers.XML.Commons.Connection.WSConnectionInfoNode;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSNamespace;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @brief Class based on SOAPRequest in order to create a String representation of a SOAP Request	
 * using a given WSA Connection information node
 */
public class SOAPFactory  {
	// SOAP request types
	/** RPC Encoded type of SOAP request */
	private static final int RPC_ENCODED = 1;
	
	/** RPC Literal type of SOAP request */
	private static final int RPC_LITERAL = 2;

	/** Document Literal type of SOAP request */
	private static final int DOCUMENT_LITERAL = 3;
	
	/** Document Literal Wrapped type of SOAP request */
	private static final int DOCUMENT_LITERAL_WRAPPED = 4;

	/**
	 * @brief Create a String representation of a SOAP request using the provided WA connection info node.
	 * @param cin the WAService connection info node.
	 * @return the String representation of a SOAP request.
	 */
	public static final String generateSOAPRequest(WSConnectionInfoNode cin) throws XMLException {
		// The connection's SOAP header, when present, is attached before any parameter is added to
		// the body.
		SOAPRequest sr=new SOAPRequest();

  		if(cin.getSOAPHeader()!=null){
  			sr.setHeader(cin.getSOAPHeader());
  		}
		
		// Sort the parameters before handling them
		// The parameters are filtered and ordered by position.
		List<WSParameter> params=null;
		// params stays null when the connection has no parameters. In document style this selects
		// the branch where only an operation element is written.
		if (cin.getParameters()!=null){
			// Parameters are de-duplicated by trimmed path plus namespace URI. The first parameter
			// seen for a pair is kept and later ones are dropped. A null path is a key of its own,
			// separate from "".
			Map <String,List<WSNamespace>> alreadyTreatedParameters = new HashMap <String,List<WSNamespace>>();
			params=new LinkedList<WSParameter>();
			
			Iterator<WSParameter> ps=cin.getParameters().values().iterator();
			while(ps.hasNext()){
				WSParameter p=ps.next();
				String path = p.getPath();
				if (path != null )
				{  // key used is the full path of the parameter (which could be "" if parameter is at root level)
					path = path.trim();
				}	
				List <WSNamespace> tempNamespaceList = alreadyTreatedParameters.get(path);
				if (tempNamespaceList != null)
				{ // we already have parameter with the same path, check namespace
					boolean found = false;
					for (int i=0; i < tempNamespaceList.size(); i++)
					{
						// A null entry stands for "no namespace", so two namespace-less parameters
						// on the same path count as duplicates.
						if (tempNamespaceList.get(i) == null)
						{ // parameter has no namespace
							if (p.getNamespace() == null)
							{
								found=true;
								
							}
						}
						else
						{ // parameter has a namespace 
							// Only URIs are compared: the same URI under a different prefix is
							// still a duplicate.
							if (p.getNamespace() != null && tempNamespaceList.get(i).getURI().equals(p.getNamespace().getURI()))
							{
								found=true;
							}
						}
					}	
					if (found)
					{  // Parameter already present in the list with same Path (and namespace) : skipped
					               // Note : The parameter name is not used as the key in the Hashmap
					               // as some parameters of the SOAP request may have identical names, 
					               // but be at different levels in the xml document
					}	
					else
					{  // new Namespace -> add it to list
						tempNamespaceList.add(p.getNamespace());
						params.add(p);
					}	
				}	
				else
				{ // 1st parameter found with this path
					tempNamespaceList = new LinkedList <WSNamespace>(); 
					tempNamespaceList.add(p.getNamespace());
					alreadyTreatedParameters.put(path,tempNamespaceList);
					params.add(p);
				}	
			}
			// Sorting happens after de-duplication and relies on the natural ordering of
			// WSParameter.
			Collections.sort(params);
		}
		
		// Both document literal variants fall into the default branch and are built the same way.
		switch(getSOAPRequestType(cin.getBindingUse(),cin.getBindingStyle(), cin.getIsWrapped())){
			case RPC_ENCODED:
				sr.setOperation(cin.getOperationName(),cin.getNamespace());
				
				if (params!=null){
					for(WSParameter param:params){
						String pName=(param.getXMLName()!=null)?param.getXMLName():param.getName();
						// If the parameter is contained in a table, and the table name appears in 
						// the qualified name (param.getName()) of the parameter, the table name is removed.
						String unqualifiedName = (param.getName().indexOf(param.getTableName()) > -1)?
								param.getName().substring(param.getTableName().length()+1):param.getName();
						sr.addParameter(pName, param.getNamespace(), cin.getNamespace(), param.getPath(), param.getValue(), param.getXMLType(), addNamespaceInParameters(
								cin.addNamespaceInParameter(), cin.isXMLQualified(param.getTableName(),unqualifiedName)));
					}
				}
				break;	
			case RPC_LITERAL:
				sr.setOperation(cin.getOperationName(),cin.getNamespace());

				if (params!=null){
					for(WSParameter param:params){
						String pName=(param.getXMLName()!=null)?param.getXMLName():param.getName();
						
						// If the parameter is contained in a table, and the table name appears in 
						// the qualified name (param.getName()) of the parameter, the table name is removed.
						String unqualifiedName = (param.getName().indexOf(param.getTableName()) > -1)?
								param.getName().substring(param.getTableName().length()+1):param.getName();
						
						// In RPC Literal style no xsi:type is set on the parameters
						sr.addParameter(pName, param.getNamespace(), cin.getNamespace(), param.getPath(), param.getValue(), null,addNamespaceInParameters(
								cin.addNamespaceInParameter(), cin.isXMLQualified(param.getTableName(),unqualifiedName)));
					}
				}
				break;
			default:
				if (params!=null){
					for(WSParameter param:params){
						String pName=(param.getXMLName()!=null)?param.getXMLName():param.getName();
						
						// If the parameter is contained in a table, and the table name appears in 
						// the qualified name (param.getName()) of the parameter, the table name is removed.
						String unqualifiedName = (param.getName().indexOf(param.getTableName()) > -1)?
								param.getName().substring(param.getTableName().length()+1):param.getName();
						
						// In Document Literal no operation element is created. Instead, the 
						// top-level elements of the body are qualified afterwards
						sr.addParameter(pName, param.getNamespace(), cin.getNamespace(), param.getPath(), param.getValue(), null,addNamespaceInParameters(
								cin.addNamespaceInParameter(), cin.isXMLQualified(param.getTableName(),unqualifiedName)));
					}
					// No operation element was created here, so parameters went straight into the
					// body. This qualifies the body's unprefixed top-level elements afterwards.
					sr.setOperationNamespace(cin.getNamespace());
				}
				else{
					// Handle the case where no parameters were specified, and the input should be provided as XML
					if (cin.getSOAPXMLOperationName() != null){
						sr.setOperation(cin.getSOAPXMLOperationName(),cin.getNamespace());
					}
					else {
						// Use simple form of operation name
						sr.setOperation(cin.getOperationName(),cin.getNamespace());
					}
				}
		}
		
		return sr.serializeToString();
	}
	
	/**
	 * @brief Gets the value of the parameter which determines whether namespaces should be added in parameters
	 * @param globalValue the parameter specified at the source level
	 * @param localValue the parameter specified at the table level.
	 * @return the value of this parameter. A default value of <b>false</b> will be returned if no values 
	 * are provided. 
	 */
	private static boolean addNamespaceInParameters(Boolean globalValue, Boolean localValue)
	{ if(globalValue != null){
		// A source-level value overrides the table-level one. The table value is used only when
		// the source value is null, and false is used when both are null.
		return globalValue.booleanValue();
	}
	else{
		if(localValue != null){
			return localValue.booleanValue();
		}
		else return false;
	}	
		
	}
	/**
	 * @brief Gets the type of SOAP request to create, given the bindings use and style given.
	 * @return a symbolic constant representing the type of SOAP request to create.
	 */
	private static int getSOAPRequestType(String bindingUse,String bindingStyle, String isWrapped){
		// Matching ignores case. A null or unknown style is handled as document style.
		if("rpc".equalsIgnoreCase(bindingStyle)){
			if("encoded".equalsIgnoreCase(bindingUse)){
				return RPC_ENCODED;
			}
			else{
				return RPC_LITERAL;
			}
		}
		else{
			// Document style with "encoded" use is built as RPC encoded. Any use other than
			// "encoded", including null, counts as literal.
			if("encoded".equalsIgnoreCase(bindingUse)){
				return RPC_ENCODED;
			}
			else{
				if ("true".equalsIgnoreCase(isWrapped))
				{ // Document style with wrapped parameters
					return DOCUMENT_LITERAL_WRAPPED;
				}	
				else
				{
					return DOCUMENT_LITERAL;
				}	
			}
		}
		
	}
}
