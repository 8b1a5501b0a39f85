package runtime;

public final class FileTimes {
	private FileTimes() {
	}

	/** Records where the exception was built; it carries no message. */
	public static void register(Throwable t) {
		t.fillInStackTrace();
	}
}
