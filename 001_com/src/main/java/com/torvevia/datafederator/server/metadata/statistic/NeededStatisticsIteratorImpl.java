/*
 * Exposes a collection of statistics value holders as a forward-only StatisticsIterator. The
 * constructor copies and sorts the holders once, next advances through that sorted copy, and every
 * getter reads from the holder that next last returned. Getters are valid only after next has
 * returned true, and next must not be called after close.
 */
package com.torvevia.datafederator.server.metadata.statistic;

import com.torvevia.datafederator.server.metadata.MetaDataException;
import com.torvevia.datafederator.server.metadata.StatisticsIterator;
import com.torvevia.datafederator.server.metadata.StatisticsType;
import com.torvevia.datafederator.server.metadata.StatisticsUsagePolicyType;
import com.torvevia.datafederator.server.metadata.StatisticsValueHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This iterator implementation presents a set of StatisticsValueHolders as a
 * StatisticsIterator
 */
public class NeededStatisticsIteratorImpl implements StatisticsIterator {

    private Iterator<StatisticsValueHolder> values;
    /**
     * Null until the first successful next; it stays on the last holder once next returns false.
     */
    private StatisticsValueHolder currentValue;

    /**
     * Copies into a new list before sorting, so the caller's collection is not reordered and
     * holders added to it later are not seen. The order is whatever StatisticsIteratorComparator
     * defines.
     */
    public NeededStatisticsIteratorImpl(Collection<StatisticsValueHolder> stats) {
        List<StatisticsValueHolder> valuesList = new ArrayList<StatisticsValueHolder>(
                stats.size());
        valuesList.addAll(stats);
        Collections.sort(valuesList, new StatisticsIteratorComparator());
        this.values = valuesList.iterator();
    }

    public String getCatalogName() {
        return currentValue.getCatalogName();
    }

    public String getColumnName() {
        return currentValue.getColumnName();
    }

    public long getLastUpdateTime() {
        return currentValue.getTime();
    }

    public StatisticsUsagePolicyType getPolicy() {
        return currentValue.getPolicy();
    }

    public String getSchemaName() {
        return currentValue.getSchemaName();
    }

    public String getSecondaryColumnName() {
        return currentValue.getSecondaryColumnName();
    }

    public long getSourceLastUpdateTime() {
        return currentValue.getSourceTime();
    }

    public long getSourceValue() {
        return currentValue.getSourceValue();
    }

    public StatisticsType getStatisticsType() {
        return currentValue.getStatisticsType();
    }

    public String getTableName() {
        return currentValue.getTableName();
    }

    public long getUserLastUpdateTime() {
        return currentValue.getUserTime();
    }

    public long getUserValue() {
        return currentValue.getUserValue();
    }

    public long getValue() {
        return currentValue.getValue();
    }

    public boolean isSourceValueAvailable() {
        return currentValue.isSourceValueAvailable();
    }

    public boolean isUserValueAvailable() {
        return currentValue.isUserValueAvailable();
    }

    public boolean isValueAvailable() {
        return currentValue.isValueAvailable();
    }

    /**
     * Drops both references so the holders can be reclaimed; any later call fails on null.
     */
    public void close() {
        values = null;
        currentValue = null;

    }

    /**
     * Returns false at the end without clearing currentValue, so getters still read the last
     * entry.
     */
    public boolean next() throws MetaDataException {
        if (values.hasNext()) {
            currentValue = values.next();
            return true;
        }
        return false;
    }

}
