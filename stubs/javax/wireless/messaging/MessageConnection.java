/*
 * Stand-in for javax.wireless.messaging.MessageConnection (JSR-120 Wireless Messaging API),
 * which MicroEmulator 2.0.4 does not provide. Only the members the program calls.
 * Connector.open("sms://<number>") reaches org.microemu.cldc.sms.Connection (stubs/), which
 * returns a connection whose sent messages are written to a text file.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
