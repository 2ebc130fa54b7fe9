/*
 * RandomAccessFile opened in read-write mode, which creates a missing file. It keeps the File so
 * DownloadTask can check that the file still exists during the loop and can hand it on when
 * stopping.
 */
package unnamed;

import com.renlara.sdk.other.DownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 断点续传文件
 * 
 */
final class ResumableFile extends RandomAccessFile {

	private File file;

	public ResumableFile(DownloadManager manager, File file) throws FileNotFoundException {
		super(file, "rw");
		this.file = file;
	}

	/**
	 * 文件是否存在
	 */
	public final boolean fileExists() {
		return file.exists();
	}

	public final File getFile() {
		return file;
	}

	@Override
	public final void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		super.write(buffer, byteOffset, byteCount);
	}
}
