/*
 * Plain holder of public, mutable fields with no checks or logic. Every field is zero or null
 * until something sets it.
 */
package fs.handles;

/** One redirected drive: its folder, its names and its sizes, as ConnectThread sets them. */
public final class ChannelDefinition {
    public String name;
    public String rootPath;
    public String volumeName;
    public int serialNumber;
    /** Counts of blocks of bytesPerSector bytes. */
    public int totalSpace;
    public int freeSpace;
    public int bytesPerSector;
    public int id;
    public int channelId;
    public int sendBufferSize;
    public int receiveBufferSize;
    public int chunkSize;
}
