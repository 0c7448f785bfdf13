/*
 * Turns a DOM document into text by applying an XSL stylesheet loaded from the classpath through
 * XMLSerializer. One lazily created instance serves all callers through getInstance. The
 * two-argument createWD delegates with a null doctype system, and transformer failures surface as
 * ParsingException.
 */
package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.designer.old.xml.XMLSerializer;
import com.torvevia.datafederator.sourcedefiner.ParsingException;

import java.io.InputStream;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Implementation of the {@link WDCreatorService} interface.
 *
 */
public class WDCreatorServiceImpl implements WDCreatorService
{

  /**
   * Singleton unique instance.
   */
  private static WDCreatorServiceImpl instance = null;

  /**
   *Constructor for the  WDCreatorService
   *
   */
  private WDCreatorServiceImpl()
  {
    // nothing
  }

  /**
   *
   * @return a single instance of the WDCreatorService
   */
  static public WDCreatorService getInstance()
  {
    // The instance is created on the first call and the same object is returned afterwards.
    if ( null == instance )
    {
      instance=new WDCreatorServiceImpl();
    }

    return instance;
  }

  /**
   *
   * {@inheritDoc}
   */
  public String createWD(Document doc, String xslFilePath, String docTypeSystem)
      throws ParsingException
  {
    // Load the xsl file through the thread's context class loader.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    // getResourceAsStream returns null when no resource matches the path, and that null is passed
    // straight to transform.
    InputStream xslStream = classLoader.getResourceAsStream(xslFilePath);
    XMLSerializer xmls = new XMLSerializer(doc, true);
    String returnValue;
    try
    {
      returnValue = xmls.transform(xslStream, docTypeSystem);
    }
    catch (TransformerConfigurationException e)
    {
      throw ParsingException.createParsingException(e);
    }
    catch (TransformerException e)
    {
      throw ParsingException.createParsingException(e);
    }
    return returnValue;
  }

  /**
   *
   * {@inheritDoc}
   */
  public String createWD(Document doc, String xslFilePath) throws ParsingException
  {
    // Passing null leaves the doctype system unset for the transformation.
    return createWD(doc, xslFilePath, null);
  }

}
