package com.torvevia.datafederator.wrappers.Common;

import com.torvevia.datafederator.spi.wrapper.BootstrapContext;
import com.torvevia.datafederator.spi.wrapper.WrapperException;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager class for managing the expression translation mechanism.
 * <p>
 * In order to translate an expression, XML files representing 
 * the SQL translations are needed. Their format is described
 * in <code>TranslationDefinitionParser</code>.
 * <p>
 * In order to avoid loading the same XML twice, the translators
 * are cached for each translation file.
 * Access from several contexts at once is possible thanks to the
 * synchronized keyword within this class.
 */
public class TranslationManager {

	/**
	 * The full expression translation files relative path in the wrapper.
	 */
	private static final String TRANSLATION_FOLDER = "Databases" + '/' + "resource" + '/';

	/**
	 * Gets the <code>Translator</code> wrapping the <code>functionsMap</code>.
	 * <p>
	 * It remembers for each translation
	 * file the corresponding expressions with their SQL.
	 * <p>
	 * If the translation file has already been parsed then the
	 * Translator instance is directly returned from
	 * the <code>fileMap</code>.
	 * <p>
	 * Else, the file is parsed with the <code>TranslationDefinitionParser</code> and
	 * its <code>HashMap</code> result is wrapped into a <code>Translator</code> object.
	 * <p>
	 * This <code>Translator</code> is stored into the
	 * <code>fileMap</code> and returned. 
	 * 
	 * @param bootstrapContext given to the TranslationDefinitionParser and Translator objects.
	 * @param translationFile the name of the XML translation file
	 * @return translator the returned translator initialized from the XML file, or null if no file name is given
	 * @throws WrapperException if the XML file could not be found or parsed
	 */
	public synchronized static Translator getTranslator(BootstrapContext bootstrapContext, String translationFile) throws WrapperException {
		// A null file name means there is no translator, not an error.
		if (translationFile == null)
			return null;
		// The file is looked up as a classpath resource next to this class's package; a missing
		// file throws before the cache is checked.
		URL translationPath = TranslationManager.class.getResource(TRANSLATION_FOLDER + translationFile);
		if (translationPath == null) {
			throw WrapperExceptionHelper.translationFileNotFound(translationFile);
		}
		// Retrieves the cached Translator for this file
		Translator translator = fileMap.get(translationPath);
		if (translator != null) { // File already parsed.
			return translator;
		} else { // Translation file to parse.
			// Each call gets a new parser because a parser keeps its state from one file.
			TranslationDefinitionParser fParser = new TranslationDefinitionParser(bootstrapContext);
			// Parse the translation definition file.
			HashMap<String, HashMap> signaturesMap = fParser.parse(translationPath);
			// Create the corresponding Translator wrapping the HashMap.
			translator = new Translator(signaturesMap, bootstrapContext);
			// Memorize this association between translation file and translator for further use.
			fileMap.put(translationPath, translator);

			return translator;
		}
	}

	/**
	 * Cache of the translators by translation file.
	 */
	private static Map<URL, Translator> fileMap = new HashMap<URL, Translator>();

}
