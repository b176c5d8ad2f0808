/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no package registry serves:
 * only the members the game calls. The phone supplies the real one; a host without an sms://
 * connection, such as the emulator, fails to open one, so no message is ever sent.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    /**
     * JSR 120 also declares receive, setMessageListener and a two-argument newMessage; this stub
     * has none.
     */
    Message newMessage(String type);

    void send(Message message) throws IOException;

    int numberOfSegments(Message message);
}
