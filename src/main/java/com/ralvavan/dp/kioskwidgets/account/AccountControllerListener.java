/*
 * The controller calls addAccountActionListener to hand itself over, then reports each result
 * through the two callbacks, so one form both triggers the actions and hears their outcome.
 */
package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * An account form of the AccountController: it is handed the controller's actions, and told how
 * its links and unlinks went.
 */
public interface AccountControllerListener {

    /**
     * @param accountActionListener the controller, or null when the form is removed from it
     */
    void addAccountActionListener(AccountActionListener accountActionListener);

    /**
     * @param newSessionLogin the linked login, null when the link failed or was refused
     */
    void onAccountLinked(String newSessionLogin, ConnectionError error);

    void onAccountUnlinked(ConnectionError error);
}
