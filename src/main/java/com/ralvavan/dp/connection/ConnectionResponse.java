/*
 * Carries one request's outcome from the connection code to its caller: the error, both forms of
 * the data, and the URL. Every field is set through a setter after construction, so each is null
 * until set. The encrypted map is stored but has no getter here.
 */
package com.ralvavan.dp.connection;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * The result of one request to the publishing server: its error (NoError on success), the data as
 * received (encrypted) and as decoded, and the URL the request was sent to.
 */
public final class ConnectionResponse {

    private ConnectionError _connectionError;

    private HashMap<String, Object> _encryptedDataMap;

    private HashMap<String, Object> _decryptedDataMap;

    private String _urlRequest;

    public ConnectionError getConnectionError() {
        return _connectionError;
    }

    public void setConnectionError(ConnectionError connectionError) {
        _connectionError = connectionError;
    }

    /**
     * @return the decoded data of the response, null when the request failed.
     */
    public HashMap<String, Object> getDataMap() {
        // Returns the decrypted map, not the encrypted one.
        return _decryptedDataMap;
    }

    public void setEncryptedDataMap(HashMap<String, Object> encryptedDataMap) {
        _encryptedDataMap = encryptedDataMap;
    }

    public void setDecryptedDataMap(HashMap<String, Object> decryptedDataMap) {
        _decryptedDataMap = decryptedDataMap;
    }

    public String getURLRequest() {
        return _urlRequest;
    }

    public void setURLRequest(String urlRequest) {
        _urlRequest = urlRequest;
    }
}
