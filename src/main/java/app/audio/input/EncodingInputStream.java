/*
 * Receives captured audio as the capture device's listener and forwards it for the owning
 * AudioInputChannel, reading and updating the owner's package-private fields directly. Each write
 * first applies any format switch that message 7 requested. It then hands the bytes to the current
 * encoder, whose output goes to the owner's sink, or sends them raw when there is no encoder.
 */
package app.audio.input;

import app.audio.codec.AudioEncoder;
import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.codec.audio.AudioOutput;

import java.io.IOException;

final
class EncodingInputStream extends AudioOutput {

    private AudioInputChannel owner;

    EncodingInputStream(AudioInputChannel owner) {

        this.owner = owner;
    }

    @Override
    public final int write(byte[] inData, int offset, int length) throws IOException {

        // A pending switch rebuilds the encoder for the new index and sends that index to the peer
        // (id 7). Failures are rethrown as IOException, the only checked exception write may
        // throw.
        if (this.owner.requestedFormat != this.owner.currentFormat) {

            System.out.println("format changed to" + this.owner.requestedFormat);

            int id_ = this.owner.requestedFormat;

            this.owner.currentFormat = id_;

            try {
                this.owner.encoder = AudioEncoder.create(this.owner.formats[id_], this.owner.sink );
            } catch (CodecException e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }

            try {
                owner.sendFormatIndex(id_);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
        }

        if (this.owner.encoder != null) {
            this.owner.encoder.encode(inData, offset, length);
        } else {
            try {
                // Raw data goes out as the shared header packet, then a packet made of type byte 6
                // and the captured bytes.
                owner.send(this.owner.headerPacket);

                int dataType = 6;

                // type byte followed by the raw captured data
                BinaryBuffer packet = new BinaryBuffer(length + 1);

                packet.putByte(dataType);
                packet.putRange(inData, offset, 1, length);
                packet.skip(length);

                packet.mark();

                owner.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException(e.getMessage());
            }
        }

        // Reports all input as consumed, whatever the encoder produced.
        return length;
    }
}
