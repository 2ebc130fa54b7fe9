/*
 * Stream whose skip keeps calling the wrapped stream's skip until n bytes are passed. It reads one
 * byte whenever skip returns 0 and stops early only at end of stream.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SkippingInputStream extends FilterInputStream {

	/**
	 * 创建跳过InputStream
	 * 
	 * @param in
	 */
	public SkippingInputStream(InputStream in) {
		super(in);
	}

	/** {@inheritDoc} */
	@Override
	public final long skip(long n) throws IOException {
		long remaining = n;
		while (remaining > 0) {
			long skipped = in.skip(remaining);
			if (skipped == 0) {
				// 获取下个字节
				if (read() < 0) {
					break;
				}
				skipped = 1;
			}
			remaining -= skipped;
		}

		return n - remaining;
	}

}
