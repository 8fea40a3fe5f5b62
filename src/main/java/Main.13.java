import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements javax.microedition.media.PlayerListener, Runnable {

    private static final void drawCell(Graphics graphics, byte cellType, int x, int y) {
        boolean isSwitch = Level.isSwitchCode(cellType);
        int index;
        if ((index = itemTypes[cursorIndex]) == -1) index = cellType - 38;

        int highlight = (((cellType == 37) || (isSwitch && hasTarget(index))) ? 1 : 0);
        int color = 2258841 + blend(2236979, colorPhase, highlight != 0 ? 1 : 5);

        if (highlight != 0) {
            if ((cellType == 37) || (index == 6) || (itemCounts[index] != 0)) {
                graphics.setColor(color);
                graphics.fillRect(x, y, 16, 16);
            } else {
                graphics.setColor(7824998);
                graphics.fillRect(x, y, 16, 16);
                return;
            }
        } else {
            graphics.setColor(2258841);
            graphics.fillRect(x, y, 16, 16);
            graphics.setColor(color);
            graphics.drawRect(x + 1, y + 1, 13, 14);

            String label;
            if ((isSwitch) && ((label = labels[cellType - 38]) != null)) {
                int i;
                drawStringAt(i = byteToIndex((byte) 1), graphics, label, x + (16 - countOccurrences(i, label)) / 2, y + (16 - getFontDescent(i)) / 2, 20);
            }
        }
        requestExit();
    }

    // Each map cell has four 8x8 quarter entries in levelData; -1 marks an empty quarter.
    private static final void drawCellBlock(Graphics graphics, int tileX, int tileY, int x, int y, byte cellType, int imageIndex) {
        int offset = 2;
        byte kind = cellType;
        int layer = 8;
        int frame = tileTable[layer][(int) (animationIndex[layer]) * kind + offset];
        int base = (tileX + tileY * mapWidth) * 4;
        byte c0 = levelData[base];
        byte c1 = levelData[base + 1];
        byte c2 = levelData[base + 2];
        byte c3 = levelData[base + 3];
        if ((c0 == -1) && (c1 == -1) && (c2 == -1) && (c3 == -1)) {
            drawBlankCell(graphics, frame, x, y, 16, 0);
            return;
        }
        int flags = (hasImage(imageIndex) ? getImageFlags(imageIndex) : 0);
        int color = (((cellType >= 37) && (cellType <= 39)) ? 1 : 0) != 0
                ? 2228224 : 2236962;
        drawSubCell(graphics, x, y, imageIndex, frame, color, flags, c0);
        drawSubCell(graphics, x + 8, y, imageIndex, frame, color, flags, c1);
        drawSubCell(graphics, x, y + 8, imageIndex, frame, color, flags, c2);
        drawSubCell(graphics, x + 8, y + 8, imageIndex, frame, color, flags, c3);
    }

    private static final void drawSubCell(Graphics graphics, int x, int y, int imageIndex, int frame, int color, int flags, int cell) {
        if (cell == -1) {
            drawBlankCell(graphics, frame, x, y, 8, 0);
        } else if (flags == 0) {
            drawBlankCell(graphics, frame, x, y, 8, ((cell % 8 < 4) ? color : 0));
        } else {
            drawImageIndex(graphics, imageIndex, x, y, cell);
        }
    }

    private static final void drawTileNumber(Graphics graphics, int x, int y, int value) {
        graphics.setColor(
                (value == -1) ? 13421772
                        : (switch (value / 10) {
                            default ->
                                5592405;
                            case 0 ->
                                13369344;
                            case 1 ->
                                52224;
                            case 2 ->
                                204;
                            case 3 ->
                                13421568;
                            case 4 ->
                                52428;
                            case 5 ->
                                13369548;
                            case 6 ->
                                13421568;
                        }));
        graphics.fillRect(x, y, 8, 8);
        if (value != -1) {
            drawStringAt(1, graphics, new StringBuffer().append(value % 10).append("").toString(), x, y - 3, 20);
        }
    }

    public static final void drawTile2(Graphics graphics, int tileX, int tileY, int x, int y) {
        byte cell;
        if ((cell = Level.getTile(tileX, tileY)) == 0) {
            return;
        }

        if (Level.isHazardCode(cell)) {
            drawImageIndex(graphics, 50, x + 8 + 1, y + 16 - 3, 0);
            drawImageIndex(graphics, 49, x + 8, y + 8 - 1, 0);
            return;
        } else if (Level.isKeyTile(cell)) {
            drawCell(graphics, cell, x, y);
            return;
        } else if ((Level.isBridgeCode(cell)) || (cell == 22)) {
            drawImageIndex(graphics, 27, x + 8, y + 8, bitToIndex(Level.nearestEdge(tileX, tileY)));
            return;
        } else if (cell == 21) {
            drawImageIndex(graphics, 48, x + 8, y + 8 - 1, 3);
            return;
        } else if (cell == 7) {
            graphics.setColor(6732765 + blend(10044416, colorPhase, 1));
            graphics.fillRect(x, y, 16, 16);
            drawImageIndex(graphics, 54, x, y, 0);
        } else if (Level.isCrystalCode(cell)) {
            switch (cell) {
                case 10:
                    drawImageIndex(graphics, 58, x, y, 0);
                    return;
                default:
                    drawImageIndex(graphics, 57, x, y, 0);
                    return;
                case 15:
                    drawImageIndex(graphics, 56, x, y, (int) ((lastMoveKey / 2L) % 4L));
                    drawScatter(graphics, x + 8, y + 8, -4, -4, 8, 8, 0x1, 5, 16777215, 11206655);
                    break;
            }
        } else if (Level.muted) {
            graphics.setColor(52224);
            graphics.fillArc(x, y, 16, 16, 0, 360);
            drawTileNumber(graphics, x, y, cell);
        } else {
            return;
        }
        requestExit();
    }

    public static final void refreshTile(int tileX, int tileY) {
        byte tile;
        switch (tile = getTile(tileX, tileY)) {
            case 1:
            case 2:
            case 3:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 22:
            case 31:
            case 33:
                computeTileFlags(tileX, tileY, tile, false, true);
                break;
            case 4:
            case 18:
            case 21:
            case 32:
                computeTileFlags(tileX, tileY, tile, true, false);
                break;
            case 5:
                computeTileFlags(tileX, tileY, tile, true, false);
                break;
            case 6:
            case 7:
            case 8:
            case 12:
            case 13:
            case 14:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                computeTileFlags(tileX, tileY, tile, true, true);
                break;
            case 37:
            case 38:
            case 39: {
                byte northTile = getTile(tileX, tileY - 1);
                computeTileFlags(tileX, tileY, tile, true, true);
                if ((((northTile >= 6) && (northTile <= 8)) || ((northTile >= 37) && (northTile <= 39)))
                        && (lookupCost(northTile, false) > lookupCost(tile, false))) {
                    markTile(tileX, tileY);
                }
                break;
            }
        }
    }

    private static final void computeTileFlags(int tileX, int tileY, byte cell, boolean draw, boolean flag) {
        if (isSpecialTile(cell) || isOtherTile(cell)) {
            flag = diagonalAllowed[tileX % 8][tileY % 8];
        } else {
            byte kind = cell;
            if ((((cell == 5) || (kind == 9) || (kind == 16)
                    || (kind == 19) || (kind == 22) || (kind == 33)) ? 1 : 0) != 0) {
                flag = diagonalAllowed[tileX % 8][tileY % 8];
            }
        }
        int cost = lookupCost(cell, true);
        int mask = ((lookupCost(getTile(tileX, tileY - 1), true) <= cost) ? 1 : 0);
        if (lookupCost(getTile(tileX + 1, tileY), true) <= cost) {
            mask |= 2;
        }
        if (lookupCost(getTile(tileX, tileY + 1), true) <= cost) {
            mask |= 4;
        }
        if (lookupCost(getTile(tileX - 1, tileY), true) <= cost) {
            mask |= 8;
        }
        drawTileLayer(tileX, tileY, cell, draw, flag, mask, labelA, 9, 0);
        drawTileLayer(tileX, tileY, cell, draw, flag, mask, labelB, 3, 1);
        drawTileLayer(tileX, tileY, cell, draw, flag, mask, labelC, 12, 2);
        drawTileLayer(tileX, tileY, cell, draw, flag, mask, labelD, 6, 3);
    }

    private static final void markTile(int tileX, int tileY) {
        int base = (tileX + tileY * mapWidth) * 4;
        levelData[base] = 3;
        levelData[base + 1] = 27;
    }

    private static final void drawTileLayer(int tileX, int tileY, byte cell, boolean draw, boolean flag, int charIndex, String label, int bit, int offset) {
        int dx = xDelta(bit);
        int dy = yDelta(bit);
        char ch = label.charAt(charIndex);
        int pos = (tileX + tileY * mapWidth) * 4 + offset;
        if (((ch & 7) == 3) && (lookupCost(getTile(tileX + dx, tileY + dy), true) <= lookupCost(cell, true))) {
            if (dx < 0) {
                dx = 0;
            }
            if (dy < 0) {
                dy = 0;
            }
            if (!draw) {
                levelData[pos] = -1;
            } else {
                int layerBit = getLayerBit(bit);
                if ((flag) || ((neighbourMask(tileX, tileY, cell) & bit) != bit)) {
                    levelData[pos] = (byte) layerBit;
                } else {
                    levelData[pos] = -1;
                }
            }
        } else {
            levelData[pos] = (byte) ch;
        }

        if ((cell >= 6) && (cell <= 8)) {
            int limit = lookupCost(cell, true) + 1;
            if ((lookupCost(getTile(tileX + dx, tileY + dy), true) <= limit)
                    && (lookupCost(getTile(tileX, tileY + dy), true) <= limit)
                    && (lookupCost(getTile(tileX + dx, tileY), true) <= limit)) {
            } else {
                levelData[pos] = (byte) (levelData[pos] + 0x20);
            }
        }
    }

    // Maps a two-direction corner mask (3, 6, 9, 12) to its corner piece index.
    private static final int getLayerBit(int bit) {
        int result = 0;
        switch (bit) {
            case 3:
                result = 5;
                break;
            case 6:
                result = 7;
                break;
            case 9:
                result = 4;
                break;
            case 12:
                result = 6;
                break;
        }

        return result;
    }

    private static final int neighbourMask(int x, int y, byte cell) {
        int mask = 0;
        if (sameTileKind(cell, getTile(x, y - 1))) {
            mask |= 1;
        }
        if (sameTileKind(cell, getTile(x + 1, y))) {
            mask |= 2;
        }
        if (sameTileKind(cell, getTile(x, y + 1))) {
            mask |= 4;
        }
        if (sameTileKind(cell, getTile(x - 1, y))) {
            mask |= 8;
        }
        return mask;
    }

    private static final boolean sameTileKind(byte a, byte b) {
        if ((a != b) && ((!isSpecialTile(a)) || (!isSpecialTile(b))) && ((!isOtherTile(a)) || (!isOtherTile(b)))) {
            byte kind = a;
            if (((a == 5) || (kind == 9) || (kind == 16)
                    || (kind == 19) || (kind == 22) || (kind == 33)) ? true : false) {
                kind = b;
                if (((b == 5) || (kind == 9) || (kind == 16)
                        || (kind == 19) || (kind == 22) || (kind == 33)) ? true : false) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static final void drawTerrain(Graphics graphics, int tileX, int tileY, int x, int y) {
        byte cell;
        if ((lookupCost(cell = getTile(tileX, tileY + 2), false) == 2)) {
            drawTileOverlay(graphics, cell, tileX, tileY + 2, x, y, 2);
        } else if ((lookupCost(cell = getTile(tileX, tileY + 1), false) >= 1)) {
            drawTileOverlay(graphics, cell, tileX, tileY + 1, x, y, 1);
        } else {
            drawTileOverlay(graphics, getTile(tileX, tileY), tileX, tileY, x, y, 0);
        }
    }

    public static final void drawTileOverlay(Graphics graphics, byte cell, int tileX, int tileY, int x, int y, int layer) {
        drawCellBlock(graphics, tileX, tileY, x, y, cell, layer);
        if (cell == 23 && layer == 1) {
            drawTile(graphics, tileX, tileY, x, y);
        } else if ((cell == 24) && (layer == 2)) {
            drawTile(graphics, tileX, tileY, x, y);
        } else {
            if ((cell >= 34) && (cell <= 36) && layer == cell - 34) {
                byte cell2;
                int cx = x + 8;
                int cy = y + 8;
                if ((cell2 = Level.getTile(tileX, tileY)) < 0) {
                    drawImageIndex(graphics, 35, cx, cy, bitToIndex(Level.getLevel(directionTable, -cell2)));
                }
            }
            if (((cell == 1) && (layer == 0)) || ((cell == 4) && (layer == 1)) || ((cell == 5) && (layer == 2))) {
                if (diagonalAllowed[tileY % 8][tileX % 8]) {
                    graphics.setColor(Level.palette[7 + layer]);
                    drawFrame(graphics, x + 1, y, x + 1, y + 4);
                    drawFrame(graphics, x, y + 2, x + 2, y + 2);
                    int px = x + tileX % 12;
                    int py = y + tileY % 12;
                    drawFrame(graphics, px, py, px + 3, py);
                    drawFrame(graphics, px + 1, py + 1, px + 1, py + 1);
                    int qx = x + tileY % 12;
                    int qy = y + tileX % 12;
                    drawFrame(graphics, qx, qy, qx + 3, qy);
                    drawFrame(graphics, qx + 1, qy + 1, qx + 1, qy + 1);
                }
            }
        }
        if (lookupCost(cell, false) == layer) {
            drawTile2(graphics, tileX, tileY, x, y);
        }
    }

    public static final void setViewport(int rotation, int menuCount, int dirtyCount, int fillAlpha, int arcRadius, int arcRadius2, int gapX, int gapY) {
        Main.rotation = rotation;
        Main.menuCount = menuCount;
        Main.dirtyCount = dirtyCount;
        Main.fillAlpha = fillAlpha;
        Main.arcRadius = arcRadius;
        Main.arcRadius2 = arcRadius2;
        Main.gapX = gapX;
        Main.gapY = gapY;
    }

    public static void drawMenuIcon(Graphics graphics, int kind, int x, int y, int w, int h) {
        int tx;
        int ty;
        int tw;
        int th;
        switch (kind) {
            case 11:
                graphics.setColor(8947848);
                tx = x;
                ty = y;
                tw = 8;
                th = 5;
                break;
            case 12:
                drawCharacter(player, 13 + mode, h);
                return;
            case 16:
                graphics.setColor(5588036);
                int piece = w / 3;
                tx = x - 8;
                ty = y - piece / 2;
                tw = w;
                th = piece;
                break;
            case 59: {
                byte cell;
                if ((((cell = player.getCellKind()) >= 37) && (cell <= 39))) {
                    drawSparkle(x, y, rotation, menuCount, h);
                }
                return;
            }
            case 60:
                drawScatter(graphics, x, y, rotation, menuCount, dirtyCount, fillAlpha, arcRadius, arcRadius2, gapX, gapY);
                return;
            case 61:
                drawRotor(x, y, h, false);
                return;
            case 62:
                drawTrail(x, y);
                return;
            case 63:
                drawRing(x, y);
                return;
            case 64:
                drawStars(graphics, x, y, h);
                return;
            case 65:
                drawShadow2(actorCursor2);
                return;
            default:
                return;
        }
        graphics.fillArc(tx, ty, tw, th, 0, 360);
    }

    public static final void renderFrame() {
        if (activeGraphics == null) {
            createCacheBuffer();
            resetMoveTick();
            invalidateCache();
        }
        if (isAnimating()) {
            drawPackedRect(1407452203843745L, 0, 0);
            int left = (166 - barRight) / 2;
            int top = (0xa1 - barHeight) / 2;
            graphics.setColor(Level.palette[0]);
            graphics.fillRect(0, 0, left, screenHeight);
            graphics.fillRect(barRight + left, 0, left, screenHeight);
            graphics.fillRect(0, 0, screenWidth, top);
            graphics.fillRect(0, screenHeight - top, screenWidth, top);
            restoreState2();
        }
        drawWorldRegion(autoSaveInterval, barTop, barRight, barHeight);
        pushRect(autoSaveInterval, barTop, barRight, barHeight);
        int offsetX = ((Level.viewX) >> 12) - barRight / 2;
        int offsetY = ((Level.viewY) >> 12) - barHeight / 2;
        graphics.translate(-offsetX, -offsetY);
        for (WorldObject object = getHead(); object != null; object = object.findNextActive()) {
            if (object.onScreen) {
                object.destroy();
            }
        }

        if (gameTime != Long.MIN_VALUE) {
            drawTerrainCell();
        }
        if (buildType != Integer.MIN_VALUE) {
            drawTimerBar();
        }

        graphics.translate(offsetX, offsetY);
        drawCorners();
        restoreState2();
    }

    public static final void drawCorners() {
        Graphics graphics = Main.graphics;
        int right = screenWidth - 1;
        int bottom = screenHeight - 1;
        graphics.setColor(0);
        drawFrame(graphics, 0, 0, 0, 0);
        drawFrame(graphics, right, 0, right, 0);
        graphics.setColor(4469555);
        drawFrame(graphics, 0, bottom, 0, bottom);
        drawFrame(graphics, right, bottom, right, bottom);
    }
    public static int frameRate = 60;
    public static Screen screen;
    public static Display display;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    private static final int[] indexBuffer = new int[16];
    public static int frameCounter2;
    private static boolean running;
    private static String message;
    private static byte[] dataBuffer;
    private static byte[][] chunks = new byte[3][];
    private static int counter;
    public static int[][] tileTable;
    public static int[] animationIndex;
    private static final TextScroller[] handlers = new TextScroller[4];
    private static byte[] textBytes = toBytes("");
    private static boolean redrawPending;
    private static boolean bufferReady;
    public static int mapWidth;
    public static Graphics activeGraphics;
    public static byte cursorIndex;
    public static int[] directionTable;
    public static byte[] itemTypes;
    public static byte[] saveData;
    public static boolean musicOn;
    public static long gameTime;
    public static byte mode;
    public static int buildType;
    public static Unit player;
    public static String[] labels;
    public static int growCount;
    public static byte[] itemCounts;
    public static long lastMoveKey;
    public static int lastMoveTick2;
    public static int colorPhase;
    public static String labelA;
    public static String labelB;
    public static String labelC;
    public static String labelD;
    public static boolean[][] diagonalAllowed;
    public static byte[] levelData;
    public static int rotation;
    public static int menuCount;
    public static int dirtyCount;
    public static int fillAlpha;
    public static int arcRadius;
    public static int arcRadius2;
    public static int gapX;
    public static int gapY;
    public static WorldObject actorCursor2;
    public static int autoSaveInterval;
    public static int barTop;
    public static int barRight;
    public static int barHeight;
}
