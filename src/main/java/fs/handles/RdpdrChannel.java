/*
 * Serves the device-redirection channel. A reassembled packet starts with a component id; only
 * 17522 is processed, and its second field selects the message. Message 18798 is answered with a
 * client id and the host name. Message 17219 is answered with a fixed capability block followed by
 * the device list built from the ChannelSet definitions. Message 21328 records a drive flag. I/O
 * requests (18770) go to FileRequestHandler, and each reply carries the request's device id and
 * request id. Every reply is sent through sendChunks.
 */
package fs.handles;

import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.transport.error.ChannelException;

public final class RdpdrChannel  extends BaseChannel  {
	
	/**
	 * Supplies the host name sent for message 18798 and the definitions listed by sendDeviceList;
	 * the constructor also passes it to the handler's setVolumes.
	 */
	private ChannelSet channelInfo = null;
	
	public RdpdrChannel(ChannelSet t){
		this.channelInfo = t;
		this.deviceOperations.setVolumes(t);
	}
	
	public void close() {
		
	}
	
	public int getOptions() {
		return -2139095040;
	}
	
	private boolean driveEnabled;
	
	public String getName() {
		return "rdpdr";
	}
	
	private int clientId;
	
	/**
	 * Reads a count, then that many entries, each with an 8-byte header. For type 1 it skips 20
	 * bytes and sets driveEnabled from the low bit of the next 32-bit field.
	 */
	private void parseCapabilities(BinaryBuffer re) {
		int count;
		int id;
		int capabilityType;
		int extendedPdu;
        count = re.getShortLE();  
        re.skip(2);
        for (id = 0; id < count; id++) {
            capabilityType = re.getShortLE();
            re.getShortLE();
            re.getIntLE();
            switch (capabilityType) {
                case 1: {
                	re.skip(20);
                	extendedPdu = re.getIntLE();
                    this.driveEnabled = (extendedPdu & 1) != 0;
                    re.skip(12);
                    break;
                }
            }
        }
	}
	
	private void sendDeviceList() throws CodecException, ChannelException{
		
		ChannelDefinition[] arr = this.channelInfo.getDefinitions();
		int length = arr.length;
		// The buffer reserves an 8-byte header plus 20 bytes for each device entry, so three
		// definitions need 68 bytes.
		BinaryBuffer re = new BinaryBuffer(8 + (length * 20));
		re.putShortLE(17522);
		re.putShortLE(17473);
		re.putIntLE(length);
		for (int i = 0; i < length; ++i) {
			re.putIntLE(8);
			re.putIntLE(arr[i].id);
			re.putName(arr[i].name);
			re.putIntLE(0);
		}
		re.mark();
		this.sendChunks(re);
	}
	
	private FileRequestHandler deviceOperations = new FileRequestHandler();
	
	public void handlePacket(BinaryBuffer re) throws CodecException, ChannelException {
		
		int id;
		id = re.getShortLE();
		// Packets whose first field is neither 17522 nor 20562 are logged; 20562 packets are
		// dropped without a message.
		if(id!=17522){
			if(id!=20562){
				System.out.println("invalid compoent id:"+id);
				return;
			}
			else{
				return;
			}
		}
		id = re.getShortLE();
		switch (id) {
		// The 80-byte reply is filled with fixed values, and the device list is sent only after
		// it.
		case 17219:
			re = new BinaryBuffer(80);
			re.putShortLE(17522);
			re.putShortLE(17232);
			re.putShortLE(5);
			re.skip(2);
			re.putShortLE(1);
			re.putShortLE(40);

			re.putIntLE(1);
			re.putIntLE(2);

			re.putShortLE(2);
			re.putShortLE(5);
			re.putShortLE(1);
			re.putShortLE(5);

			re.putShortLE(0xffff);
			re.putShortLE(0);
			re.putIntLE(0);
			re.putIntLE(3);
			re.putIntLE(0);
			re.putIntLE(0);

			re.putShortLE(2);
			re.putShortLE(8);
			re.putIntLE(1);
			re.putShortLE(3);
			re.putShortLE(8);
			re.putIntLE(1);

			re.putShortLE(4);
			re.putShortLE(8);
			re.putIntLE(1);
			re.putShortLE(5);

			re.putShortLE(8);
			re.putIntLE(1);

			re.mark();
			this.sendChunks(re);
			this.sendDeviceList();
			break;
		case 18770:
			// Each I/O request carries a device id, file id, request id, major function and minor
			// type. Cases that return send their own reply; cases that break fall through to the
			// generic reply built from ioStatus.
			int deviceId = re.getIntLE();
			int fileId=re.getIntLE();
			int requestId = re.getIntLE();
			
			int majorFunction = re.getIntLE();
			int minorType = re.getIntLE();
			// status answered when the request is not replied to below (0xC0000010)
			int ioStatus = -1073741808;
			switch (majorFunction) {
			case 0:
				int desiredAccess = re.getIntBE();
				re.skip(8);
				int fileAttributes =re.getIntLE();	
				int iShareMode  =re.getIntLE();
				int iDisposition   = re.getIntLE();
				int iOption = re.getIntLE();
				int stringLength=re.getIntLE();
                String path = "";

                if (stringLength <= 0) {
                    path = "";
                }else{
                	path = re.readString(stringLength);
                }

				// openOrCreate returns a two-element array, status first and then the file id sent
				// back; its result replaces the initial array.
				int openResult[] = new int[]{0,fileId};
				openResult = this.deviceOperations.openOrCreate(deviceId,desiredAccess,fileAttributes, iShareMode, iDisposition, iOption,path);
				BinaryBuffer res = new  BinaryBuffer(21);
				res.putShortLE(17522);
				res.putShortLE(18755);
				res.putIntLE(deviceId);
				res.putIntLE(requestId);
				res.putIntLE(openResult[0]);
				res.putIntLE(openResult[1]);
				res.putByte(0);

				res.mark();
				this.sendChunks(res);

				return;
			case 2:  
				re.skip(32);
				int result;
				result = this.deviceOperations.close(fileId);

				res = new BinaryBuffer(21);
				res.putShortLE(17522);
				res.putShortLE(18755);
				res.putIntLE(deviceId);
				res.putIntLE(requestId);
				res.putIntLE(result);
				res.skip(5);
				res.mark();
				this.sendChunks(res);
				return;
			case 3:        	
				int readLength = re.getIntLE();

				long offset = re.getLongLE();

				re.skip(20);
				// Lengths that are negative or leave no room for the 20-byte reply header stop
				// here and get the generic reply instead of a read.
				if (readLength < 0 || readLength > Integer.MAX_VALUE - 20) {
					break;
				}
				int[] table = new int[1];
				table[0] = readLength;
				byte[] readData = new byte[readLength];
				// table passes in the requested length and carries back the length actually read,
				// so the reply is sized from table[0]: asking for 4096 bytes and reading 100 gives
				// a 120-byte reply.
				int readResult = this.deviceOperations.read(fileId,table, offset, readData);

				readLength = table[0];

				res = new BinaryBuffer(20+readLength);
				res.putShortLE(17522);
				res.putShortLE(18755);
				res.putIntLE(deviceId);
				res.putIntLE(requestId);
				res.putIntLE(readResult);
				res.putIntLE(readLength);
				// copy the bytes read to the current position of the reply
				res.putRange(readData, 0, res.getPosition(), readLength);
				res.skip(readLength);
				res.mark();
				this.sendChunks(res);
				return;
			case 4:
				int writeLength = re.getIntLE();
				long writeOffset = re.getLongLE();
				re.skip(20);
				// Data is written straight from the request buffer at its current position, then
				// the position is moved past it.
				result = this.deviceOperations.write(fileId, writeLength, writeOffset, re.getBuffer(), re.getPosition());
				re.skip(writeLength);

				res = new BinaryBuffer(21);
				res.putShortLE(17522);
				res.putShortLE(18755);
				res.putIntLE(deviceId);
				res.putIntLE(requestId);
				res.putIntLE(result);
				res.putIntLE(writeLength);
				res.putByte(0);
				res.mark();
				this.sendChunks(res);
				return;

			case 14:
				int lockOperation = re.getIntLE();
                re.getIntLE();
                re.getIntLE();
                re.skip(20);
               	res  = FileRequestHandler.newStatusResponse(deviceId, requestId);
                this.sendChunks(res);
				return;
			case 17:
				lockOperation = re.getIntLE();
                // The top bit of the second field decides whether to wait. Each lock range is 16
                // bytes, length then offset, and only the last call's status reaches the reply;
                // with a count of zero the status stays at its initial value.
                boolean waitForLock = (re.getIntLE() >>> 31) == 1;
                int lock_info_count = re.getIntLE();

                re.skip(20);
                ioStatus = -1073741808;
                for (int i = 0; i < lock_info_count; i++) {
                    long lockLength = re.getLongLE();
                    long lockOffset = re.getLongLE();

                    ioStatus = this.deviceOperations.byteRangeLock(fileId, lockOperation, lockLength, lockOffset, waitForLock);

                }

				break;
			case 6:
				int type	= re.getIntLE();
				int iLen	= re.getIntLE();
				re.skip(24);
				result = this.deviceOperations.setFileInformation(fileId, type, re);
				res = new BinaryBuffer(21);
				res.putShortLE(17522);
				res.putShortLE(18755);
				res.putIntLE(deviceId);
				res.putIntLE(requestId);
				res.putIntLE(result);
				res.putIntLE(0);
				res.putByte(0);
				res.mark();
				this.sendChunks(res);
				return;
			case 5:
				int infoType = re.getIntLE();
				// The length field plus 24 padding bytes are skipped, so any input data after the
				// header is not read.
				re.skip(re.getIntLE() + 24);
				this.sendChunks(this.deviceOperations.queryFileInformation(fileId, infoType, deviceId, requestId));
				return;
			case 10:
				int volumeInfoClass  = re.getIntLE();
				int iLenval = re.getIntLE();//iLen
				re.skip(24);
				this.sendChunks(this.deviceOperations.queryVolumeInformation(fileId, volumeInfoClass, deviceId, requestId)); 
				return;
			case 12:
				// Only minor type 1 produces a reply; other minor types return without sending
				// anything.
				if (minorType == 1) {
					int dirInfoClass = re.getIntLE();
					boolean hasPath = false;
	                if (re.getUnsignedByte() != 0) {
	                    hasPath = true;
	                }

	                int pathLength = re.getIntLE();
	                re.skip(23);

	                String inputString = null;

	                // The path is read only when the flag byte is nonzero and the length is
	                // positive; otherwise queryDirectory receives null.
	                if (hasPath && pathLength > 0) {
	                    inputString = re.readString(pathLength);
	                }
	                this.sendChunks(this.deviceOperations.queryDirectory(fileId, dirInfoClass, inputString, deviceId, requestId));
				}
				return;
			default:
				break;
			}
			// Generic reply for requests that broke out of the switch, including unknown major
			// functions and lock requests, carrying ioStatus and a zero length.
			BinaryBuffer reply = new BinaryBuffer(21);
			reply.putShortLE(17522);
			reply.putShortLE(18755);
			reply.putIntLE(deviceId);
			reply.putIntLE(requestId);
			reply.putIntLE(ioStatus);
			reply.putIntLE(0);
			reply.putByte(0);
			reply.mark();
			this.sendChunks(reply);
			break;
		case 21328:
			this.parseCapabilities(re);
			break;

		case 18798:
			BinaryBuffer data = new BinaryBuffer(12);
			data.putShortLE(17522);
			data.putShortLE(17219);
			data.putShortLE(1);
			data.putShortLE(5);

			// A fixed client id, written big-endian in the reply.
			this.clientId = -2124491875;
			data.putIntBE(this.clientId);
			data.mark();
			this.sendChunks(data);

			// null-terminated host name
			String computer_name = this.channelInfo.getName();
			// The explicit terminator counts toward the byte length at two bytes per character, so
			// a 6-character name gives 14.
			computer_name = computer_name + '\0';
			int HostName_Unicode_Length = computer_name.length() * 2;

			data = new BinaryBuffer(16+HostName_Unicode_Length);
			data.putShortLE(17522);
			//PacketId
			data.putShortLE(17230);

			data.putShortLE(99);
			data.putShortLE(114);
			data.putIntLE(0);

			data.putIntLE(HostName_Unicode_Length);
			data.putChars(computer_name);

			data.mark();
			this.sendChunks(data);
			break;
		case 25714:
			// The server's reply for a device is only logged; nothing is recorded.
			int repliedDeviceId = re.getIntLE();
				System.out.println("device id "+repliedDeviceId);

                if (re.getIntLE() != 0) {
                	System.out.println("result is not success");
                }

			break;
		default:
			System.out.println("XXXXXXXXXXXX: unimplemented Pack id=" + id);
			break;

		}
	
	}

}
