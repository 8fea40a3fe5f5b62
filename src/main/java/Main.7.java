import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main
extends MIDlet
implements PlayerListener, Runnable {
    public static int targetFps = 60;
    public static Display display;
    public static Graphics screenGraphics;
    public static int clipWidth;
    public static int clipHeight;
    private static final int[] savedClipX = new int[16];
    public static int clipDepth;
    private static final int[] savedClipY = new int[16];
    private static String message;
    public static int currentState;
    private static long lastTime;
    public static int[][] dataTables;
    public static int[] tableStrides;
    private static byte[] defaultData = Main.parseBytes("");
    private static int resourceIndex;
    private static Action currentAction;
    private static int[] tempValues;
    private static boolean initialized;
    public static int mapWidth;
    public static int mapHeight;
    public static Image cacheImage;
    public static Graphics cacheGraphics;
    public static int cacheOriginX;
    public static int cacheOriginY;
    public static boolean cacheDirty;
    public static boolean cacheInvalid;
    public static boolean[] cellDirty;
    public static boolean cellAnimated;
    private static int[] pointTable;
    public static String footerText;
    public static boolean enabledFlag;
    public static byte gameMode;
    public static String headerText;
    public static boolean activeFlag;
    public static byte difficulty;
    public static byte slot;
    public static byte[] saveData;
    public static String titleText;
    public static String subtitleText;
    public static long startTime;
    public static String[] textLines;
    public static int scoreValue;
    public static int bonusValue;
    public static int livesValue;
    public static int timeValue;
    public static int levelValue;
    private RecordStore recordStore;
    public static long timestamp;
    public static boolean dataLoaded;
    public static int selectedIndex;
    public static int scrollOffset;
    public static boolean[][] tileFlags;
    public static RecordStore settingsStore;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;

    public static final void createCacheBuffer() {
        if (cacheImage == null) {
            cacheImage = Image.createImage(192, 192);
            cacheGraphics = cacheImage.getGraphics();
        }
    }

    public static final void invalidateCache() {
        cacheInvalid = true;
        Main.markCacheDirty();
    }

    public static final void setCellDirty(int x2, int x3) {
        if (Main.isOutsideCache(x2, x3)) {
            return;
        }
        cellDirty[x3 % 12 * 12 + x2 % 12] = true;
        Main.markCacheDirty();
    }

    public static final void markCacheDirty() {
        cacheDirty = true;
    }

    /*
     * Draws the 192x192 tile cache wrapped around the camera, in up to four pieces.
     */
    public static final void drawWorldRegion(int x, int y, int width, int height) {
        Graphics acceleratedGraphics = Main.screenGraphics;
        int left = (World.cameraX >> 12) - width / 2;
        int top = (World.cameraY >> 12) - height / 2;
        if (cacheDirty) {
            Main.refreshCache(left, top);
        }
        int offsetX = left % 192;
        int offsetY = top % 192;
        int splitX = 192 - offsetX;
        int splitY = 192 - offsetY;
        Main.pushRect(x, y, width, height);
        acceleratedGraphics.drawImage(cacheImage, -offsetX, -offsetY, 20);
        if (splitY < height) {
            Main.setClipRect(acceleratedGraphics, 0, splitY, width < splitX ? width : splitX, height - splitY);
            acceleratedGraphics.drawImage(cacheImage, -offsetX, splitY, 20);
        }
        if (splitX < width) {
            Main.setClipRect(acceleratedGraphics, splitX, 0, width - splitX, height < splitY ? height : splitY);
            acceleratedGraphics.drawImage(cacheImage, splitX, -offsetY, 20);
            if (splitY < height) {
                Main.setClipRect(acceleratedGraphics, splitX, splitY, width - splitX, height - splitY);
                acceleratedGraphics.drawImage(cacheImage, splitX, splitY, 20);
            }
        }
        Main.restoreState2();
    }

    private static final boolean isCellDirty(int x2, int x3) {
        if (cacheInvalid) {
            return true;
        }
        if (x3 >= cacheOriginY && x2 >= cacheOriginX && x3 < cacheOriginY + 12 && x2 < cacheOriginX + 12) {
            return cellDirty[x3 % 12 * 12 + x2 % 12];
        }
        return true;
    }

    private static final boolean isOutsideCache(int x2, int x3) {
        if (x2 < cacheOriginX || x3 < cacheOriginY || x2 >= cacheOriginX + 12 || x3 >= cacheOriginY + 12) {
            return true;
        }
        return false;
    }

    private static final void refreshCache(int x2, int x3) {
        cacheDirty = false;
        int n = x2 / 16;
        int n2 = x3 / 16;
        int n3 = mapWidth - 1;
        if (12 + n - 1 < n3) {
            n3 = 12 + n - 1;
        }
        int n4 = mapHeight - 1;
        if (12 + n2 - 1 < n4) {
            n4 = 12 + n2 - 1;
        }
        int n5 = n2;
        while (n5 <= n4) {
            int n6 = n5 * 16 % 192;
            int n7 = n5 % 12 * 12;
            int n8 = n;
            while (n8 <= n3) {
                if (Main.isCellDirty(n8, n5)) {
                    int n9 = n8 * 16 % 192;
                    Main.cellAnimated = false;
                    Main.drawTerrain(cacheGraphics, n8, n5, n9, n6);
                    cellDirty[n7 + n8 % 12] = Main.cellAnimated;
                    // animated cells stay dirty so the cache is redrawn next frame
                    if (Main.cellAnimated) {
                        cacheDirty = true;
                    }
                }
                ++n8;
            }
            ++n5;
        }
        Main.setClipRect(cacheGraphics, 0, 0, 192, 192);
        cacheOriginX = n;
        cacheOriginY = n2;
        cacheInvalid = false;
    }

    public static final int byteToIndex(byte by) {
        switch (by) {
            case 0: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
        }
        return -1;
    }

    public static final int getPointIndexed(int n) {
        if (pointTable == null) {
            pointTable = new int[]{};
        }
        return pointTable[n];
    }

    public static final int angleDifference(int n, int n2) {
        int rotation = (n2 > n ? n2 : n2 + 360) - n;
        int remainder = 360 - rotation;
        if (rotation < remainder) {
            return rotation;
        }
        return -remainder;
    }

    public static final void addEntryAt(Entity entity, int n, int n2, boolean bl) {
        if (!Main.isPixelInBounds(n, n2)) {
            if (bl) {
                entity.removeFromWorld();
            }
            return;
        }
        // x in the high 32 bits, y in the low 32 bits
        entity.updatePosition((long)n << 32 | (long)n2 & 0xFFFFFFFFL);
    }

    public static final long findTileCoord(byte by) {
        int n = mapWidth - 1;
        while (n >= 0) {
            int n2 = mapHeight - 1;
            while (n2 >= 0) {
                if (World.getTile(n, n2) == by) {
                    return (long)n << 32 | (long)n2 & 0xFFFFFFFFL;
                }
                --n2;
            }
            --n;
        }
        return Long.MIN_VALUE;
    }

    public static final Entity findEntityAt(int n, int n2) {
        Entity entity = Main.getHead();
        while (entity != null) {
            if (entity.type == n && entity.subtype == n2) {
                return entity;
            }
            entity = entity.findNextActive();
        }
        return null;
    }

    public static final void markColumnDirty(int n, int n2) {
        Main.setCellDirty(n, n2);
        Main.setCellDirty(n, n2 - 1);
        Main.setCellDirty(n, n2 - 2);
    }

    public static final int getKeyDirection() {
        if (Main.isPressed(1) || Main.isHeld(50)) {
            return 1;
        }
        if (Main.isPressed(6) || Main.isHeld(56)) {
            return 4;
        }
        if (Main.isPressed(2) || Main.isHeld(52)) {
            return 8;
        }
        if (Main.isPressed(5) || Main.isHeld(54)) {
            return 2;
        }
        return 0;
    }

    public static int lookupCost(byte by, boolean bl) {
        int cost = dataTables[8][tableStrides[8] * by];
        if (bl && (by >= 6 && by <= 8 || by >= 37 && by <= 39)) {
            --cost;
        }
        return cost;
    }

    public static final void updateNearbyEntities(int n, int n2) {
        // cell centres in 16.16 fixed point
        int n4 = n << 16 | 32768;
        int n6 = n2 << 16 | 32768;
        int n7 = n2 - 1;
        while (n7 <= n2 + 1) {
            int n8 = n - 1;
            while (n8 <= n + 1) {
                Entity entity = Main.getActorAt(n8, n7);
                while (entity != null) {
                    int dx = (int)(entity.position >> 32) - n4;
                    int dy;
                    if ((dx < 0 ? -dx : dx) < entity.getWidth() / 2 + 32768 && ((dy = (int)entity.position - n6) < 0 ? -dy : dy) < entity.getHeight() / 2 + 32768 && entity instanceof Actor) {
                        Actor actor = (Actor)entity;
                        long l3 = (n == n8 && n2 == n7 ? 1 : 0) != 0 ? (long)n4 << 32 | (long)n6 & 0xFFFFFFFFL : (long)(n8 << 16 | 32768) << 32 | (long)(n7 << 16 | 32768) & 0xFFFFFFFFL;
                        if (actor.subtype == 0 || !actor.isActive() && !actor.hasCollision(l3)) {
                            int n10 = (int)(l3 >> 32);
                            int n9 = (int)l3;
                            Main.addEntryAt(actor, n10, n9, false);
                            actor.updateValue();
                        } else {
                            actor.onUpdate();
                        }
                    }
                    entity = entity.getSlotOwner();
                }
                ++n8;
            }
            ++n7;
        }
    }

    public static final boolean isSpecialTile(byte by) {
        return by == 1 || by == 2 || by == 15 || by == 17 || by == 20 || by == 31;
    }

    public static final boolean isOtherTile(byte by) {
        return by == 4 || by == 18 || by == 21 || by == 32;
    }

    public final int drawText(Graphics graphics, Object object, int n, int n2, int n3, int n4, int n5) {
        int n6 = n3;
        int n7 = Main.getFontDescent(Main.byteToIndex((byte)2)) / 4;
        while (n2 > 0) {
            char ch = Main.charAt2(object, n);
            int n8 = Main.charWidth(ch);
            int n9 = n8;
            if (ch != ' ') {
                screenGraphics.setColor(12272640);
                int n10 = n3;
                int n11 = n4 + n7 * 2 + 1;
                int n12 = n8 - 1;
                int n13 = n7;
                screenGraphics.fillRect(n10, n11, n12, n13);
            }
            Main.drawObjectText(Main.byteToIndex((byte)1), graphics, object, n, 1, n3, n4, n5);
            n3 += n9;
            ++n;
            --n2;
        }
        return n3 - n6;
    }

    public static int charWidth(char c) {
        return Main.getCharAdvance(Main.byteToIndex((byte)1), c) + Main.countChar(Main.byteToIndex((byte)1), c);
    }

    public static int stringWidth(Object object, int n, int n2) {
        int n3 = Main.measureChars(Main.byteToIndex((byte)1), object, n, n2);
        return n3 + n2;
    }

    public static final void drawFrame() {
        if (Main.isAnimating()) {
            Main.drawPackedRect(11534542L, 0, 0);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, viewY);
            screenGraphics.fillRect(0, viewY, viewX, viewY + viewHeight);
            screenGraphics.fillRect(viewX + viewWidth, viewY, 206, viewY + viewHeight);
            screenGraphics.fillRect(0, viewY + viewHeight, 176, 206);
            Main.restoreState2();
        }
    }

    public static final void drawScreenIfReady() {
        if (Main.isAnimating()) {
            Main.showScreen(11534542L, 0);
        }
    }

    public static final void showScreen(long rect, int n) {
        Main.drawPackedRect(rect, 0, 0);
        Main.fillBackground(n);
        Main.restoreState2();
    }

    public static final void drawTitleScreen() {
        int n = 5;
        int n2 = 179;
        int n3 = 166;
        int n4 = 11;
        Main.pushRect(n, n2, n3, n4);
        Graphics graphics = screenGraphics;
        Main.fillBackground(4469555);
        graphics.setColor(0);
        Main.drawLine(graphics, 0, clipHeight - 1, 0, clipHeight - 1);
        Main.drawLine(graphics, clipWidth - 1, clipHeight - 1, clipWidth - 1, clipHeight - 1);
        Main.restoreState2();
        Main.showScreen(816055320592L, 0);
    }

    public static final void drawMenu(boolean bl, boolean bl2) {
        if (bl) {
            Main.drawPackedRect(1407387779334157L, 0, 0);
            Main.drawString(Main.byteToIndex((byte)1), headerText, 10);
            Main.restoreState2();
        }
        Main.drawTitleScreen();
        Main.drawFooter();
        Main.drawScrollBar();
        if (bl2) {
            Main.showPlayerStats();
        }
    }

    public static final void drawFooter() {
        Main.drawPackedRect(1971102227103751L, 0, 0);
        Main.drawString(Main.byteToIndex((byte)0), footerText, 6);
        Main.restoreState2();
    }

    public static void drawProgressBar(long rect, int n, int n2, int n3, int n4, int n5, int n6) {
        Main.drawPackedRect(rect, 0, 0);
        int n7 = n6 - 2;
        int n8 = clipHeight - 2;
        screenGraphics.setColor(n2);
        screenGraphics.fillRect(1, 1, n7, n8);
        if (n5 > 0 && n4 > 0) {
            int n9 = n7 * n4 / n5;
            int n10 = n7 < n9 ? n7 : n9;
            screenGraphics.setColor(n3);
            screenGraphics.fillRect(1, 1, n10, n8);
            screenGraphics.setColor(16777215);
            if (n10 > 2) {
                Main.drawLine(screenGraphics, 2, 2, n10 - 1, 2);
            }
        }
        screenGraphics.setColor(n);
        screenGraphics.drawRect(0, 0, n6 - 1, clipHeight - 1);
        Main.restoreState2();
    }

    public static final void drawMessage(String string) {
        if (string == null) {
            Main.drawPackedRect(2814801316937791L, 0, 0);
            Main.drawImageIndex(screenGraphics, 68, clipWidth / 2, clipHeight / 2, 0);
        } else {
            Main.drawPackedRect(60141076520L, 0, 0);
            Main.drawBackground(0);
            Main.drawString(Main.byteToIndex((byte)0), string, 3);
        }
        Main.restoreState2();
    }

    public static final void drawBackground(int n) {
        screenGraphics.setColor(11180441);
        Main.drawLine(screenGraphics, n, 0, clipWidth - n - 1, 0);
        screenGraphics.setColor(10061960);
        screenGraphics.fillRect(n, 1, clipWidth - n * 2, (clipHeight - 2) / 2 - 1);
        screenGraphics.setColor(8943479);
        screenGraphics.fillRect(n, (clipHeight - 2) / 2, clipWidth - n * 2, clipHeight - 3);
    }

    public static final void drawGradientBackground(int n, boolean bl) {
        if (bl) {
            Main.drawPackedRect(1125925687656631L, 0, 0);
        }
        int n2 = clipWidth - 2;
        int n3 = clipHeight - 2;
        int n4 = n + 1;
        while (n4 < n3) {
            screenGraphics.setColor((6 + n4 + 1) % 2 == 0 ? 3351074 : 3355443);
            Main.drawLine(screenGraphics, 2, n4, n2 - 1, n4);
            ++n4;
        }
        Main.drawBorderBox(0, 0, clipWidth, clipHeight, 5588036, 1);
        if (bl) {
            Main.restoreState2();
        }
    }

    public static final void drawDialog(boolean bl) {
        Main.drawGradientBackground(1, bl);
        Main.drawMenuFrame(true, bl);
        Main.drawHud(bl, false);
    }

    public static final void drawHud(boolean bl, boolean bl2) {
        if (bl) {
            Main.drawPackedRect(1125925687656631L, 0, 0);
        }
        Main.drawBorderBox(2, 2, clipWidth - 4, clipHeight - 4, 1118481, 0);
        Graphics graphics = bl2 ? screenGraphics : screenGraphics;
        int n = bl2 ? 72 : 71;
        Main.drawImageIndex(graphics, n, (clipWidth - 40) / 2, 1, 0);
        if (bl) {
            Main.restoreState2();
        }
    }

    public static final void drawFrameBox(int n, int n2, int n3, int n4, int n5, int n6) {
        Main.pushRect(n, n2, n3, n4);
        screenGraphics.setColor(n5);
        screenGraphics.fillRect(1, 1, clipWidth - 2, clipHeight - 2);
        Main.drawLine(screenGraphics, 2, 0, clipWidth - 3, 0);
        Main.drawLine(screenGraphics, 0, 2, 0, clipHeight - 3);
        Main.drawLine(screenGraphics, clipWidth - 1, 2, clipWidth - 1, clipHeight - 3);
        Main.drawLine(screenGraphics, 2, clipHeight - 1, clipWidth - 3, clipHeight - 1);
        Main.drawBorderBox(0, 0, clipWidth, clipHeight, n6, 0);
        screenGraphics.setColor(13421772);
        Main.drawLine(screenGraphics, 3, 0, 3, 0);
        Main.drawLine(screenGraphics, clipWidth - 4, 0, clipWidth - 4, 0);
        Main.restoreState2();
        Main.pushRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        Main.drawBorderBox(0, 0, clipWidth, clipHeight, 2232593, 0);
        Main.restoreState2();
    }

    public static final void drawCenteredBox(int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        int n9 = n3 / 2;
        int n10 = Main.min(n6 * n4 / n7 / 2, n5);
        Main.drawFrameBox(n + n3 / 2 - n9, n2 + n4 / 2 - n10, 2 * n9, 2 * n10, 2236962, 10061960);
    }

    public static final void drawItemSlot(int n, long l2) {
        Action action = Main.loadCurrentAction();
        action.getScaledWidth(screenGraphics, 0, n);
        long position = action.position;
        n += Main.getY(position) + Main.getRectHeight(position) + 2 - Main.getY(l2);
        if (l2 != -1L) {
            int n2;
            if (action instanceof FlashingAction || action instanceof PulsingAction) {
                if (!Action.isBlinkVisible() && action.hasMore()) {
                    return;
                }
                n2 = 8921600 + Main.blendColor(4473856, Main.getTickCount(), 4);
                screenGraphics.setColor(n2);
            } else {
                if (!Action.isBlinkVisible()) {
                    return;
                }
                n2 = 13395456;
            }
            Main.drawStatusBar(n2, l2, 0, n, 4, true);
        }
    }

    public static final void drawBar(long l2, int n) {
        int n2 = Main.getElapsedTime();
        int n3 = 16 * n2 / ((n2 + Main.getRemainingTime()) / 2);
        Main.drawTiledRows(l2, n, n3 < 16 ? n3 : 16);
    }

    public static final void drawHealthBar() {
        int n = Main.getElapsedTime();
        int n2 = Main.getRemainingTime();
        int n3 = 16 * n2 / ((n + n2) / 2);
        Main.drawTiledRows(11534526L, 190, n3 < 16 ? n3 : 16);
    }

    private static final void drawTiledRows(long rect, int n, int n2) {
        Main.drawPackedRect(rect, 0, 0);
        screenGraphics.setColor(0);
        for (int i = 0; i < n; i += 16) {
            screenGraphics.fillRect(0, i, clipWidth, n2);
        }
        Main.restoreState2();
    }

    public static final void drawStatusBar(int n, long rect, int n2, int n3, int n4, boolean bl) {
        Main.drawPackedRect(rect, n2, n3);
        if (bl) {
            Main.fillStripes(screenGraphics, 0, 0, clipWidth, clipHeight, n, n4);
        } else {
            Main.drawImageIndex(screenGraphics, 55, 0, 0, Main.bitToIndex(n4));
        }
        Main.restoreState2();
    }

    public static void fillStripes(Graphics graphics, int n, int n2, int n3, int n4, int n5, int n6) {
        graphics.setColor(n5);
        int n7 = (n6 == 1 || n6 == 4 ? n3 : n4) - 1;
        int n8 = 0;
        while (n7 >= 0) {
            int n9 = n6 != 4 && n6 != 2 ? n4 - n8 - 1 : n8;
            if (n6 != 1 && n6 != 4) {
                Main.drawLine(graphics, n + n9, n2 + n8, n + n9, n2 + n8 + n7);
            } else {
                Main.drawLine(graphics, n + n8, n2 + n9, n + n8 + n7, n2 + n9);
            }
            n7 -= 2;
            ++n8;
        }
    }

    public static final void drawBorderBox(int n, int n2, int n3, int n4, int n5, int n6) {
        screenGraphics.setColor(n5);
        Main.drawLine(screenGraphics, n + 2 + n6, n2 + n6, n + n3 - 3 - n6, n2 + n6);
        Main.drawLine(screenGraphics, n + 1 + n6, n2 + 1 + n6, n + 1 + n6, n2 + 1 + n6);
        Main.drawLine(screenGraphics, n + n3 - 2 - n6, n2 + 1 + n6, n + n3 - 2 - n6, n2 + 1 + n6);
        Main.drawLine(screenGraphics, n + n6, n2 + 2 + n6, n + n6, n2 + n4 - 3 - n6);
        Main.drawLine(screenGraphics, n + n3 - 1 - n6, n2 + 2 + n6, n + n3 - 1 - n6, n2 + n4 - 3 - n6);
        Main.drawLine(screenGraphics, n + 2 + n6, n2 + n4 - 1 - n6, n + n3 - 3 - n6, n2 + n4 - 1 - n6);
        Main.drawLine(screenGraphics, n + 1 + n6, n2 + n4 - 2 - n6, n + 1 + n6, n2 + n4 - 2 - n6);
        Main.drawLine(screenGraphics, n + n3 - 2 - n6, n2 + n4 - 2 - n6, n + n3 - 2 - n6, n2 + n4 - 2 - n6);
    }

    public static final void drawBevel(int n, int n2) {
        int n3 = clipWidth - 2;
        int n4 = clipWidth - 1;
        int n5 = clipHeight - 1;
        int n6 = clipHeight - 2;
        int n7 = clipHeight - 3;
        screenGraphics.setColor(n);
        Main.drawLine(screenGraphics, 1, 0, n3, 0);
        Main.drawLine(screenGraphics, 0, 1, 0, 1);
        Main.drawLine(screenGraphics, n4, 1, n4, 1);
        screenGraphics.setColor(n2);
        Main.drawLine(screenGraphics, 1, n5, n3, n5);
        Main.drawLine(screenGraphics, 0, n6, 0, n6);
        Main.drawLine(screenGraphics, n4, n6, n4, n6);
        screenGraphics.setColor(10048819);
        Main.drawLine(screenGraphics, 0, 2, 0, n7);
        Main.drawLine(screenGraphics, n4, 2, n4, n7);
    }

    public static void drawWave(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9) {
        screenGraphics.setColor(n4 + Main.blendColor(n5, n3, 4));
        int n10 = 0;
        while (n10 < n8) {
            int n12 = n3 + n10 * n9;
            int n13 = 32 * (n12 / 20) / 100 % n7;
            int n14 = n + Main.sinScaled(n12 / 5 + 90, n6);
            int n15 = n2 - n13 - Main.sinScaled(n12 / 5, 2);
            screenGraphics.fillRect(n14, n15, 2, 2);
            ++n10;
        }
    }
}
