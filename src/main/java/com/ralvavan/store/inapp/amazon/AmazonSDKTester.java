/*
 * Detects once, at construction, whether the SDK tester package is installed. On request it writes
 * a SKU into that tester's JSON config file on external storage as a zero-price test product.
 * setProduct reads the whole file into an in-memory JsonObject, replaces that SKU's entry and
 * writes the whole object back pretty-printed, so SKUs already in the file are kept. Every
 * failure, from unmounted media to a missing tester or an unreadable file, is reported as a false
 * return.
 */
package com.ralvavan.store.inapp.amazon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ralvavan.strings.StringResources;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class AmazonSDKTester {

    /**
     * Writes test products into the Amazon SDK Tester JSON config file on
     * external storage, one JSON object per SKU.
     */

    public final static String AMAZON_SDK_CLIENT_PACKAGE_NAME = "com.amazon.mas.test";
    public final static String CONFIG_FILE_NAME = "amazon.sdktester.json";
    /**
     * Resolved once when the class loads, from the external storage directory at that moment.
     */
    public final static String CONFIG_FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + CONFIG_FILE_NAME;

    private Context _context;
    private JsonObject _jsonProducts = null;
    private Gson _writer;
    private JsonParser _reader;

    private boolean _isSdkTesterAvailable = false;

    public AmazonSDKTester(Context context) {
        this._context = context;

        _writer = new GsonBuilder().setPrettyPrinting().create();
        _reader = new JsonParser();

        // The result is cached, so a tester installed after this instance is created is not
        // detected.
        _isSdkTesterAvailable = checkSdkTesterPresence();
    }

    private boolean checkSdkTesterPresence() {

        // Check if the amazon SDK tester is installed on this device in the case sandbox mode is desired
        boolean isSdkTesterInstalled = false;
        PackageManager manager = _context.getPackageManager();
        PackageInfo info = null;
        try {
            // A package that is not installed throws NameNotFoundException, which leaves info null
            // and the result false.
            info = manager.getPackageInfo(AMAZON_SDK_CLIENT_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (info != null) {
            isSdkTesterInstalled = true;
        }

        return isSdkTesterInstalled;
    }

    public boolean isSdkTesterAvailable() {
        return _isSdkTesterAvailable;
    }


    /**
     * priceDescription must be the text of a JSON object; anything else throws and yields false.
     * Each top-level entry adds a line that uses Gson's JSON text for the value, so
     * {"plan":"gold"} adds plan: "gold"<br/> with the quotes kept.
     */
    public boolean setProduct(String sku, String priceDescription) {
        boolean productSet = true;

        // Don't set anything if conditions not met
        try {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                throw new Exception("Media not mounted");
            }

            if (!_isSdkTesterAvailable) {
                throw new Exception("Couldn't found the Amazon SDK Tester on this device");
            }

            load();
            if (_jsonProducts != null) {
                JsonObject productDescriptionFormulaObject = (JsonObject) _reader.parse(priceDescription);

                StringBuilder productDescription = new StringBuilder();
                productDescription.append(_context.getString(StringResources.Strings.afinappa_description))
                        .append("<br/>");
                for (Map.Entry entry : productDescriptionFormulaObject.entrySet()) {
                    productDescription.append(entry.getKey().toString())
                            .append(": ")
                            .append(entry.getValue().toString())
                            .append("<br/>");
                }

                // -- TEST PRICE ADDING JSON ITEM
                AmazonTesterItem price = new AmazonTesterItem(sku,
                        0.00f,
                        "Product " + sku,
                        productDescription.toString());

                // Any earlier entry for this SKU is replaced, so the file holds one entry per SKU.
                // Each entry has price 0 and the title Product followed by the SKU.
                if (_jsonProducts.has(sku)) {
                    _jsonProducts.remove(sku);
                }
                _jsonProducts.add(sku, price.toJsonObject());
            }
            // Saving rewrites the file with the loaded contents even when no product was added.
            save();


        } catch (Exception e) {
            e.printStackTrace();
            productSet = false;
        }

        return productSet;
    }

    //region Private Method
    // -----------------------------------------------
    //    SAVE AS - Save the element
    // -----------------------------------------------
    private void save() throws IOException {
        // FileWriter truncates the file, so the complete product set is written every time.
        BufferedWriter bw = new BufferedWriter(new FileWriter(CONFIG_FILE_PATH));

        // Serialize the products
        String szjsepropertyonly = _writer.toJson(_jsonProducts);

        // Write the string in the File
        bw.write(szjsepropertyonly);

        bw.close();
    }

    // -----------------------------------------------
    //    LOAD - Load the element
    // -----------------------------------------------
    private void load() throws IOException, JsonParseException {
        // If the File doesn't exist create it
        File file = new File(CONFIG_FILE_PATH);
        // A missing file is created empty, and an empty file is then read as {}.
        if (!file.exists()) {
            file.createNewFile();
        }

        String szRead = "{}";

        // Create a FileReader.
        StringBuffer sbBueff = new StringBuffer(1024);
        BufferedReader sb = new BufferedReader(new FileReader(CONFIG_FILE_PATH));

        // Create a 1k Char-array on Reading.
        char[] acData = new char[1024];
        int iReaded = -1;

        // 1K Reading on 1K-Puffer
        while ((iReaded = sb.read(acData)) != -1) {
            // Add the received puffer to the StringPuffer.
            sbBueff.append(acData, 0, iReaded);
        }
        sb.close();

        if (sbBueff.length() > 0) {
            szRead = sbBueff.toString();
        }

        // Content that is not a JSON object fails the cast with ClassCastException. setProduct's
        // catch turns that into a false return.
        _jsonProducts = (JsonObject) _reader.parse(szRead);
    }

    //endregion

}
