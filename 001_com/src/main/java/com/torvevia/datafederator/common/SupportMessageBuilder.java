package com.torvevia.datafederator.common;

/**
 * A SupportMessage builder for the internal error
 * reporting.
 */
public interface SupportMessageBuilder {

    /**
     * @return a message ready to report
     */
    public String buildSupportMessage();

}
