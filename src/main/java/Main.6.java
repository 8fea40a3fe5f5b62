import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {
	private static int direction = 1;
	public static Display display;
	public static Main instance;
	private static boolean visible = true;
	private static boolean running = true;
	private static int hoverCellIndex = -1;
	private static final int[] keyMap = new int[89];
	private static int animStep = 0;
	private static int levelMask = 0;
	private static long elapsedMillis;
	private static int cursorX;
	private static int currentMask;
	private static int buildingCount;
	private static int currentFrame;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] dataBuffer;
	public static int frameRate = 60;
	public static int frameCounter2;
	// Each tileTable[t] is stored row by row; animationIndex[t] is the row length of that table.
	public static int[][] tileTable;
	public static int[] animationIndex;
	public int languageIndex;
	private volatile static int appState;
	private int scrollSpeed;
	public volatile boolean playerEnded;
	private static long[] rowMasks;
	private static int[] counts;
	private static byte[] screenData;
	private static byte[] emptyData = readBytes("");
	private static Stopwatch emptyCache;
	private static int state;
	private static int[] queue;
	private static int[] actionIds;
	private static int flag;
	private static int frameStart;
	private static int bannerState;
	private static int idleTicks;
	private static boolean clipDirty;
	private static boolean lastDirty;
	private static boolean isPaused;
	private static TextScroller currentScreen;
	private static int loadStep;
	private static int index;
	private static boolean triggeredA;
	private static boolean needRedraw;
	private static boolean paused3;
	private static boolean loaded;
	private static int stageIndex;
	private static int[] cellValues;
	private static WorldObject cursor;
	private static boolean bufferReady2;
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] dataBlob;
	public static WorldObject[] actors;
	public static byte actorCursor;
	public static int actorCount;
	public static boolean cellChanged;
	public static byte cellTerrain;
	public static String label;
	public static boolean flashing;
	public static byte alignment;
	public static byte cursorCol;
	public static int cursorCol2;
	public static int cursorRow;
	public static byte layer;
	public static int aState;
	public static byte[] savedTiles;
	public static int cameraPanY;
	public static int pageCount;
	public static long elapsedTime;
	public static boolean isPaused2;
	public static String[] labels;
	public static Stopwatch clock;
	public static WorldObject focusActor;
	public static boolean inGame;
	public static boolean flagA;
	public static boolean[][] diagonalAllowed;
	public static byte[] levelData;
	public static RecordStore recordStore;
	public static byte kind;
	public static byte lastStart;
	private static final void runScript(int scriptId) {
		int at = tileTable[2][animationIndex[2] * (scriptId - 54)];
		int condition;
		// skip the lines whose condition does not hold
		while ((condition = tileTable[3][animationIndex[3] * at + 1]) != 0 && !checkCondition(condition)) {
			at++;
		}
		applyStep(tileTable[3][animationIndex[3] * at + 2]);
		performAction(tileTable[3][animationIndex[3] * at]);
	}
	// A negative condition id negates the condition with the same positive id.
	private static final boolean checkCondition(int type) {
		switch (type) {
		default:
		case 0:
			return false;
		case -14:
			return!hasSelection();
		case 14:
			return hasSelection();
		case 13:
			return canAct();
		case -13:
			return!canAct();
		case 12:
			return isTrialExpired();
		case -12:
			return!isTrialExpired();
		case -11:
			return!hasPendingBuild();
		case 11:
			return hasPendingBuild();
		case -10:
			return!hasSavedTiles();
		case 10:
			return hasSavedTiles();
		case 9:
			return canMove();
		case -9:
			return!canMove();
		case 8:
			return instance.isStopping();
		case -8:
			return!instance.isStopping();
		case 7:
			return instance.canContinue();
		case -7:
			return!instance.canContinue();
		case 6:
			return isLocked();
		case -6:
			return!isLocked();
		case 5:
			return isFinished();
		case -5:
			return!isFinished();
		case 4:
			return isSoundOn();
		case -4:
			return!isSoundOn();
		case 3:
			return isCheatEnabled();
		case -3:
			return!isCheatEnabled();
		case 2:
			return hasHint();
		case -2:
			return!hasHint();
		case 1:
			return hasFullAccess();
		case -1:
			return!hasFullAccess();
		}
	}
	public static final void paint(Graphics g) {
		idleTicks = getTickCount();
		if (!isReadyToPaint())
			return;
		clipDirty = false;
		isPaused = lastDirty;
		lastDirty = false;
		setGraphics(g);
		switch (state) {
		case 38:
			instance.openSettingsPage();
			break;
		case 34:
			showHelp();
			break;
		case 48:
			showIntro();
			break;
		case 23:
			enterMainMenu();
			break;
		case 16:
			showScores();
			break;
		case 17:
			showCursor();
			break;
		case 21:
			showStatus();
			break;
		case 25:
			drawUnitInfo();
			break;
		case 26:
			drawCityInfo();
			break;
		case 42:
			drawCursorInfo();
			break;
		case 41:
			instance.refreshHud();
			break;
		case 15:
			clearHud();
			break;
		case 50:
			drawStatusBar();
			break;
		case 28:
			drawItemList();
			break;
		case 40:
			showFocus();
			break;
		case 22:
			showEnd();
			break;
		case 35:
			showOptions();
			break;
		case 44:
			drawMessageBox();
			break;
		case 1:
			instance.showCurrentMessage();
			break;
		case 36:
			showTitle();
			break;
		case 5:
			showWelcomeScreen();
			break;
		case 13:
			showTitleScreen2();
			break;
		case 29:
			showTitleScreen();
			break;
		case 46:
			drawTitleMenu();
			break;
		case 19:
			showSelection();
			break;
		case 30:
			showNext();
			break;
		case 18:
			openResultPage();
			break;
		case 10:
			instance.openScorePage();
			break;
		case 37:
			showCredits2();
			break;
		case 43:
			showCredits();
			break;
		case 7:
			showAbout();
			break;
		case 45:
			showPauseMenu();
			break;
		case 39:
			instance.openQuitPage();
			break;
		case 9:
			instance.openHelpPage();
			break;
		case 3:
			showIntroScreen();
			break;
		case 33:
			showIntro2();
			break;
		case 11:
			loadSlot();
			break;
		case 47:
			saveProgress();
			break;
		case 2:
			showErrorScreen();
			break;
		case 6:
			showPause();
			break;
		case 27:
			drawInventory();
			break;
		case 8:
			showLoading();
			break;
		case 51:
			instance.paintOverlay();
			break;
		case 12:
			instance.showMainMenu();
			break;
		case 52:
			instance.updateOverlay();
			break;
		case 24:
			refreshGame();
			break;
		case 31:
			instance.refreshView2();
			break;
		case 4:
			showPlayerSummary();
			break;
		case 32:
			instance.refreshPanel();
			break;
		case 49:
			startNewGame();
			break;
		case 14:
			instance.showLoadingScreen();
			break;
		case 53:
			instance.updateSplash();
			break;
		}
		clearGraphics();
		isPaused = false;
		paused3 = true;
	}
	public static final void flushScheduler() {
		emptyCache.updateElapsed();
	}
	public static final void updateLogic() {
		if (idleTicks >= bannerState) {
			dispatchKey(24);
			return;
		}
		applyStep(tileTable[0][animationIndex[0] * state + 6]);
		int logic = tileTable[0][animationIndex[0] * state];
		if (paused3 && !triggeredA && logic != 0) {
			triggeredA = true;
			applyStep(logic);
		}
		int render = tileTable[0][animationIndex[0] * state + 1];
		if (paused3 && !needRedraw && render != 0) {
			needRedraw = true;
			triggerAction(render);
		}
		if (currentScreen != null) {
			currentScreen.tick();
			syncPlayer();
		}
	}
	private static void syncPlayer() {
		if (currentScreen != null) {
			int next = currentScreen.getPriority();
			if (stageIndex != next) {
				dequeue(queue[0]);
				dequeue(queue[5]);
				if (next != -128) {
					stageIndex = next;
					enqueue(next);
				} else {
					stageIndex = -128;
					reloadLevel();
				}
				markDirty(true);
			}
		}
	}
	public static final void reloadLevel() {
		if (!loaded) {
			if (!hasPendingAction()) {
				return;
			}
			clearQueue();
			rebuildQueue();
			markDirty(true);
		}
	}
	private static final void loadLevel() {
		triggeredA = paused3 = false;
		applyStep(tileTable[0][animationIndex[0] * state + 5]);
		switch (tileTable[0][animationIndex[0] * state + 4]) {
		case 1:
			currentScreen = createCurrentAction();
			break;
		case 2:
			loadStep = getLimit();
			index = getCurrentValue();
			if (index >= loadStep) {
				index = loadStep - 1;
				setCurrentValue(index);
			}
		}
		rebuildQueue();
		computeDeadline();
	}
	private static final void unloadLevel() {
		int logic = tileTable[0][animationIndex[0] * state];
		if (!triggeredA && logic != 0) {
			applyStep(logic);
			triggeredA = true;
		}
		applyStep(tileTable[0][animationIndex[0] * state + 7]);
		if (currentScreen != null) {
			TextScroller.clearText();
		}
		currentScreen = null;
		loadStep = 0;
		index = 0;
		clearQueue();
	}
	private static final int findSlot(int stage) {
		int count = rowCount(4);
		for (int index = 0; index < count; index++) {
			if (tileTable[4][animationIndex[4] * index] == state && tileTable[4][animationIndex[4] * index + 1] == stage)
				return index;
		}
		return -1;
	}
	private static final int getSlotTarget(int slot) {
		if ((slot = findSlot(slot)) == -1) {
			return 0;
		}
		return tileTable[4][animationIndex[4] * slot + 2];
	}
	private static final int getSlotCount(int slot) {
		if ((slot = findSlot(slot)) == -1) {
			return 0;
		}
		return tileTable[4][animationIndex[4] * slot + 3];
	}
	private static final int getSlotFlags(int slot) {
		if ((slot = findSlot(slot)) == -1) {
			return 0;
		}
		return tileTable[4][animationIndex[4] * slot + 4];
	}
	public static void resetState() {
		clearQueue();
		for (int i = 0; i < 54; i++)
			cellValues[i] = 0;
		rowMasks[1] = 12517896;
		rowMasks[2] = 0;
		rowMasks[3] = 0;
		rowMasks[4] = 0;
		rowMasks[5] = 0;
		rowMasks[6] = 0;
		rowMasks[7] = 0;
		rowMasks[8] = 0;
		rowMasks[9] = 32774;
		rowMasks[10] = 32774;
		rowMasks[11] = 32840;
		rowMasks[12] = 32896;
		rowMasks[13] = 0;
		rowMasks[14] = 32896;
		rowMasks[15] = 0;
		rowMasks[16] = 0;
		rowMasks[17] = 0;
		rowMasks[18] = 6;
		rowMasks[19] = 0;
		rowMasks[20] = 0;
		rowMasks[21] = 0;
		rowMasks[22] = 0;
		rowMasks[23] = 0;
		rowMasks[24] = 25600;
		rowMasks[25] = 0;
		rowMasks[26] = 32792;
		rowMasks[27] = 0;
		rowMasks[28] = 1;
		rowMasks[29] = 0;
		rowMasks[30] = 0;
		rowMasks[31] = 0;
		rowMasks[32] = 0;
		rowMasks[33] = 0;
		rowMasks[34] = 0;
		rowMasks[35] = 0;
		rowMasks[36] = 0;
		rowMasks[37] = 0;
		rowMasks[38] = 32774;
		rowMasks[39] = 6;
		rowMasks[40] = 0;
		rowMasks[41] = 0;
		rowMasks[42] = 0;
		rowMasks[43] = 0;
		rowMasks[44] = 2048;
		rowMasks[45] = 2048;
		rowMasks[46] = 2048;
		rowMasks[47] = 2049;
		rowMasks[48] = 0;
		rowMasks[49] = 0;
		rowMasks[50] = 0;
		rowMasks[51] = 1;
		rowMasks[52] = 256;
		rowMasks[53] = 0;
		exitScreen();
	}
	private static final void rebuildQueue() {
		int slot = 0;
		long mask;
		for (mask = rowMasks[state]; mask != 0; slot++, mask >>= 1) {
			if (mask % 2 != 0) {
				int condition;
				if ((condition = getSlotFlags(slot)) == 0 || checkCondition(condition)) {
					enqueue(slot);
				}
			}
		}
		int limit;
		if ((limit = counts[state]) > 0 && limit > (flag - 1)) {
			counts[state] = flag - 1;
		}
		stageIndex = -128;
		syncPlayer();
	}
	public static final void enqueue(int slot) {
		int type = tileTable[1][animationIndex[1] * slot];
		(type == 2 ? actionIds : queue)[type == 2 ? flag++ : type] = slot;
	}
	public static final void dequeue(int slot) {
		if (slot == -128) {
			return;
		}
		int type = tileTable[1][animationIndex[1] * slot];
		if (type == 2) {
			for (int index = 0; index < flag; index++) {
				if (actionIds[index] == slot) {
					System.arraycopy(actionIds, index + 1, actionIds, index, actionIds.length - index - 1);
					flag--;
					return;
				}
			}
		} else
			queue[type] = -128;
	}
	private static final boolean hasPendingAction() {
		int slot = 0;
		long mask;
		for (mask = rowMasks[state]; mask != 0; slot++, mask >>= 1) {
			if (mask % 2 != 0) {
				int condition;
				if ((condition = getSlotFlags(slot)) == 0 || checkCondition(condition)) {
					if (!isQueued(slot)) {
						return true;
					}
				} else if (isQueued(slot)) {
					return true;
				}
			}
		}
		return false;
	}
	private static final boolean isQueued(int slot) {
		int type = tileTable[1][animationIndex[1] * slot];
		if (type == 2) {
			boolean found = false;
			for (int index = 0; index < flag; index++) {
				if (actionIds[index] == slot) {
					found = true;
					break;
				}
			}
			return !found;
		}
		return queue[type] == slot;
	}
	private static final void computeDeadline() {
		emptyCache.updateElapsed();
		frameStart = getTickCount();
		int condition;
		if ((condition = getSlotFlags(24)) == 0 || checkCondition(condition)) {
			int deadline;
			bannerState = ((deadline = tileTable[0][animationIndex[0] * state + 2]) > 0) ? (frameStart + deadline) : Integer.MAX_VALUE;
		}
	}
	private static final void clearQueue() {
		flag = 0;
		for (int index = 0; index < queue.length; index++) {
			queue[index] = -128;
		}
	}
	public static final WorldObject getHead() {
		return cursor;
	}
	public static final void tickActors() {
		bufferReady2 = false;
		for (WorldObject node = cursor; node != null; node = node.findNextActive()) {
			node.tick();
			if (bufferReady2) {
				return;
			}
		}
	}
	public static final void runAllActors() {
		while (cursor != null) {
			cursor.removeFromWorld();
		}
	}
	public static final void addActor(WorldObject obj) {
		registerActor(obj);
		insertActor(obj, null, cursor);
		obj.activate();
	}
	public static final void removeActor(WorldObject obj) {
		unregisterActor(obj);
		unlinkActor(obj);
		obj.deactivate();
	}
	public static final void insertActor(WorldObject obj, WorldObject prev, WorldObject next) {
		int order = obj.getOrder();
		while (next != null && next.getOrder() < order) {
			prev = next;
			next = next.findNextActive();
		}
		while (prev != null && prev.getOrder() > order) {
			next = prev;
			prev = prev.findPrevActive();
		}
		WorldObject.link(prev, obj);
		WorldObject.link(obj, next);
		if (prev == null) {
			cursor = obj;
		}
	}
	public static final void unlinkActor(WorldObject obj) {
		if (obj == cursor) {
			cursor = obj.findNextActive();
		}
		WorldObject.link(obj.findPrevActive(), obj.findNextActive());
	}
	public static final void registerActor(WorldObject obj) {
		if (actorCount >= 128) {
			for (WorldObject act = getHead(); act != null; act = act.findNextActive()) {
				if (act.isStatic()) {
					act.removeFromWorld();
					break;
				}
			}
		}
		allocActorId(obj);
		actorCount++;
		applyTileEffect(obj);
	}
	public static final void unregisterActor(WorldObject obj) {
		placeActorAt(obj, obj.tileX, obj.tileY);
		freeActorId(obj);
		actorCount--;
	}
	public static final void moveActor(WorldObject obj, long oldPos) {
		int oldX = (int) (oldPos >> 32);
		int oldTileX = (oldX < 0 ? oldX - 65536 : oldX) / 65536;
		int tileX = (int) (obj.position >> 32) / 65536;
		int oldY = (int) oldPos;
		int oldTileY = (oldY < 0 ? oldY - 65536 : oldY) / 65536;
		int tileY = (int) obj.position / 65536;
		if (tileX != oldTileX || tileY != oldTileY) {
			placeActorAt(obj, oldTileX, oldTileY);
			applyTileEffect(obj);
		}
	}
	private static final void applyTileEffect(WorldObject obj) {
		int tileX = (int) (obj.position >> 32) / 65536;
		int tileY = (int) obj.position / 65536;
		obj.slot = (tileX >= 0) & (tileX < mapWidth) & (tileY >= 0) & (tileY < mapHeight) ? dataBlob[tileY * mapWidth
				+ tileX] : 0;
		dataBlob[tileY * mapWidth + tileX] = obj.tileRow;
		obj.tileX = tileX;
		obj.tileY = tileY;
		obj.onHit(tileX, tileY);
	}
	private static final void placeActorAt(WorldObject obj, int cellX, int cellY) {
		WorldObject slotObj = getActorAt(cellX, cellY);
		WorldObject prev = null;
		while (slotObj != obj) {
			prev = slotObj;
			slotObj = prev.getSlotOwner();
		}
		if (prev == null) {
			dataBlob[cellY * mapWidth + cellX] = obj.slot;
		} else {
			prev.slot = obj.slot;
		}
		obj.slot = 0;
	}
	public static final long cellCenter(int cellX, int cellY) {
		return (long) (cellX * 65536 + 32768) << 32 | cellY * 65536 + 32768 & 0xFFFFFFFFL;
	}
	public static final int toCell(int pos) {
		return (pos < 0 ? pos - 65536 : pos) / 65536;
	}
	public static final boolean isPositionInBounds(long pos) {
		int x = (int) (pos >> 32);
		int y = (int) pos;
		return isCellInBounds((x < 0 ? x - 65536 : x) / 65536, (y < 0 ? y - 65536 : y) / 65536);
	}
	public static final boolean isPixelInBounds(int tilePx, int tilePy) {
		return isCellInBounds((tilePx < 0 ? tilePx - 65536 : tilePx) / 65536, (tilePy < 0 ? tilePy - 65536 : tilePy) / 65536);
	}
	public static final boolean isCellInBounds(int cellX, int cellY) {
		return cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight;
	}
	public static final void setTile(int cellX, int cellY, byte value) {
		WorldObject owner;
		if ((owner = getActorAt(cellX, cellY)) == null) {
			dataBlob[cellY * mapWidth + cellX] = value;
		} else {
			WorldObject node = owner;
			while (node.slot < 0) {
				node = actors[-(node.slot + 1)];
			}
			node.slot = value;
		}
		setCellDirty(cellX, cellY);
	}
	public static final WorldObject getActorAt(int cellX, int cellY) {
		if (!isCellInBounds(cellX, cellY)) {
			return null;
		}
		byte value;
		return (value = dataBlob[cellY * mapWidth + cellX]) >= 0 ? (null) : actors[-(value + 1)];
	}
	public static final byte getTile(int cellX, int cellY) {
		if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight) {
			byte value;
			return (value = dataBlob[cellY * mapWidth + cellX]) < 0 ? actors[-(value + 1)].getSlotValue() : value;
		}
		return 0;
	}
	private static final void allocActorId(WorldObject obj) {
		while (actors[actorCursor] != null) {
			actorCursor++;
			if (actorCursor == 127) {
				actorCursor = 0;
			}
		}
		actors[actorCursor] = obj;
		obj.tileRow = (byte) -(actorCursor + 1);
	}
	private static final void freeActorId(WorldObject obj) {
		actors[-(obj.tileRow + 1)] = null;
	}
	public static final void requestExit() {
		cellChanged = true;
	}
}
