/*
 * Describes one file on a redirected device. It keeps the creation parameters from the request, a
 * path with backslashes turned into forward slashes, a RandomAccessFile opened on demand, and a
 * cursor over a directory listing. open picks read or read-write mode from the access flags.
 * setFiles must be called before nextFile walks the listing.
 */
package fs.handles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public final class DeviceFile {
	
	/**
	 * Stays null until open succeeds; later calls to open reuse it instead of reopening.
	 */
	public RandomAccessFile randomAccessFile = null;
	public boolean deletePending = false;
	public Hashtable locks = null;
	public String searchPattern = null;
	
	private File[] files = null;
	private int fileIndex = 0;
	
	public int deviceId;
	private int accessFlags, fileAttributes, sharedAccess;
	public int fileId, createDisposition, createOptions;
	public String path;
	
	private ChannelSet owner;
	
	public DeviceFile(int deviceId, int access, int fileAttributes, int sharedAccess, int createDisposition, int createOptions, String path) {
		this.deviceId = deviceId;
		this.accessFlags = access;
		this.fileAttributes = fileAttributes;
		this.sharedAccess = sharedAccess;
		this.createDisposition = createDisposition;
		this.createOptions = createOptions;
		this.path = normalizePath(path);
	}
	
	public final void setOwner(ChannelSet owner) {
		this.owner = owner;
	}
	
	/**
	 * Replaces every backslash with '/' and keeps all other characters, so "a\\b" becomes "a/b";
	 * null stays null.
	 */
	public final static String normalizePath(String input){
		if(input == null){
			return null;
		}else{
			int len = input.length();
			StringBuffer bb = new StringBuffer(len);
			int i=0;
			while(i<len){
				char b = input.charAt(i);
				if(b == '\\'){
					b = '/';
				}
				bb.append(b);
				i++;
			}
			return bb.toString();
		}
	}
	
	public final void setFiles(File[] files){
		this.files = files;
		// Starts at -1 because nextFile increments before reading, so the first call returns
		// element 0.
		this.fileIndex = -1;
	}
	
	public final File nextFile(){
		this.fileIndex++;
		// Returns null once the listing is used up, and on every call after that.
		return (this.fileIndex < this.files.length) ? this.files[this.fileIndex] : null;
	}
	
	public final boolean isWritable(){
		int a = this.accessFlags;
		int mask = 268435456;
		// The file counts as writable if either bit 268435456 or the bit four times higher
		// (1073741824) is set in the access flags.
		boolean writable = (a&mask)!=0 || (a&mask*4)!=0;
		return writable;
	}
	
	public final boolean open(){
		boolean result = true;
		
		// It is already opened.
		if(this.randomAccessFile!=null){
			return true;
		}
		String targetPath = this.path;
		
		String mode = "r";
		if(this.isWritable()){
			mode = "rw";
		}
		File file = new File(targetPath);
		try {
			RandomAccessFile raf = new RandomAccessFile(file, mode); // "r" or "rw"
			this.randomAccessFile = raf;
		} catch (FileNotFoundException ex) {
			// A path that cannot be opened leaves randomAccessFile null and returns false, so a
			// later open tries again.
			result = false;
			ex.printStackTrace();
		}
		
		return result;
	}
}
