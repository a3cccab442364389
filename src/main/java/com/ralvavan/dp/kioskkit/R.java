package com.ralvavan.dp.kioskkit;

/**
 * The resource ids the kioskkit uses, which are those of the application's R.
 */
public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static final int afdpkk_buy_test_issue = net.grupovox.cbo.R.string.afdpkk_buy_test_issue;
        public static final int afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__ = net.grupovox.cbo.R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__;
        public static final int afdpkk_inapp_store_configuration_problem = net.grupovox.cbo.R.string.afdpkk_inapp_store_configuration_problem;
        public static final int yes = net.grupovox.cbo.R.string.yes;
        public static final int no = net.grupovox.cbo.R.string.no;
    }
}
