import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static int frameRate = 60;
    public static Display display;
    public static Graphics graphics;
    public static int screenWidth;
    private static int cameraX;
    private static final int[] indexBuffer = new int[16];
    public static int frameCounter2;
    private static final int[] colorTable2 = new int[16];
    private static final int[] keyMap = new int[89];
    private static String statusText;
    public static int lastTick;
    private static long elapsedMillis;
     public static int[] colorTable;
    private static byte[][] imageChunks = new byte[73][];
     public static int[][] tileTable;
     public static int[] animationIndex;
    private static byte[] textBytes = toBytes("");
     public static long[] loadQueue;
    private static boolean isPaused;
    private static boolean needRedraw;
    private static boolean loaded;
     public static int mapWidth;
     public static int mapHeight;
     public static byte[] dataBlob;
     public static WorldObject[] actors;
     public static Image background;
     public static Graphics activeGraphics;
     public static int bonusTimer;
     public static int tickCount;
     public static boolean cacheDirty;
     public static boolean cacheInvalid;
     public static boolean[] cellDirty;
     public static int animationFrame;
     public static byte cellTerrain;
     public static byte cursorIndex;
     public static byte currentLevel;
     public static int maxScroll;
     public static int currentTime;
     public static int[] directionTable;
     public static byte[] goalRules;
     public static byte[] colorRules;
     public static byte alignment;
     public static byte cursorCol;
     public static byte cursorDepth;
     public static int cursorCol2;
     public static boolean busy;
     public static boolean isDragging;
     public static boolean musicOn;
     public static int lastKeyA;
     public static int lastKeyB;
     public static int lastKeyC;
     public static byte aiMode;
     public static int lastPointer;
     public static boolean inited;
     public static boolean hasPendingAction;
     public static Unit player;
     public static int prevHead;
     public static boolean isCityTurn;
     public static boolean isPaused2;
     public static final int[] levelThresholds;
     public static String[] menuItems;
     public static int deadlineTick;
     public static byte[] checkpointTiles;
    private int pendingTicks;
     public static Stopwatch clock;
     public static boolean frozen;

     public static long lastSeed;
     public static boolean autoPlay;
     public static boolean fullScreen;
     public static boolean firstRun;
     public static WorldObject focusActor;
     public static int animStep2;
     public static int animPhase;
     public static int lastMoveTick2;
     public static int lastAttackTick;
     public static boolean levelDone;
     public static int colorPhase;
     public static boolean bonusAvailable;
     public static int aiTick;
     public static boolean flagA;
     public static String labelA;
     public static String labelB;
     public static String labelC;
     public static String labelD;
     public static boolean[][] diagonalAllowed;
     public static byte[] levelData;
     public static int dirtyCount;
     public static int arcRadius;
     public static int arcRadius2;
     public static int gapX;
     public static boolean paused;
     public static byte kind;
     public static byte lastStart;
     public static int barTop;

    public static void initRound() {
        clock = new Stopwatch(getTimer());
        dataBlob = new byte[999];
        actors = new WorldObject[128];
        background = null;
        activeGraphics = null;
        bonusTimer = 0;
        tickCount = 0;
        cacheDirty = false;
        cacheInvalid = true;
        cellDirty = new boolean[144];
        lastKeyA = -1;
        lastKeyB = -1;
        lastKeyC = -1;
        kind = -1;
        lastStart = -1;
        resetColorCycle();
        lastSeed = 0L;
        goalRules = new byte[9];
        colorRules = new byte[5];
        alignment = -1;
        cursorCol = -1;
        cursorDepth = -1;
        BoardLogic.tiles = new byte[999];
        menuItems = new String[10];

        for(int i = 0; i < 10; ++i) {
            if (levelThresholds[i] != -1) {
                menuItems[i] = levelThresholds[i] + "";
            }
        }

        diagonalAllowed = new boolean[8][8];
        diagonalAllowed[7][0] = true;
        diagonalAllowed[1][1] = true;
        diagonalAllowed[4][1] = true;
        diagonalAllowed[6][2] = true;
        diagonalAllowed[3][3] = true;
        diagonalAllowed[0][4] = true;
        diagonalAllowed[6][5] = true;
        diagonalAllowed[2][7] = true;
        diagonalAllowed[5][7] = true;
        labelA = "";
        labelB = "";
        labelC = "";
        labelD = "";
        levelData = new byte[3996];
        resetLevelState();
        Projectile.activeCount2 = 0;
        Unit.activeCount3 = 0;
        Unit.highlightCount = 0;
        loadLevelHeader();
        hasPendingAction = false;
        inited = false;
    }

    public static void setDelayShort() {
        frameRate = 10;
    }

    public static void setDelayNormal() {
        frameRate = 60;
    }
    
    public static boolean isLocked() {
        return firstRun;
    }

    public static void resetPlayer() {
        bonusAvailable = true;
        player = new Unit((byte)0, false);
        paused = false;
        isCityTurn = false;
        fullScreen = false;
        isPaused2 = false;
        levelDone = false;
    }

    public final void tickUpdate() {
        if (isFinished()) {
            tickClock();
        }

        updateDirtyCount();
    }

    public final void resetSession() {
        isCityTurn = false;
        fullScreen = false;
        frozen = false;
        resetTimers();
        lastPointer = Integer.MIN_VALUE;
        focusActor = null;
        setDelayNormal();
        clock.reset();
        stopSound();
        resumeSound();
    }

    public static boolean canAct() {
        if (!inited && !hasPendingAction) {
            return true;
        }

        return false;
    }

    public static void advanceClock() {
        clock.pause();
    }

    public final void refreshView() {
        pollClock();
        clearPending();
        fullScreen = false;
    }

     public static void pollClock() {
        clock.reset();
        if (frozen) {
            dispatchKey(27);
        }
    }

     public static void tickClock() {
        clock.start();
        restartLevel(false, true);
    }

     public static void tickClockFast() {
        clock.start();
        restartLevel(true, false);
    }

     public static void refreshTimers() {
        updateCameraPosition();
    }

    public static void updateGame() {
        if (hasPendingMessages()) {
            return;
        }

        if (hasPendingAction || inited) {
            if (requestQuit()) {
                loadQueue = null;
                inited = false;
                hasPendingAction = false;
                markDirty(true);
                reloadLevel();
            }
        }

        Main.clock.updateElapsed();
        colorPhase = Main.clock.elapsed;
        tickActors();
        if (player != null && player.state == 1) {
            processUnitTurn(player);
        }

        if (!busy && !dismissPrompt()) {
            if (BoardLogic.positions != null && aiMode != 3 && Unit.activeCount3 < 7 && Unit.highlightCount < 3 && colorPhase - animStep2 > 5000) {
                spawnMonsters();
                animStep2 = colorPhase;
            }

            if (BoardLogic.positions != null && colorPhase - animPhase > 200) {
                int index = randomMod(BoardLogic.positionCount);
                int cellX = (int) (BoardLogic.positions[index] >> 32);
                int cellY = (int) BoardLogic.positions[index];
                byte tile = getTile(cellX, cellY);
                if (tile >= 0x25 && tile <= 0x27) {
                    int cost = lookupCost(tile, false);
                    long center = cellCenter(cellX, cellY);
                    WorldObject.create((byte)17, center, cost << 12);
                }
                animPhase = colorPhase;
            }

            if (colorPhase - lastMoveTick2 > 50 && WorldObject.activeCount < 35) {
                int cellX = toCell(BoardLogic.viewX) + randomMod(10) - 5;
                int cellY = toCell(BoardLogic.viewY) + randomMod(10) - 5;
                byte tile = getTile(cellX, cellY);
                int cost = lookupCost(tile, false);
                long position = WorldObject.offsetPosition(cellCenter(cellX, cellY), randomMod(360), 16384);
                if (tile >= 0x25 && tile <= 0x27) {
                    WorldObject.create((byte)17, position, cost << 12);
                } else if (tile >= 0x06 && tile <= 0x08) {
                    if (randomMod(2) == 0) {
                        WorldObject.create((byte)18, position, cost << 12);
                    }
                } else if (autoPlay) {
                    WorldObject.create((byte)19, position, cost << 12);
                }

                lastMoveTick2 = colorPhase;
            }

            aiTick = getKeyDirection();
            updateCameraPosition();
            if (deadlineTick != -1 && colorPhase - deadlineTick > 1500) {
                deadlineTick = -1;
                markDirty(true);
            }

            if (maxScroll == 29700 && colorPhase - lastAttackTick > 400) {
                scrollBy(300);
                lastAttackTick = colorPhase;
            }
            lastSeed++;
            return;
        } else {
            return;
        }
    }

    public static void startLevelTimer() {
        deadlineTick = -2;
        clock.updateElapsed();
        colorPhase = clock.elapsed;
        tickActors();
        BoardLogic.pendingX = 1;
        updateCameraPosition();
    }

    public static boolean canMove() {
        boolean idle = !isPaused2 && cursorIndex == 0 && currentLevel == 0 && !isActionActive(1);
        if (!levelDone && !idle && !isPaused2) {
            return true;
        }

        return false;
    }

    public static boolean hasHint() {
        return false;
    }

    public static boolean isCheatEnabled() {
        return false;
    }

    public static void beginTurn() {
        restoreSave();
        prevHead = -1;
        setScroll(maxScroll / 2);
        cursorIndex = 0;
        currentLevel = 0;
        isPaused2 = true;
        player.setState((byte)1);
    }

    public final void startCountdown() {
        tickClockFast();
        paused = true;
        isCityTurn = true;
        showPauseScreen();
        animationFrame = -1;
    }

    public static boolean isFinished() {
        return fullScreen;
    }

    public final boolean isStopping() {
        return isLocked() || isFinished();
    }

    public final boolean canContinue() {
        return isFinished() || isSoundOn();
    }

    public static final int countSolved() {
        int count = 0;

        for(int i = 0; i < cursorCol; ++i) {
            int threshold;
            if ((threshold = levelThresholds[i]) != -1) {
                if (currentTime >= threshold) {
                    ++count;
                }
            }
        }

        return count;
    }

    public static final void spawnMonsters() {
        for(int i = 0; i < BoardLogic.positionCount; ++i) {
            if (randomMod(100) < (Unit.highlightCount == 0 ? 50 : 25)) {
                int cellX = (int) (BoardLogic.positions[i] >> 32);
                int cellY = (int) BoardLogic.positions[i];
                if (BoardLogic.isVisible(cellCenter(cellX, cellY), 0)) {
                    Unit nearby = null;

                    // Look for a unit already standing in the surrounding 3x3 cells
                    for(int nx = cellX - 1; nx <= cellX + 1 && nearby == null; ++nx) {
                        for(int ny = cellY - 1; ny <= cellY + 1 && nearby == null; ++ny) {
                            nearby = (Unit)BoardLogic.findTarget(nx, ny, 9, -1, -1, null);
                        }
                    }

                    if (nearby == null) {
                        byte ground;
                        byte below;
                        if ((ground = BoardLogic.getTile(cellX, cellY)) == 0x2f && !isOccupied(cellX, cellY + 1)
                                && ((below = getTile(cellX, cellY + 1)) < 0x0c || below > 0x0e)) {
                            paintCell(cellX, cellY + 1, 4, false);
                        }

                        if (ground == 0x0f) {
                            Unit.createSelected((byte)3, cellX, cellY, true);
                        } else if (ground == 0x0a) {
                            Unit.createSelected((byte)2, cellX, cellY, true);
                        }
                    }
                }
            }
        }

    }

    public static final void processDeadEntities() {
        int count = 0;
        Unit[] units = new Unit[20];

        Unit unit;
        for(WorldObject object = getHead(); object != null; object = object.findNextActive()) {
            if (object.type == 9 && (unit = (Unit)object).isActive()) {
                units[count] = unit;
                count++;
            }
        }

        for(int i = 0; i < 20; ++i) {
            if ((unit = units[i]) != null) {
                if (shouldAct(unit)) {
                    setFacing(unit, unit.positions, unit.pathLength);
                } else {
                    unit.onUpdate();
                }
            }
        }

    }

    public static int isSupported() {
        return 0;
    }

    public static boolean isSupported2() {
        return true;
    }

     public static void resetOrder() {
        colorTable[0] = 0;
        colorTable[1] = 1;
        flagA = false;
    }

    public final void prepareState() {
        waitForPointer();
        resetOrder();
    }

    public final void flushRender() {
        waitForInput();
    }

     public static void checkWin() {
        int elapsed;
        if ((elapsed = getElapsedTime()) >= 0) {
            dispatchKey(24);
        }
    }

     public static void waitForKey() {
        if (refreshCache(523775, -1, -1, false, true)) {
            loadQueue = null;
            dispatchKey(30);
        }
    }

     public static void checkLoss() {
        int elapsed;
        if ((elapsed = getElapsedTime()) >= 0) {
            dispatchKey(24);
        }
    }

    public static void waitForSelect() {
        int mask = 523775;
        if (refreshCache(mask, -1, -1, false, true)) {
            loadQueue = null;
            dispatchKey(30);
        }
    }

    public static void waitForConfirm() {
        int mask = 523775;
        if (refreshCache(mask, -1, -1, false, true)) {
            loadQueue = null;
            dispatchKey(30);
        }
    }

    public static final void waitForResult2() {
        int mask = 523775;

        while(!refreshCache(mask, -1, -1, false, true)) {
        }

        loadQueue = null;
    }

     public static boolean requestQuit() {
        int mask = 523775;
        inited = true;
        markDirty(true);
        return refreshCache(mask, -1, -1, false, true);
    }

    public static void waitForInput() {
        int mask = 523775;

        while(!refreshCache(mask, -1, -1, false, true)) {
        }
    }

     public static void waitForPointer() {
        int mask = getCacheKey() | 32768 | 128 | 65536 | 64;

        while(!refreshCache(mask, -1, -1, false, true)) {
        }
    }

     public static void checkDefeat() {
        int elapsed;
        if ((elapsed = getElapsedTime()) >= 0) {
            dispatchKey(24);
        }
    }

     public static void drawTile(Graphics g, int x, int y, int scrX, int scrY) {
        byte tile;
        if (BoardLogic.isBeltCode(tile = BoardLogic.getTile(x, y))) {
            x = tile - 33;
            drawUnitIcon(g, scrX, scrY, x, 36 + x);
        }
    }

    public static final void drawCell(Graphics g, byte tileCode, int x, int y, int scrX, int scrY, int variant) {
        if (tileCode == 14 && variant == 0) {
            tileCode = BoardLogic.cellKindAt(BoardLogic.offsetOf(x, y));
        } else {
            byte stored;
            if (tileCode >= 0x22 && tileCode <= 0x24 && (stored = BoardLogic.getTile(x, y)) < 0) {
                tileCode = (byte) BoardLogic.getDepth(directionTable, -stored);
            }
        }

        switch (tileCode) {
            case 2:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x2c, scrX + 8, scrY + 8, x * y);
                    return;
                }
                break;
            case 9:
                if (variant == 2) {
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x2e, scrX + 8, scrY + 8, x * y);
                    return;
                }
                break;
            case 15:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x2d, scrX + 8, scrY + 8, x * y);
                    return;
                }
                break;
            case 16:
                if (variant == 2) {
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x2f, scrX + 8, scrY + 8, x * y);
                    return;
                }
                break;
            case 17:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 0);
                    return;
                }
                break;
            case 18:
                if (variant == 1) {
                    drawCell(g, (byte)4, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 0);
                    return;
                }
                break;
            case 19:
                if (variant == 2) {
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 0);
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    return;
                }
                break;
            case 20:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 1);
                    return;
                }
                break;
            case 21:
                if (variant == 1) {
                    drawCell(g, (byte)4, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 1);
                    return;
                }
                break;
            case 22:
                if (variant == 2) {
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 1);
                    return;
                }
                break;
            case 31:
                if (variant == 0) {
                    drawCell(g, (byte)1, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 2);
                    return;
                }
                break;
            case 32:
                if (variant == 1) {
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 2);
                    drawCell(g, (byte)4, x, y, scrX, scrY, variant);
                    return;
                }
                break;
            case 33:
                if (variant == 2) {
                    drawCell(g, (byte)5, x, y, scrX, scrY, variant);
                    drawImageIndex(g, 0x35, scrX + 8, scrY + 8, 2);
                    return;
                }
        }

        switch (tileCode) {
            case 0:
                if (variant == 0 && getTile(x, y - 1) == 0) {
                    drawPlaceholder(g, 0, scrX, scrY, 16, 0);
                    return;
                }
                break;
            case 1:
                if (variant == 0) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 18);
                    return;
                }
                break;
            case 3:
                if (variant == 0) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 19);
                    return;
                }
                break;
            case 4:
                if (variant == 1) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 20);
                    return;
                }
                break;
            case 5:
                if (variant == 2) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 21);
                    return;
                }
                break;
            case 6:
            case 7:
            case 8:
                if (BoardLogic.getTile(x, y) == 15) {
                    return;
                }

                if (y + 1 >= mapHeight) {
                    if (variant == tileCode - 6) {
                        byte above = getTile(x, y - 1);
                        drawCellBlock(g, x, y, scrX, scrY, tileCode, above >= 6 && above <= 8 ? 25 : 24);
                        return;
                    }

                    drawPlaceholder(g, 5, scrX, scrY, 16, 1118481);
                    return;
                }

                if (variant == tileCode - 6 && lookupCost(getTile(x, y + 1), false) >= lookupCost(tileCode, false)) {
                    byte above = getTile(x, y - 1);
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, above >= 6 && above <= 8 ? 25 : 24);
                    return;
                }

                drawCursor(g, tileCode, scrX, scrY, variant, 4);
                return;
            case 12:
            case 28:
                if (variant == 0) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 23);
                    return;
                }
                break;
            case 13:
            case 29:
                if (variant == 1) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 23);
                    return;
                }
                break;
            case 14:
            case 30:
                if (variant == 2) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 23);
                    return;
                }
                break;
            case 25:
                if (variant == 0) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 22);
                    return;
                }
                break;
            case 26:
                if (variant == 1) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 22);
                    return;
                }
                break;
            case 27:
                if (variant == 2) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 22);
                    return;
                }
                break;
            case 37:
            case 38:
            case 39:
                if (BoardLogic.getTile(x, y) == 10) {
                    return;
                }

                if (variant == tileCode - 37 && lookupCost(getTile(x, y + 1), false) >= lookupCost(tileCode, false)) {
                    drawCellBlock(g, x, y, scrX, scrY, tileCode, 26);
                    return;
                }

                drawCursor(g, tileCode, scrX, scrY, variant, 1);
                return;
        }

        int frame = -1;
        byte below;
        if (variant == 0) {
            if (tileCode == 4) {
                below = getTile(x, y + 1);
                if (!autoPlay && (below >= 6 && below <= 8 || below >= 37 && below <= 39)) {
                    frame = 0;
                }
            }
        } else if (variant == 1 && tileCode == 5 && Main.diagonalAllowed[x % 8][y % 8]) {
            frame = 9;
        }

        if (frame == -1) {
            frame = tileTable[8][animationIndex[8] * tileCode + (3 + variant)];
        }

        if (frame == -1) {
            drawPlaceholder(g, tileTable[8][animationIndex[8] * tileCode + 2], scrX, scrY, 16, 0);
        } else {
            drawImageIndex(g, 17, scrX, scrY, frame);
        }
    }

    private static final void drawCursor(Graphics g, byte tileCode, int x, int y, int variant, int phase) {
        int frame = tileTable[8][animationIndex[8] * tileCode + (3 + variant)];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        setClipRect(g, x, y, 16, 16);
        // Scroll the frame vertically within the 16px cell
        int offset = (int) (lastSeed * phase % 16L);
        drawImageIndex(g, 17, x, y + offset - 16, frame);
        drawImageIndex(g, 17, x, y + offset, frame);
        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
        requestExit();
    }

}
