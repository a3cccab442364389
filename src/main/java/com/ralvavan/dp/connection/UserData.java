package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvavan.utils.crypto.MD5;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the signed-in account in memory and mirrors it to the "AccountPref" shared preferences.
 * The session token is never written by save(), so it does not survive a reload.
 */
public final class UserData {
    private static final String ACCOUNT_PREF = "AccountPref";
    private static final String USER_KEY = "UserMailKey";
    private static final String PASSWORD_KEY = "PasswordKey";
    private static final String USER_TOKEN_KEY = "UserSessionToken";

    private static final String REMEMBER_USER_DATAS_KEY = "RememberUserDatas";
    private static final String SUBSCRIBED_TITLES_KEY = "SubscribedTitlesKey";
    private static final String ACCOUNT_CONNECTION_TYPE_KEY = "ConnectionType";
    private static final String METADATAS_KEY = "Metadatas";

    private ConnectionHelper.AccountConnectionType _userConnectionType;

    private String _userMail = "";
    private String _password = "";
    private String _userSessionToken = "";
    private ArrayList<String> _subscribedProducts = new ArrayList<String>();

    private String _metadatas = null;
    private boolean _isUserDataPersistent;

    /**
     * Constructor
     *
     * @param context       The context used to load user preferences.
     */
    public UserData(Context context) {
        this.load(context);
    }

    /**
     * Loads the user datas.
     *
     * @param context       The context used to load user preferences.
     */
    private final void load(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
        // The flag defaults to true, so on first launch with no stored preferences the stored
        // branch runs and every field falls back to an empty string.
        if (sharedPreferences.getBoolean(REMEMBER_USER_DATAS_KEY, true)) {
            this._userMail = sharedPreferences.getString(USER_KEY, "");
            this._password = sharedPreferences.getString(PASSWORD_KEY, "");
            // Loaded metadata is "" when absent, while reset() sets it to null, so callers can see
            // either value for "no metadata".
            this._metadatas = sharedPreferences.getString(METADATAS_KEY, "");
            // An empty stored key is passed through as is; what comes back for "" depends on
            // createAccountConnectionType.
            this._userConnectionType = ConnectionHelper.AccountConnectionType.createAccountConnectionType(sharedPreferences.getString(
                    ACCOUNT_CONNECTION_TYPE_KEY, ""));
            this._isUserDataPersistent = true;
            // Subscriptions are only restored when data is remembered; the other branch replaces
            // the list with a new instance instead of clearing it.
            loadUserSubscriptions(sharedPreferences);
        } else {
            this._userMail = "";
            this._password = "";
            this._userSessionToken = "";
            this._metadatas = "";
            this._userConnectionType = ConnectionHelper.AccountConnectionType.AvePublishingType;
            this._isUserDataPersistent = false;
            this._subscribedProducts = new ArrayList<String>();
        }
    }

    /**
     * Saves user datas.
     *
     * @param context       The context used to save user preferences.
     */
    public final void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE).edit();
        editor.putString(USER_KEY, this._userMail);
        if (this._isUserDataPersistent) {
            editor.putString(PASSWORD_KEY, this._password);
        } else {
            editor.remove(PASSWORD_KEY);
        }

        // The remember flag is written on every save, so turning persistence off still stores mail,
        // but the next load() ignores it.
        editor.putBoolean(REMEMBER_USER_DATAS_KEY, this._isUserDataPersistent);
        // A null type leaves whatever key was stored before, so a later load restores the previous
        // connection type.
        if (this._userConnectionType != null) {
            editor.putString(ACCOUNT_CONNECTION_TYPE_KEY, this._userConnectionType.getConnectionTypeKey());
        }

        JSONArray jsonArray = new JSONArray(this._subscribedProducts);
        editor.putString(SUBSCRIBED_TITLES_KEY, jsonArray.toString());
        // When metadata is null, putString removes the key, and the next load() reads it back as
        // "".
        editor.putString(METADATAS_KEY, this._metadatas);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Basic method to check if the user is linked. (username set and password).
     *
     * @return <code>true</code> if the user is linked.
     */
    public final boolean isLinked() {
        // A Facebook account counts as linked with only a mail, because it has no local password.
        return !TextUtils.isEmpty(this._userMail)
                && (!TextUtils.isEmpty(this._password) || (this._userConnectionType != null && this._userConnectionType
                .equals(ConnectionHelper.AccountConnectionType.FacebookType)));
    }

    /**
     * Resets the user data.
     *
     * @param context       The context used to save user preferences.
     */
    public final void reset(Context context) {
        this.setUserMail("");
        this.setPassword("");
        this._userSessionToken = "";
        this.setAccountConnectionType(ConnectionHelper.AccountConnectionType.AvePublishingType);
        this._subscribedProducts.clear();
        this._metadatas = null;

        // Reset persists right away, but the remember flag is written with its current value, not
        // cleared.
        this.save(context);
    }

    /**
     * Sets the user mail.
     *
     * @param userMail       The mail of the user.
     */
    public final void setUserMail(String userMail) {
        this._userMail = userMail;
    }

    /**
     * Gets the user mail.
     *
     * @return The mail of the user.
     */
    public final String getUserMail() {
        return this._userMail;
    }

    /**
     * Gets the crypted mail of the user.
     *
     * @return The crypted mail of the user.
     */
    public final String getCryptedMail() {
        String mail = this._userMail;
        // Throws if the connection type is null, for example after setAccountConnectionType(null),
        // because the key is read before the emptiness check.
        String connectionType = this._userConnectionType.getConnectionTypeKey();

        if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(connectionType))
            return null;

        String password = "SALT_PREFIX_PLACEHOLDER%s-%sSALT_SUFFIX_PLACEHOLDER";

        // The mail and the connection type key fill the two %s slots of the format string in that
        // order, and the result is hashed with MD5.
        String cryptedMail = MD5.getHashString(String.format(password, mail, connectionType));

        return cryptedMail;
    }

    /**
     * Sets the password.
     *
     * @param password       The new password.
     */
    public final void setPassword(String password) {
        this._password = password;
    }

    /**
     * Gets the password.
     *
     * @return password       The password.
     */
    public final String getPassword() {
        return this._password;
    }

    /**
     * Gets the metadatas.
     *
     * @return The metadatas.
     */
    public final String getMetadatas() {
        return this._metadatas;
    }

    /**
     * Gets the user session token.
     *
     * @return The user session token.
     */
    public String getUserSessionToken() {
        return this._userSessionToken;
    }

    /**
     * Sets the token.
     *
     * @param userSession       The new token of the user.
     */
    public void setUserSessionToken(String userSession) {
        this._userSessionToken = userSession;
    }

    /**
     * Sets the metadata .
     *
     * @param metadata       The metadata to set.
     */
    public void setMetadatas(String metadata) {
        this._metadatas = metadata;
    }

    /**
     * Sets if a subscription is valid or not.
     *
     * @param productId          The id of the product.
     *
     * @param isSubscriptionExpired          <code>true</code> adds the product, <code>false</code> clears all subscribed products.
     */
    public void setSubscriptionValid(String productId, boolean isSubscriptionExpired) {
        // Despite its name, true adds the product once with no duplicates, and false empties the
        // whole list, not just this product.
        if (isSubscriptionExpired && !this._subscribedProducts.contains(productId)) {
            this._subscribedProducts.add(productId);
        } else if (!isSubscriptionExpired) {
            this._subscribedProducts.clear();
        }
    }

    /**
     * Indicates if a product is valid.
     *
     * @param productId          The id of the product.
     *
     * @return <code>true</code> if the product is valid.
     */
    public boolean isSubscriptionValid(String productId) {
        return this._subscribedProducts.contains(productId);
    }

    /**
     * Gets the subscribed products.
     *
     * @return A list containing the subscribed products.
     */
    public List<String> getSubscribedProducts() {
        // Returns the live list, so changes made by the caller alter this object and are written
        // by the next save().
        return this._subscribedProducts;
    }

    /**
     * Sets the persistence of the user datas.
     *
     * @param isPersistent <code>true</code> sets the user datas as persistent.
     */
    public void setIsUserDataPersistent(boolean isPersistent) {
        this._isUserDataPersistent = isPersistent;
    }

    /**
     * Indiciates if user datas are persistent.
     *
     * @return isUserDataPersistent <code>true</code> if the user datas are persistent.
     */
    public boolean isUserDataPersistent() {
        return this._isUserDataPersistent;
    }

    /**
     * Loads user subscribed products.
     *
     * @param preferences The shared preferences to load user subscribed products.
     */
    private final void loadUserSubscriptions(SharedPreferences preferences) {
        String subscriptionsJsonString = preferences.getString(SUBSCRIBED_TITLES_KEY, null);

        if (subscriptionsJsonString != null) {
            ArrayList<String> array = null;
            try {

                // Every element is turned into a string with toString(), so numbers or nested
                // values are kept in text form.
                array = jsonArrayToArrayList(new JSONArray(subscriptionsJsonString));
            } catch (JSONException e) {
                // malformed data leaves the current subscriptions untouched
            }
            // When the JSON cannot be parsed, array stays null and the current list is left as it
            // was.
            if (array != null) {
                this._subscribedProducts.clear();
                this._subscribedProducts.addAll(array);
            }
        }
    }

    /**
     * Converts a JSONArray into an ArrayList of String.
     *
     * @param array The JSONArray to be converted.
     * @return The converted ArrayList of String.
     */
    private static final ArrayList<String> jsonArrayToArrayList(JSONArray array) throws JSONException {
        ArrayList<String> res = new ArrayList<String>();

        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                res.add(array.get(i).toString());
            }
        }

        return res;
    }

    public void setAccountConnectionType(ConnectionHelper.AccountConnectionType type) {
        this._userConnectionType = type;
    }

    public ConnectionHelper.AccountConnectionType getAccountConnectionType() {
        return this._userConnectionType;
    }

}
