/**
 * A world object that sits in a doubly linked actor list through prev and next, kept in order by
 * getSortKey(). Its position packs x into the high 32 bits and y into the low 32 bits, and pixel
 * coordinates drop the low 12 bits. tick() first runs updateAndCheck(), which can remove the
 * object once its table hold time runs out, and then runs onInterval() on timed objects. Collision
 * scans the 3x3 cells around a position and each stack of objects linked through tileBelow. Type
 * 10 objects act by subtype when deactivated.
 */
public class WorldObject {
  /**
   * Inactive objects are skipped by findPrevActive/findNextActive, are not reordered on moves, and
   * never count as near in isNear.
   */
  public boolean active;
  /**
   * Clock time of the last onInterval call; activate() resets it and advanceTimer() pushes it
   * forward by Main.random(1000).
   */
  private int lastTick;

  public WorldObject next;

  public WorldObject prev;

  public long position;

  /**
   * Zero or more is a tile; a negative value -n refers to the actor stored at Main.actors[n - 1].
   */
  public byte tileBelow;
  public boolean timed;
  /**
   * Raised by activate() and lowered by deactivate().
   */
  public static int activeCount;

  // Attributes
  public byte type;
  public byte subtype;
  public byte actorCode;
  public boolean onScreen;
  public int tileX;
  public int tileY;
  public int pixelX;
  public int pixelY;
  public int elevation;
  public int phaseOffset;
  public int lastActionTime;
  public int counter;
  public int lastCounterTime;

  public WorldObject(byte type, byte subtype) {
    // Basic
    this.type = type;
    this.subtype = subtype;
    this.lastActionTime = Main.gameClock;

    // Health
    this.phaseOffset = Main.random(Integer.MAX_VALUE);
    Main.random(Integer.MAX_VALUE);

    /// Set initial counter to current time
    counter = 0;
    this.lastCounterTime = Main.gameClock;

  }

  public static WorldObject create(
    byte subtype,
    long position,
    int elevation) {
    // Out-of-bounds positions yield null, so callers must handle a null result.
    if (!Main.isPositionInBounds(position)) return null;
    WorldObject worldObject =
      new WorldObject(
        (byte) 10, subtype);
    worldObject.elevation = elevation;
    worldObject.setPosition(position);
    return worldObject;
  }

  public void onActivate() {}
  public void onRemove() {
    if (type == 10) {
      // While Main.keyHeld is set, removing any type 10 object has no effect.
      if (Main.keyHeld) return;
      if (subtype == 9 && !Main.locked) {
        int tx = this.tileX;
        int ty = this.tileY;
        boolean found = false;
        // Squares of radius 1 to 3 around the tile are tried, so r = 3 covers a 7x7 area; once
        // moveEntityAt succeeds the inner loops stop and the later radii do nothing.
        for (int r = 1; r < 4; r++) {
          for (int x = tx - r; x <= tx + r && !found; x++) {
            for (int y = ty - r; y <= ty + r && !found; y++) {
              found = Main.moveEntityAt(x, y);
            }
          }
        }
        // The level ends only when no cell in the 7x7 area accepted the move.
        if (!found) Main.finishLevel();
      } else if (subtype >= 10 &&
        subtype <= 13) {
        Main.collectCharacter(this);

      } else if (subtype == 14) {
        if (Main.focusActor == this) Main.focusActor = null;
        Main.setMaxLife(Main.maxLife + 300, true);
        Main.markDirty(true);
      } else if (subtype == 15) {
        if (Main.focusActor == this) Main.focusActor = null;
        Main.addLife(2100);
        Main.markDirty(true);
      } else {
        Main.renderTile(this);
      }
    }
  }

  public void onInterval() {}
  public void updateAndCheck() {
    // Update visibility
    updateVisibility();
    // Column 0 of the subtype's row is the hold time; with tableColumns[type] = 4 and subtype 2 it
    // reads index 8, and 0 means the object never expires.
    int holdTime = Main.tables[type][Main.tableColumns[type] * subtype];
    if (holdTime == 0) return;
    int age = Main.clock.elapsed - lastActionTime;
    if (age > holdTime) {
      // Remove when holdTime expires
      removeFromWorld();
    }
  }

  /**
   * Only type 9 has a real interval; every other type returns 0, so a timed object of another type
   * fires onInterval whenever the clock has moved at all.
   */
  public final int getInterval() {
    if (type == 9) {
      Unit unit = (Unit) this;
      if (subtype == 0) return 50;
      if (onScreen || Main.isSnake(unit)) return 70;
      return 500;
    } else return 0;
  }
  public final int getSortKey() {
    // Type 10 subtypes 0 and 1 always sort last; all others sort by the low 32 bits of position,
    // that is y.
    if (type == 10) {
      if (subtype == 1 ||
        subtype == 0) return Integer.MAX_VALUE;
    }
    return (int) position;
  }
  public void onEnterCell(int tileX, int tileY) {}
  public boolean acceptCollision(WorldObject other) {
    return false;
  }
  public boolean cantPass() {
    return false;
  }
  public final boolean isStatic() {
    return !(this instanceof Projectile ||
      this instanceof Unit ||
      type == 10 &&
        subtype == 9);
  }
  /**
   * Recurses past each inactive neighbour, one call per skipped object.
   */
  public final WorldObject findPrevActive() {
    if (prev == null) return null;
    if (prev.active) return prev;
    return prev.findPrevActive();
  }
  public final WorldObject findNextActive() {
    if (next == null) return null;
    if (next.active) return next;
    return next.findNextActive();
  }
  public final void advanceTimer() {
    lastTick += Main.random(1000);
  }
  public final void removeFromWorld() {
    Main.removeActor(this);
  }
  public final void setPosition(long position) {
    updatePosition(position);
    Main.addActor(this);
  }
  public final void updatePosition(long position) {
    // An unchanged position skips the pixel update, the reordering and Main.moveActor.
    if (this.position == position) return;
    long oldPosition = this.position;
    this.position = position;
    updatePixelPos();
    // Inactive objects still get new pixel coordinates but are left out of list order and Main's
    // position tracking.
    if (!active) return;

    // The list order is repaired before Main.moveActor is told the old position.
    fixOrder();
    Main.moveActor(this, oldPosition);
  }
  public final void updatePixelPos() {
    int x = (int) (position >> 32);
    // The y used for the cell is raised by 16 per elevation unit, so elevation 3 moves it up 48 units
    // before the shift.
    int y = (int) position - 16 * elevation;
    // Dropping 12 bits turns x = 0x5000 into pixelX = 5.
    this.pixelX = x >> 12;
    this.pixelY = y >> 12;
  }
  public final byte getTileBelow() {
    if (tileBelow >= 0) return tileBelow;
    // A negative tileBelow indexes Main.actors, with -1 mapping to index 0, and resolution repeats until
    // a non-negative tile is reached.
    return Main.actors[-(tileBelow + 1)].getTileBelow();
  }
  public final WorldObject getActorBelow() {
    if (tileBelow >= 0) return null;
    return Main.actors[-(tileBelow + 1)];
  }
  public final void fixOrder() {
    // The current sort key is compared with the nearest active neighbours only.
    WorldObject prev = findPrevActive(), next = findNextActive();
    int sortKey = getSortKey();
    // Nothing changes when the object already sits between a smaller-or-equal key and a
    // greater-or-equal key.
    if ((next == null || next.getSortKey() >= sortKey) &&
        (prev == null || prev.getSortKey() <= sortKey)) return;
    Main.unlinkActor(this);
    Main.insertActor(this, prev, next);
  }
  /**
   * Either side may be null, so this also links at the list ends.
   */
  public static final void link(WorldObject prev, WorldObject next) {
    if (prev != null) prev.next = next;
    if (next != null) next.prev = prev;
  }
  public final void activate() {
    active = true;
    // Starting lastTick at activation makes the first interval count from now.
    lastTick = Main.clock.elapsed;
    onActivate();
    updateVisibility();
    activeCount++;
  }
  public final void updateVisibility() {
    onScreen = BoardLogic.isVisible(position, elevation);
  }

  public final void deactivate() {
    active = false;
    // Only prev is cleared; next is kept, and onRemove runs after active is already false.
    prev = null;
    onRemove();
    activeCount--;
  }
  public boolean isCollidable() {
    return false;
  }
  public boolean isActive() {
    return false;
  }
  public final boolean hasCollision(long pos) {
    int cx = Main.toCell((int) (pos >> 32));
    int cy = Main.toCell((int) pos);
    // The 3x3 block around the position's cell catches objects whose bodies reach into
    // neighbouring cells.
    for (int y = cy - 1; y <= cy + 1; y++) {
      for (int x = cx - 1; x <= cx + 1; x++) {
        // Each cell's chain is followed through the actors below and ends when getActorBelow
        // returns null, meaning a tileBelow of zero or more.
        for (WorldObject worldObject = Main.getActorAt(x, y); worldObject != null;
          worldObject = worldObject.getActorBelow()) {
          if (worldObject != this && checkCollision(worldObject, pos)) return true;
        }
      }
    }
    return false;
  }
  public final boolean checkCollision(WorldObject other, long pos) {
    // Base objects never collide, because isCollidable() and acceptCollision() both return false
    // unless a subclass overrides them.
    return other.isCollidable() && isNear(other, pos) && acceptCollision(other);
  }
  public final boolean isNear(WorldObject other, long pos) {
    // Boxes overlap when the centres differ by less than half the summed sizes on both axes; two
    // 65536-wide projectiles need |dx| < 65536.
    return other.active && Math.abs((int) (other.position >> 32) - (int) (pos >> 32)) < (getWidth() + other.getWidth()) / 2 &&
      Math.abs(((int) other.position) - (int) pos) < (getHeight() + other.getHeight()) / 2;
  }
  public final void tick() {
    updateAndCheck();
    if (!active) return; // Might be destroyed

    int now = Main.clock.elapsed;
    // Untimed objects keep lastTick at the current clock time.
    if (!timed) lastTick = now;
    else {
      int interval = getInterval();
      // The test is strict: with interval 70 and lastTick 1000, onInterval first runs at 1071.
      if (now - lastTick > interval) {
        onInterval();
        lastTick = now;
      }
    }
  }
  /**
   * Adds at most one per call; with duration 100, lastCounterTime 500 and a clock of 620, counter
   * rises once and lastCounterTime becomes 620, not 600.
   */
  public final int countTicks(int duration) {
    int deltaTicks = Main.clock.elapsed - lastCounterTime;
    if (deltaTicks >= duration) {
      lastCounterTime = Main.clock.elapsed;
      counter++;
    }
    return counter;
  }
  public final int getWidth() {
    if (this instanceof Projectile) {
      // Both branches give 65536, so every projectile has the same width.
      return ((Projectile) this).fromPlayer ?
        65536 : 65536;
    }
    if (this instanceof Unit) {
      Unit unit = (Unit) this;
      // Units read width from column 0 of their table row, the same cell updateAndCheck reads,
      // shifted left 12 so that 16 becomes 65536.
      return Main.tables[unit.type]
          [Main.tableColumns[unit.type] * unit.subtype]
          << 12;
    }
    return 0;
  }
  public final int getHeight() {
    if (this instanceof Projectile) {
      return ((Projectile) this).fromPlayer ?
        65536 : 65536;
    }
    if (this instanceof Unit) {
      Unit unit = (Unit) this;
      // Height comes from column 1 of the same row.
      return Main.tables[unit.type]
          [Main.tableColumns[unit.type] * unit.subtype + 1]
          << 12;
    }
    return 0;
  }
  public void onUpdate() {}
  public final void processUpdate() {
    onUpdate();
    // A type 9 unit whose isActive() is true spawns a type 10 object at its own position and
    // elevation: subtype 0 for unit subtype 3, otherwise subtype 1.
    if (type == 9 && ((Unit) this).isActive()) {
      create((byte) (subtype == 3 ?
        0 : 1),
        position, elevation);
    }
  }
  public final long getOffsetPosition(int direction, int distance) {
    return offsetPosition(position, direction, distance);
  }
  public static final int offsetX(int x, int direction, int distance) {
    // x uses the direction plus 90 and y the direction itself, each scaled by distance through
    // Main.sinMul.
    return x + Main.sinMul((direction + 90), distance);
  }
  public static final int offsetY(int y, int direction, int distance) {
    return y + Main.sinMul(direction, distance);
  }
  public static final long offsetPosition(long position, int direction, int distance) {
    int x = offsetX((int) (position >> 32), direction, distance);
    int y = offsetY((int) position, direction, distance);
    // Masking y stops a negative y from sign-extending into the x half; y = -1 fills only the low
    // 32 bits.
    return ((long) x << 32) | (y & 0xFFFFFFFFL);
  }
  public final void updateElevation() {
    this.elevation =
      BoardLogic.surfaceHeight(Main.getTile(tileX, tileY), (int) position % 65536);
    // Type 9 subtype 2 units in state 40 get 1843 added on top of the surface height.
    if (type == 9 &&
      subtype == 2 &&
      ((Unit) this).state == 40) elevation += 1843;
    updatePixelPos();
  }
  public boolean isAlive() {
    return true;
  }
  public void destroy() {
    Main.drawObject(this);
  }
  public final void convertRandomTile() {
    int tx = this.tileX;
    int ty = this.tileY;
    // Continues only when Main.random(100) returns 30 or less.
    if (Main.random(100) > 30) return;
    byte tile = Main.getTile(tx, ty);
    byte overlay = BoardLogic.getTile(tx, ty);
    // Only non-zero tiles outside 34 to 36 and other than 23 and 24, with no overlay tile, are
    // converted.
    if (tile !=                                    0 &&
        !(tile >= 34 &&
          tile <= 36) &&
        overlay == 0 &&
        !(tile == 23 ||
          tile == 24)) {
      // Writes overlay tile 65 and marks that column for redraw.
      BoardLogic.setTile(tx, ty, (byte) 65);
      Main.markColumnDirty(tx, ty);
    }
  }
}
