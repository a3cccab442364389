/*
 * Plain holder that a store manager fills and that is sent on for checking. The sandbox flag is
 * false unless it is set, and that default is what restored Google transactions carry.
 */
package com.ralvavan.store.inapp.model;

/**
 * A store transaction as it is sent to the kiosk server: the receipt JSON, its signature, the
 * store API version and whether it was made in the store's sandbox. The field names are read back
 * from Gson output by KioskKitController, so they must keep their underscore prefix.
 */
public class TransactionData {

    private String _receipJson;
    private String _signature;
    private String _apiVersion;
    private boolean _isSandboxMode;

    public String getReceipJson() {
        return _receipJson;
    }

    public void setReceipJson(String receipJson) {
        _receipJson = receipJson;
    }

    public String getSignature() {
        return _signature;
    }

    public void setSignature(String signature) {
        _signature = signature;
    }

    public String getApiVersion() {
        return _apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        _apiVersion = apiVersion;
    }

    public boolean isSandboxMode() {
        return _isSandboxMode;
    }

    public void setIsSandboxMode(boolean isSandboxMode) {
        _isSandboxMode = isSandboxMode;
    }
}
