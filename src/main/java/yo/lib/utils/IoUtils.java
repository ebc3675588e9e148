package yo.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	public static void closeSilently(Closeable closeable) {
		// null is ignored, so callers can close something that may never have been opened.
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	/**
	 * Reads the stream to its end and leaves it open.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end; every other count is written as read.
		for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	/**
	 * Writes the stream to the file, making its folder; the stream is left open.
	 */
	public static void copyToFile(InputStream in, File file) throws IOException {
		file.getParentFile().mkdirs();
		// Only the output is closed here; the caller owns the input.
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		}
	}
}
