package unnamed;

import android.graphics.Bitmap;

import com.renlara.sdk.other.CacheManager;
import com.renlara.sdk.other.MemoryCache;

/**
 * 内存计算器
 * 
 */
public final class BitmapSizer extends MemoryCache {

	/**
	 * Memory cache that measures its entries by bitmap byte size.
	 */
	public BitmapSizer(CacheManager cacheManager, int memoryCapacity) {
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
