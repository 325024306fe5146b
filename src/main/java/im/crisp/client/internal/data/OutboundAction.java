package im.crisp.client.internal.data;

/**
 * Base model of the packets sent to the relay socket.
 */
public abstract class OutboundAction extends BaseModel {
}
