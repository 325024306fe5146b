package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

/**
 * Throwable class for indicating errors related to the initialization routine performed by Crisp
 * ChatBox SDK.
 */
public final class InitializationException extends CrispException {

    private static final String ERROR_STARTING_CHAT = "Error starting chat";
    @NonNull
    private final Runnable retryAction;

    /**
     * The message is always "Error starting chat", and the cause is kept.
     */
    public InitializationException(Throwable throwable, @NonNull Runnable retryAction) {
        super(ERROR_STARTING_CHAT, throwable);
        this.retryAction = retryAction;
    }

    /**
     * Public constructor for {@link InitializationException}.
     * 
     * @param retryAction the action to be performed in case of retry after error.
     */
    public InitializationException(@NonNull Runnable retryAction) {
        super(ERROR_STARTING_CHAT);
        this.retryAction = retryAction;
    }

    /**
     * Gives e.g. "(Initialization Error) Error starting chat".
     */
    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Initialization Error) " + getMessage();
    }

    /**
     * Getter for the private property {@link #retryAction}.
     *
     * @return The retry action to be performed in case of retry after error.
     */
    @NonNull
    public final Runnable getRetryAction() {
        return this.retryAction;
    }
}
