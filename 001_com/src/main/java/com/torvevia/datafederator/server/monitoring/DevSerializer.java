package com.torvevia.datafederator.server.monitoring;

/**
 * Serializer used in development mode.
 * It builds predictable results by replacing sizes and times with constants.
 */
public class DevSerializer extends Serializer {

    @Override
    protected String formatMemoryUsedSize(Long size) {
        // A null size stays null so absent values still show as absent; any real size becomes the
        // same constant.
        return (size == null) ? null : "0.000000";
    }

    @Override
    protected String formatTimestamp(Long value) {
        return (value == null) ? null : "0";
    }

    @Override
    protected String formatJvmAvailableSize(Long size) {
        // Unlike the other overrides, null is not kept here: the constant is returned even for a
        // null size.
        return "1024.000000";
    }

    @Override
    protected String formatJvmTotalSize(Long size) {
        return "1024.000000";
    }

    @Override
    protected Long formatTime(Long time) {
        return (time == null) ? null : new Long(0);
    }

    @Override
    protected String formatQueryID(QueryInfo query) {
        // Uses the short query ID so development output does not change from one run to the next.
        return query.getShortQueryID();
    }


    // Overrides method in SuperClass
    @Override
    protected String getSQLQueryMonitoring() {
        return "QUERY MONITORING WITH TEST";
    }

}
