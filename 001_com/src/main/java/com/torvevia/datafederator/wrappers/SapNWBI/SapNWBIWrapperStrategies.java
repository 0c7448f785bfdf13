/*
 * Lists the query strategies this wrapper offers, as a forward-only cursor. The constructor builds
 * a fixed list of two entries, a JOIN strategy and an OBJECT strategy, with display names
 * localized for the given locale. It then opens a single iterator over that list. Each next() call
 * moves the current entry forward, and the four getters read from that current entry.
 */
package com.torvevia.datafederator.wrappers.SapNWBI;

import com.torvevia.datafederator.common.Component;
import com.torvevia.datafederator.common.MessageHelper;
import com.torvevia.datafederator.spi.wrapper.WrapperException;
import com.torvevia.datafederator.spi.wrapper.WrapperStrategies;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SapNWBIWrapperStrategies implements WrapperStrategies {

    // Message keys of the strategy names shown to the user
    private static final String SAP_BW_JOIN_STRATEGY_NAME = "LABEL_SAP_BW_JOIN_STRATEGY_NAME";
    private static final String SAP_BW_OBJECT_STRATEGY_NAME = "LABEL_SAP_BW_OBJECT_STRATEGY_NAME";

    // Strategy types
    private static final String SAP_BW_JOIN_STRATEGY_TYPE = "JOIN";
    private static final String SAP_BW_OBJECT_STRATEGY_TYPE = "OBJECT";

    // Unique strategy keys
    public static final String SAP_BW_JOIN_STRATEGY_KEY = "SAP_BW_JOIN_STRATEGY";
    public static final String SAP_BW_OBJECT_STRATEGY_KEY = "SAP_BW_OBJECT_STRATEGY";

    /**
     * The list is filled once, in the constructor. Its order, JOIN first and then OBJECT, is the
     * order in which next() returns the entries.
     */
    private List<WrapperStrategy> wsList;
    /**
     * There is one iterator for the whole life of the object, so the strategies can be walked only
     * once. Neither close() nor any other method rewinds it.
     */
    private Iterator<WrapperStrategy> wsIterator;

    private class WrapperStrategy {
        private String key;
        private String name;
        private String type;
        private boolean isDefault;

        WrapperStrategy(String key, String name, String type, boolean isDefault) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.isDefault = isDefault;
        }

        public String getKey() {
            return this.key;
        }

        public String getName() {
            return this.name;
        }

        public String getType() {
            return this.type;
        }

        public boolean isDefault() {
            return this.isDefault;
        }
    }

    /**
     * This stays null until the first next() call that returns true. The getters dereference it,
     * so calling one before that point, or after close(), throws NullPointerException.
     */
    private WrapperStrategy wrapperStrategy = null;

    public SapNWBIWrapperStrategies(Locale locale) {
        Component component = SapNWBIWrapperRuntimeExceptionHelper.COMPONENT;

        wsList = new ArrayList<WrapperStrategy>();
        // Both entries are built with isDefault set to true, so isDefaultStrategy() returns true
        // for each of them.
        wsList.add(new WrapperStrategy(SAP_BW_JOIN_STRATEGY_KEY, MessageHelper.format(component, locale,
                SAP_BW_JOIN_STRATEGY_NAME, new Object[0]), SAP_BW_JOIN_STRATEGY_TYPE, true));
        wsList.add(new WrapperStrategy(SAP_BW_OBJECT_STRATEGY_KEY, MessageHelper.format(component, locale,
                SAP_BW_OBJECT_STRATEGY_NAME, new Object[0]), SAP_BW_OBJECT_STRATEGY_TYPE, true));

        wsIterator = wsList.iterator();
    }

    @Override
    public String getStrategyKey() throws WrapperException {
        return wrapperStrategy.getKey();
    }

    @Override
    public String getStrategyName() throws WrapperException {
        return wrapperStrategy.getName();
    }

    @Override
    public String getStrategyType() throws WrapperException {
        return wrapperStrategy.getType();
    }

    @Override
    public boolean isDefaultStrategy() throws WrapperException {
        return wrapperStrategy.isDefault();
    }

    @Override
    public boolean next() throws WrapperException {
        // If the list is exhausted, the current entry is left unchanged. After next() returns
        // false, the getters still describe OBJECT.
        boolean hasMore = wsIterator.hasNext();
        if (hasMore) {
            wrapperStrategy = wsIterator.next();
        }
        return hasMore;
    }

    @Override
    public void close() {
        // Only the current entry is cleared. The iterator stays where it was, so a later next()
        // returns false instead of starting over.
        wrapperStrategy = null;
    }

}
