package app.transport;

import app.codec.BinaryBuffer;
import app.transport.error.ChannelException;

/** What the virtual channels send through: the connection's channel path. */
public abstract class ChannelSender {

    /** True when the connection uses standard RDP security; channel data then takes flag 8. */
    public boolean encrypted;

    /** A buffer positioned after the connection's headers, with room for length bytes. */
    public abstract BinaryBuffer allocate(int secFlags, int length) throws ChannelException;

    /** Sends the buffer's data (up to its position) on the channel. */
    public abstract void send(BinaryBuffer buffer, int secFlags, int channelId) throws ChannelException;
}
