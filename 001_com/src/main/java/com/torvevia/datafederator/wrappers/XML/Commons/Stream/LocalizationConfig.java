package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.spi.wrapper.InfoNodeEnumeration;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.wrappers.XML.Commons.Exception.XMLExceptionFactory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holds the default localization values
 * To change these default values : <LOCALIZATION>...</LOCALIZATION>
 * 
 */
class LocalizationConfig {
	// Instance fields.
	private Locale locale;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	private DateFormat timestampFormat;
	private DecimalFormat numberFormat;
	
	
	///////////////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////////////
	LocalizationConfig() {
		locale = Constants.DEFAULT_LOCALE;
		
		dateFormat = new SimpleDateFormat("M/d/yy", locale);
		timeFormat = new SimpleDateFormat("h:m a", locale);
		timestampFormat = new SimpleDateFormat("M/d/yy h:m a", locale);
		
		// Use the separators of the default locale.
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		numberFormat = new DecimalFormat("#,###.####################", symbols);
	}
	
	/**
	 * Starts from the built-in defaults of Constants.DEFAULT_LOCALE, then applies the settings
	 * found in the given node.
	 */
	LocalizationConfig(InfoNode localizationInfoNode) throws WrapperException {
		// Local variables.
		final Locale defaultLocale;
		final DateFormat defaultDateFormat;
		final DateFormat defaultTimeFormat;
		final DateFormat defaultTimestampFormat;
		final DecimalFormat defaultNumberFormat;
		
		// Initialize the local variables with the default values.
		defaultLocale = Constants.DEFAULT_LOCALE;
		
		defaultDateFormat = new SimpleDateFormat("M/d/yy", defaultLocale);
		defaultTimeFormat = new SimpleDateFormat("h:m a", defaultLocale);
		defaultTimestampFormat = new SimpleDateFormat("M/d/yy h:m a", defaultLocale);		
		
		// Set the default pattern with the separators of the default locale.
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols(defaultLocale);
		defaultNumberFormat = new DecimalFormat("#,###.####################", symbols);
		
		// Parse the given XML fragment.
		parse(localizationInfoNode, defaultLocale, defaultDateFormat, defaultTimeFormat, 
				defaultTimestampFormat, defaultNumberFormat);
	}
	
	/**
	 * Inherits the locale and formats of an enclosing level; any setting missing here keeps the
	 * value shared from that level.
	 */
	LocalizationConfig(LocalizationConfig otherLocalizationConfig, InfoNode localizationInfoNode) 
			throws WrapperException {
		/*
		 * This constructor is called when a LocalizationConfig has already been set at a
		 * higher level; its values are used as defaults
		 */
		parse(localizationInfoNode, otherLocalizationConfig.getLocale(), otherLocalizationConfig.getDateFormat(),
				otherLocalizationConfig.getTimeFormat(), otherLocalizationConfig.getTimestampFormat(),
				otherLocalizationConfig.getDecimalFormat());
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Internal methods.
	///////////////////////////////////////////////////////////////////////////////////
	
	private void parse(InfoNode localizationInfoNode, Locale defaultLocale, DateFormat defaultDateFormat,
	                   DateFormat defaultTimeFormat, DateFormat defaultTimestampFormat,
	                   DecimalFormat defaultNumberFormat) throws WrapperException {
		// Local variables.
		InfoNodeEnumeration elements; 
	
		// Set the locale here, and creates the formats based on it.
		elements = localizationInfoNode.getElements("LOCALE");
		if (elements.hasMoreElements()) {
			// Use the data contained in the locale to build the Locale object.
			final InfoNode localeInfoNode = elements.nextElement();
			
			final String strLanguage = localeInfoNode.getAttributeValue("LANGUAGE");
			// COUNTRY is looked at only when LANGUAGE is present; a COUNTRY without LANGUAGE falls
			// back to the default locale.
			if (strLanguage != null) {
				String strCountry = localeInfoNode.getAttributeValue("COUNTRY");
				
				if (strCountry != null) {
					locale = new Locale(strLanguage, strCountry);
				} else {
					// No country code set, don't use any.
					locale = new Locale(strLanguage);
				}
			}
			else {
				locale = defaultLocale;
			}
		}
		else {
			locale = defaultLocale;
		}

		// Set the date formats.
		elements = localizationInfoNode.getElements("DATES");
		if (elements.hasMoreElements()) {
			// The date formats are read based on the configured Locale.
			final InfoNode datesInfoNode = elements.nextElement();
			
			final String strDateFormat = datesInfoNode.getAttributeValue("DATEFORMAT");
			if (strDateFormat != null) {
				dateFormat = new SimpleDateFormat(strDateFormat, locale);
			}
			else {
				// The default format object is reused as it is, not copied, so a change to it
				// affects the level it came from.
				dateFormat = defaultDateFormat;
			}
			
			final String strTimeFormat = datesInfoNode.getAttributeValue("TIMEFORMAT");
			if (strTimeFormat != null) {
				timeFormat = new SimpleDateFormat(strTimeFormat, locale);
			}
			else {
				timeFormat = defaultTimeFormat;
			}
			
			final String strTimestampFormat = datesInfoNode.getAttributeValue("TIMESTAMPFORMAT");
			if (strTimestampFormat != null) {
				timestampFormat = new SimpleDateFormat(strTimestampFormat, locale);
			}
			else {
				timestampFormat = defaultTimestampFormat;
			}
		}
		else {
			dateFormat = defaultDateFormat;
			timeFormat = defaultTimeFormat;
			timestampFormat = defaultTimestampFormat;
		}

		// Set the numeric format.
		elements = localizationInfoNode.getElements("NUMBERS");
		if (elements.hasMoreElements()) {
			final InfoNode numbersInfoNode = elements.nextElement();

			final String strDecimalSeparator;
			final DecimalFormatSymbols symbols;
			final String strGroupingSeparator;
			final String strGroupingSize;

			// First, set the default pattern for this locale.
			// The decimal separator and the grouping separator - depending on whether
			// if one, both or none of them are configured - are then directly replaced
			// on the symbols of the locale.
			symbols = new DecimalFormatSymbols(locale);

			strDecimalSeparator = numbersInfoNode.getAttributeValue("DECIMALSEPARATOR");
			if (strDecimalSeparator != null && strDecimalSeparator.length() > 0) {
				// Only the first character of the attribute is used, so "., " sets the separator
				// to ".".
				final char separator = strDecimalSeparator.toCharArray()[0];
				symbols.setDecimalSeparator(separator);
			}

			strGroupingSeparator = numbersInfoNode.getAttributeValue("GROUPINGSEPARATOR");
			if (strGroupingSeparator != null && strGroupingSeparator.length() > 0) {
				final char separator = strGroupingSeparator.toCharArray()[0];
				symbols.setGroupingSeparator(separator);
			}

			// The pattern keeps up to 20 fraction digits.
			numberFormat = new DecimalFormat("#,###.####################", symbols);

			// Set the number of characters used for each group between the separators.
			strGroupingSize = numbersInfoNode.getAttributeValue("GROUPINGSIZE");
			// GROUPINGSIZE 0 turns grouping off; "3" groups 1234567 as 1,234,567; a non-numeric
			// value raises an error.
			if (strGroupingSize != null && strGroupingSize.length() > 0) {
				try {
					final int group = Integer.parseInt(strGroupingSize);

					if (group != 0) {
						numberFormat.setGroupingSize(group);
						numberFormat.setGroupingUsed(true);
					}
					else {
						numberFormat.setGroupingUsed(false);
					}
				} catch (NumberFormatException nfe) {
					throw XMLExceptionFactory.errorNumberFormat(nfe.getLocalizedMessage());
				}
			}
		}
		else {
			// When NUMBERS is absent, all the separator and grouping settings of the default are
			// kept.
			numberFormat = defaultNumberFormat;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Getters.
	///////////////////////////////////////////////////////////////////////////////////
	Locale getLocale() {
		return locale;
	}

	DateFormat getDateFormat() {
		return dateFormat;
	}
	
	DateFormat getTimeFormat() {
		return timeFormat;
	}

	DateFormat getTimestampFormat() {
		return timestampFormat;
	}

	DecimalFormat getDecimalFormat() {
		return numberFormat;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Overrides.
	///////////////////////////////////////////////////////////////////////////////////
	public String toString() {
		return "Text.LocalizationConfig [locale: " +locale+", "+
		"dateFormat: "+dateFormat+", "+
		"timeFormat: "+timeFormat+", "+
		"timestampFormat: "+timestampFormat+", "+
		"numberFormat: "+numberFormat+"]";
	}
}
