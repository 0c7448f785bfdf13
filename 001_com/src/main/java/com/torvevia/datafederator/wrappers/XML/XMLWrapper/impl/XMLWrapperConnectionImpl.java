/*
 * Exposes an XMLWrapper through the WrapperConnection interface. Statements wrap the same wrapper.
 * Metadata is rebuilt from the wrapper's InfoNode on each call, or empty if metadata is not
 * configured. Prepared statements are not offered: prepareStatement returns null and the support
 * flag is false. The getXSD text command returns the configured schema, or an error element when
 * none is available.
 */
package com.torvevia.datafederator.wrappers.XML.XMLWrapper.impl;

import com.torvevia.datafederator.spi.wrapper.TranslationContext;
import com.torvevia.datafederator.spi.wrapper.WrapperConnection;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperExpressionTranslator;
import com.torvevia.datafederator.spi.wrapper.WrapperMetaData;
import com.torvevia.datafederator.spi.wrapper.WrapperPreparedStatement;
import com.torvevia.datafederator.spi.wrapper.WrapperQuery;
import com.torvevia.datafederator.spi.wrapper.WrapperQueryContext;
import com.torvevia.datafederator.spi.wrapper.WrapperStatement;
import com.torvevia.datafederator.wrappers.XML.Commons.WrapperInterface.XMLWrapperExpressionTranslator;
import com.torvevia.datafederator.wrappers.XML.XMLWrapper.XMLWrapper;
import com.torvevia.datafederator.wrappers.XML.metadata.EmptyWrapperMetaData;
import com.torvevia.datafederator.wrappers.XML.metadata.XMLWrapperMetaDataImpl;

public class XMLWrapperConnectionImpl implements WrapperConnection{

    private XMLWrapper wrapper;

    public XMLWrapperConnectionImpl(XMLWrapper wrapper){
    this.wrapper =  wrapper; 
    }

	public WrapperStatement createStatement() throws WrapperException {
		return new XMLWrapperStatementImpl(wrapper);
	}

	public WrapperPreparedStatement prepareStatement(WrapperQuery query, WrapperQueryContext context)throws WrapperException {
		return null;
	}

	public boolean supportsPreparedStatements() throws WrapperException {
		return false;
	}
	
	/**
	 * Without metadata configuration the empty metadata is returned, so callers never get a null.
	 */
	public WrapperMetaData getMetaData() throws WrapperException {
		//Metadata may not been configured. Return empty wrapper MetaData if so.
		if (!this.wrapper.isMetadataconfigured())
		{
			return new EmptyWrapperMetaData();
		}
		
		return new XMLWrapperMetaDataImpl(this.wrapper.getInfoNode());
	}
	
	public WrapperExpressionTranslator getExpressionTranslator(
			TranslationContext context) throws WrapperException {
		return new XMLWrapperExpressionTranslator(context);
	}

	
	/**
	 * The command is split on single whitespace characters, and the first token is matched against
	 * getXSD ignoring case. Example: "GETXSD x" returns the schema, while " getXSD", with a
	 * leading space, has an empty first token and returns null. The result is a one-element array
	 * holding the schema or an error element, and unknown commands return null.
	 */
	public String[] executeCommand(String command)throws WrapperException
    {
		String[] tokens = command.split("\\s");
		if (tokens.length > 0)
		{
			String commandName = tokens[0];
			if (XMLWrapperCommandTable.GETXSD.equalsIgnoreCase(commandName))
			{
				if (this.wrapper.isSchemaConfigured())
				{
					if (this.wrapper.getSchemaAsString() != null)
					{	
						return new String[]{this.wrapper.getSchemaAsString()};
					}
					else
						return new String[]{"<error>" + XMLWrapperCommandErrorTable.NULLSCHEMA + "</error>"};
				}
				else
				{
					// Here we need to return an error
					return new String[]{"<error>" + XMLWrapperCommandErrorTable.INVALIDCONFIG + "</error>"};
				}
			}
		}
		return null;
    }
	
	/**
	 * Holds no resources, so closing does nothing.
	 */
	public void close() throws WrapperException
    {
    }
    
}
