package im.crisp.client.internal.model;

/**
 * Body of the compose state kept in a session's synchronization data.
 */
public final class ComposeBody {

    /**
     * Compose state of the synchronization; none of its values are read by the client.
     */
    public static final class Compose {
    }
}
