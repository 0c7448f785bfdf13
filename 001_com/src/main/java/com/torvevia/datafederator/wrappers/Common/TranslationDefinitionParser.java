package com.torvevia.datafederator.wrappers.Common;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;
import com.sap.tracelog.TraceLog;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A class to parse a XML based translation definition file.
 * <p>
 * The file is made of <code>Function</code> elements (attribute <code>Name</code>), each containing
 * <code>Signature</code> elements. A signature lists its <code>Argument</code> elements (attribute
 * <code>Type</code>, a type name known by <code>WrapperTypes</code>) and a <code>SQLs</code> element
 * grouping the <code>SQL</code> translations.
 * <p>
 * Each <code>SQL</code> text is a <code>MessageFormat</code> pattern where <code>{0}</code>, <code>{1}</code>...
 * stand for the function arguments. It is keyed by its <code>ArgumentIndex</code> attribute if present,
 * otherwise by the locale codes listed in its <code>Locale</code> attribute, otherwise by
 * <code>DEFAULT</code> for functions that are not locale sensitive.
 * <p>
 * The parse result maps each function name concatenated with its argument type codes (upper-cased)
 * to its map of SQL translations.
 * <p>
 * Conventions for translation file locations are available in <code>TranslationManager</code> class.
 */
public class TranslationDefinitionParser extends DefaultHandler {

	private static final int INVALID_STATE = 0;

	private static final int IN_FUNCTION_STATE = 1;

	private static final int IN_SIGNATURE_STATE = 2;

	private static final int IN_ARGUMENT_STATE = 3;

	private static final int IN_SQL_STATE = 4;

	/**
	 * The map is built with a load factor of 1.0, so it resizes only when it holds more than 256
	 * signatures.
	 */
	private static final int INITIAL_MAP_LENGTH = 256;

	private static final String FUNCTIONS_TAG = "Function";

	private static final String SIGNATURE_TAG = "Signature";

	private static final String ARGUMENT_TAG = "Argument";

	private static final String SQL_TAG = "SQL";

	private static final String SQLS_TAG = "SQLs";

	private static final String LOCALE_TAG = "Locale";

	private static final String ARGUMENT_INDEX_TAG = "ArgumentIndex";

	/**
	 * The constructor constructs a TranslationDefinitionParser object.
	 */
	public TranslationDefinitionParser(BootstrapContext bootstrapContext) {
		this.bootstrapContext = bootstrapContext;
	}

	// Current function name (for example: +, length...).
	private String currentFunction = null;

	// current SQL.
	private StringBuffer currentSQL = new StringBuffer();

	private List<Integer> currentArgumentTypes = null;

	private String argumentIndexStr;
	
	private String currentSqlKeys;

	// Needed to know whether a function is locale sensitive.
	BootstrapContext bootstrapContext;

	// Separators between the keys of a SQL tag.
	private static final String LOCALE_SEPARATORS = ",; ";

	// Hashtable containing all expressions existing in the translation file.
	// Each expression key is composed by its label and its arguments types.
	// Each expression key contains a hash table (as value).  
	// Depending on the Locale, we obtain the SQL corresponding to the expression.
	private HashMap<String, HashMap> functionsMap = new HashMap<String, HashMap>(INITIAL_MAP_LENGTH, (float) 1.0);

	// Entries in this map are keyed by the SQL argument index attribute if defined,
	// or by the locale attribute if defined, if not, by a DEFAULT value for
	// functions that are not locale sensitive.
	private HashMap<String, String> sqlMap = null;

	private int currentState = INVALID_STATE;

	/**
	 * Parses the translation definition file.
	 * 
	 * @param url
	 *            the URL of translation file
	 * @throws WrapperException
	 *             in case of problem
	 */
	public HashMap<String, HashMap> parse(URL url) throws WrapperException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Validation is on, and error() escalates validation errors to fatal ones, so a file
			// that breaks its DTD fails the whole parse.
			factory.setValidating(true);
			SAXParser parser = factory.newSAXParser();
			// The parser keeps its state in fields and the result in functionsMap, so each
			// instance should parse one file only.
			parser.parse(url.toString(), this);
			return functionsMap;
		} catch (IOException e) { // I/O error.
			throw WrapperExceptionHelper.cannotReadTranslationFile(e.getMessage());
		} catch (Exception e) {
			// Any non-I/O failure, including SAX parse errors and a runtime exception thrown from
			// a handler, ends up here as a parse error.
			throw WrapperExceptionHelper.cannotParseTranslationFile(e.getMessage());
		}
	}

	/*
	 * Action realized each time an opening tag is found by the parser.
	 */
	public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
		//  Depending on the tag, the current state must be updated properly.
		if (tagName.equals(FUNCTIONS_TAG)) {
			// Current function, given by its name.
			currentFunction = attributes.getValue("Name");
			currentState = IN_FUNCTION_STATE;
		} else if (tagName.equals(SIGNATURE_TAG)) {
			// Current arguments types: List in which we add all the arguments types 
			// of this signature of the function.
			currentArgumentTypes = new ArrayList<Integer>();
			currentState = IN_SIGNATURE_STATE;
			// Map in which the SQL translations of this signature are stored.
			sqlMap = new HashMap<String,String>();
		} else if (tagName.equals(ARGUMENT_TAG)) {
			// Current argument type in which we obtain the type of the current argument
			// and store it in the current list of arguments types.
			String typeName = attributes.getValue("Type").toUpperCase(Locale.ENGLISH);
			// Type codes are stored as integers, and their decimal text later forms the map key,
			// so the names must be known to WrapperTypes.
			currentArgumentTypes.add(new Integer(WrapperTypes.typeByName(typeName)));
			currentState = IN_ARGUMENT_STATE;
		} else if (tagName.equals(SQL_TAG)) {
			// Current SQL: Used to obtain the two important attributes of the SQL tag.
			// 1/ LOCALE: the locales the translation applies to, as the function may be locale sensitive. 
			// 2/ ArgumentIndex: a specific translation used when the argument at this index is null.
			argumentIndexStr = attributes.getValue(ARGUMENT_INDEX_TAG);
			// If there is no argument index, we have to check the Locale:
			if (argumentIndexStr == null) {
				currentSqlKeys = attributes.getValue(LOCALE_TAG);
				// No Locale is declared in the translation file for this SQL.
				if (currentSqlKeys == null) {
					// Functions that are locale sensitive get no key at all when the SQL has no
					// Locale attribute, so that SQL is never stored.
					if (bootstrapContext.getFunctionService().isLocaleSensitive(currentFunction.toUpperCase(Locale.ENGLISH))) {
						// Function is locale sensitive so the SQL is not registered for any Locale.
						currentSqlKeys = "";
					} else { // Function is not locale sensitive so we keep invariance to the current Locale.
						currentSqlKeys = "DEFAULT";
					}
				}
			} // If there is an argument index, it is the key used for the translation.
			else {
				currentSqlKeys = argumentIndexStr;
			}
			// The buffer is reset at each SQL start because characters() may deliver one text in
			// several chunks.
			currentSQL = new StringBuffer();
			currentState = IN_SQL_STATE;
		}
	}

	/*
	 * Action realized each time a closing tag is found by the parser.
	 */
	public void endElement(String nsURI, String strippedName, String tagName) {
		if (tagName.equals(SQL_TAG)) { // i.e. if we have found </SQL>
			// An empty SQL body registers nothing, so an empty element cannot override an earlier
			// translation.
			if (currentSQL.length() > 0) {
 				String[] allKeys = null;
				// The keys can be split by commas, semicolons or spaces, so "fr,de en" registers
				// the same SQL under FR, DE and EN.
				allKeys = tokenizeString(currentSqlKeys, LOCALE_SEPARATORS);
				for (int i = 0; i < allKeys.length; i++) {
					sqlMap.put(allKeys[i].toUpperCase(Locale.ENGLISH), currentSQL.toString());
				}
			}
		} else if (tagName.equals(SIGNATURE_TAG)) { // i.e. if we have found </Signature>
			// Leaving the signature stops characters() from appending text until the next SQL
			// starts.
			currentState = INVALID_STATE;
		} else if (tagName.equals(SQLS_TAG)) { // i.e. if we have found </SQLs>
			// When we have parsed all the SQL translations for the current signature, then
			// we have to update the hash table functionsMap.
			insertSignaturesMap(currentFunction, currentArgumentTypes, sqlMap);
		}
	}

	/*
	 * Action realized each time character data is found by the parser.
	 */
	public void characters(char ch[], int start, int length) {
		// If the state is IN_SQL :  this means we are in the middle of a
		// SQL tag. 
		if (currentState == IN_SQL_STATE) {
			// We remove remnants of several tokens \n\r when there is space at the end of the SQL.
			// the new string is composed by all terms to be added to the SQL.
			// We delete the end of this string 

			String value = new String(ch, start, length);
			// Only the text after the last "\n\r" in this chunk is cut; other line breaks stay in
			// the SQL.
			int index = value.lastIndexOf("\n\r");
			if (index != -1) {
				StringBuffer data = new StringBuffer(value);
				value = data.delete(index, data.length()).toString();
			}
			currentSQL.append(value);
		}
	}

	/**
	 * Puts the SQL translations of a signature into the functionsMap, unless there are none.
	 * 
	 * @param currentFunction
	 *            expression name
	 * @param currentArgumentTypes
	 *            arguments types list
	 * @param currentSQLs
	 *            Map containing all the SQL translations of the signature
	 */
	private void insertSignaturesMap(String currentFunction, List currentArgumentTypes, HashMap currentSQLs) {
		// This tests the sqlMap field, not the parameter; the two are the same map in the only
		// caller.
		if (sqlMap.isEmpty()) {
			return;
		}
		// The expression key is the current expression 
		// concatenated with each argument type of its signature.

		String key = currentFunction;
		for (int i = 0; i < currentArgumentTypes.size(); i++) {
			// Type codes are joined with no separator, so codes 1 and 12 give the same key as 11
			// and 2.
			key = key + currentArgumentTypes.get(i);
		}

		// A later signature with the same key replaces the earlier one.
		functionsMap.put(key.toUpperCase(Locale.ENGLISH), currentSQLs);
	}

	/**
	 * 
	 * @param str
	 *            the string to split
	 * @param delim
	 *            the delimiters used for splitting the String.
	 * @return An array of string split from the given string by the given delimiters.
	 */
	private String[] tokenizeString(String str, String delim) {
		StringTokenizer st = new StringTokenizer(str, delim);
		String[] tokens = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			tokens[i++] = st.nextToken();
		}
		return tokens;
	}

	/**
	 * XML parse error occurred; it is handled as a fatal one.
	 * 
	 * @param e
	 *            SAX parse exception
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 */
	public void error(SAXParseException e) throws SAXException {
		fatalError(e);
	}

	/**
	 * Fatal XML parse error occurred.
	 * 
	 * @param e
	 *            SAX parse exception
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		// Just rethrow SAXParseException
		throw e;
	}

	/**
	 * XML parse warning occurred.
	 * 
	 * @param e
	 *            SAX parse exception
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 */
	public void warning(SAXParseException e) throws SAXException {
		TraceLog.Warning(e, "Warning during translation definition XML parsing");
	}

}
