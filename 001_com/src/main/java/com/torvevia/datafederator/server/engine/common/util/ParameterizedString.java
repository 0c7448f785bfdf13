package com.torvevia.datafederator.server.engine.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * helps build a Parameterizedstring which is a string where each occurence of character '?' is a parameter. 
 * character '?' can be escaped with itself; it means that a sequence of '?' might need to be truncated to be interpreted as parameter 
 *  
 */
public class ParameterizedString implements Cloneable {
	/**
	 * {@link StringBuilder} used for the parsing which contains the parameterized Query 
	 */
	private StringBuilder parsedString;
	/**
	 * Positions index into parsedString after all deletions, and they are in ascending order.
	 */
	private List<Integer> parameterPositions;
	private String unparsedString;

	/**
	 * @param inputString input String to be parameterized
	 */
	public ParameterizedString(String inputString) {
		unparsedString = inputString;
		parsedString = new StringBuilder(unparsedString);
		this.parameterPositions = new ArrayList<Integer>();
		parse();
	}

	/**
	 * parse the input string to converts all '??' to '?' and to locate all special '?' which are the parameters.
	 */
	private void parse() {
		// The length is read on every pass because deleting characters shrinks the builder during
		// the scan.
		for (int i = 0; i < parsedString.length(); i++) {
			if (parsedString.charAt(i) == '?') {
				if (i + 1 < parsedString.length()) {
					if (parsedString.charAt(i + 1) == '?') {
						//remove one '?'
						parsedString.deleteCharAt(i + 1);
					}
					else {
						//a real parameter
						parameterPositions.add(i);
						parsedString.deleteCharAt(i);
					}
				}
				else {
					//a real parameter at the end of the string
					parameterPositions.add(i);
					parsedString.deleteCharAt(i);
				}
			}
		}
	}

	/**
	 * @return the number of parameters for this parameterized string 
	 */
	public int getParameterCount() {
		return parameterPositions.size();
	}
	
	/**
	 * @return the unparsed string
	 */
	public String getUnParsedString() {
		return unparsedString;
	}
	

	/**
	 * Bind some values to this parameterized String to build a String
	 * @param parameters values to bind
	 * @return the bounded string
	 */
	public StringBuilder bind(String[] parameters) {
		// A null array counts as zero values, which is accepted only when there are no parameters.
		// The parsed builder itself is returned then, not a copy.
		if (parameters == null) {
			if (getParameterCount() == 0) {
				return parsedString;
			}
			throw new IllegalArgumentException("Incorrect number of parameters: expected " + getParameterCount() + " encountered 0");
		}
		if (parameters.length != getParameterCount()) {
			throw new IllegalArgumentException("Incorrect number of parameters: expected " + getParameterCount() + " encountered "
					+ parameters.length);
		}
		StringBuilder buffer = new StringBuilder(parsedString);
		// Inserting from the last position backwards keeps the earlier positions valid, because
		// text added later in the string does not shift them.
		for (int i = parameterPositions.size() - 1; i >= 0; i--) {
			buffer.insert(parameterPositions.get(i), parameters[i]);
		}
		return buffer;
	}

	/* (non Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		// A fresh parse of the raw input gives the clone its own builder and position list.
		return new ParameterizedString(unparsedString);
	}
}
