/*
 * Wraps a map of query hints and reads its CUID entry, either raw or as a CUID='value'
 * declaration; the hint comment delimiters are shared as constants.
 */
package com.torvevia.datafederator.server.engine.analyser;

import java.util.Map;

public class Hints
{
    private Map<String, String> hints;
    
    
    public static final String CUID_KEY = "CUID";
    
    public static final String OPEN_HINT_DECLARATION = "/*+";

    public static final String CLOSE_HINT_DECLARATION = "*/";    
    

    public Hints(Map<String, String> hints)
    {
        this.hints = hints;
        
    }

    public String getCUID()
    {
        return hints.get(CUID_KEY);
    }
    
    public String getCUIDDeclaration()
    {
       // A map without a CUID entry yields CUID='null'.
       return CUID_KEY + "=" + "'" + hints.get(CUID_KEY) + "'";
    }

}
