/*
 * Stand-in for AT Internet's Xiti hit, under the obfuscated name com.a.c the app calls (the SDK is
 * not served by any registry as called): the values of one hit, a page view, a click or an order,
 * given to the tracker (com.a.g) by b().
 */
package com.a;

import java.util.HashMap;
import java.util.Map;

public class c {

    /** The kinds of click. */
    public enum b {
        download, action
    }

    private final Map<String, String> _values = new HashMap<String, String>();

    public void put(String key, String value) {
        _values.put(key, value);
    }

    /** The page viewed. */
    public void f(String page) {
        _values.put("page", page);
    }

    /** A click of the given kind, in a chapter. */
    public void a(String chapter, String label, b kind) {
        _values.put("chapter", chapter);
        _values.put("click", label);
        _values.put("clickType", kind.name());
    }

    /** The product of an order. */
    public void d(String product) {
        _values.put("product", product);
    }

    /** The order's id. */
    public void c(String orderId) {
        _values.put("order", orderId);
    }

    /** The order's amount. */
    public void e(String price) {
        _values.put("price", price);
    }

    /** The store of an order. */
    public void g(String store) {
        _values.put("store", store);
    }

    /** The order's status. */
    public void h(String status) {
        _values.put("status", status);
    }

    /** The order's payment mode. */
    public void b(String payment) {
        _values.put("payment", payment);
    }

    /** Gives the hit to the tracker, which sends it at the next flush. */
    public void b() {
        g.buffer(new HashMap<String, String>(_values));
    }
}
