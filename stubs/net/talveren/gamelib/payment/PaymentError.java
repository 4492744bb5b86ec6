// Replacement of the maker's payment library, which cannot be had: its table of error codes,
// each with a message, a level and where it arises (client, server or store).
package net.talveren.gamelib.payment;

public class PaymentError {

    public static final int BAD_PARAMETER = 1001;
    public static final int NOT_AUTHORIZED = 2001;
    public static final int NOT_FOUND = 2002;
    public static final int EXPIRED_OR_WRONG_PASSWORD = 2003;
    public static final int COMMIT_FAILED = 2004;
    public static final int CANCELED = 3001;

    private static final PaymentError[] TABLE = {
            new PaymentError(BAD_PARAMETER, "Bad parameter.", "error", "client"),
            new PaymentError(NOT_AUTHORIZED, "Not authorized.", "error", "server"),
            new PaymentError(NOT_FOUND, "Not found.", "warning", "server"),
            new PaymentError(EXPIRED_OR_WRONG_PASSWORD, "Expired or wrong password.", "warning", "server"),
            new PaymentError(COMMIT_FAILED, "Purchase commit failed.", "error", "server"),
            new PaymentError(CANCELED, "Canceled by the store.", "info", "store"),
    };

    private final int mErrorCode;
    private final String mErrorMessage;
    private final String mErrorLevel;
    private final String mErrorLocation;

    private PaymentError(int errorCode, String errorMessage, String errorLevel, String errorLocation) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        mErrorLevel = errorLevel;
        mErrorLocation = errorLocation;
    }

    static PaymentError of(int code) {
        for (PaymentError error : TABLE) {
            if (error.mErrorCode == code) {
                return error;
            }
        }
        return new PaymentError(code, "Unknown error.", "error", "client");
    }

    public static void fail(PaymentListener<?> listener, int code) {
        listener.onError(code, of(code).mErrorMessage);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getErrorLevel() {
        return mErrorLevel;
    }

    public String getErrorLocation() {
        return mErrorLocation;
    }
}
