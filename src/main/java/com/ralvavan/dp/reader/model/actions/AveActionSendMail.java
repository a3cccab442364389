/*
 * Action of code TYPE_SEND_MAIL. The subject and body are fixed by the constructor, and the three
 * recipient lists are filled through their getters.
 */
package com.ralvavan.dp.reader.model.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a mail to send, with its recipients, subject and body.
 */
public class AveActionSendMail extends AveActionDescription {
    private static final long serialVersionUID = 1L;

    /**
     * The lists start empty and the getters return the lists themselves, so callers add recipients
     * with getTo().add(...); there are no setters.
     */
    private List<String> to = new ArrayList<String>();
    private List<String> cc = new ArrayList<String>();
    private List<String> bcc = new ArrayList<String>();
    private String subject;
    private String body;

    public AveActionSendMail(String subject, String body) {
        super(TYPE_SEND_MAIL);
        this.subject = subject;
        this.body = body;
    }

    public List<String> getTo() {
        return to;
    }

    public List<String> getCC() {
        return cc;
    }

    public List<String> getBCC() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
