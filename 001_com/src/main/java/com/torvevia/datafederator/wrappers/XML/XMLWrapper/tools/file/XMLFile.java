package com.torvevia.datafederator.wrappers.XML.XMLWrapper.tools.file;

/**
 * A file entry of an XMLDir listing.
 */
public class XMLFile {
}
