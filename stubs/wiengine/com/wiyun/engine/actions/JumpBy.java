// Plain stand-in for the WiEngine engine; it renders nothing.
package com.wiyun.engine.actions;

/**
 * A jump by an offset; the values are kept for whoever runs it.
 */
public class JumpBy {
	private final float duration;
	private final float x;
	private final float y;
	private final float height;
	private final int jumps;

	protected JumpBy(float duration, float x, float y, float height, int jumps) {
		this.duration = duration;
		this.x = x;
		this.y = y;
		this.height = height;
		this.jumps = jumps;
	}

	public static JumpBy make(float duration, float x, float y, float height, int jumps) {
		return new JumpBy(duration, x, y, height, jumps);
	}

	public JumpBy autoRelease() {
		return this;
	}

	public float getDuration() {
		return duration;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getHeight() {
		return height;
	}

	public int getJumps() {
		return jumps;
	}
}
