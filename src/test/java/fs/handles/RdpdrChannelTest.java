/*
 * Plays the Windows server against RdpdrChannel through ChannelHarness, with a temporary folder as
 * the drive root: each test feeds packed request bytes and inspects the last reply. setUp builds a
 * fresh channel per test, so handles and files never carry over. The irp helper numbers every
 * request with a rising completion id and checks the echo. create, open and status build on it,
 * and later IRPs reuse the file id an earlier create returned.
 */
package fs.handles;

import static fs.handles.ChannelHarness.le;
import static fs.handles.ChannelHarness.u16;
import static fs.handles.ChannelHarness.u32;
import static fs.handles.ChannelHarness.utf16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** rdpdr as a Windows server drives it (MS-RDPEFS), on a real folder as the drive root. */
@RunWith(RobolectricTestRunner.class)
public class RdpdrChannelTest {

    /**
     * RO opens directories; RW is for files that are written, renamed, locked or deleted.
     */
    private static final int RW = 0x0012019F, RO = 0x00120089; // DesiredAccess as Windows sends it
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private ChannelHarness server;
    /**
     * Shared by every irp call and pre-incremented, so the first request carries 1 and each reply
     * must echo the current value.
     */
    private int completionId;

    @Before
    public void setUp() {
        root = tmp.getRoot();
        ChannelDefinition cd = new ChannelDefinition(); // as ConnectThread fills it
        cd.rootPath = root.getAbsolutePath();
        cd.name = "Storage";
        cd.volumeName = "Android Device";
        cd.serialNumber = 1234;
        ChannelSet set = new ChannelSet("phone");
        set.setDefinitions(new ChannelDefinition[] {cd});
        server = new ChannelHarness(new RdpdrChannel(set));
    }

    /** Sends one IRP and returns the client's IO completion. */
    private byte[] irp(int major, int minor, int fileId, Object... body) throws Exception {
        // Header words, file id, new completion id, major and minor function come first, then the
        // body objects packed after them.
        server.feed(0, le(le((short) 0x4472, (short) 0x4952, 0, fileId, ++completionId, major, minor), le(body)));
        byte[] r = server.last();
        // A reply to some other request fails here, since offset 2 and the completion id at offset
        // 8 must both match.
        assertEquals(0x4943, u16(r, 2));
        assertEquals(completionId, u32(r, 8));
        return r;
    }

    private byte[] create(String path, int access, int disposition, int options) throws Exception {
        byte[] name = le(path + "\0");
        // Body order: access, eight zero bytes, a zero int, the value 7, disposition, options, the
        // name's byte length including the terminator, then the name; file id is 0 because no
        // handle exists yet.
        return irp(0, 0, 0, access, new byte[8], 0, 7, disposition, options, name.length, name);
    }

    private int open(String path, int access, int disposition, int options) throws Exception {
        byte[] r = create(path, access, disposition, options);
        assertEquals(0, u32(r, 12));
        // The new handle's file id sits at offset 16 of a successful create reply.
        return u32(r, 16);
    }

    private int status(byte[] r) {
        return u32(r, 12);
    }

    @Test
    public void driveAnnouncedThenFileWrittenReadAndListed() throws Exception {
        // Each server packet is answered at once: the announce by the client name, the confirm by
        // the device list checked below.
        server.feed(0, le((short) 0x4472, (short) 0x496E, (short) 1, (short) 12, 7)); // server announce
        assertEquals(0x434E, u16(server.last(), 2)); // client name
        server.feed(0, le((short) 0x4472, (short) 0x4343, (short) 1, (short) 12, 7)); // client id confirm
        byte[] list = server.last();
        assertEquals(0x4441, u16(list, 2));
        assertEquals(1, u32(list, 4));
        assertEquals(8, u32(list, 8)); // RDPDR_DTYP_FILESYSTEM
        assertEquals("Storage", new String(list, 16, 7, "US-ASCII"));

        int dir = open("\\docs", RO, 2, 1); // FILE_CREATE, directory
        assertTrue(new File(root, "docs").isDirectory());
        int file = open("\\docs\\note.txt", RW, 5, 0x40); // FILE_OVERWRITE_IF
        // Write body: length 9, 64-bit offset 0, 20 padding bytes, data; offset 16 of the reply
        // counts the bytes written.
        byte[] w = irp(4, 0, file, 9, 0L, new byte[20], "hello rdp".getBytes("US-ASCII"));
        assertEquals(0, status(w));
        assertEquals(9, u32(w, 16));
        assertArrayEquals("hello rdp".getBytes("US-ASCII"), Files.readAllBytes(new File(root, "docs/note.txt").toPath()));
        // Asks for up to 100 bytes from offset 6 of the 9-byte file, so only 9 - 6 = 3 come back,
        // starting at reply offset 20.
        byte[] r = irp(3, 0, file, 100, 6L, new byte[20]);
        assertEquals(3, u32(r, 16));
        assertEquals("rdp", new String(r, 20, 3, "US-ASCII"));
        byte[] info = irp(5, 0, file, 5, 0, new byte[24]); // FileStandardInformation
        assertEquals(9, u32(info, 20 + 8)); // EndOfFile
        // Major 2 closes the file handle; the directory handle stays open for the query below.
        assertEquals(0, status(irp(2, 0, file, new byte[32])));

        byte[] query = le("\\docs\\*.TXT\0");
        // The first query on the handle carries the pattern; uppercase *.TXT still matches
        // note.txt, and the entry holds the name's byte length at 60 and the name at 93.
        byte[] entry = irp(12, 1, dir, 3, (byte) 1, query.length, new byte[23], query); // FileBothDirectoryInformation
        assertEquals(0, status(entry));
        assertEquals("note.txt", utf16(entry, 20 + 93, u32(entry, 20 + 60)));
        // A follow-up with flag byte 0 and no pattern continues the same scan, which had only one
        // match.
        assertEquals(0x80000006, status(irp(12, 1, dir, 3, (byte) 0, 0, new byte[23]))); // STATUS_NO_MORE_FILES
    }

    @Test
    public void volumeRenameDeleteOnCloseLocksAndRoot() throws Exception {
        int dir = open("", RO, 1, 1);
        byte[] vol = irp(10, 0, dir, 1, 0, new byte[24]); // FileFsVolumeInformation
        assertEquals(1234, u32(vol, 20 + 8));
        assertEquals("Android Device", utf16(vol, 20 + 17, u32(vol, 20 + 12)));

        int a = open("\\a.txt", RW, 2, 0x40);
        byte[] to = le("\\b.txt");
        // Rename body: class 10, buffer length 6 plus the name bytes, padding, replace flag, a
        // zero byte, name length and name; this name has no terminator, unlike the rename
        // helper's.
        assertEquals(0, status(irp(6, 0, a, 10, 6 + to.length, new byte[24], (byte) 0, (byte) 0, to.length, to)));
        assertTrue(new File(root, "b.txt").exists());
        assertFalse(new File(root, "a.txt").exists());

        // Adding 0x1000 to 0x40 makes the file vanish at close while it stays visible when open.
        int gone = open("\\tmp.txt", RW, 2, 0x1040); // FILE_DELETE_ON_CLOSE
        assertTrue(new File(root, "tmp.txt").exists());
        irp(2, 0, gone, new byte[32]);
        assertFalse(new File(root, "tmp.txt").exists());

        int one = open("\\b.txt", RW, 1, 0x40), two = open("\\b.txt", RW, 1, 0x40);
        // One array serves every lock call; only its first element, the operation, changes.
        Object[] range = {0, 0, 1, new byte[20], 10L, 0L}; // not waiting, one lock: length 10 at 0
        range[0] = 3;
        assertEquals(0, status(irp(17, 0, one, range))); // exclusive
        // A second handle is refused while the first holds the range and succeeds once it unlocks,
        // so locks are kept per handle.
        assertEquals(0xC0000022, status(irp(17, 0, two, range))); // held by the other handle
        range[0] = 4;
        assertEquals(0, status(irp(17, 0, one, range))); // unlock
        range[0] = 3;
        assertEquals(0, status(irp(17, 0, two, range)));

        // A path climbing above the root with .. is refused, and nothing appears beside the
        // temporary folder.
        assertEquals(0xC0000022, status(create("\\..\\outside.txt", RW, 5, 0x40))); // above the root
        assertFalse(new File(root.getParentFile(), "outside.txt").exists());
    }

    private byte[] rename(int h, int replace, String to) throws Exception {
        byte[] n = le(to + "\0");
        return irp(6, 0, h, 10, 6 + n.length, new byte[24], (byte) replace, (byte) 0, n.length, n);
    }

    @Test
    public void renamedHandleFollowsItsFileAndFailuresAreReported() throws Exception {
        int a = open("\\a.txt", RW, 2, 0x40);
        assertEquals(0, status(irp(4, 0, a, 3, 0L, new byte[20], "one".getBytes("US-ASCII"))));
        assertEquals(0, status(rename(a, 0, "\\b.txt")));
        assertEquals(0, status(irp(4, 0, a, 3, 3L, new byte[20], "two".getBytes("US-ASCII"))));
        // Writing at offset 3 through the renamed handle lands in b.txt, giving 3 + 3 = 6 bytes.
        assertEquals(6, u32(irp(5, 0, a, 5, 0, new byte[24]), 20 + 8)); // EndOfFile of b.txt
        assertFalse(new File(root, "a.txt").exists());
        assertArrayEquals("onetwo".getBytes("US-ASCII"), Files.readAllBytes(new File(root, "b.txt").toPath()));

        Files.write(new File(root, "c.txt").toPath(), "keep".getBytes("US-ASCII"));
        // Without the replace flag an existing target stays untouched and the rename fails.
        assertEquals(0xC0000035, status(rename(a, 0, "\\c.txt"))); // STATUS_OBJECT_NAME_COLLISION
        assertArrayEquals("keep".getBytes("US-ASCII"), Files.readAllBytes(new File(root, "c.txt").toPath()));
        // A target in a missing folder fails even with replace set, and the source stays put.
        assertEquals(0xC0000022, status(rename(a, 1, "\\no\\d.txt"))); // no such folder
        assertTrue(new File(root, "b.txt").exists());
        assertEquals(0, status(rename(a, 1, "\\c.txt"))); // ReplaceIfExists
        assertArrayEquals("onetwo".getBytes("US-ASCII"), Files.readAllBytes(new File(root, "c.txt").toPath()));
    }

    @Test
    public void setInformationKeepsACancelledDeleteAndAnswersADirectory() throws Exception {
        int h = open("\\d.txt", RW, 2, 0x40);
        // Class 13 with a one-byte flag sets and clears the pending delete; the last value before
        // close decides whether the file survives.
        assertEquals(0, status(irp(6, 0, h, 13, 1, new byte[24], (byte) 1))); // DeletePending
        assertEquals(0, status(irp(6, 0, h, 13, 1, new byte[24], (byte) 0))); // cancelled
        irp(2, 0, h, new byte[32]);
        assertTrue(new File(root, "d.txt").exists());
        h = open("\\d.txt", RW, 1, 0x40);
        irp(6, 0, h, 13, 1, new byte[24], (byte) 1);
        irp(2, 0, h, new byte[32]);
        assertFalse(new File(root, "d.txt").exists());

        int dir = open("", RO, 1, 1);
        // Setting a 64-bit end of file of 100 on a directory handle is refused.
        assertEquals(0xC0000022, status(irp(6, 0, dir, 20, 8, new byte[24], 100L))); // EndOfFile
    }

    @Test
    public void wildcardsMatchAsOnWindows() {
        // Matching ignores case, anchors at both ends, ? takes exactly one character, *.* accepts
        // names without a dot, and + is literal.
        assertTrue(new FileNameFilter("*.TXT").accept(null, "a.txt"));
        assertFalse(new FileNameFilter("*.txt").accept(null, "a.txt.bak"));
        assertTrue(new FileNameFilter("?.c").accept(null, "b.c"));
        assertFalse(new FileNameFilter("?.c").accept(null, "bb.c"));
        assertTrue(new FileNameFilter("*.*").accept(null, "README"));
        assertFalse(new FileNameFilter("a+b").accept(null, "aab"));
    }
}
