/*
 * Stand-in for the phone's SMS service, which is billing: MicroEmulator's Connector opens the
 * "sms" protocol through this class. It answers unpaid, so every send fails; only test code sets
 * paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	public static boolean paid = false;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			public void setAddress(String address) {
			}
			public void setPayloadText(String text) {
			}
		};
	}

	public void send(Message message) throws IOException {
		if (!paid) {
			throw new IOException("message not sent: no payment");
		}
	}

	public void close() {
	}

}
