package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

/**
 * Throwable class for indicating errors related to any operation performed by Crisp ChatBox SDK.
 */
public class CrispException extends Throwable {

    /**
     * Plain message strings that callers can compare with getMessage().
     */
    public static final String SOCKET_DISABLED = "Socket disabled";
    public static final String NO_SESSION = "no_session";

    public CrispException(String message, Throwable e) {
        super(message, e);
    }

    public CrispException(String message) {
        super(message);
    }

    public CrispException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Subclasses override this with their own prefix. getMessage() stays unprefixed.
     */
    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Generic Error) " + getMessage();
    }
}
