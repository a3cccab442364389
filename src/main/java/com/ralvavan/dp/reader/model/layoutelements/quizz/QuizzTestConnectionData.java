/*
 * Its constructor fills only actor name, mail and account name, so the query lists just those
 * three.
 */
package com.ralvavan.dp.reader.model.layoutelements.quizz;

/**
 * The connection a reader uses when the kiosk gives none: a test learner, with no record store to
 * send to.
 */
public class QuizzTestConnectionData extends QuizzConnectionData {
    private static final long serialVersionUID = 1L;

    public QuizzTestConnectionData() {
        setActorName("Test");
        setActorMail("test@example.com");
        setAccountName("test");
    }
}
