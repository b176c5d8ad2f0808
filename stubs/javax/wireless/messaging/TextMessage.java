/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no package registry serves:
 * only the members the game calls. The phone supplies the real one.
 */
package javax.wireless.messaging;

/**
 * JSR 120's TextMessage also has getPayloadText; this stub declares only the setter.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
