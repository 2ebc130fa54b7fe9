/*
 * Gives subclasses UTF-8 text storage by file name in the app's private files directory. writeFile
 * replaces a file's contents, readFile returns them as a string or null, and deleteFile hands
 * removal to FileDeleter.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes text files in the app's private files directory.
 */
public abstract class FileCache {

	protected void writeFile(Context context, String name, String text) throws IOException {
		// MODE_PRIVATE without append truncates an existing file, so each write replaces the whole
		// text.
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	protected String readFile(Context context, String name) {
		File file = context.getFileStreamPath(name);
		if (file == null || !file.exists()) {
			return null;
		}
		try {
			FileInputStream in = context.openFileInput(name);
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int count;
				// Reads in 4096-byte chunks until read returns -1, so the whole file is collected
				// before the bytes are decoded as UTF-8.
				while ((count = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, count);
				}
				return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	protected void deleteFile(Context context, String name) {
		new FileDeleter(this, context, name).run();
	}
}
