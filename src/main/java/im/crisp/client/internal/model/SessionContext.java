package im.crisp.client.internal.model;

/**
 * Conversational context of a session; none of its values are read by the client.
 */
public final class SessionContext {
}
