package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the SMS billing service. MicroEmulator opens "sms://" addresses through this
 * class. No message leaves the machine: a send is refused as unpaid unless a test's own call
 * to setPaid(true) says otherwise.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private static boolean paid;

    /** Only tests call this. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("billing refused: unpaid");
        }
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
