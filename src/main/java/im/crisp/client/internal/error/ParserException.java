package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

/**
 * Throwable class for indicating errors related to parsing operations performed by Crisp ChatBox
 * SDK.
 */
public final class ParserException extends CrispException {

    public static final String EMPTY_RESPONSE = "Empty response";

    public ParserException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ParserException(String message) {
        super(message);
    }

    /**
     * With only a cause, Throwable sets the message to the cause's toString().
     */
    public ParserException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Gives e.g. "(Parser Error) Empty response".
     */
    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Parser Error) " + getMessage();
    }
}
