/*
 * Tests GameBoard as created by a GameActivity built under Robolectric, so every test gets a board
 * that is already generated, timed and registered as the engine's resource decoder. Helpers
 * overwrite the row count, column count and cells to set up fixed boards, read the sound pool by
 * reflection to see which sounds played, and check tile pairing. Cases cover generation, timer
 * length, path finding, matchable-pair detection, saving and loading through SharedPreferences,
 * target scores and the byte decoder. The server property points at loopback port 1, so the
 * activity's SDK has no server to reach.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;

import com.wiyun.engine.actions.JumpBy;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Sprite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Arrays;

import unnamed.gameboard.R;

/** GameBoard as GameActivity builds it; the SDK's server is an unused loopback port. */
@RunWith(RobolectricTestRunner.class)
public class GameBoardTest {
	@BeforeClass
	public static void noServer() {
		System.setProperty("renlara.server.url", "http://127.0.0.1:1/");
	}

	@AfterClass
	public static void clear() {
		System.clearProperty("renlara.server.url");
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static GameBoard start() {
		// setup() runs create, start and resume, so the returned board has already been started.
		return Robolectric.buildActivity(GameActivity.class).setup().get().board;
	}

	private static GameBoard fixed(GameBoard b, int[][] cells) {
		// Changes only the row count, column count and cell array; all other board state stays as
		// start() left it.
		b.rowCount = cells.length;
		b.columnCount = cells[0].length;
		b.board = cells;
		return b;
	}

	private static ShadowSoundPool pool() throws Exception {
		// soundPool is a private static field, read by reflection to get its shadow.
		java.lang.reflect.Field f = SoundManager.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(null));
	}

	/** Counts tiles by colour; asserts every tile is 1..60 and each colour comes in pairs. */
	private static int[] checkPairs(int[][] cells) {
		// Index 0 counts empty cells and 1..60 count colours; any colour seen an odd number of
		// times fails.
		int[] count = new int[61];
		for (int[] row : cells) {
			for (int c : row) {
				assertTrue(c >= 0 && c <= 60);
				count[c]++;
			}
		}
		for (int c = 1; c <= 60; c++) {
			assertEquals(0, count[c] % 2);
		}
		return count;
	}

	@Test
	public void startRegistersDecoderMakesTexturesAndReadsSettings() throws Exception {
		// Music and sound are switched off before start, so the board reads these settings and
		// jumpSelected plays no jump sound.
		prefs("gameboard.prefs").edit().putBoolean("ibmusic", false).putBoolean("ibsound", false).commit();
		GameBoard b = start();
		assertSame(b, Director.getResourceDecoder());
		android.content.res.Resources res = b.activity.getResources();
		for (int i = 0; i < 63; i++) {
			// Tile textures 0..60 come from consecutive resource ids and the frame and hint
			// textures from two further ids; each must be a drawable resource.
			int id = i < 61 ? 2130837522 + i : i == 61 ? 2130837612 : 2130837613;
			int made = (i < 61 ? b.tileTextures[i] : i == 61 ? b.frameTexture : b.hintTexture).getResId();
			assertEquals(id, made);
			assertEquals("drawable", res.getResourceTypeName(id));
		}
		assertFalse(SoundManager.musicEnabled);
		pool().clearPlayed();
		b.jumpSelected();
		assertFalse(pool().wasResourcePlayed(R.raw.jump));
	}

	@Test
	public void startGeneratesPairedBoardAndStartsTimer() {
		GameBoard b = start();
		assertEquals(1, b.state);
		assertEquals(5, b.board.length);
		// A 5x5 board has 25 cells, an odd count, so exactly one cell stays empty while the rest
		// pair up.
		assertEquals(1, checkPairs(b.board)[0]);
		assertEquals(54f, b.totalTime, 0f);
		assertEquals(54f, b.timeLeft, 0f);
	}

	@Test
	public void generateBoardFillsPairsFromConsecutivePalette() {
		GameBoard b = start();
		// Each entry gives rows, columns and colour count; 60 generations per size catch random
		// failures.
		int[][] sizes = { { 6, 7, 30 }, { 8, 8, 3 }, { 4, 9, 60 } };
		for (int[] s : sizes) {
			b.rowCount = s[0];
			b.columnCount = s[1];
			b.colorCount = s[2];
			for (int n = 0; n < 60; n++) {
				b.generateBoard();
				int[] count = checkPairs(b.board);
				assertEquals(0, count[0]);
				boolean window = false;
				// Looks for a base such that every colour used lies in base..base+count-1,
				// wrapping past 60; for example base 59 with 3 colours allows 59, 60 and 1.
				for (int base = 1; base <= 60 && !window; base++) {
					window = true;
					for (int c = 1; c <= 60; c++) {
						window &= count[c] == 0 || (c - base + 60) % 60 < s[2];
					}
				}
				assertTrue(Arrays.deepToString(b.board), window);
			}
		}
	}

	@Test
	public void startTimerScalesWithBoardAndLevel() {
		GameBoard b = start();
		int[][] cases = { { 9, 9, 3, 126 }, { 9, 9, 10, 70 }, { 6, 6, 1, 56 }, { 5, 5, 7, 24 } };
		for (int[] c : cases) {
			b.rowCount = c[0];
			b.columnCount = c[1];
			b.gameLevel = c[2];
			// Both fields are set beforehand to show that startTimer clears them.
			b.timeExpired = true;
			b.comboCount = 4;
			b.startTimer();
			assertEquals(c[3], b.totalTime, 0f);
			assertEquals(c[3], b.timeLeft, 0f);
			assertFalse(b.timeExpired);
			assertEquals(0, b.comboCount);
		}
	}

	@Test
	public void moveCheckOnStartBoard() {
		GameBoard b = start();
		assertTrue(b.hasMatchablePair());
		// Finds vertically adjacent equal tiles; such a pair connects through a path of just its
		// two cells.
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 5; c++) {
				if (b.board[r][c] > 0 && b.board[r][c] == b.board[r + 1][c]) {
					assertArrayEquals(new int[][] { { r, c }, { r + 1, c } }, b.findPath(r, c, r + 1, c));
					return;
				}
			}
		}
		fail("no vertical pair");
	}

	/**
	 * Checks the length, both end points, single steps between neighbouring cells, and that every
	 * inner cell is empty.
	 */
	private static void checkPath(GameBoard b, int[][] p, int r1, int c1, int r2, int c2, int cells) {
		assertEquals(Arrays.deepToString(p), cells, p.length);
		assertArrayEquals(new int[] { r1, c1 }, p[0]);
		assertArrayEquals(new int[] { r2, c2 }, p[cells - 1]);
		for (int i = 1; i < cells; i++) {
			assertEquals(Arrays.deepToString(p), 1, Math.abs(p[i][0] - p[i - 1][0]) + Math.abs(p[i][1] - p[i - 1][1]));
			if (i < cells - 1) {
				assertEquals(0, b.board[p[i][0]][p[i][1]]);
			}
		}
	}

	@Test
	public void findPathThroughEmptyAndCompressedCells() {
		// Column 0 holds 1, 2, 1 and the middle row is blocked by 2s, so the path runs right along
		// row 0, down column 2 and back along row 2, seven cells in all.
		GameBoard b = fixed(start(), new int[][] { { 1, 0, 0 }, { 2, 2, 0 }, { 1, 0, 0 } });
		assertArrayEquals(new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 2 }, { 2, 2 }, { 2, 1 }, { 2, 0 } },
				b.findPath(0, 0, 2, 0));
		// Blocking 0,1 and emptying the centre leaves no route, giving an empty array; two cells
		// side by side still give a two-cell path.
		b.board[0][1] = 3;
		b.board[1][1] = 0;
		assertEquals(0, b.findPath(0, 0, 2, 0).length);
		assertEquals(2, b.findPath(0, 0, 1, 0).length);

		// A wall in column 6 from row 4 down forces the path between the bottom corners up to row
		// 3 and back: 11 across plus 8 up and 8 down make 27 steps, 28 cells, checked in both
		// directions.
		int[][] big = new int[12][12];
		for (int r = 4; r < 12; r++) {
			big[r][6] = 7;
		}
		big[11][0] = 1;
		big[11][11] = 1;
		fixed(b, big);
		checkPath(b, b.findPath(11, 0, 11, 11), 11, 0, 11, 11, 28);
		checkPath(b, b.findPath(11, 11, 11, 0), 11, 11, 11, 0, 28);
		big[11][0] = 0;
		big[2][1] = 1;
		// From 2,1 the path passes above the wall: 9 rows plus 10 columns make 19 steps, 20 cells.
		checkPath(b, b.findPath(2, 1, 11, 11), 2, 1, 11, 11, 20);
	}

	@Test
	public void hasMatchablePairSeesPairsAcrossEmptyRegions() {
		// Equal tiles on a diagonal, with no empty cell between them, are not matchable, and a
		// lone tile has no partner.
		GameBoard b = fixed(start(), new int[][] { { 1, 2 }, { 2, 1 } });
		assertFalse(b.hasMatchablePair());
		fixed(b, new int[][] { { 0, 0, 0 }, { 0, 5, 0 }, { 0, 0, 0 } });
		assertFalse(b.hasMatchablePair());
		fixed(b, new int[][] { { 1, 0, 2 }, { 2, 3, 1 } });
		assertFalse(b.hasMatchablePair());
		// Setting the centre to 1 makes it reachable from 0,0 through the empty 0,1.
		b.board[1][1] = 1;
		assertTrue(b.hasMatchablePair());
		// Here the 3s connect through the empty 0,1.
		fixed(b, new int[][] { { 4, 0, 3 }, { 2, 3, 4 } });
		assertTrue(b.hasMatchablePair());
		fixed(b, new int[][] { { 4, 4 }, { 2, 3 } });
		assertTrue(b.hasMatchablePair());
	}

	@Test
	public void jumpSelectedJumpsSelectedSpritesWithSound() throws Exception {
		GameBoard b = start();
		b.tileSprites = new Sprite[5][5];
		for (Sprite[] row : b.tileSprites) {
			for (int c = 0; c < 5; c++) {
				row[c] = new Sprite();
			}
		}
		// Only the two selected sprites may get a JumpBy: height 7, 0.2 s, one jump, and no net
		// displacement.
		b.firstRow = 1;
		b.firstCol = 2;
		b.secondRow = 3;
		b.secondCol = 4;
		pool().clearPlayed();
		b.jumpSelected();
		for (int r = 0; r < 5; r++) {
			for (int c = 0; c < 5; c++) {
				JumpBy j = b.tileSprites[r][c].getLastAction();
				assertEquals((r == 1 && c == 2) || (r == 3 && c == 4), j != null);
				if (j != null) {
					assertEquals(7f, j.getHeight(), 1e-5f);
					assertEquals(0.2f, j.getDuration(), 0f);
					assertEquals(1, j.getJumps());
					assertEquals(0f, j.getX() + j.getY(), 0f);
				}
			}
		}
		assertTrue(SoundManager.musicEnabled);
		assertTrue(pool().wasResourcePlayed(R.raw.jump));
	}

	@Test
	public void pauseSavesAndNextStartLoadsTheGame() {
		// Pausing saves the game, and the next activity started loads the same board, score and
		// time left.
		ActivityController<GameActivity> first = Robolectric.buildActivity(GameActivity.class).setup();
		GameBoard b = first.get().board;
		b.score = 777;
		b.timeLeft = 12f;
		first.pause();
		GameBoard next = start();
		assertArrayEquals(b.board, next.board);
		assertEquals(777, next.score);
		assertEquals(12f, next.timeLeft, 0f);
	}

	@Test
	public void saveLoadSlotsFilesScoresAndRefusals() {
		GameBoard b = start();
		int[][] saved = b.board;
		b.state = 1;
		b.gameLevel = 2;
		b.score = 2500;
		b.bestScore = 3000;
		b.coinCount = 150;
		// Slot 1 is written to prefs file samestar.save.1_W1, and loading slot 2 is refused.
		b.saveGame(1);
		assertEquals(1, prefs("samestar.save.1_W1").getInt("gamestate", 0));
		assertFalse(b.loadGame(2));
		b.board = new int[5][5];
		b.score = b.bestScore = b.coinCount = b.gameLevel = 0;
		assertTrue(b.loadGame(1));
		assertArrayEquals(saved, b.board);
		assertEquals(2, b.gameLevel);
		// Level 2 in slot 1 targets 2400, below the loaded score of 2500, so targetReached is set.
		assertEquals(2400, b.targetScore);
		assertTrue(b.targetReached);
		assertEquals(2500, b.score);
		assertEquals(3000, b.bestScore);
		assertEquals(150, b.coinCount);

		// With a max-score day stored for slot 1, loading resets coins to 0 and keeps 3000 as slot
		// 1's max score.
		prefs("gameboard.prefs").edit().putString("maxscore_day.1", "20000101").commit();
		assertTrue(b.loadGame(1));
		assertEquals(0, b.coinCount);
		assertEquals(3000, GamePrefs.getMaxScore(b.activity, 1));

		int[][] before = b.board;
		b.score = 1;
		// Each refusal leaves the score and board untouched: a row count different from the save,
		// a different current slot, and a save made in state 0 each make loadGame return false.
		b.rowCount = 6;
		assertFalse(b.loadGame(1));
		assertEquals(1, b.score);
		assertSame(before, b.board);
		b.rowCount = 5;
		b.saveSlot = 2;
		assertFalse(b.loadGame(1));
		b.saveSlot = 1;
		b.state = 0;
		b.saveGame(1);
		assertFalse(b.loadGame(1));

		// Each record writes keys under a numbered prefix in samestar.save.1 and bumps id, so the
		// second record writes 2_ keys and leaves id at 2.
		b.saveBoardRecord();
		SharedPreferences rec = prefs("samestar.save.1");
		assertEquals(b.board[2][3], rec.getInt("1_screen.2,3", -1));
		assertTrue(rec.contains("1_screen_init.4,4"));
		b.saveBoardRecord();
		assertEquals(2, rec.getInt("id", 0));
		assertTrue(rec.contains("2_screen.2,3"));
	}

	@Test
	public void computeTargetScoreByLevelBandAndSlot() {
		GameBoard b = start();
		// Each case is slot, level and expected target; levels straddle 5, 10 and 15, and level 7
		// is compared across slots 2 to 4.
		int[][] cases = { { 1, 1, 1200 }, { 1, 5, 9000 }, { 1, 6, 11400 }, { 1, 10, 21000 }, { 1, 11, 23520 },
				{ 1, 16, 36360 }, { 2, 4, 4400 }, { 2, 7, 10900 }, { 3, 7, 10200 }, { 4, 7, 8000 }, { 3, 15, 25550 } };
		for (int[] c : cases) {
			b.saveSlot = c[0];
			b.gameLevel = c[1];
			assertEquals(Arrays.toString(c), c[2], b.computeTargetScore());
		}
	}

	@Test
	public void isBoardClearedStaysBehindPackageCheck() {
		GameBoard b = fixed(start(), new int[5][5]);
		// An all-empty board still gives false while the package is unnamed.gameboard.
		assertEquals("unnamed.gameboard", b.activity.getPackageName());
		assertFalse(b.isBoardCleared());
	}

	@Test
	public void decodeInvertsFirstTwentyBytesAsEngineCalls() {
		start();
		// The first 20 bytes are inverted in place, 0x0f becoming 0xf0, while the 21st byte is
		// untouched; 19 zero bytes come back unchanged.
		byte[] data = new byte[21];
		Arrays.fill(data, (byte) 0x0f);
		byte[] out = Director.getResourceDecoder().decode(data);
		assertSame(data, out);
		for (int i = 0; i < 21; i++) {
			assertEquals(i < 20 ? (byte) 0xf0 : (byte) 0x0f, out[i]);
		}
		byte[] shortData = new byte[19];
		assertArrayEquals(new byte[19], Director.getResourceDecoder().decode(shortData));
	}
}
