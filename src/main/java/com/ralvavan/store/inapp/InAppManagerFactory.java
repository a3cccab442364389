/*
 * Picks which store's InAppManager the app uses. Callers first add the allowed profiles in their
 * order of preference, then call createInAppManager. That call walks the list one store at a time:
 * it builds each manager, asks whether billing is supported, and moves on only from inside that
 * answer. The listener therefore hears exactly once, with the first supporting manager or with
 * null.
 */
package com.ralvavan.store.inapp;

import android.content.Context;

import com.ralvavan.store.inapp.amazon.AmazonInAppManager;
import com.ralvavan.store.inapp.google.GoogleInAppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the in-app manager of the first allowed store that can bill on this device.
 */
public class InAppManagerFactory {

    public enum InAppStoreProfile {
        /**
         * The display names are labels only; the switch in tryStoreProfile selects on the
         * constants themselves.
         */
        UNDEFINED("Undefined"), GOOGLE("Google Play"), AMAZON("Amazon Appstore");

        private final String _displayName;

        InAppStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    public interface OnInAppManagerInitializedListener {
        /**
         * @param inAppManager the manager of a store that can bill, or null when none can.
         */
        void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode);
    }

    /**
     * Holds the order of preference; addAllowedStoreProfile ignores duplicates, so each store is
     * tried at most once.
     */
    private final List<InAppStoreProfile> _allowedStoreProfiles = new ArrayList<InAppStoreProfile>();

    public void addAllowedStoreProfile(InAppStoreProfile storeProfile) {
        if (!_allowedStoreProfiles.contains(storeProfile)) {
            _allowedStoreProfiles.add(storeProfile);
        }
    }

    /**
     * Tries the allowed stores in the order they were added; the listener gets the first one that
     * answers that billing is supported.
     */
    public void createInAppManager(Context context, OnInAppManagerInitializedListener listener) {
        // The position in the list travels as an argument rather than as a field, so the factory
        // can be reused and calls do not share progress.
        tryStoreProfile(context, 0, listener);
    }

    private void tryStoreProfile(final Context context, final int index, final OnInAppManagerInitializedListener listener) {
        // Past the end of the list: no store can bill, so the listener gets null, and sandbox mode
        // is reported false.
        if (index >= _allowedStoreProfiles.size()) {
            listener.onInAppManagerInitialized(null, false);
            return;
        }
        InAppManager inAppManager = null;
        // UNDEFINED, and any profile without a case, leaves the manager null and is skipped.
        switch (_allowedStoreProfiles.get(index)) {
            case GOOGLE:
                inAppManager = new GoogleInAppManager(context);
                break;
            case AMAZON:
                inAppManager = new AmazonInAppManager(context);
                break;
            default:
                break;
        }
        if (inAppManager == null) {
            tryStoreProfile(context, index + 1, listener);
            return;
        }
        // The next store is tried only from inside this callback, so a manager that never answers
        // stops the chain. For example, with [AMAZON, GOOGLE], an unsupported answer from Amazon
        // moves the chain to index 1, and Google's answer decides. Google's manager answers
        // synchronously, so that step recurses on the caller's stack.
        inAppManager.requestInAppBillingSupported(new InAppManager.InAppBillingSupportedListener() {
            @Override
            public void onInAppBillingSupported(InAppManager manager, boolean isSupported, boolean isSandboxMode) {
                if (isSupported) {
                    listener.onInAppManagerInitialized(manager, isSandboxMode);
                } else {
                    tryStoreProfile(context, index + 1, listener);
                }
            }
        });
    }
}
