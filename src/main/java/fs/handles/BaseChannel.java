/*
 * Base for channels that carry packets in segments. receiveChunk collects incoming segments into
 * one reused buffer and passes the whole message to the subclass's handlePacket once the last
 * segment arrives. sendChunks splits an outgoing buffer into pieces of at most 1600 bytes, each
 * prefixed with the total length and first/last flags, and hands them to the ChannelSender. The
 * channel id and sender are set from outside, as ChannelList does; with no sender set, sendChunks
 * sends nothing.
 */
package fs.handles;

import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.codec.internal.LoggerFactory;
import app.codec.log.Logger;
import app.transport.ChannelSender;
import app.transport.error.ChannelException;

import java.io.IOException;

public abstract class BaseChannel {
	
    protected static Logger logger = LoggerFactory.getLogger(BaseChannel.class);
	
	private int channelId = 0;
	protected ChannelSender sender = null;

	public final int getChannelId(){
		return this.channelId;
	}
	public final void setChannelId(int m){
		this.channelId = m;
	}
	public final void setSender(ChannelSender iSender){
		this.sender = iSender;
	}
	public abstract String getName();
	public abstract int getOptions();
	public abstract void close();
	public abstract void handlePacket(BinaryBuffer packet) throws CodecException, ChannelException, IOException;
	
	/**
	 * The buffer only grows and is reused across messages, so it can be longer than the current
	 * message; expectedLength, not its length, marks the end.
	 */
	private byte[] reassemblyBuffer = new byte[0];
	private int bufferOffset = 0;
	private int expectedLength = 0;
	public final void receiveChunk(BinaryBuffer packet) throws CodecException, ChannelException, IOException{
		final int length = packet.getIntLE();
		final int flags = packet.getIntLE();
		// No segemntation,
		if((flags&0x1)!=0&&(flags&0x2)!=0){
			this.handlePacket(packet);
			return;
		}else{
			// First segment.
			if((flags&0x1)!=0){
				if(this.reassemblyBuffer.length<length){
					this.reassemblyBuffer= new byte[length];
				}
				this.bufferOffset = 0;
				this.expectedLength = length;
			}
			// Every segment, first or not, appends its remaining bytes at bufferOffset; a middle
			// segment with neither flag only appends.
			int p = packet.getPosition();
			int copyLength = packet.getLimit() - p;
			System.arraycopy(packet.getBuffer(), p, this.reassemblyBuffer, this.bufferOffset, copyLength);
			this.bufferOffset += copyLength;
			
			// Last segment.
			if((flags&0x2)!=0){
				// Example: a 3000-byte message arriving as chunks of 1600 and 1400 bytes leaves
				// bufferOffset at 3000 and gives a buffer limited to expectedLength 3000.
				BinaryBuffer dBuf = new BinaryBuffer(this.expectedLength, this.reassemblyBuffer);
				dBuf.setLimit(this.expectedLength);
				this.handlePacket(dBuf);
			}
		}
	}
	
	public final void sendChunks(BinaryBuffer packet) throws CodecException, ChannelException{
		if(this.sender!=null){
			int length = packet.getLimit();
			// Example: a length of 3500 yields chunks of 1600 (flag 0x1), 1600 (no flags) and 300
			// (flag 0x2), with i advancing by chunkLength each time.
			for(int i=0;i<length;){
				int maxChunk = 1600;
				int chunkLength = Math.min(maxChunk, length - i);
				int finalLength = chunkLength;
				// The extra 8 bytes hold the length and flags header; the first argument reserves
				// 8 more only when sender.encrypted is set.
				BinaryBuffer dBuf = this.sender.allocate(sender.encrypted ? 8:0, finalLength + 8);
				// put total length of whole packet
				dBuf.putIntLE(length);
				int flags = 0;
				if(i==0){
					flags |= 0x1;
				}
				if(i + chunkLength >= length){
					flags |= 0x2;
				}
				// Option bit 0x200000 from getOptions adds flag 0x10 to every chunk.
				if((this.getOptions()&0x200000) != 0){
					flags |= 0x10;
				}
				dBuf.putIntLE(flags);
				dBuf.copyFrom(packet, i, dBuf.getPosition(), chunkLength);
				dBuf.skip(chunkLength);
		
				dBuf.mark();
				i += chunkLength;
				if(this.sender!=null){
					this.sender.send(dBuf, this.sender.encrypted ? 8:0, this.channelId);
				}
			}
		}
	}
}
