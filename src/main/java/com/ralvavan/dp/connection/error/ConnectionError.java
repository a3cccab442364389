package com.ralvavan.dp.connection.error;

import android.content.Context;
import android.text.TextUtils;

/**
 * Informations about the connection error.
 */
public class ConnectionError {

    /*
     * Enum containing all the errors related to connection
     */
    public static enum ConnectionErrorType {
        /**
         * The numeric codes must match the ones sent by the server; getConnectionErrorType maps
         * them back by hand.
         */
        NoError(0),
        NoConnectionError(1),
        SessionExistError(2),
        NoSessionError(3),
        UserSessionExistError(4),
        BadParameterError(5),
        /**
         * The only negative code; getConnectionErrorType has no case for it, so -6 comes back as
         * UnknownError.
         */
        BadMarketPlaceError(-6),
        BadApplicationError(6),
        ServerError(7),
        MissingAppCertificateError(8),

        // Business error
        DBError(101),
        ActionFailedError(102),
        MissingFieldsError(103),
        TimeOutError(104),
        MalformedDataError(105),
        CorruptFileError(106),

        // User management error
        NoServerConnectionError(201),
        BadLoginError(202),
        InvalidLoginError(203),
        InvalidPasswordError(204),
        LoginAlreadeyUsedError(205),
        UserCreationFailedError(206),
        UserLimitReachedError(209),
        UserNotFoundError(212),

        // Magazine managment
        BundleIdAlreadyUsedError(301),
        AppNameAlreadyUsedError(302),
        NoAppFoundError(303),
        NoTitleFoundError(304),
        IssueNotFoundError(305),
        AddIssueNoProductFoundError(306),
        ProductAlreadySetError(307),
        TypeOfIssueAlreadyExistsError(308),
        IssueNotAcquiredError(309),
        IssueNotPartOfApplicationError(310),
        NoSourceFoundError(311),
        MarlformedBundleError(312),

        // Content integration management
        ManifestMismatchError(401),
        ReceiptAlreadyUsedError(403),

        // Marketplace
        LocationUnavailable(500),

        // Voucher
        VoucherAlreadyUsedError(601),
        BadVoucherCodeError(602),

        // Other
        ConnectionCouldNotBeEstablishedError(999), UnknownError(1000),

        // specific to client
        UnknownProductError(2000),
        UserCancelNoError(2001),
        NoTitlesError(2002),
        NoIssuesError(2003),
        DemoEnable(2004),
        MissingInitializationError(2005),
        DecodedResponseError(2006),
        IssueAlreadyBoughtError(2007),
        SubscriptionAlreadyBoughtError(2008),
        NoTransactionsToRestore(2009),
        InAppProductSkuError(2010),
        ConsumableAlreadyBoughtError(2011),

        /**
         * Codes from 2000 up are specific to the client and get no case in getConnectionErrorType.
         */
        PushServiceError(2020),
        PushServiceMissing(2021),
        PushServiceUpdateRequired(2022),
        PushServiceDisabled(2023),
        PushServiceInvalid(2024),

        ServerError503(2025);
        private int _connectionError;

        private ConnectionErrorType(int error) {
            this._connectionError = error;
        }

        /**
         * Get the int matching to the error.
         *
         * @return The int value
         */
        public int getConnectionError() {
            return this._connectionError;
        }

        /**
         * Get the enum value matching the int error.
         *
         * @param error The int
         * @return The corresponding enum value
         */
        public static ConnectionErrorType getConnectionErrorType(int error) {
            // Only the codes listed below round-trip. Defined codes without a case, such as 302,
            // 500 or 2025, and any unknown int all map to UnknownError.
            switch (error) {
                case 0:
                    return NoError;
                case 1:
                    return NoConnectionError;
                case 2:
                    return SessionExistError;
                case 3:
                    return NoSessionError;
                case 4:
                    return UserSessionExistError;
                case 5:
                    return BadParameterError;
                case 6:
                    return BadApplicationError;
                case 7:
                    return ServerError;
                case 8:
                    return MissingAppCertificateError;

                case 101:
                    return DBError;
                case 102:
                    return ActionFailedError;
                case 103:
                    return MissingFieldsError;
                case 104:
                    return TimeOutError;
                case 105:
                    return MalformedDataError;
                case 106:
                    return CorruptFileError;

                case 201:
                    return NoServerConnectionError;
                case 202:
                    return BadLoginError;
                case 203:
                    return InvalidLoginError;
                case 204:
                    return InvalidPasswordError;
                case 205:
                    return LoginAlreadeyUsedError;
                case 206:
                    return UserCreationFailedError;
                case 209:
                    return UserLimitReachedError;
                case 212:
                    return UserNotFoundError;

                case 301:
                    return BundleIdAlreadyUsedError;
                case 305:
                    return IssueNotFoundError;
                case 306:
                    return AddIssueNoProductFoundError;
                case 309:
                    return IssueNotAcquiredError;

                case 401:
                    return ManifestMismatchError;
                case 403:
                    return ReceiptAlreadyUsedError;

                case 601:
                    return VoucherAlreadyUsedError;
                case 602:
                    return BadVoucherCodeError;

                case 999:
                    return ConnectionCouldNotBeEstablishedError;

                default:
                    return UnknownError;
            }
        }
    }

    // A human readable message explaining the error
    private String _message;

    // The aditionnal message
    private String _aditionalMessage = null;

    // The type of error
    private ConnectionErrorType _type;

    /**
     * Get the type of error.
     *
     * @return The ConnectionErrorType of the error.
     */
    public final ConnectionErrorType getType() {
        return this._type;
    }

    /**
     * Set the type of error and build the default error message from Strings.
     *
     * @param context   The context
     * @param errorType The enum of the error
     */
    protected final void setType(Context context, ConnectionErrorType errorType) {
        this._type = errorType;
        // The message is rebuilt every time the type changes, so the type and the message stay
        // matched; the extra message is left alone.
        this._message = ConnectionErrorFactory.getStringByErrorType(context, errorType);
    }

    /**
     * Get the message explaining the error.
     *
     * @return The message.
     */
    public final String getMessage() {
        // The extra message is appended on a new line only when it is neither null nor empty.
        if (TextUtils.isEmpty(this._aditionalMessage)) {
            return this._message;
        } else {
            return this._message + "\n" + this._aditionalMessage;
        }
    }

    /**
     * Set the aditionnal message. Can be null
     *
     * @param aditionalMessage The message to add
     */
    public final void setAditionalMessage(String aditionalMessage) {
        this._aditionalMessage = aditionalMessage;
    }

    /**
     * Get the aditionnal message.
     *
     * @return The aditionnal message.
     */
    public String getAditionalMessage() {

        return this._aditionalMessage;
    }
}
