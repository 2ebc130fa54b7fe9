/*
 * Runs GameActivity under Robolectric against a local AdServer, then checks three results of
 * starting: a board with an even, non-zero number of tiles, a client id that the server issued and
 * the app stored, and a popup activity whose ad picture comes from that server. Each test starts
 * its own server on a free port and puts its command URL in a system property, which is cleared
 * afterwards. A second test checks that starting and pausing the activity leaves stored best
 * scores unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.renlara.sdk.RenlaraPopupActivity;
import com.renlara.sdk.other.AppInfo;
import com.renlara.sdk.other.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.nio.file.Paths;
import java.util.Arrays;

import adserver.AdServer;

/** The app's start: GameActivity against the ad-server stand-in, as the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	private AdServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the catalogue's {base} placeholder becomes
		// this server's base URL, so ad picture URLs point back at it.
		server = AdServer.start(0, Paths.get("stubs/adserver/catalogue.json"), Paths.get("stubs/adserver/files"));
		System.setProperty("renlara.server.url", server.url());
	}

	@After
	public void stopServer() {
		System.clearProperty("renlara.server.url");
		server.stop();
	}

	@Test
	public void startGeneratesBoardRegistersAndOpensPopupAd() {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Registration and the popup finish asynchronously, so both are polled for. The popup is
		// only peeked here, which leaves it queued for getNextStartedActivity below.
		Await.until("the popup ad", () -> app.peekNextStartedActivity() != null);
		Await.until("a stored client id", () -> DeviceUtils.readPref(activity, activity.getPackageName(), "renlara_id") != null);

		GameBoard board = activity.board;
		System.out.println("Board " + board.rowCount + "x" + board.columnCount + ":");
		int tiles = 0;
		for (int[] row : board.board) {
			System.out.println("  " + Arrays.toString(row));
			for (int cell : row) {
				tiles += cell > 0 ? 1 : 0;
			}
		}
		assertEquals(board.rowCount, board.board.length);
		// Only positive cells count as tiles. A count of 0 or 7 fails, while 2 or 12 passes.
		assertTrue(tiles >= 2 && tiles % 2 == 0);

		String clientId = DeviceUtils.readPref(activity, activity.getPackageName(), "renlara_id");
		System.out.println("Client id issued by the server and stored: " + clientId);
		assertTrue(server.issuedClientIds().contains(clientId));

		Intent popup = app.getNextStartedActivity();
		assertEquals(RenlaraPopupActivity.class.getName(), popup.getComponent().getClassName());
		// Needed so the AppInfo parcelable in the extras can be unmarshalled.
		popup.setExtrasClassLoader(AppInfo.class.getClassLoader());
		AppInfo ad = popup.getParcelableExtra("com.renlara.extra.adDetailInfo");
		assertNotNull(ad);
		System.out.println("Popup opened with ad " + ad.taskId + " (" + ad.appName + ", " + ad.pictureUrl + ")");
		assertTrue(ad.pictureUrl.startsWith(server.baseUrl()));
		RenlaraPopupActivity shown = Robolectric.buildActivity(RenlaraPopupActivity.class, popup).setup().get();
		// The view with id 107 is cast to a ViewSwitcher, and its current child must be the
		// ImageView that holds the downloaded picture.
		ImageView picture = (ImageView) ((ViewSwitcher) shown.findViewById(107)).getCurrentView();
		Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		System.out.println("Popup picture: " + bitmap.getWidth() + "x" + bitmap.getHeight());
		assertEquals(320, bitmap.getWidth());
		assertEquals(200, bitmap.getHeight());
	}

	@Test
	public void newBoardKeepsStoredScores() {
		Context ctx = RuntimeEnvironment.getApplication();
		GamePrefs.saveMaxScore(ctx, 1, 900);
		GamePrefs.saveMaxScoreToday(ctx, 1, 150);
		// setup runs create, start and resume, and pause follows, so lifecycle steps that could
		// overwrite the scores stored above have run before the reads.
		Robolectric.buildActivity(GameActivity.class).setup().pause();
		assertEquals(900, GamePrefs.getMaxScore(ctx, 1));
		assertEquals(150, GamePrefs.getMaxScoreToday(ctx, 1));
	}
}
