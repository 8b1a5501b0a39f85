/*
 * Sends each encoded block from the encoder to the server through the owning AudioInputChannel.
 */
package app.audio.input;

import app.codec.BinaryBuffer;
import app.codec.audio.AudioOutput;

import java.io.IOException;

/** The encoder's output: each encoded block goes to the server as incoming-data + data PDUs. */
final class PacketSink extends AudioOutput {

    private AudioInputChannel owner;

    PacketSink(AudioInputChannel owner) {
        this.owner = owner;
    }

    @Override
    public final int write(byte[] data, int offset, int length) throws IOException {
        try {
            // The owner's shared header packet goes first, followed by a fresh packet holding type
            // byte 6 and the block, sized length + 1. Any failure surfaces as an IOException.
            owner.send(owner.headerPacket);
            BinaryBuffer packet = new BinaryBuffer(length + 1);
            packet.putByte(6);
            packet.putRange(data, offset, 1, length);
            packet.skip(length);
            packet.mark();
            owner.send(packet);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        return length;
    }
}
