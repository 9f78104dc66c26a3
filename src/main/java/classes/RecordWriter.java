/*
 * Sends a text message on a background thread, then returns the display to the game canvas with
 * screen 10 after a send or 11 after any failure. sendSms stores the destination, body and
 * concatenation flag, then starts a thread that runs run(), which reads them back. Both methods
 * lock the same instance, so a later sendSms cannot change those fields while run is still
 * sending.
 */
package classes;

import brat2.Brat2;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class RecordWriter implements Runnable {
	private String address;

	private String text;

	private boolean multipart;

	private final FriendForm form;

	private MessageConnection connection = null;

	public RecordWriter(FriendForm parent) {
		this.form = parent;
	}

	public final synchronized void sendSms(String toNum, String msg, boolean concat) {
		this.address = "sms://" + toNum;
		this.text = msg;
		this.multipart = concat;
		new Thread(this).start();
	}

	public final synchronized void run() {
		try {
			int i;
			TextMessage textMsg;
			this.connection = (MessageConnection) Connector.open(this.address);
			(textMsg = (TextMessage) this.connection.newMessage(MessageConnection.TEXT_MESSAGE)).setAddress(this.address);
			Thread.sleep(200L);
			int contentLength = this.text.length();
			// Concatenated messages allow a longer body than single ones.
			int maxLen = this.multipart ? 456 : 198;
			if (contentLength > maxLen) {
				int totalLen = contentLength;
				int lastTotal = 0;
				int seq = 0;
				// Repeat until the part count settles, since every "n/m>" header adds to the length.
				do {
					lastTotal = totalLen;
					seq = totalLen / maxLen;
					int rem;
					if ((rem = totalLen % maxLen) > 0) {
						++seq;
					}
					// Each header is "i/n>". That is 4 characters per part for up to 9 parts. For
					// 10 or more parts, parts 1 to 9 take 5 characters and each later part takes
					// 6, giving 6n−9 in total (10 parts: 45+6=51).
					if (seq <= 1) {
						totalLen = 0;
					} else if (seq <= 9) {
						totalLen = seq << 2;
					} else {
						totalLen = seq * 6 - 9;
					}
					totalLen += contentLength;
				} while (lastTotal != totalLen);
				int pos = 0;
				int hdrLen = seq > 9 ? 4 : 3;
				int from;
				for (i = 1; i <= seq; ++i) {
					from = pos;
					// Each part's body is maxLen minus that part's own header, so header and text
					// together fill maxLen. Example: 400 characters with maxLen 198 settle at 3
					// parts, with bodies of 194, 194 and 12 characters.
					int to = pos + maxLen - (hdrLen + (i > 9 ? 2 : 1));
					if (to > contentLength) {
						to = contentLength;
					}
					pos = to;
					textMsg.setPayloadText(String.valueOf(i) + "/" + String.valueOf(seq) + ">" + this.text.substring(from, to));
					this.connection.send(textMsg);
				}
			} else {
				textMsg.setPayloadText(this.text);
				this.connection.send(textMsg);
			}
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (Throwable throwable) {
			// Any failure while opening or sending closes the connection, clears busy and shows
			// screen 11 instead of 10.
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Throwable ignored) {
			}
			this.form.busy = false;
			Game.instance.setScreen(new byte[] { 8, 9 }, new byte[] { 11 }, (byte) 11);
			Game.canvasLoop.setScene(Game.instance);
			Display.getDisplay(Brat2.instance).setCurrent(Game.canvasLoop);
			return;
		}
		// On success the form's busy flag is cleared and the same screen switch runs with 10 in
		// place of 11.
		this.form.busy = false;
		Game.instance.setScreen(new byte[] { 8, 9 }, new byte[] { 10 }, (byte) 10);
		Game.canvasLoop.setScene(Game.instance);
		Display.getDisplay(Brat2.instance).setCurrent(Game.canvasLoop);
	}
}
