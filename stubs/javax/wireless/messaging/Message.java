// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only what the game calls.
package javax.wireless.messaging;

/**
 * Unlike JSR 120, lacks getAddress and getTimestamp.
 */
public interface Message {
	void setAddress(String address);
}
