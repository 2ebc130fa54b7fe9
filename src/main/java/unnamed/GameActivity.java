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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RenlaraSdk.getInstance().initialize(this);

		board = new GameBoard(this);
		SoundManager.load(this);
		if (!board.loadGame(0)) {
			board.generateBoard();
			board.startTimer();
		}
		board.state = 1;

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

	@Override
	protected void onResume() {
		super.onResume();
		RenlaraSdk.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		board.saveGame(0);
	}
}
