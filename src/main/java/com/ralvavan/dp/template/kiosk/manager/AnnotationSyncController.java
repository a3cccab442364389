/*
 * Maps an annotation data class to the factory class that synchronizes it, and listens to the
 * kiosk controller's account, login, error and issue events. The static lookup needs no instance,
 * so a caller can get the factory without building the listener. The instance holds no state and
 * every callback returns at once, so registering it alters none of the flows it hears about,
 * whatever order the callbacks come in.
 */
package com.ralvavan.dp.template.kiosk.manager;

import android.app.Activity;

import com.ralvavan.dp.cache.CloudSynchronizationServiceFactory;
import com.ralvavan.dp.connection.annotation.model.AmazonData;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.reader.model.annotations.SynchronizationServiceFactory;

import java.util.List;
import java.util.Map;

/**
 * The kiosk's side of the synchronization of the user's annotations: it names the factory of the
 * synchronization service of the user's annotation data, which ReaderLauncher hands to the reader
 * (the reader's AnnotationsManager synchronizes). The splash screen registers it for the logins
 * and account links; it does nothing on them.
 */
public class AnnotationSyncController implements KioskKitConnectionListener, KioskKitControllerListener {

    /**
     * @return the factory of the synchronization service of this kind of annotation data, or null
     */
    public static Class<? extends SynchronizationServiceFactory> getSynchronizationServiceFactory(Class<? extends AnnotationData> annotationDataClass) {
        // Only AmazonData maps to CloudSynchronizationServiceFactory. Any other class gives null,
        // and so does a null argument, because Class.equals(null) is false. A class is returned,
        // not an instance, so the caller builds the factory itself.
        return AmazonData.class.equals(annotationDataClass) ? CloudSynchronizationServiceFactory.class : null;
    }

    public AnnotationSyncController(Activity activity) {
    }

    /**
     * The callbacks from here down have empty bodies: they throw nothing, keep nothing and leave
     * the controller's own handling as it is.
     */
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
