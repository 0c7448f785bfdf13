/*
 * Escapes a string for HTML in five passes, in this order: '&' becomes &amp;, '"' becomes &quot;,
 * '<' becomes &lt;, '>' becomes &gt;, and a newline becomes <BR>. The result of each pass is the
 * input to the next. The order matters. Ampersands go first so that entities added later are not
 * escaped again. Newlines go last so that the brackets of the inserted <BR> stay as they are. For
 * example, "a<b\n" gives "a&lt;b<BR>".
 */
package com.torvevia.datafederator.server.util;

import com.sap.tracelog.TraceLog;

/**
 * Encodes HTML entities.
 */
public class HTMLEntitiesEncoder {
    /**
     * Encodes all the HTML entities from input.
     * 
     * @param input
     *            String
     * @return String
     */
    public static String encode(String input) {
        // Keeps the unmodified text for the trace message, because input is reassigned after each
        // pass that finds a match.
        String old = input;
        if(old == null)
            return null;
        
        int from = 0, idx;
        StringBuffer result = null;
        
        // When the character is absent, the whole pass is skipped and input is not rebuilt.
        idx = input.indexOf('&', from);
        if (idx != -1) {
            result = new StringBuffer();
            while (idx != -1) {
                result.append(input.substring(from, idx));
                result.append("&amp;");
                from = idx + 1;
                idx = input.indexOf('&', from);
            }
            // Appends the text after the last match. This also covers a match at the very end,
            // where the tail is empty.
            result.append(input.substring(from));
            input = result.toString();
        }
        
        from = 0;
        
        idx = input.indexOf('"', from);
        if (idx != -1) {
            // A single buffer is shared by all passes. It is created on first need and cleared
            // here so that text from an earlier pass does not carry over.
            if(result == null)
                result = new StringBuffer();
            else result.setLength(0);
            
            while (idx != -1) {
                result.append(input.substring(from, idx));
                result.append("&quot;");
                from = idx + 1;
                idx = input.indexOf('"', from);
            }
            result.append(input.substring(from));
            input = result.toString();
        }
        
        from = 0;
        
        idx = input.indexOf('<', from);
        if (idx != -1) {
            if(result == null)
                result = new StringBuffer();
            else result.setLength(0);
            
            while (idx != -1) {
                result.append(input.substring(from, idx));
                result.append("&lt;");
                from = idx + 1;
                idx = input.indexOf('<', from);
            }
            result.append(input.substring(from));
            input = result.toString();
        }
        
        from = 0;
        
        idx = input.indexOf('>', from);
        if (idx != -1) {
            if(result == null)
                result = new StringBuffer();
            else result.setLength(0);
            
            while (idx != -1) {
                result.append(input.substring(from, idx));
                result.append("&gt;");
                from = idx + 1;
                idx = input.indexOf('>', from);
            }
            result.append(input.substring(from));
            input = result.toString();
        }
        
        from = 0;
        
        idx = input.indexOf('\n', from);
        if (idx != -1) {
            if(result == null)
                result = new StringBuffer();
            else result.setLength(0);
            
            while (idx != -1) {
                result.append(input.substring(from, idx));
                result.append("<BR>");
                from = idx + 1;
                idx = input.indexOf('\n', from);
            }
            result.append(input.substring(from));
            input = result.toString();
        }
        
        // Runs on every non-null input, including inputs where no pass changed anything.
        TraceLog.S("Quoted " + old + " into " + input);
        
        return input;
    }
}
