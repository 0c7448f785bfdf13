/*
 * Checked exception that carries only a message; its package-private constructor means only code
 * in this package can create one.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception;

/**
 * The XRMapper exception
 */
public class MapperException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    MapperException(String msg)
    {
        super(msg);
    }
}
