/*
 * Parses the cluster's app ids from a system property and caches the last parse. isFromcache then
 * tells a caller whether the property still holds the text it was last parsed from.
 */
package kd.bos.instance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app ids registered in the cluster: the property "cluster.appIds", comma-separated.
 */
public class Cluster {

    private static volatile RegiestAppids cached;

    /**
     * The list loaded last, marked as from the cache while the property keeps its value.
     */
    public static RegiestAppids getClusterRegiestAppIds() {
        // The whole value is trimmed before the compare, so " a,b " matches "a,b".
        String value = System.getProperty("cluster.appIds", "").trim();
        RegiestAppids last = cached;
        if (last != null && last.value.equals(value)) {
            // A new wrapper around the same list, so the cached entry itself keeps fromcache
            // false.
            return new RegiestAppids(value, last.appids, true);
        }
        // For example, "a , b" splits to [a, b], a fixed-size list; an empty value gives an empty
        // list rather than [""].
        List<String> appids = value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split("\\s*,\\s*"));
        cached = new RegiestAppids(value, appids, false);
        return cached;
    }

    public static class RegiestAppids {

        private final String value;
        private final List<String> appids;
        private final boolean fromcache;

        RegiestAppids(String value, List<String> appids, boolean fromcache) {
            this.value = value;
            this.appids = appids;
            this.fromcache = fromcache;
        }

        public boolean isFromcache() {
            return fromcache;
        }

        public List<String> getAppids() {
            return appids;
        }
    }
}
