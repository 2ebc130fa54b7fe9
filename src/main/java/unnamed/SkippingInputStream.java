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
		long n1 = n;
		while (n1 > 0) {
			long n0 = in.skip(n1);
			// A zero skip can mean a stall, so one byte is read. If that read hits end of stream,
			// the loop stops.
			if (n0 == 0) {
				// 获取下个字节
				if (read() < 0) {
					break;
				}
				n0 = 1;
			}
			n1 -= n0;
		}

		// Fewer than n only when the stream ended first.
		return n - n1;
	}

}
