/*
 * One callback for each account request of the KioskKitController, each passing the controller
 * back so that one listener can serve several requests. Every result except the account lookup
 * carries a ConnectionError rather than a success flag.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.Map;

/**
 * Told, on the main thread, of the results of the KioskKitController's account requests.
 */
public interface KioskKitConnectionListener {

    void onAccountCreated(KioskKitController controller, ConnectionError error);

    /**
     * The account lookup reports only a boolean, with no error object to tell a failed request
     * from an account that was not found.
     */
    void onAccountFounded(KioskKitController controller, boolean isFounded);

    void onAccountLinked(KioskKitController controller, String login, ConnectionError error);

    void onAccountUnlinked(KioskKitController controller, ConnectionError error);

    void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error);

    void onAdvantageNumberTested(KioskKitController controller, ConnectionError error);

    void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> informations);
}
