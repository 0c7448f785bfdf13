/*
 * Tracks which named features are unlocked for each Features instance. A feature is unlocked by a
 * key whose Util.encrypt result must equal the digest stored for it. The static block builds the
 * feature table and a default array, unlocking any feature whose key is supplied as a system
 * property named leselect.core.feature.<name>. Each new instance starts from a copy of those
 * defaults and can unlock more on its own.
 */
package com.torvevia.datafederator.server.legacycore;

import com.torvevia.datafederator.server.util.Util;
import com.sap.tracelog.TraceLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Features {

    public static final String FEATURE_SHOW_PLAN = "SHOW_PLAN";

    /**
     * Cloning keeps unlocks made on one instance out of the defaults and out of other instances.
     */
    public Features() {

        this.unlockedFeatures = ((boolean[]) DEFAULT_UNLOCKED_FEATURES.clone());
    }

    /**
     * Unknown names return false silently, unlike isUnlocked, which also logs a warning. A wrong
     * key leaves the flag unchanged, and nothing in this class locks a feature again once it is
     * unlocked.
     */
    public synchronized boolean unlock(String featureName, String unlockKey) {
        FeatureInfo fi = (FeatureInfo) FEATURES.get(featureName);

        if (null == fi) {
            // not a valid feature
            return false;
        }

        String keyDigest = Util.encrypt(unlockKey);

        if (fi.digest.equals(keyDigest)) {
            // The feature name and the unlock key match
            this.unlockedFeatures[fi.index] = true;
            return true;
        }

        return false;
    }

    public synchronized boolean isUnlocked(String featureName) {
        FeatureInfo fi = (FeatureInfo) FEATURES.get(featureName);

        if (null == fi) {
            // not a valid feature
            TraceLog.Warning("Invalid feature name");
            return false;
        }

        return this.unlockedFeatures[fi.index];
    }
    

    private boolean unlockedFeatures[];

    private static final String FEATURE_PARAMETER_PREFIX = "leselect.core.feature.";

    private static final Map FEATURES = new HashMap();

    private static final boolean[] DEFAULT_UNLOCKED_FEATURES;

    static {
        // The index is the feature's slot in the boolean arrays, which are sized by
        // FEATURES.size(), so each new feature needs the next unused index.
        FEATURES.put(FEATURE_SHOW_PLAN, new FeatureInfo(0, "c48ff3a21b43157b1245d9e5a6e2db667cd6ab23"));

        DEFAULT_UNLOCKED_FEATURES = new boolean[FEATURES.size()];

        Iterator it = FEATURES.keySet().iterator();
        while (it.hasNext()) {
            String featureName = (String) it.next();
            FeatureInfo fi = (FeatureInfo) FEATURES.get(featureName);
            String propertyName = FEATURE_PARAMETER_PREFIX + featureName;
            String value = System.getProperties().getProperty(propertyName);

            if (null != value) {
                boolean ok = doUnlock(fi, value, DEFAULT_UNLOCKED_FEATURES);

                if (!ok) {
                    TraceLog.Warning("Unlocking feature failed");
                } else {
                	TraceLog.S("Feature successfully unlocked");
                }
            }
        }
    }

    private static final class FeatureInfo {

        FeatureInfo(int index, String digest) {
            super();
            this.index = index;
            this.digest = digest;
        }

        int index;

        String digest;
    }

    private static boolean doUnlock(FeatureInfo fi, String unlockKey, boolean unlockedFeatures[]) {
        String keyDigest = Util.encrypt(unlockKey);

        if (fi.digest.equals(keyDigest)) {
            // They match
            unlockedFeatures[fi.index] = true;
            return true;
        }

        return false;
    }
    
}
