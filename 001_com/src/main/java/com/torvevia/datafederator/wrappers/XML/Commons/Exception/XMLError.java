/*
 * Unchecked exception that declares no constructors beyond the default one.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Exception;

public class XMLError extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
