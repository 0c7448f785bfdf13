/*
 * Builds a source definer from a saved XML definition. The stream is parsed into an InfoNode tree,
 * and the tree's implementation class name attribute selects a DataFederatorSourceDefinerImpl
 * subclass, which is loaded by reflection and created through its public no-argument constructor.
 * The new definer is opened first, on either a given connection or a connection factory, and only
 * then fills itself from the same parsed tree. The two public methods repeat the same steps and
 * differ only in what they hand to open.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.designer.old.xml.InfoNode;
import com.torvevia.datafederator.designer.old.xml.XMLParser;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.ParsingConfigurationException;
import com.torvevia.datafederator.sourcedefiner.SourceDefinerTypeException;
import com.torvevia.datafederator.sourcedefiner.SourceDefinitionLoaderService;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnection;
import com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.xml.sax.SAXException;

/**
 *  Impementation of the {@link SourceDefinitionLoaderService} service.
 * <p>
 * This service is responsible to create a source definer ( {@link DataFederatorSourceDefiner}) from a saved definition file.
 */
public class SourceDefinitionLoaderServiceImpl implements SourceDefinitionLoaderService
{


  /**
   *
   * {@inheritDoc}
   */
  public DataFederatorSourceDefiner createAndOpenDefinerFromDefinition(InputStream sourceDefinition, QueryServerConnection connection) throws DataFederatorSourceDefinerException
  {

    DataFederatorSourceDefinerImpl def = null;
    // The whole stream is parsed before any class lookup, so malformed content fails before
    // anything is loaded or instantiated.
    InfoNode info = parse(sourceDefinition);
    String implClassName = getType(info);
    // Only an absent attribute takes this branch; any other value goes on to Class.forName and
    // fails there as an unknown type if no such class exists.
    if(implClassName == null)
    {
      throw SourceDefinerTypeException.createNoTypeException();
    }

    Class<? extends DataFederatorSourceDefinerImpl> theClass = null;
    Constructor<? extends DataFederatorSourceDefinerImpl> constructor = null;
    try
    {
      // asSubclass throws ClassCastException when the named class exists but does not extend
      // DataFederatorSourceDefinerImpl; nothing here catches it, so it propagates unchecked.
      theClass= Class.forName(implClassName).asSubclass(DataFederatorSourceDefinerImpl.class);
    }
    catch (ClassNotFoundException e)
    {
      throw SourceDefinerTypeException.createUnknownTypeException(implClassName);
    }
    try
    {
      // getConstructor finds only a public no-argument constructor, so a subclass that lacks one
      // ends up as a RuntimeException wrapping NoSuchMethodException.
      constructor = theClass.getConstructor();
    }
    catch (SecurityException e)
    {
      throw new RuntimeException(e);
    }
    catch (NoSuchMethodException e)
    {
      throw new RuntimeException(e);
    }

    try
    {
      // An exception thrown inside the constructor arrives wrapped in InvocationTargetException
      // and is wrapped once more, so the real cause sits two levels down.
      def = constructor.newInstance() ;
    }
    catch (IllegalArgumentException e)
    {
      throw new RuntimeException(e);
    }
    catch (InstantiationException e)
    {
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
    catch (InvocationTargetException e)
    {
      throw new RuntimeException(e);
    }

    // The definer is opened before the definition is imported, so importInfoNode always runs on an
    // opened definer; both methods keep this order.
    def.open(connection);
    def.importInfoNode(info);
    return def;
  }

/* (non-Javadoc)
 * @see com.torvevia.datafederator.sourcedefiner.SourceDefinitionLoaderService#createAndOpenDefinerFromDefinition(java.io.InputStream, com.torvevia.datafederator.sourcedefiner.connection.QueryServerConnectionFactory)
 */
public DataFederatorSourceDefiner createAndOpenDefinerFromDefinition(InputStream sourceDefinition, QueryServerConnectionFactory factory) throws SourceDefinerTypeException
{
	// Same steps as the connection variant above; only the argument passed to open differs.
	DataFederatorSourceDefinerImpl def = null;
    InfoNode info = parse(sourceDefinition);
    String implClassName = getType(info);
    if(implClassName == null)
    {
      throw SourceDefinerTypeException.createNoTypeException();
    }

    Class<? extends DataFederatorSourceDefinerImpl> theClass = null;
    Constructor<? extends DataFederatorSourceDefinerImpl> constructor = null;
    try
    {
      theClass= Class.forName(implClassName).asSubclass(DataFederatorSourceDefinerImpl.class);
    }
    catch (ClassNotFoundException e)
    {
      throw SourceDefinerTypeException.createUnknownTypeException(implClassName);
    }
    try
    {
      constructor = theClass.getConstructor();
    }
    catch (SecurityException e)
    {
      throw new RuntimeException(e);
    }
    catch (NoSuchMethodException e)
    {
      throw new RuntimeException(e);
    }

    try
    {
      def = constructor.newInstance() ;
    }
    catch (IllegalArgumentException e)
    {
      throw new RuntimeException(e);
    }
    catch (InstantiationException e)
    {
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
    catch (InvocationTargetException e)
    {
      throw new RuntimeException(e);
    }

    // Opens through the factory instead of an existing connection, then imports the tree exactly
    // as the other method does.
    def.open(factory);
    def.importInfoNode(info);
    return def;
}

  /**
   * Parses the given source definition into an {@link InfoNode} tree.
   */
  private InfoNode parse(InputStream sourceDefinition)   throws ParsingConfigurationException
  {
    // Each call gets its own XMLParser; a parser that cannot be configured becomes unchecked,
    // while bad XML content becomes ParsingConfigurationException and an unreadable stream becomes
    // RuntimeException.
    XMLParser parser = null;
    try
    {
      parser = new XMLParser();
    }
    catch (ParsingConfigurationException e)
    {
      throw new RuntimeException(e);
    }
    try
    {
      return parser.parse(sourceDefinition);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
    catch (SAXException e)
    {
    	throw ParsingConfigurationException.createConfigurationException(e);
    }
  }

  /**
   * Returns the implementation class name stored in the definition.
   */
  private String getType(InfoNode info)
  {
    // Reads the implementationClassName attribute of the root node, returning null when it is
    // missing, which both callers treat as a definition with no type.
    String implClass = info.getAttributeValue(XMLConstants.ATTRIBUTE_IMPL_CLASS_NAME);
    return implClass;
  }
}
