package bridge;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Calls {
	private Calls() {
	}

	public static Process exec(Runtime runtime, String command) throws IOException {
		return runtime.exec(command);
	}

	/** Nothing to prepare on this platform: the process is used as exec returned it. */
	public static void prepareProcess(Process process) {
	}

	public static void writeBytes(DataOutputStream out, String s) throws IOException {
		out.writeBytes(s);
	}

	public static Object invokeMethod(Method method, Object target, Object[] args)
			throws IllegalAccessException, InvocationTargetException {
		return method.invoke(target, args);
	}
}
