/*
 * Lists the three authentication modes that AuthenticationParameters can be set to.
 */
package com.torvevia.datafederator.sourcedefiner;

public enum AuthenticationMode {
    configuredIdentity,
    callerImpersonation,
    principalMapping
  }
