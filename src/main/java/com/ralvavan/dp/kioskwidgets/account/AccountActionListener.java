/*
 * Two actions a form triggers on its controller: linking with an e-mail and password, and
 * unlinking, which takes no arguments.
 */
package com.ralvavan.dp.kioskwidgets.account;

/**
 * Takes the account actions of a form: the AccountController hands itself to its forms as this.
 */
public interface AccountActionListener {

    /**
     * @param checkMailFormat true when the e-mail must have the form of an address
     */
    void onLinkAccount(String password, String email, boolean checkMailFormat);

    void onUnlinkAccount();
}
