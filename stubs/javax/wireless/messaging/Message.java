package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the members
 * the game calls, nothing more.
 */
public interface Message {
    void setAddress(String address);
}
