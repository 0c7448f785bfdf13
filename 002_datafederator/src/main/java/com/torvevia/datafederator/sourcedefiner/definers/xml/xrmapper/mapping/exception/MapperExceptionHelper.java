/*
 * Factory methods for MapperException. Code outside this package uses the public overload, which
 * makes the given text the message; the package-private overload uses the message id itself as the
 * message.
 */
package com.torvevia.datafederator.sourcedefiner.definers.xml.xrmapper.mapping.exception;

import java.util.Locale;

public class MapperExceptionHelper
{
    static MapperException createMapperException(String msgId,
                                                 Object argv[])
    {
        return new MapperException(msgId);
    }

    public static MapperException createMapperException(Class source,
                                                        String text)
    {
        return new MapperException(text);
    }

    static String translateMessage(String messageKey,
                                   Object argv[],
                                   Locale locale)
    {
        return null;
    }
}
