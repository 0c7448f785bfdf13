/*
 * Checked exception with a message; XMLNodeTree declares it on its child-node and simple-type
 * accessors.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception;

public class NotSupportedBaseTypeException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    public NotSupportedBaseTypeException(String msg)
    {
        super(msg);
    }
}
