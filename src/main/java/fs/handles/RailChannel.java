package fs.handles;

import app.codec.BinaryBuffer;
import app.codec.CodecException;
import app.transport.error.ChannelException;

public final class RailChannel  extends BaseChannel{

	public RailChannel(String exePath,boolean expandVariables,String arguments,
			String workingDirectory){
		this.exePath = exePath;
		this.expandVariables = expandVariables;
		this.arguments = arguments;
		this.workingDirectory = workingDirectory;
	}
	
	public void close() {
		
	}
	
	public int getOptions() {
		return -1062207488;
	}
	
	public String getName() {
		return "rail\0\u00019";
	}
	
	private String exePath;
	private boolean expandVariables;
	private String arguments;
	private String workingDirectory;
	
	private final static void writeString(BinaryBuffer re, String value) {
		if (value == null) {
            return;
        }

        if (value.length() < 0) {
            return;
        }

        re.putChars(value);
	}
	
	private final static BinaryBuffer createPacket(int type, int length) {
		BinaryBuffer re = new BinaryBuffer(length);
		re.putShortLE(type);
		re.putShortLE(length);
		return re;
	}
	
	public void handlePacket(BinaryBuffer re) throws CodecException,
			ChannelException {
		int type = re.getShortLE();
		int size = re.getShortLE();
		int i,i1,i2,i3,i4,i5,size1;
		switch(type){
			case 128:{
				/**
				 * Client Execute response
				 */
				re.skip(2);
				int iResult = re.getShortLE();
				String errMsg = "Unknown";
				switch (iResult) {
                case 7:
                    errMsg = "The Client Execute request could not be satisfied because the remote session is locked.";
                    break;
                case 5:
                    errMsg = "The Client Execute request could not be satisfied because the application or file path could not be found.";
                    break;
                case 3:
                    errMsg = "The Client Execute request could not be satisfied because the requested application was blocked by policy from being launched on the server.";
                    break;
                case 2:
                    errMsg = "The Execute request could not be satisfied because the request PDU was malformed.";
                    break;
                case 1:
                    errMsg = "The Client Execute request could not be satisfied because the server is not monitoring the current input desktop.";
                    break;
				case 6:
					errMsg = "The Client Execute request could not be satisfied because an unspecified error occurred on the server.";
					break;
				}
				if(iResult!=0){
					throw new CodecException(errMsg);
				}
			}break;
			case 10:{
				i = re.getIntLE();
                int com = re.getShortLE();
                size1 = re.getShortLE();
                i1 = re.getShortLE();
                i2 = re.getShortLE();
                i3 = re.getShortLE();
                i4 = re.getShortLE();
                i5 = re.getShortLE();
                int a = re.getShortLE();
                
			}break;
			
			case 15:{
				int a = re.getIntLE();
				String text = re.readString(256);
			}break;
			
			case 9:{
				
				int a = re.getIntLE();
				int a1 = re.getShortLE();
				int a2 = re.getShortLE();
				int a3 = re.getShortLE();
				int a4 = re.getShortLE();

			}break;

            case 8:
            {
                int a = re.getIntLE();
                int a1 = re.getShortLE();
                int a2 = re.getShortLE();
                int a3 = re.getShortLE();
                int a4 = re.getShortBE();
                break;
            }
            
			case 5:{
				int buildNumber = re.getIntLE();
				
				BinaryBuffer re2 = createPacket(3, 72);
				re2.putIntLE(67);
				re2.putIntLE(126);
				re2.putIntLE(56);
				re2.putChars("High Contrast Black (large)\0");
				re2.mark();
				this.sendChunks(re2);
				
				BinaryBuffer re3 = createPacket(3, 16);
				re3.putIntLE(61440);
				re3.putShortLE(65534);
				re3.putShortLE(772);
				re3.putShortLE(1282);
				re3.putShortLE(802); 
				re3.mark();
				this.sendChunks(re3);
				
				BinaryBuffer re4 = createPacket(3, 9);
				re4.putIntLE(33);
				re4.putByte(0);
				re4.mark();
				this.sendChunks(re4);
				
				
				BinaryBuffer re5 = createPacket(3, 9);
				re5.putIntLE(69);
				re5.putByte(0);
				re5.mark();
				this.sendChunks(re5);
				
				BinaryBuffer re6 = createPacket(3, 9);
				re6.putIntLE(37);
				re6.putByte(0);
				re6.mark();
				this.sendChunks(re6);
				
				BinaryBuffer re7 = createPacket(3, 9);
				re7.putIntLE(4107);
				re7.putByte(0);
				re7.mark();
				this.sendChunks(re7);
				
				BinaryBuffer re8 = createPacket(3, 16);
				re8.putIntLE(47);
				re8.putShortLE(0);
				re8.putShortLE(0);
				re8.putShortLE(1280);
				re8.putShortLE(772);
				re8.mark();
				this.sendChunks(re8);
				
				
				
				
				BinaryBuffer clientStatus = createPacket(11, 8);
				clientStatus.putIntLE(1);
				clientStatus.mark();
				this.sendChunks(clientStatus);
				
				
				BinaryBuffer handshake = createPacket(5, 8);
				
				handshake.putIntLE(buildNumber);
				handshake.mark();
				this.sendChunks(handshake);
				
				if (exePath.length() <= 0) {
					throw new CodecException("No exe or file specified.");
		        }

				int flags = 8;
		        int p1 = 0;
		        int p2 = 0;
		        p1 = exePath.length() * 2;
		        int packetL = 12 + p1;
		        
		        if (arguments != null) {
		            packetL += arguments.length() * 2;
		            flags = 9;
		            p2 = arguments.length() * 2;
		        }
		        
		        if (workingDirectory != null) {
		            packetL += workingDirectory.length() * 2;
		        }
		        
		        BinaryBuffer execRequest = createPacket(1, packetL);
		        
		        if (this.expandVariables) {
		            flags |= 4;
		            flags |= 2;
		        }

		        execRequest.putShortLE(flags);
		        execRequest.putShortLE(p1);
		        execRequest.putShortLE(workingDirectory == null ? 0 : workingDirectory.length() * 2);
		        execRequest.putShortLE(p2);
		        
		        this.writeString(execRequest, exePath);
		        this.writeString(execRequest, workingDirectory);
		        this.writeString(execRequest, arguments);
		        execRequest.mark();
		        this.sendChunks(execRequest);
			}break;
			
		}
	}
}
