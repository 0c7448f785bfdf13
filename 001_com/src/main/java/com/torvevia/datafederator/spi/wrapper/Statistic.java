package com.torvevia.datafederator.spi.wrapper;

/**
 * An abstraction representing a statistic. A statistic has a expiry date which
 * specifies the validity of the data.
 *
 * @see WrapperStatistics
 */

public interface Statistic {

    /**
     * This constant can be used to set the "expiry date".
    * 
     * It means that the value of the statistic has to be considered to have no expiry date.
     * This means that the cache manager will consider the object to be valid.
     */
    public static final long NO_EXPIRATION = -1;

    /**
     * Expiry date of this statistic. This date must be set to the next time the value will be assumed to be outdated.
     * This way the query optimizer knows how long it can reuse the value of the statistic until execution plans may be outdated.
     * @return Validity date
    */
    public long getExpiryDate();
}
