/*
 * Reads SOAP header settings from the attributes of one InfoNode; the header value goes through
 * PrintableEncrypt.decrypt only when ISVALUEENCRYPTED is exactly the string "true".
 */
package com.torvevia.datafederator.wrappers.XML.Commons.MetaData.Impl;

import com.torvevia.datafederator.spi.wrapper.InfoNode;
import com.torvevia.datafederator.wrappers.PrintableEncrypt;

public class SOAPHeaderDescriptor {
private InfoNode in;

public SOAPHeaderDescriptor(InfoNode pin) {
  in = pin;
}

public String getRole() {
  return in.getAttributeValue("ROLE");
}

public String getMustUnderstand() {
  return in.getAttributeValue("MUSTUNDERSTAND");
}

public String getXMLSerialization() {

  String value = in.getAttributeValue("HEADERVALUE");

  // A missing HEADERVALUE returns null before the encryption flag is looked at.
  if(null == value) {
    return value;
  }

  String isValueEncrypted = in.getAttributeValue("ISVALUEENCRYPTED");
  if("true".equals(isValueEncrypted)) {
    return PrintableEncrypt.decrypt(value);
  }
  else {
    return value;
  }

}
}
