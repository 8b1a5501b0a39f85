/*
 * Base for a channel multiplexed over drdynvc. Subclasses parse incoming packets, and the manager
 * assigns the channel ID and the sender through which send routes outgoing data.
 */
package app.audio.input;

import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.transport.error.ChannelException;

/** A channel carried inside drdynvc; the manager delivers its data and sends for it. */
public abstract class DynamicChannel {

    private int channelId;
    private DynamicChannelManager sender;

    public abstract String getName();

    public abstract void close();

    public abstract void handlePacket(BinaryBuffer packet) throws CodecException, ChannelException;

    public final int getChannelId() {
        return channelId;
    }

    public final void setChannelId(int id) {
        channelId = id;
    }

    /**
     * Only code in this package can set the sender, and send uses it without a check, so it must
     * be set before the first send.
     */
    final void setSender(DynamicChannelManager manager) {
        sender = manager;
    }

    /** Sends the buffer (from its start to its limit) on this dynamic channel. */
    public final void send(BinaryBuffer buf) throws CodecException, ChannelException {
        sender.sendPacket(buf, channelId);
    }
}
