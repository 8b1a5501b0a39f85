/*
 * Connects the RDP clipboard channel to the Android text clipboard. Each incoming PDU starts with
 * a 16-bit type, a 16-bit status and a 32-bit length, and handlePacket dispatches on them. It
 * answers connect and format-list responses with a text-format announce, answers the server's
 * format list, supplies local text on data requests and stores text from data responses. Outgoing
 * PDUs go through sendChunks, except one that is sent straight on the sender.
 */
package com.privitra;

import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.transport.error.ChannelException;
import app.codec.internal.LoggerFactory;
import app.codec.log.Logger;
import fs.handles.BaseChannel;

import android.content.Context;
import android.text.ClipboardManager;

/**
 * ClipboardChannel - handler for the cliprdr RDP channel
 * 
 */
public final class ClipboardChannel extends BaseChannel {
	private static Logger log = LoggerFactory.getLogger(RemoteActivity.class);
	
	private byte[] clipboardBytes;
	private android.content.Context context;
	private android.text.ClipboardManager clipboard;
	
	public ClipboardChannel(Context context) {
		this.clipboardBytes = null;
		this.context = null;
		this.clipboard = null;
		this.context = context;
		this.clipboard = (ClipboardManager)this.context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public void close() {
	}

	@Override
	public String getName() {
		return "cliprdr";
	}

	@Override
	public int getOptions() {
		return 0xc0a00000;
	}

	@Override
	public void handlePacket(BinaryBuffer buffer) throws CodecException, ChannelException {
		// The length field is reused below: in type 2 it counts the remaining format-list bytes,
		// and in type 5 it is the data length passed on.
		int clippingMsgType = buffer.getShortLE();
		int clippingMsgStatus = buffer.getShortLE();
		int i = buffer.getIntLE();

		// Status 2 marks a response, and any response other than type 3 is ignored.
		if (clippingMsgStatus == 2) { // response
			if (clippingMsgType == 3) { // format list response
				sendFormatAnnounce();
			}
		} else {
			switch (clippingMsgType) {
			case 1: // connect
				sendFormatAnnounce();
				break;
			case 2: {
				// formats announced by the server
				log.logTrace("##########handle_clip_format_announce");
				boolean textOffered = false;
				// Each list entry is 36 bytes, a 32-bit id followed by 32 skipped name bytes. With
				// length 72 and a first id of 13, the loop reads the second entry. Scanning stops
				// at the first id 1 and leaves later entries unread.
				while (i >= 36) {
					int formatId = buffer.getIntLE();
					buffer.skip(32);
					if (formatId == 1) { // text format
						textOffered = true;
						break;
					}
					i -= 36;
				}
				// format list response
				BinaryBuffer newBuffer = new BinaryBuffer(12);
				newBuffer.putShortLE(3);
				newBuffer.putShortLE(1);
				newBuffer.putIntLE(0);
				newBuffer.putIntLE(0);
				newBuffer.mark();
				sendChunks(newBuffer);
				// Only when format 1 was listed is an extra 24-byte PDU sent on the sender
				// directly. It uses flag 8 when the connection encrypts.
				if (textOffered) {
					newBuffer = sender.allocate(sender.encrypted ? 8 : 0, 24);
					newBuffer.putIntLE(16);
					newBuffer.putIntLE(19);
					newBuffer.putShortLE(4);
					newBuffer.putShortLE(0);
					newBuffer.putIntLE(4);
					newBuffer.putIntLE(1);
					newBuffer.putIntLE(0);
					newBuffer.mark();
					sender.send(newBuffer, sender.encrypted ? 8 : 0, getChannelId());
				}
				break;
			}
			case 4: 
				//requested clip from server
				log.logTrace("##########handle_data_request");
				// Type 4 reads the requested format id, and only id 1 gets a reply.
				i = buffer.getIntLE();
				if (i == 1) {
					String text;
					if (clipboard.hasText()) { 
						text = replaceNewlines(clipboard.getText().toString(), 
								"\r\n") + '\000';
					} else {
						text = "";
					}
					// The length is the byte count in the default charset. For example, "ab\n"
					// becomes "ab\r\n" plus a NUL, which is 5 bytes, in a 17-byte buffer: 8 header
					// bytes, the text and a 4-byte zero.
					i = text.getBytes().length;
					BinaryBuffer newBuffer = new BinaryBuffer(12 + i);
					newBuffer.putShortLE(5);
					newBuffer.putShortLE(1);
					newBuffer.putIntLE(i);
					// The text is placed at the current position, and skip then moves past it
					// before the trailing zero is written.
					newBuffer.putRange(text.getBytes(), 0, newBuffer.getPosition(), i);
					newBuffer.skip(i);
					newBuffer.putIntLE(0);
					newBuffer.mark();
					sendChunks(newBuffer);
				}
				break;
			case 5: // data response
				handleDataResponse(buffer, i);
				break;
			default:
				log.logWarning("unimplemented clip channel PDU type=" + clippingMsgType);
				break;
			case 3: // '\003'
			case 7: // '\007'
				break;
			}
		}
	}
	
	private void handleDataResponse(BinaryBuffer buffer, int length) {
		log.logTrace("##########handle_data_response");

		String text;
		int i;
		// Every nonzero byte becomes one char with the same value 0–255 and zero bytes are
		// dropped, so the bytes 'h', 'i', 0 give "hi"; the result replaces the clipboard text.
		for (text = "", i = 0; i < length; ++i) {
			int b = buffer.getUnsignedByte();
			if (b != 0) {
				text = text + (char) (b & 255);
			}
		}
		clipboard.setText(text);
	}
	
	private void sendFormatAnnounce() throws CodecException, ChannelException {
		log.logTrace("##########send_format_announce");
		
		// The 48 bytes are an 8-byte header declaring 36 body bytes, format id 1, 32 skipped name
		// bytes and a final 4-byte zero.
		BinaryBuffer newBuffer = new BinaryBuffer(48);
		newBuffer.putShortLE(2);
		newBuffer.putShortLE(0);
		newBuffer.putIntLE(36);
		newBuffer.putIntLE(1);
		newBuffer.skip(32);
		newBuffer.putIntLE(0);
		newBuffer.mark();
		sendChunks(newBuffer);
	}
	
	/**
	 * Every '\n' is replaced by replacement; all other characters are copied unchanged.
	 */
	private static String replaceNewlines(String str, String replacement) {
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != '\n') {
				stringbuffer.append(str.charAt(i));
			} else {
				stringbuffer.append(replacement);
			}
		}
		return stringbuffer.toString();
	}
}
