/*
 * Gathers the connection layer's mutable static settings, the protocol version, and enums that
 * translate server codes into values. The enum lookups scan values() in order and fall back on a
 * default instead of failing, so an unknown server code never throws.
 */
package com.ralvavan.dp.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings and constants shared by the connection layer. The application sets the market and the
 * licence types it accepts before the ConnectionHelper is initialized.
 */
public final class ConnectionGlobals {

    /**
     * Market place sent as "deviceId" with every request: "2" Google Play, "4" Amazon.
     */
    public static String MARKET_TYPE_ID = "2";

    /**
     * <code>true</code> when the in-app purchases run in the store's sandbox.
     */
    public static boolean MARKET_INN_APP_SANDBOX_MODE = false;

    /**
     * The licence SKUs this application accepts. When the list is not empty and the certificate
     * lists none of them, the demo mode is started.
     */
    public static List<String> APPLICATION_LICENCE_TYPE = new ArrayList<String>();

    /**
     * Version of the protocol, sent as "version" with every request.
     */
    public static final String DPCONNECTION_VERSION = "2.0";

    /**
     * The constructor is private, so the class is only used through its statics.
     */
    private ConnectionGlobals() {
    }

    /**
     * The publishing portal the certificate was issued by.
     */
    public enum AFDPPortalType {
        /**
         * Names the portal kinds; no lookup from a server string is defined for them here.
         */
        AFDPPortalTypeAVE, AFDPPortalTypeQuark
    }

    /**
     * Availability of an issue, sent as the "filter" of the issue requests.
     */
    public enum IssueAvailability {
        All(0), ReadyForSale(1), RemoveFromSale(2), SoldOut(3);

        private int _filterCode;

        /**
         * Enum constructors are private, so the four availabilities above are the only ones.
         */
        private IssueAvailability(int filterCode) {
            _filterCode = filterCode;
        }

        public int getFilterCode() {
            return _filterCode;
        }

        /**
         * @param filterCode a filter code sent by the server
         * @return the availability matching the code, All when none matches.
         */
        public static IssueAvailability getIssueAvailability(int filterCode) {
            for (IssueAvailability availability : values()) {
                if (availability._filterCode == filterCode) {
                    return availability;
                }
            }
            // An unknown code such as 7 maps to All, whose own code is 0.
            return All;
        }
    }

    /**
     * The images of an issue the media server gives.
     */
    public enum IssueImageType {
        AFDPConnectionIssueImageThumb, AFDPConnectionIssueImagePreview, AFDPConnectionIssueImageSummary,
        AFDPConnectionIssueImageMiniThumb
    }

    /**
     * Kind of a product sold for a title: a single issue or a subscription.
     */
    public enum ProductKind {
        /**
         * The strings are the kinds as the server writes them, and getProductKind compares against
         * them.
         */
        Issue("issue"), Subscription("subscription");

        private String _productKind;

        private ProductKind(String productKind) {
            _productKind = productKind;
        }

        public String getProductKind() {
            return _productKind;
        }

        /**
         * @param productKind a kind sent by the server
         * @return the matching kind, Issue when none matches.
         */
        public static ProductKind getProductKind(String productKind) {
            for (ProductKind kind : values()) {
                // The match ignores case, so "SUBSCRIPTION" gives Subscription. A null argument
                // matches nothing, because equalsIgnoreCase returns false for null, so the result
                // is Issue.
                if (kind._productKind.equalsIgnoreCase(productKind)) {
                    return kind;
                }
            }
            return Issue;
        }
    }
}
