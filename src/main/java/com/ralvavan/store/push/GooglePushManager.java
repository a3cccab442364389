/*
 * Implements the Google Cloud Messaging version of PushManager. Support is judged by whether
 * Google Play services report themselves available. Registration and unregistration each run the
 * blocking messaging call on an AsyncTask worker, then report back on the main thread through an
 * optional listener. When a call fails with an IOException, the listener gets an error code found
 * by asking Play services for their current status at that moment.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GooglePushManager extends PushManager {

    private static final String LOG_TAG = "GooglePushManager";

    private GoogleCloudMessaging _googleCloudMessaging;

    public GooglePushManager(Context context) {
        super(context);
        // One messaging client is fetched per manager and shared by both the register and
        // unregister tasks.
        _googleCloudMessaging = GoogleCloudMessaging.getInstance(_context);
    }

    @Override
    public PushManagerFactory.PushStoreProfile getPushStoreProfile() {
        return PushManagerFactory.PushStoreProfile.GOOGLE;
    }

    @Override
    public boolean isPushSupported() {
        boolean bSupported = false;
        // Any exception from the availability check is printed and treated as unsupported, so the
        // method returns false rather than throwing.
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
            //Check if the google play services is valid in order to check the push.
            if (resultCode == ConnectionResult.SUCCESS) {
                bSupported = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSupported;
    }

    @Override
    public void requestRegister(final String senderId, final PushRegisterListener pushRegisterListener) {
        new AsyncTask<Void, Void, Void>() {

            private String _token;
            // Starts true and is cleared only when register throws IOException; AsyncTask runs
            // onPostExecute after doInBackground returns, so the flag and token set on the worker
            // are read afterwards on the main thread.
            private boolean _success = true;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    _token = _googleCloudMessaging.register(senderId);
                } catch (IOException e) {
                    _success = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (_success) {
                    Log.i(LOG_TAG, "Register to Google Cloud Messaging successful. (token = " + _token + ")");
                    // A null listener is allowed; the outcome is then only logged.
                    if (pushRegisterListener != null) {
                        pushRegisterListener.onPushRegisterCompleted(_token);
                    }
                } else {
                    Log.e(LOG_TAG, "Register to Google Cloud Messaging failed");
                    if (pushRegisterListener != null) {
                        // The error code is computed on the main thread at failure time from the
                        // Play services status, not from the IOException itself.
                        pushRegisterListener.onPushRegisterFailed(getPushErrorCode());
                    }
                }
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    @Override
    public void requestUnregister(final PushUnregisterListener pushUnregisterListener) {
        new AsyncTask<Void, Void, Void>() {

            private boolean _success = true;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    _googleCloudMessaging.unregister();
                } catch (IOException e) {
                    // As in registration, only an IOException marks the call as failed.
                    _success = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (_success) {
                    Log.i(LOG_TAG, "Unregister to Google Cloud Messaging successful.");
                    if (pushUnregisterListener != null) {
                        pushUnregisterListener.onPushUnregisterCompleted();
                    }
                } else {
                    Log.e(LOG_TAG, "Unregister to Google Cloud Messaging failed");
                    if (pushUnregisterListener != null) {
                        pushUnregisterListener.onPushUnregisterFailed(getPushErrorCode());
                    }
                }
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    private int getPushErrorCode() {
        int result;
        // Maps the current Play services status to this package's codes: for example,
        // SERVICE_MISSING gives PUSH_SERVICE_MISSING (2). When services report SUCCESS, no
        // specific branch matches and the result is PUSH_SERVICE_ERROR (1).
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
        if (resultCode == ConnectionResult.SERVICE_DISABLED) {
            result = PUSH_SERVICE_DISABLED;
        } else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            result = PUSH_SERVICE_VERSION_UPDATE_REQUIRED;
        } else if (resultCode == ConnectionResult.SERVICE_MISSING) {
            result = PUSH_SERVICE_MISSING;
        } else if (resultCode == ConnectionResult.SERVICE_INVALID) {
            result = PUSH_SERVICE_INVALID;
        } else {
            result = PUSH_SERVICE_ERROR;
        }

        return result;
    }
}
