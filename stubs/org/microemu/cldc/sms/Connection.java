/*
 * Stand-in for the JSR-120 "sms" protocol handler under MicroEmulator 2.0.4. MicroEmulator's
 * Connector (org.microemu.microedition.io.ConnectorImpl) loads the class
 * "org.microemu.cldc.<scheme>.Connection" for a URL and calls open(url) on it, as for its own
 * http and socket handlers, so Connector.open("sms://<number>", ...) arrives here.
 *
 * The returned javax.wireless.messaging.MessageConnection does not send anything: each sent
 * message is appended to a text file the user can read (number, time and text). The path comes
 * from the system property "sms.outbox.file", default "sms-outbox.txt" in the working directory.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("Not an sms URL: " + name);
        }
        String address = name.substring("sms://".length());
        int port = address.indexOf(':');
        if (port >= 0) {
            address = address.substring(0, port);
        }
        if (address.length() == 0) {
            throw new IllegalArgumentException("No number in " + name);
        }
        return new SmsConnection(name, address);
    }

    static String outboxFile() {
        return System.getProperty("sms.outbox.file", "sms-outbox.txt");
    }

    /** The client connection to one number. */
    static final class SmsConnection implements MessageConnection {
        private final String url;
        private final String number;
        private boolean closed;

        SmsConnection(String url, String number) {
            this.url = url;
            this.number = number;
        }

        public Message newMessage(String type) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("Unsupported message type: " + type);
            }
            return new Text(url);
        }

        public synchronized void send(Message msg) throws IOException {
            if (closed) {
                throw new IOException("Connection closed");
            }
            if (msg == null) {
                throw new NullPointerException();
            }
            if (!(msg instanceof TextMessage)) {
                throw new IllegalArgumentException("Unsupported message");
            }
            String text = ((TextMessage) msg).getPayloadText();
            synchronized (Connection.class) {
                Writer out = new OutputStreamWriter(new FileOutputStream(outboxFile(), true), "UTF-8");
                try {
                    out.write("To: " + number + "\n");
                    out.write("Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");
                    out.write("Text: " + (text == null ? "" : text) + "\n");
                    out.write("--\n");
                } finally {
                    out.close();
                }
            }
        }

        public synchronized void close() throws IOException {
            closed = true;
        }
    }

    /** A text message. */
    static final class Text implements TextMessage {
        private final String address;
        private String payload;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
