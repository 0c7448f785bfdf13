package com.torvevia.datafederator.sourcedefiner.definers.sas.impl;

import com.torvevia.datafederator.designer.old.xml.SimpleDocumentFactory;
import com.torvevia.datafederator.sourcedefiner.DataFederatorSourceDefinerException;
import com.torvevia.datafederator.sourcedefiner.ParsingException;
import com.torvevia.datafederator.sourcedefiner.definers.sas.SASConfiguration;
import com.torvevia.datafederator.sourcedefiner.definers.sas.SASSourceDefiner;
import com.torvevia.datafederator.sourcedefiner.impl.RDBMSSourceDefinerImpl;
import com.torvevia.datafederator.sourcedefiner.impl.RDBMSTableImpl;
import com.torvevia.datafederator.sourcedefiner.impl.WDCreatorService;
import com.torvevia.datafederator.sourcedefiner.impl.WDCreatorServiceImpl;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Implementation of SASSourceDefiner interface.
 */
public class SASSourceDefinerImpl extends RDBMSSourceDefinerImpl implements SASSourceDefiner {

  /**
   * WD XSL transformation file
   */
  private static final String WD_XSL_PATH = //$NON-NLS-1$
    "com/torvevia/datafederator/sourcedefiner/definers/sas/wd.xsl"; //$NON-NLS-1$

  /**
   * WD DOCTYPE string
   */
  private static final String DOCTYPE_SYSTEM = "leselect:dtd/jdbc_wrapper.dtd"; //$NON-NLS-1$

  /**
   * Create a new instance of SAS source definer implementation.
   */
  public SASSourceDefinerImpl() {
    // Each definer owns its own new SASConfigurationImpl, and getConfiguration relies on that type
    // to make its cast succeed.
    super(new SASConfigurationImpl());
  }

  /**
   * Gets a ConfigurationImpl
   * @return ConfigurationImpl
   */
  @Override
  public SASConfiguration getConfiguration() {
    // The cast works because the constructor always passes a SASConfigurationImpl.
    return (SASConfiguration) super.getConfiguration();
  }

  /**
   * Create a new empty table.
   * @return The table
   */
  @Override
  protected RDBMSTableImpl createNewTable() {
    return new RDBMSTableImpl();
  }

  /**
   * Create the WD file (XML content).
   * @return XML of the WD
   * @throws DataFederatorSourceDefinerException Raised when the WD cannot be generated
   */
  @Override
  protected String createWDFile() throws DataFederatorSourceDefinerException {
    Document doc = null;
    try {
      // A parser configuration failure is rethrown as ParsingException so callers only have to
      // handle DataFederatorSourceDefinerException.
      doc = SimpleDocumentFactory.newDocument();
    } catch (ParserConfigurationException e) {
      throw ParsingException.createParsingException(e);
    }
    // The SOURCE element is created but not appended here; exportToDom must attach it to the
    // document before the XSL transform reads it.
    exportToDom(doc, doc.createElement("SOURCE"));
    WDCreatorService wdCreator = WDCreatorServiceImpl.getInstance();
    // The WD output comes from applying wd.xsl to the document and adding the jdbc_wrapper
    // DOCTYPE.
    return wdCreator.createWD(doc, WD_XSL_PATH, DOCTYPE_SYSTEM);
  }
}
