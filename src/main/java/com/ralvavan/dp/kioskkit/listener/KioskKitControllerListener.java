/*
 * Callbacks from the KioskKitController for login success and failure, general errors, changes to
 * the cached issue list or to one issue's content, and issues whose stored data may be deleted.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Told, on the main thread, of the KioskKitController's login, errors and cache changes.
 */
public interface KioskKitControllerListener {

    void onLoginCompleted(KioskKitController controller);

    void onLoginFailed(KioskKitController controller, ConnectionError error);

    void onError(KioskKitController controller, ConnectionError error);

    void onIssueListUpdated(KioskKitController controller);

    /**
     * Concerns a single issue, while onIssueListUpdated tells that the list as a whole should be
     * read again.
     */
    void onIssueContentUpdated(KioskKitController controller, Issue issue);

    /**
     * @param issues issues no longer owned or no longer in the library, whose content may be removed
     */
    void canRemoveDataForIssue(List<Issue> issues);
}
