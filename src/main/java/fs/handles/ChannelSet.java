/*
 * Holds a named set of channel definitions. setDefinitions numbers them in array order and fills
 * in size defaults, and findDefinition looks one up by that number.
 */
package fs.handles;

public final class ChannelSet {
	
	private String name = null;
	private ChannelDefinition[] definitions = null;
	
	public ChannelSet(String sCName) {
		this.name = sCName;
	}
	
	public final String getName(){
		return this.name;
	}
	
	public final ChannelDefinition[] getDefinitions() {
		return this.definitions;
	}
	
	public final void setDefinitions(ChannelDefinition[] defs) {
		this.definitions = defs;
		ChannelDefinition[] temp = this.definitions;
		int number = 0;
		for (ChannelDefinition def : temp) {
			// id is the array index and channelId is that index plus 1233, so the third definition
			// gets id 2 and channelId 1235.
			def.id = number;
			//channel id
			def.channelId = number + 1233;
			// Zero or negative sizes are replaced by defaults; positive values are kept.
			if (def.sendBufferSize <= 0) {
				//send
				def.sendBufferSize = 1024;
			}
			if (def.receiveBufferSize <= 0) {
				//receive
				def.receiveBufferSize = 512;
			}
			if (def.chunkSize <= 0) {
				//chunk
				def.chunkSize = 1024;
			}
			number += 1;
		}
	}
	
	public final ChannelDefinition findDefinition(int id) {
		int length = this.definitions.length;
		// This is a linear search that returns null when no id matches; setDefinitions must have
		// been called first, since definitions starts as null.
		for (int i = 0; i < length; i++) {
			if (this.definitions[i].id == id) {
				return this.definitions[i];
			}
		}
		return null;
	}
}
