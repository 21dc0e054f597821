// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only what the game calls.
package javax.wireless.messaging;

/**
 * JSR 120 also has getPayloadText.
 */
public interface TextMessage extends Message {
	void setPayloadText(String text);
}
