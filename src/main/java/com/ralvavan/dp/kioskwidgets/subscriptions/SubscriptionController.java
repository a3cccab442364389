/*
 * Relays the kiosk controller's subscription changes to screens. It registers itself with
 * _kkController, and on each change it reads the kiosk's subscriptions, filters out the user's,
 * and hands both lists to every SubscriptionListener. Each listener is given this controller as
 * its action listener when it is added. Registration with _kkController follows the screen: it is
 * added on initialize and onResume and removed on onPause.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import android.content.Context;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives the kiosk's subscriptions and the user's, and tells its listeners when they change.
 */
public class SubscriptionController extends KioskController implements KioskKitSubscriptionsListener, SubscriptionActionEventListener {

    /**
     * Copy-on-write, so a listener can be added while onSubscriptionsUpdated is looping; the loop
     * keeps seeing the list as it was when it started.
     */
    private final CopyOnWriteArrayList<SubscriptionListener> _subscriptionListeners = new CopyOnWriteArrayList<SubscriptionListener>();

    public SubscriptionController(Context context) {
        super(context);
    }

    /**
     * Follows the changes of the subscriptions; the onResume and onPause overrides add and remove
     * the same subscription.
     */
    public void initialize(Context context) {
        _kkController.addKioskKitSubscriptionsListener(this);
    }

    /**
     * Asks the server the user's subscriptions again; the listeners are told once they are known.
     */
    public void refreshProducts() {
        _kkController.requestApplicationUserSubscriptions();
    }

    /**
     * @return true when the kiosk sells subscriptions, so the settings offer them
     */
    public boolean isSettingsSubscriptionEnabled() {
        return _kkController.hasSubscriptions();
    }

    /**
     * Adds the listener, once, and hands it this controller.
     */
    public void addSubscriptionsListeners(SubscriptionListener listener) {
        listener.setOnSubscriptionActionEventListener(this);
        // addIfAbsent stops a listener that is added twice from being told twice, though it is
        // handed this controller again each time.
        _subscriptionListeners.addIfAbsent(listener);
    }

    /**
     * @return the subscriptions of the kiosk
     */
    public List<Product> getAllSubscriptions() {
        return _kkController.getSubscriptions();
    }

    /**
     * @return the subscriptions the user has: those the server listed for the user, and those the
     * user bought since (valid in the user's data)
     */
    public List<Product> getUserSubscriptions() {
        UserData userData = ConnectionHelper.getInstance(_context).getUserData();
        List<Product> userSubscriptions = new ArrayList<Product>();
        for (Product subscription : getAllSubscriptions()) {
            // Either condition keeps a subscription. Example: one the server does not mark as
            // subscribed, but whose id the user data holds as valid, is still counted as the
            // user's.
            if (subscription.isSubscribed() || userData.isSubscriptionValid(subscription.getId())) {
                userSubscriptions.add(subscription);
            }
        }
        return userSubscriptions;
    }

    /**
     * Nothing happens on start or stop; registration follows resume and pause instead.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        _kkController.addKioskKitSubscriptionsListener(this);
    }

    @Override
    public void onPause() {
        _kkController.removekioskKitSubscriptionsListener(this);
    }

    @Override
    public void onSubscriptionsUpdated() {
        List<Product> subscriptions = getAllSubscriptions();
        List<Product> userSubscriptions = getUserSubscriptions();
        // The same two lists go to every listener. Each listener receives all subscriptions, then
        // the user's, then the call with no arguments, in that order.
        for (SubscriptionListener listener : _subscriptionListeners) {
            listener.onSubscriptionsUpdated(subscriptions);
            listener.onUserSubscriptionsUpdated(userSubscriptions);
            listener.onSubscriptionsUpdated();
        }
    }
}
