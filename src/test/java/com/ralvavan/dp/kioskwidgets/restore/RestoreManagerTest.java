/*
 * Tests RestoreManager's restore of store purchases and its market naming. Setup waits until the
 * server controller can restore in-app transactions, clears the RestoreManager singleton and
 * builds an Activity for the dialogs. The billing stub's paying flag and the global market id are
 * put back after each test. Every restore ends with a KioskProgressDialog whose OK button becomes
 * enabled; awaitEnd waits for that before the message and bar are checked.
 */
package com.ralvavan.dp.kioskwidgets.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.utils.KioskProgressDialog;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RestoreManagerTest extends KioskServerTestCase {

    private Activity activity;
    /**
     * Set by onRestoreFinished; pressing OK on the finished progress dialog should set it.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    private final RestoreManager.RestoreListener listener = new RestoreManager.RestoreListener() {
        @Override
        public void onRestoreFinished() {
            finished.set(true);
        }
    };

    @Before
    public void newRestoreManager() {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.canRestoreInAppTransactions();
            }
        });
        // Drops the shared instance so that each test's getInstance starts fresh.
        RestoreManager.sInstance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void unpaid() {
        InAppBillingService.setPaying(false);
        ConnectionGlobals.MARKET_TYPE_ID = "2";
    }

    /**
     * Asked and confirmed, the restore sends the store's purchase to the server, with a progress
     * dialog whose OK ends the restore.
     */
    @Test
    public void restoresThePurchasesWithAProgressDialog() {
        syncCatalogue();
        // Turns on the billing stub's paying mode before buying, so the purchase exists in the
        // store when the restore runs.
        InAppBillingService.setPaying(true);
        buy("weekly-2");

        // startRestore asks first and the positive button confirms, unlike
        // startRestoreWithoutQuestion in the next test.
        RestoreManager.getInstance(context).startRestore(activity, listener);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        KioskProgressDialog progress = awaitEnd();
        assertEquals(activity.getString(R.string.afdpkw_restore_succeed), message(progress));
        // The bar ends full, at 100.
        assertEquals(100, progress.getProgress());

        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished.get());
    }

    /**
     * With no purchase in the store, the dialog says so and hides its bar.
     */
    @Test
    public void tellsThereIsNothingToRestore() {
        RestoreManager.getInstance(context).startRestoreWithoutQuestion(activity, listener);
        KioskProgressDialog progress = awaitEnd();
        assertEquals(activity.getString(R.string.afdpkw_restore_any_purchases_to_restore), message(progress));
        assertEquals(android.view.View.GONE, ((ProgressBar) progress.findViewById(android.R.id.progress)).getVisibility());
    }

    @Test
    public void namesTheAmazonMarket() {
        // a market id read from elsewhere is not the literal's instance
        ConnectionGlobals.MARKET_TYPE_ID = new String("4");
        // Passes only if the market id is matched by its content, not by reference.
        assertEquals(context.getString(R.string.afdpkw_market_amazon), RestoreManager.getInstance(context).getMarketName());
    }

    /** Waits until the progress dialog's OK is enabled, at the end of the restore. */
    private KioskProgressDialog awaitEnd() {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof KioskProgressDialog
                        && ((KioskProgressDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
            }
        });
        return (KioskProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles the main looper first, so any pending message update is applied before the text is
     * read.
     */
    private static String message(KioskProgressDialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
