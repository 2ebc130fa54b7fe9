package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.renlara.sdk.RenlaraPopupAdListener;
import com.renlara.sdk.other.AdManager;
import com.renlara.sdk.other.RenlaraSdk;

/**
 * The launcher: starts the SDK, the board and its sound, and asks for a popup ad.
 */
public class GameActivity extends Activity {
	private static final String TAG = "GameActivity";

	public GameBoard board;

	private boolean adRequested;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenlaraSdk.getInstance().initialize(this);

		board = new GameBoard(this);
		SoundManager.load(this);
		if (!board.loadGame(0)) {
			board.bestScore = GamePrefs.getMaxScore(this, board.saveSlot);
			board.coinCount = GamePrefs.getMaxScoreToday(this, board.saveSlot);
			board.generateBoard();
			board.startTimer();
		}
		board.state = 1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		RenlaraSdk.getInstance().onResume(this);
		// After onResume, which clears the image cache that the popup reads its pictures from.
		if (!adRequested) {
			adRequested = true;
			AdManager.getInstance().show(this, new RenlaraPopupAdListener() {
				@Override
				public void onSucceed() {
					Log.d(TAG, "popup ad shown");
				}

				@Override
				public void onError(int errorCode, String errorMsg) {
					Log.d(TAG, "popup ad not shown: " + errorCode + " " + errorMsg);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		board.saveGame(0);
	}
}
