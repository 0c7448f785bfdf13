/*
 * Escapes SQL LIKE wildcards so names can be passed as exact metadata patterns. One form escapes
 * backslash, % and _ with a backslash; the other prefixes any listed character with a chosen
 * escape.
 */
package com.torvevia.datafederator.sourcedefiner.connection;

public class WildcardQuoter {

  public WildcardQuoter() {
  }

  /**
   * Escapes a backslash, then '%' and then '_' with a backslash, for example "a%b_c" gives
   * "a\%b\_c". Null input throws.
   */
  public static String quote(String s) {
    int idx;
    int from;
    // Backslashes are doubled first so the escapes added afterwards are not doubled again.
    s = s.replace("\\", "\\\\");
    from = 0;
    StringBuffer sb = null;
    idx = s.indexOf('%', from);
    if(idx != -1) {
      for (sb = new StringBuffer(); idx != -1; idx = s.indexOf('%', from)) {
        sb.append(s.substring(from, idx));
        sb.append("\\%");
        from = idx + 1;
      }

      sb.append(s.substring(from));
      s = sb.toString();
    }
    from = 0;
    idx = s.indexOf('_', from);
    if(idx != -1) {
      if(sb == null) {
        sb = new StringBuffer();
      } else {
        // Reuses the buffer from the % pass after clearing it, since that text is already in s.
        sb.setLength(0);
      }
      for (; idx != -1; idx = s.indexOf('_', from)) {
        sb.append(s.substring(from, idx));
        sb.append("\\_");
        from = idx + 1;
      }

      sb.append(s.substring(from));
      s = sb.toString();
      return s;
    } else {
      return s;
    }
  }

  public static String quote(String input, String wildcardList, char escape) {
    // Null input returns null; e.g. "a_b" with list "%_\\" and escape '\\' gives a\_b, and a
    // backslash becomes two.
    if(input == null) {
      return null;
    } else {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < input.length(); i++) {
        char c = input.charAt(i);
        if(wildcardList.indexOf(c) != -1) {
          sb.append(escape);
        }
        sb.append(c);
      }

      return sb.toString();
    }
  }
}
