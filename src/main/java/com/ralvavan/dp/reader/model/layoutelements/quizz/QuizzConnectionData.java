/*
 * Holds the values needed to send quiz results, in plain fields with getters and setters, and
 * turns them into a query string. getQuizzConnectionParams appends the seven fields in a fixed
 * order through appendParam. appendParam skips null or empty values, writes '?' before the first
 * parameter and '&' before the rest, and URL-encodes each value as UTF-8.
 */
package com.ralvavan.dp.reader.model.layoutelements.quizz;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Where quiz results go (an xAPI learning record store) and who sends them, as the kiosk hands
 * them to the reader.
 */
public class QuizzConnectionData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String endPoint;
    private String userName;
    private String password;
    private String accountHomePage;
    private String accountName;
    private String actorName;
    private String actorMail;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccountHomePage() {
        return accountHomePage;
    }

    public void setAccountHomePage(String accountHomePage) {
        this.accountHomePage = accountHomePage;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getActorName() {
        return actorName;
    }

    public void setActorName(String actorName) {
        this.actorName = actorName;
    }

    public String getActorMail() {
        return actorMail;
    }

    public void setActorMail(String actorMail) {
        this.actorMail = actorMail;
    }

    /**
     * @return the query a quiz page is opened with: "?endpoint=…&username=…&password=…" then the
     * actor's name and mail and the account, URL-encoded; empty values are left out.
     */
    public String getQuizzConnectionParams() {
        StringBuilder params = new StringBuilder();
        appendParam(params, "endpoint", endPoint);
        appendParam(params, "username", userName);
        appendParam(params, "password", password);
        appendParam(params, "actorName", actorName);
        appendParam(params, "actorMail", actorMail);
        appendParam(params, "accountHomePage", accountHomePage);
        appendParam(params, "accountName", accountName);
        return params.toString();
    }

    /**
     * Chooses the separator from the builder's length, so it relies on params starting empty; a
     * builder passed in with text would never get its '?'.
     */
    private static void appendParam(StringBuilder params, String name, String value) {
        if (value != null && value.length() > 0) {
            params.append(params.length() == 0 ? '?' : '&');
            try {
                // URLEncoder turns spaces into '+' and escapes reserved characters such as ':' and
                // '/'; the parameter name is appended unencoded.
                params.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this catch only wraps the checked
                // exception and isn't expected to run.
                throw new IllegalStateException(e);
            }
        }
    }
}
