// Stand-in for the AWS SDK for Android (com.amazonaws, not served by Maven Central): the error a
// service call answers with. The DynamoDB stand-in throws it for a request the service refuses.
package com.amazonaws;

/**
 * Only a message is kept; the SDK's class also carries an error code and a status code.
 */
public class AmazonServiceException extends RuntimeException {

    public AmazonServiceException(String message) {
        super(message);
    }
}
