/*
 * Serializable holder of a login and its crypted form, so it can travel in an intent. Both fields
 * start null and have plain accessors with no checks.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * The kiosk's user, handed to the reader in the intent.
 */
public class UserData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String login;
    private String cryptedLogin;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getCryptedLogin() {
        return cryptedLogin;
    }

    public void setCryptedLogin(String cryptedLogin) {
        this.cryptedLogin = cryptedLogin;
    }
}
