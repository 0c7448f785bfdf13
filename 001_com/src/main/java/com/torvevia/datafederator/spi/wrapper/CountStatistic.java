/*
 * Holds a count, which may be a percentage, with the expiry timestamp required by Statistic, all
 * fixed at construction.
 */
package com.torvevia.datafederator.spi.wrapper;

public class CountStatistic implements Statistic {
    private double count;
    private long expiryDate;
    private boolean isPercentage;


    public CountStatistic(
        double count,
        long expiryDate,
        boolean isPercentage){

        this.count = count;
        this.expiryDate = expiryDate;
        this.isPercentage = isPercentage;
    }

    /**
     * Shortcut for a plain count that never expires: the expiry is NO_EXPIRATION (-1) and
     * isPercentage is false.
     */
    public CountStatistic(
        double count){

        this.count = count;
        this.expiryDate = NO_EXPIRATION;
        this.isPercentage = false;
    }

    public double getCount() {
        return count;
    }

    public boolean isPercentage() {
        return isPercentage;
    }

    public long getExpiryDate() {
        return expiryDate;
    }
}
