import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static int frameRate = 60;

    public static GameScreen screen;
    public static Display display;
    public static Main instance;
    public static final Object lock = new Object();

    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    private static int auxCounter;
    private static final int[] indexBuffer = new int[16];
    public static int frameCounter;
    private static final byte[] keyBuffer = new byte[16];
    private static Object loadLock;
    private static String message;
    public static int lastTick;
    public static int gameState;
    public static final byte[] imageData = new byte[22120];
    private static byte[] dataBuffer;
    private static byte[][] chunks = new byte[3][];
    private static int inputCode = -1;
    private static long lastActionTime;
    public static int[][] tileTable;
    public static int[] animationIndex;
    private static byte[] rawData;
    private static byte[] firstResource = loadResource("");
    private static byte[] secondResource = loadResource("");
    private static int flag;
    private int splashStartTime;
    private static int runState;
    private static int loadIndex;
    private static int loadCount;
    private static int loadTotal;
    private static int loadPhase;
    private static boolean busyFlag;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    public static int mapWidth;
    public static int mapHeight;
    public static Actor[] actors;
    public static boolean stageFlag;
    public static int animationFrame;
    private static int idleTicks;
    public static byte gameMode;
    public static byte cursorIndex;
    public static byte currentLevel;
    public static int maxScroll;
    public static int rank;
    public static int playerCount;
    public static boolean mapLoaded;
    public static int flags;
    public static boolean optionFlag;
    public static byte cursorCol;
    public static byte[] itemTypes;
    private static int loadState;
    public static boolean statusFlag;
    public static boolean promptShown;
    public static boolean statusActive;
    public static int cameraX;
    public static int cameraY;
    private static int pressX;
    private static int pressY;
    public static String titleText;
    public static String subtitleText;
    public static long gameTime;
    public static byte aiMode;
    public static int lastPointer;
    public static int selectionTime;
    public static int buildType;
    public static int buildX;
    public static int buildY;
    public static Unit player;
    public static int prevHead;
    private static int targetCol;
    private static int targetRow;
    private static int pendingCount;
    public static int lastMoveTick;
    public static boolean isCityTurn;
    public static boolean paused;
    public static String[] textLines;
    public static int lastMenu;
    public static boolean dirty;
    public static int deadlineTick;
    public static boolean hasTutorial;
    public static int growCount;
    public static byte[] checkpointTiles;
    public static int checkpointSize;
    public static byte[] itemCounts;
    public static boolean alive;
    public static int completedMask;
    public static int cooldown;
    public static int dialogState;
    private int pendingTicks;
    private RecordStore recordStore;
    public static Settings config;
    public static long timestamp;
    public static boolean firstRun;
    public static Actor focusActor;
    public static int colorPhase;
    public static boolean isInitialized;
    public static boolean inGame;
    public static int aiTick;
    public static int rotation;
    public static int dirtyCount;
    public static int barTop;
    public static int barRight;

    public static final void drawSplash(int tier) {
        pushPackedRect(42784935195443216L, 0, 0);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, -154);

        int frame = deadlineTick != -2 && (deadlineTick == -1 || player.stateTicks % 2 != 0) ? 36 + tier : 40;
        drawUnitIcon(graphics, (screenWidth - 16) / 2, (screenHeight - 16) / 2, tier, frame);

        popRect();
    }

    public static final void drawUnitIcon(Graphics g, int x, int y, int tier, int frame) {
        if (hasImage(frame)) {
            drawImageIndex(g, frame, x, y, tier);
        } else {
            g.setColor(tierColor(tier));
            g.fillArc(x, y, 16, 16, 0, 360);
            drawImageIndex(g, 40, x, y, 0);
        }
    }

    public static final void drawMenuSlots(int time) {
        drawPanel(8, 27, 160, 36, 0, 10061960);

        for (int i = 0; i < 4; i++) {
            pushRect(24 + i * 32, 29, 32, 32);
            drawSlot(time, i);
            popRect();
        }
    }

    private static final void drawSlot(int time, int slot) {

        int cx = screenWidth / 2 - 8;
        int cy = screenHeight / 2 - 8;

        if (isAvailable(slot, playerCount)) {

            if (slot == lastPointer) {

                int shade = 17;
                int step = pulseStep(51, time - selectionTime + 400, 4);
                int size = 31;

                // the glow shrinks faster with each ring
                for (int i = 0; i < size; i++) {

                    size -= i;

                    graphics.setColor(shade << 8 | shade);
                    graphics.fillArc(
                            (screenWidth - size) / 2,
                            (screenHeight - size) / 2,
                            size, size,
                            0, 360
                    );

                    if (shade + step < 255) {
                        shade += step;
                    }
                }
            }

            drawUnitIcon(graphics, cx, cy, slot, 36 + slot);
            return;
        }

        // unavailable: just gray icon
        drawImageIndex(graphics, 40, cx, cy, slot);
    }

    private static final void moveSelection(int direction) {

        int startSlot = lastPointer;

        do {
            lastPointer = (4 + lastPointer + direction) % 4;
        } while (!isAvailable(lastPointer, playerCount) && lastPointer != startSlot);

        // reset selection animation
        if (startSlot != lastPointer) {
            selectionTime = getTickCount();
        }
    }

    public static boolean isSoundOn() {
        return isCityTurn;
    }

    public static final void processUnitTurn(Unit unit) {
        if (paused) {
            if (Level.phase == 0) {
                paused = false;
                showMessage(66, false);
            }
            return;
        }

        int tileX = unit.tileX;
        int tileY = unit.tileY;

        byte tile = getTerrain(tileX, tileY);

        if (tile >= 34 && tile <= 36) {
            autoScroll();
        }

        // handle movement direction
        if (aiTick != 0) {
            int dx = xDelta(aiTick);
            int dy = yDelta(aiTick);

            int nextX = tileX + dx;
            int nextY = tileY + dy;

            byte nextTile = getTerrain(nextX, nextY);

            int flags = lookupCost(nextTile, false);

            if (unit.isNear(nextTile, nextX, nextY, dx, dy)) {
                autoScroll();
                return;
            }

            boolean isConveyor = (nextTile == 23 || nextTile == 24);

            if (isConveyor && ((unit.variant >> 12) + 1 == flags)) {
                byte material = Level.getObject(nextX, nextY);

                if (Level.isBuildSite(material)) {
                    buildType = material;
                    buildX = nextX;
                    buildY = nextY;
                    reloadLevel();
                }
            }

            boolean windBlock = (nextTile >= 12 && nextTile <= 14);

            boolean canMove = !windBlock || flags != ((unit.variant >> 12) + 1);

            unit.moveDir(aiTick, canMove, true);

            updateCursorPosition(player.position);
        }

        // =========================
        // BUILD MODE CANCEL CHECK
        // =========================
        if (buildType != Integer.MIN_VALUE) {
            boolean canceled = true;

            for (int x = tileX - 1; x <= tileX + 1 && canceled; x++) {
                for (int y = tileY - 1; y <= tileY + 1 && canceled; y++) {
                    byte t = Level.getObject(x, y);
                    if (Level.isBuildSite(t)) {
                        canceled = false;
                    }
                }
            }

            if (canceled) {
                buildType = Integer.MIN_VALUE;
                reloadLevel();
            }
        }

        updateInput();
    }

    public static final void updateInput() {

        if (isKeyHeld(42) || isKeyPressed(8) || isKeyHeld(53)) {
            processPending();
        }
    }

    private static void processPending() {

        if (gameTime != Long.MIN_VALUE) {
            finishSelection();
        } else if (buildType != Integer.MIN_VALUE) {
            buildUnit();
        } else {
            processAiMove();
        }

        clearHeld();
        clearAllPressed();
    }

    public static final void setTarget(int col, int row, int pending) {
        Main.targetCol = col;
        Main.targetRow = row;
        Main.pendingCount = pending;
    }

    public static final void moveToTarget() {

        long targetAddr = cellCenter(targetCol, targetRow);
        player.setPosition(targetAddr);

        int dir;

        if (pendingCount == 0) {

            if (Level.targetX == -1) {
                dir = 4;
            } else {

                dir = directionTo(
                        Level.targetX - targetCol,
                        Level.targetY - targetRow
                );
            }

        } else {
            dir = pendingCount;
        }

        player.setDirection(dir);

        updateCursorPosition(player.position);
    }

    public static final boolean isTimeLow() {

        int topVisibleRow = Level.viewY >> 12;
        return player.cellY - 15 < topVisibleRow;
    }

    public static final void drawSprite(Unit unit) {

        autoScroll();

        if (handleUnit(unit)) {
            return;
        }

        if (unit.isActive()) {

            unit.onUpdate();

            Actor.create(
                    unit.subtype == 3 ? (byte) 0 : (byte) 1,
                    unit.position,
                    unit.variant
            );

        }
    }

    public static final void processAiMove() {

        if (aiMode == 3) {
            return;
        }

        if (gameTime != Long.MIN_VALUE) {
            return;
        }

        if (colorPhase - lastMoveTick < 500) {
            return;
        }

        if (aiMode == 0) {
            performMove();
        } else {
            int power = player.isMoving ? 0x8000 + player.getSpeed() : 0x8000;
            int cost = aiMode == 1 ? 0x4000 : 0x1000;

            Projectile.fire(
                    instance,
                    player,
                    player.position,
                    flagToAngle(player.directionMask),
                    player.directionMask == 4 ? cost : cost + 0x3000,
                    power,
                    aiMode == 2
            );
        }

        lastMoveTick = colorPhase;
    }

    private static void performMove() {

        Unit current = player;
        long pos = current.position;
        byte direction = current.directionMask;

        // move one tile forward
        int newX = (int) (pos >> 32) + xDelta(direction) * 4096 * 0x10;
        int newY = (int) pos + yDelta(direction) * 4096 * 0x10;

        int variant = current.variant;

        int toCol = toCell(newX);
        int toRow = toCell(newY);

        int centerX = toCol * 0x10000 + 0x8000;
        int centerY = toRow * 0x10000 + 0x8000;

        long centerAddr = ((long) centerX << 32) | (centerY & 0xffffffffL);

        byte destTile = getTerrain(toCol, toRow);
        int baseCost = lookupCost(destTile, false);

        byte srcTile = getTerrain(current.tileX, current.tileY);
        int srcCost = lookupCost(srcTile, false);

        long targetAddr = ((long) newX << 32) | (newY & 0xffffffffL);

        if (baseCost - srcCost == 1
                && (destTile >= 25 && destTile <= 27)) {

            Level.setTerrain(toCol, toRow,
                    Level.terrainForHeight(baseCost - 1),
                    true
            );

            Actor.create(
                    (byte) 8,
                    centerAddr,
                    lookupCost(getTerrain(toCol, toRow), false) << 12
            );

            updateNearbyEntities(toCol, toRow);

            Actor.create((byte) 7, targetAddr, variant);
            Actor.create((byte) 6, targetAddr, variant);
            return;
        }

        if (baseCost != srcCost) {
            return;
        }

        boolean handled = false;

        if (!isTileBlocked(toCol, toRow, srcCost)) {

            // look for a unit ahead, on the current tile, then one tile further
            Unit other = (Unit) Level.findActor(toCol, toRow, 9, -1, -1, current);

            if (other == null) {
                other = (Unit) Level.findActor(current.tileX, current.tileY, 9, -1, -1, current);
            }

            if (other == null) {
                other = (Unit) Level.findActor(
                        toCol + xDelta(direction),
                        toRow + yDelta(direction),
                        9,
                        -1,
                        -1,
                        current
                );
            }

            if (other != null && other.isActive()) {
                byte type = other.getSlotValue();

                boolean specialType = (type == 10 || type == 11);

                if (specialType || lookupCost(type, false) == srcCost) {
                    other.onUpdate();

                    Actor.create((byte) 7, other.position, other.variant);
                    Actor.create((byte) 6, other.position, other.variant);
                    handled = true;
                }
            }
        }

        if (!handled) {
            Actor.create((byte) 7, targetAddr, variant);
            Actor.create((byte) 6, targetAddr, variant);
        }
    }

    public static final void setScroll(int value) {

        if (dirty || prevHead != -1) {
            return;
        }

        lastMenu = Math.max(0, value);
        lastMenu = Math.min(lastMenu, maxScroll);

    }

    public static final boolean dismissPrompt() {
        if (prevHead == -1) {
            return false;
        }
        dispatchKey(28);
        return true;
    }

    public static final void scrollBy(int delta) {
        setScroll(limit(maxScroll, lastMenu + delta));
    }

    public static final void autoScroll() {

        if (colorPhase - deadlineTick < 600) {
            return;
        }

        if (player.state != 1) {
            return;
        }

        setScroll(Math.max(0, lastMenu - 3000));
        saveCameraAnchor();

        deadlineTick = colorPhase;

        markDirty(true);
    }

    public static final void drawScrollBar() {

        int color;

        if (deadlineTick != -1) {
            color = (player.stateTicks % 2 == 0)
                    ? 12316415
                    : 16711680;
        } else if (focusActor != null
                && (focusActor.subtype == 15 || focusActor.subtype == 14)) {

            color = (player.stateTicks % 2 == 0)
                    ? 0xAAAA
                    : 0xFFFFFF;
        } else {
            color = 12316415;
        }

        drawProgressBar(
                7600601768132615L,
                4491434,
                1122901,
                color,
                lastMenu,
                maxScroll,
                rank * 120 / 99
        );

        growCount = lastMenu;
    }

    public static final void recordTileFlags() {

        int index = 0;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {

                byte tileValue = Level.getObject(x, y);

                if (tileValue == 21 || tileValue == 64 || Level.isCollectible(tileValue)) {

                    setFrameFlag(index, tileValue == 64);

                    index++;
                }
            }
        }
    }

    public static final void syncTileFlags() {

        int index = 0;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {

                byte tileValue = Level.getObject(x, y);

                if (tileValue == 21 || Level.isCollectible(tileValue)) {

                    if (isTileFlagged(index)) {
                        Level.setObject(x, y, (byte) 64);
                    }

                    index++;
                }
            }
        }
    }

    public static final void consumeItem(int amount) {

        byte t = itemTypes[cursorIndex];

        itemCounts[t] -= amount;

        if (itemCounts[t] == 0) {
            showMessage(83, false);
        }
    }

    public static final void spawnEntity(int x, int y, byte mode) {

        if (mode == 21 && rank == 25) {
            if (focusActor == null || focusActor.subtype != 14) {
                showMessage(67, true);
            }
        }

        focusActor = Actor.create(
                mode == 21 ? (byte) 14 : (byte) 15,
                cellCenter(x, y),
                0
        );

        if (mode == 21) {
            consumeItem(1);
            Level.setObject(x, y, (byte) 64);

        } else if (Level.isCollectible(mode) || mode == 65) {

            Level.setObject(x, y, (byte) (mode == 65 ? 0 : 64));

            // popup once
            if (!hasTutorial) {
                showMessage(78, true);
                hasTutorial = true;
            }
        }

        markColumnDirty(x, y);
    }

    public static final void ensureFlagBuffer() {
        if (checkpointTiles != null) {
            return;
        }

        checkpointSize = getLevelCount() * 8;
        checkpointTiles = new byte[checkpointSize];
    }

    public static final void clearFlags() {
        ensureFlagBuffer();

        for (int i = 0; i < checkpointSize; i++) {
            checkpointTiles[i] = 0;
        }
    }

    public static final int loadFlags(byte[] src, int srcOffset) {
        ensureFlagBuffer();

        System.arraycopy(src, srcOffset, checkpointTiles, 0, checkpointSize);

        return srcOffset + checkpointSize;
    }

    public static final int saveFlags(byte[] dest, int destOffset) {
        ensureFlagBuffer();

        System.arraycopy(checkpointTiles, 0, dest, destOffset, checkpointSize);

        return destOffset + checkpointSize;
    }

    public static final int loadItemCounts(byte[] src, int srcOffset) {

        itemCounts = new byte[cursorCol];

        System.arraycopy(src, srcOffset, itemCounts, 0, cursorCol);

        return srcOffset + cursorCol;
    }

    public static final int saveItemCounts(byte[] dest, int destOffset) {

        System.arraycopy(itemCounts, 0, dest, destOffset, cursorCol);

        return destOffset + cursorCol;
    }

    // one bit per tile, eight bytes per level
    private static final boolean isTileFlagged(int index) {

        int byteIndex = cursorIndex * 8 + index / 8;
        int bitMask = 1 << (index % 8);

        return (checkpointTiles[byteIndex] & bitMask) != 0;
    }

    private static final void setFrameFlag(int index, boolean value) {

        int byteIndex = cursorIndex * 8 + index / 8;
        int bitMask = 1 << (index % 8);

        if (value) {
            checkpointTiles[byteIndex] |= bitMask;
        } else {
            checkpointTiles[byteIndex] &= ~bitMask;
        }
    }

    public static final void advanceLevel() {

        if (alive) {
            return;
        }

        Actor actor = firstActor();

        while (actor != null) {
            if (actor.type == 9 && ((Unit) actor).isActive()) {
                return;
            }
            actor = actor.findNextActive();
        }

        player.setState((byte) 0);
        Level.phase = 2;

        long coord = findTileCoord((byte) 9);
        if (coord != Long.MIN_VALUE) {

            stopSound();
            animationFrame = -1;
            setStatusCode(12);

            moveEntityAt((int) (coord >> 32), (int) coord);
        }
    }

    public static final boolean moveEntityAt(int x, int y) {

        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return false;
        }

        byte type = Level.getObject(x, y);

        if (type != 9) {
            return false;
        }

        // clear tile
        Level.setObject(x, y, (byte) 0);

        // convert to world position
        int worldX = x * 0x10000 + 0x8000;
        int worldY = y * 0x10000 + 0x8000;

        cameraX = worldX;
        cameraY = worldY;

        byte tileType = getTerrain(x, y);

        markColumnDirty(x, y);

        int height = tileTable[8][animationIndex[8] * tileType + 0];

        Level.setTerrain(
                x,
                y,
                (height == 2 ? (byte) 4 : (byte) 1),
                true
        );

        // spawn effects
        long key = (((long) worldX) << 32) | (worldY & 0xffffffffL);
        int frame = (height - 1) << 12;

        Actor.create((byte) 9, key, frame);
        Actor.create((byte) 7, key, frame);
        Actor.create((byte) 6, key, frame);

        markNeighbors(x, y);
        updateNearbyEntities(x, y);

        return true;
    }

    public static final void finishLevel() {

        Actor blocked = findEntityAt(0xA, 9);
        long entityPos = findTileCoord((byte) 0x9);

        if (blocked == null && entityPos == Long.MIN_VALUE) {

            stopSound();
            setStatusCode(8);

            alive = true;

            showMessage(75, false);

            Level.phase = 3;
            cameraX = (int) (player.position >> 32);
            cameraY = (int) player.position;

            player.setState((byte) 1);

        } else if (entityPos != Long.MIN_VALUE) {

            moveEntityAt(
                    (int) (entityPos >> 32),
                    (int) entityPos
            );
        }
    }

    public static final void markLevelComplete() {
        completedMask |= 1 << cursorIndex;
    }

    public final void beginSave() {

        prepareState();

        dialogState = 6;
        cooldown = 0;
    }

    public final void stepSave() {

        if (cooldown == 0) {
            restoreSave();
            resetSaveState();
            cooldown++;
        } else {
            performSaveStep();
        }
    }

    // one step of the save per call, driven by cooldown
    public final void performSaveStep() {

        try {

            switch (cooldown) {

                case 0:
                    firstRun = true;
                    saveGame();
                    break;

                case 1:

                    pendingTicks = 0;

                    pendingTicks = writeHeader(imageData, pendingTicks);

                    imageData[pendingTicks++] = (byte) (isInitialized ? 1 : 0);
                    imageData[pendingTicks++] = (byte) (inGame ? 1 : 0);
                    imageData[pendingTicks++] = (byte) (Level.hintsShown ? 1 : 0);
                    imageData[pendingTicks++] = (byte) (firstRun ? 1 : 0);
                    imageData[pendingTicks++] = player.state;
                    imageData[pendingTicks++] = cursorIndex;
                    imageData[pendingTicks++] = currentLevel;

                    pendingTicks = writeIntLE(imageData, pendingTicks, playerCount);

                    imageData[pendingTicks++] = aiMode;

                    pendingTicks = writeIntLE(imageData, pendingTicks, flags);

                    imageData[pendingTicks++] = (byte) (mapLoaded ? 1 : 0);

                    pendingTicks = saveFlags(imageData, pendingTicks);
                    pendingTicks = saveItemCounts(imageData, pendingTicks);

                    pendingTicks = writeIntLE(imageData, pendingTicks, maxScroll);

                    imageData[pendingTicks++] = (byte) (hasTutorial ? 1 : 0);

                    pendingTicks = writeIntLE(imageData, pendingTicks, lastMenu);

                    break;

                case 2:
                    recordStore = RecordStore.openRecordStore("", true);
                    break;

                case 3:
                    if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(imageData, 0, pendingTicks);
                    } else {
                        recordStore.setRecord(1, imageData, 0, pendingTicks);
                    }
                    break;

                case 4:
                    recordStore.closeRecordStore();
                    break;

                case 5:
                    break;

                default:
                    recordStore = null;
                    dispatchKey(30);
                    break;
            }

            cooldown++;

        } catch (Exception e) {
            recordStore = null;
            dispatchKey(30);
        }
    }

    public static final void restoreState() {
        clearDirty();
        advanceRotation();
    }

    // little-endian 32-bit read
    public static final int readInt(byte[] buf, int off) {
        return buf[off] & 0xFF
                | buf[off + 1] << 8 & 0xFF00
                | buf[off + 2] << 16 & 0xFF0000
                | buf[off + 3] << 24 & ~0xFFFFFF;
    }

}
