/*
 * Stand-in for Google Analytics' HitBuilders under the obfuscated names the reader's stats call
 * (com.google.android.gms.analytics.b): a is the event builder, c the item builder, d the screen
 * view builder, e the transaction builder; each one's a() builds the hit's values.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class b {

    /** Event: a(String) category, b action, c label, a(long) value. */
    public static class a {
        /**
         * Every builder here stores its values under plain names such as category, value, sku or
         * revenue, and stores numbers as their Java string form; the real builders use Measurement
         * Protocol keys.
         */
        private final Map<String, String> _hit = HitBuilders.hit("event");

        public a a(String category) {
            _hit.put("category", category);
            return this;
        }

        public a b(String action) {
            _hit.put("action", action);
            return this;
        }

        public a c(String label) {
            _hit.put("label", label);
            return this;
        }

        public a a(long value) {
            _hit.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(_hit);
        }
    }

    /** Item: a(String) transaction id, c sku, b name, a(double) price, a(long) quantity. */
    public static class c {
        private final Map<String, String> _hit = HitBuilders.hit("item");

        public c a(String transactionId) {
            _hit.put("transactionId", transactionId);
            return this;
        }

        public c c(String sku) {
            _hit.put("sku", sku);
            return this;
        }

        public c b(String name) {
            _hit.put("name", name);
            return this;
        }

        public c a(double price) {
            _hit.put("price", String.valueOf(price));
            return this;
        }

        public c a(long quantity) {
            _hit.put("quantity", String.valueOf(quantity));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(_hit);
        }
    }

    /** Screen view, of the tracker's screen name. */
    public static class d {
        public Map<String, String> a() {
            return HitBuilders.hit("screenview");
        }
    }

    /** Transaction: a(String) id, a(double) revenue, b affiliation. */
    public static class e {
        private final Map<String, String> _hit = HitBuilders.hit("transaction");

        public e a(String transactionId) {
            _hit.put("transactionId", transactionId);
            return this;
        }

        public e a(double revenue) {
            _hit.put("revenue", String.valueOf(revenue));
            return this;
        }

        public e b(String affiliation) {
            _hit.put("affiliation", affiliation);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(_hit);
        }
    }
}
