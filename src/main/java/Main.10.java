import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static int frameRate = 60;

    public static GameScreen screen;

    public static Display display;

    public static Graphics graphics;

    /* Screen dimensions */
    public static int screenWidth;

    public static int screenHeight;

    private static int cameraX;

    private static int cameraY;

    private static int cameraZoom;

    private static final int[] indexBuffer = new int[16];

    private static int frameCounter;

    public static int frameCounter2;

    private static int moveCount;

    private static final byte[] keyBuffer = new byte[16];

    private static final int[] colorTable2 = new int[16];

    private static int selectedCellIndex = -1;

    private static int hoverCellIndex = -1;

    private static int direction = 1;

    private static int animStep = 0;

    private static int levelMask = 0;

    private static int lastAction = -1;

    private static String message;

    private static int cacheKey;

    private static long elapsedMillis;

    public static final byte[] imageData = new byte[22120];

    private static int cursorX;

    private static DataInputStream dataStream;

    private static int currentMask;

    private static int buildingCount;

    private static int currentFrame;

    private static int foodAmount;

    private static int imageWidth;

    private static int imageHeight;

    private static int phase;

    private static int inputCode = -1;

    private static int counter;

    private static int cursorCellY;

    private static int lastEventCount;

    private int itemCount;

    private static byte[] textBytes = toBytes("");

    private static int appState;

    private static volatile int appState2;

    private int scrollSpeed;

    private int[] cursorPos = new int[2];

    public static int eventCounter;

    private static int bannerState;

    private static boolean isPaused;

    public static int selection;

    public static Actor[] actors;

    public static boolean cellChanged;

    private static int animFrame;

    public static byte cellTerrain;

    public static int rank;

    public static String label;

    public static int gold;

    public static boolean mapLoaded;

    public static int[] directionTable;

    public static boolean flashing;

    public static boolean soundEnabled;

    public static byte layer;

    public static byte[] saveData;

    public static boolean isNightMode;

    public static boolean hintShown;

    public static int tileX;

    public static int tileY;

    public static int pageCount;

    public static int savedCameraY;

    private static int animTimer;

    private static int cursorY2;

    public static int lastKeyA;

    public static int lastKeyB;

    public static int lastKeyC;

    public static String messageTextA;

    public static String hintText;

    public static String hintText2;

    /**
     * Selected cell (packed x/y, high bits), or Long.MIN_VALUE when there is none.
     */
    public static long gameTime;

    /**
     * Previous selected cell, packed like gameTime.
     */
    public static long elapsedTime;

    /**
     * Cached cost of selected tile.
     */
    public static int selectedCellFlags;

    public static int candidateX;

    public static int candidateY;

    public static int candidateFlags;

    public static byte aiMode;

    public static int lastPointer;

    public static int buildType;

    public static int buildX;

    public static int buildY;

    public static boolean hasPendingAction;

    public static Unit player;

    public static int overrideGridX;

    public static int overrideGridY;

    public static boolean isCityTurn;

    public static byte[] checkpointTiles;

    public static byte[] itemCounts;

    public static int completedMask;

    public static int cooldown;

    public static long lastMoveKey;

    public static boolean autoPlay;

    public static Actor focusActor;

    public static int animPhase;

    public static int colorPhase;

    public static int aiTick;

    public static String labelD;

    public static byte[] levelData;

    public static RecordStore recordStore;

    public static final void updateCameraPosition() {
        if (World.pendingY != -1) {
            if (colorPhase - World.pendingY > 60) {
                World.pendingY = -1;
                World.viewX = pageCount;
                World.viewY = savedCameraY;
            }
            return;
        }
        int prevViewX = World.viewX;
        int prevViewY = World.viewY;
        int tick = aiTick;
        int dirX = xDelta(tick);
        int dirY = yDelta(tick);
        if (World.pendingX == 0) {
            if (tick == 0)
                return;
            resetCameraToCell(tick);
        } else if (World.pendingX == 1) {
            tileX = (int) (player.position >> 32);
            tileY = (int) player.position;
        }
        int px = tileX;
        int py = tileY - 65536;
        int vx = World.viewX;
        int vy = World.viewY;
        int dx = px - vx;
        int absDx = dx < 0 ? -dx : dx;
        int dy = py - vy;
        int absDy = dy < 0 ? -dy : dy;
        if (World.pendingX == 0) {
            isWithinRange(dirX, dirY, px, py, vx, vy);
            return;
        }
        if (absDx <= 131072 && absDy <= 131072) {
            isWithinRange(dirX, dirY, px, py, vx, vy);
        } else {
            moveCameraTowardPlayer(max(32768, (absDx + absDy) / 16));
        }
        if (World.pendingX == 3) {
            int stepX = World.viewX - prevViewX;
            int stepY = World.viewY - prevViewY;
            int absStepX = stepX;
            if ((stepX < 0 ? -absStepX : absStepX) < 4096) {
                int absStepY = stepY;
                if ((stepY < 0 ? -absStepY : absStepY) < 4096) {
                    World.pendingX = 0;
                }
            }
        }
    }

    private static final boolean isWithinRange(int dirX, int dirY, int px, int py, int vx, int vy) {
        return World.scrollTo(World.pendingX == 0 && dirX == 0 ? vx : (vx * 90 + px * 10) / 100, World.pendingX == 0 && dirY == 0 ? vy : (vy * 90 + py * 10) / 100);
    }

    private static final boolean moveCameraTowardPlayer(int speed) {
        int dx = tileX - World.viewX;
        int dy = tileY - World.viewY;
        int signX = dx;
        int angle = angleFromVector((long)dx << 32 | (long)dy & 4294967295L);
        return World.scrollTo(Actor.offsetX(World.viewX, angle, speed), Actor.offsetY(World.viewY, angle, speed));
    }

    public static final void saveCameraAnchor() {
        if (World.pendingY == -1) {
            World.pendingY = colorPhase;
            pageCount = World.viewX;
            savedCameraY = World.viewY;
            int angle = randomMod(180) + 180;
            World.scrollTo(Actor.offsetX(World.viewX, angle, 40960), Actor.offsetY(World.viewY, angle, 40960));
        }
    }

    public static final void resetCameraToCell(int tick) {
        int dx = 0;
        int dy = 0;
        int unused1 = 0;
        int unused2 = 0;
        int gx;
        int gy;
        if (!player.isMoving) {
            gx = xDelta(tick);
            gy = yDelta(tick);
        } else {
            byte dir = player.directionMask;
            gx = overrideGridX == -1 ? xDelta(dir) : overrideGridX;
            gy = overrideGridY == -1 ? yDelta(dir) : overrideGridY;
        }
        int gridY = gy;
        int stepX = gx * 4096 * 16 * 3;
        int stepY = gridY * 4096 * 16 * 3;
        if (player.isMoving) {
            World.offsetX = stepX;
            World.offsetY = stepY;
        } else {
            World.offsetX = (stepX * 50 + World.offsetX * 50) / 100;
            World.offsetY = (stepY * 50 + World.offsetY * 50) / 100;
        }
        long pos = player.position;
        tileX = (int) (pos >> 32) + World.offsetX;
        tileY = (int) pos + World.offsetY;
    }

    public final void refreshState() {
        prepareState();
    }

    public static void checkSpecialTrigger() {
        if (isTriggerActive(34752, -1, -1, false, true)) {
            if (getElapsedTime() > 2500) {
                dispatchKey(30);
            }
        }
    }

    public static void resetCounters() {
        showHint(0);
        animTimer = 0;
        cursorY2 = getTickCount();
    }

    public static final void drawHud() {
        long col = 1407452203843745L;
        drawPackedRect(col, 0, 0);
        fillBackground(13386769);
        drawImageIndex(graphics, 70, (screenWidth - 176) / 2, screenHeight - 120, 0);
        restoreState2();
    }

    public static void showIntro() {
        showScreen(11534542L, 0);
    }

    public static void showTitleScreen() {
        showScreen(11534542L, 0);
    }

    public static void startNewGame() {
        drawScreenIfReady();
        showPlayerStats();
        drawHud();
        drawHealthBar();
    }

    public static void drawStatusBar() {
        if (isAnimating()) {
            drawScreenIfReady();
            showPlayerStats();
            drawMenu(false, false);
        }
        drawHud();
        drawSplash(aiMode);
        int eventCount = getDuration();
        int remaining = getRemainingTime();
        int elapsed = getElapsedTime();
        long col = 1407452203843745L;
        drawPackedRect(col, 0, 0);
        drawCorners();
        int barHeight = (elapsed * 120 / 3) / eventCount;
        drawImageIndex(graphics, 13 + aiMode, screenWidth / 2, 161 - barHeight, animTimer % 4);
        restoreState2();
        if (remaining <= 400) {
            drawCenteredBox(8, 7, 160, 63, 31, elapsed - (eventCount - 400), 400);
        }
        int tickCount = getTickCount();
        if (tickCount - cursorY2 > 100) {
            animTimer++;
            cursorY2 = tickCount;
        }
    }

    public final void paintOverlay() {
        drawFrameBorder();
        if (isAnimating()) {
            drawFrameBox(8, 7, 160, 63, 2236962, 10061960);
        }
        drawItemSlot(0, 23644671138267141L);
    }

    public final void updateOverlay() {
        drawFrameBorder();
    }

    private static void drawFrameBorder() {
        if (isAnimating()) {
            drawScreenIfReady();
            drawHud();
            drawMenu(false, true);
            long col = 1407452203843745L;
            drawPackedRect(col, 0, 0);
            drawCorners();
            restoreState2();
            drawSplash(aiMode);
            col = 1407452203843745L;
            drawPackedRect(col, 0, 0);
            drawImageIndex(graphics, 13 + aiMode, screenWidth / 2, 121, 0);
            restoreState2();
        }
    }

    public static void showCredits() {
        showScreen(11534542L, 0);
    }

    public static void drawMessageBox() {
        if (isAnimating()) {
            drawScreenIfReady();
            showPlayerStats();
            drawDialog(true);
            drawMessage(currentMessage());
        }
        drawMenuFrame(false, true);
    }

    public static void showPauseMenu() {
        showScreen(11534542L, 0);
        showPlayerStats();
        drawDialog(true);
        drawMessage(currentMessage());
        drawScrollingBackground();
    }

    public static void drawTitleMenu() {
        drawScreenIfReady();
        showPlayerStats();
        drawDialog(true);
        drawMessage(currentMessage());
    }

    public static final void drawMenuFrame(boolean flag, boolean flag2) {
        if (flag2) {
            long col = 1125925687656631L;
            drawPackedRect(col, 0, 0);
        }
        Graphics g;
        int x, y, w;
        if (flag) {
            g = graphics;
            x = 67;
            y = 13;
            w = 42;
        } else {
            g = graphics;
            x = 66;
            y = 15;
            w = 44;
        }
        drawImageIndex(g, x, y, w, 0);
        if (flag2) {
            restoreState2();
        }
    }

    private static void drawScrollingBackground() {
        long col = 1125925687656631L;
        drawPackedRect(col, 0, 0);
        int maxY = getDuration();
        int minY = min(maxY, getElapsedTime());
        int bandHeight = maxY - minY;
        int bandStep = (bandHeight * 9) / maxY;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int row = 0; row < 20; row++) {
            setClipRect(graphics, 0, row * 9, 168, bandStep);
            drawMenuFrame(false, false);
        }
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
        restoreState2();
    }

    public static String getCurrentMessage() {
        if (lastKeyA != -1) {
            return formatText(lastKeyA, messageTextA);
        }
        if (lastKeyB != -1) {
            return formatText(lastKeyB, hintText);
        }
        return formatText(lastKeyC, hintText2);
    }

    public static final void queueMessage(int index, boolean flag) {
        addMessage(index, flag, null);
    }

    public static final void addMessage(int index, boolean flag, String text) {
        if (flag) {
            if (getState2() == 24) {
                showHint(15);
            }
        }
        if (lastKeyA == -1) {
            lastKeyA = index;
            messageTextA = text;
        } else if (lastKeyB == -1) {
            lastKeyB = index;
            hintText = text;
        } else {
            lastKeyC = index;
            hintText2 = text;
        }
    }

    public static final boolean hasPendingMessages() {
        if (lastKeyA == -1 && lastKeyB == -1) {
            if (lastKeyC == -1) {
                return false;
            }
        }
        clearAllPressed();
        clearHeld();
        dispatchKey(29);
        return true;
    }

    public static void dismissMessage() {
        if (lastKeyA != -1) {
            lastKeyA = -1;
        } else if (lastKeyB != -1) {
            lastKeyB = -1;
        } else if (lastKeyC != -1) {
            lastKeyC = -1;
        }
        clearAllPressed();
        clearHeld();
    }

    public static void drawInventory() {
        drawMenu(true, true);
        drawBackdrop();
        if (isAnimating()) {
            drawPanel();
            drawSplash(aiMode);
        }
        int bottom = 7;
        if (isTimeLow()) {
            bottom += 105;
        }
        drawCenteredBox(8, bottom, 160, 63, 31, getElapsedTime(), getDuration());
    }

    public static void drawItemList() {
        if (isAnimating()) {
            drawMenu(true, true);
        }
        if (isAnimating()) {
            clearPanel();
            drawMenu(true, true);
            drawPanel();
        }
        if (isAnimating()) {
            drawSplash(aiMode);
        }
        int y;
        boolean nightMode;
        if (nightMode = isTimeLow()) {
            y = 105;
        } else {
            y = 0;
        }
        if (isAnimating()) {
            drawFrameBox(8, 7 + y, 160, 63, 2236962, 10061960);
        }
        drawItemSlot(y, 23644164332126213L);
    }

    private static final String formatText(int index, String text) {
        String result = getSoundName(index);
        if (text == null) {
            return result;
        }
        StringBuffer buffer = new StringBuffer(result);
        replacePlaceholder(buffer, 0, text);
        return buffer.toString();
    }

    public static boolean hasSelection() {
        return gameTime != Long.MIN_VALUE;
    }

    public static void handleCancel() {
        finishSelection2();
    }

    public static final void finishSelection2() {
        if (gameTime == Long.MIN_VALUE) {
            return;
        }
        byte tile = getTile((int) (gameTime >> 32), (int) gameTime);
        boolean isUnitTile;
        if (tile >= 12) {
            isUnitTile = tile <= 14;
        } else {
            isUnitTile = false;
        }
        if (isUnitTile) {
            moveUnit(player.directionMask);
        }
        clearPressed(8);
    }

    public static final void moveUnit(int dir) {
        if (gameTime == Long.MIN_VALUE) {
            return;
        }
        showHint(14);
        int cx = (int) (gameTime >> 32);
        int cy = (int) gameTime;
        int cell = World.offsetOf(cx, cy);
        World.packCell(World.packedCells, cell, cx, cy, selectedCellFlags, World.cellKindAt(cell), dir);
        if (dir == 0) {
            return;
        }
        int nx = World.getKind(World.packedCells, cell);
        int ny = World.getFlags(World.packedCells, cell);
        byte curTile = getTile(nx, ny);
        int cost = lookupCost(curTile, false);
        int tx = nx + xDelta(dir);
        int ty = ny + yDelta(dir);
        if (canMoveTo(nx, ny, tx, ty)) {
            updateCellState(cell, nx, ny);
            return;
        }
        byte targetTile = getTile(tx, ty);
        byte targetKind = World.getTile(tx, ty);
        int targetCost = lookupCost(targetTile, false);
        boolean isRoadTile;
        isRoadTile = targetTile >= 6 ? targetTile <= 8 : false;
        if (!isRoadTile) {
            isRoadTile = targetTile >= 37 ? targetTile <= 39 : false;
            if (!isRoadTile) {
                isRoadTile = World.isCrystalCode(targetKind);
            }
        }
        if (isRoadTile) {
            targetCost--;
        }
        int costDelta = targetCost - cost;
        if (costDelta < -1) {
            curTile = (byte)(curTile + costDelta + 1);
        }
        if (hasUnitAtCell(tx, ty)) {
            updateCellState(cell, nx, ny);
            return;
        }
        if (isPassable(tx, ty)) {
            boolean flag;
            flag = targetTile >= 34 ? targetTile <= 36 : false;
            if (flag) {
                if (targetKind < 0) {
                    targetTile = (byte) World.getDepth(directionTable, -targetKind);
                }
            }
            Unit unit = findUnit(tx, ty);
            if (unit != null) {
                placeSegment(unit, tx, ty, null);
            }
        } else {
            resetAttackMarkers(tx, ty);
            World.setTile(tx, ty, (byte) 0);
        }
        byte kind = World.cellKindAt(cell);
        World.paintArea(nx, ny, kind, true);
        boolean isUnitKind;
        isUnitKind = kind >= 12 ? kind <= 14 : false;
        int moveTileX, moveTileY;
        byte moveFlag;
        if (isUnitKind) {
            moveTileX = nx;
            moveTileY = ny;
            moveFlag = (byte)(-World.findCell(nx, ny, lookupCost(kind, false)));
        } else {
            moveTileX = nx;
            moveTileY = ny;
            moveFlag = 0;
        }
        World.setTile(moveTileX, moveTileY, moveFlag);
        markColumnDirty(nx, ny);
        updateNearbyEntities(nx, ny);
        World.paintArea(tx, ty, curTile, true);
        boolean isCrystal = World.isCrystalCode(targetKind);
        int markFlag, markY;
        byte markValue;
        if (isCrystal) {
            markFlag = tx;
            markY = ty;
            markValue = 65;
        } else {
            markFlag = tx;
            markY = ty;
            markValue = (byte) -cell;
        }
        World.setTile(markFlag, markY, markValue);
        markColumnDirty(tx, ty);
        cost = lookupCost(curTile, false);
        World.packCell(World.packedCells, cell, tx, ty, cost, targetTile, dir);
        boolean isUnitTile = curTile >= 12 ? curTile <= 14 : false;
        if (isUnitTile) {
            updateCellState(cell, tx, ty);
        }
        if (autoPlay && World.isCrystalCode(targetKind)) {
            advanceLevel();
        }
        updateCursorPosition(player.position);
    }

    private static final boolean canMoveTo(int x1, int y1, int x2, int y2) {
        if (!isCellInBounds(x2, y2)) {
            return true;
        }
        byte fromTile = getTile(x1, y1);
        byte toTile = getTile(x2, y2);
        int fromCost = lookupCost(fromTile, false);
        int toCost = lookupCost(toTile, false);
        if (toTile != 0) {
            if (toTile != 10) {
                byte toKind = World.getTile(x2, y2);
                if (toKind != 0) {
                    if (toKind >= 0) {
                        if (toKind != 10) {
                            if (toKind != 15) {
                                if (toKind != 47) {
                                    if (toKind != 49) {
                                        if (toKind != 50) {
                                            if (toKind != 57) {
                                                if (toKind != 58) {
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                int delta = toCost - fromCost;
                if (delta >= 0) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    private static final boolean hasUnitAtCell(int x, int y) {
        Actor actor = getActorAt(x, y);
        while (actor != null) {
            Actor current = actor;
            if (actor.isInteractive()) {
                return true;
            }
            actor = actor.getSlotOwner();
        }
        return false;
    }

    private static final void resetAttackMarkers(int x, int y) {
        byte count = -1;
        Actor[] found = new Actor[10];
        Actor actor = getActorAt(x, y);
        while (actor != null) {
            Actor current = actor;
            if (actor.isAlive()) {
                found[++count] = current;
            }
            actor = actor.getSlotOwner();
        }
        for (int k = 0; k <= count; k++) {
            found[k].processUpdate();
        }
    }

    private static void updateCellState(int cell, int x, int y) {
        World.packCell(World.packedCells, cell, x, y, World.getCount(World.packedCells, cell), World.cellKindAt(cell), 0);
    }

    public static final void updateCursorPosition(long pos) {
        if (!mapLoaded) {
            selectedCellFlags = Integer.MIN_VALUE;
            gameTime = Long.MIN_VALUE;
            return;
        }
        int px = (int) (pos >> 32);
        int py = (int) pos;
        int cx = toCell(px);
        int cy = toCell(py);
        candidateX = Integer.MIN_VALUE;
        candidateY = Integer.MIN_VALUE;
        candidateFlags = Integer.MIN_VALUE;
        byte dir = player.directionMask;
        tryCommitMove(cx + xDelta(dir), cy + yDelta(dir));
        long result;
        if (candidateY == Integer.MIN_VALUE) {
            result = Long.MIN_VALUE;
        } else {
            int rx = candidateX;
            int ry = candidateY;
            result = (long)rx << 32 | (long)ry & 4294967295L;
        }
        gameTime = result;
        selectedCellFlags = candidateFlags;
        if (elapsedTime < 0L && gameTime > 0L || elapsedTime > 0L && gameTime < 0L) {
            reloadLevel();
        }
        elapsedTime = gameTime;
    }

    private static final boolean tryCommitMove(int x, int y) {
        byte tile = getTile(x, y);
        int cost = lookupCost(tile, false);
        boolean isUnitTile;
        if (tile >= 12) {
            isUnitTile = tile <= 14;
        } else {
            isUnitTile = false;
        }
        if (isUnitTile) {
            int dist = 4096 * (cost - 1) - player.offsetX;
            if ((dist < 0 ? -dist : dist) >= 2048) {
                return false;
            }
            if (canMoveTo(x, y, x + signum(x - player.lookX), y + signum(y - player.lookY))) {
                return false;
            }
            candidateX = x;
            candidateY = y;
            candidateFlags = cost;
            return true;
        }
        return false;
    }

    public static final void drawTerrainCell() {
        int px = (int) (gameTime >> 32);
        int py = (int) gameTime;
        int cellX = px * 65536 + 32768;
        int cellXShift = cellX >> 12;
        int cellY = lookupCost(getTile(px, py), false) * 16 + 1;
        int cellYShift = py * 65536 + 32768;
        int offY = (cellYShift >> 12) - cellY;
        int offXCopy = cellXShift;
        long packed = ((long)offXCopy << 32) | ((long)offY & 4294967295L);
        drawWave((int) (packed >> 32), (int) packed, colorPhase, 6724044, 10053171, 4, 32, 15, 750);
    }

    public static void restoreTurnState() {
        Unit unit;
        byte state;
        if (lastPointer == aiMode) {
            unit = player;
            state = 1;
        } else {
            unit = player;
            state = 13;
        }
        unit.setState(state);
        World.pendingX = 0;
        clearHeld();
        clearAllPressed();
        reloadLevel();
    }

    public final void restoreTurnInstance() {
        lastPointer = aiMode;
        restoreTurnState();
    }

    public static void endTurn() {
        int keyDir;
        if ((keyDir = getKeyDirection()) != 1) {
            if (keyDir != 8) {
                if (keyDir != 4) {
                    if (keyDir == 2) {
                        moveSelection(1);
                    }
                } else {
                    moveSelection(1);
                }
            } else {
                moveSelection(-1);
            }
        } else {
            moveSelection(-1);
        }
        clearAllPressed();
        clearHeld();
    }

    public static void buildUnit() {
        int tx = buildX;
        int ty = buildY;
        int type = buildType;
        byte tile = getTile(tx, ty);
        int cost = lookupCost(tile, false);
        long cellPos = cellCenter(tx, ty);
        int costCopy = cost;
        focusActor = Actor.create((byte)(10 + type - 33), cellPos, costCopy << 12);
        World.setTile(tx, ty, (byte) 0);
        markColumnDirty(tx, ty);
        World.paintArea(tx, ty, tile, false);
        buildType = Integer.MIN_VALUE;
        clearPressed(8);
    }

    public static boolean isBuildPending() {
        return buildType != Integer.MIN_VALUE;
    }

    public static void drawUnitInfo() {
        drawMenu(true, true);
        drawBackdrop();
        if (isAnimating()) {
            drawPanel();
        }
        drawSplash(aiMode);
        drawCenteredBox(8, 27, 160, 36, 18, getElapsedTime(), getDuration());
    }

    public static void drawCityInfo() {
        if (isAnimating()) {
            drawPanel();
        }
        if (isAnimating()) {
            drawSplash(player != null && World.isSpinCode(player.state) ? lastPointer : aiMode);
            showPlayerStats();
        }
        if (player != null) {
            if (player.state == 11) {
                int tickCount = getTickCount();
                drawMenuSlots(tickCount);
            }
        }
    }

    public static final void markDirtyIfBuilt(Actor actor) {
        int index = actor.subtype - 10;
        gold = applyBonus(index, gold, -1, null, false, true);
        lastPointer = index;
        player.setState((byte) 14);
        if (focusActor == actor) {
            focusActor = null;
        }
        markDirty(true);
    }

}
