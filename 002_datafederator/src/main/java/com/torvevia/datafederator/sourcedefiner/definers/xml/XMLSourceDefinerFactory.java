/*
 * Hands out one shared factory that builds XML source definers: getInstance creates it on first
 * call and returns the same object afterwards. Each createSourceDefiner call returns a new
 * XMLSourceDefinerImpl, and the Locale overload first passes the locale to Messages.setLocale.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml;

import com.torvevia.datafederator.sourcedefiner.Messages;
import com.torvevia.datafederator.sourcedefiner.definers.xml.impl.XMLSourceDefinerImpl;
import com.torvevia.datafederator.sourcedefiner.impl.SourceDefinerAbstractFactory;

import java.util.Locale;

public class XMLSourceDefinerFactory extends SourceDefinerAbstractFactory{
	private static XMLSourceDefinerFactory instance = null;
	private XMLSourceDefinerFactory(){
		
	}//Constructeur privé
	
	//Instance unique non préinitialisée
    public static XMLSourceDefinerFactory getInstance() {
        if (instance == null){
            instance = new XMLSourceDefinerFactory();
        }
        return instance;
     }
	
	public XMLSourceDefiner createSourceDefiner(){
		return new XMLSourceDefinerImpl();
	}
	
	public XMLSourceDefiner createSourceDefiner(Locale locale){
		Messages.setLocale(locale);
	    return this.createSourceDefiner();
	}

}
