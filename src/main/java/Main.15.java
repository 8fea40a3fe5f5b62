import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int tickRate = 60;
    public static GameScreen screen;
    public static Main instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int currentMode;
    private static final byte[] keyStates = new byte[16];
    private static String pendingText;
    private static long lastTick;
    public static int[] colorTable;
    public static final byte[] resourceData = new byte[22120];
    private static long startTime;
    public static int[][] cols;
    public static int[] rainXIndex;
    public int languageIndex;
    private static byte[] dataBuffer;
    private static byte[] emptyData = toBytes("");
    private static int loadStep;
    public static byte currentLevel;
    public static byte[] levelStates;
    public static byte menuState;
    public static int cameraY2;
    public static int cursorRow;
    public static byte[] optionFlags;
    public static String statusText;
    public static byte aiMode;
    public static int lastPointer;
    public static int buildX;
    public static int buildY;
    public static Unit player;
    public static final int[] levelValues;
    public static int lastMenu;
    public static int deadlineTick;
    public static int growCount;
    public static int dialogStep;
    public static int cooldown;
    public static int dialogState;
    public static boolean needsRedraw;
    public static WorldObject focusActor;
    public static int hudTimer;
    public static int hudFrame;
    public static int colorIndexOwner;
    public static boolean flagA;
    public static int rotation;
    public static int menuCount;
    public static int dirtyCount;
    public static int mathMethod;
    public static int mathRadius1;
    public static int mathRadius2;
    public static WorldObject playerActor;
    public static boolean resumePending;
    public static byte lastAction2;
    public static byte kind;
    public static byte lastStart;

    public static final void drawSprite(WorldObject sprite, int style, int dx, int dy, int color1, int color2, int texture, int frameParam, boolean flipped) {
        int x = sprite.tileX;
        int y = sprite.tileY;
        byte index = sprite.getSlotValue();
        if (style == 5) {
            int glow = mixColor(16776960, color2, 2) + 255;
            drawSpriteBox(x, y, index, graphics, 3, dx, dy, color2, color1, texture, frameParam, glow, 16777215, flipped);
            drawLayer(x, y, index, dx, dy, color2, color1, glow, 16777215, 2);
            return;
        }
        if (style == 4) {
            drawSpriteBox(x, y, index, graphics, 5, dx, dy, color2, color1, texture, frameParam, 16776960, 16711680, flipped);
            for (int i = 0; i < 4; i++) {
                int offsetX = sinScaled(90 * i + 90, 2);
                int offsetY = sinScaled(90 * i, 2);
                drawLayer(x, y, index, dx + offsetX, dy + offsetY, color2, color1, 16724736, 16763904, 2);
            }
        } else {
            drawSpriteBox(x, y, index, graphics, 5, dx, dy, color2, color1, texture, frameParam, 16777215, 12303206, flipped);
        }
    }

    private static void drawLayer(int tileX, int tileY, byte index, int x, int y, int scale, int frame, int color1, int color2, int width) {
        setViewport(scale, frame, color1, color2, width, 0, 0, 0);
        drawTile(x, y, tileX, tileY, index, 63, 0, 64, 0);
    }

    public static final void drawActorFrame(WorldObject host) {
        setContext(11534542L, 0, 0);
        int camX = ((BoardLogic.viewX >> 12) - 83) - 5;
        int camY = ((BoardLogic.viewY >> 12) - 80) - 18;
        int dx = host.cellX - camX;
        int dy = (host.cellY - camY) - 8;

        int ownerStartTicks = host.lastActionTime;
        int color = 6724044 + mixColor(10053171, colorIndexOwner, 3);
        int elapsed = colorIndexOwner - ownerStartTicks;
        byte category = host.category;
        byte subtype = host.subtype;
        drawGauge(dx, dy, 30, 184, 25, ownerStartTicks, color, elapsed, cols[category][rainXIndex[category] * subtype + 0]);
        restoreState2();
    }

    public static final void drawActorTarget(WorldObject host) {
        setContext(11534542L, 0, 0);
        int camX = ((BoardLogic.viewX >> 12) - 83) - 5;
        int camY = ((BoardLogic.viewY >> 12) - 80) - 18;
        int dx = host.cellX - camX - 8;
        int dy = host.cellY - camY - 8;
        byte category = host.category;
        byte subtype = host.subtype;
        int maxCountOwner = cols[category][rainXIndex[category] * subtype + 0];
        int speedBase = maxCountOwner / 5;
        int posMidX;
        int posMidY;
        int t = minOf(maxCountOwner, colorIndexOwner - host.lastActionTime);
        if (t <= maxCountOwner / 8) {
            posMidX = dx;
            posMidY = dy - 2;
        } else {
            // ease from the actor towards the fixed point (152, 172)
            int ticksInPhase = t - speedBase;
            int v = ticksInPhase * 180 / (maxCountOwner - speedBase) + 90;
            int layer1 = sinScaled(v, 50) + 50;
            int layer0 = 100 - layer1;
            posMidX = (dx * layer1 + 152 * layer0) / 100;
            posMidY = (dy * layer1 + 172 * layer0) / 100;
        }
        int xTarget = posMidX;
        int yTarget = posMidY;
        int targetRadius = host.subtype - 10;
        drawUnitIcon(graphics, xTarget, yTarget, targetRadius, 36 + targetRadius);
        restoreState2();
    }

    public static final void drawSparkle(int centerX, int centerY, int textureIndex, int maxTicks, int ticks) {
        Graphics g = graphics;
        int brightness = sinScaled(90 * (maxTicks - ticks) / maxTicks, 255);
        g.setColor(randomMod(2) == 0 ? brightness << 16 : brightness << 16 | brightness << 8);

        int base = 250 + textureIndex % 40;
        int dot = 16 * ticks / maxTicks;
        g.fillRect(centerX + sinScaled(base + 90, dot), centerY + sinScaled(base, dot), 2, 2);

        dot = 32 * ticks / maxTicks;
        g.fillRect(centerX + sinScaled(base - 15 + 90, dot), centerY + sinScaled(base - 15, dot), 1, 1);
        dot = 32 * ticks / maxTicks;
        g.fillRect(centerX + sinScaled(base + 15 + 90, dot), centerY + sinScaled(base + 15, dot), 1, 1);
    }

    public static final void drawRotor(int cx, int cy, int level, boolean plasma) {
        Graphics g = graphics;
        // shadow
        g.setColor(4473924);
        g.fillArc(cx - 4, dirtyCount, 8, 4, 0, 360);

        int coreBase = 221 + sinScaled(level / 2, 34);
        int radius = maxOf(3, 8 - level / 150);
        int bx = cx - radius, by = cy - radius, bw = 2 * radius, bh = 2 * radius;
        g.setColor(randomMod(5) == 0 ? 0xFFFF00 : 0xCCCC00);
        for (int k = 0; k < 3; k++) {
            g.drawArc(bx, by, bw, bh, level / 2 + k * 120, 70);
        }

        int stepMove = menuCount;
        int shiftX = sinScaled(stepMove + 90, 5);
        int shiftY = sinScaled(stepMove, 5);
        int tailLen = minOf(6, (colorIndexOwner - rotation) / 120);
        for (int s = 0; s < 3; s++) {
            int trailX = cx - sinScaled(stepMove + 90, 2 + s * 2);
            int trailY = cy - sinScaled(stepMove, 2 + s * 2);
            for (int t = 0; t < tailLen; t++) {
                int hx = trailX - shiftX, hy = trailY - shiftY;
                int colorTrail = plasma ? (coreBase - t * 34) : (coreBase - t * 34) << 16;
                g.setColor(colorTrail);
                int sz = maxOf(1, 3 - t / 2);
                g.fillRect(hx + randomMod(3) - 1 - sz / 2, hy + randomMod(3) - 1 - sz / 2, sz, sz);
                trailX = hx;
                trailY = hy;
            }
        }
        // core
        g.setColor(plasma ? coreBase : coreBase << 16);
        g.fillArc(cx - 5, cy - 5, 10, 10, 0, 360);
        g.setColor(plasma ? coreBase - 51 : (coreBase - 51) << 16);
        g.fillArc(cx - 1 - 3, cy + 1 - 3, 8, 6, 0, 360);
        int coreStrong = plasma ? (0x005500 | (coreBase - 34)) : ((coreBase - 34) << 16 | 0x006600);
        g.setColor(coreStrong);
        g.fillArc(cx - 2, cy - 1 - 2, 4, 4, 0, 360);
    }

    public static final void drawTrail(int offsetX, int offsetY) {
        Projectile projectile = (Projectile) playerActor;
        graphics.setColor(mixColor(16776960, colorIndexOwner, 2) + 255);
        drawDots(6, offsetX, offsetY);
        // walk the ring buffer of the last five positions backwards
        int currentIndex = (projectile.previousFrameIndex - 1 + 5) % 5;
        for (int i = 0; i < 5; i++) {
            long position = projectile.trail[currentIndex];
            drawDots(5 - i, (int) (position >> 32) >> 12, ((int) position - 16 * projectile.altitude) >> 12);
            currentIndex = (currentIndex - 1 + 5) % 5;
        }
        graphics.setColor(4473924);
        int groundHeight = drawGradientBackground(projectile.getSlotValue(), false);
        graphics.fillArc(offsetX - 3, ((int) projectile.position - 16 * (groundHeight << 12)) >> 12, 6, 3, 0, 360);
    }

    private static void drawDots(int baseDot, int sx, int sy) {
        int d = baseDot * 4 / 5;
        int seg = baseDot / 3;
        for (int i = 0; i < 4; i++) {
            int x = sx - 1 + sinScaled(90 * i + 90, d);
            int y = sy - 1 + sinScaled(90 * i, d);
            graphics.fillRect(x, y, seg, seg);
            graphics.fillRect(x + randomMod(8) - 4, y + randomMod(8) - 4, seg, seg);
        }
    }

    public static final void drawRing(int offsetX, int offsetY) {
        int start = rotation;
        int period = menuCount;
        int color1 = dirtyCount;
        int color2 = mathMethod;
        int radius = mathRadius1;
        graphics.setColor(randomMod(2) == 0 ? color1 : color2);
        int radiusX = sinScaled(start * 180 / period, radius) + radius;
        int radiusY = sinScaled(start * 180 / period + 90, radius) + radius;
        graphics.fillArc(offsetX - radiusX, offsetY - radiusY, radiusX * 2, radiusY * 2, 0, 360);
        graphics.fillArc(offsetX - radiusY, offsetY - radiusX, radiusY * 2, radiusX * 2, 0, 360);
    }

    public static final void drawStars(Graphics g, int x, int y, int tick) {
        int start = rotation;
        int speed = menuCount;
        int duration = dirtyCount;
        int count = 100 * mathMethod / 100;
        int color1 = mathRadius1;
        int color2 = mathRadius2;
        int angle = 45 + start;
        int mul = 105 + angle % 40;
        int dotSize = tick * (32 * speed) / duration;
        // the number of dots shrinks during the second half of the effect
        int dotsToDraw = tick <= duration / 2 ? count : count - (tick - duration / 2) * count / (duration / 2);
        g.setColor(randomMod(2) == 0 ? color1 : color2);
        for (int index = 0; index < dotsToDraw; index++) {
            int radiusScaled = sinScaled(angle + mul * index, dotSize);
            int stepAngle = 360 * index / count;
            int sx = x + sinScaled(stepAngle + 90, radiusScaled);
            int sy = y - sinScaled(stepAngle, radiusScaled);
            if (speed > 2) {
                if (randomMod(2) == 0) {
                    g.fillRect(sx, sy, 2, 2);
                } else {
                    g.fillRect(sx, sy, 1, 1);
                }
            } else {
                drawFrame(g, sx, sy, sx, sy);
            }
        }
    }

    public static final void drawShadow2(WorldObject actor) {
        int alpha = colorIndexOwner - actor.lastActionTime;
        byte category = actor.category;
        byte subtype = actor.subtype;
        int totalTicks = cols[category][rainXIndex[category] * subtype + 0];
        int axisX = actor.cellX;
        int axisY = actor.cellY;
        int brightness = 192 + 63 * alpha / totalTicks;
        graphics.setColor(randomMod(5) == 0 ? 12303206 : brightness | (brightness << 8) | (brightness << 16));

        int width = (totalTicks - alpha) * 10 / totalTicks;
        int height = width / 2;
        graphics.fillArc(axisX - width / 2, axisY - height / 2, width, height, 0, 360);
        int spinRadius = maxOf(0, 6 * (totalTicks - alpha) / totalTicks);
        if (spinRadius > 0) {
            int hue = actor.lastActionTime % 30 + 70;
            graphics.fillArc(axisX - 166, axisY - 161, 332, 322, hue - spinRadius, spinRadius * 2);
            hue = actor.lastActionTime * 7 % 30 + 70;
            graphics.fillArc(axisX - 166, axisY - 161, 332, 322, hue - spinRadius / 2, spinRadius);
            hue = actor.lastActionTime * 11 % 30 + 70;
            graphics.fillArc(axisX - 166, axisY - 161, 332, 322, hue - spinRadius / 2, spinRadius);
        }
    }

    public static final void drawScatter(Graphics g, int offsetX, int offsetY, int originX, int originY, int spanX, int spanY, int count, int base, int color1, int color2) {
        int sizeA = base * 16 / 16;
        g.setColor(randomMod(100) < 30 ? color1 : color2);
        for (int i = 0; i < count; i++) {
            int size = randomMod(sizeA);
            int px = originX + randomMod(spanX);
            int py = originY + randomMod(spanY);
            g.fillArc(offsetX - size / 2 + px, offsetY - size / 2 + py, size, size, 0, 360);
        }
    }

    public static final void drawTimerBar() {
        long xy = cellCenter(buildX, buildY);
        int cx = (int) (xy >> 32) >> 12;
        int cy = ((int) xy >> 12) - drawGradientBackground(getTile(buildX, buildY), false) * 16 - 8;
        drawWave(cx, cy, colorIndexOwner, 6724044, 10053171, 4, 32, 15, 750);
    }

    public static final void drawItem(Unit unit, int x, int y, int anchorX, int anchorY) {
        if (unit.stateTicks <= 20) {
            drawItemSlot(unit, x, y, anchorX, anchorY, false, unit.stateTicks, 20, false);
            return;
        }
        if (unit.stateTicks <= 40) {
            drawItemSlot(unit, x, y, anchorX, anchorY, true, unit.stateTicks - 20, 20, false);
            return;
        }
        drawSpriteAt((WorldObject) unit, x, y, 22, 0);
    }

    public static final void drawItemSlot(Unit unit, int imageId, int frame, int x, int y, boolean rising, int tick, int duration, boolean locked) {
        int hSrc = imageId == -1 ? 16 : imageHeight(imageId);
        int wSrc = imageId == -1 ? 16 : imageWidth(imageId);
        int shown = minOf(hSrc, tick * hSrc / duration);
        int top = rising ? y - shown : y - hSrc + shown;
        if (imageId != 43) {
            top += 5;
        }
        drawSpriteClipped(graphics, unit, x, y, imageId, frame, wSrc, 5, x - wSrc / 2, top, wSrc, hSrc);

        int mainCol = getDefaultSelectionColor(unit.subtype == 0 ? (int) aiMode : 1);
        if (tick < duration) {
            // flickering beam above the item
            for (int i = 0; i < 2; i++) {
                graphics.setColor(randomMod(5) == 0 ? mainCol : 16777215);
                int headHalfW = randomMod(14);
                graphics.fillRect(x - headHalfW / 2, 0, headHalfW, top);
                graphics.setColor(mainCol);
                drawFrame(graphics, x - headHalfW / 2, top, x - headHalfW / 2 + headHalfW, top);
                top += 2;
            }
        }

        if (locked) {
            drawImageIndex(graphics, 52, x, y - 1, colorIndexOwner / 100);
            graphics.setColor(3377322);
            drawFrame(graphics, x - 8, y - 8 + 1, x - 8, y + 8);
            drawFrame(graphics, x + 8 - 1, y - 8 + 1, x + 8 - 1, y + 8);
        }
    }

    public static int getDefaultSelectionColor(int r) {
        switch (r) {
            case 0:
                return 14540032;
            case 1:
                return 56831;
            case 2:
                return 16746632;
            default:
                return 65535;
        }
    }

    public final void startGame() {
        advanceClock();
        stopSound();
        resumePending = true;
        needsRedraw = true;
    }

    public static void resumeIfPaused() {
        if (resumePending) {
            resumeTrack(0);
            resumePending = false;
        }
    }

    public static void refreshScreen() {
        stopSound();
    }

    public static void showMessage(String text, boolean refresh) {
        if (isAnimating()) {
            drawScreenIfReady();
            showPlayerStats();
            drawGradientBackground(1, true);
            drawHud(true, false);
            drawMessage(text);
        }
        if (refresh) {
            instance.updateScroll();
        }
    }

    public static void showIntro2() {
        showIntro(11534542L, 0);
    }

    public static void showHelp() {
        showIntro(11534542L, 0);
    }

    public static void showOptions() {
        showIntro(11534542L, 0);
    }

    public final void showCurrentMessage() {
        showMessage(currentMessage(), true);
    }

    public static String currentMessage() {
        return null;
    }

    public static void showCredits2() {
        showIntro(11534542L, 0);
    }

    public final void refreshPanel() {
        refreshGame();
        drawBar(11534526L, 190);
    }

    // draws the scrolling option list, six rows at a time
    public final void updateScroll() {
        if (isAnimating()) {
            lastAction2 = 0;
        }
        int current = getCurrentValue();
        if (current < lastAction2) {
            lastAction2 = (byte) current;
        } else if (current >= lastAction2 + 6) {
            lastAction2 = (byte) (current - 6 + 1);
        }

        int max = getLimit();
        int display = 6 < max ? 6 : max;
        if (isAnimating() || lastStart != lastAction2) {
            drawDialog(true);
            drawMessage(currentMessage());
            if (lastAction2 != 0) {
                drawStatusBar(13395456, 43347481421414405L, 0, 0, 1, false);
            }
            if (lastAction2 < getLimit() - 6) {
                drawStatusBar(13395456, 43347876558405637L, 0, 0, 4, false);
            }
            for (int i = 0; i < display; i++) {
                int index = i + lastAction2;
                if (index != current) {
                    drawEntry(index, (display - i - 1));
                }
            }
        } else {
            int row = display - kind + lastAction2 - 1;
            if (row >= 0 && row < display) {
                drawEntry(kind, row);
            }
        }
        drawEntry(current, (display - current + lastAction2 - 1));
        lastStart = lastAction2;
        kind = (byte) current;
    }

    private final void drawEntry(int index, int pos) {
        int yOffset = pos * -16 - (6 < getMaxPlayers() ? 4 : 0);
        boolean selected = index == getCurrentValue();
        if (selected) {
            setContext(3378408399306767L, 0, yOffset);
            drawBevel(1118481, 4469555);
            graphics.setColor(10048819);
            graphics.fillRect(1, 1, screenWidth - 2, screenHeight - 2);
        } else {
            setContext(1125925687656631L, 0, 0);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            setClipRect(graphics, 8, 159 + yOffset, 140, 15);
            drawDialog(false);

            setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
        }
        restoreState2();
        setContext(7882008025956367L, 0, yOffset);

        String label = getLabel(index);
        if (label.equals(getSoundName(49))) {
            label = defaultLabel();
        }
        drawString(byteToIndex((byte) 0), label, 6);
        restoreState2();
        if (selected) {
            drawStatusBar(16777215, 5067275430789127L, 0, yOffset, 2, false);
        }
    }

    public final void openHelpPage() {
        showMessage(getSoundName(7), false);
        drawCommandBar(0, 23644671138267141L);
    }

    public final void openScorePage() {
        showMessage(getSoundName(6), false);
        drawCommandBar(0, 23644671138267141L);
    }

    public final void openSettingsPage() {
        showMessage(getSoundName(8), false);
        drawCommandBar(0, 23644671138267141L);
    }

    public static void openResultPage() {
        showIntro(11534542L, 0);
        drawMessage(getSoundName(9));
        drawCommandBar(0, 23644671138267141L);
        showPlayerStats();
    }

    public final void refreshHud() {
        showErrorScreen();
    }

    public static void clearHud() {
        showPlayerStats();
    }

    public static void showScores() {
        showIntro(11534542L, 0);
    }

    public static void showCursor() {
        showLabel(11, colorTable[1], colorTable[0]);
    }

    public static void showStatus() {
        showLabel(87, cursorRow, cameraY2);
    }

    public static void showPause() {
        showIntro(11534542L, 0);
    }

    public static void showAbout() {
        showIntro(11534542L, 0);
    }

    public static void showLoading() {
        showIntro(11534542L, 0);
    }

    public static void showSelection() {
        showLabel(12, cooldown, dialogState);
    }

    public final void openQuitPage() {
        showMessage(getSoundName(10), false);
        drawCommandBar(0, 23644671138267141L);
    }

    public static void showFocus() {
        showLabel(13, cooldown, dialogState);
    }

    public static final void showLabel(int textId, int current, int max) {
        String s;
        if (isAnimating()) {
            drawScreenIfReady();
            if (getImage(69, 0) != null) {
                setContext(5066622604345483L, 0, 0);
                drawImageIndex(graphics, 69, screenWidth / 2, screenHeight / 2, 0);
                restoreState2();
            }
        }
        if (!flagA || isAnimating()) {
            if ((s = textId == 87 ? formatLevelName(currentLevel) : getSoundName(textId)) != null) {
                setContext(7319062367174671L, 0, 0);
                drawString(byteToIndex((byte) 1), s, 3);
                restoreState2();
                flagA = true;
            }
        }
        if (max != -1) {
            drawProgressBar(7319131086651399L, 7807522, 3346688, 11167283, current, max, 124);
        }
    }

    public static void showEnd() {
        showIntro(11534542L, 0);
    }

    public static void enterMainMenu() {
        drawBackground();
        drawTitleScreen();
        renderFrame();
        int flag;
        if (player != null && BoardLogic.isSpinCode(player.state)) {
            flag = lastPointer;
        } else {
            flag = (int) aiMode;
        }
        drawSplash(flag);
        drawMenu(true, false);
        drawHealthBar();
    }

    public static void refreshGame() {
        if (isAnimating()) {
            drawBackground();
            drawMenu(true, true);
        } else {
            if (deadlineTick != -1) {
                drawTitleScreen();
                showPlayerStats();
                drawFooter();
                drawScrollBar();
            } else if (growCount != lastMenu) {
                drawScrollBar();
            }
        }

        renderFrame();

        if (focusActor != null) {
            drawMenu(true, true);
            byte sub = focusActor.subtype;
            if ((sub >= 10 && sub <= 12)) {
                drawActorTarget(focusActor);
            } else if (sub >= 10 && sub <= 13) {
                drawActorTarget(focusActor);
            } else if (sub == 14 || sub == 15) {
                drawActorFrame(focusActor);
            }
        }

        int mode;
        if (player != null && BoardLogic.isSpinCode(player.state)) {
            mode = lastPointer;
        } else {
            mode = (int) aiMode;
        }
        drawSplash(mode);
    }

    public static void showNext() {
        drawTitleScreen();
        drawBar(11534526L, 190);
    }

    public static void showTitle() {
        showIntro(11534542L, 0);
    }

    public final void refreshView2() {
        refreshGame();
    }
}
