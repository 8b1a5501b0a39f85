/*
 * Multiplexes several DynamicChannel instances over one base channel. Each incoming PDU starts
 * with a header byte: the high nibble picks the command, bits 2-3 the size of a length field and
 * bits 0-1 the size of the channel id. handlePacket answers create, close and capability requests
 * and routes data to the channel whose id was set at create time. Fragmented messages are
 * reassembled in one shared buffer. sendPacket goes the other way, splitting an outgoing buffer
 * into PDUs against a 1600-byte limit, built in a reused scratch buffer.
 */
package app.audio.input;

import fs.handles.BaseChannel;
import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.transport.error.ChannelException;

import java.util.ArrayList;

public final
class DynamicChannelManager extends BaseChannel {

    /**
     * Holds the fragmented message being reassembled; all channels share it, so only one
     * fragmented message can be in progress at a time.
     */
    private BinaryBuffer reassemblyBuffer2 = new BinaryBuffer(1600);
    private BinaryBuffer scratchBuffer;

    /**
     * Registered channels; their ids are assigned later by create requests, and lookups are linear
     * scans that return the first match.
     */
    private ArrayList channels = new ArrayList();
    /**
     * Bytes still expected for the message in reassemblyBuffer2. 0 means no reassembly is in
     * progress, so a data PDU is taken as complete on its own.
     */
    private int remainingLength = 0;

    public DynamicChannelManager() {
    }

    @Override
    public final void close() {

        // Walks from the end, so removing by index never shifts an unvisited channel; the list
        // ends empty.
        for (int i = channels.size() - 1; i >= 0; i--) {
            ((DynamicChannel) channels.get(i)).close();
            channels.remove(i);
        }
    }

    @Override
    public final int getOptions() {

        return 0xC0800000;
    }

    @Override
    public final String getName() {
        return "drdynvc";
    }

    @Override
    public final void handlePacket(BinaryBuffer packet) throws CodecException, ChannelException {

        int header = packet.getUnsignedByte();
        BinaryBuffer reply;
        int lengthType = header >> 2 & 0x03;
        int idType = header & 0x03;
        // The low two bits give a 1-, 2- or 4-byte id; the same mapping sizes the length field.
        int idSize = channelIdSize(idType);

        switch (header >> 4) {

            case 1: // create request

                int createId = readIdValue(idSize, packet);
                String channelName = packet.readCString();

                logger.info("Dynamic virtual channel create, id=" +
                        createId + " name=" + channelName +
                        " left=" + (packet.getLimit() - packet.getPosition()));

                // The name must match a channel added through addChannel. A match takes the peer's
                // id and result 0; otherwise the reply carries -1.
                DynamicChannel channel = findChannelByName(channelName);
                int result;

                if (channel != null) {
                    channel.setChannelId(createId);
                    result = 0;
                } else {
                    result = -1;
                }

                // The reply repeats the command and the id in the size the peer used, followed by
                // a 32-bit result: idSize + 5 bytes.
                reply = new BinaryBuffer(idSize + 5);
                reply.putByte((0x01 << 4) | idType);
                switch (idSize) {
                    case 1:
                        reply.putByte(createId);
                        break;
                    case 2:
                        reply.putShortLE(createId);
                        break;
                    default:
                        reply.putIntLE(createId);
                        break;
                }

                reply.putIntLE(result);
                reply.mark();

                sendChunks(reply);
                break;

            case 2: // first packet in fragmented stream

                int lengthSize = channelIdSize(lengthType);
                int firstId = readIdValue(idSize, packet);
                int totalLength = readIdValue(lengthSize, packet);
                // This is the payload of a full first fragment once the header byte, id and length
                // are taken out of 1600 bytes. A shorter packet only logs a warning, and its
                // actual size is used. Example: a 1-byte id and 2-byte length give 1596.
                int chunkLength = 1600 - lengthSize - idSize - 1;

                int available = packet.getLimit() - packet.getPosition();
                if (chunkLength != available)
                    logger.warn("DataFirst PDU length may be wrong");

                if (chunkLength > available)
                    chunkLength = available;

                // A negative size, or a first fragment longer than the announced total, clears the
                // reassembly state and throws.
                if (totalLength < 0 || chunkLength < 0 || chunkLength > totalLength) {
                    remainingLength = 0;
                    throw new CodecException("Invalid DataFirst PDU length");
                }

                reassemblyBuffer2.reset(totalLength);
                reassemblyBuffer2.copyFrom(packet, packet.getPosition(), 0, chunkLength);
                reassemblyBuffer2.skip(chunkLength);
                remainingLength = totalLength - chunkLength;

                // A total that fits in the first fragment is dispatched at once, rewound to
                // position 0.
                if (remainingLength == 0) {
                    reassemblyBuffer2.mark();
                    reassemblyBuffer2.setPosition(0);
                    DynamicChannel target = findChannelById(firstId);
                    if (target != null) {
                        target.handlePacket(reassemblyBuffer2);
                    }
                }

                break;

            case 3: // intermediate or last packet in marshalled stream

                int dataId = readIdValue(idSize, packet);
                int dataLength = packet.getLimit() - packet.getPosition();

                // Fragments are appended in arrival order, and one that would overrun the
                // announced total clears the state and throws. Example: a 3000-byte message whose
                // first PDU carried 1596 bytes needs 1404 more; a single 1404-byte data PDU
                // completes it and dispatches it.
                if (remainingLength > 0) {

                    if (dataLength > remainingLength) {
                        remainingLength = 0;
                        throw new CodecException("Data PDU exceeds announced length");
                    }

                    reassemblyBuffer2.copyFrom(packet,
                            packet.getPosition(),
                            reassemblyBuffer2.getPosition(),
                            dataLength);

                    reassemblyBuffer2.skip(dataLength);
                    remainingLength -= dataLength;

                    if (remainingLength == 0) {
                        reassemblyBuffer2.mark();
                        reassemblyBuffer2.setPosition(0);
                        // The completed message goes to the id carried by the last fragment.
                        DynamicChannel target = findChannelById(dataId);
                        if (target != null) {
                            target.handlePacket(reassemblyBuffer2);
                        }
                    }
                } else {
                    // single packet PDU
                    DynamicChannel target = findChannelById(dataId);
                    // The incoming packet is passed on positioned just after the id, so the
                    // channel reads only the payload.
                    if (target != null) {
                        target.handlePacket(packet);
                    }
                }

                break;

            case 4: // close
                // Closes the channel if found but leaves it registered, so a later create request
                // naming it can give it a new id; the reply echoes the id either way.
                int closeId = readIdValue(idSize, packet);
                logger.info("Dynamic virtual channel close, id=" + closeId);
                if (findChannelById(closeId) != null)
                    findChannelById(closeId).close();
                reply = new BinaryBuffer(idSize + 1);
                reply.putByte((4 << 4) | idType);
                writeIdValue(closeId, idSize, reply);
                reply.mark();
                sendChunks(reply);
                break;

            case 5: // capability request
                // Skips the byte after the header and reads the 16-bit version. Version 1 gets no
                // reply; any other version is echoed in a 4-byte reply.
                packet.skip(1);
                int version = packet.getShortLE();
                if (version != 0x01) { // not protocol version 1
                    reply = new BinaryBuffer(4);
                    reply.putByte((5 << 4) | (3 << 2));
                    reply.skip(1);
                    reply.putShortLE(version);
                    reply.mark();
                    sendChunks(reply);
                }
                break;
        }
    }

    private final DynamicChannel findChannelByName(String name) {

        for (int i = 0; i < channels.size(); i++) {
            if (name.equals(((DynamicChannel) channels.get(i)).getName()))
                return (DynamicChannel) channels.get(i);
        }
        return null;
    }

    private final DynamicChannel findChannelById(int id) {

        for (int i = 0; i < channels.size(); i++) {
            if (id == ((DynamicChannel) channels.get(i)).getChannelId())
                return (DynamicChannel) channels.get(i);
        }
        return null;
    }

    /**
     * Maps the 2-bit size code to bytes: 0 gives 1, 1 gives 2, and 2 or 3 give 4.
     */
    private static final int channelIdSize(int type) throws CodecException {

        int size;
        switch (type) {
            case 0:
                size = 1;
                break;
            case 1:
                size = 2;
                break;
            case 2:
            case 3:
                size = 4;
                break;
            default:
                throw new CodecException("Invalid cbChId");
        }
        return size;
    }

    /**
     * Smallest size code that holds value: 300 gives 1 (2 bytes), 70000 gives 2 (4 bytes), and
     * negative values give 0.
     */
    private static final int lengthTypeOf(int value) {

        return value <= 255 ? 0 : value <= 65535 ? 1 : 2;
    }

    private static final int readIdValue(int length, BinaryBuffer src) {

        int value;
        switch (length) {
            case 1:
                value = src.getUnsignedByte();
                break;
            case 2:
                value = src.getShortLE();
                break;
            default:
                value = src.getIntLE();
                break;
        }
        return value;
    }

    private static final void writeIdValue(int value, int size, BinaryBuffer dst) {

        switch (size) {
            case 1:
                dst.putByte(value);
                break;
            case 2:
                dst.putShortLE(value);
                break;
            default:
                dst.putIntLE(value);
                break;
        }
    }

    /**
     * A channel must be added before the peer's create request names it; setSender gives the
     * channel this manager.
     */
    public final void addChannel(DynamicChannel channel) {
        channel.setSender(this);
        channels.add(channel);
    }

    // scratch buffer methods

    private BinaryBuffer getScratchBuffer() {
        // Allocated on first use and rewound on every call, so each PDU built in it must go to
        // sendChunks before the next one is started.
        if (scratchBuffer == null)
            scratchBuffer = new BinaryBuffer(1600);
        scratchBuffer.setPosition(0);
        return scratchBuffer;
    }

    /**
     * Sends one data PDU (command 3) with bytes from src's start and the id in its smallest size.
     * The payload is capped at 1597 bytes, and the count sent is returned so the caller can
     * advance src.
     */
    private int sendChunk(BinaryBuffer src, int id) throws CodecException, ChannelException {

        int start = src.getStart();
        int remaining = src.getLimit() - start;

        if ((1 + (2 + remaining)) > 1600) {
            remaining = 1597;
        }

        int idType = lengthTypeOf(id);
        BinaryBuffer scratch = getScratchBuffer();

        scratch.putByte((3 << 4) | idType);
        writeIdValue(id, channelIdSize(idType), scratch);

        scratch.copyFrom(src, start, scratch.getPosition(), remaining);
        scratch.skip(remaining);
        scratch.mark();
        sendChunks(scratch);

        return remaining;
    }

    public final void sendPacket(BinaryBuffer packet, int channelId) throws CodecException, ChannelException {

        int remaining = 0;
        int start = packet.getStart();

        remaining = packet.getLimit() - start;

        int lengthType = lengthTypeOf(remaining);
        int lengthSize = channelIdSize(lengthType);
        int idType = lengthTypeOf(channelId);
        int idSize = channelIdSize(idType);
        BinaryBuffer scratch = getScratchBuffer();

        // Fits in a single data PDU: header byte, id and payload within 1600 bytes.
        if ((1 + idSize + remaining) <= 1600) {
            sendChunk(packet, channelId);
        } else {

            // Otherwise a first-fragment PDU (command 2) also carries the total length, so the
            // receiver can size its buffer.
            scratch.putByte((2 << 4) | (lengthType << 2) | idType);
            writeIdValue(channelId, idSize, scratch);
            writeIdValue(remaining, lengthSize, scratch);

            // Fills the scratch buffer to exactly 1600 bytes: header byte, id, length and payload.
            // Example: channel 3 (1-byte id) sending 3000 bytes uses a 2-byte length, so the first
            // chunk is 1596 bytes and a 1404-byte data PDU follows.
            int firstChunkLength = 1599 - lengthSize - idSize;
            scratch.copyFrom(packet, start, scratch.getPosition(), firstChunkLength);
            scratch.skip(firstChunkLength);
            scratch.mark();

            sendChunks(scratch);

            int nextStart = start + firstChunkLength;
            // Moves packet's start past each sent chunk; when the loop ends, start equals the
            // limit, so the caller's buffer is left consumed.
            packet.setStart(nextStart);
            while (packet.getLimit() - packet.getStart() > 0) {
                nextStart += sendChunk(packet, channelId);
                packet.setStart(nextStart);
            }

        }
    }
}
