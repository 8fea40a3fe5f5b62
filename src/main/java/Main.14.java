import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {
public static int frameRate = 60;

public static GameScreen screen;
public static Graphics graphics;

public static int screenWidth;
public static int screenHeight;

private static final int[] keyStates = new int[16];
public static int frameCounter;

private static final byte[] keyBuffer = new byte[16];
private static Object loadLock;

private static final String[] messages = new String[89];
private static final int[] keyMap = new int[89];

private static String message;

private static long elapsedMillis;

public static int[] colorTable;
public static final byte[] imageData = new byte[22120];

private static DataInputStream dataStream;
private static byte[] dataBuffer;

private static byte[][] chunks = new byte[3][];
public static int[][] tileTable;

public static int[] animationIndex;

private static byte[] nameBytes;

private static byte[] blankBytes = toBytes("");
private static byte[] chunkHeader = toBytes("");
private static byte[] chunkFlags = toBytes("");

private static byte[] textBytes = toBytes("");
public static int currentValue;
private static TextScroller currentScreen;

private static int[] cellValues;
public static int mapHeight;

public static Graphics activeGraphics;

public static boolean cacheDirty;
private static int[] backgroundTexture;

public static byte cursorIndex;
public static byte currentLevel;
public static int playerCount;
public static boolean mapLoaded;
public static int score;
public static int[] directionTable;
public static byte cursorDepth;
public static String levelTitle;
public static byte gameSpeed;
public static byte[] saveData;

public static boolean musicOn;
public static byte aiMode;
public static boolean inited;
public static boolean trialExpired;

public static Unit player;
private static int pendingCount;
public static int lastMoveTick;
public static int lastMenu;
public static boolean hasTutorial;
public static int cooldown;
public static boolean firstRun;
public static WorldObject focusActor;
public static int colorPhase;

public static boolean isInitialized;
public static boolean inGame;
public static String labelB;
public static String labelC;

public static WorldObject actorCursor2;
public static int attempts;
public static RecordStore recordStore;
public static byte lastAction2;

public static int barRight;

public static final void drawObject(WorldObject actor) {
    byte type = actor.type;
    byte subtype = actor.subtype;
    int cellX = actor.cellX;
    int cellY = actor.cellY;
    int lastActionTime = actor.lastActionTime;
    int imageIndex = 0;

    int frameIndex = tileTable[type][animationIndex[type] * subtype + imageIndex];
    int elapsed = colorPhase - lastActionTime;
    int actionImageIndex = -1;

    if (subtype == 0) {
        drawSprite(
            actor,
            5,
            cellX,
            cellY,
            frameIndex,
            elapsed,
            30,
            43,
            true
        );
        return;
    } else if (subtype == 1) {
        drawSprite(
            actor,
            4,
            cellX,
            cellY,
            frameIndex,
            elapsed,
            30,
            43,
            true
        );
        return;
    } else if (subtype == 2) {
        int specialImage = 5;
        if (aiMode == 2) {
            specialImage = 4;
        } else if (aiMode == 0) {
            specialImage = 6;
        }
        drawSprite(
            actor,
            specialImage,
            cellX,
            cellY,
            frameIndex,
            elapsed,
            40,
            43,
            false
        );
        return;
    } else if (subtype == 4 || subtype == 5 || subtype == 6) {
        drawSprite(
            actor,
            subtype,
            cellX,
            cellY,
            frameIndex,
            elapsed,
            30,
            43,
            true
        );
        return;
    } else if (subtype == 7) {
        actionImageIndex = 65;
        actorCursor2 = actor;
    } else if (subtype == 8 || subtype == 9) {
        if (actor.counter < 2) {
            drawSpriteAt(
                actor,
                subtype == 8 ? 41 : 42,
                actor.counter,
                16,
                0
            );
        }

        actor.countTicks(0);
        return;
    } else if (subtype == 16) {
        setViewport(
            -8,
            -10,
            16,
            5,
            8,
            5,
            16777215,
            11206655
        );
        actionImageIndex = 60;
    } else if (subtype == 20) {
        drawSparkle(
            cellX,
            cellY,
            0,
            500,
            (colorPhase + actor.health) % 500
        );
        return;
    } else if (subtype == 18) {
        setViewport(
            -4,
            -4,
            8,
            4,
            sinScaled(180 * elapsed / frameIndex, 8),
            5,
            16777215,
            11206655
        );
        actionImageIndex = 60;
    } else {
        if (subtype == 19) {
            drawBeam(
                cellX,
                cellY - 80,
                cellX,
                cellY,
                1,
                lastActionTime,
                0,
                scaleProgress(frameIndex, frameIndex - elapsed),
                frameIndex
            );
            return;
        }

        if (subtype == 17) {
            drawSparkle(
                cellX,
                cellY,
                lastActionTime,
                frameIndex,
                elapsed
            );
            return;
        }

        if (subtype == 21) {
            for (int iteration = 0; iteration < 8; iteration++) {
                drawSprite(
                    actor,
                    4,
                    cellX,
                    cellY,
                    frameIndex,
                    frameIndex - elapsed,
                    20,
                    actor.health + iteration * 100,
                    false
                );
            }

            return;
        }
    }

    if (actionImageIndex != -1 && hasImage(actionImageIndex)) {
        drawSpriteAt(
            actor,
            actionImageIndex,
            elapsed,
            getImageWidth(actionImageIndex),
            getImageOriginX(actionImageIndex)
        );
    }
}

public static final void drawUnit(Unit unit) {
    byte subtype;
    if ((subtype = unit.subtype) == 0) {
        drawSpriteAt(
            (WorldObject) unit,
            12,
            unit.computeStep(16, 4, bitToIndex(unit.directionMask)),
            22,
            5
        );
    } else if (isSnake(unit)) {
        drawSnake(unit);
    } else if (subtype == 2) {
        if (unit.state == 41) {
            drawSpriteAt((WorldObject) unit, 30, 0, 16, 1);
        } else if (unit.state == 42) {
            drawSpriteAt((WorldObject) unit, 31, unit.stateTicks, 16, 1);
        } else {
            drawSpriteAt((WorldObject) unit, 29, unit.counter, 32, 11);
            unit.getRandomOffset();
        }
    } else if (subtype == 3) {
        if (unit.state == 41) {
            drawSpriteAt((WorldObject) unit, 33, 0, 16, 3);
        } else if (unit.state == 42) {
            drawSpriteAt((WorldObject) unit, 34, unit.stateTicks, 16, 3);
        } else {
            drawSpriteAt((WorldObject) unit, 32, unit.counter, 24, 5);
            unit.getRandomOffset();
        }
    } else if (unit.isDeployed()) {
        drawDeployed(unit);
    } else if (subtype == 7) {
        drawSelection(unit);
        unit.getRandomOffset();
    } else if (subtype == 6) {
        drawShadow((WorldObject) unit);
    }
}

public static final void drawShadow(WorldObject actor) {
    Graphics graphics = Main.graphics;
    int width = sinScaled((colorPhase + actor.health) / 3, 5);
    int baseX = actor.cellX;
    int baseY = actor.cellY;

    graphics.setColor(BoardLogic.palette[7] - 1118481);
    graphics.fillArc(
        baseX - 7 - width / 2 + 1,
        baseY,
        14 + width - 3,
        4 + width / 2,
        0,
        360
    );

    drawTile(
        baseX,
        baseY + width - 8,
        actor.tileX,
        actor.tileY,
        actor.getSlotValue(),
        28,
        0,
        14,
        0
    );
}

public static final void drawStructureTop(Projectile projectile) {
    actorCursor2 = projectile;

    int delta = (int) projectile.position - 16 * (lookupCost(projectile.getSlotValue(), false) << 12);
    setViewport(projectile.lastActionTime, projectile.launchAngle, delta >> 12, 0, 0, 0, 0, 0);

    drawSpriteAt(projectile, 62, 0, getImageWidth(62), 0);
}

public static final void drawStructureBottom(Projectile projectile) {
    int delta = (int) projectile.position - 16 * (lookupCost(projectile.getSlotValue(), false) << 12);
    setViewport(projectile.lastActionTime, projectile.launchAngle, delta >> 12, 0, 0, 0, 0, 0);

    drawSpriteAt(projectile, 61, colorPhase - projectile.lastActionTime + 250, getImageWidth(61), 0);
}

public static final void drawSelection(Unit unit) {
    int tileX = unit.tileX;
    int tileY = unit.tileY;

    byte originCost = BoardLogic.getTile(tileX, tileY);
    int adjustedCost = originCost - 38;

    if (BoardLogic.isSwitchCode(originCost) && !hasTarget(adjustedCost)) {
        return;
    }

    Unit target = (Unit) BoardLogic.findTarget(tileX - 1, tileY, 9, -1, -1, unit);
    if (target == null) {
        target = (Unit) BoardLogic.findTarget(tileX + 1, tileY, 9, -1, -1, unit);
    }

    if (target == null) {
        target = (Unit) BoardLogic.findTarget(tileX, tileY, 9, -1, -1, unit);
    }

    int cellX = unit.cellX;
    int cellY = unit.cellY - 4;

    drawTile(cellX, cellY - 8 + 1, tileX, tileY, unit.getSlotValue(), 51, colorPhase / 100, 14, 0);

    if (target != null) {
        target.destroy();
    }

    drawTile(cellX, cellY + 4, tileX, tileY, unit.getSlotValue(), 52, colorPhase / 100, 14, 0);
}

public static final void drawCharacter(Unit unit, int imageHandle, int imageIndex) {
    int x = unit.cellX;
    int y = unit.cellY;

    if (!inited && !trialExpired) {
        byte slotValue = unit.getSlotValue();
        boolean quantumActor = slotValue >= 6 && slotValue <= 8;
        if (quantumActor && aiMode != 3) {
            int specialActorType = 8;
            int bounceOffset = 31 * tileTable[specialActorType][animationIndex[specialActorType] * slotValue + 1] / 100;

            drawSpriteClipped(
                graphics,
                (WorldObject) unit,
                x,
                y - bounceOffset,
                imageHandle,
                imageIndex,
                22,
                5,
                x - 22 / 2,
                y - 31 + bounceOffset,
                22,
                31
            );

            graphics.setColor(6728447);
            int leftShadowJitter = sinScaled(colorPhase / (unit.isMoving ? 2 : 5), 3);
            drawFrame(
                graphics,
                x + leftShadowJitter - 22 / 2 + 2,
                y + bounceOffset,
                x + leftShadowJitter + 22 / 2 - 2,
                y + bounceOffset
            );

            graphics.setColor(5609983);
            int rightShadowJitter = sinScaled(colorPhase / 13, 2);
            drawFrame(
                graphics,
                x + rightShadowJitter - 22 / 2 + 2,
                y + 2 + bounceOffset,
                x + rightShadowJitter + 22 / 2 - 2,
                y + 2 + bounceOffset
            );

            graphics.setColor(10079487);
            int topShadowJitter = sinScaled(colorPhase / 8, 2);
            drawFrame(
                graphics,
                x + topShadowJitter - 22 / 2 + 6,
                y + bounceOffset,
                x + topShadowJitter + 22 / 2 - 4,
                y + bounceOffset
            );
            drawFrame(
                graphics,
                x + topShadowJitter - 22 / 2 + 6,
                y + 2 + bounceOffset,
                x + topShadowJitter + 22 / 2 - 4,
                y + 2 + bounceOffset
            );
        } else if (Unit.isSupported(unit)) {
            drawItemSlot(
                unit,
                imageHandle,
                imageIndex,
                x,
                y,
                BoardLogic.isPulseCode(unit.state),
                unit.stateTicks,
                20,
                true
            );
        } else if (BoardLogic.isSpinCode(unit.state)) {
            drawItem(unit, imageHandle, imageIndex, x, y);
        } else if (colorPhase - lastMoveTick < 70) {
            // Draw the lower half first, then the upper part shifted by the player's direction
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int imageWidth = getImageWidth(imageHandle);
            int imageHeight = getImageHeight(imageHandle);

            clipRect(
                graphics,
                x - imageWidth / 2,
                y + getImageOriginX(imageHandle) - imageHeight / 2,
                imageWidth,
                imageHeight / 2
            );
            drawImageIndex(graphics, imageHandle, x, y, imageIndex);
            setClipRect(
                graphics,
                clipX,
                clipY,
                clipWidth,
                clipHeight
            );

            if (player.directionMask != 1 && player.directionMask != 4) {
                clipRect(
                    graphics,
                    x - imageWidth / 2,
                    y + getImageOriginX(imageHandle) - imageHeight,
                    imageWidth,
                    imageHeight * 9 / 16
                );
                imageIndex++;
                y++;
                x += xDelta(player.directionMask);
            } else {
                clipRect(
                    graphics,
                    x - imageWidth / 2,
                    y + getImageOriginX(imageHandle) - imageHeight,
                    imageWidth,
                    imageHeight * 11 / 16
                );
                imageIndex += 3;
            }

            drawImageIndex(graphics, imageHandle, x, y, imageIndex);
            setClipRect(
                graphics,
                clipX,
                clipY,
                clipWidth,
                clipHeight
            );
        } else {
            drawImageIndex(graphics, imageHandle, x, y, imageIndex);
        }

        if (focusActor != null && focusActor.subtype == 15) {
            drawImageIndex(graphics, 0, x, y, colorPhase);
        }

        if (quantumActor && unit.isMoving && aiMode != 3) {
            drawScatter(
                graphics,
                x,
                y,
                -8,
                -5,
                16,
                4,
                sinScaled(180 * (colorPhase % 1000) / 1000, 8),
                5,
                16777215,
                11206655
            );
        }
    } else {
        int highlightSlot = aiMode == 3 ? 16 : -1;
        int highlightFrame = colorPhase % 10000;
        drawItemSlot(unit, highlightSlot, 0, x, y, true, highlightFrame, 10000, false);
    }
}

public static final void drawSpriteAt(WorldObject actor, int imageIndex, int frameIndex, int spriteHeight, int originOffset) {
    int cellX = actor.cellX;
    int cellY = actor.cellY;
    int tileX = actor.tileX;
    int tileY = actor.tileY;
    byte slotValue = actor.getSlotValue();

    drawTile(cellX, cellY, tileX, tileY, slotValue, imageIndex, frameIndex, spriteHeight, originOffset);
}

    // Draws a sprite standing on a map tile, clipped column by column against the neighbouring tiles.
    public static final void drawTile(int x, int y, int tileX, int tileY, byte slot, int imageIndex, int frame, int spriteWidth, int originOffset) {
        int tilePixelX = tileX * 16;
        int baseCost = lookupCost(slot, false);
        int tilePixelY = (tileY - baseCost) * 16;
        int side = x % 16 < 8 ? -1 : 1;

        int ownHeight;
        if ((ownHeight = lookupCost(tileAt(tileX, tileY + 1), false) - baseCost) <= baseCost && baseCost == 0) {
            ownHeight = lookupCost(tileAt(tileX, tileY + 2), false) - baseCost - 1;
        }

        int ownClip = 0;
        int rowOffset = y % 16;
        if (isWallVisible(tileX, tileY, slot, baseCost, rowOffset, originOffset)) {
            if (baseCost == 0 && ownHeight == -1) {
                ownHeight++;
            }
        } else {
            ownClip = 16;
        }

        int sideHeight;
        if ((sideHeight = lookupCost(tileAt(tileX + side, tileY + 1), false) - baseCost) <= baseCost && baseCost == 0) {
            sideHeight = lookupCost(tileAt(tileX + side, tileY + 2), false) - baseCost - 1;
        }

        int targetX;
        int targetY;
        int targetImage;
        int targetFrame;
        int clipLeft;
        int clipTop;
        int clipWidth;
        int clipHeight;
        int clipExtra;
        if (ownHeight == sideHeight) {
            targetX = x;
            targetY = y;
            targetImage = imageIndex;
            targetFrame = frame;
            clipLeft = x - 16;
            clipTop = tilePixelY - 320;
            clipWidth = 32;
            clipHeight = (21 - ownHeight) * 16;
            clipExtra = ownClip;
        } else {
            int sideClip = 0;
            if (isWallVisible(tileX + side, tileY, slot, baseCost, rowOffset, originOffset)) {
                if (baseCost == 0 && sideHeight == -1) {
                    sideHeight++;
                }
            } else {
                sideClip = 16;
            }

            drawClipped(x, y, imageIndex, frame, tilePixelX, tilePixelY - 320, 16, (21 - ownHeight) * 16 + ownClip);
            targetX = x;
            targetY = y;
            targetImage = imageIndex;
            targetFrame = frame;
            clipLeft = tilePixelX + side * 16;
            clipTop = tilePixelY - 320;
            clipWidth = 16;
            clipHeight = (21 - sideHeight) * 16;
            clipExtra = sideClip;
        }

        drawClipped(targetX, targetY, targetImage, targetFrame, clipLeft, clipTop, clipWidth, clipHeight + clipExtra);

        // Wide sprites also overlap the tile on the opposite side
        if (imageIndex != -1 && spriteWidth > 16) {
            int oppositeHeight;
            if ((oppositeHeight = lookupCost(tileAt(tileX - side, tileY + 1), false) - baseCost) <= baseCost && baseCost == 0) {
                oppositeHeight = lookupCost(tileAt(tileX - side, tileY + 2), false) - baseCost - 1;
            }

            int oppositeClip = 0;
            if (isWallVisible(tileX - side, tileY, slot, baseCost, rowOffset, originOffset)) {
                if (baseCost == 0 && oppositeHeight == -1) {
                    oppositeHeight++;
                }
            } else {
                oppositeClip = 16;
            }

            drawClipped(x, y, imageIndex, frame, tilePixelX - side * 16, tilePixelY - 320, 16, (21 - oppositeHeight) * 16 + oppositeClip);
        }
    }

    private static final boolean isWallVisible(int tileX, int tileY, byte slot, int baseCost, int rowOffset, int originOffset) {
        boolean tolerantMode = slot == 10 || slot == 11;

        if (baseCost > 1 && !tolerantMode) {
            return false;
        }

        int firstCost;
        if ((firstCost = lookupCost(tileAt(tileX, tileY + 1), false)) <= baseCost && (firstCost != baseCost || !tolerantMode)) {
            int secondCost = lookupCost(tileAt(tileX, tileY + 2), false);
            int secondDelta = secondCost - 1;
            if (secondDelta <= baseCost && (secondDelta != baseCost || !tolerantMode)) {
                int thirdCost = lookupCost(tileAt(tileX, tileY + 3), false);
                int thirdDelta = thirdCost - 2;
                if (thirdDelta <= baseCost && (thirdDelta != baseCost || !tolerantMode)) {
                    if (rowOffset > 16 - originOffset) {
                        if (firstCost > 1) {
                            return false;
                        }

                        if (secondCost > firstCost) {
                            return true;
                        }

                        if (thirdCost - 1 > firstCost) {
                            return true;
                        }

                        int fourthCost = lookupCost(tileAt(tileX, tileY + 4), false);
                        if (fourthCost - 2 > firstCost) {
                            return true;
                        }
                    }

                    return false;
                }

                return true;
            }

            return true;
        }

        return true;
    }

    public static final void drawSpriteClipped(Graphics graphics, WorldObject actor, int x, int y, int imageIndex, int frame, int spriteWidth, int originOffset, int clipX, int clipY, int clipWidth, int clipHeight) {
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipWidth = graphics.getClipWidth();
        int originalClipHeight = graphics.getClipHeight();

        clipRect(
            Main.graphics,
            clipX,
            clipY,
            clipWidth,
            clipHeight
        );
        drawTile(
            x,
            y,
            actor.tileX,
            actor.tileY,
            actor.getSlotValue(),
            imageIndex,
            frame,
            spriteWidth,
            originOffset
        );

        setClipRect(
            Main.graphics,
            originalClipX,
            originalClipY,
            originalClipWidth,
            originalClipHeight
        );
    }

    public static final void drawClipped(int x, int y, int imageIndex, int frame, int clipX, int clipY, int clipWidth, int clipHeight) {
        int originalClipX = graphics.getClipX();
        int originalClipY = graphics.getClipY();
        int originalClipWidth = graphics.getClipWidth();
        int originalClipHeight = graphics.getClipHeight();

        clipRect(graphics, clipX, clipY, clipWidth, clipHeight);
        if (imageIndex != -1) {
            drawImageIndex(graphics, imageIndex, x, y, frame);
        }

        setClipRect(
            graphics,
            originalClipX,
            originalClipY,
            originalClipWidth,
            originalClipHeight
        );
    }

    public static boolean hasFullAccess() {
        TextScroller current;
        if ((current = loadCurrentAction()) instanceof StepController) {
            if (!TextScroller.hasMore() && current.isRunning()) {
                return false;
            }
            return true;
        }
        if (current.isRunning() && TextScroller.hasMore()) {
            return true;
        }
        return false;
    }

    public static boolean isTrialExpired() {
        TextScroller current;
        if ((current = loadCurrentAction()).isRunning() && !TextScroller.hasMore()) {
            return true;
        }
        return false;
    }

    public static String getTitleText() {
        return decodeText(getSoundName(84), new StringBuffer().append(cursorDepth).append("").toString());
    }

    public static String getStatusText2() {
        int textIndex;
        String text = getSoundName(textIndex = 50 + currentValue);
        if (textIndex == 50) {
            return decodeText(text, new StringBuffer().append(cursorDepth).append("").toString());
        }
        return text;
    }

    public static String getHelpText() {
        return decodeText(getSoundName(55), "");
    }

    public static String getNameText() {
        String text;
        if ((text = getSoundName(14)) == null) {
            return "";
        }
        return text;
    }

    public static String getSubtitleText() {
        String text;
        if ((text = getSoundName(15)) == null) {
            return "";
        }
        return text;
    }

    public static String getRegisteredText() {
        if (firstRun) {
            String text;
            if ((text = getSoundName(16)) == null) {
                return "";
            }
            return text;
        }
        return "";
    }

    public static String getFooterText() {
        String text;
        if ((text = getSoundName(17)) == null) {
            return "";
        }
        return text;
    }

    public static String getErrorText() {
        return getSoundName(18);
    }

    public static String getCreditsText() {
        return getSoundName(86);
    }

    public final TextScroller getMainPlayer() {
        return createDefaultObject();
    }

    public final TextScroller getOpponentPlayer() {
        return createAltObject();
    }

    public final TextScroller getMainPlayerCopy() {
        return createDefaultObject();
    }

    public final TextScroller getOpponentPlayerCopy() {
        return createAltObject();
    }

    private static final String decodeText(String text, String value) {
        StringBuffer buf;
        replacePlaceholder(buf = new StringBuffer(text), 0, value);
        return buf.toString();
    }

    public static int getMaxPlayers() {
        return 5;
    }

    public static String getLabelText(int index) {
        return getSoundName(20 + index);
    }

    public static void loadSlot() {
        showMessage(currentMessage(), true);
    }

    public static void showTitleScreen2() {
        showPlayerStats();
    }

    public final void showLoadingScreen() {
        showScreen(currentValue);
    }

    public final void showMainMenu() {
        showScreen(5);
    }

    private final void showScreen(int labelIndex) {
        if (isAnimating()) {
            drawScreenIfReady();
            showPlayerStats();
        }

        drawGradientBackground(1, true);
        drawPackedRect(1970363502297111L, 0, 0);
        drawBackground(0);
        restoreState2();
        drawHud(true, true);
        drawPackedRect(1970363502297111L, 0, 0);
        drawPackedRect(2814809906872335L, 0, 0);
        drawString(byteToIndex((byte) 0), getLabelText(labelIndex), 3);
        restoreState2();
        graphics.setColor(5588036);
        drawFrame(graphics, 0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
        restoreState2();
        startTransition(0, 23644671138267141L);
    }

    public static final void showPlayerStats() {
        showScreen(816055320592L, 0);
        drawPackedRect(1408199522713613L, 0, 0);
        drawString(byteToIndex((byte) 0), getLeftSoftText(), 6);
        restoreState2();
        drawPackedRect(24770622589698061L, 0, 0);
        drawString(byteToIndex((byte) 0), getRightSoftText(), 10);
        restoreState2();
    }

    public static void showIntroScreen() {
        showScreen(11534542L, 0);
    }

    public static void drawCursorInfo() {
        showLabel(11, colorTable[1], colorTable[0]);
    }

    public static void saveProgress() {
        if (isAnimating()) {
            drawScreenIfReady();
            showPlayerStats();
            drawDialog(true);
            drawMessage(currentMessage());
        }

        startTransition(0, 23644671138267141L);
    }

    public static void showPlayerSummary() {
        showPlayerStats();
    }

    public static void showWelcomeScreen() {
        showScreen(11534542L, 0);
    }

    public final void resetState2() {
        waitForPointer();
        resetOrder();
        attempts = 0;
    }

    // Loads the saved game one step per call; attempts holds the current step.
    public static void loadRecordStep() {
        try {
            switch (attempts) {
               case 0:
                  break;
               case 1:
                  recordStore = RecordStore.openRecordStore("", false);
                  break;
               case 2:
                  if (recordStore != null && recordStore.getNumRecords() != 0) {
                     recordStore.getRecord(1, imageData, 0);
                     break;
                  }

                  restoreState();
                  dispatchKey(30);
                  break;
               case 3:
                  int offset = readHeader(imageData, 0);
                  isInitialized = imageData[offset++] == 1;
                  inGame = imageData[offset++] == 1;
                  BoardLogic.silentMode = imageData[offset++] == 1;
                  firstRun = imageData[offset++] == 1;
                  player.setState(imageData[offset++]);
                  cursorIndex = imageData[offset++];
                  currentLevel = imageData[offset++];
                  playerCount = readInt(imageData, offset);
                  offset += 4;
                  aiMode = imageData[offset++];
                  score = readInt(imageData, offset);
                  offset += 4;
                  mapLoaded = imageData[offset++] == 1;
                  int flagsEnd = loadFlags(imageData, offset);
                  int countsEnd = loadItemCounts(imageData, flagsEnd);
                  applyStoredValue(readInt(imageData, countsEnd), false);
                  countsEnd += 4;
                  hasTutorial = imageData[countsEnd++] == 1;
                  lastMenu = readInt(imageData, countsEnd);
                  break;
               case 4:
                  recordStore.closeRecordStore();
                  saveGame();
                  break;
               default:
                  recordStore = null;
                  dispatchKey(30);
                  break;
            }

            ++attempts;
         } catch (Exception e) {
            restoreState();
            dispatchKey(30);
            return;
         }
    }

    public static void showErrorScreen() {
        fillBackground(0);
        drawString(byteToIndex((byte) 1), "", 3);
    }
}
