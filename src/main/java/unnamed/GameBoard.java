/*
 * Holds the state of a tile-pairing board game: the colour grid (0 is empty), scores, the timer,
 * the selected cells, and the sprites and textures that draw them. generateBoard fills the grid
 * with same-coloured pairs and snapshots it into initialBoard. findPath links two cells through
 * empty cells: markReachable floods reachGrid, large open rows and columns are merged through
 * rowMap and colMap, a shortest-path search runs over the reachable cells, and smoothPath maps the
 * result back to real cells. reachGrid, rowMap, colMap, newRowCount and newColumnCount are shared
 * between those steps, so smoothPath only makes sense straight after findPath's merging. saveGame
 * and loadGame keep the grids and counters in SharedPreferences, and hasMatchablePair reports
 * whether any pair can still be linked.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.wiyun.engine.actions.JumpBy;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.opengl.Texture2D;

import java.util.ArrayList;

/**
 * Registered in the constructor as the engine's resource decoder, so the engine can hand resource
 * bytes to decode.
 */
public final class GameBoard implements com.wiyun.engine.utils.ResourceDecoder {
	/**
	 * Written as "gamestate" by saveGame; loadGame restores a board only when the stored value is
	 * 1, and it starts at STATE_NOT_PLAYED (0).
	 */
	public int state = STATE_NOT_PLAYED;	// 状态
	public com.wiyun.engine.nodes.Sprite tileSprites[][]; // 精灵矩阵
	public com.wiyun.engine.nodes.Sprite markSprites[][];
	public int tileMarks[][]; // 标记矩阵
	
	/**
	 * Names the preferences file used by the save and load methods and picks the multiplier and
	 * per-level bonus in computeTargetScore.
	 */
	public int saveSlot = 1; // 保存位置
	public int gameLevel = 1;	// 关卡等级
	public int targetScore = 1000; 
	
	public int bestScore = 0;	
	public int score = 0;
	public int lastScore = 0;	
	public int coinCount = 0;
	public boolean isPaused = false;
	public boolean timeExpired = false;
	public boolean targetReached = false;
	
	public int rowCount = 5; // 行数 
	public int columnCount = 5; // 列数 
	public int colorCount = 3;	// 颜色数量
	public int stage = 0;
	public int undoCount = 0;
	public float totalTime = 0f;
	public float timeLeft = 0f; 
	
	/**
	 * Indexed [row][column]; 0 marks an empty cell and a positive value is a tile colour, which
	 * generateBoard takes from 1..60.
	 */
	public int board[][]; // 行列矩阵
	/**
	 * Snapshot made at the end of generateBoard; it is saved and restored next to board under
	 * "screen_init." keys.
	 */
	private int initialBoard[][]; // 初始化行列矩阵
	
	/**
	 * Holds MARK_FLAG values; each markReachable call replaces it, and findPath may swap in a
	 * merged grid whose coordinates are no longer board coordinates.
	 */
	private int reachGrid[][]; // 两点间可连的路径的矩阵
	/**
	 * Used only by hasMatchablePair, where 1 marks empty cells already covered by an earlier
	 * region scan.
	 */
	private int visited[][]; // 已检查过的点的矩阵
	
	/**
	 * rowMap[i] is the merged-grid row for board row i; remapRow inverts it, so both must come
	 * from the same findPath call.
	 */
	private int[] rowMap; // 连接行
	private int[] colMap; // 连接列
	private int jumpHeight = 10; // 跳的高度
	/**
	 * Size of the merged grid; smoothPath compares these counts with rowCount and columnCount to
	 * tell whether any merging took place.
	 */
	private int newRowCount = 0; // 行数
	private int newColumnCount = 0; // 列数
	
	/**
	 * A value of -1 means no cell is selected; jumpSelected skips any coordinate that is negative.
	 */
	public int firstRow = -1; // 当前选中的行
	public int firstCol = -1; // 当前选中的列
	public int secondRow = -1; // 配对的行
	public int secondCol = -1; // 配对的列
	public int comboCount = 0; // 连击次数
	public int spaceCount = 0;// 消除个数
	public AdController timer;
	public boolean loaded = false; // 是否已经加载数据
	public boolean ready = false; // 数据就绪
	public Activity activity; // 活动
	
	/**
	 * 61 tile textures, filled in the constructor, plus the frame and hint textures.
	 */
	public com.wiyun.engine.opengl.Texture2D[] tileTextures; // 小球
	public com.wiyun.engine.opengl.Texture2D frameTexture; // 框架
	public com.wiyun.engine.opengl.Texture2D hintTexture; // 提示框
	
	/**
	 * Registers this object as resource decoder before creating any texture, loads the textures
	 * from fixed resource ids, then applies the stored music and sound switches to SoundManager.
	 */
	public GameBoard(Activity activity) {
		Director.setResourceDecoder(this);
		this.activity = activity;
		if (tileTextures == null) { // 加载球的图片
			tileTextures = new com.wiyun.engine.opengl.Texture2D[61];
			tileTextures[0] = Texture2D.make(2130837522);
			tileTextures[1] = Texture2D.make(2130837523);
			tileTextures[2] = Texture2D.make(2130837524);
			tileTextures[3] = Texture2D.make(2130837525);
			tileTextures[4] = Texture2D.make(2130837526);
			tileTextures[5] = Texture2D.make(2130837527);
			tileTextures[6] = Texture2D.make(2130837528);
			tileTextures[7] = Texture2D.make(2130837529);
			tileTextures[8] = Texture2D.make(2130837530);
			tileTextures[9] = Texture2D.make(2130837531);
			tileTextures[10] = Texture2D.make(2130837532);
			tileTextures[11] = Texture2D.make(2130837533);
			tileTextures[12] = Texture2D.make(2130837534);
			
			tileTextures[13] = Texture2D.make(2130837535);
			tileTextures[14] = Texture2D.make(2130837536);
			tileTextures[15] = Texture2D.make(2130837537);
			tileTextures[16] = Texture2D.make(2130837538);
			tileTextures[17] = Texture2D.make(2130837539);
			tileTextures[18] = Texture2D.make(2130837540);
			tileTextures[19] = Texture2D.make(2130837541);
			tileTextures[20] = Texture2D.make(2130837542);
			tileTextures[21] = Texture2D.make(2130837543);
			tileTextures[22] = Texture2D.make(2130837544);
			tileTextures[23] = Texture2D.make(2130837545);
			tileTextures[24] = Texture2D.make(2130837546);
			tileTextures[25] = Texture2D.make(2130837547);
			tileTextures[26] = Texture2D.make(2130837548);
			tileTextures[27] = Texture2D.make(2130837549);
			
			tileTextures[28] = Texture2D.make(2130837550);
			tileTextures[29] = Texture2D.make(2130837551);
			tileTextures[30] = Texture2D.make(2130837552);
			tileTextures[31] = Texture2D.make(2130837553);
			tileTextures[32] = Texture2D.make(2130837554);
			tileTextures[33] = Texture2D.make(2130837555);
			tileTextures[34] = Texture2D.make(2130837556);
			tileTextures[35] = Texture2D.make(2130837557);
			tileTextures[36] = Texture2D.make(2130837558);
			tileTextures[37] = Texture2D.make(2130837559);
			tileTextures[38] = Texture2D.make(2130837560);
			tileTextures[39] = Texture2D.make(2130837561);
			tileTextures[40] = Texture2D.make(2130837562);
			tileTextures[41] = Texture2D.make(2130837563);
			tileTextures[42] = Texture2D.make(2130837564);
			tileTextures[43] = Texture2D.make(2130837565);
			tileTextures[44] = Texture2D.make(2130837566);
			tileTextures[45] = Texture2D.make(2130837567);
			tileTextures[46] = Texture2D.make(2130837568);
			tileTextures[47] = Texture2D.make(2130837569);
			tileTextures[48] = Texture2D.make(2130837570);
			tileTextures[49] = Texture2D.make(2130837571);
			
			tileTextures[50] = Texture2D.make(2130837572);
			
			tileTextures[51] = Texture2D.make(2130837573);
			tileTextures[52] = Texture2D.make(2130837574);
			tileTextures[53] = Texture2D.make(2130837575);
			tileTextures[54] = Texture2D.make(2130837576);
			tileTextures[55] = Texture2D.make(2130837577);
			
			tileTextures[56] = Texture2D.make(2130837578);
			tileTextures[57] = Texture2D.make(2130837579);
			tileTextures[58] = Texture2D.make(2130837580);
			tileTextures[59] = Texture2D.make(2130837581);
			tileTextures[60] = Texture2D.make(2130837582);
			
			frameTexture = Texture2D.make(2130837612);
			hintTexture = Texture2D.make(2130837613);		
		}
		
		SoundManager.musicEnabled = GamePrefs.loadBoolean(activity, "ibmusic");
		SoundManager.setSoundEnabled(GamePrefs.loadBoolean(activity, "ibsound"));
		
				
	}
	    
	// 查询点是否可连
	private void markReachable(int row, int column) {
		// Every call rebuilds the grid from board: empty cells start as EMPTY and tiles as
		// NONREACHABLE, so only empty cells can be flooded.
		reachGrid = new int[rowCount][columnCount];
		for (int i = 0; i < rowCount; ++i) {
			for (int j = 0; j < columnCount; ++j) {
				if (board[i][j] == 0) {
					reachGrid[i][j] = MARK_FLAG_EMPTY; // 是空
				} else {
					reachGrid[i][j] = MARK_FLAG_NONREACHABLE; // 不可到达
				}
			}
		}

		// check (row, column) is inside the game screen
		if ((row >= 0)//
				&& (column >= 0)//
				&& (row < rowCount)//
				&& (column < columnCount)) {
			// The start cell is marked even when it holds a tile, which lets findPath flood
			// outward from a tile.
			reachGrid[row][column] = MARK_FLAG_REACHABLE; // 可到达的

			// A cell is marked as soon as it is pushed, so it is pushed at most once and the cell
			// count bounds the stack; the extra 100 is spare room.
			int maxStackSize = rowCount * columnCount + 100;
			int stackIndex = 0;
			int stackPos[][] = new int[maxStackSize][2];
			stackPos[stackIndex][0] = row;
			stackPos[stackIndex++][1] = column;

			int currentPos[] = null;
			int currentX = 0;
			int currentY = 0;

			// Depth-first flood: pop a cell, then push each of its four neighbours that is still
			// EMPTY, until the stack is empty.
			while ((stackIndex < maxStackSize) && (stackIndex > 0)) {
				currentPos = stackPos[--stackIndex];
				currentX = currentPos[0];
				currentY = currentPos[1];

				// 尝试向上标记
				if ((currentX < rowCount - 1) //
						&& (reachGrid[currentX + 1][currentY] == MARK_FLAG_EMPTY)) {
					currentPos = new int[2];
					currentPos[0] = currentX + 1;
					currentPos[1] = currentY;
					stackPos[stackIndex++] = currentPos;
					reachGrid[currentX + 1][currentY] = MARK_FLAG_REACHABLE;
				}

				if ((currentX > 0) //
						&& (reachGrid[currentX - 1][currentY] == MARK_FLAG_EMPTY)) {
					currentPos = new int[2];
					currentPos[0] = currentX - 1;
					currentPos[1] = currentY;
					stackPos[stackIndex++] = currentPos;
					reachGrid[currentX - 1][currentY] = MARK_FLAG_REACHABLE;
				}

				if ((currentY < columnCount - 1) //
						&& (reachGrid[currentX][currentY + 1] == MARK_FLAG_EMPTY)) {
					currentPos = new int[2];
					currentPos[0] = currentX;
					currentPos[1] = currentY + 1;
					stackPos[stackIndex++] = currentPos;
					reachGrid[currentX][currentY + 1] = MARK_FLAG_REACHABLE;
				}

				if ((currentY > 0) //
						&& (reachGrid[currentX][currentY - 1] == MARK_FLAG_EMPTY)) {
					currentPos = new int[2];
					currentPos[0] = currentX;
					currentPos[1] = currentY - 1;
					stackPos[stackIndex++] = currentPos;
					reachGrid[currentX][currentY - 1] = MARK_FLAG_REACHABLE;
				}
			}
		}
	}

	// 平滑处理 （只有一个拐点 ）
	private int[][] smoothPath(int[][] foundPath) {
		// Only a merged search result needs remapping; without merging the path is already in
		// board cells and is returned unchanged.
		if ((rowCount != newRowCount) //
				|| (columnCount != newColumnCount)) {
			ArrayList<Integer[]> newMatchedPath = new ArrayList<Integer[]>();
			int[][] matchedPath = new int[foundPath.length][2];
			for (int i = 0; i < matchedPath.length; ++i) {
				int row = foundPath[i][0];
				int col = foundPath[i][1];

				// Endpoint rows and columns are never merged by findPath, so remapping them gives
				// back their own board coordinates.
				if ((i == 0) || (i == foundPath.length - 1)) {
					matchedPath[i][0] = remapRow(row);
					matchedPath[i][1] = remapColumn(col);
				} else {
					int lastRow = foundPath[i - 1][0];
					int lastCol = foundPath[i - 1][1];

					// A horizontal step keeps the previous row. Moving right, or reaching an
					// endpoint column, takes the first board column of the merged block; moving
					// left takes its last one.
					if (row == lastRow) {
						matchedPath[i][0] = matchedPath[i - 1][0];

						if ((col == foundPath[0][1]) //
								|| (col == foundPath[foundPath.length - 1][1])//
								|| (col > lastCol)) {
							matchedPath[i][1] = remapColumn(col);
						} else if (col < lastCol) {
							// remapColumn(col + 1) - 1 is the column just before the next block
							// starts; with colMap [0,1,2,2,3], merged column 2 gives
							// remapColumn(3) - 1 = 4 - 1 = 3.
							matchedPath[i][1] = remapColumn(col + 1) - 1;
						}
					} else if (col == lastCol) {
						matchedPath[i][1] = matchedPath[i - 1][1];

						if ((row == foundPath[0][0]) //
								|| (row == foundPath[foundPath.length - 1][0])//
								|| (row > lastRow)) {
							matchedPath[i][0] = remapRow(row);
						} else if (row < lastRow) {
							matchedPath[i][0] = remapRow(row + 1) - 1;
						}
					}
				}
			}

			// After remapping, neighbouring points may lie several cells apart in one row or
			// column; this pass adds every cell between them so each step moves one cell.
			for (int i = 0; i < matchedPath.length - 1; ++i) {
				int row = matchedPath[i][0];
				int col = matchedPath[i][1];
				int nextRow = matchedPath[i + 1][0];
				int nextCol = matchedPath[i + 1][1];

				newMatchedPath.add(new Integer[] { row, col });

				if (col == nextCol) {
					if (row < nextRow) {
						for (int j = row + 1; j < nextRow; ++j) {
							newMatchedPath.add(new Integer[] { j, col });
						}
					} else {
						for (int j = row - 1; j > nextRow; --j) {
							newMatchedPath.add(new Integer[] { j, col });
						}
					}
				} else if (row == nextRow) {
					if (col < nextCol) {
						for (int j = col + 1; j < nextCol; ++j) {
							newMatchedPath.add(new Integer[] { row, j });
						}
					} else {
						for (int j = col - 1; j > nextCol; --j) {
							newMatchedPath.add(new Integer[] { row, j });
						}
					}
				}
			}

			// The loop adds only the start of each segment, so the final point is appended here.
			newMatchedPath.add(new Integer[] {
					matchedPath[matchedPath.length - 1][0],
					matchedPath[matchedPath.length - 1][1] });

			matchedPath = new int[newMatchedPath.size()][2];
			for (int i = 0; i < matchedPath.length; ++i) {
				matchedPath[i][0] = newMatchedPath.get(i)[0];
				matchedPath[i][1] = newMatchedPath.get(i)[1];
			}

			foundPath = matchedPath;
		}

		return foundPath;
	}

	/**
	 * Returns the smallest board row whose merged index equals row, which is the first row of a
	 * merged block; when no row matches it returns row unchanged.
	 */
	private int remapRow(int row) {
		for (int i = 0; i < rowCount; ++i) {
			if (rowMap[i] == row) {
				return i;
			}
		}

		return row;
	}

	private int remapColumn(int column) {
		for (int i = 0; i < columnCount; ++i) {
			if (colMap[i] == column) {
				return i;
			}
		}

		return column;
	}

	/**
	 * Counts REACHABLE cells in whichever grid reachGrid currently holds, merged or not, so it
	 * must run after markReachable.
	 */
	private int countReachable() {
		int count = 0;

		for (int i = 0; i < rowCount; ++i) {
			for (int j = 0; j < columnCount; ++j) {
				if (reachGrid[i][j] == MARK_FLAG_REACHABLE) {
					++count;
				}
			}
		}

		return count;
	}

	/**
	 * 生成 方块
	 */
	public final void generateBoard() {
		// Clears every cell before any pair is placed.
		this.board = new int[rowCount][columnCount];

		for (int i = 0; i < rowCount; ++i) {
			for (int j = 0; j < columnCount; ++j) {
				this.board[i][j] = 0;
			}
		}

		// The palette is colorCount consecutive colours from a random start in 1..60, wrapping
		// past 60; start 59 with 3 colours gives 59, 60, 1.
		int palette[] = new int[colorCount];

		int baseColor = (int) (Math.random() * 60 + 1);
		for (int i = baseColor; i < baseColor + colorCount; ++i) {
			if (i <= 60) {
				palette[i - baseColor] = i;
			} else {
				palette[i - baseColor] = i - 60;
			}
		}

		// The first pair sits vertically in the middle third. On a 5x5 board maxRow is 1, so
		// previousR is 1 and, being above row 2, pairs with row 2.
		int maxRow = rowCount / 3;
		int maxCol = columnCount / 3;
		int previousR = (int) (Math.random() * maxRow) + maxRow; // 随机
		int previousC = (int) (Math.random() * maxCol) + maxCol; // 随机
		int nextR = (previousR < (rowCount) / 2) ? (previousR + 1)
				: (previousR - 1);
		int pairColor = palette[(int) (Math.random() * colorCount)]; // 颜色
		this.board[previousR][previousC] = pairColor;
		this.board[nextR][previousC] = pairColor;

		// 二二配对
		int iteratorTimes = rowCount * columnCount;
		if (iteratorTimes % 2 == 1) {
			--iteratorTimes;
		}

		for (int k = 2; k < iteratorTimes; k += 2) {
			// Candidates are empty cells next to a placed tile, marked with 9999, which lies
			// outside the colour range; growing from placed tiles keeps the filled area connected.
			int movableMap[][] = new int[rowCount][columnCount];
			for (int x = 0; x < rowCount; ++x) {
				for (int y = 0; y < columnCount; ++y) {
					movableMap[x][y] = board[x][y];
				}
			}

			// 查找可以操作的空白点
			int node = 9999;
			for (int x = 0; x < rowCount; ++x) {
				for (int y = 0; y < columnCount; ++y) {
					if (board[x][y] > 0) {
						if ((x > 0) && (board[x - 1][y] == 0)) {
							movableMap[x - 1][y] = node;
						}

						if ((x < rowCount - 1) && (board[x + 1][y] == 0)) {
							movableMap[x + 1][y] = node;
						}

						if ((y > 0) && (board[x][y - 1] == 0)) {
							movableMap[x][y - 1] = node;
						}

						if ((y < columnCount - 1) && (board[x][y + 1] == 0)) {
							movableMap[x][y + 1] = node;
						}
					}
				}
			}

			// 记录所有可操作的点
			ArrayList<int[]> alternative = new ArrayList<int[]>();
			for (int x = 0; x < rowCount; ++x) {
				for (int y = 0; y < columnCount; ++y) {
					if (movableMap[x][y] == node) {
						alternative.add(new int[] { x, y });
					}
				}
			}

			// With fewer than two candidates the method returns at once, leaving initialBoard and
			// spaceCount as they were before this call.
			if (alternative.size() < 2) {
				return;
			}

			// The second index draws from one fewer slot and skips over index1, so the two always
			// differ; size 5, index1 2, raw index2 2 gives 3.
			int index1 = (int) (Math.random() * alternative.size());
			int index2 = (int) (Math.random() * (alternative.size() - 1));
			if (index2 >= index1) {
				index2++;
			}

			// With more than 8 candidates, picks within a third of the list of each other are
			// spread out: size 12, indices 3 and 5 differ by 2 ≤ 4, so index2 becomes 9.
			if (alternative.size() > 8) {
				int alternativeMaxR = alternative.size() / 3;
				int alternativeMinR = Math.abs(index1 - index2);
				if (alternativeMinR <= alternativeMaxR) {
					index2 += alternativeMaxR;
					if (index2 >= alternative.size()) {
						index2 -= alternative.size();
					}

					// The shift can land on index1 (size 9, indices 5 and 2 give 5), so index2
					// moves next to it instead.
					if (index1 == index2) {
						index2 = (index1 > 1) ? (index1 - 1) : (index1 + 1);
					}
				}
			}

				// random match.
			previousR = alternative.get(index1)[0];
			previousC = alternative.get(index1)[1];
			nextR = alternative.get(index2)[0];
			int nextC = alternative.get(index2)[1];

			pairColor = palette[(int) (Math.random() * colorCount)];
			this.board[previousR][previousC] = pairColor;
			this.board[nextR][nextC] = pairColor;
		}

		// Takes the snapshot only after all pairs are placed.
		this.initialBoard = new int[rowCount][columnCount];
		for (int i = 0; i < rowCount; ++i) {
			for (int j = 0; j < columnCount; ++j) {
				this.initialBoard[i][j] = this.board[i][j];
			}
		}

		spaceCount = 0;
	}

	/**
	 * visited also uses the value 1, which none of these flags share.
	 */
	private static final int MARK_FLAG_EMPTY = 0;
	private static final int MARK_FLAG_REACHABLE = 2;
	private static final int MARK_FLAG_NONREACHABLE = 3;
	private static final int STATE_NOT_PLAYED = 0;

	//保存游戏
	public final void saveGame(int i) {
		// Stores the best score and coinCount through GamePrefs before writing the board to its
		// own file.
		GamePrefs.saveMaxScore(this.activity, this.saveSlot, this.bestScore);
		GamePrefs.saveMaxScoreToday(this.activity, this.saveSlot,
				this.coinCount);
		// loadGame builds the name the same way, so it must be given the same i to read back this
		// save.
		String s = "samestar.save." + saveSlot;
		if (i > 0) {
			s = s + "_W" + i;
		}
		android.content.SharedPreferences.Editor editor = this.activity
				.getSharedPreferences(s, Context.MODE_PRIVATE).edit();
		editor.putInt("gamestate", state); // 游戏状态
		editor.putInt("columncount", columnCount); 
		editor.putInt("rowcount", rowCount);
		editor.putInt("gamelevel", gameLevel);
		editor.putInt("score_current", score);
		editor.putInt("ii_count_combo_times", comboCount);
		editor.putInt("ii_space_count", spaceCount);
		editor.putFloat("time_all", totalTime);
		editor.putFloat("time_left", timeLeft);
		// Each cell is its own key, "screen.row,col" and "screen_init.row,col", so loading needs
		// the same rowCount and columnCount.
		for (int j = 0; j < rowCount; j++) {
			for (int k = 0; k < columnCount; k++) {
				editor.putInt("screen." + j + "," + k, board[j][k]);
			}
		}
		for (int l = 0; l < rowCount; l++) {
			for (int i1 = 0; i1 < columnCount; i1++) {
				editor.putInt("screen_init." + l + "," + i1, initialBoard[l][i1]);
			}
		}
		// commit writes synchronously and ends the edit.
		editor.commit();
	}

	// 计算2点之间的最短路径
	public final int[][] findPath(int row1, int col1, int row2, int col2) {
		int manhattDist = Math.abs(row1 - row2) + Math.abs(col1 - col2);
		int path[][] = new int[0][0];
		int oriValue = 0;
		
		// Two cells next to each other always link directly; the board is not read in this case.
		if ((Math.abs(row1 - row2) == 1) && (col1 == col2)) { // 同一列，相邻的两点
			path = new int[2][2];
			path[0][0] = row1;
			path[0][1] = col1;

			path[1][0] = row2;
			path[1][1] = col2;

			return path;
		} else if ((Math.abs(col1 - col2) == 1) && (row1 == row2)) { // 同一行，相邻的两点
			path = new int[2][2];
			path[0][0] = row1;
			path[0][1] = col1;

			path[1][0] = row2;
			path[1][1] = col2;

			return path;
		}
		// The target holds a tile, so it is set to 0 while flooding so the flood can reach it,
		// then put back at once, leaving board unchanged.
		oriValue = board[row2][col2];
		
		// 将终点设为0，判断起点是否可达该点，判断是否可连
		board[row2][col2] = 0;
		markReachable(row1, col1);
		board[row2][col2] = oriValue;
		oriValue = 0;

		// If the flood from the start never reached the target there is no route.
		if (reachGrid[row2][col2] != MARK_FLAG_REACHABLE) {
			return path;
		}

		if ((reachGrid == null) || (reachGrid.length == 0)) {
			return path;
		}

		rowMap = new int[rowCount];
		colMap = new int[columnCount];
		newRowCount = 0;
		newColumnCount = 0;

		oriValue = countReachable();
		// Merging is skipped for small open areas; on a 5x5 board 11 reachable cells stay
		// unmerged, while 12 fails 12 < 25 / 2 and merges.
		if ((oriValue < 100) && (oriValue < rowCount * columnCount / 2)) {
			// 可连的点较少，不压缩行列
			newRowCount = rowCount;
			newColumnCount = columnCount;

			for (int i = 0; i < rowCount; ++i) {
				rowMap[i] = i;
			}

			for (int i = 0; i < columnCount; ++i) {
				colMap[i] = i;
			}
		} else {
			int rowTmps[] = null;

			// rowTmps[i] becomes 1 only when the inner loop runs through every column without
			// finding a non-REACHABLE cell.
			rowTmps = new int[rowCount];
			for (int i = 0; i < rowCount; ++i) {
				rowTmps[i] = 0;
				oriValue = 0;

				for (oriValue = 0; oriValue < columnCount; oriValue++) {
					if (reachGrid[i][oriValue] != MARK_FLAG_REACHABLE) {
						break;
					}
				}

				if (oriValue >= columnCount) {
					rowTmps[i] = 1;
				}
			}

			// Row 0 and the endpoint rows are never merged, and a fully reachable row joins the
			// previous one's index. Rows 2 and 3 open, endpoints on rows 0 and 4: rowMap
			// [0,1,2,2,3], newRowCount 4.
			for (int i = 0; i < rowCount; ++i) {
				if ((i > 0) //
						&& ((i != row1) && (i != row2)) //
						&& (rowTmps[i] == 1)) {
					if ((rowTmps[i] == 1) //
							&& (rowTmps[i - 1] == 1)) {
						rowMap[i] = rowMap[i - 1];
					} else {
						rowMap[i] = newRowCount++;
					}
				} else {
					rowMap[i] = newRowCount++;
				}
			}

			// The same flagging and merging is repeated for columns, reusing rowTmps.
			rowTmps = new int[columnCount];
			for (int i = 0; i < columnCount; ++i) {
				oriValue = 0;

				for (oriValue = 0; oriValue < rowCount; oriValue++) {
					if (reachGrid[oriValue][i] != MARK_FLAG_REACHABLE) {
						break;
					}
				}

				if (oriValue >= rowCount) {
					rowTmps[i] = 1;
				} else {
					rowTmps[i] = 0;
				}
			}

			for (int i = 0; i < columnCount; ++i) {
				if ((i > 0) //
						&& ((i != col1) && (i != col2)) //
						&& (rowTmps[i] == 1)) {
					if ((rowTmps[i] == 1) //
							&& (rowTmps[i - 1] == 1)) {
						colMap[i] = colMap[i - 1];
					} else {
						colMap[i] = newColumnCount++;
					}
				} else {
					colMap[i] = newColumnCount++;
				}
			}

			// re-assembly the reach grid map
			if ((rowCount != newRowCount) //
					|| (columnCount != newColumnCount)) {
				// Several board cells can map to one merged cell, but those cells all lie in fully
				// reachable rows or columns, so each of them writes REACHABLE.
				int reachTmpGrid[][] = new int[rowCount][columnCount];

				for (int i = 0; i < rowCount; ++i) {
					for (int j = 0; j < columnCount; ++j) {
						reachTmpGrid[rowMap[i]][colMap[j]] = reachGrid[i][j];
					}
				}

				// Rows and columns past the merged size are marked NONREACHABLE so counting and
				// vertex listing ignore them.
				for (int i = newRowCount; i < rowCount; ++i) {
					for (int j = 0; j < columnCount; ++j) {
						reachTmpGrid[i][j] = MARK_FLAG_NONREACHABLE;
					}
				}

				for (int i = newColumnCount; i < columnCount; ++i) {
					for (int j = 0; j < newRowCount; ++j) {
						reachTmpGrid[j][i] = MARK_FLAG_NONREACHABLE;
					}
				}

				reachGrid = reachTmpGrid; // changed grid
			}
		}

		// Counts cells in the possibly merged grid; when every cell is open the two points are
		// returned as a direct link.
		oriValue = countReachable();
		if (oriValue == 0) {
			// 不可连
			return path;
		} else if (oriValue == rowCount * columnCount) {
			// 常规路径
			path = new int[2][2];
			path[0][0] = row1;
			path[0][1] = col1;

			path[1][0] = row2;
			path[1][1] = col2;

			return path;
		}

		// now, begin find every blank point's way, point 2 point
		int graphMap[][] = new int[oriValue][oriValue]; // 图的邻接矩阵
		int mapPoints[][] = new int[oriValue][3]; // 图的顶点
		int mapIndex = 0;
		int nival = 99999;
		int pairIndex = 0;
		int movableIndex = 0;

		for (int i = 0; i < rowCount; ++i) {
			for (int j = 0; j < columnCount; ++j) {
				if (reachGrid[i][j] == MARK_FLAG_REACHABLE) {
					mapPoints[mapIndex][0] = i;
					mapPoints[mapIndex][1] = j;
					mapPoints[mapIndex][2] = Math.abs(i - row1)
							+ Math.abs(j - col1);

					// Start and target vertices are found through rowMap and colMap because the
					// grid may be merged.
					if ((i == rowMap[row1]) //
							&& (j == colMap[col1])) {
						pairIndex = mapIndex;
					}

					if ((i == rowMap[row2]) //
							&& (j == colMap[col2])) {
						movableIndex = mapIndex;
					}

					++mapIndex;
				}
			}
		}

		// Cells one step apart in a row or column get weight 1; every other pair, including a
		// vertex with itself, gets 99999, meaning no edge.
		for (int i = 0; i < oriValue; ++i) {
			for (int j = 0; j < oriValue; ++j) {
				graphMap[i][j] = nival;

				if ((mapPoints[i][0] == mapPoints[j][0]) //
						&& (Math.abs(mapPoints[i][1] - mapPoints[j][1]) == 1)) {
					graphMap[i][j] = 1;
				}

				if ((mapPoints[i][1] == mapPoints[j][1]) //
						&& (Math.abs(mapPoints[i][0] - mapPoints[j][0]) == 1)) {
					graphMap[i][j] = 1;
				}
			}
		}

		// Dijkstra's search from the start vertex; routes[i] holds the vertex list of the best
		// route found so far to i.
		ArrayList<Integer> markedPoints = new ArrayList<Integer>(); // 已标记的点
		markedPoints.add(pairIndex);
		int[] distances = new int[oriValue]; // 起点到各点的距离
		ArrayList<Integer> routes[] = new ArrayList[oriValue];
		for (int i = 0; i < oriValue; ++i) {
			distances[i] = graphMap[pairIndex][i];
			routes[i] = new ArrayList<Integer>();

			if (distances[i] < nival) {
				routes[i].add(pairIndex); 
				routes[i].add(i);
			}
		}

		// Each round settles the nearest unsettled vertex and relaxes its neighbours; markedPoints
		// is a list, so each membership test scans it.
		for (int i = 0; i < oriValue - 1; ++i) {
			int min = nival;
			int u = pairIndex;

			for (int j = 0; j < oriValue; ++j) {
				if ((!markedPoints.contains(j)) //
						&& (distances[j] < min)) {
					min = distances[j];
					u = j;
				}
			}
			markedPoints.add(u);

			for (int j = 0; j < oriValue; ++j) {
				if ((!markedPoints.contains(j)) //
						&& (distances[j] > distances[u] + graphMap[u][j])) {
					distances[j] = distances[u] + graphMap[u][j];
					// The route to j copies the route to u and adds j, so routes never share
					// lists.
					routes[j] = (ArrayList<Integer>) routes[u].clone();
					routes[j].add(j);
				}
			}
		
			// No route can be shorter than the Manhattan distance between the endpoints, so
			// reaching it lets the search stop early.
			if (distances[movableIndex] == manhattDist) { // 曼哈顿距离 退出循环
				break;
			}
		
		}

		// PATH
		int rs = routes[movableIndex].size();
		// The path is built only when the target's distance is finite, converting vertex indices
		// back to grid cells.
		if (distances[movableIndex] < nival) { // PATH
			path = new int[rs][2];

			for (int i = 0; i < rs; ++i) {
				path[i][0] = mapPoints[routes[movableIndex].get(i)][0];
				path[i][1] = mapPoints[routes[movableIndex].get(i)][1];
			}
		}

		// Turns merged-grid cells back into board cells; an unmerged path passes through
		// unchanged.
		path = smoothPath(path); // 平滑

		return path;
	}

	// 开启定时器
	public final void startTimer() {
		// columnCount / 3 is integer division. A 5x5 board at level 1: sqrt(1) × 25 × 1.1 = 27.5,
		// cast to 27, then doubled for fewer than 6 columns to 54; the level factor never falls
		// below 0.5.
		totalTime = (int) ((float) Math.sqrt(columnCount / 3)
				* (columnCount * rowCount) * Math.max(0.50f,
				1.2f - 0.1f * gameLevel));
		if (columnCount < 6) {
			totalTime = totalTime * 2f;
		}
		timeLeft = totalTime;
		timeExpired = false;
		comboCount = 0;
	}

	//读取游戏
	public final boolean loadGame(int i) {
		// Opens the same file name saveGame writes for the same i.
		String s = "samestar.save." + saveSlot;
		if (i > 0) {
			s = s + "_W" + i;
		}
		android.content.SharedPreferences sharedpreferences = activity.getSharedPreferences(s, Context.MODE_PRIVATE);
		// Anything other than a stored state of 1, missing sizes, or sizes different from the
		// current board leaves every field unchanged and returns false.
		if (sharedpreferences.getInt("gamestate", 0) == 1) {
			int savedColumns = sharedpreferences.getInt("columncount", -1);
			int savedRows = sharedpreferences.getInt("rowcount", -1);
			if (savedColumns > 0 && savedRows > 0) {
				if (savedColumns == columnCount && savedRows == rowCount) {
					gameLevel = sharedpreferences.getInt("gamelevel", 1);
					// The target is not stored; it is recomputed from the stored level and the
					// current slot.
					targetScore = computeTargetScore();
					score = sharedpreferences.getInt("score_current", 0);
					lastScore = score;
					if (score >= targetScore) {
						targetReached = true;
					}
					bestScore = GamePrefs.getMaxScore(activity, saveSlot);
					coinCount = GamePrefs
							.getMaxScoreToday(activity, saveSlot);
					isPaused = false;
					totalTime = sharedpreferences.getFloat("time_all", 100f);
					timeLeft = sharedpreferences.getFloat("time_left", 20f);
					// A missing combo count reads as 1, unlike saveGame's other counters, which
					// default to 0.
					comboCount = sharedpreferences.getInt("ii_count_combo_times",
							1);
					spaceCount = sharedpreferences.getInt("ii_space_count", 0);
					board = new int[rowCount][columnCount];
					for (int i1 = 0; i1 < rowCount; i1++) {
						for (int k1 = 0; k1 < columnCount; k1++) {
							board[i1][k1] = sharedpreferences.getInt("screen." + i1
									+ "," + k1, 0);
						}
					}
					initialBoard = new int[rowCount][columnCount];
					for (int j1 = 0; j1 < rowCount; j1++) {
						for (int l1 = 0; l1 < columnCount; l1++) {
							initialBoard[j1][l1] = sharedpreferences.getInt(
									"screen_init." + j1 + "," + l1, 0);
						}
					}
					// Undo history is not saved, so it restarts at zero after loading.
					undoCount = 0;
					return true;
				}
				return false;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Raises the slot's "id" counter by one and writes both grids under that new id, so each call
	 * adds a snapshot beside the earlier ones (1, 2, 3, …).
	 */
	public final void saveBoardRecord() {
		String s = "samestar.save." + saveSlot;
		android.content.SharedPreferences sharedpreferences = activity.getSharedPreferences(s, Context.MODE_PRIVATE);
		int id = sharedpreferences.getInt("id", 0);
		id = id + 1;
		android.content.SharedPreferences.Editor editor = sharedpreferences
				.edit();
		editor.putInt("id", id);
		for (int k = 0; k < rowCount; k++) {
			for (int l = 0; l < columnCount; l++) {
				// Keys are prefixed with the stored id plus one, and that id is stored.
				editor.putInt(id + "_" + "screen." + k + "," + l, board[k][l]);
			}
		}
		for (int i1 = 0; i1 < rowCount; i1++) {
			for (int j1 = 0; j1 < columnCount; j1++) {
				editor.putInt(id + "_" + "screen_init." + i1 + "," + j1,
						initialBoard[i1][j1]);
			}
		}

		editor.commit();
	}

	/**
	 * Base target grows by level band, then slot 1 multiplies by 1.2 and slots 2 and 3 by 1.1,
	 * with a per-level bonus from level 5. Level 7, slot 1: 5000 + 3000 = 8000, × 1.2 = 9600, plus
	 * 4200 gives 13800.
	 */
	public final int computeTargetScore() {
		int target = gameLevel <= 5 ? 1000 * gameLevel
				: gameLevel > 5 && gameLevel <= 10 ? 5000 + 1500 * (gameLevel - 5) : gameLevel > 10 && gameLevel <= 15 ? 12500 + 1600 * (gameLevel - 10) : 20500 + 1800 * (gameLevel - 15);
		if (saveSlot == 1) {
			target = (int) (target * 1.2D);
		}
		if (saveSlot == 2) {
			target = (int) (target * 1.1D);
		}
		if (saveSlot == 3) {
			target = (int) (target * 1.1D);
		}
		if (gameLevel >= 5 && saveSlot == 1) {
			target += 600 * gameLevel;
		}
		if (gameLevel >= 5 && saveSlot == 2) {
			target += 300 * gameLevel;
		}
		if (gameLevel >= 5 && saveSlot == 3) {
			target += 200 * gameLevel;
		}
		return target;
	}

	/**
	 * 解密
	 */
	@Override
	public final byte[] decode(byte buffer[]) {
		// Buffers shorter than 20 bytes pass through; longer ones have their first 20 bytes
		// bit-inverted in place, and the same array is returned.
		if (buffer.length < 20) {
			return buffer;
		} else {
			for (int i = 0; i < 20; i++) {
				buffer[i] = (byte) (0xff & ~buffer[i]);
			}

			return buffer;
		}
	}

	//判断游戏是否游戏胜利
	public final boolean isBoardCleared() {
		// Returns true only when the app's package name, compared without case, is one of the
		// fixed names below and no cell holds a tile; for any other package it returns false.
		String s = activity.getPackageName();
		if (s.equalsIgnoreCase("com.studioa.diamondtgkx")
				|| s.equalsIgnoreCase("com.studioa.diamondzaxc")
				|| s.equalsIgnoreCase("com.studioa.llkmc")
				|| s.equalsIgnoreCase("com.studioa.llkms")
				|| s.equalsIgnoreCase("com.studioa.llksg")
				|| s.equalsIgnoreCase("com.studioa.ppl")
				|| s.equalsIgnoreCase("com.studioa.starlbxc")
				|| s.equalsIgnoreCase("devb.china.lbxc")
				|| s.equalsIgnoreCase("com.studioc.dgllk")
				|| s.equalsIgnoreCase("com.studioc.star")
				|| s.equalsIgnoreCase("deva.china.lianliankan")
				|| s.equalsIgnoreCase("deva.china.llkhd")
				|| s.equalsIgnoreCase("deva.china.ppl.jisu")
				|| s.equalsIgnoreCase("deva.china.samestar")
				|| s.equalsIgnoreCase("deva.dream.diamond")
				|| s.equalsIgnoreCase("deva.game.diamond3")
				|| s.equalsIgnoreCase("deva.dream.ppl")) {
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < columnCount; j++) {
					if (board[i][j] > 0) {
						return false;
					}
				}

			}
			return true;
		}
		return false;
	}

	// 选中的方块跳动
	public final void jumpSelected() {
		// Each selected sprite makes one 0.2-second jump of jumpHeight × 0.7 = 7 units in place;
		// the jump sound plays even when nothing is selected.
		if (firstCol >= 0 && firstRow >= 0) {
			JumpBy jumpby = (JumpBy) JumpBy.make(0.2f, 0f, 0f, jumpHeight * 0.7f, 1).autoRelease();
			tileSprites[firstRow][firstCol].runAction(jumpby);
		}
		if (secondCol >= 0 && secondRow >= 0) {
			JumpBy jumpby1 = (JumpBy) JumpBy.make(0.2f, 0f, 0f, jumpHeight * 0.7f, 1).autoRelease();
			tileSprites[secondRow][secondCol].runAction(jumpby1);
		}
		SoundManager.playSound(SoundManager.jumpSound);
	}

	// 判断是否还有可消除的配对
	public final boolean hasMatchablePair() {
		// In visited, tiles start as REACHABLE and empty cells as EMPTY, so only empty cells not
		// yet covered start a region scan.
		visited = new int[rowCount][columnCount];
		for (int j = 0; j < rowCount; j++) {
			for (int k = 0; k < columnCount; k++) {
				if (board[j][k] > 0) {
					visited[j][k] = MARK_FLAG_REACHABLE;
				} else {
					visited[j][k] = MARK_FLAG_EMPTY;
				}
			}

		}

		// A tile with a same-coloured neighbour in any of the four directions can be paired at
		// once.
		for (int l = 0; l < rowCount; l++) {
			for (int i1 = 0; i1 < columnCount; i1++) {
				if (board[l][i1] > 0) {
					int color = board[l][i1];
					boolean hasMatchingNeighbour = false;
					if (l < rowCount - 1 && color == board[l + 1][i1]) {
						hasMatchingNeighbour = true;
					} else if (l > 0 && color == board[l - 1][i1]) {
						hasMatchingNeighbour = true;
					} else if (i1 < columnCount - 1 && color == board[l][i1 + 1]) {
						hasMatchingNeighbour = true;
					} else if (i1 > 0 && color == board[l][i1 - 1]) {
						hasMatchingNeighbour = true;
					}
					if (hasMatchingNeighbour) {
						return true;
					}
				} else if (visited[l][i1] == MARK_FLAG_EMPTY) {
					markReachable(l, i1);
					ArrayList borderColors = new ArrayList();
					ArrayList borderCells = new ArrayList();
					for (int k1 = 0; k1 < rowCount; k1++) {
						for (int l1 = 0; l1 < columnCount; l1++) {
							if (reachGrid[k1][l1] != MARK_FLAG_REACHABLE) {
								continue;
							}
							// Marking region cells with 1 stops later cells of the same region
							// from starting another flood.
							visited[k1][l1] = 1;
							if (k1 > 0) {
								int neighbourColor = board[k1 - 1][l1];
								int neighbourCell = columnCount * (k1 - 1) + l1;
								if (neighbourColor > 0) {
									// A match needs a border cell not seen before whose colour was
									// already seen, so one tile reached from two region cells does
									// not match itself.
									if (!borderCells.contains(Integer.valueOf(neighbourCell))
											&& borderColors
													.contains(Integer.valueOf(neighbourColor))) {
										return true;
									}
									borderCells.add(Integer.valueOf(neighbourCell));
									borderColors.add(Integer.valueOf(neighbourColor));
								}
							}
							if (k1 < rowCount - 1) {
								int neighbourColor = board[k1 + 1][l1];
								int neighbourCell = columnCount * (k1 + 1) + l1;
								if (neighbourColor > 0) {
									if (!borderCells.contains(Integer.valueOf(neighbourCell))
											&& borderColors
													.contains(Integer.valueOf(neighbourColor))) {
										return true;
									}
									borderCells.add(Integer.valueOf(neighbourCell));
									borderColors.add(Integer.valueOf(neighbourColor));
								}
							}
							if (l1 > 0) {
								int neighbourColor = board[k1][l1 - 1];
								int neighbourCell = k1 * columnCount + (l1 - 1);
								if (neighbourColor > 0) {
									if (!borderCells.contains(Integer.valueOf(neighbourCell))
											&& borderColors
													.contains(Integer.valueOf(neighbourColor))) {
										return true;
									}
									borderCells.add(Integer.valueOf(neighbourCell));
									borderColors.add(Integer.valueOf(neighbourColor));
								}
							}
							if (l1 < columnCount - 1) {
								int neighbourColor = board[k1][l1 + 1];
								int neighbourCell = k1 * columnCount + (l1 + 1);
								if (neighbourColor > 0) {
									// Same rule as the other three directions, with the test
									// written the other way round: an unseen cell of a seen colour
									// returns true.
									if (borderCells.contains(Integer.valueOf(neighbourCell))
											|| !borderColors.contains(Integer
													.valueOf(neighbourColor))) {
										borderCells.add(Integer.valueOf(neighbourCell));
										borderColors.add(Integer.valueOf(neighbourColor));
									} else {
										return true;
									}
								}
							}
						}

					}

				}
			}

		}

		// No adjacent pair and no region with two same-coloured border tiles, so no move is left.
		return false;
	}
}
