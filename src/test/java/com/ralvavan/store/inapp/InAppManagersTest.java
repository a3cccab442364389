/*
 * Drives the Amazon and Google in-app managers under Robolectric through a purchase and a restore,
 * first unpaid and then paid. create builds a manager through InAppManagerFactory. buy and restore
 * each pass a fresh Answers listener. All three then idle the main looper, so the posted callbacks
 * have fired before the assertions read them. The static paying switches on PurchasingManager and
 * InAppBillingService outlive a single test, so unpaid puts both back to false after each one.
 */
package com.ralvavan.store.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;
import com.ralvavan.store.inapp.amazon.AmazonSDKTester;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppManagersTest {

    /**
     * The Robolectric application serves both the factory and the package-manager shadow used to
     * install the SDK tester package.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** What a purchase or restore answered. */
    static class Answers implements InAppManager.InAppBillingPurchaseListener, InAppManager.InAppBillingRestoreListener {
        /**
         * Stays null unless onRequestShouldBeValidated runs, so the tests read null as "no
         * purchase was made".
         */
        PurchaseData purchase;
        /**
         * An Integer rather than an int, so that null means no error was reported; both the
         * purchase and the restore error callbacks write it.
         */
        Integer errorCode;
        String errorInfo;
        List<TransactionData> restored;

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            purchase = purchaseData;
            return false;
        }

        /**
         * Left empty, so nothing the manager passes here is checked.
         */
        @Override
        public void onInAppPurchaseValidated(String id, String temporaryReceipt) {
        }

        @Override
        public void onInAppPurchaseError(int errorCode, String aditionalInfo, boolean canContinue) {
            this.errorCode = errorCode;
            this.errorInfo = aditionalInfo;
        }

        @Override
        public void onTransactionsRestored(List<TransactionData> transactionDatas) {
            restored = transactionDatas;
        }

        @Override
        public void onTransactionsFailed(int errorCode, String aditionalInfo) {
            // Only the code is kept for a failed restore, so errorInfo stays null in that case.
            this.errorCode = errorCode;
        }
    }

    @After
    public void unpaid() {
        // Resets both store stubs, so a paid state set by one test cannot make the next test's
        // unpaid purchase succeed.
        PurchasingManager.setPaying(false);
        InAppBillingService.setPaying(false);
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, where the factory and the managers
        // post their callbacks; without it the listeners would not have fired yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InAppManager create(InAppManagerFactory.InAppStoreProfile profile, final boolean[] sandbox) {
        // One-element arrays let the anonymous listener hand results back, since captured locals
        // must be effectively final.
        final InAppManager[] created = new InAppManager[1];
        InAppManagerFactory factory = new InAppManagerFactory();
        factory.addAllowedStoreProfile(profile);
        factory.createInAppManager(context, new InAppManagerFactory.OnInAppManagerInitializedListener() {
            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode) {
                created[0] = inAppManager;
                sandbox[0] = isSandboxMode;
            }
        });
        idle();
        assertNotNull(created[0]);
        assertEquals(profile, created[0].getInAppStoreProfile());
        return created[0];
    }

    private static HashMap<String, String> issueAttributes() {
        HashMap<String, String> attributes = new HashMap<String, String>();
        // Fixed issueId 42 and titleId 7, which the paid assertions expect to see again on the
        // PurchaseData.
        attributes.put("issueId", "42");
        attributes.put("titleId", "7");
        return attributes;
    }

    private static Answers buy(InAppManager manager, String sku) {
        Answers answers = new Answers();
        manager.requestPurchase(sku, InAppManager.InAppItemType.inapp, issueAttributes(), answers);
        idle();
        return answers;
    }

    private static Answers restore(InAppManager manager) {
        Answers answers = new Answers();
        manager.requestRestoreTransactions(answers);
        idle();
        return answers;
    }

    @Test
    public void amazonPurchaseStaysUnpaidUntilPaidThenIsRestored() throws Exception {
        boolean[] sandbox = new boolean[1];
        // No SDK tester package is installed in this test, unlike the sandbox test below, and the
        // manager is expected out of sandbox mode.
        InAppManager manager = create(InAppManagerFactory.InAppStoreProfile.AMAZON, sandbox);
        assertTrue(!sandbox[0]);

        Answers unpaid = buy(manager, "issue.42");
        assertNull(unpaid.purchase);
        // An unpaid Amazon purchase reports code 0 and never reaches validation; the Google test
        // expects code 3 for the same case.
        assertEquals(Integer.valueOf(0), unpaid.errorCode);
        assertTrue(restore(manager).restored.isEmpty());

        PurchasingManager.setPaying(true);
        Answers paid = buy(manager, "issue.42");
        assertNull(paid.errorCode);
        assertEquals("42", paid.purchase.getIssueId());
        assertEquals("7", paid.purchase.getTitleId());
        // The receipt is a JSON string, and its payload field is itself a JSON string that holds
        // the sku, so it is parsed twice.
        JSONObject receipt = new JSONObject(paid.purchase.getReceipJson());
        assertEquals("amazonAppStore", receipt.getString("store"));
        assertEquals("issue.42", new JSONObject(receipt.getString("payload")).getString("sku"));

        // Owned once bought: a second purchase is refused as already entitled (code 2).
        assertEquals(Integer.valueOf(2), buy(manager, "issue.42").errorCode);

        List<TransactionData> restored = restore(manager).restored;
        assertEquals(1, restored.size());
        JSONObject restoredReceipt = new JSONObject(restored.get(0).getReceipJson());
        assertEquals("issue.42", restoredReceipt.getString("sku"));
        // The restored receipt is flat, with sku at the top level, and it shares its purchaseToken
        // with the purchase receipt, which ties the restore to that purchase.
        assertEquals(receipt.getString("purchaseToken"), restoredReceipt.getString("purchaseToken"));
    }

    @Test
    public void amazonSandboxPurchaseWritesTheProductForTheSdkTester() throws Exception {
        // Installing a package with the tester's name, together with mounted external storage, is
        // what this test needs for the factory to report sandbox mode.
        PackageInfo tester = new PackageInfo();
        tester.packageName = AmazonSDKTester.AMAZON_SDK_CLIENT_PACKAGE_NAME;
        shadowOf(context.getPackageManager()).installPackage(tester);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The tester's path is fixed when its class loads, maybe in an earlier test's storage.
        File storage = new File(AmazonSDKTester.CONFIG_FILE_PATH).getParentFile();
        // mkdirs lets the tester write its file, and the environment's external storage is then
        // pointed at that same folder.
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());

        boolean[] sandbox = new boolean[1];
        InAppManager manager = create(InAppManagerFactory.InAppStoreProfile.AMAZON, sandbox);
        assertTrue(sandbox[0]);

        PurchasingManager.setPaying(true);
        Answers paid = buy(manager, "issue.42");
        assertNull(paid.errorCode);
        assertEquals("42", paid.purchase.getIssueId());
        assertTrue(paid.purchase.isSandboxMode());

        // Reads back the file at the tester's path: a JSON object keyed by sku, holding what the
        // sandbox purchase wrote for it.
        String config = new String(Files.readAllBytes(new File(AmazonSDKTester.CONFIG_FILE_PATH).toPath()), StandardCharsets.UTF_8);
        JSONObject product = new JSONObject(config).getJSONObject("issue.42");
        assertEquals("ENTITLED", product.getString("itemType"));
        assertEquals(0.0, product.getDouble("price"), 0);
        // The item is written as ENTITLED with price 0, and its description includes the issue
        // attributes, so it contains "issueId".
        assertTrue(product.getString("description").contains("issueId"));
    }

    @Test
    public void googlePurchaseStaysUnpaidUntilPaidThenIsRestored() throws Exception {
        InAppManager manager = create(InAppManagerFactory.InAppStoreProfile.GOOGLE, new boolean[1]);

        Answers unpaid = buy(manager, "issue.42");
        assertNull(unpaid.purchase);
        // Google reports code 3 where Amazon reports 0 for the same unpaid purchase.
        assertEquals(Integer.valueOf(3), unpaid.errorCode);
        assertTrue(restore(manager).restored.isEmpty());

        InAppBillingService.setPaying(true);
        Answers paid = buy(manager, "issue.42");
        assertEquals("42", paid.purchase.getIssueId());
        assertEquals("7", paid.purchase.getTitleId());
        assertNotNull(paid.purchase.getSignature());
        assertEquals("issue.42", new JSONObject(paid.purchase.getReceipJson()).getString("productId"));

        List<TransactionData> restored = restore(manager).restored;
        assertEquals(1, restored.size());
        // The restore must return the exact receipt string and signature of the purchase, not a
        // rebuilt receipt.
        assertEquals(paid.purchase.getReceipJson(), restored.get(0).getReceipJson());
        assertEquals(paid.purchase.getSignature(), restored.get(0).getSignature());
    }
}
