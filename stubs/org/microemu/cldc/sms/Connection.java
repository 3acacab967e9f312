package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * A STAND-IN FOR THE SMS NETWORK, for tests and local runs: there is no phone operator here, so
 * this class plays its part. MicroEmulator opens {@code sms://...} through the class
 * {@code org.microemu.cldc.sms.Connection}; the one in microemu-jsr-120 sends nothing, and this
 * one, compiled from stubs/ into the test classes that come before the dependencies on the class
 * path (tests and {@code mvn test-compile exec:java}), takes its place.
 *
 * <p>It delivers each sent text message by appending one line, {@code RECIPIENT<TAB>TEXT}
 * (UTF-8; a backslash, newline or tab in the text written as {@code \\}, {@code \n}, {@code \t}),
 * to the file named by {@code -Dsms.log=FILE}, by default {@code sms-sent.txt} in the build
 * directory (the parent of the folder this class was loaded from), and prints it on the standard
 * output. A message without a recipient number is refused (IllegalArgumentException), a message
 * that can't be written is not sent (IOException). It sends only: nothing ever arrives, only text
 * messages are carried, and it knows nothing of prices or payment.
 */
public class Connection implements MessageConnection, ClosedConnection {
	private static final Object LOCK = new Object();
	private String url;
	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!name.startsWith("sms://")) throw new IllegalArgumentException("not an sms URL: " + name);
		url = name;
		return this;
	}

	public Message newMessage(String type) {
		// A client connection (sms://NUMBER) gives its new messages that number.
		return newMessage(type, recipient(url).length() > 0 ? url : null);
	}

	public Message newMessage(String type, String address) {
		// Unlike JSR 120, which also makes binary messages, this stub refuses every type but text.
		if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("the SMS stand-in carries text messages only");
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	/**
	 * JSR 120 gives 0 for a message that cannot be sent; this stub gives 1 for every message, even
	 * one with no recipient, which send then refuses.
	 */
	public int numberOfSegments(Message message) {
		return 1; // the stand-in delivers a text whole
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in only sends; nothing arrives");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		// nothing arrives, so the listener is never called
	}

	public void send(Message message) throws IOException {
		if (closed) throw new IOException("connection closed");
		if (!(message instanceof TextMessage)) throw new IllegalArgumentException("the SMS stand-in carries text messages only");
		String to = recipient(message.getAddress());
		if (to.length() == 0) throw new IllegalArgumentException("no recipient number");
		String text = ((TextMessage) message).getPayloadText();
		text = text == null ? "" : text.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t");
		File log = logFile();
		synchronized (LOCK) {
			Writer out = new OutputStreamWriter(new FileOutputStream(log, true), StandardCharsets.UTF_8);
			try {
				out.write(to + "\t" + text + "\n");
			} finally {
				out.close();
			}
		}
		System.out.println("SMS stand-in: to " + to + ": " + text + " (in " + log + ")");
	}

	public void close() {
		closed = true;
	}

	/** Where sent messages go: -Dsms.log, else sms-sent.txt in the build directory. */
	public static File logFile() {
		String path = System.getProperty("sms.log");
		if (path != null) return new File(path);
		try {
			File classes = new File(Connection.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return new File(classes.getParentFile(), "sms-sent.txt");
		} catch (Exception e) {
			return new File("sms-sent.txt");
		}
	}

	/** The number in sms://NUMBER[:PORT], or "" when there is none. */
	private static String recipient(String address) {
		if (address == null || !address.startsWith("sms://")) return "";
		String to = address.substring(6);
		int port = to.indexOf(':');
		return port < 0 ? to : to.substring(0, port);
	}

	private static final class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null; // set by a network on arrival; nothing arrives here
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
