/*
 * Stand-in for javax.wireless.messaging.Message (JSR-120 Wireless Messaging API), which
 * MicroEmulator 2.0.4 does not provide. Only what the program and the stand-in use.
 */
package javax.wireless.messaging;

public interface Message {

    String getAddress();
}
