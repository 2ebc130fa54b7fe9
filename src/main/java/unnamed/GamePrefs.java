/*
 * Stores per-slot scores under keys formed by appending the slot number to a prefix, so slot 0
 * uses "maxscore.0". The daily score is saved with a day stamp and counts only while that stamp
 * equals today's.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The game's settings and best scores, kept in SharedPreferences.
 */
public final class GamePrefs {
	private static final String PREFS_NAME = "gameboard.prefs";
	private static final String KEY_MAX_SCORE = "maxscore.";
	private static final String KEY_MAX_SCORE_TODAY = "maxscore_today.";
	private static final String KEY_MAX_SCORE_DAY = "maxscore_day.";

	private GamePrefs() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String today() {
		// Eight digits of year, month and day, formatted with Locale.US and the device's default
		// time zone. Today's score therefore resets at local midnight.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	/** A setting never saved reads as true. */
	public static boolean loadBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, true);
	}

	public static int getMaxScore(Context context, int slot) {
		return prefs(context).getInt(KEY_MAX_SCORE + slot, 0);
	}

	public static void saveMaxScore(Context context, int slot, int score) {
		// The score is written as given, without comparing it to the stored value; commit blocks
		// until the write finishes.
		prefs(context).edit().putInt(KEY_MAX_SCORE + slot, score).commit();
	}

	/** The score saved for the slot today, 0 when it was saved on another day or never. */
	public static int getMaxScoreToday(Context context, int slot) {
		SharedPreferences sp = prefs(context);
		if (!today().equals(sp.getString(KEY_MAX_SCORE_DAY + slot, null))) {
			return 0;
		}
		return sp.getInt(KEY_MAX_SCORE_TODAY + slot, 0);
	}

	public static void saveMaxScoreToday(Context context, int slot, int score) {
		prefs(context).edit()
				.putInt(KEY_MAX_SCORE_TODAY + slot, score)
				.putString(KEY_MAX_SCORE_DAY + slot, today())
				.commit();
	}
}
