/*
 * Checked exception with no message or fields; its type alone signals the condition.
 */
package com.torvevia.datafederator.spi.wrapper;

public class InvalidUnionQueryException extends Exception
{
}
