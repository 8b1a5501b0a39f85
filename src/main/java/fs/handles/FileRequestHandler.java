package fs.handles;

import app.codec.BinaryBuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

public final class FileRequestHandler {

    // maps handle ints to DeviceFile objects
    private Hashtable handles = new Hashtable();
    /**
     * Handles start at 5 and rise by one for each successful open.
     */
    private int handleCounter = 5;
    private ChannelSet volumes = null;

    /**
     * Sets the volumes (devices map) associated with this handler.
     *
     * @param newVolumes the new set of volumes (devices)
     */
    public final void setVolumes(ChannelSet newVolumes) {
        this.volumes = newVolumes;
    }

    /**
     * Allocates and returns a new numeric handle.
     *
     * @return newly allocated handle id
     */
    private int allocateId() {
        int h = handleCounter++;
        return h;
    }

    /**
     * Tells whether a path lies at or below the given device root.
     *
     * @param root the device root path
     * @param path the path to test
     * @return true if path is the root or lies beneath it
     */
    private static boolean isInsideRoot(String root, String path) {
        try {
            // Both sides are made absolute and normalized before comparing, so ".." segments are
            // resolved first. For example, root /srv/d with path /srv/d/../x becomes /srv/x, which
            // is outside.
            Path base = Paths.get(root).toAbsolutePath().normalize();
            Path p = Paths.get(path).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /srv/dx does not count as lying
            // under /srv/d.
            return p.startsWith(base);
        } catch (InvalidPathException e) {
            // A path that cannot be parsed counts as outside the root, so callers deny it.
            return false;
        }
    }

    /**
     * Recursively deletes a file or directory together with its contents.
     *
     * @param f the File object to delete
     * @return true if deletion succeeded, otherwise false
     */
    private boolean deleteRecursively(File f) {
        if (f.exists()) {
            // Children are removed first and the directory last, because a directory must be empty
            // before File.delete succeeds.
            File[] children = f.listFiles();
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    deleteRecursively(children[i]);
                } else {
                    children[i].delete();
                }
            }
        }
        return f.delete();
    }

    /**
     * Opens or creates a file/directory according to requested parameters.
     *
     * @param deviceId requested device id
     * @param createOptions create options; bit 0x40 rejects directories, bit 1 opens a directory
     * @param parentPath path below the device root, if any
     * @return int[] where [0] = status code, [1] = new handle (if >0)
     */
    public final int[] openOrCreate(int deviceId, int access, int fileAttributes, int sharedAccess, int createDisposition, int createOptions, String parentPath) {
        ChannelDefinition d = volumes.findDefinition(deviceId);
        String path = d.rootPath;
        if (parentPath != null) {
            if (parentPath.length() > 0) {
                // parentPath is joined with no separator added, so it must begin with one to land
                // below the root.
                path = path + parentPath;
            }
        }
        DeviceFile df = new DeviceFile(deviceId, access, fileAttributes, sharedAccess, createDisposition, createOptions, path);
        df.setOwner(volumes);
        // The path is read back from the DeviceFile after construction, so the check below sees
        // whatever DeviceFile made of it rather than the raw join.
        path = df.path;
        // The containment check runs before any mkdirs, createNewFile or delete below, so a
        // rejected path leaves the disk unchanged and is given no handle.
        if (!isInsideRoot(d.rootPath, path)) {
            return new int[] { -1073741790, 0 }; // STATUS_ACCESS_DENIED
        }
        File f = new File(path);

        int[] result = new int[2];
        result[1] = 0;
        if (f.isDirectory()) {
            // request is for a directory?
            if ((createOptions & 0x40) != 0) {
                // This status stands: the else branch below hits the directory check again and
                // returns it with handle 0.
                result[0] = -1073741638; // STATUS_FILE_IS_A_DIRECTORY
            } else {
                // open the path for directory "operations"
                createOptions |= 1;
            }
        }
        if ((createOptions & 1) != 0) {
            // Only 1, 2, 3 and 5 are accepted for directories. 4 and any other value give
            // STATUS_INVALID_PARAMETER and no handle.
            switch (df.createDisposition) {
                case 1: { // FILE_OPEN
                    if (!f.exists()) {
                        result[0] = -1073741809; // STATUS_NO_SUCH_FILE
                        return result;
                    }
                    break;
                }
                case 2: { // FILE_CREATE
                    if (f.exists()) {
                        result[0] = -1073741771; // STATUS_OBJECT_NAME_COLLISION
                        return result;
                    }
                    // mkdirs also creates any missing parent directories.
                    f.mkdirs();
                    break;
                }
                case 3: { // FILE_OPEN_IF
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    break;
                }
                case 5: { // FILE_OVERWRITE_IF
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    break;
                }
                default: {
                    System.out.println("invalid parameter for file create:" + df.createDisposition);
                    result[0] = -1073741811; // STATUS_INVALID_PARAMETER
                    return result;
                }
            }
            // A handle is allocated only after the disposition succeeded, so an error return never
            // uses up a number.
            df.fileId = allocateId();
            result[0] = 0;
            result[1] = df.fileId;
            handles.put(df.fileId, df);

        } else {
            if (f.exists() && f.isDirectory()) {
                result[0] = -1073741638; // STATUS_FILE_IS_A_DIRECTORY
            } else {
                // request is for a regular file
                try {
                    // Values other than 1 to 5 leave the file as it is and still get a handle.
                    switch (df.createDisposition) {
                        case 1: { // FILE_OPEN
                            if (!f.exists()) {
                                result[0] = -1073741809; // STATUS_NO_SUCH_FILE
                                return result;
                            }
                            break;
                        }
                        case 2: { // FILE_CREATE
                            if (f.exists()) {
                                result[0] = -1073741771; // STATUS_OBJECT_NAME_COLLISION
                                return result;
                            }
                            f.createNewFile();
                            break;
                        }
                        case 3: { // FILE_OPEN_IF
                            if (!f.exists()) {
                                f.createNewFile();
                            }
                            break;
                        }
                        case 5: { // FILE_OVERWRITE_IF
                            // overwrite existing or create a new file
                            if (f.exists()) {
                                // Deleting and then creating yields an empty file. Case 4 does the
                                // same but requires the file to exist.
                                f.delete();
                            }
                            f.createNewFile();
                            break;
                        }
                        case 4: { // FILE_OVERWRITE
                            if (!f.exists()) {
                                result[0] = -1073741809; // STATUS_NO_SUCH_FILE
                                return result;
                            }
                            f.delete();
                            f.createNewFile();
                            break;
                        }
                    }
                } catch (IOException ioe) {
                    // Any IOException from creating the file is reported as access denied, with no
                    // handle.
                    ioe.printStackTrace();
                    result[0] = -1073741790; // STATUS_ACCESS_DENIED
                    return result;
                }
                df.fileId = allocateId();
                handles.put(df.fileId, df);
                result[0] = 0;
                result[1] = df.fileId;
            }
        }
        return result;
    }

    public final int close(int h) {
        DeviceFile df = (DeviceFile) handles.get(h);
        if (df == null) {
            return -1073741816; // STATUS_INVALID_HANDLE
        }
        df.setFiles(null);

        // delete-on-close flag
        boolean delete = (df.createOptions & 0x1000) != 0;
        if (df.randomAccessFile != null) {
            try {
                // The stream is closed before any delete below, so the file is not held open while
                // it is removed.
                df.randomAccessFile.close();
                df.randomAccessFile = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File f = new File(df.path);
        // A file is deleted when bit 0x1000 of df.createOptions is set, or when df.deletePending was set through
        // FileDispositionInformation in setFileInformation.
        if (delete || df.deletePending) {
            if (f.isFile()) {
                f.delete();
            } else {
                deleteRecursively(f);
            }
        }

        handles.remove(h);
        if (df.locks != null) {
            // Closing the RandomAccessFile closes its channel, which releases its locks, so the
            // table only needs emptying.
            df.locks.clear();
        }

        // Only the most recently issued handle is given back. With 5 and 6 open, closing 6 makes
        // the next handle 6 again; closing 5 first leaves the counter at 7.
        if (h == handleCounter - 1) {
            handleCounter--; // reuse the handle
        }
        return 0;
    }

    /**
     * bytesRead[0] carries the requested length in and the count actually read out.
     */
    public final int read(int h, int[] bytesRead, long offset, byte[] data) {
        DeviceFile df = (DeviceFile) handles.get(h);
        if (df == null) {
            return -1073741816; // STATUS_INVALID_HANDLE
        }
        File f = new File(df.path);
        // Directories and handles with bit 1 of df.createOptions set report success without touching
        // bytesRead or data.
        if ((df.createOptions & 1) != 0 || (f.exists() && f.isDirectory())) {
            return 0;
        }

        if (!df.open()) {
            return -1073741790; // STATUS_ACCESS_DENIED
        }
        RandomAccessFile rfile = df.randomAccessFile;

        try {
            rfile.seek(offset);
            int b = rfile.read(data, 0, bytesRead[0]);
            // At end of file, read returns -1, so reading past the end succeeds with zero bytes.
            if (b < 0) {
                bytesRead[0] = 0;
            } else {
                bytesRead[0] = b;
            }
            return 0;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return -1073741811; // STATUS_INVALID_PARAMETER
        }

    }

    public final int write(int h, int numBytes, long offset, byte[] data, int off) {

        DeviceFile df = (DeviceFile) handles.get(h);
        if (df == null) {
            return -1073741816; // STATUS_INVALID_HANDLE
        }

        if (!df.open()) {
            return -1073741790; // STATUS_ACCESS_DENIED
        }

        df.open();

        RandomAccessFile rfile = df.randomAccessFile;
        try {
            // Seeking beyond the current length and writing there grows the file.
            rfile.seek(offset);
            rfile.write(data, off, numBytes);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return -1073741790; // STATUS_ACCESS_DENIED
        }
        return 0;
    }

    /**
     * Builds a BinaryBuffer response for a QUERY_INFORMATION request based on
     * handle and requested information class. This variant takes the issuing
     * device id and call id so it can construct a correct response.
     *
     * @param h file handle previously opened
     * @param informationClass requested information class
     * @param deviceId device id that issued the request
     * @param callId the client/server call id to embed in the response
     * @return BinaryBuffer containing the response or an error response
     */
    public final BinaryBuffer queryFileInformation(int h, int informationClass, int deviceId, int callId) {
        DeviceFile df = (DeviceFile) handles.get(h);
        if (df == null) {
            BinaryBuffer error = newResponseHeader(20, 0, deviceId, callId, -1073741816); // STATUS_INVALID_HANDLE
            error.mark();
            return error;
        }
        File f = new File(df.path);

        int attrs = 0;
        if (f.isDirectory()) {
            attrs = 16; // FILE_ATTRIBUTE_DIRECTORY
        }
        if (f.isHidden()) {
            attrs |= 2; // FILE_ATTRIBUTE_HIDDEN
        }
        // NORMAL applies only when the file is neither a directory nor hidden. Read-only is ORed
        // in afterwards, so a plain read-only file gives 128 | 1 = 129.
        if (attrs == 0) {
            attrs = 128; // FILE_ATTRIBUTE_NORMAL
        }
        if (f.canRead() && !f.canWrite()) {
            attrs |= 1; // FILE_ATTRIBUTE_READONLY
        }

        BinaryBuffer resp;
        long time;
        int tLow;
        int tHigh;
        switch (informationClass) {
            case 4: { // FileBasicInformation

                // 20 header bytes plus four 8-byte times plus 4 attribute bytes gives a 56-byte
                // buffer with 36 data bytes.
                resp = newResponseHeader(20 + 4 * 8 + 4, 4 * 8 + 4, deviceId, callId, 0);

                // All four times are filled from the last-modified time.
                time = toFileTime(f.lastModified());
                // The 64-bit value is split into low and high 32-bit halves and written low half
                // first.
                tLow = (int) time;
                tHigh = (int) (time >> 32);
                resp.putIntLE(tLow);
                resp.putIntLE(tHigh); // FT created
                resp.putIntLE(tLow);
                resp.putIntLE(tHigh); // FT last access
                resp.putIntLE(tLow);
                resp.putIntLE(tHigh); // FT last write
                resp.putIntLE(tLow);
                resp.putIntLE(tHigh); // FT last attr write

                resp.putIntLE(attrs);
                break;
            }
            case 5: { // FileStandardInformation

                // 20 header bytes plus 8 + 8 + 4 + 1 + 1 gives a 42-byte buffer with 22 data
                // bytes.
                resp = newResponseHeader(20 + 8 + 8 + 4 + 1 + 1, 8 + 8 + 4 + 1 + 1, deviceId, callId, 0);

                time = f.length();
                tLow = (int) time;
                tHigh = (int) (time >> 32);

                // Allocation size is reported as equal to the file length.
                resp.putIntLE(tLow); // allocation size
                resp.putIntLE(tHigh);
                resp.putIntLE(tLow); // end of file
                resp.putIntLE(tHigh);

                resp.putIntLE(1); // number of links
                resp.putByte(0); // delete pending
                resp.putByte(f.isDirectory() ? 1 : 0);
                break;
            }
            case 35: { // FileAttributeTagInformation
                resp = newResponseHeader(20 + 4 + 4, 4 + 4, deviceId, callId, 0);

                resp.putIntLE(attrs);
                resp.putIntLE(0);
                break;
            }
            default: {
                resp = newResponseHeader(20, 0, deviceId, callId, -1073741811); // STATUS_INVALID_PARAMETER
            }
        }
        resp.mark();
        return resp;

    }

    public final int setFileInformation(int h, int informationClass, BinaryBuffer data) {
        DeviceFile df = (DeviceFile) handles.get(h);
        if (df == null) {
            return -1073741816; // STATUS_INVALID_HANDLE
        }
        switch (informationClass) {
            case 13: { // FileDispositionInformation
                // DeletePending 1 marks the file for deletion on close and 0 clears the mark; a
                // request without the byte marks it.
                df.deletePending = data.getPosition() >= data.getLimit() || data.getUnsignedByte() != 0;
                break;
            }
            case 19: // FileAllocationInformation
            case 20: { // FileEndOfFileInformation
                if (!df.open()) {
                    return -1073741790; // STATUS_ACCESS_DENIED
                }
                long fileSize = data.getLongLE();
                try {
                    // FileChannel.truncate never grows a file, so an allocation at or above the
                    // current length leaves it unchanged. An end of file past it grows the file.
                    if (informationClass == 20) {
                        df.randomAccessFile.setLength(fileSize);
                    }
                    df.randomAccessFile.getChannel().truncate(fileSize);
                    return 0;
                } catch (IOException ioe) {
                    return -1073741697; // STATUS_DISK_FULL
                }
            }
            case 4: { // FileBasicInformation
                // changing the file times is not supported
                return -1073741637; // STATUS_NOT_SUPPORTED
            }
            case 10: { // FileRenameInformation
                // The layout is ReplaceIfExists, a skipped RootDirectory byte, a 4-byte name length
                // that must be positive, then the name.
                boolean replace = data.getUnsignedByte() != 0;
                data.skip(1);// RootDirectory
                int l = data.getIntLE();
                if (l <= 0) {
                    return -1073741811; // STATUS_INVALID_PARAMETER
                }
                String newName = data.readString(l);
                try {
                    String root = volumes.findDefinition(df.deviceId).rootPath;
                    // The new name is joined to the device root and normalized, then checked
                    // against the root before the handle is closed or anything is renamed.
                    String target = root + newName;
                    target = DeviceFile.normalizePath(target);
                    if (!isInsideRoot(root, target)) {
                        return -1073741790; // STATUS_ACCESS_DENIED
                    }

                    // The stream is closed before the rename, so the file is not held open while
                    // it moves.
                    if (df.randomAccessFile != null) {
                        df.randomAccessFile.close();
                        df.randomAccessFile = null;
                    }
                    File f = new File(df.path);
                    File t = new File(target);
                    // The same file under another case (a case-blind store) is no collision.
                    if (t.exists() && !replace && !Files.isSameFile(f.toPath(), t.toPath())) {
                        return -1073741771; // STATUS_OBJECT_NAME_COLLISION
                    }
                    if (!f.renameTo(t)) {
                        return -1073741790; // STATUS_ACCESS_DENIED
                    }
                    df.path = target;
                    return 0;
                } catch (Exception e) {
                    return -1073741790; // STATUS_ACCESS_DENIED
                }
            }
            default: {
                System.out.println("IRP Set File Information class: " + informationClass);
                return -1073741811; // STATUS_INVALID_PARAMETER
            }
        }
        return 0;
    }

    public final BinaryBuffer queryVolumeInformation(int handle, int informationClass, int deviceId, int callId) {
        // volume information
        DeviceFile df = (DeviceFile) handles.get(handle);
        if (df == null) {
            // invalid handle
            BinaryBuffer resp = newResponseHeader(20, 0, deviceId, callId, -1073741816); // STATUS_INVALID_HANDLE
            resp.mark();
            return resp;
        }
        BinaryBuffer resp;
        ChannelDefinition def = volumes.findDefinition(df.deviceId);
        switch (informationClass) {
            case 1: { // FileFsVolumeInformation
                String vol = def.volumeName;
                // The name is written as 2-byte chars, so "DATA" takes 8 bytes and the data length
                // is 17 + 8 = 25.
                int volLen = vol.length() * 2;
                resp = newResponseHeader(20 + 17 + volLen, 17 + volLen, deviceId, callId, 0);
                resp.putIntLE(0);
                resp.putIntLE(0); // volume created time (fake)
                resp.putIntLE(def.serialNumber); // volume serial number
                resp.putIntLE(volLen); // length of volume name
                resp.putByte(0); // don't support supports objects
                resp.putChars(vol);
                break;
            }
            case 3: { // FileFsSizeInformation
                resp = newResponseHeader(20 + 8 + 8 + 4 + 4, 8 + 8 + 4 + 4, deviceId, callId, 0);
                resp.putIntLE(def.totalSpace / 512);
                resp.putIntLE(0);
                resp.putIntLE(def.freeSpace / 512);
                resp.putIntLE(0);
                resp.putIntLE(512);
                resp.putIntLE(def.bytesPerSector);
                break;
            }
            case 5: { // FileFsAttributeInformation
                // "RDPFS" has 5 chars, giving 10 bytes, a 42-byte buffer and 22 data bytes.
                int ideLen = "RDPFS".length() * 2;
                resp = newResponseHeader(20 + 12 + ideLen, 12 + ideLen, deviceId, callId, 0);
                resp.putIntLE(3); // file system attributes
                resp.putIntLE(255); // maximum component name length
                resp.putIntLE(ideLen);
                resp.putChars("RDPFS");
                break;
            }
            case 7: { // FileFsFullSizeInformation
                resp = newResponseHeader(20 + 8 + 8 + 8 + 4 + 4, 8 + 8 + 8 + 4 + 4, deviceId, callId, 0);
                resp.putIntLE(def.totalSpace / 512);
                resp.putIntLE(0);
                resp.putIntLE(def.freeSpace / 512);
                resp.putIntLE(0);
                resp.putIntLE(def.freeSpace / 512);
                resp.putIntLE(0);
                resp.putIntLE(512);
                resp.putIntLE(def.bytesPerSector);
                break;
            }
            default: {
                System.out.println("unimplemented IRP Query Volume Information class:" + informationClass);
                resp = newResponseHeader(20, 0, deviceId, callId, -1073741637); // STATUS_NOT_SUPPORTED
            }
        }
        resp.mark();
        return resp;
    }

    // helper function
    private static BinaryBuffer newReply(int deviceId, int callId, int status) {
        // The buffer is one byte longer than the 20-byte header while the length field says 0.
        // Callers fill that byte with skip(1) or putByte(0) before mark().
        return newResponseHeader(20 + 1, 0, deviceId, callId, status);
    }

    // helper function
    private static BinaryBuffer newResponseHeader(int bufferSize, int length, int deviceId, int callId, int status) {
        BinaryBuffer resp = new BinaryBuffer(bufferSize);
        int RDPDR_CTYP_CORE = 0x4472;
        int PAKID_CORE_DEVICE_IOCOMPLETION = 0x4943;
        // The header is 20 bytes: 2 + 2 + 4 + 4 + 4 + 4.
        resp.putShortLE(RDPDR_CTYP_CORE);
        resp.putShortLE(PAKID_CORE_DEVICE_IOCOMPLETION);
        resp.putIntLE(deviceId);
        resp.putIntLE(callId);
        resp.putIntLE(status); // device response code
        resp.putIntLE(length); // length of the following data
        return resp;
    }

    /**
     * Builds a QUERY_DIRECTORY response BinaryBuffer for the given handle and
     * information class, serializing directory entries according to the
     * selected directory information layout.
     *
     * @param h file handle previously opened
     * @param informationClass requested information class
     * @param dirPath requested directory path or null for follow-up queries
     * @param deviceId device id that issued the request
     * @param callId the client/server call id to embed in the response
     * @return BinaryBuffer containing the response or an error response
     */
    public final BinaryBuffer queryDirectory(int h, int informationClass, String dirPath, int deviceId, int callId) {
        DeviceFile df = (DeviceFile) handles.get(h);
        if (df == null) {
            BinaryBuffer resp = newReply(deviceId, callId, -1073741816); // STATUS_INVALID_HANDLE
            resp.skip(1); // error data length for this one
            resp.mark();
            return resp;
        }
        File f = null;
        switch (informationClass) {
            case 1:
            case 2:
            case 3:
            case 12: {
                // A non-empty dirPath starts a new listing filtered by the text after its last
                // backslash, or by the whole string when there is none. A null or empty dirPath
                // continues the previous listing.
                if ((dirPath != null) && (dirPath.length() > 0)) {
                    // directory list request
                    df.searchPattern = dirPath.substring(dirPath.lastIndexOf('\\') + 1);
                    String path = df.path;
                    File[] list = (new File(path)).listFiles(new FileNameFilter(df.searchPattern));
                    df.setFiles(list);
                }
                // nextFile advances through the stored listing. When it is exhausted, the reply is
                // STATUS_NO_MORE_FILES.
                f = df.nextFile();

                if (f == null) {
                    BinaryBuffer resp = newReply(deviceId, callId, -2147483642); // STATUS_NO_MORE_FILES
                    resp.skip(1);
                    resp.mark();
                    return resp;
                }
            }
        }
        BinaryBuffer resp;
        switch (informationClass) {
            case 3: { // FileBothDirectoryInformation
                int l = f.getName().length() * 2;
                // The total is 113 + l bytes, so a name such as "a.txt" (l = 10) gives 123 bytes
                // with 103 bytes of data.
                int totalLen = 20 + 8 + 4 * 8 + 5 * 4 + 4 + 4 + 1 + 24 + l;
                int dataLen = totalLen - 20;
                resp = newResponseHeader(totalLen, dataLen, deviceId, callId, 0);
                resp.putIntLE(0);
                resp.putIntLE(0); // file index not used by windows
                putTimes(resp, f);
                putAttributes(resp, f);
                String n = f.getName();
                resp.putIntLE(n.length() * 2);
                resp.skip(4); // extended attributes size
                resp.putByte(0); // short name length
                resp.skip(24); // short name
                resp.putChars(n);
                resp.mark();
                break;
            }
            case 2: { // FileFullDirectoryInformation
                int l = f.getName().length() * 2;
                // The total is 88 + l bytes: header, 8-byte index, four times, sizes and
                // attributes, then two 4-byte fields.
                int totalLen = 20 + 8 + 4 * 8 + 5 * 4 + 4 + 4 + l;
                int dataLen = totalLen - 20;
                resp = newResponseHeader(totalLen, dataLen, deviceId, callId, 0);
                resp.putIntLE(0);
                resp.putIntLE(0); // file index not used by windows
                putTimes(resp, f);
                putAttributes(resp, f);
                String n = f.getName();
                resp.putIntLE(n.length() * 2);
                resp.putIntLE(0);
                resp.putChars(n);
                resp.mark();
                break;
            }
            case 1: { // FileDirectoryInformation
                int l = f.getName().length() * 2;
                // The total is 84 + l bytes, one 4-byte field fewer than the full layout.
                int totalLen = 20 + 8 + 4 * 8 + 5 * 4 + 4 + l;
                int dataLen = totalLen - 20;
                resp = newResponseHeader(totalLen, dataLen, deviceId, callId, 0);
                resp.putIntLE(0);
                resp.putIntLE(0); // file index not used by windows
                putTimes(resp, f);
                putAttributes(resp, f);
                String n = f.getName();
                resp.putIntLE(n.length() * 2);
                resp.putChars(n);
                resp.mark();
                break;
            }
            case 12: { // FileNamesInformation
                int l = f.getName().length() * 2;
                // 12 is the 8-byte file index plus the 4-byte name length.
                int totalLen = 20 + 12 + l;
                int dataLen = totalLen - 20;
                resp = newResponseHeader(totalLen, dataLen, deviceId, callId, 0);
                resp.putIntLE(0);
                resp.putIntLE(0); // file index not used by windows
                String n = f.getName();
                resp.putIntLE(n.length() * 2);
                resp.putChars(n);
                resp.mark();
                break;
            }
            default: {
                System.out.println("unimplemented Query Directory Information class:" + informationClass);
                resp = newReply(deviceId, callId, -1073741637); // STATUS_NOT_SUPPORTED
                resp.skip(1); // error data length for this one
                resp.mark();
            }
        }
        return resp;
    }

    /**
     * Converts a Java time value to a 64-bit Windows FILETIME.
     * This conversion truncates sub-second precision.
     *
     * @param jtime timestamp in milliseconds
     * @return 64-bit FILETIME value
     */
    private static long toFileTime(long jtime) {
        // convert to a windows file time
        return ((jtime / 1000) + 11644473600L) * 10000000L;
    }

    /**
     * Writes four aligned file time values (creation, access, write, change)
     * into the provided BinaryBuffer for the given file.
     *
     * @param eb output buffer to populate with times
     * @param f File whose times will be written
     */
    private static void putTimes(BinaryBuffer eb, File f) {
        long time = toFileTime(f.lastModified());
        int low = (int) time;
        int high = (int) (time >> 32);

        // time created
        eb.putIntLE(low);
        eb.putIntLE(high);
        // time last accessed
        eb.putIntLE(low);
        eb.putIntLE(high);
        // time written
        eb.putIntLE(low);
        eb.putIntLE(high);
        // time attributes changed
        eb.putIntLE(low);
        eb.putIntLE(high);
    }

    /**
     * Writes the sizes and attributes of a File into the output buffer.
     *
     * @param eb output buffer
     * @param f file for which attributes are being serialized
     */
    private static void putAttributes(BinaryBuffer eb, File f) {
        int attrs = 0;
        if (f.isDirectory()) {
            attrs = 16; // FILE_ATTRIBUTE_DIRECTORY
        }
        if (f.isHidden()) {
            attrs |= 2; // FILE_ATTRIBUTE_HIDDEN
        }
        if (attrs == 0) {
            attrs = 128; // FILE_ATTRIBUTE_NORMAL
        }
        if (f.canRead() && !f.canWrite()) {
            attrs |= 1; // FILE_ATTRIBUTE_READONLY
        }

        long time = f.length();
        int low = (int) time;
        int high = (int) (time >> 32);

        // allocation size in bytes
        eb.putIntLE(low);
        eb.putIntLE(high);
        // actual file size in bytes
        eb.putIntLE(low);
        eb.putIntLE(high);
        // file attributes
        eb.putIntLE(attrs);

    }

    /**
     * This always answers STATUS_INVALID_PARAMETER with a single zero data byte.
     */
    public static BinaryBuffer newStatusResponse(int deviceId, int iorq_id) {
        BinaryBuffer resp;
        resp = newReply(deviceId, iorq_id, -1073741811); // STATUS_INVALID_PARAMETER
        resp.putByte(0);
        resp.mark();
        return resp;
    }

    /**
     * Any Throwable, including an overlapping or closed-channel error, becomes null. With block
     * false, null also means another holder has the range.
     */
    private static FileLock tryAcquireLock(FileChannel chan, long position, long amount, boolean shared, boolean block) {
        FileLock lock = null;
        try {
            if (block) {
                // blocks until the lock is acquired
                lock = chan.lock(position, amount, shared);
            } else {
                lock = chan.tryLock(position, amount, shared);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return lock;
    }

    public final int byteRangeLock(int h, int command, long length, long offset, boolean block) {
        DeviceFile df = (DeviceFile) handles.get(h);
        if (df == null) {
            return -1073741816; // STATUS_INVALID_HANDLE
        }
        df.open();
        // Every lock, shared or exclusive, requires the file to be writable.
        if (!df.isWritable()) {
            return -1073741790; // STATUS_ACCESS_DENIED
        }
        RandomAccessFile rfile = df.randomAccessFile;
        FileChannel chan = rfile.getChannel();
        if (df.locks == null) {
            df.locks = new Hashtable();
        }
        Hashtable locks = df.locks;
        switch (command) {
            case 2: { // shared lock
                try {
                    FileLock lock = tryAcquireLock(chan, offset, length, true, block);
                    if (lock != null) {
                        // Locks are keyed by offset and length, so offset 100 with length 50 gives
                        // "100-50". An unlock must give the same pair. A lock overlapping one this
                        // JVM already holds throws inside tryAcquireLock and ends here as null.
                        locks.put(offset + "-" + length, lock);
                    } else {
                        return -1073741790;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1073741790;
                }
                break;
            }
            case 3: { // exclusive lock
                try {
                    FileLock lock = tryAcquireLock(chan, offset, length, false, block);
                    if (lock != null) {
                        locks.put(offset + "-" + length, lock);
                    } else {
                        return -1073741790;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1073741790;
                }
                break;
            }
            case 4: // unlock
            case 5: { // unlock multiple
                try {
                    // Unlocking a range with no recorded lock still returns success.
                    FileLock lock = (FileLock) locks.get(offset + "-" + length);
                    if (lock != null) {
                        lock.release();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1073741790;
                }
                break;
            }
        }
        return 0;
    }
}
