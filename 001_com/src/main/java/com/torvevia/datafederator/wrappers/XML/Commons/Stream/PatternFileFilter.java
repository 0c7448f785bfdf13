/*
 * Matches file names against a wildcard pattern in which * stands for any run of characters and ?
 * for one character. Each constructor turns the pattern into a Java regex once, and accept then
 * tests whole names against it. Case sensitivity and backslash escaping are chosen from the
 * os.name system property or set by the caller; without case sensitivity, both the name and the
 * regex are upper-cased in English rules before matching.
 */
package com.torvevia.datafederator.wrappers.XML.Commons.Stream;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;
import java.util.StringTokenizer;

//-------------------------------------------------------------------------------
// Class PatternFileFilter
//                   
//         Purpose : Filters files depending on their name and a pattern 
//-------------------------------------------------------------------------------
// Main methods :
//         Constructors ( PatternFileFilter )
//         accept ( File )	
//         accept( String )
//-------------------------------------------------------------------------------
// instance fields
//         String            : regexPattern
//-------------------------------------------------------------------------------
class PatternFileFilter implements FileFilter {
	
	private String regexPattern;
	private boolean fileSystemCaseSensitive;
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Internal methods.
	////////////////////////////////////////////////////////////////////////////////
	public boolean accept( File path ) { 
		String fileName = path.getName();
		return accept( fileName );
	}
	
	boolean accept(String filename) {
		if (fileSystemCaseSensitive) {
			// String.matches needs the whole name to match, so "*.xml" accepts "a.xml" but not
			// "a.xml.bak".
			return filename.matches(regexPattern);
		}
		else {
			filename = filename.toUpperCase(Locale.ENGLISH);
			return filename.matches(regexPattern.toUpperCase(Locale.ENGLISH));
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Constructors.
	///////////////////////////////////////////////////////////////////////////////////

	PatternFileFilter(String pattern) {
	    String osName = System.getProperty("os.name");
	    
	    if (osName != null) {
	        // On Windows or MS-DOS, and when os.name is missing, matching ignores case and a
	        // backslash in the pattern is plain text.
	        if (osName.toUpperCase(Locale.ENGLISH).indexOf("WINDOWS") != -1 || osName.toUpperCase(Locale.ENGLISH).indexOf("MSDOS") != -1) {
	            fileSystemCaseSensitive = false;
			    regexPattern = filePatternToRegex(pattern);
	        }
	        else {
	            fileSystemCaseSensitive = true;
			    // On other systems a backslash before * or ? makes that character literal.
			    regexPattern = filePatternToRegex(pattern, "\\");
	        }
	    }
	    else /*Can't know on which OS we are running*/ {
            fileSystemCaseSensitive = false;
            regexPattern = filePatternToRegex(pattern);
	    }
	}
	
	PatternFileFilter(String pattern, boolean fileSystemCaseSensitive) {
	    this.fileSystemCaseSensitive = fileSystemCaseSensitive;
	    // Uses no escape character, so every * and ? is a wildcard.
	    regexPattern = filePatternToRegex(pattern);
	}

	PatternFileFilter(String pattern, boolean fileSystemCaseSensitive, String fileSystemEscapeChar) {
	    this.fileSystemCaseSensitive = fileSystemCaseSensitive;
	    regexPattern = filePatternToRegex(pattern, fileSystemEscapeChar);
	}
	
	private String filePatternToRegex(String pattern, String escapeCharacter) {
	    // A null or empty escape character falls back to plain conversion.
	    if (escapeCharacter == null || escapeCharacter.length() == 0) {
	        return filePatternToRegex(pattern);
	    }

	    StringBuffer newPattern = new StringBuffer();

		// Tokens include the escape character itself, which is never copied into the regex. For
		// example, "a\*b*" gives "a", "\", "*b*" and builds \Qa\E\*\Qb\E.* so the first star is
		// literal.
		StringTokenizer tokenizer = new StringTokenizer(pattern,escapeCharacter,true);

		boolean separatorBefore = false;

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			if (token.equals(escapeCharacter)) {
				separatorBefore = true;
				continue;
			}

			// Only the first character after the escape is made literal, and only if it is * or ?;
			// any other character after it is converted normally.
			if (separatorBefore && (token.startsWith("*") || token.startsWith("?"))) {
				newPattern.append("\\").append(token.substring(0, 1));
				newPattern.append(filePatternToRegex(token.substring(1)));
			}
			else {
				newPattern.append(filePatternToRegex(token));
			}

			separatorBefore = false;
		}

		return newPattern.toString();
	}
	
	private String filePatternToRegex(String pattern) {
		StringBuffer newPattern = new StringBuffer();
				
		// Example: "data?.xml" gives tokens "data", "?", ".xml" and the regex \Qdata\E.\Q.xml\E,
		// so regex characters such as the dot are matched literally.
		StringTokenizer tokenizer = new StringTokenizer(pattern,"*?", true);
		
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			
			if (token.equals("*")) {
				newPattern.append(".*");
			}
			else if (token.equals("?")) {
				newPattern.append(".");
			}
			else {
				newPattern.append("\\Q");
				newPattern.append(token);
				newPattern.append("\\E");
			}
	
		}
		return newPattern.toString();	
	}
}
