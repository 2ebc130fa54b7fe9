package unnamed;

import android.graphics.Bitmap;

import com.renlara.sdk.other.ImageLoader;
import android.util.LruCache;

/**
 * 内存计算器
 * 
 */
public final class BitmapSizer extends LruCache<Object, Object> {

	/**
	 * Memory cache that measures its entries by bitmap byte size.
	 */
	public BitmapSizer(ImageLoader cacheManager, int memoryCapacity) {
		// cacheManager is ignored.
		super(memoryCapacity);
	}

	/** {@inheritDoc} */
	@Override
	protected final int sizeOf(Object key, Object value) {
		final Bitmap bitmap = (Bitmap) value;
		// Capacity is in bytes. A 100×100 ARGB_8888 bitmap counts 400 × 100 = 40,000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
