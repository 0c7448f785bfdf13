package com.torvevia.datafederator.server.engine.planinfo;

/**
 * Lexical analyser. Used to generate XML tags.
 */
public class XmlLexer {

  /** Quote character ("). */
  public static final String QUOTE = "&quot;";

  /** Apostrophe character ('). */
  public static final String APOSTROPHE = "&apos;";

  /** Ampersand character (&). */
  public static final String AMPERSAND = "&amp;";

  /** Less than character (<). */
  public static final String LESS_THAN = "&lt;";

  /** Greater than character (>). */
  public static final String GREATER_THAN = "&gt;";

  /** CDATA opening. */
  protected static final String CDATA_OPEN = "<![CDATA[";

  /** CDATA closing. */
  protected static final String CDATA_CLOSE = "]]>";

  /** Specifies to indent something */
  public enum Indent {
    YES, NO
  }

  /** Specifies if attributes added */
  public enum Attribute {
    YES, NO
  }

  /** Specifies to add a line separator */
  public enum Newline {
    YES, NO
  }

  /** New line character. */
  protected char newline = '\n';

  /** Indentation buffer. */
  protected String indent = "                                                                                                                                                                                             ";

  /** Indentation step. */
  protected int step = 4;

  /** Level position. */
  protected int level = 0;

  /** Document buffer. */
  protected StringBuilder buffer = new StringBuilder();

  /**
   * Generates the XML header.
   */
  protected void generateXMLHeader() {
    buffer.append("<?xml version='1.0' encoding='UTF-8'?>");
    newline();
  }

  /**
   * Closes an XML tag. E.g. {@code </TAG>}
   * 
   * @param name tag name
   * @param indent specify if the text must be indented
   * @param newline specify if new line must be added
   */
  protected void closeTag(String name, Indent indent, Newline newline) {
    if (indent == Indent.YES) {
      indent();
    }
    buffer.append("</" + name + ">");
    if (newline == Newline.YES) {
      newline();
    }
  }

  /**
   * Closes an XML tag that has been opened with attributes. E.g. {@code >}
   * 
   * @param newline specify if new line must be added
   */
  protected void closeOpenTag(Newline newline) {
    buffer.append(">");
    if (newline == Newline.YES) {
      newline();
    }
  }

  /**
   * Closes an XML element. E.g. {@code />}
   * 
   * @param indent specify if the text must be indented
   * @param newline specify if new line must be added
   */
  protected void closeElement(Indent indent, Newline newline) {
    if (indent == Indent.YES) {
      indent();
    }
    buffer.append("/>");
    if (newline == Newline.YES) {
      newline();
    }
  }

  /**
   * Indents the text. Adds spaces before the beginning of the text.
   */
  protected void indent() {
    // The indent string is a fixed run of spaces, so step * level must not exceed its length or
    // substring throws.
    buffer.append(indent.substring(0, step * level));
  }

  /**
   * Opens an XML tag. E.g. {@code <TAG>}
   * 
   * @param name tag name
   * @param attribute specify if attributes must be added
   * @param newline specify if new line must be added
   */
  protected void openTag(String name, Attribute attribute, Newline newline) {
    indent();
    if (attribute == Attribute.YES) {
      // The tag is left open so attributes can follow, and the caller must end it with
      // closeOpenTag or closeElement.
      buffer.append("<" + name);
    }
    else {
      buffer.append("<" + name + ">");
    }
    if (newline == Newline.YES) {
      newline();
    }
  }

  /**
   * Adds a newline to the document.
   */
  private void newline() {
    buffer.append(newline);
  }

  /**
   * Adds an attribute and its value. E.g. '{@code <TAG name='value'> }
   * 
   * @param name attribute name
   * @param value attribute value
   * @param indent specify if the text must be indented
   * @param newline specify if new line must be added
   */
  protected void addAttribute(String name, Object value, Indent indent, Newline newline) {
    // Without indentation a single space separates the attribute from the tag name or from the
    // attribute before it.
    if (indent == Indent.YES) {
      indent();
    }
    else {
      buffer.append(' ');
    }
    buffer.append(name);
    buffer.append("='");
    // A null value gives an empty attribute, written as name=''.
    if (value != null) {
      // Values are quoted with apostrophes, so escaping the apostrophe keeps the attribute well
      // formed.
      buffer.append(escape(value.toString()));
    }
    buffer.append('\'');
    if (newline == Newline.YES) {
      newline();
    }
  }

  /**
   * Adds an attribute and its value if its value is not null. E.g. '{@code <TAG
   * name='value'> }
   * 
   * @param name attribute name
   * @param value attribute value
   * @param indent specify if the text must be indented
   * @param newline specify if new line must be added
   */
  protected void addOptionalAttribute(String name, Object value, Indent indent, Newline newline) {
    if (value != null) {
      addAttribute(name, value.toString(), indent, newline);
    }
  }

  /**
   * Adds an attribute and its value if a conditional test succeed. E.g. '{@code
   * <TAG name='value'> }
   * 
   * @param name attribute name
   * @param value attribute value
   * @param condition parameter used to evaluate the condition
   * @param indent specify if the text must be indented
   * @param newline specify if new line must be added
   */
  protected void addOptionalAttribute(String name, Object value, boolean condition, Indent indent, Newline newline) {
    if (condition) {
      // Unlike the overload above, this version calls toString without a null check, so value must
      // not be null when condition is true.
      addAttribute(name, value.toString(), indent, newline);
    }
  }

  /**
   * Adds a simple element i.e. {@code <TAG>value</TAG>}.
   * 
   * @param name tag name
   * @param value text value
   */
  protected void addSimpleElement(String name, Object value) {
    openTag(name, Attribute.NO, Newline.NO);
    if (value != null) {
      // Element text is appended without escaping, unlike attribute values.
      buffer.append(value.toString());
    }
    closeTag(name, Indent.NO, Newline.YES);
  }

  /**
   * Adds a comment {@code <!-- comment -->} to the document.
   * 
   * @param comment comment
   */
  protected void addComment(String comment) {
    indent();
    buffer.append("<!--");
    newline();
    buffer.append(comment);
    indent();
    buffer.append("-->");
    newline();
  }

  /**
   * Adds an empty XML element. E.g. {@code <TAG/>}
   * 
   * @param name tag name
   */
  protected void addEmptyElement(String name) {
    openTag(name, Attribute.YES, Newline.NO);
    closeElement(Indent.NO, Newline.YES);
  }

  /**
   * Adds CDATA text. E.g. {@code <![CDATA[text]]> }
   * 
   * @param text text value
   */
  protected void addCDATA(String text) {
    buffer.append(CDATA_OPEN);
    buffer.append(text);
    buffer.append(CDATA_CLOSE);
  }

  /**
   * Adds PCDATA text.
   * 
   * @param text text value
   */
  protected void addPCDATA(Object text) {
    buffer.append(text.toString());
  }

  /**
   * Replaces &, ', <, >, (") by the corresponding XML representation.
   * 
   * @param input any text
   * @return escaped text
   */
  private String escape(String input) {
    StringBuilder sb = new StringBuilder(input);
    int length = sb.length();
    // The loop runs backward so that inserting an entity never shifts characters that have not
    // been examined yet.
    for (int i = length - 1; i >= 0; i--) {
      switch (sb.charAt(i)) {
        case '<':
          // The entity is inserted after the character and then the character is deleted, so '<'
          // at index i becomes "&lt;" starting at i.
          sb.insert(i + 1, LESS_THAN);
          sb.deleteCharAt(i);
          break;
        case '>':
          sb.insert(i + 1, GREATER_THAN);
          sb.deleteCharAt(i);
          break;
        case '&':
          sb.insert(i + 1, AMPERSAND);
          sb.deleteCharAt(i);
          break;
        case '\'':
          sb.insert(i + 1, APOSTROPHE);
          sb.deleteCharAt(i);
          break;
        case '"':
          sb.insert(i + 1, QUOTE);
          sb.deleteCharAt(i);
          break;
      }
    }
    return sb.toString();
  }

}
