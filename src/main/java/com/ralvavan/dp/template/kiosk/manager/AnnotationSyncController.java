package com.ralvavan.dp.template.kiosk.manager;

import android.app.Activity;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;
import java.util.Map;

/**
 * Follows, for the screen it is made with, the user's logins and account links, the moments the
 * user's annotations are synchronized with the annotations' service of the user's annotation data.
 * That service (the reader's annotations synchronization and its cloud factory) is not in the
 * build yet, so nothing is synchronized.
 */
public class AnnotationSyncController implements KioskKitConnectionListener, KioskKitControllerListener {

    public AnnotationSyncController(Activity activity) {
    }

    @Override
    public void onAccountCreated(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void onAccountFounded(KioskKitController controller, boolean isFounded) {
    }

    @Override
    public void onAccountLinked(KioskKitController controller, String login, ConnectionError error) {
    }

    @Override
    public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void onAdvantageNumberTested(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> informations) {
    }

    @Override
    public void onLoginCompleted(KioskKitController controller) {
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void onIssueListUpdated(KioskKitController controller) {
    }

    @Override
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
    }
}
