package com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.SOAP;

import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;
import com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl.SOAPHeaderDescriptor;
import com.torvevia.datafederator.wrappers.XML.Commons.Stream.WebService.WSNamespace;
import com.sap.tracelog.TraceLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * Builds a DOM envelope holding a Header and a Body, with the Header always present even when left
 * empty.
 */
public class SOAPRequest {
	
	/** Default file charset name */
	private static final String     DEFAULT_FILE_CHARSET_NAME = "UTF-8";

	/** URI of the SOAP namespace */	
	private static final String     SOAP_ENVELOPE_NAMESPACE_URI =  SOAPConstants.SOAP_NAMESPACE_URI;

	/** URI of the XMLNS namespace */	
	private static final String     XMLNS_URI = "http://www.w3.org/2000/xmlns/";
	
	/** URI of the XML Schema namespace */	
	private static final String     XSDNS_URI = "http://www.w3.org/2001/XMLSchema";

	/** URI of the XML Schema instance namespace */	
	private static final String    XSINS_URI = "http://www.w3.org/2001/XMLSchema-instance";
	
	/** Qualified name of the SOAP envelope element */	
	private static final String SOAP_ENVELOPE_QUALIFIED_NAME = "soapenv:Envelope";

	/** Qualified name of the SOAP header element */	
	private static final String SOAP_HEADER_QUALIFIED_NAME = "soapenv:Header";

	/** Qualified name of the SOAP body element */	
	private static final String SOAP_BODY_QUALIFIED_NAME = "soapenv:Body";
	
	/** Qualified name of the encoding style of a SOAP request */	
	private static final String SOAP_ENCODING_STYE_ATT_NAME = "soapenv:encodingStyle";

	/** URI of the SOAP encoding style */	
	private static final String SOAP_ENCODING_STYLE_URI = "http://schemas.xmlsoap.org/soap/encoding/";
	
	/**
	 * SOAPRequest -> XML Document
	 */
	private Document              	soapRequest    = null;

	/**
	 * SOAPRequest -> XML Document -> SOAPENV:Body
	 */
	private Element               	soapBody       = null;
	
	/**
	 * SOAPRequest -> XML Document -> SOAPENV:Operation
	 */
	private Element	             	soapOperation  = null;
	
	/**
	 * SOAPRequest -> XML Document -> SOAPENV:Header
	 */
	private Element 				soapHeader;
	
	/**
	 * SOAPRequest -> XML Document -> SOAPENV:Envelope
	 */
	private Element               	soapEnvelope; 
	
	/**
	 * <p /><b>Functionality</b><br />
	 * @brief Creates a new SOAP request. 
	 * <p />
	 * <p /><b>Return</b><br />
	 * None.
	 * <p />
	 * <p /><b>Notes</b><br />
	 * None.
	 * <p />
	 */
	public SOAPRequest() {
		// If no builder can be created, the failure is only logged and every element field stays
		// null.
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			soapRequest = docBuilder.newDocument();
			
			// creates SOAP -QUALIFIED NAME > ENVELOPE element NS
			soapEnvelope = soapRequest.createElementNS(SOAP_ENVELOPE_NAMESPACE_URI, SOAP_ENVELOPE_QUALIFIED_NAME);

			// Creates the encoding style -  SOAP ENCODING STYLE  SOAPENV:ENCODINGSTYLE - attribute NS
			Attr soapEncodingAtt = soapRequest.createAttributeNS(SOAP_ENVELOPE_NAMESPACE_URI, SOAP_ENCODING_STYE_ATT_NAME);
			// The encoding style attribute is set on the envelope for every request, literal ones
			// included.
			soapEncodingAtt.setTextContent(SOAP_ENCODING_STYLE_URI);
			
			// adds SOAP -ENCODING STYLE-> attribute to SOAP -ENVELOPE-
			soapEnvelope.setAttributeNode(soapEncodingAtt);

			//XSDNT
			Attr xsdAtt = soapRequest.createAttributeNS(XMLNS_URI, "xmlns:xsd");
			xsdAtt.setTextContent(XSDNS_URI);
			soapEnvelope.setAttributeNode(xsdAtt);

			//XSINT
			Attr xsiAtt = soapRequest.createAttributeNS(XMLNS_URI, "xmlns:xsi");
			xsiAtt.setTextContent(XSINS_URI);
			soapEnvelope.setAttributeNode(xsiAtt);
			
			// adds SOAP -ENVELOPE- to XML document
			soapRequest.appendChild(soapEnvelope);
			
			// creates SOAP -QUALIFIED NAME > HEADER- element
			soapHeader = soapRequest.createElementNS(SOAP_ENVELOPE_NAMESPACE_URI, SOAP_HEADER_QUALIFIED_NAME);
			
			// adds SOAP -HEADER- to SOAP -ENVELOPE-
			soapEnvelope.appendChild(soapHeader);
			
			// creates SOAP -QUALIFIED NAME > BODY- element
			soapBody = soapRequest.createElementNS(SOAP_ENVELOPE_NAMESPACE_URI, SOAP_BODY_QUALIFIED_NAME);

			// adds SOAP -BODY- to SOAP -ENVELOPE-
			soapEnvelope.appendChild(soapBody);

			// By default the operation is set to be SOAP BODY. In case the WSDL file describes operations
			// this value will be changed and new child nodes will be appended to the BODY node
			soapOperation = soapBody;
		} catch (ParserConfigurationException e) {
			TraceLog.Warning(e.getLocalizedMessage());
		}
	}
	
	/**
	 * <p /><b>Functionality</b><br />
	 * @brief Sets the header of the SOAP request.
	 * <p />
	 * @param headerDesc - the header descriptor containing relevant header information.
	 * <p />
	 * <p /><b>Exceptions</b><br />
	 * XMLException if the serialized header content cannot be parsed.
	 * <p />
	 * <p /><b>Notes</b><br />
	 * None.
	 * <p />
	 */
	public void setHeader(SOAPHeaderDescriptor headerDesc)  throws XMLException {

		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		 try {

			// Sets the mustUnderstand header attribute. 
			if (headerDesc.getMustUnderstand() != null)
			{	
				// mustUnderstand and actor are created without a namespace, so they appear
				// unqualified on the Header element. The role value is written under the name
				// "actor".
				Attr mustUnderstandAtt = soapRequest.createAttribute("mustUnderstand");
				mustUnderstandAtt.setTextContent(headerDesc.getMustUnderstand());
				soapHeader.setAttributeNode(mustUnderstandAtt);
			}
			// Sets the role header attribute. 
			if (headerDesc.getRole() != null)
			{	
				Attr roleAtt = soapRequest.createAttribute("actor");
				roleAtt.setTextContent( headerDesc.getRole());
				soapHeader.setAttributeNode(roleAtt);
			}
			// Appends the serialized header content. 
			if (headerDesc.getXMLSerialization() != null)
			{
				// no DOCTYPE, so no external entities are resolved
				dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
				// The serialization is read as UTF-8 bytes and must have a single root element.
				// Only that root is copied, deeply, because nodes of another Document cannot be
				// appended directly.
				Document doc = docBuilder.parse(new ByteArrayInputStream (headerDesc.getXMLSerialization().getBytes(DEFAULT_FILE_CHARSET_NAME) ));
				Element header = doc.getDocumentElement();
				soapHeader.appendChild(soapRequest.importNode(header, true));
			}
			
		} catch (ParserConfigurationException e) {
			TraceLog.Warning(e.getLocalizedMessage());
		} catch (SAXException e) {
			// Only parse errors become an XMLException. Configuration and I/O failures are logged,
			// and the header content is then left out.
			throw XMLExceptionFactory.invalidSOAPHeaderInWD(e.getLocalizedMessage());
		} catch (IOException e) {
			TraceLog.Warning(e.getLocalizedMessage());
		}
		 
	}

	/**
	 * <p /><b>Functionality</b><br />
	 * @brief Sets the operation of the SOAP request.
	 * <p />
	 * @param operationName - the operation name
	 * @param operationNamespace - the operation namespace
	 * <p />
	 * <p /><b>Return</b><br />
	 * None.
	 * <p />
	 * <p /><b>Exceptions</b><br />
	 * None.
	 * <p />
	 * <p /><b>Notes</b><br />
	 * None.
	 * <p />
	 */
	public void setOperation(String operationName , WSNamespace operationNamespace) {
		// if operationNamespace URI has a value then create an operation element that will be qualified
		if (operationNamespace != null  && operationNamespace.getURI() != null) 
		{
			// The namespace is declared on the envelope. A later call with the same prefix
			// replaces that declaration, and each call appends another operation element, with
			// soapOperation tracking the latest one.
			Attr opNamespaceAtt = soapRequest.createAttributeNS(XMLNS_URI, "xmlns:" + operationNamespace.getPrefix());
			opNamespaceAtt.setTextContent(operationNamespace.getURI());
			soapRequest.getDocumentElement().setAttributeNode(opNamespaceAtt);

			// Creates the operation element of the  SOAP request and adds it to the body.
			soapOperation = soapRequest.createElementNS(operationNamespace.getURI(), operationNamespace.getPrefix() +":" +operationName);
		}
		else {
			// No Namespace is specified for the operation, the operation will not be qualified
			soapOperation = soapRequest.createElement(operationName);
		}
		// Adds the operation element as a child node of the SOAP Body
		soapBody.appendChild(soapOperation);
	}
	
	/**
	 * @brief Qualifies with the specified namespace each unprefixed element directly under the SOAP body. 
	 * Each such element is replaced by a qualified copy holding the same children and attributes;
	 * the copies are appended at the end of the body.
	 * @param operationNamespace the operation namespace.
	 */
	public void setOperationNamespace(WSNamespace operationNamespace){
		NodeList operationNodeList = soapBody.getChildNodes();
		List<Node> toRemove = new LinkedList<Node>();
		List<Node> toAdd = new LinkedList<Node>();
		// iterates through all nodes in the body
		for(int i=0; i<operationNodeList.getLength(); i++)
		{  // retrieves each node
			Node opNode = operationNodeList.item(i);
			// Only unprefixed elements are replaced, and prefixed siblings stay where they are.
			// Replacements are collected first and applied after the loop, because the NodeList is
			// live and changing it here would shift the indices.
			if(Node.ELEMENT_NODE == opNode.getNodeType() && opNode.getPrefix()==null) {
				// Example: "getQuote" with prefix "ns1" becomes "ns1:getQuote".
				Element newOperationNode = soapRequest.createElementNS(operationNamespace.getURI(), operationNamespace.getPrefix() +":" + ((Element)opNode).getTagName());
				NodeList children = opNode.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					newOperationNode.appendChild(children.item(j).cloneNode(true));
				}

				NamedNodeMap attributes = opNode.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++) {
					newOperationNode.setAttributeNode((Attr) attributes.item(j).cloneNode(true));
				}
				toRemove.add(opNode);
				toAdd.add(newOperationNode);
			}
			
		}
		for(Node node:toRemove){
			soapBody.removeChild(node);
		}
		for(Node node:toAdd){
			// Copies are appended after all remaining children, so replaced elements keep their
			// order among themselves but move after any prefixed siblings.
			soapBody.appendChild(node);
		}
	}
	

	/**
	 * <p /><b>Functionality</b><br />
	 * @brief Add a parameter to the SOAP request, on the operation node.
	 * <p />
	 * @param parameterName - the parameter name
	 * @param parameterNamespace - the parameter namespace
	 * @param operationNamespace - the operation namespace, used when the parameter has none
	 * @param path - the path of the parameter, or null if it is not nested
	 * @param value - the parameter value
	 * @param xmlType - the XML schema type of the parameter, or null
	 * @param usePrefix - whether the created nodes are qualified
	 * <p />
	 * <p /><b>Return</b><br />
	 * None.
	 * <p />
	 * <p /><b>Exceptions</b><br />
	 * None.
	 * <p />
	 * <p /><b>Notes</b><br />
	 * None.
	 * <p />
	 */
	public void addParameter(String parameterName, WSNamespace parameterNamespace,WSNamespace operationNamespace,String path,String value, String xmlType, boolean usePrefix)
	{
		String pnsURI = null;
		// "ns" is the prefix used when neither namespace supplies one. operationNamespace must not
		// be null when parameterNamespace is.
		String nspref = "ns";
		if (parameterNamespace != null)
		{
			pnsURI =  parameterNamespace.getURI();
			nspref = parameterNamespace.getPrefix();
		}
		else
		{
			if (operationNamespace.getURI() != null)
			{
				pnsURI =  operationNamespace.getURI();
			}	
			if (operationNamespace.getPrefix() != null )	
				nspref = operationNamespace.getPrefix();			
		}	
		if (path !=null)
		{  // parameter is at nested level -> decode the parameter path
			String [] pv = path.split("/");
			Element currentElement = soapOperation;
			// The first and last segments are skipped. Example: "/a/b/p" splits into ["", "a",
			// "b", "p"], so only "a" and "b" are walked or created. "" gives [""], and no level is
			// walked.
			for (int i = 1; i < pv.length-1; i++)
			{
				/** Gets the potential node in the current element of the following level */
				NodeList childNodes = currentElement.getChildNodes();
				boolean found = false;
				for(int j=0; j<childNodes.getLength(); j++)
				{	
					String childName;
					// Elements made with createElement have no local name, so their node name is
					// used. For the rest the prefix is ignored.
					if (childNodes.item(j).getLocalName() != null)
						childName = childNodes.item(j).getLocalName();
					else
						childName = childNodes.item(j).getNodeName();
					if (childName.equals( pv[i]))
					{ // found node at current path level
						// The matched child is assumed to be an element.
						currentElement = (Element)childNodes.item(j);
						found = true;
						break;
					}	
				}
				if (!found)
				{ // could not find a node at that path level, so, create it
					Element element = null;
					if(usePrefix && pnsURI!= null){
						element =soapRequest.createElementNS(pnsURI, nspref+":"+pv[i]);
					}
					else{
						element = soapRequest.createElement(pv[i]);
					}
					// appends the new element to its parent
					currentElement.appendChild(element);
					// sets the current level to the newly created element
					// in case there are sub-nodes with the same name, this 
					// ensures that the parent of all subnodes is set to the newly created node			
					currentElement = element;
				}	
			}	

			// Check if the parameter is an attribute
			boolean isAtt = false;
			
			// A last segment containing "@" marks an attribute. The attribute is still named
			// parameterName, not after the segment.
			if ((pv.length > 0) && (pv[pv.length-1] != null) && (pv[pv.length-1].trim().length() > 0) && (pv[pv.length-1].contains("@")))
			{ // current parameter is an attribute
				isAtt = true;
			}
			if (!isAtt)			
			{ // parameter is not an Attribute
				Node parameterNode = null;
				// Check if a parameter with the same name exists as a subnode of the current node. If exists, it will be reused.
				NodeList childNodes = currentElement.getChildNodes();
				for(int i=0; i<childNodes.getLength(); i++)
				{  
					// The name match here includes any prefix, so with usePrefix "x" does not
					// match an existing "ns:x" and a new node is created.
					if(parameterName.equals( childNodes.item(i).getNodeName()))
					{
						parameterNode = childNodes.item(i);
						break;
					}	
				}
				if(parameterNode==null){
					if(usePrefix && pnsURI!= null){
						parameterNode = soapRequest.createElementNS(pnsURI, nspref+":"+parameterName);
					}
					else{
						parameterNode = soapRequest.createElement(parameterName);
					}
					// Here xsi:type is added only for a non-empty type, whereas the non-nested
					// branch adds it for any non-null type.
					if(xmlType!=null && xmlType.length()>0){
						Attr parameTypeAtt = soapRequest.createAttribute("xsi:type");
						parameTypeAtt.setTextContent("xsd:"+xmlType);
						((Element)parameterNode).setAttributeNode(parameTypeAtt);
					}
				}
				// A reused node gets another text node, so values are concatenated. Appending it
				// again moves it to the end of its parent.
				Node parameterValue = soapRequest.createTextNode(value);
				parameterNode.appendChild(parameterValue);
				currentElement.appendChild(parameterNode);
			}
			else
			{  // parameter is an Attribute
				Attr parameterAttribute;
				if(usePrefix && pnsURI!= null){
					parameterAttribute = soapRequest.createAttributeNS(pnsURI, nspref+":"+parameterName);
				}
				else{
					parameterAttribute = soapRequest.createAttribute(parameterName);
				}
				parameterAttribute.setTextContent(value);
				currentElement.setAttributeNode(parameterAttribute);
			}	
		}
		else
		{   // parameter is not nested (i.e. path is null)
			// creates the parameter element of the xml SOAP request qualified with the operation name space
			Element pElement = null;
			if(usePrefix && pnsURI!= null){
				pElement = soapRequest.createElementNS(pnsURI, nspref+":"+parameterName);
				// appendChild moves an already attached node, so the element appears only once
				// under the operation after the append below.
				soapOperation.appendChild(pElement);
			}
			else{
				pElement = soapRequest.createElement(parameterName);
			}
			Node parameterValue = soapRequest.createTextNode(value);
			pElement.appendChild(parameterValue);
			if (xmlType != null){
				Attr parameTypeAtt = soapRequest.createAttribute("xsi:type");
				parameTypeAtt.setTextContent("xsd:"+xmlType);
				pElement.setAttributeNode(parameTypeAtt);
			}
			soapOperation.appendChild(pElement);
		}
	}
	
	/**
	 * <p /><b>Functionality</b><br />
	 * @brief Serializes the xml SOAP request into a String.
	 * <p />
	 * <p /><b>Return</b><br />
	 * The String representation of the xml SOAP request.
	 * <p />
	 * <p /><b>Exceptions</b><br />
	 * None.
	 * <p />
	 * <p /><b>Notes</b><br />
	 * None.
	 * <p />
	 */
	public String serializeToString() {
	    String encoding  = DEFAULT_FILE_CHARSET_NAME;
	    DOMImplementationLS domImplementation = (DOMImplementationLS)soapRequest.getImplementation();
	    LSSerializer lsSerializer = domImplementation.createLSSerializer();
	    // The declaration states UTF-8, matching both the output bytes and the decoding below.
	    lsSerializer.getDomConfig().setParameter("xml-declaration", true);
	    LSOutput lsoutput = domImplementation.createLSOutput();
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    lsoutput.setEncoding(encoding);
	    lsoutput.setByteStream(outputStream);
	    lsSerializer.write(soapRequest, lsoutput);

	  
	    try {
	        return outputStream.toString(encoding);
	    } catch (UnsupportedEncodingException e) {
	        // Java always supports UTF-8, so this branch is not reached in practice.
	        return null;
	    }
	}
}
