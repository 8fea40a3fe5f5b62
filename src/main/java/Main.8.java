import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {
  public static int frameDelay = 60;

  public static GameScreen screen;

  public static final Object lock0 = new Object();
  public static Graphics graphics;
  public static int frameCounter2;
  private static final byte[] keyBuffer = new byte[16];
  
  private static Object loadLock;
  private static final String[] strings = new String[89];
  private static final int[] intValues = new int[89];

  private static String message;
  public static final byte[] imageData = new byte[22120];
  private static byte[] defaultBytes = decodeBytes("");
  private static int menuState;
  public static int selectionX;
  public static int selectionY;
  public static Graphics activeGraphics;
  public static int optionIndex;
  public static int animationFrame;
  private static int animFrame;
  public static byte cellTerrain;
  public static byte cursorIndex;
  public static byte currentLevel;
  public static int maxScroll;
  public static int currentTime;
  public static String label;
  public static int gold;
  public static boolean mapLoaded;
  public static int offsetY;
  public static int score;
  public static int[] directionTable;
  public static boolean flashing;
  public static boolean soundEnabled;
  public static boolean busy;
  public static byte[] saveData;
  public static boolean menuOpen;
  public static boolean confirmShown;
  public static boolean helpShown;
  public static int cameraPanX;
  public static int cameraPanY;
  public static byte aiMode;
  public static Unit player;
  public static final int[] colorPalette;
  public static String[] textLines;
  public static int lastMenu;
  public static boolean hasTutorial;
  private RecordStore recordStore;
  public static Config config;
  public static long timestamp;
  public static boolean autoSelect;
  public static boolean firstRun;
  public static int elapsedTime;
  public static int lastAttackTick;
  public static int colorPhase;
  public static boolean bonusAvailable;
  public static boolean isInitialized;
  public static boolean inGame;
  public static int dirtyCount;
  public static int fillAlpha;
  public static int arcRadius;
  public static int arcRadius2;
  public static int gapX;
  public static int gapY;
  public static int stepCount;
  public static int totalSteps;

  public static final int scaleColor(int color, int phase, int period) {
    int red = (color & 16711680) >> 16;
    int green = (color & '\uff00') >> 8;
    int blue = color & 255;
    int factor = scaledSin(phase / period % 180, 1000);
    return red * factor / 1000 << 16 | green * factor / 1000 << 8 | blue * factor / 1000;
  }

  public static final void drawSparks(int x, int y, int targetX, int targetY, int count, int phase, int color, int progress, int duration) {
    count = count * 100 / 100;
    int step = progress / 10;
    int dx = x - targetX;
    int dy = y - targetY;
    graphics.setColor(color);
    for (int n = 0; n < count; ++n) {
      int pos = min(progress + n * min(step, 83), duration);
      int radius = 2 + scaledSin(180 * pos / duration, 4);
      int shiftX = dx * pos / duration;
      int angle = pos / 3 + n * 21 + phase;
      int shiftY = dy * pos / duration;
      int wobble = scaledSin(180 * pos / duration, 16 * (n % 3 - 1));
      int sparkX = x + scaledSin(angle + 90, radius) + wobble - shiftX;
      int sparkY = y - scaledSin(angle, radius / 3) - shiftY;
      int distX;
      if ((distX = sparkX - targetX) < 0) {
        distX = -distX;
      }

      if (distX > 1) {
        int distY;
        if ((distY = sparkY - targetY) < 0) {
          distY = -distY;
        }

        if (distY > 1) {
          graphics.fillRect(sparkX, sparkY, 2, 2);
        }
      }
    }

  }

  public static final void drawPaletteCell(Graphics g, int paletteIdx, int x, int y, int size, int shade) {
    if (paletteIdx < 0 || paletteIdx >= 15) {
      paletteIdx = 1;
    }

    shade = GameMap.palette[paletteIdx] - shade;
    g.setColor(shade == 0 ? 0 : shade);
    g.fillRect(x, y, size, size);
  }

  public static final void drawSpriteSet(int tileX, int tileY, byte frame, Graphics g, int viewX, int drawX, int drawY, int imageIndex, int viewY, int viewW, int viewIndex, int clipW, int clipH, boolean useTile) {
    setViewport(viewIndex, viewX, viewY, viewW, clipW, clipH, 0, 0);
    if (useTile) {
      drawTile(drawX, drawY, tileX, tileY, frame, 64, imageIndex, 64, 0);
    } else {
      drawImageIndex(g, 64, drawX, drawY, imageIndex);
    }

  }

  public static final void clearBackdrop() {
    Graphics g;
    if ((g = Main.activeGraphics) != null) {
      g.setColor(GameMap.palette[0]);
      g.fillRect(0, 0, 192, 192);
    }

  }

  public static final void refreshPage() {
    if (animationFrame != -1 && isEvenPage(animationFrame)) {
      setPage(animationFrame);
    }

  }

  public static final void setPage(int page) {
    startSound(page);
    if (isEvenPage(page)) {
      Main.animationFrame = page;
    }

  }

  public static final boolean isEvenPage(int page) {
    if (page != 0 && page != 2 && page != 4 && page != 6 && page != 8 && page != 10) {
      return false;
    } else {
      return true;
    }
  }

  public static final void resetAnimFrame() {
    animFrame = 0;
  }

  public static final void syncSoundOn() {
    cellTerrain = (byte)(isSoundEnabled() ? 1 : 0);
  }

  public static final void enableSound() {
    cellTerrain = 1;
    setSoundEnabled(true);
  }

  public static boolean soundStateChanged() {
    if (cellTerrain != (isSoundEnabled() ? 1 : 0)) {
      return true;
    } else {
      return false;
    }
  }

  public static void toggleSound() {
    int now;
    // Ignore toggles closer than 200 ticks to the previous one
    if ((now = getTickCount()) - animFrame < 200) {
      return;
    } else {
      animFrame = now;
      setSoundEnabled(!isSoundEnabled());
      markDirty(false);
      return;
    }
  }

  public static final int readSoundSetting(byte[] data, int offset) {
    cellTerrain = data[offset++];
    setSoundEnabled(cellTerrain != 0);
    return offset;
  }

  public static final int writeSoundSetting(byte[] data, int offset) {
    data[offset++] = cellTerrain;
    return offset;
  }

  public static final String describeSound() {
    StringBuffer sb = new StringBuffer();
    return sb.append(getSoundName(0)).append(" ").append(getSoundName(isSoundEnabled() ? 1 : 2)).toString();
  }

  public static final void setScore(int value, boolean notify) {
    int oldTime = maxScroll;
    int newTime = min(29700, value);
    
    if (oldTime != 29700 && newTime == 29700) {
      lastAttackTick = colorPhase;
      if (notify) queueMessage(77, false);
    }

    if (notify) {
      int oldSolved = countSolved();
      maxScroll = newTime;
      currentTime = maxScroll / 300;
      label = new StringBuffer().append(currentTime).append("").toString();
      
      if (countSolved() <= oldSolved) return;
      addMessage(76, false, new StringBuffer().append(maxScroll / 300).append("").toString());
    } else {
      maxScroll = newTime;
      currentTime = maxScroll / 300;
      label = new StringBuffer().append(currentTime).append("").toString();
    }

  }

  public static final void setLevel(byte level, boolean reset) {
    GameMap.silentMode = reset;
    currentLevel = level;
    dispatchKey(31);
  }

  public static final boolean isLevelSolved(int level) {
    if (currentTime >= colorPalette[level]) return true;
    return false;
  }

  public static final int grantFlag(int flag, int currentFlags, int messageId, String msgArg, boolean once, boolean showImmediately) {
    if (isFlagSet(flag, currentFlags)) return currentFlags;

    if (messageId != -1 && (!once || bitCount(currentFlags) == 0)) {
      addMessage(messageId, showImmediately, msgArg);
    }

    return currentFlags | 1 << flag;

  }

  public static final boolean isFlagSet(int flag, int flags) {
    if ((flags & 1 << flag) != 0) return true;

    return false;
  }

  public static final void startNewGame() {
    restartLevel(false, true);
    loadLevelHeader();
    bonusAvailable = true;
    player.setState((byte)1);
    cursorIndex = 0;
    currentLevel = 0;
    gold = 2;
    aiMode = 1;
    score = 0;
    mapLoaded = false;
    clearFlags();
    setScore(7500, false);
    hasTutorial = false;
    isInitialized = false;
    inGame = false;
    GameMap.silentMode = false;
    firstRun = false;
    lastMenu = 7500;
  }

  public static final void awardItem(int itemId, boolean fromMap) {
    int itemCount = bitCount(score);
    int msgId;
    if (itemCount == 0) {
      msgId = 72;
    } else {
      msgId = 73;
    }

    String msgArg = Integer.toString(5);
    score = grantFlag(itemId, score, msgId, msgArg, false, false);
    mapLoaded = true;
    if (itemCount > 0) {
      setScore(maxScroll + 1500, true);
    }

    if (fromMap) consumeItem(5);
    player.setState((byte)1);
  }

  public static final boolean hasFlag(int flag) {
    return isFlagSet(flag, score);
  }

  public static final void drawUnitMarker(Unit unit) {
    int x = unit.cellX;
    int y = unit.cellY;
    if (unit.state == 10) {
      int slotTicks = unit.stateTicks;
      int lifeRatio = unit.health;
      int off = scaledSin((colorPhase + lifeRatio) / 10, 3);
      y += off - 8;
      int ticks = 20;
      drawItemSlot(unit, 43, 0, x, y, false, slotTicks, ticks, false);
    } else if ((1 & (cursorIndex != 0 ? 1 : 0)) != 0 && (offsetY == -1 || colorPhase - offsetY < 2000)) {
      drawAngleDial(unit, 0, offsetY, x, y);
    } else {
      int off = scaledSin((colorPhase + unit.health) / 5, 4) - 8;
      int shadowSize = 16 + off - 2;
      int shadowX = x - shadowSize / 2;
      int shadowY = y - 16 - shadowSize / 2 + 21 + 2;

      graphics.setColor(3364198);
      graphics.fillArc(shadowX, shadowY, shadowSize, shadowSize / 2, 0, 360);
      drawTile(x, y + off, unit.tileX, unit.tileY, unit.getSlotValue(), 43, 0, 26, 0);
    }
  }

  public static final void drawAngleDial(Unit unit, int paletteIdx, int targetTime, int x, int y) {
    int angle = colorPhase / 2 % 360;
    int handLength = targetTime == -1 ? 80 : max(0, (1500 - colorPhase + targetTime) * 161 / 2 / 1500);

    graphics.setColor(4473924);
    graphics.fillArc(x - 8, y - 8 / 2, 16, 8, 0, 360);

    graphics.setColor(6710886);
    graphics.fillArc(x - 5, y - 5 / 2 - 1, 10, 5, 0, 360);

    // The hand behind the unit is drawn first, the one in front after it
    if (angle < 180) {
      drawHand(x, y, angle, handLength);
    } else {
      drawHand(x, y, angle + 180, handLength);
    }

    int bob = scaledSin((colorPhase + unit.health) / 6, 4) - 8;
    drawTile(x, y + bob, unit.tileX, unit.tileY, unit.getSlotValue(), 43, paletteIdx, 26, 0);
    if (angle > 180) {
      drawHand(x, y, angle, handLength);
    } else {
      drawHand(x, y, angle + 180, handLength);
    }

  }

  private static final void drawHand(int x, int y, int angle, int length) {
    graphics.setColor(52479);
    graphics.fillRect(x + scaledSin(angle + 90, 10), y - scaledSin(angle, 5) - length, 2, length);
    graphics.setColor(10092543);
    graphics.fillRect(x + scaledSin(angle + 90 + 10, 10), y - scaledSin(angle + 10, 5) - length, 2, length);
    graphics.setColor(13434879);
    graphics.fillRect(x + scaledSin(angle + 90 + 10 + 10, 10), y - scaledSin(angle + 10 + 10, 5) - length, 2, length);
  }

  public static final void renderTile(WorldObject obj) {
    if (obj.subtype == 21 && !flashing && !busy) {
      if (bonusAvailable) {
        queueMessage(82, false);
      }

      int tileX = obj.tileX;
      int tileY = obj.tileY;
      createUnitAt(tileX, tileY, 50, true);
      GameMap.setTile(tileX, tileY, (byte)0);
      markColumnDirty(tileX, tileY);
      flashing = true;
      bonusAvailable = false;
    }

  }

  public static final void spawnPlayer() {
    if (soundEnabled) return;

    setPage(10);
    long tile = findTileCoord((byte)8);
    long center = cellCenter((int)(tile >> 32), (int)tile);
    WorldObject.create((byte)21, center, player.variant);
    cameraPanX = (int)(center >> 32);
    cameraPanY = (int)center;
    GameMap.pendingX = 2;
    soundEnabled = true;
    player.setState((byte)0);
  }

  public static final void clearFlashing() {
    flashing = false;
    soundEnabled = false;
  }

  public static final boolean findMatchNear(int x, int y, int prevTileData) {
    boolean found = false;
    int matchX = -1;
    int matchY = -1;
    for (int cx = x - 1; !found && cx <= x + 1; ++cx) {
      for (int cy = y - 1; !found && cy <= y + 1; ++cy) {
        if (isPlayableCell(cx, cy) && lookupCost(getTile(cx, cy), false) == prevTileData) {
          found = true;
          matchX = cx;
          matchY = cy;
        }
      }
    }

    if (found) {
      Unit unit = findUnitAt(matchX, matchY);
      if (unit != null) {
        splitUnit(unit, matchX, matchY, null);
        long coord = cellCenter(matchX, matchY);
        WorldObject.create((byte)1, coord, unit.variant);
      }
    }

    return found;
  }

  public static final boolean isMobileUnit(Unit u) {
    if (u.subtype != 8 && u.subtype != 1) return false;
    return true;
  }

  public static final void clearDirectionTable() {
    directionTable = new int[127];
  }

  public static final int allocSlot() {
    for (int i = 1; i < 127; ++i) {
      if (directionTable[i] == 0) return i;
    }

    return Integer.MIN_VALUE;
  }

  public static final int countFreeSlots() {
    int count = 0;
    for (int i = 1; i < 127; ++i) {
      if (directionTable[i] == 0) ++count;
    }

    return count;
  }

  public static final void releaseSlot(int slot) {
    directionTable[slot] = 0;
  }

  public static final boolean isPlayableCell(int x, int y) {
    byte cell;
    byte mapTile;
    if ((cell = GameMap.getTile(x, y)) != 57 && cell != 58 && ((mapTile = getTile(x, y)) < 34 || mapTile > 36)) {
      return false;
    } else {
      return true;
    }
  }

  public static Unit createUnitAt(int x, int y, int maxLen, boolean isPlayer) {
    int freeSlots = countFreeSlots();
    if (freeSlots < maxLen - 2) return null;

    Unit u = new Unit(isPlayer ? (byte)1 : (byte)8, false);
    u.pathLength = 0;
    u.pathLimit = maxLen;
    u.attempts = -1;
    moveHeadTo(u);
    // World coordinates are 16.16 fixed point, centred in the cell
    int worldX = x * 65536 + 32768 + 0;
    int worldY = y * 65536 + 32768 + 0;
    u.setPosition((long)worldX << 32 | (long)worldY & 4294967295L);
    u.setDirection(4);
    return u;
  }

  public static Unit createPathUnit(long[] positions, int startIdx, int endIdx, int offsetX, int offsetY, int pathFlags, boolean isPlayer) {
    int pathLen = endIdx - startIdx + 1;
    if (pathLen < 3) return null;

    long[] newPath = new long[pathLen];
    System.arraycopy(positions, startIdx, newPath, 0, pathLen);
    long endPos = newPath[pathLen - 1];
    long startPos = newPath[0];
    int endTileX = (int)(endPos >> 32);
    int endTileY = (int)endPos;
    int startTileX = (int)(startPos >> 32);
    int startTileY = (int)startPos;
    Unit u = new Unit(isPlayer ? (byte)1 : (byte)8, false);
    clearSegment(newPath, pathLen - 1);
    clearSegment(newPath, 0);
    GameMap.setTile(endTileX, endTileY, (byte)57);
    GameMap.setTile(startTileX, startTileY, (byte)58);
    u.positions = newPath;
    u.pathLength = pathLen;
    u.attempts = pathLen - 1;
    u.pathLimit = pathLen;
    moveHeadTo(u);
    int worldX = endTileX * 65536 + 32768 + offsetX;
    int worldY = endTileY * 65536 + 32768 + offsetY;
    u.setPosition((long)worldX << 32 | (long)worldY & 4294967295L);
    u.setDirection(pathFlags);
    return u;
  }

  public static final void reversePath(Unit u) {
    if (u.pathLength < 3) return;

    long[] positions = u.positions;
    int pathLen = u.pathLength;
    int headIdx = (u.attempts + 1) % pathLen;
    int reverseFlags = segmentDirection(u, headIdx);
    long[] reversed = new long[pathLen];
    int srcIdx = headIdx;
    for (int i = pathLen - 1; i >= 0; --i) {
      reversed[i] = positions[srcIdx];
      srcIdx = (srcIdx + 1) % pathLen;
    }

    byte dir = (byte)opposite(reverseFlags);
    if (u.active) u.removeFromWorld();

    createPathUnit(reversed, 0, pathLen - 1, 0, 0, dir, u.subtype == 1);
  }

  public static final void splitUnit(Unit u, int x, int y, Projectile proj) {
    if (proj != null) {
      long center = cellCenter(x, y);
      markProjectileHit(proj, (int)(center >> 32), (int)center, true);
    }

    long[] positions = u.positions;
    int pathLen;
    if ((pathLen = u.pathLength) <= 3) {
      spawnPathCells(u, positions, pathLen);
    } else {
      long[] path = rotatedCopy(positions, pathLen, u.attempts, pathLen - 1);
      int index = indexOfCell(path, pathLen, x, y);
      int endIndex = pathLen - 1;
      long startPos = unitCell(u);
      int startTileX = (int)(startPos >> 32);
      int startTileY = (int)startPos;
      clearSegment(path, 0);
      clearSegment(path, index);
      clearSegment(path, endIndex);
      Unit u1 = null;
      Unit u2 = null;
      if (index == 0) {
        clearSegment(path, index + 1);
        u1 = createPathUnit(path, index + 1, endIndex, startTileX, startTileY, u.directionMask, u.subtype == 1);
        if (u1 == null) {
          spawnPathCells(u, positions, pathLen);
          return;
        }

        if (!u.active) {
          return;
        }
      } else {
        if (index == endIndex) {
          clearSegment(path, index - 1);
          u1 = createPathUnit(path, 0, index - 1, startTileX, startTileY, u.directionMask, u.subtype == 1);
          if (u1 == null) {
            spawnPathCells(u, positions, pathLen);
            return;
          }

          if (u.active) u.removeFromWorld();

          reversePath(u1);
          return;
        }

        clearSegment(path, index + 1);
        clearSegment(path, index - 1);
        u1 = createPathUnit(path, 0, index - 1, startTileX, startTileY, u.directionMask, u.subtype == 1);
        u2 = createPathUnit(path, index + 1, endIndex, startTileX, startTileY, u.directionMask, u.subtype == 1);
        if (u1 == null && u2 == null) {
          spawnPathCells(u, positions, pathLen);
          return;
        }

        if (!u.active) {
          return;
        }
      }

      u.removeFromWorld();
    }
  }

  private static long[] rotatedCopy(long[] src, int srcLen, int startIdx, int endIdx) {
    long[] copy;
    if (startIdx == endIdx) {
      copy = src;
    } else {
      copy = new long[srcLen];
      System.arraycopy(src, startIdx + 1, copy, 0, endIdx - startIdx);
      System.arraycopy(src, 0, copy, endIdx - startIdx, startIdx + 1);
    }

    return copy;
  }

  public static final void spawnPathCells(Unit u, long[] positions, int posCount) {
    long endPos = positions[u.attempts];
    int endTileX = (int)(endPos >> 32);
    int endTileY = (int)endPos;
    WorldObject.create((byte)1, cellCenter(endTileX, endTileY), u.variant);

    for (int i = 0; i < posCount; ++i) {
      long pos = positions[i];
      int tileX = (int)(pos >> 32);
      int tileY = (int)pos;
      WorldObject.create((byte)1, cellCenter(tileX, tileY), u.variant);
      clearSegment(positions, i);
    }

    if (u.active) u.removeFromWorld();

    if (autoSelect && findEntityAt(9, 1) == null) {
      processDeadEntities();
      advanceLevel();
    }

  }

  public static final long unitCell(Unit u) {
    int worldX = (int)(u.position >> 32);
    int subX = worldX % 0x10000 - 32768;
    int subY = (int)u.position % 0x10000 - 32768;
    return (long)subX << 32 | (long)subY & 4294967295L;
  }

  public static final int indexOfCell(long[] positions, int posCount, int x, int y) {
    for (int i = 0; i < posCount; ++i) {
      long pos = positions[i];
      int cellX = (int)(pos >> 32);
      if (pos > 0L && cellX == x && (int)pos == y) {
        return i;
      }
    }

    return -1;
  }

  public static final Unit findUnitAt(int x, int y) {
    WorldObject current = getHead();

    while (true) {
      WorldObject obj = current;
      if (current == null) {
        return null;
      }

      Unit u;
      if (obj instanceof Unit && isMobileUnit(u = (Unit)obj) && indexOfCell(u.positions, u.pathLength, x, y) != -1) {
        return u;
      }

      current = obj.findNextActive();
    }
  }
}
