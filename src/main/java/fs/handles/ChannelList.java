/*
 * Keeps channels in registration order and maps list positions to channel ids, which are the index
 * plus 1004. Incoming data is routed by id to that channel's receiveChunk, and setting the sender
 * and closing are applied to every registered channel.
 */
package fs.handles;

import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.codec.internal.LoggerFactory;
import app.codec.log.Logger;
import app.transport.ChannelSender;
import app.transport.error.ChannelException;

import java.io.IOException;
import java.util.ArrayList;

public class ChannelList {
	
    private static Logger logger = LoggerFactory.getLogger(ChannelList.class);
	
	private ArrayList channels = new ArrayList();
	
	public final int getCount() {
		return this.channels.size();
	}
	
	public final static int toChannelId(int i) {
		return i + 1004;
	}
	
	public final BaseChannel getChannel(int i) {
		return (BaseChannel) this.channels.get(i);
	}
	
	public final void clear() {
		this.channels.clear();
	}
	
	public final boolean addChannel(BaseChannel c) {
		// The id comes from the size before adding, so the first channel gets 1004 and the second
		// 1005; this must stay in step with toChannelId and dispatchPacket.
		c.setChannelId(channels.size() + 1004);
		this.channels.add(c);
		return true;
	}
	
	public final void dispatchPacket(BinaryBuffer packet, int channelId) throws CodecException, ChannelException, IOException {
		// (channelId - 1) - 1003 equals channelId - 1004, the inverse of the id assignment; ids
		// outside 1004 to 1004 + count - 1 make ArrayList throw IndexOutOfBoundsException.
		BaseChannel v = ((BaseChannel) this.channels.get((channelId - 1) - 1003));
		v.receiveChunk(packet);
    }
	
	public final void setSenderForAll(ChannelSender iSender) {
		int length = this.channels.size();
		for (int i = 0; i < length; i++) {
			BaseChannel current = (BaseChannel) this.channels.get(i);
			current.setSender(iSender);
		}
	}
	
	public final void closeAll() {
		int length = this.channels.size();
		for (int i = 0; i < length; i++) {
			BaseChannel v = ((BaseChannel) this.channels.get(i));
			v.close();
		}
	}
}
