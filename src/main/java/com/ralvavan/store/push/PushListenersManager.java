package com.ralvavan.store.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the set of listener creator classes in SharedPreferences, so the registrations outlive the
 * process and can be rebuilt by reflection when a push arrives. Each creator needs a public
 * no-argument constructor.
 */
public abstract class PushListenersManager {

    private static final String PREFS_NAME = "PushManagerPreferences";
    private static final String PREFS_KEY_PUSH_LISTENER = "PrefKeyPushListener";

    /**
     * Add the given {@link IPushNotificationListenerCreator} to the list of the push listener creators.
     *
     * @param context the context
     * @param iPushNotificationListenerCreator the listener to add.
     */
    public static void addPushNotificationListenerCreator(Context context, Class<? extends IPushNotificationListenerCreator> iPushNotificationListenerCreator) {
        // Load, modify and save is not atomic. Two concurrent callers can each save their own
        // copy, and one of the changes is then lost.
        CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> pushlisteners = loadPushNotificationListenerCreators(context);
        // Duplicates are ignored, so each class is stored at most once and notified at most once
        // per push.
        if (!pushlisteners.contains(iPushNotificationListenerCreator)) {
            pushlisteners.add(iPushNotificationListenerCreator);
            savePushListenerCreators(context, pushlisteners);
        }
    }

    /**
     * Remove the given {@link IPushNotificationListenerCreator} from the list of the push listener creators
     *
     * @param context the context
     * @param iPushNotificationListenerCreator the listener to remove
     * @return true if the listener exists otherwise false
     */
    public static boolean removePushNotificationListenerCreator(Context context, Class<? extends IPushNotificationListenerCreator> iPushNotificationListenerCreator) {
        CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> pushlisteners = loadPushNotificationListenerCreators(context);
        // Saves only when something was removed, which avoids writing unchanged preferences.
        boolean result = pushlisteners.remove(iPushNotificationListenerCreator);
        if (result) {
            savePushListenerCreators(context, pushlisteners);
        }
        return result;
    }

    /**
     * Remove all the {@link IPushNotificationListenerCreator}
     *
     * @param context the context
     */
    public static void removeAllPushNotificationListenerCreators(Context context) {
        // Writes an empty string. The loader treats that the same as a missing key.
        savePushListenerCreators(context, new CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>>());
    }

    /**
     * Dispatch the push with the given data for all the {@link PushNotificationListener} registered.
     *
     * @param context the context
     * @param pushData the push data to notify.
     */
    public static void performPushNotificationReceived(Context context, PushData pushData) {
        // A new creator instance is made for every push. A failure in one creator is logged and
        // skipped, so the remaining listeners still receive the push.
        for (Class<? extends IPushNotificationListenerCreator> creator : loadPushNotificationListenerCreators(context)) {
            try {
                IPushNotificationListenerCreator listenerCreator = creator.getConstructor().newInstance();
                PushNotificationListener pushNotificationListener = listenerCreator.getPushNotificationListener(context);
                pushNotificationListener.onPushNotificationReceived(pushData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the {@link PushNotificationListener}s created by the currently registered creators
     *
     * @param context the context
     * @return the list of the {@link PushNotificationListener} currently registered
     */
    private static CopyOnWriteArrayList<PushNotificationListener> getPushNotificationListeners(Context context) {
        CopyOnWriteArrayList<PushNotificationListener> pushnotificationListeners = new CopyOnWriteArrayList<>();
        for (Class<? extends IPushNotificationListenerCreator> creator : loadPushNotificationListenerCreators(context)) {
            try {
                IPushNotificationListenerCreator listenerCreator = creator.getConstructor().newInstance();
                PushNotificationListener pushNotificationListener = listenerCreator.getPushNotificationListener(context);
                pushnotificationListeners.add(pushNotificationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pushnotificationListeners;
    }

    /**
     * Load the active push listeners creators
     *
     * @param context the context
     * @return the push listeners
     */
    private static CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> loadPushNotificationListenerCreators(Context context) {
        CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> pushlisteners = new CopyOnWriteArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored value is the class names, each followed by ';', for example "a.B;c.D;". split
        // drops the trailing empty element.
        String listenerPref = prefs.getString(PREFS_KEY_PUSH_LISTENER, null);
        if (!TextUtils.isEmpty(listenerPref)) {
            String[] listeners = listenerPref.split(";");
            for (String listenerClass : listeners) {
                try {
                    // The cast is unchecked. A stored class that does not implement the interface
                    // fails only later, at dispatch, where the exception is caught. Names that no
                    // longer resolve are skipped, but they stay stored until the next save.
                    Class<? extends IPushNotificationListenerCreator> clazz = (Class<? extends IPushNotificationListenerCreator>) Class.forName(listenerClass);
                    pushlisteners.add(clazz);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return pushlisteners;
    }

    /**
     * Save the active push listeners creators
     *
     * @param context the context
     * @param listeners the push listeners
     */
    private static void savePushListenerCreators(Context context, CopyOnWriteArrayList<Class<? extends IPushNotificationListenerCreator>> listeners) {
        String listenerPref = "";
        for (Class<? extends IPushNotificationListenerCreator> listener : listeners) {
            // Every name gets a trailing ';', which matches the split in the loader.
            listenerPref += listener.getName() + ";";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_KEY_PUSH_LISTENER, listenerPref);
        // apply writes asynchronously, but a load that follows in the same process already sees
        // the new value.
        editor.apply();
    }
}
