// Stand-in for the phone's SMS service: MicroEmulator's Connector opens "sms://NUMBER" through this
// class. Sending prints the address and the text on standard output.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	static class SmsMessage implements TextMessage {
		String address;

		String text;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		if (name.substring(name.indexOf("://") + 3).trim().length() == 0) {
			throw new IOException("no number in " + name);
		}
		return this;
	}

	/**
	 * The type is ignored and a text message is always returned, where JSR 120 gives a binary one
	 * for the binary type.
	 */
	public Message newMessage(String type) {
		return new SmsMessage();
	}

	public void send(Message message) {
		SmsMessage sms = (SmsMessage) message;
		System.out.println("SMS to " + sms.address + ": " + sms.text);
	}

	public void close() {
	}
}
