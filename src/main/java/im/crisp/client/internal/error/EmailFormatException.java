/*
 * Signals a rejected email format; INVALID_EMAIL_FORMAT names that error, and the localized
 * message carries the same server prefix as ServerException.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

/**
 * Throwable class for indicating errors related to requests performed by Crisp ChatBox SDK.
 */
public final class EmailFormatException extends CrispException {

    public static final String INVALID_EMAIL_FORMAT = "email:invalid_format";

    public EmailFormatException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public EmailFormatException(String message) {
        super(message);
    }

    /**
     * Uses the decimal code as the message, so code 400 reads as (Server Error) 400 in
     * getLocalizedMessage.
     */
    public EmailFormatException(int code) {
        super(String.valueOf(code));
    }

    public EmailFormatException(Throwable throwable) {
        super(throwable);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + getMessage();
    }
}
