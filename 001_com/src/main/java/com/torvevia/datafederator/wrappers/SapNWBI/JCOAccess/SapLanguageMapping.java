/*
 * Converts a language code into a one-character code, using enum constants that each pair a
 * two-letter name with its code. A static set of all the one-character codes is built when the
 * class loads. getSAPLanguage reads the first two characters as a constant name, or accepts a
 * single character that is already a known code.
 */
package com.torvevia.datafederator.wrappers.SapNWBI.JCOAccess;

import java.util.HashSet;
import java.util.Locale;

public  enum SapLanguageMapping {

	AF("a"), 
	BG("W"), 
	CA("c"), 
	ZH("1"), 
	ZF("M"), 
	HR("6"), 
	CS("C"), 
	DA("K"),
    NL("N"), 	
    EN("E"),
    ET("9"),
    FI("U"),
    FR("F"),
    DE("D"),
    EL("G"),
    HE("B"),
    HU("H"),
    IS("b"),
    ID("i"),
    IT("I"),
    JA("J"),
    KO("3"),
    LV("Y"),
    LT("X"),
    MS("7"),
    NO("O"),
    PL("L"),    
    PT("P"),
    Z1("Z"),
    RO("4"),
    RU("R"),
    SR("0"),
    SH("d"),
    SK("Q"),
    SL("5"),
    ES("S"),
    SV("V"),
    TH("2"),
    TR("T"),
    UK("8");
	
	
	/**
	 * Filled once in the static initializer with every constant's code and only read afterwards.
	 * getSAPLanguage uses it to accept single-character input.
	 */
	private static HashSet<String> sapLanguageCodes = null;
	
	static{
	    sapLanguageCodes = new HashSet<String>();
	    for (SapLanguageMapping val : SapLanguageMapping.values()){
	    	sapLanguageCodes.add(val.getSAPLanguage());
	    }	    
	}
	
	private String sapLanguage;
	
	SapLanguageMapping(String sapLanguage) {
		this.sapLanguage = sapLanguage;
	}
	
	 public String getSAPLanguage() {
		 return sapLanguage;
	 }

	 /**
	  * Linear search by constant name that returns null when nothing matches, where valueOf would
	  * throw.
	  */
	 private static SapLanguageMapping value(String value) {
		 SapLanguageMapping[] values = SapLanguageMapping.values();
		 for (int i=0;  i< values.length;i++) {
			 if(values[i].toString().equals(value)){
				 return values[i];
			 }
		 }
		 return null;
	 }
    
    
    public static String getSAPLanguage(String languageCode) {
    	if   ( languageCode == null || languageCode.length()== 0) {
    		return null;
    	}
    	String trimedLanguageCode = languageCode.trim();
    	String langCode = null;
    	// For example "en_US" is longer than two characters, so it becomes "en", then "EN", which
    	// gives "E". An input like "a b" cuts to "a " and trims to "a", so it takes the
    	// single-character path.
    	if(trimedLanguageCode.length()>2){
    		langCode = trimedLanguageCode.substring(0,2).trim();
    	} else {
    		langCode =  trimedLanguageCode;
    	}
    	
    	if(langCode.length() == 2){
    		// A fixed locale keeps the default locale from changing how letters such as "i" are
    		// uppercased.
    		langCode = langCode.toUpperCase(Locale.ENGLISH);
    		SapLanguageMapping sapLang = value(langCode);
    		if(sapLang != null)
    			return sapLang.getSAPLanguage();
    	 }
    	
    	// The lookup is case-sensitive, so "E" is accepted but "e" is not. A two-letter name with
    	// no constant also ends in null, as does input that is blank after trimming.
    	if(langCode.length() == 1){
    		if ( sapLanguageCodes.contains(langCode)) {
    			return langCode;
    		}
    	}
    	
   		return null;
    }
}
