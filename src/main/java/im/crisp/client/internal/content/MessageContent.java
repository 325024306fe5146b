package im.crisp.client.internal.content;

import java.io.Serializable;

/**
 * Content of a message, one implementation per message type.
 */
public interface MessageContent extends Serializable {
}
