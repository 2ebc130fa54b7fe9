// Plain stand-in for the WiEngine engine; it renders nothing.
package com.wiyun.engine.opengl;

/**
 * A texture made from a drawable resource id; only the id is kept.
 */
public class Texture2D {
	private final int resId;

	protected Texture2D(int resId) {
		this.resId = resId;
	}

	public static Texture2D make(int resId) {
		return new Texture2D(resId);
	}

	public int getResId() {
		return resId;
	}
}
