package platform;

import java.io.File;

public final class FileTimes {
	private FileTimes() {
	}

	public static long lastModified(File f) {
		return f.lastModified();
	}

	public static long length(File f) {
		return f.length();
	}
}
