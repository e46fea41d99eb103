/*
 * Stand-in for javax.wireless.messaging.TextMessage (JSR-120 Wireless Messaging API), which
 * MicroEmulator 2.0.4 does not provide. Only what the program and the stand-in use.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
