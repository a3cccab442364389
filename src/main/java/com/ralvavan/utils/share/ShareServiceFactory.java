/*
 * Each constant carries the package name of the app that serves it; DefaultShare sets that package
 * on its send intent so the share goes straight to that app.
 */
package com.ralvavan.utils.share;

/**
 * The services a text can be shared to, each the app that serves it.
 */
public class ShareServiceFactory {

    public enum ShareServiceEnum {
        FACEBOOK("com.facebook.katana"),
        TWITTER("com.twitter.android"),
        GMAIL("com.google.android.gm");

        private final String _packageName;

        ShareServiceEnum(String packageName) {
            _packageName = packageName;
        }

        public String getPackageName() {
            return _packageName;
        }
    }
}
