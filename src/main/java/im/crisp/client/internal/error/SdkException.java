/*
 * Reports SDK setup problems such as missing configuration or a bad website ID, prefixing the
 * message with (SDK Error) when localized.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

/**
 * Throwable class for indicating SDK configuration errors.
 */
public final class SdkException extends CrispException {

    public static final String SDK_NOT_CONFIGURED =
            "Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(String websiteID) first!";
    public static final String INVALID_WEBSITE_ID = "Invalid WebsiteID";

    public SdkException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SdkException(String message) {
        super(message);
    }

    public SdkException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Prepends the prefix to the raw message, so INVALID_WEBSITE_ID shows as (SDK Error) Invalid
     * WebsiteID.
     */
    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(SDK Error) " + getMessage();
    }
}
