package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import unnamed.gameboard.R;

/**
 * The game's sound switches and its effects, played through one SoundPool.
 */
public final class SoundManager {
	public static boolean musicEnabled = true;
	public static int jumpSound;

	private static boolean soundEnabled = true;
	private static SoundPool soundPool;

	private SoundManager() {
	}

	public static synchronized void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	/** Creates the pool and loads the effects once; later calls keep what is loaded. */
	@SuppressWarnings("deprecation")
	public static synchronized void load(Context context) {
		if (soundPool != null) {
			return;
		}
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		jumpSound = soundPool.load(context.getApplicationContext(), R.raw.jump, 1);
	}

	/** Plays a loaded effect when sound is on; otherwise does nothing. */
	public static synchronized void playSound(int soundId) {
		if (!soundEnabled || soundPool == null || soundId <= 0) {
			return;
		}
		soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
	}
}
