package com.torvevia.datafederator.sourcedefiner.impl;

import com.torvevia.datafederator.sourcedefiner.ParsingException;

import org.w3c.dom.Document;

/**
 * Interface for the services that creates wd files for all
 * the used source definers.
 */
public interface WDCreatorService
{

  /**
   * Creates a wd file from the given dom document and xsl file.
   * @param doc a dom descriptor of the annotated schema of the source
   * @param xslFileName the file path of the xsl file to use for the transformation
   * @param docTypeSystem the location of the wd dtd file
   * @return the result of the transformation
   * @throws ParsingException if a parsing configuration exception occurs
   */
  public String createWD(Document doc, String xslFileName, String docTypeSystem ) throws ParsingException;

  /**
   * Creates a wd file from the given dom document and xsl file.
   * @param doc a dom descriptor of the annotated schema of the source
   * @param xslFileName the file path of the xsl file to use for the transformation
   * @return the result of the transformation
   * @throws ParsingException if a parsing configuration exception occurs
   */
  public String createWD(Document doc, String xslFileName) throws ParsingException;

}
