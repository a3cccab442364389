/*
 * Runs the subscription controller against the stub kiosk server that KioskServerTestCase
 * supplies. The test syncs the catalogue, then builds and initializes a SubscriptionController. It
 * registers a listener whose overrides copy values out into AtomicReferences, and buys a product
 * through the inherited controller with the billing stub set to pay. A refresh must then report
 * that product as the user's. The stub's paying flag is static, so the @After method resets it.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionControllerTest extends KioskServerTestCase {

    /**
     * The paying flag lives on the billing stub class rather than on an instance, so it must be
     * cleared after each test; otherwise later tests would start with purchases that succeed.
     */
    @After
    public void unpaid() {
        InAppBillingService.setPaying(false);
    }

    /**
     * The kiosk's subscriptions are listed; once the user subscribes, a refresh tells the listeners
     * and lists the subscription as the user's.
     */
    @Test
    public void listsTheSubscriptionsAndTheUsers() {
        // The catalogue is synced before the controller is built and initialized, so the
        // subscription counts below come from the stub server's catalogue.
        syncCatalogue();
        SubscriptionController subscriptions = new SubscriptionController(context);
        subscriptions.initialize(context);
        // The anonymous callbacks can only capture final locals, so each value they receive is
        // stored in a final AtomicReference that the test reads afterwards.
        final AtomicReference<List<Product>> userSubscriptions = new AtomicReference<List<Product>>();
        final AtomicReference<SubscriptionActionEventListener> actions = new AtomicReference<SubscriptionActionEventListener>();
        subscriptions.addSubscriptionsListeners(new RecordingListener() {
            @Override
            public void setOnSubscriptionActionEventListener(SubscriptionActionEventListener listener) {
                actions.set(listener);
            }

            @Override
            public void onUserSubscriptionsUpdated(List<Product> products) {
                userSubscriptions.set(products);
            }
        });
        // Adding a listener makes the controller hand itself in as that listener's action
        // listener, so the recorded listener must be this same controller.
        assertEquals(subscriptions, actions.get());

        assertTrue(subscriptions.isSettingsSubscriptionEnabled());
        // weekly's subscription, and atlas's family with its two plans
        assertEquals(4, subscriptions.getAllSubscriptions().size());
        Product month = controller.getProductWithId("weekly-month");
        // Nothing has been bought yet, so the user's list starts empty.
        assertTrue(subscriptions.getUserSubscriptions().isEmpty());

        // With paying on, the billing stub completes the purchase. The failure branch records
        // "failed " plus the error type, so a failed purchase shows up in the assertion message
        // instead of as a plain wait.
        InAppBillingService.setPaying(true);
        final AtomicReference<String> bought = new AtomicReference<String>();
        controller.subscribeForProduct(month, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String receipt, String productId) {
                bought.set(productId);
            }

            @Override
            public void onPurchaseFailed(String receipt, ConnectionError error, boolean canContinueToReceiveTransactions) {
                bought.set("failed " + error.getType());
            }
        });
        assertEquals("weekly-month", await(bought));

        // Cleared so that await waits for the update that this refresh sends, not for a value kept
        // from an earlier callback.
        userSubscriptions.set(null);
        subscriptions.refreshProducts();
        assertEquals(1, await(userSubscriptions).size());
        assertEquals("weekly-month", userSubscriptions.get().get(0).getId());
    }

    /**
     * No-op implementations of every SubscriptionListener callback, so a test overrides only the
     * callbacks it records.
     */
    private static class RecordingListener implements SubscriptionListener {
        public void setOnSubscriptionActionEventListener(SubscriptionActionEventListener listener) {
        }

        public void onSubscriptionFailed(ConnectionError error) {
        }

        public void onSubscriptionSuccess() {
        }

        public void onSubscriptionsUpdated() {
        }

        public void onSubscriptionFailed(String productId, ConnectionError error) {
        }

        public void onSubscriptionSuccess(String productId, String orderId) {
        }

        public void onSubscriptionsUpdated(List<Product> products) {
        }

        public void onUserSubscriptionsUpdated(List<Product> products) {
        }

        public void onSubscriptionsCanceled(String productId) {
        }

        public void onSubscriptionFailedRegister(String productId, ConnectionError connectionError) {
        }

        public void onSubscriptionAlreadyBought(String productId) {
        }
    }
}
