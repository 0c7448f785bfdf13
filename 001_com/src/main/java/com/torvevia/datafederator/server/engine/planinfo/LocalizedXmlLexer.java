package com.torvevia.datafederator.server.engine.planinfo;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;

import java.util.Locale;

/**
 * An Xml Lexer that localizes its attribute names and values using MessageHelper
 *
 */
public class LocalizedXmlLexer<N extends Enum<N>, V extends Enum<V>> extends XmlLexer {

	private Component component;
	
	private Locale locale;
	
	
	/**
	 * Attribute names and values are looked up in the component's messages for this locale.
	 */
	protected LocalizedXmlLexer(Component component, Locale locale) {
		this.component = component;
		this.locale = locale;
	}
	
	/**
	 * Get the string corresponding to the enum, using this lexer locale
	 * @param key the enumeration for which we need the name
	 * @return the name of the enum, localized in the given locale.
	 */
	protected String getLocalizedString(Enum<?> key) {
		// Trimmed so padding in the message text does not end up inside XML attributes.
		return MessageHelper.format(component, locale, key.name()).trim();
	}
	

	
	/**
	 * Localizes only the attribute name; the value is written as given.
	 */
	protected void addLocalizedAttribute(N name, Object value, Indent indent, Newline newline) {
		super.addAttribute(getLocalizedString(name), value, indent, newline);
	}
	
	/**
	 * Localizes only the value; the name is written as given.
	 */
	protected void addLocalizedAttribute(String name, V value, Indent indent, Newline newline) {
		super.addAttribute(name, getLocalizedString(value), indent, newline);
	}
	
	protected void addLocalizedAttribute(N name, V value, Indent indent, Newline newline) {
		super.addAttribute(getLocalizedString(name), getLocalizedString(value), indent, newline);
	}
	

}
