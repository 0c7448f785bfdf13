package com.torvevia.datafederator.designer.old.xml;

import java.util.HashMap;

public class XmlStringEncoder {

	private static HashMap<Character, String> encodings;
	
	private static String encoding = "UTF-8";	

	static {
		// Each mapped character is replaced by its entity; characters 0 to 31, including tab,
		// newline and carriage return, map to an empty string and are dropped.
		encodings = new HashMap<Character, String>(40);

		// Double quote: 34
		int nb = Integer.parseInt("34");
		Character c = new Character((char) nb);
		encodings.put(c, "&quot;");
		
		// Anpersant: 38
		nb = Integer.parseInt("38");
		c = new Character((char) nb);
		encodings.put(c, "&amp;");
		
		// Infrieur:  60
		nb = Integer.parseInt("60");
		c = new Character((char) nb);
		encodings.put(c, "&lt;");
		
		// Suprieur:  62
		nb = Integer.parseInt("62");
		c = new Character((char) nb);
		encodings.put(c, "&gt;");
		
		// Caractres non affichables
		for (int i = 0; i < 32; i++) {
			c = new Character ((char)i);
			encodings.put(c,"");
		}
	}
	
	public static String getEncoding() {
		return encoding;
	}

	/**
	 * This rebuilds the same table and default encoding as the static block, undoing any outside
	 * changes to them.
	 */
	public static void init() {
		encoding = "UTF-8";
		encodings = new HashMap<Character, String>(40);

		// Double quote: 34
		int nb = Integer.parseInt("34");
		Character c = new Character((char) nb);
		encodings.put(c, "&quot;");
		
		// Anpersant: 38
		nb = Integer.parseInt("38");
		c = new Character((char) nb);
		encodings.put(c, "&amp;");
		
		// Infrieur:  60
		nb = Integer.parseInt("60");
		c = new Character((char) nb);
		encodings.put(c, "&lt;");
		
		// Suprieur:  62
		nb = Integer.parseInt("62");
		c = new Character((char) nb);
		encodings.put(c, "&gt;");
		
		// Caractres non affichables
		for (int i = 0; i < 32; i++) {
			c = new Character ((char)i);
			encodings.put(c,"");
		}
	}
	
	/*
	 * Encode the string to be writted
	 */
	public static String encode(String s) {
		// Null encodes to an empty string, so callers never get null back. For example, a<b"c
		// becomes a&lt;b&quot;c.
		if (s != null) {
			StringBuffer res = new StringBuffer();
	
			// Read the chain and replace the special chars
			for (int i = 0; i < s.length(); i++) {
				Character c = new Character(s.charAt(i));
				String transform = encodings.get(c);
				
				// No modification for this char => write as it is
				if (transform == null) res.append(c.toString());
				
				// Write the encoded chain
				else res.append(transform);			
			}
				
			return res.toString();
		}
		
		return "";
	}
}
