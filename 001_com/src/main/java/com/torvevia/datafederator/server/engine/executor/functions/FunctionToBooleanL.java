/*
 * Converts a string to BOOLEAN using the words of the locale taken from the collation. The
 * constructor reduces that locale's language to one of six flags, and any other language falls
 * back to English. compute maps blank strings to NULL and accepts true, false, 1 and 0 in any
 * locale. Otherwise it accepts only the word pair of the flagged language and throws a conversion
 * exception for anything else. Matching is case-insensitive on the trimmed value.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.common.api.LeSelectTypes;
import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.engine.executor.holders.BooleanHolder;
import com.torvevia.datafederator.server.legacycore.LeSelectConversionException;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.legacycore.LeSelectInternalException;
import com.torvevia.datafederator.server.util.collate.Collation;

import java.util.Locale;

public class FunctionToBooleanL extends AbstractLocaleSensitiveFunction {
	// NAME, DESCRIPTION, CATEGORY

	public static final String NAME = "toBooleanL";
	private static final String DESCRIPTION_KEY = "DESCRIPTION_FN_TOBOOLEANL";
	private static final FunctionRepository.FunctionCategories CATEGORY = FunctionRepository.FunctionCategories.CONVERSION;

	/**
	 * Compares only the language part of the locale, so de_AT and de_DE both select German.
	 * Exactly one flag ends up true, because the final else defaults to English.
	 */
	private FunctionToBooleanL(final int returnType, final Locale locale, final ExpressionNode[] arguments) throws LeSelectException {
		super(returnType, locale, arguments);
        // Initialize the language flags
        if (locale.getLanguage().equals(
            new Locale("en", "", "").getLanguage())) {
            isEnglish = true;
        } else if (locale.getLanguage().equals(
            new Locale("es", "", "").getLanguage())) {
            isSpanish = true;
        } else if (locale.getLanguage().equals(
            new Locale("de", "", "").getLanguage())) {
            isGerman = true;
        } else if (locale.getLanguage().equals(
            new Locale("fr", "", "").getLanguage())) {
            isFrench = true;
        } else if (locale.getLanguage().equals(
            new Locale("ja", "", "").getLanguage())) {
            isJapanese = true;
        } else if (locale.getLanguage().equals(
            new Locale("it", "", "").getLanguage())) {
            isItalian = true;
        } else {
            isEnglish = true;
        }
    }

	public String getName() {
		return NAME;
	}

	public short getFunctionId() {
		return FunctionRepository.TO_BOOLEAN_L;
	}

    /**
     * The false initializers of these flags run before the constructor body, so they do not undo
     * the flag it sets. compute tests the flags in this order: German, English, Spanish, French,
     * Italian, Japanese.
     */
    private boolean isEnglish = false;
    private boolean isSpanish = false;
    private boolean isFrench = false;
    private boolean isGerman = false;
    private boolean isItalian = false;
    private boolean isJapanese = false;

	@Override
    public void compute() throws LeSelectException {
        // Only the first argument is read. The locale is fixed at construction from the collation,
        // not taken from the arguments.
        if (computeArguments()) {
            return;
        }

        // Check for NULL and empty string values. An empty string is equivalent
        // to a NULL string
        if (argumentTypes[0] == ScalarTypeId.STRING) {
        	// A whitespace-only string counts as empty and gives NULL before any word matching.
        	if (argumentHolders[0].stringValue().trim().length() == 0) {
                result.isNull = true;
                return;
            }
        }

        boolean newValue;
        // Trimmed again so that spaces around a word, as in "  Vrai ", still match.
        String value = argumentHolders[0].stringValue().trim();

        // These four tokens are accepted in every locale before the language check, so "1" or
        // "TRUE" never throws, even under German.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1")) {
            newValue = true;
        } else if (value.equalsIgnoreCase("false")
                || value.equalsIgnoreCase("0")) {
            newValue = false;
        } else {
            // Words from other languages are rejected. For example, "wahr" throws under a French
            // locale but gives true under German.
            if (isGerman) {
                // German conversions
                if (value.equalsIgnoreCase("wahr")) {
                    newValue = true;
                } else if (value.equalsIgnoreCase("falsch")) {
                    newValue = false;
                } else {
                    throw new LeSelectConversionException(value,
                            LeSelectTypes.BIT);
                }
            } else if (isEnglish) {
                // English conversions
                if (value.equalsIgnoreCase("true")) {
                    newValue = true;
                } else if (value.equalsIgnoreCase("false")) {
                    newValue = false;
                } else {
                    // Both English words are already matched before this chain, so for an English
                    // or fallback locale every value that reaches here ends at this throw.
                    throw new LeSelectConversionException(value,
                            LeSelectTypes.BIT);
                }
            } else if (isSpanish) {
                // Spanish conversions
                if (value.equalsIgnoreCase("verdadero")) {
                    newValue = true;
                } else if (value.equalsIgnoreCase("falso")) {
                    newValue = false;
                } else {
                    throw new LeSelectConversionException(value,
                            LeSelectTypes.BIT);
                }
            } else if (isFrench) {
                // French conversions
                if (value.equalsIgnoreCase("vrai")) {
                    newValue = true;
                } else if (value.equalsIgnoreCase("faux")) {
                    newValue = false;
                } else {
                    throw new LeSelectConversionException(value,
                            LeSelectTypes.BIT);
                }
            } else if (isItalian) {
                // Italian conversions
                if (value.equalsIgnoreCase("vero")) {
                    newValue = true;
                } else if (value.equalsIgnoreCase("falso")) {
                    // "falso" is the false word for both Spanish and Italian. Spanish is tested
                    // first, but each branch is reached only for its own locale.
                    newValue = false;
                } else {
                    throw new LeSelectConversionException(value,
                            LeSelectTypes.BIT);
                }
            } else if (isJapanese) {
                if (value.equalsIgnoreCase("\u771F")) { // True
                    newValue = true;
                } else if (value.equalsIgnoreCase("\u507D")) { // False
                    newValue = false;
                } else {
                    throw new LeSelectConversionException(value,
                            LeSelectTypes.BIT);
                }
            } else {
                // This should never be reached. If it is reached it denotes an inserted new language
                // and not a required update here
                throw new LeSelectInternalException("Internal error: " + locale);
            }
        }

            ((BooleanHolder)result).value = newValue;
        }

	public static FunctionEntry getFunctionEntry() {
		return new FunctionEntry() {
			// A single signature with two STRING arguments. compute reads only the first one.
			private final Signature[] SIGNATURES = new Signature[] { 
				new SignatureImpl(ScalarTypeId.BOOLEAN, NAME, new int[] { ScalarTypeId.STRING, ScalarTypeId.STRING }), };

			@Override
			public String getName() {
				return NAME;
			}

			@Override
			public String getDescription(final Locale locale) {
				return FunctionDescriptionHelper.getDescription(DESCRIPTION_KEY, locale);
			}

			@Override
			public String getCategory(final Locale locale) {
				return FunctionDescriptionHelper.getDescription(CATEGORY.getFunctionCategoryKey(), locale);
			}

			@Override
			public Signature[] getSignatures() {
				return SIGNATURES;
			}

			@Override
			public ExpressionNode getInstance(final int returnType, final Collation collation,
					final ExpressionNode[] arguments, final QueryContext queryContext) throws LeSelectException {
				// The collation's locale is fixed into the instance here, so a different collation
				// needs a new instance.
				return new FunctionToBooleanL(returnType, collation.getLocale(), arguments);
			}
		};
	}

}
