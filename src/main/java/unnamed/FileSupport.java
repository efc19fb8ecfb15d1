/*
 * Checks for the optional file connection API and lazily creates the file browser by class name,
 * caching the instance once that succeeds.
 */
package unnamed;

import Main.MORANGE;

public final class FileSupport {

	private static ListHost impl;

	public static boolean isSupported() {
		if (MORANGE.getSystemProperty("microedition.io.file.FileConnection.version") == null) {
			return false;
		}
		return true;
	}

	public static ListHost getFileImpl() {
		return loadFileImpl(false);
	}

	/**
	 * Synchronized and cached; a failure leaves impl null, so the next call tries again, and the
	 * message appears only when reportFailure is true.
	 */
	public synchronized static ListHost loadFileImpl(boolean reportFailure) {
		if (impl == null) {
			try {
				Class.forName("javax.microedition.io.file.FileConnection");
				impl = (ListHost) Class.forName("unnamed.FileBrowser").newInstance();
			}
			catch (Throwable e) {
				impl = null;
				if (reportFailure) {
					AlertScreen.current.showMessage(Strings.get("Your device does not support this function."), 1);
				}
			}
		}
		return impl;
	}
}
