/*
 * Keeps a component, a message key and format arguments instead of a fixed text, and builds the
 * message on demand through MessageHelper.format. getMessage always formats with the JVM default
 * locale. getLocalizedMessage uses the locale field, which starts as that default and can be
 * changed with setLocale before the text is read.
 */
package com.torvevia.datafederator.spi.cluster;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.common.i18n.Localizable;

import java.util.Locale;

/**
 * Exceptions coming from ClusterModule
 *
 */
public class ClusterModuleException extends Exception implements Localizable
{
        private static final long serialVersionUID = 1L;

        private Component           component;

        protected Locale            locale         = Locale.getDefault();

        private String              messageKey;

        private Object[]            arguments;

        public ClusterModuleException(Component component, String messageKey,
                Object[] arguments)
        {
                this.component = component;
                this.messageKey = messageKey;
                this.arguments = arguments;
        }

        public ClusterModuleException(Component component, String messageKey)
        {
                // The two shorter constructors delegate to the full one: no arguments becomes an
                // empty array, and one string becomes a one-element array.
                this(component, messageKey, new Object[0]);
        }

        public ClusterModuleException(Component component, String messageKey,
                String argument)
        {
                this(component, messageKey, new Object[] { argument });
        }

        public void setLocale(Locale locale)
        {
                this.locale = locale;
        }

        public String getMessageKey()
        {
                return messageKey;
        }

        /**
         * The locale set through setLocale is ignored here and affects only getLocalizedMessage.
         */
        public String getMessage()
        {
                return MessageHelper.format(component, Locale.getDefault(),
                        messageKey, arguments);
        }

        public String getLocalizedMessage()
        {
                return MessageHelper.format(component, locale, messageKey,
                        arguments);
        }
}
