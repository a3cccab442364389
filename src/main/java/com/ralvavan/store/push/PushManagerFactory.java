/*
 * Picks which push service the app uses. Callers add allowed profiles in order of preference, then
 * call createPushManager. Unlike the in-app factory, support is checked synchronously, and the
 * listener is called once on the calling thread.
 */
package com.ralvavan.store.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the push manager of the first allowed push service that is supported on this device.
 */
public class PushManagerFactory {

    public enum PushStoreProfile {
        UNDEFINED("Undefined"), GOOGLE("Google Cloud Messaging");

        private final String _displayName;

        PushStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    public interface OnPushManagerInitializedListener {
        /**
         * @param pushManager the manager of a supported push service, or null when none is.
         */
        void onPushManagerInitialized(PushManager pushManager);
    }

    /**
     * Order of preference; addAllowedStoreProfile ignores duplicates.
     */
    private final List<PushStoreProfile> _allowedStoreProfiles = new ArrayList<PushStoreProfile>();

    public void addAllowedStoreProfile(PushStoreProfile storeProfile) {
        if (!_allowedStoreProfiles.contains(storeProfile)) {
            _allowedStoreProfiles.add(storeProfile);
        }
    }

    public void createPushManager(Context context, OnPushManagerInitializedListener listener) {
        PushManager result = null;
        for (PushStoreProfile profile : _allowedStoreProfiles) {
            PushManager pushManager = null;
            // Only GOOGLE builds a manager; UNDEFINED leaves it null, and the loop moves on.
            if (profile == PushStoreProfile.GOOGLE) {
                pushManager = new GooglePushManager(context);
            }
            if (pushManager != null && pushManager.isPushSupported()) {
                result = pushManager;
                break;
            }
        }
        // Called exactly once, with null when the list is empty or no service reports support.
        listener.onPushManagerInitialized(result);
    }
}
