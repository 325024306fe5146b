/*
 * Reports server-side request failures, either with a named reason such as an invalid session or
 * with a status code turned into text.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

/**
 * Throwable class for indicating errors related to requests performed by Crisp ChatBox SDK.
 */
public final class ServerException extends CrispException {

    public static final String INVALID_SESSION = "invalid_session";
    public static final String DECODING_IMAGE = "decoding_image";

    public ServerException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ServerException(String message) {
        super(message);
    }

    /**
     * Code 404 becomes the message 404, shown as (Server Error) 404 when localized.
     */
    public ServerException(int code) {
        super(String.valueOf(code));
    }

    public ServerException(Throwable throwable) {
        super(throwable);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + getMessage();
    }
}
