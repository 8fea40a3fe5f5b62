import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

	public static int frameRate = 60;
	public static Main instance;

	public static Graphics graphics;
	public static int screenWidth;
	private static final int[] slotValues = new int[16];
	public static int frameCounter2;
	private static final byte[] pointerFlags = new byte[16];
	private static final int[] keyMap = new int[89];
	private static String message;
	private static long elapsedMillis;
	public static final byte[] imageData = new byte[22120];
	private static byte[][] imageChunks = new byte[73][];
	private static byte[] dataBuffer;
	private static long lastActionTime;
	public static int[][] tileTable;
	public static int[] animationIndex;
	private static byte[] nameBytes;
	private static byte[] blankBytes = toBytes("");
	private static byte[] chunkHeader = toBytes("");
	private static int state;
	private static int idleTicks;
	private static int loadStep;
	private static boolean paused3;
	public static int mapWidth;
	public static int mapHeight;
	public static WorldObject[] actors;
	public static byte actorCursor;
	public static int startIndex;
	public static int timer;
	public static int animationFrame;
	public static byte cursorIndex;
	public static byte currentLevel;
	public static int maxScroll;
	public static int rank;
	public static String scoreText;
	public static int gold;
	public static boolean needsRedraw;
	public static int offsetY;
	public static int flags;
	public static int[] slotUsed;
	public static boolean soundEnabled;
	public static byte[] goalRules;
	public static byte[] colorRules;
	public static byte alignment;
	public static byte cursorCol;
	public static byte cursorDepth;
	public static byte[] itemTypes;
	public static String levelTitle;
	public static boolean locked;
	public static boolean keyHeld;
	public static int cameraY2;
	public static int cursorRow;
	private static int dataOffset;
	public static byte savedDirection;
	public static byte layer;
	public static byte savedDifficulty;
	public static int aState;
	public static byte gameSpeed;
	public static int bState;
	public static boolean savedAudioFlag;
	public static byte[] saveData;
	public static byte[] savedTiles;
	public static int boardHeight;
	public static boolean isNightMode;
	public static boolean isDragging;
	public static boolean musicOn;
	public static boolean vibrateOn;
	public static boolean isFinished;
	public static int cursorY;
	public static int cameraPanX;
	public static int cameraPanY;
	private static int animTimer;
	public static String hintText2;
	public static long elapsedTime;
	public static byte aiMode;
	public static int buildType;
	public static Unit player;
	public static int prevHead;
	public static int lastMoveTick;
	public static int overrideGridX;
	public static int overrideGridY;
	public static final int[] constantTable;
	public static String[] menuItems;
	public static int lastMenu;
	public static int deadlineTick;
	public static boolean gameOver;
	public static int growCount;
	public static byte[] checkpointTiles;
	public static int checkpointSize;
	public static byte[] itemCounts;
	public static boolean alive;
	public static Stopwatch clock;
	public static boolean autoPlay;
	public static boolean firstRun;
	public static int animStep2;
	public static int animPhase;
	public static int lastMoveTick2;
	public static int lastAttackTick;
	public static boolean levelDone;
	public static boolean bonusAvailable;
	public static boolean isInitialized;
	public static boolean inGame;
	public static String labelA;
	public static int gapX;
	public static int gapY;
	public static WorldObject actorCursor2;
	public static int attempts;
	public static int autoSaveInterval;
	public static int barTop;
	public static int barRight;
	public static int barHeight;

	public static final void advanceSnake(Unit snake) {
		boolean moved;
		while (!(moved = snake.moveDir(snake.directionMask, false, true)) && snake.stepSize > 4096) {
		}

		if (!((WorldObject) snake).active) {
			return;
		}

		int tileX = snake.tileX;
		int tileY = snake.tileY;
		if (moved) {
			if (aiMode != 3 && snake.pathLength == snake.pathLimit) {
				int playerX = player.tileX;
				int playerY = player.tileY;
				if (tileX == playerX && (snake.directionMask == 2 || snake.directionMask == 8)
						|| tileY == playerY && (snake.directionMask == 1 || snake.directionMask == 4)) {
					int towardPlayer = diagonalFlags(playerX - tileX, playerY - tileY);
					if (!snake.canMoveBy(tileX, tileY, towardPlayer)) {
						snake.setDirection(towardPlayer);
						placeSegment(snake, tileX, tileY, snake.directionMask);
					}
				}
			}
		} else {
			int leftDir = rotateLeft(snake.directionMask);
			int rightDir = rotateRight(snake.directionMask);
			boolean leftCheck = snake.canMoveBy(tileX, tileY, leftDir);
			boolean rightCheck = snake.canMoveBy(tileX, tileY, rightDir);
			int newDir;
			if (!leftCheck && !rightCheck) {
				if (snake.pathLength == snake.pathLimit) {
					newDir = randomMod(100) < 50 ? leftDir : rightDir;
				} else {
					newDir = leftDir;
				}
			} else if (!leftCheck) {
				newDir = leftDir;
			} else {
				if (rightCheck) {
					removeActor(snake);
					return;
				}

				newDir = rightDir;
			}

			snake.setDirection(newDir);
			placeSegment(snake, tileX, tileY, snake.directionMask);
		}

		long position = snake.position;
		long center = cellCenter(tileX, tileY);
		int headX;
		int headY;
		// Keep the coordinate along the direction of travel, snap the other one to the cell center
		if (snake.directionMask != 1 && snake.directionMask != 4) {
			headX = (int) (position >> 32);
			headY = (int) center;
		} else {
			headX = (int) (center >> 32);
			headY = (int) position;
		}

		setHeadPosition(snake, headX, headY, false);
		if (BoardLogic.pendingX != 0 && snake.subtype == 1 && snake.pathLength < snake.pathLimit) {
			cameraPanX = headX;
			cameraPanY = headY;
			BoardLogic.pendingX = 2;
		} else if (BoardLogic.pendingX == 2) {
			cameraPanX = (int) (player.position >> 32);
			cameraPanY = (int) player.position;
			BoardLogic.pendingX = 3;
			player.setState((byte) 1);
		}

		setFacing(snake, headX, headY);
	}

	public static final void moveHeadTo(Unit snake) {
		setFacing(snake, (int) (snake.position >> 32), (int) snake.position);
	}

	public static final void setFacing(Unit snake, int x, int y) {
		int offset = (x * xDelta(snake.directionMask) + y * yDelta(snake.directionMask)) % 65536;
		if (offset < 0) {
			offset += 65536;
		}

		int frame = rotateLeft2(2, 3 * (65536 - offset) / 65536);
		if (offset == 0 && (snake.directionMask == 1 || snake.directionMask == 8)) {
			frame = 0;
		}

		snake.remaining = frame;
	}

	private static void placeSegment(Unit snake, int tileX, int tileY, int direction) {
		setHeadPosition(snake, tileX * 65536 + 32768 + xDelta(direction) * 28672,
				tileY * 65536 + 32768 + yDelta(direction) * 28672, false);
	}

	public static final int segmentDirection(Unit snake, int index) {
		int next = (index + 1) % snake.pathLength;
		return diagonalFlags(segmentX(snake, next) - segmentX(snake, index), segmentY(snake, next) - segmentY(snake, index));
	}

	public static final void drawSnake(Unit snake) {
		int tileX = snake.tileX;
		int tileY = snake.tileY;
		int screenX = tileX * 65536 + 32768 >> 12;
		int screenY = (tileY * 65536 + 32768 >> 12) - 16 * (snake.variant >> 12);
		int sprite = snake.remaining * 4 + bitToIndex(snake.directionMask);
		drawTile(screenX, screenY, tileX, tileY, snake.getSlotValue(), 35, sprite, 16, 0);
		if (snake.positions != null) {
			int next = (snake.attempts + 1) % snake.pathLength;
			if (next != snake.attempts) {
				drawSegment(snake, snake.pathLength < snake.pathLimit, next);
			} else {
				int back = opposite(snake.directionMask);
				int tailSprite = 8 + bitToIndex(back);
				drawTile(screenX + xDelta(back) * 16, screenY + yDelta(back) * 16, tileX, tileY, getTile(tileX, tileY), 35, tailSprite,
						16, 0);
			}
		}
	}

	public static final void drawSegment(Unit snake, boolean growing, int index) {
		int frame;
		if (!growing) {
			switch (snake.remaining) {
			case 0:
				return;
			case 1:
				frame = 2;
				break;
			default:
				frame = 1;
			}
		} else {
			frame = 1;
		}

		int segX = segmentX(snake, index);
		int segY = segmentY(snake, index);
		int direction = segmentDirection(snake, index);
		int back = opposite(direction);
		int screenX = segX * 65536 + 32768 >> 12;
		int screenY = (segY * 65536 + 32768 >> 12) - 16 * (snake.variant >> 12);
		int sprite;
		int headSprite;
		byte tile;
		int drawX;
		int drawY;
		if (growing) {
			headSprite = bitToIndex(direction);
			drawTile(screenX, screenY, segX, segY, getTile(segX, segY), 35, headSprite, 16, 0);
			sprite = 8 + bitToIndex(back);
			int tailX = screenX + xDelta(back) * 16;
			int tailY = screenY + yDelta(back) * 16;
			drawX = tailX;
			drawY = tailY;
			tile = getTile(segX, segY);
		} else {
			headSprite = frame * 4 + bitToIndex(back);
			drawX = screenX;
			drawY = screenY;
			sprite = headSprite;
			tile = getTile(segX, segY);
		}

		drawTile(drawX, drawY, segX, segY, tile, 35, sprite, 16, 0);
	}

	public static boolean isBlockedAhead(Unit snake) {
		if (snake.positions == null) {
			return false;
		} else {
			int next = (snake.attempts + 1) % snake.pathLength;
			if (next == snake.attempts) {
				return false;
			} else {
				int segX = segmentX(snake, next);
				int segY = segmentY(snake, next);
				long center = cellCenter(segX, segY);
				byte tile = getTile(segX, segY);
				return BoardLogic.isVisible(center, tileTable[8][animationIndex[8] * tile + 0]);
			}
		}
	}

	public static final int segmentX(Unit snake, int index) {
		long packed = snake.positions[index];
		return packed < 0L ? Integer.MIN_VALUE : (int) (packed >> 32);
	}

	public static final int segmentY(Unit snake, int index) {
		long packed = snake.positions[index];
		return packed < 0L ? Integer.MIN_VALUE : (int) packed;
	}

	public static final void growSnake(Unit snake, int x, int y) {
		byte tile = BoardLogic.getTile(x, y);
		if (tile == 57) {
			return;
		}

		if (snake.pathLength < snake.pathLimit) {
			long[] oldPositions = snake.positions;
			int oldLength = snake.pathLength;
			++snake.pathLength;
			snake.positions = new long[snake.pathLength];
			if (oldPositions != null) {
				System.arraycopy(oldPositions, 0, snake.positions, 0, oldLength);
			}

			snake.positions[snake.pathLength - 1] = Long.MIN_VALUE;
		}

		if (snake.attempts != -1) {
			int prevX = segmentX(snake, snake.attempts);
			int prevY = segmentY(snake, snake.attempts);
			if (prevX == x && prevY == y) {
				return;
			}

			byte prevTile = getTile(prevX, prevY);
			byte bodyTile = (byte) (34 + tileTable[8][animationIndex[8] * prevTile + 0]);
			BoardLogic.setTile(prevX, prevY, bodyTile, false);
			byte claim = (byte) releaseClaimCount();
			BoardLogic.packCell(slotUsed, claim, prevX, prevY, bodyTile, prevTile, diagonalFlags(x - prevX, y - prevY));
			BoardLogic.setTile(prevX, prevY, (byte) -claim);
			int stale = (snake.attempts + 2) % snake.pathLength;
			clearSegment(snake.positions, stale);
			int next;
			if ((next = (snake.attempts + 1) % snake.pathLength) != snake.attempts
					&& snake.positions[next] != Long.MIN_VALUE) {
				BoardLogic.setTile((int) (snake.positions[next] >> 32), (int) snake.positions[next],
						(byte) 0);
			}
		}

		snake.attempts = (snake.attempts + 1) % snake.pathLength;
		// Tile coordinates packed as x in the high and y in the low 32 bits
		snake.positions[snake.attempts] = (long) x << 32 | (long) y & 4294967295L;
		BoardLogic.setTile(x, y, (byte) 57);
		int next;
		if ((next = (snake.attempts + 1) % snake.pathLength) != snake.attempts
				&& snake.positions[next] != Long.MIN_VALUE) {
			BoardLogic.setTile((int) (snake.positions[next] >> 32), (int) snake.positions[next],
					(byte) 58);
		}
	}

	public static final void clearSegment(long[] positions, int index) {
		if (positions[index] == Long.MIN_VALUE) {
			return;
		}

		int x = (int) (positions[index] >> 32);
		int y = (int) positions[index];
		byte tile = BoardLogic.getTile(x, y);
		if (tile < 0) {
			BoardLogic.setTile(x, y, (byte) BoardLogic.getCount(slotUsed, -tile), false);
			releaseClaim(-tile);
		}

		BoardLogic.setTile(x, y, (byte) 0);
	}

	public static final void loadLevelHeader() {
		readIndexedCount("/levels", 0, false);
		int offset = 0;
		alignment = imageData[offset++];
		cursorDepth = imageData[offset++];
		cursorCol = imageData[offset++];
		itemCounts = new byte[cursorCol];

		int i;
		for (i = 0; i < cursorCol; ++i) {
			itemCounts[i] = imageData[offset++];
		}

		itemTypes = new byte[alignment];

		for (i = 0; i < alignment; ++i) {
			itemTypes[i] = imageData[offset++];
		}

	}

	public static int getLevelCount() {
		return alignment;
	}

	public static final byte getColorRule(int index) {
		return colorRules[index];
	}

	public static final int getGoalRule(int index) {
		return goalRules[index];
	}

	public static final boolean isTileSolid(int x, int y, int a, int b, int c) {
		return BoardLogic.isOutranked(x, y, a, b, c);
	}

	public static final boolean canOccupy(Unit unit, int x, int y, int a, int b, int c) {
		if (BoardLogic.canMoveOnto(unit, x, y, a, b, c)) {
			return true;
		} else {
			byte tile = BoardLogic.getTile(x, y);
			if (tile == 0) {
				return false;
			} else {
				return unit.subtype == 0 ? tile == 48 : hasBlockingActor(unit);
			}
		}
	}

	public static final void markNeighbors(int x, int y) {
		for (int row = y - 1; row <= y + 1; ++row) {
			for (int col = x - 1; col <= x + 1; ++col) {
				setCellDirty(col, row);
			}
		}

	}

	public static final String formatLevelName(int level) {
		if (level == 0) {
			return getSoundName(87);
		} else {
			StringBuffer buffer = new StringBuffer(getSoundName(88));
			replacePlaceholder(buffer, 0, level + "");
			return buffer.toString();
		}
	}

	public final void startNewGame2() {
		prepareState();
		cameraY2 = 13;
		cursorRow = 0;
	}

	public static void runState() {
		switch (cursorRow) {
			case 0 -> waitForResult2();
			case 1 -> {
			}
			case 2 -> {
				BoardLogic.clearTiles();
				BoardLogic.savedX = -1;
				BoardLogic.savedY = -1;
			}
			case 3 -> readIndexedCount("/levels", currentLevel + 1, false);
			case 4 -> {
				dataOffset = 0;
				int size;
				if (currentLevel == 0) {
					for (size = 0; size < 9; ++size) {
						goalRules[size] = imageData[dataOffset++];
					}
				} else {
					for (size = 0; size < 5; ++size) {
						colorRules[size] = imageData[dataOffset++];
					}
				}

				mapWidth = imageData[dataOffset++];
				mapHeight = imageData[dataOffset++];
				size = mapWidth * 16;
				if (size < 166) {
					autoSaveInterval = 5 + (166 - size) / 2;
					barRight = size;
				} else {
					autoSaveInterval = 5;
					barRight = 166;
				}

				size = mapHeight * 16;
				if (size < 161) {
					barTop = 18 + (161 - size) / 2;
					barHeight = size;
				} else {
					barTop = 18;
					barHeight = 161;
				}

				startIndex = barRight << 12;
				timer = barHeight << 12;
				BoardLogic.minX = barRight + 1 << 12;
				BoardLogic.minX /= 2;
				BoardLogic.minY = barHeight + 1 << 12;
				BoardLogic.minY /= 2;
				BoardLogic.maxX = mapWidth * 65536 - BoardLogic.minX;
				if (BoardLogic.minX > BoardLogic.maxX) {
					BoardLogic.maxX = BoardLogic.minX;
				}

				BoardLogic.maxY = mapHeight * 65536 - BoardLogic.minY;
				if (BoardLogic.minY > BoardLogic.maxY) {
					BoardLogic.maxY = BoardLogic.minY;
				}
			}
			case 5 -> dataOffset = BoardLogic.convertSlopes(dataOffset);
			case 6 -> dataOffset = BoardLogic.fillFrom(dataOffset, cursorIndex, currentLevel);
			case 7 -> {
				BoardLogic.collectPositions();
				autoPlay = currentLevel == alignment - 1;
			}
			case 8 -> {
				moveToTarget();
				syncCursor();
				if (autoPlay) {
					int found;
					if ((found = bitCount(flags)) < cursorDepth) {
						int missing;
						addMessage((missing = cursorDepth - found) == 1 ? 79 : 80, false, missing + "");
						player.setState((byte) 47);
					} else if (bonusAvailable) {
						queueMessage(81, false);
					}
				}

				BoardLogic.lastDirection = 0;
				BoardLogic.spriteFrame = 0;
				overrideGridX = -1;
				overrideGridY = -1;
				Unit.finishedCount = 0;
				cursorIndex = currentLevel;
				levelTitle = formatLevelName(cursorIndex);
			}
			case 9 -> {
				invalidateCache();

				int row;
				for (row = 0; row < mapHeight; ++row) {
					for (int col = 0; col < mapWidth; ++col) {
						refreshTile(col, row);
					}
				}
			}
			case 10 -> {
				int elapsed = clock.elapsed;
				markCompleted();
				prevHead = -1;
				lastMoveTick = elapsed;
				animStep2 = 0;
				animPhase = 0;
				lastMoveTick2 = 0;
				lastAttackTick = 0;
				locked = false;
				BoardLogic.pendingY = -1;
				deadlineTick = -1;
				buildType = Integer.MIN_VALUE;
				offsetY = -1;
				levelDone = false;
				syncTileFlags();
				alive = false;
				animationFrame = -1;
			}
			case 11 -> {
				WorldObject actor = getHead();

				while (true) {
					WorldObject current;
					if (actor == null) {
						cursorRow++;
						return;
					}

					current = actor;
					current.updateVisibility();
					actor = current.findNextActive();
				}
			}
			case 12 -> {
				setCurrentPage(getPointIndexed(currentLevel % alignment));
			}
			default -> {
				if (getElapsedTime() > 2000) {
					dispatchKey(30);
				}
			}
		}

		cursorRow++;
	}

	public static final void restartLevel(boolean locked, boolean keyHeld) {
		Main.locked = locked;
		Main.keyHeld = keyHeld;
		runAllActors();
		Main.keyHeld = false;

		for (int claim = 0; claim < 127; ++claim) {
			releaseClaim(claim);
		}

		resetMoveTimers();
		recordTileFlags();
		BoardLogic.positions = null;
		BoardLogic.positionCount = 0;
	}

	public static void resumeGame2() {
		restartLevel(false, true);
		restoreSave();
		levelDone = true;
		loadLevelState(currentLevel, BoardLogic.silentMode);
	}

	public static final void restoreSave() {
		if (saveData == null) {
			return;
		}
		player.setState(savedDirection);
		cursorIndex = layer;
		currentLevel = savedDifficulty;
		gold = aState;
		aiMode = gameSpeed;
		flags = bState;
		needsRedraw = savedAudioFlag;
		checkpointTiles = new byte[checkpointSize];
		System.arraycopy(saveData, 0, checkpointTiles, 0, checkpointSize);
		itemCounts = new byte[cursorCol];
		System.arraycopy(savedTiles, 0, itemCounts, 0, cursorCol);
		maxScroll = boardHeight;
		rank = maxScroll / 300;
		scoreText = rank + "";
		gameOver = isNightMode;
		isInitialized = isDragging;
		inGame = musicOn;
		BoardLogic.silentMode = vibrateOn;
		firstRun = isFinished;
		lastMenu = cursorY;
	}

	public static final void saveGame() {
		savedDirection = player.state;
		layer = cursorIndex;
		savedDifficulty = currentLevel;
		aState = gold;
		gameSpeed = aiMode;
		bState = flags;
		savedAudioFlag = needsRedraw;
		saveData = new byte[checkpointSize];
		System.arraycopy(checkpointTiles, 0, saveData, 0, checkpointSize);
		savedTiles = new byte[cursorCol];
		System.arraycopy(itemCounts, 0, savedTiles, 0, cursorCol);
		boardHeight = maxScroll;
		isNightMode = gameOver;
		isDragging = isInitialized;
		musicOn = inGame;
		vibrateOn = BoardLogic.silentMode;
		isFinished = firstRun;
		cursorY = lastMenu;
	}

	public static final void syncCursor() {
		BoardLogic.pendingX = 3;
		BoardLogic.scrollTo(BoardLogic.hiBits, BoardLogic.loBits);
		cameraPanX = (int) (player.position >> 32);
		cameraPanY = (int) player.position;
	}

}
