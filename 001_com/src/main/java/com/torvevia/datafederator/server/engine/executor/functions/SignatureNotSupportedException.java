/*
 * Checked exception type declaring no fields, messages or constructors itself.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

public class SignatureNotSupportedException extends Exception {
}
