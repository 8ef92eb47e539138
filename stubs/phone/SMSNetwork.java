package phone;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's SMS network (JSR-120 WMA), for the emulator only, never in the suite
 * JAR. Started with "--impl phone.SMSNetwork", it serves the "sms" scheme: send appends the
 * address and the text of each message, one line each, to an outbox file instead of sending it.
 * The file is the system property kkj.outbox, by default ~/.microemulator/sms-outbox.txt.
 */
public class SMSNetwork extends ConnectorAdapter implements ImplementationInitialization {

    public static String getOutbox() {
        return System.getProperty("kkj.outbox",
                System.getProperty("user.home") + "/.microemulator/sms-outbox.txt");
    }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /**
     * mode and timeouts are ignored.
     */
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Outbox(name);
    }

    static class Outbox implements MessageConnection {
        private String sAddress;

        Outbox(String address) {
            sAddress = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, sAddress);
        }

        public Message newMessage(String type, String address) {
            // WMA also defines binary messages; this stub refuses them with
            // IllegalArgumentException.
            if(! TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("text messages only: " + type);
            return new Text(address);
        }

        public void send(Message msg) throws IOException {
            OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(getOutbox(), true), "UTF-8");
            try {
                ow.write(msg.getAddress() + "\t" + ((TextMessage)msg).getPayloadText() + "\n");
            } finally {
                ow.close();
            }
        }

        /**
         * Always 1 here, however long the text; WMA counts the segments the message needs.
         */
        public int numberOfSegments(Message msg) {
            return 1;
        }

        /**
         * WMA's receive blocks until a message arrives; this stub throws at once, as does
         * setMessageListener below.
         */
        public Message receive() throws IOException {
            throw new IOException("the stand-in SMS network receives nothing");
        }

        public void setMessageListener(MessageListener l) throws IOException {
            throw new IOException("the stand-in SMS network receives nothing");
        }

        public void close() {
        }
    }

    static class Text implements TextMessage {
        private String sAddress;
        private String sText;

        Text(String address) {
            sAddress = address;
        }

        public String getAddress() {
            return sAddress;
        }

        public void setAddress(String address) {
            sAddress = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return sText;
        }

        public void setPayloadText(String text) {
            sText = text;
        }
    }
}
