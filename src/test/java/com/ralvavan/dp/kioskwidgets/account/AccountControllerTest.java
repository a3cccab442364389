/*
 * Drives AccountController through creating, linking, unlinking and refusing accounts, against the
 * server that KioskServerTestCase sets up. The anonymous form keeps the AccountActionListener it
 * is handed, so actions stays null until the controller calls addAccountActionListener. It also
 * turns each link or unlink result into a string in events. The tests wait on those strings with
 * awaitEvent and answer confirmation dialogs with answerLatestDialog, so each step sees the
 * previous one's result before it goes on.
 */
package com.ralvavan.dp.kioskwidgets.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.KioskServerTestCase;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountControllerTest extends KioskServerTestCase {

    /**
     * Synchronized because the listener callbacks and the awaitEvent polling both touch it;
     * entries read "linked <login> <error type>" or "unlinked <error type>".
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** An account form: records the results, and keeps the controller it is handed. */
    private AccountActionListener actions;
    private final AccountControllerListener form = new AccountControllerListener() {
        @Override
        public void addAccountActionListener(AccountActionListener accountActionListener) {
            actions = accountActionListener;
        }

        @Override
        public void onAccountLinked(String newSessionLogin, ConnectionError error) {
            // A failed link reports a null login, so the entry reads "linked null
            // InvalidPasswordError" or "linked null BadParameterError", as the tests expect.
            events.add("linked " + newSessionLogin + " " + error.getType());
        }

        @Override
        public void onAccountUnlinked(ConnectionError error) {
            events.add("unlinked " + error.getType());
        }
    };

    /**
     * An unknown account is created (once confirmed) and linked, a wrong password is refused, and
     * the form unlinks; the touches are free again after each.
     */
    @Test
    public void createsLinksAndUnlinksAnAccount() throws Exception {
        // Clears TouchLocker's static instance so the lock state checked below does not carry over
        // from an earlier test.
        resetSingleton(TouchLocker.class, "instance");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountController accounts = new AccountController(activity);
        accounts.initialize(form, null);

        accounts.linkOrCreateAccount("reader@grupovox.example", "secret", true);
        // Confirms the create-account dialog; the link event is only awaited after this answer.
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        awaitEvent("linked reader@grupovox.example NoError");
        assertTrue(accounts.isAccountLinked());
        assertFalse(TouchLocker.getInstance().isLocked());

        actions.onUnlinkAccount();
        answerLatestDialog(AlertDialog.BUTTON_POSITIVE);
        awaitEvent("unlinked NoError");
        assertFalse(accounts.isAccountLinked());

        // Here the password comes first, then the login; "wrong" must give InvalidPasswordError
        // and leave no account linked.
        actions.onLinkAccount("wrong", "reader@grupovox.example", true);
        awaitEvent("linked null InvalidPasswordError");
        assertFalse(accounts.isAccountLinked());
        assertFalse(TouchLocker.getInstance().isLocked());
    }

    @Test
    public void refusesAMalformedEmail() {
        // No dialog is answered in this test: the BadParameterError result arrives without one.
        AccountController accounts = new AccountController(context);
        accounts.initialize(form, null);

        accounts.createAccountWithNoPreviousDialog("reader.grupovox.example", "secret", true);
        awaitEvent("linked null BadParameterError");
        assertFalse(accounts.isAccountLinked());
    }

    /**
     * Waits until the newest alert dialog is showing, clicks the given button, then idles the main
     * looper so the click's handlers run before the next step.
     */
    private void answerLatestDialog(final int button) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitEvent(final String event) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains(event);
            }
        });
    }
}
