/**
 * Runs a category-9 world object as a byte state machine, where each setState call resets
 * stateTicks and onInterval dispatches through runState to one handler per state. Positions are
 * packed longs with x in the high and y in the low 32 bits, and one tile spans 65536 units, so the
 * factories place units at a tile centre plus an offset. Movement goes from tryMoveTo or
 * approachTarget through moveDir and tryDirection. The per-axis probes checkVerticalMove and
 * checkHorizontalMove then decide whether the body can advance, slide sideways or stop before
 * Main.moveActorTo commits the step. The static counters activeCount and highlightCount are raised
 * in the constructor and lowered in onRemove, and deployedCount is raised in spawn. Collision,
 * tile actions and speed all branch on subtype, and several paths compare this unit with
 * Main.player.
 */
public final class Unit
extends WorldObject {
    public long[] positions;
    /**
     * Length of the current path; getSpeed reads it to scale speed for subtypes 1 and 8 only while
     * it is positive.
     */
    public int pathLength;
    public int maxPathLength;
    public int headIndex;
    /**
     * Animation frame for the head, reset to 0 on every activation.
     */
    public int headFrame;
    public static int deployedCount;
    public byte directionMask;
    /**
     * Distance in position units covered by one move. It is reset to 4096 in several states, set
     * from getSpeed before chasing, and shortened by computeDirection and by sliding in
     * tryDirection.
     */
    public int stepSize;
    public byte state;
    /**
     * Number of intervals spent in the current state, counted by onInterval. The handlers use it
     * as a timer, for example with the 20-, 30- and 40-tick thresholds.
     */
    public int stateTicks;
    /**
     * True only if a move succeeded during the current interval, because onInterval clears it
     * first.
     */
    public boolean isMoving;
    /**
     * Wander target picked by pickRandomTarget and reused until the next pick.
     */
    public long randomTarget;
    /**
     * Number of live units whose subtype passes isActive, kept in step by the constructor and
     * onRemove.
     */
    public static int activeCount;
    public static int highlightCount;
    /**
     * Code saved by performAction before entering state 37. walkToEdge later subtracts 16 from it
     * to select a colour rule.
     */
    public static int requiredItem;
    public boolean highlighted;
    /**
     * Heading fixed on the first tick of states 37 and 38 and kept for the rest of the walk.
     */
    public int moveDirection;
    /**
     * Target and clock value of the last direction recompute in tryMoveTo, used to throttle
     * re-aiming.
     */
    public long lastTarget;
    public int lastRetargetTick;
    
    public Unit(byte subtype, boolean highlighted) {
        super((byte)9, subtype);
        // Starts at the minimum step of 4096, the same floor that getSpeed and speed ramping
        // enforce.
        this.stepSize = 4096;
        byte unitType = this.type;
        // The starting state comes from column 3 of this type's tables row for the subtype, and
        // the row width is tableColumns[type].
        this.setState((byte)Main.tables[unitType][Main.tableColumns[unitType] * subtype + 3]);
        // setState returns early when the table gives 0, because a new object's state is already
        // 0, so timed is only raised for a non-zero starting state.
        if (this.state != 0) {
            this.timed = true;
        }
        // The same subtype test is used again in onRemove, so each increment here is undone when
        // the unit is removed.
        if (this.isActive()) {
            ++activeCount;
        }
        this.highlighted = highlighted;
        if (highlighted) {
            ++highlightCount;
        }
    }

    private static Unit spawn(final byte subtype, final int tileX, final int tileY, final int offsetX, final int offsetY, final boolean randomizeTimer, final boolean highlighted) {
        final Unit unit = new Unit(subtype, highlighted);
        // Centres the unit in its tile before applying the offset; for example tileX=2 with
        // offsetX=0 gives x=2*65536+32768=163840.
        final int x = tileX * 65536 + 32768 + offsetX;
        final int y = tileY * 65536 + 32768 + offsetY;
        // position is packed as x in the high and y in the low 32 bits
        unit.setPosition((long)x << 32 | (long)y & 0xFFFFFFFFL);
        // Advancing the timer once at spawn lets units placed together start at different points
        // of their cycle.
        if (randomizeTimer) {
            unit.advanceTimer();
        }
        // deployedCount only ever grows here and is never decremented in this class.
        if (unit.isDeployed()) {
            ++deployedCount;
        }
        return unit;
    }
    
    /**
     * Spawns a unit that is never highlighted, so highlightCount is left unchanged.
     */
    public static Unit placeAt(final byte subtype, final int tileX, final int tileY, final int offsetX, final int offsetY, final boolean randomizeTimer) {
        return spawn(subtype, tileX, tileY, offsetX, offsetY, randomizeTimer, false);
    }
    
    public static Unit placeAtTile(final byte subtype, final int tileX, final int tileY, final boolean randomizeTimer) {
        return placeAt(subtype, tileX, tileY, 0, 0, randomizeTimer);
    }
    
    /**
     * Always advances the timer, unlike placeAt, which leaves that choice to the caller.
     */
    public static Unit placeHighlightedAt(final byte subtype, final int tileX, final int tileY, final boolean highlighted) {
        return spawn(subtype, tileX, tileY, 0, 0, true, highlighted);
    }
    
    public final void onEnterCell(final int x, final int y) {
        // The tile-action path below runs only for subtype 0 while Main.player exists and is in
        // state 1. Every other case either clears code 65 under subtypes 2 and 3 or grows a snake,
        // and then returns.
        if (this.subtype != 0 || Main.player == null || Main.player.state != 1) {
            if (this.subtype == 3 || this.subtype == 2) {
                final byte tile = getTileOrDefault(x, y);
                if (tile == 65) {
                    BoardLogic.setTile(x, y, (byte)0);
                    Main.markColumnDirty(x, y);
                }
            }
            else if (Main.isSnake(this)) {
                Main.growSnake(this, x, y);
            }
            return;
        }
        // Out-of-map cells read as 0, so they end the call without an action.
        final byte tile = getTileOrDefault(x, y);
        if (tile == 0) {
            return;
        }
        this.performAction(tile, x, y);
    }
    
    private void performAction(final byte tile, final int x, final int y) {
        // Code 7 is checked before everything else. It queues message 57 once, guarded by
        // Main.isInitialized, and always moves the unit into state 2.
        if (tile == 7) {
            if (!Main.isInitialized) {
                Main.queueMessage(57, false);
                Main.isInitialized = true;
            }
            this.setState((byte)2);
            return;
        }
        // The first visit to an unsolved switch, while inGame is false, only queues message 59 and
        // sets inGame. None of the later checks run on that visit.
        if (!Main.inGame && BoardLogic.isSwitchCode(tile) && !Main.isLevelSolved(tile - 38)) {
            Main.queueMessage(59, false);
            Main.inGame = true;
        }
        else {
            // The unit enters state 37, where walkToEdge uses requiredItem. For example, a guard
            // code g is stored as g-43, so walkToEdge passes g-59 to getColorRule.
            if (BoardLogic.isBridgeCode(tile) || BoardLogic.isGuardCode(tile)) {
                // Guard codes are shifted to 16+tile-59, while bridge codes are stored unchanged.
                requiredItem = BoardLogic.isBridgeCode(tile) ? tile : (16 + tile - 59);
                this.setState((byte)37);
                return;
            }
            if (tile == 22) {
                Main.queueMessage(85, true);
                Main.skipFlag = true;
                return;
            }
            // A switch only advances the unit to state 4 when its level is solved. tile-38 is the
            // index passed to isLevelSolved and later to getGoalRule.
            if (BoardLogic.isSwitchCode(tile) && this.state == 1) {
                if (Main.isLevelSolved(tile - 38)) {
                    this.setState((byte)4);
                }
                return;
            }
            if (tile == 37 && this.state == 1) {
                this.setState((byte)5);
                return;
            }
            if (tile == 56) {
                Main.spawnPlayer();
                return;
            }
            // Every link code plays sound 14, but only portal codes and code 21 also spawn an
            // entity at the cell.
            if (BoardLogic.isLinkCode(tile)) {
                if (BoardLogic.isPortalCode(tile) || tile == 21) {
                    Main.spawnEntity(x, y, tile);
                }
                Main.playSound(14);
            }
        }
    }
    
    @Override
    public final boolean isAlive() {
        return this.isActive();
    }
    
    @Override
    public final boolean cantPass() {
        return !this.isActive();
    }
    
    @Override
    public final void onUpdate() {
        // Deployed or mobile (snake) units do nothing here.
        if (this.isDeployed() || Main.isSnake(this)) {
            return;
        }
        if (this == Main.player) {
            WorldObject.create((byte)2, this.position, this.elevation);
            Main.prevHead = Main.clock.elapsed;
        }
        if (super.active) {
            this.removeFromWorld();
        }
        if (Main.isLastLevel) {
            Main.advanceLevel();
        }
    }
    
    @Override
    public final void onActivate() {
        this.setDirection(4);
        this.stepSize = 4096;
        this.isMoving = false;
        this.counter = 0;
        this.headFrame = 0;
        this.updateElevation();
        if (this.subtype == 0) {
            switch (this.state) {
                case 6: {
                    this.setState((byte)8);
                    break;
                }
                case 7: {
                    this.setState((byte)9);
                    break;
                }
                case 37: {
                    this.setState((byte)38);
                    break;
                }
                default: {
                    this.setState((byte)1);
                    break;
                }
            }
        }
        // setState leaves stateTicks alone when the state does not change, so the reset here makes
        // every activation start its timer at 0.
        this.stateTicks = 0;
    }
    
    @Override
    public final void onRemove() {
        if (this.isActive()) {
            --activeCount;
        }
        if (this.highlighted) {
            --highlightCount;
        }
    }
    
    @Override
    public final void destroy() {
        Main.drawUnit(this);
    }
    
    @Override
    public final void onInterval() {
        this.isMoving = false;
        final byte previousState = this.state;
        this.runState();
        if (this.state == previousState) {
            ++this.stateTicks;
        }
    }
    
    private void runState() {
        if (this.state == 40) {
            this.stepToward();
            return;
        }
        if (this.state == 43) {
            this.wander();
            return;
        }
        if (this.state == 41) {
            this.updateFollow();
            return;
        }
        if (this.state == 42) {
            // State 42 pauses for two counted intervals and then hands back to chasing in state
            // 40.
            if (this.stateTicks >= 2) {
                this.setState((byte)40);
            }
        }
        else if (this.state == 10) {
            // A deployed unit in state 10 waits 20 ticks. It then awards the item, with the flag
            // true only for subtype 5, clears its tile and removes itself.
            if (this.isDeployed() && this.stateTicks >= 20) {
                Main.awardItem(Main.cursorIndex, this.subtype == 5);
                Main.markDirty(true);
                BoardLogic.setTile(this.tileX, this.tileY, (byte)0);
                if (super.active) {
                    this.removeFromWorld();
                }
            }
        }
        else if (this.state == 2) {
            this.returnHome();
        }
        else if (BoardLogic.isSpinCode(this.state)) {
            // Every spin-code state runs the same restore timeline, but only state 14 announces
            // the result.
            this.restoreLevel(this.state == 14);
        }
        else if (this.state == 4) {
            this.startWait();
        }
        else if (this.state == 5) {
            this.startRun();
        }
        else if (this.state == 6) {
            this.applyPower();
        }
        else if (this.state == 8) {
            this.idleShort();
        }
        else if (this.state == 7) {
            this.applyDefault();
        }
        else if (this.state == 9) {
            this.idleLong();
        }
        else if (this.state == 37) {
            this.walkToEdge();
        }
        else if (this.state == 38) {
            this.walkInward();
        }
        else if (this.state == 47) {
            // State 47 acts on a bridge code under the unit if there is one; otherwise it keeps
            // stepping in direction 4 without sliding.
            final byte tile = getTileOrDefault(this.tileX, this.tileY);
            if (BoardLogic.isBridgeCode(tile)) {
                this.performAction(tile, this.tileX, this.tileY);
                return;
            }
            this.moveDir(4, false, false);
        }
        else if (this.state == 19) {
            Main.advanceSnake(this);
        }
    }
    
    public final void updateAndCheck() {
        // States 1 and 47 are always treated as on screen. Other states use normal visibility, and
        // a snake also counts as visible whenever it is blocked ahead.
        if (this.state == 1 || this.state == 47) {
            this.onScreen = true;
            this.finishMoveHelper();
            return;
        }
        this.updateVisibility();
        if (Main.isSnake(this)) {
            this.onScreen |= Main.isBlockedAhead(this);
        }
    }
    
    @Override
    public final boolean acceptCollision(final WorldObject other) {
        // Projectiles are accepted by every subtype except 0.
        if (other instanceof Projectile) {
            return this.subtype != 0;
        }
        if (other instanceof Unit) {
            final Unit unit = (Unit)other;
            if (unit.subtype == 7) {
                return false;
            }
            // Subtypes 2 and 3 refuse each other. When this is Main.player, a subtype-2 contact is
            // drawn and still accepted, while a subtype-3 contact is drawn and refused.
            if (unit.subtype == 2) {
                if (this.subtype == 3) {
                    return false;
                }
                if (this == Main.player) {
                    Main.drawSprite(unit);
                }
            }
            else if (unit.subtype == 3) {
                if (this.subtype == 2) {
                    return false;
                }
                if (this == Main.player) {
                    Main.drawSprite(unit);
                    return false;
                }
            }
            else if (unit.subtype == 6) {
                // Only Main.player interacts with subtype 6. On a colour code it queues a message
                // offset by tile-23, removes that unit, clears the cell and refuses the contact;
                // otherwise the contact is accepted.
                if (this != Main.player) {
                    return false;
                }
                final byte tile = getTileOrDefault(unit.tileX, unit.tileY);
                if (BoardLogic.isColorCode(tile)) {
                    Main.queueMessage(56 + tile - 23, true);
                    unit.removeFromWorld();
                    final int tileX = unit.tileX;
                    final int tileY = unit.tileY;
                    BoardLogic.setTile(tileX, tileY, (byte)0);
                    Main.markColumnDirty(tileX, tileY);
                    return false;
                }
            }
            else {
                // Any other subtype touched by Main.player is drawn and refused.
                if (unit == Main.player) {
                    Main.drawSprite(this);
                    return false;
                }
                if (unit.isDeployed()) {
                    // Main.dialStartTick of -1 means nothing is locked yet. Storing the current time
                    // ensures this sequence runs only once.
                    if (this.subtype == 0 && Main.cursorIndex != 0 && Main.dialStartTick == -1) {
                        Main.dialStartTick = Main.gameClock;
                        Main.queueMessage(74, false);
                        Main.player.setState((byte)0);
                        unit.setState((byte)10);
                    }
                }
                else if (Main.isSnake(unit) && this.subtype == 0) {
                    Main.takeHit();
                    return true;
                }
            }
        }
        return true;
    }
    
    @Override
    public final boolean isCollidable() {
        return true;
    }
    
    public final void setState(byte state) {
        // Setting the current state again keeps stateTicks running, so timers are not restarted by
        // repeated calls.
        if (this.state == state) {
            return;
        }
        this.state = state;
        this.stateTicks = 0;
        // Subtype 0 stays timed even in state 0; other subtypes stop being timed when they reach
        // state 0.
        this.timed = (this.state != 0 || this.subtype == 0);
    }
    
    /**
     * Subtypes 2 and 3 have their own base frames, and every other subtype shares 35.
     */
    public final int getFrame() {
        if (this.subtype == 2) {
            return 29;
        }
        if (this.subtype == 3) {
            return 32;
        }
        return 35;
    }
    
    /**
     * Snakes always report not ready. Active units are finished through onUpdate before the method
     * reports ready.
     */
    public final boolean isReady() {
        if (Main.isSnake(this)) {
            return false;
        }
        if (this.isActive()) {
            this.onUpdate();
        }
        return true;
    }
    
    public final int getSpeed() {
        // Table column 2 scaled by 4096*60/6000, so a table value of 100 gives 100*4096*60/6000 =
        // 4096.
        int speed = Main.tables[this.type][this.subtype * Main.tableColumns[this.type] + 2] * 4096 * 60 / 6000;
        final byte slotValue = this.getTileBelow();
        if (this.subtype == 0) {
            // For subtype 0, codes 10 and 11 halve the speed, and codes 6–8 and 37–39 take it to
            // five sixths; for example 6144 becomes 5120.
            if (slotValue == 10 || slotValue == 11) {
                speed /= 2;
            }
            else if ((slotValue >= 6 && slotValue <= 8) || (slotValue >= 37 && slotValue <= 39)) {
                speed = speed * 5 / 6;
            }
        }
        else if (this.subtype == 1 && this.pathLength > 0) {
            if (this.pathLength >= this.maxPathLength) {
                // pathLength is known to be positive in this branch, so the division is defined.
                // For example, speed=8192 and pathLength=12 gives 8192*6/12/4 = 1024, so speed
                // becomes 9216.
                speed += speed * 6 / this.pathLength / 4;
            }
            else {
                // A pathLength below maxPathLength gives a fixed speed that ignores the table value.
                speed = 52428;
            }
            // Multiplying by 100 and dividing by 100 returns speed unchanged as long as 100*speed
            // fits in an int.
            speed = 100 * speed / 100;
        }
        else if (this.subtype == 8 && this.pathLength > 0) {
            // A subtype-8 unit that acted within the last 2000 clock units moves at half speed,
            // and activeCharacter 3 halves it again, giving a quarter in total.
            if (Main.gameClock - this.lastActionTime < 2000) {
                speed /= 2;
            }
            if (Main.activeCharacter == 3) {
                speed /= 2;
            }
            speed = 100 * speed / 100;
        }
        else if (this.subtype == 2 || this.subtype == 3) {
            if (slotValue == 10 || slotValue == 11) {
                speed /= 2;
            }
            else if (this.state == 41) {
                speed /= 5;
            }
            if (Main.activeCharacter == 3) {
                speed /= 2;
            }
            speed = 100 * speed / 100;
        }
        // No unit ever moves slower than the 4096 floor.
        return Math.max(4096, speed);
    }
    
    public final boolean isNear(final byte tile, final int x, final int y, final int dx, final int dy) {
        // Only tile codes 34 to 36 can match, and the elevation must match as well.
        if (tile < 34 || tile > 36) {
            return false;
        }
        // elevation>>12 is the elevation counted in whole steps of 4096, which is compared with
        // the tile's cost.
        if (this.elevation >> 12 != Main.lookupCost(tile, false)) {
            return false;
        }
        final long center = Main.cellCenter(x, y);
        if (dx != 0) {
            // The two positions match when they are less than one tile apart on x if dx is
            // non-zero, or otherwise on y if dy is non-zero.
            if (Math.abs((int)(center >> 32) - (int)(this.position >> 32)) < 65536) {
                return true;
            }
        }
        else if (dy != 0 && Math.abs((int)center - (int)this.position) < 65536) {
            return true;
        }
        return false;
    }
    
    /**
     * Chases Main.player in state 41, or wanders while activeCharacter is 3. It then decides
     * whether to drop to state 42 based on the tile underneath.
     */
    private void updateFollow() {
        if (!this.onScreen) {
            return;
        }
        if (Main.activeCharacter == 3) {
            this.pickRandomTarget();
        }
        else {
            this.tryMoveTo(Main.player.position, 150);
        }
        final byte slotValue = this.getTileBelow();
        if (this.subtype == 2) {
            // Subtype 2 leaves as soon as it is off codes 37–39. After 10 ticks it also leaves
            // when Main.random(100) is below 3 on any interval.
            if ((slotValue < 37 || slotValue > 39) || (this.stateTicks > 10 && Main.random(100) < 3)) {
                this.setState((byte)42);
            }
        }
        else if ((slotValue < 6 || slotValue > 8) && (slotValue < 37 || slotValue > 39)) {
            this.setState((byte)42);
        }
    }
    
    /**
     * States 40 and 43 switch between each other as activeCharacter changes. State 40 chases
     * Main.player, and state 43 wanders toward random targets.
     */
    private void stepToward() {
        if (!this.onScreen) {
            return;
        }
        if (Main.activeCharacter == 3) {
            this.setState((byte)43);
        }
        else {
            this.tryMoveTo(Main.player.position, 150);
        }
    }
    
    private void wander() {
        if (!this.onScreen) {
            return;
        }
        this.pickRandomTarget();
        if (Main.player != null && Main.activeCharacter != 3) {
            this.setState((byte)40);
        }
    }
    
    private boolean pickRandomTarget() {
        // A new target is drawn at stateTicks 1, 11, 21 and so on. At stateTicks 0 the previous
        // target, initially 0, is reused.
        if (this.stateTicks % 10 == 1) {
            final long randomX = Main.random(Integer.MAX_VALUE) - 1073741823;
            // Each coordinate is Main.random(Integer.MAX_VALUE) shifted down by 1073741823. The y
            // part is masked so that a negative value cannot overwrite the x word.
            this.randomTarget = ((randomX << 32) | (Main.random(Integer.MAX_VALUE) - 1073741823 & 0xFFFFFFFFL));
        }
        return this.tryMoveTo(this.randomTarget, 150);
    }
    
    private void returnHome() {
        this.stepSize = 4096;
        // The unit heads for a point 8192 units above its tile centre. Arrival or a 20-tick
        // timeout ends the return, records the selection, runs command 32 and parks the unit in
        // state 11.
        if (!this.approachTarget(-1, -2) || this.stateTicks > 20) {
            Main.selectedCharacter = Main.activeCharacter;
            Main.selectionTime = Main.clockTime();
            Main.runCommand(32);
            this.setState((byte)11);
            BoardLogic.cameraMode = 1;
            Main.refreshQueue();
        }
    }
    
    private void restoreLevel(final boolean announce) {
        // Timeline: ticks 0–19 wait, and tick 20 restores the character and refreshes exactly
        // once, since the count passes 20 only once. Ticks 21–40 wait again, and tick 41 returns
        // to state 1.
        if (this.stateTicks < 20) {
            return;
        }
        if (this.stateTicks == 20) {
            Main.hasPendingAction = true;
            Main.activeCharacter = (byte)Main.selectedCharacter;
            Main.inited = false;
            Main.refreshQueue();
            Main.markDirty(true);
            return;
        }
        if (this.stateTicks <= 40) {
            return;
        }
        this.setState((byte)1);
        if (announce) {
            // The message index is offset by the restored activeCharacter.
            Main.queueMessage(68 + Main.activeCharacter, false);
        }
    }
    
    private void startWait() {
        this.stepSize = 4096;
        // State 4 leads to 6 and state 5 leads to 7. Each settles on the tile centre first, or
        // gives up after 20 ticks.
        if (!this.approachTarget(-1, -1) || this.stateTicks > 20) {
            this.setState((byte)6);
        }
    }
    
    private void startRun() {
        this.stepSize = 4096;
        if (!this.approachTarget(-1, -1) || this.stateTicks > 20) {
            this.setState((byte)7);
        }
    }
    
    // Object code at a cell, or 0 (empty) for a cell outside the map.
    private static byte getTileOrDefault(final int x, final int y) {
        return Main.isCellInBounds(x, y) ? BoardLogic.getTile(x, y) : 0;
    }
    
    /**
     * True when the unit's state is either a pulse code or a fragile code.
     */
    public static boolean isSupported(final Unit unit) {
        return BoardLogic.isPulseCode(unit.state) || BoardLogic.isFragileCode(unit.state);
    }
    
    /**
     * Direction -1 means the facing is derived from the remaining offset. offsetY moves the aim
     * point in steps of 4096 along y.
     */
    private boolean approachTarget(final int direction, final int offsetY) {
        final long center = Main.cellCenter(this.tileX, this.tileY);
        final long targetX = center >> 32;
        // offsetY*4096 is added to the whole packed value, so it shifts only the low (y) word. For
        // example, offsetY=-2 aims 8192 units above the tile centre.
        final long target = 4096 * offsetY + center;
        final long x = this.position >> 32;
        final long current = this.position;
        final int dx = (int)targetX - (int)x;
        final int dy = (int)target - (int)current;
        // Within 4096 on both axes the unit snaps onto the target and reports arrival by returning
        // false.
        if (Math.abs(dx) <= 4096 && Math.abs(dy) <= 4096) {
            this.isMoving = false;
            Main.moveActorTo(this, (int)targetX, (int)target, false);
            return false;
        }
        int nextX;
        int nextY;
        // The unit closes half the remaining gap per call, on x first and then on y. For example,
        // dx=20000 becomes 10000, then 5000, then 2500, which lets the snap happen.
        if (Math.abs(dx) > 4096) {
            nextX = ((int)targetX + (int)x) / 2;
            nextY = (int)current;
        }
        else {
            nextX = (int)x;
            nextY = ((int)target + (int)current) / 2;
        }
        Main.moveActorTo(this, nextX, nextY, false);
        this.setDirection((direction != -1) ? direction : ((byte)Main.mainDirection(dx, dy)));
        return this.isMoving = true;
    }
    
    private void applyPower() {
        // After 30 ticks the level is set from the goal rule for the switch under the unit, which
        // again uses the tile-38 index.
        if (this.stateTicks < 30) {
            return;
        }
        Main.setLevel((byte)Main.getGoalRule(getTileOrDefault(this.tileX, this.tileY) - 38), false);
    }
    
    /**
     * After 30 ticks the level is set to 0.
     */
    private void applyDefault() {
        if (this.stateTicks < 30) {
            return;
        }
        Main.setLevel((byte)0, false);
    }
    
    private void idleShort() {
        this.idle();
    }
    
    private void idleLong() {
        this.idle();
    }
    
    private void idle() {
        // While cameraMode is non-zero, stateTicks stays at 0, so the 20-tick countdown does not
        // start.
        if (BoardLogic.cameraMode != 0) {
            this.stateTicks = 0;
            this.approachTarget(-1, -1);
            return;
        }
        // The unit settles on its tile for 20 ticks. From tick 20 on, saveGame runs on every
        // interval, and once past tick 20 a non-zero lastHitTick returns the unit to state 1.
        if (this.stateTicks < 20) {
            this.approachTarget(-1, -1);
            return;
        }
        if (this.stateTicks > 20 && Main.lastHitTick != 0) {
            this.setState((byte)1);
        }
        Main.saveGame();
    }
    
    private void walkInward() {
        // The tile is captured before moving, so the exit test checks the cell where this
        // interval's move started.
        final int tileX = this.tileX;
        final int tileY = this.tileY;
        if (this.stateTicks == 0) {
            // State 38 walks away from the nearest edge. After 10 ticks it returns to state 1 once
            // neither the cell nor the one at tileY-1 holds a bridge code.
            this.moveDirection = Main.oppositeDirection(BoardLogic.nearestEdge(tileX, tileY));
        }
        this.stepSize = 4096;
        this.moveDir(this.moveDirection, false, false);
        if (this.stateTicks > 10 && !BoardLogic.isBridgeCode(getTileOrDefault(tileX, tileY)) && !BoardLogic.isBridgeCode(getTileOrDefault(tileX, tileY - 1))) {
            this.setState((byte)1);
        }
    }
    
    private void walkToEdge() {
        if (this.stateTicks == 0) {
            this.moveDirection = BoardLogic.nearestEdge(this.tileX, this.tileY);
        }
        this.stepSize = 4096;
        // State 37 walks toward the nearest edge. A blocked step or the 20th tick selects the
        // level from requiredItem.
        if (!this.moveDir(this.moveDirection, false, false) || this.stateTicks > 19) {
            Main.setLevel(Main.getColorRule(requiredItem - 16), false);
        }
    }
    
    private boolean tryMoveTo(final long target, final int retargetDelay) {
        final int currentTime = Main.gameClock;
        // If no recompute happens, the current facing is used as the wanted direction.
        int wanted = this.directionMask;
        // The direction is recomputed only when the target changes or more than retargetDelay time
        // units have passed; otherwise the stored facing is reused, and this keeps units from jittering.
        if (this.lastTarget != target || currentTime - this.lastRetargetTick > retargetDelay) {
            wanted = this.computeDirection((int)(target >> 32), (int)target);
            // A zero direction returns without moving or recording the target.
            if (wanted == 0) {
                return false;
            }
            // Rotates the facing until it shares at least one bit with the wanted direction.
            while ((wanted & this.directionMask) == 0x0) {
                this.setDirection(Main.rotateClockwise(this.directionMask));
            }
            this.lastTarget = target;
            this.lastRetargetTick = currentTime;
        }
        // The step is set to the current speed on every call, and the move uses sliding without
        // ramping.
        this.stepSize = this.getSpeed();
        if (!this.moveDir(this.directionMask, true, false)) {
            // These are the bits of the wanted direction that the current facing lacks; the unit
            // turns toward them only if they form a single direction.
            final int missing = wanted & (wanted ^ this.directionMask);
            // For example, wanted=3 with facing 1 gives missing=2, and if 2 is a single direction
            // the unit turns to it for the next attempt.
            if (missing != 0 && Main.isSingleDirection(missing)) {
                this.setDirection(missing);
            }
            return false;
        }
        return true;
    }
    
    private void finishMoveHelper() {
        // When Main.life has fallen to 0 or below, the unit is finished through onUpdate.
        if (Main.life <= 0) {
            this.onUpdate();
            return;
        }
    }
    
    /**
     * Subtypes 4 and 5 are deployed. Subtypes 1, 2, 3 and 8 are active, so the two groups never
     * overlap.
     */
    public final boolean isDeployed() {
        return this.subtype == 5 || this.subtype == 4;
    }
    
    @Override
    public final boolean isActive() {
        return (this.subtype >= 1 && this.subtype <= 3) || this.subtype == 8;
    }
    
    public final int directionalFrame(final int frameCount, final int directionCount, final int directionIndex) {
        // directionCount must not be 0. While the unit is moving, frameCount/directionCount must
        // also be non-zero, because it is used as a modulus.
        final int framesPerDirection = frameCount / directionCount;
        // For example, frameCount=24 and directionCount=8 give 3 frames per direction, so
        // directionIndex 2 uses frames 6–8 while moving.
        int frame = directionIndex * framesPerDirection;
        if (this.isMoving) {
            frame += this.advanceAnimation() % framesPerDirection;
        }
        else {
            // Clearing the counter while standing makes the animation restart from its first frame
            // on the next move.
            this.counter = 0;
        }
        return frame;
    }
    
    public final int advanceAnimation() {
        // The animation rate comes from table column 4 of this subtype's row.
        return countTicks(Main.tables[this.type][this.subtype * Main.tableColumns[this.type] + 4]);
    }
    
    public final void setDirection(final int directionMask) {
        // For subtype 0, a change of facing copies each non-zero axis component into
        // Main.overrideGridX and overrideGridY. A zero component keeps the earlier value.
        if (this.subtype == 0 && directionMask != this.directionMask) {
            final int dirX = Main.directionDx(directionMask);
            final int dirY = Main.directionDy(directionMask);
            if (dirX != 0) {
                Main.overrideGridX = dirX;
            }
            if (dirY != 0) {
                Main.overrideGridY = dirY;
            }
        }
        this.directionMask = (byte)directionMask;
    }
    
    public final boolean moveDir(final int direction, final boolean slide, final boolean rampSpeed) {
        // A zero direction fails before the facing is touched.
        if (direction == 0) {
            return false;
        }
        final boolean moved = this.tryDirection(direction, slide);
        if (moved) {
            this.isMoving = true;
            // With rampSpeed set, stepSize is brought down to the current speed, then ramps up by 4096
            // per successful move. A failed move lowers it by 4096, but never below 4096.
            if (rampSpeed) {
                final int speed = this.getSpeed();
                if (this.stepSize > speed) {
                    this.stepSize = speed;
                }
                if (this.stepSize < speed) {
                    this.stepSize += 4096;
                }
            }
        }
        else if (rampSpeed && this.stepSize > 4096) {
            this.stepSize -= 4096;
        }
        // The facing is set to the requested direction even when the move fails, or when
        // tryDirection slid sideways.
        this.setDirection(direction);
        return moved;
    }
    
    private int computeDirection(int targetX, int targetY) {
        int x = (int)(this.position >> 32);
        int y = (int)this.position;
        final int distX = Math.abs(x - targetX);
        final int distY = Math.abs(y - targetY);
        // Each axis with a non-zero distance shorter than the step shrinks stepSize to that
        // distance; for example, stepSize 8192 with distX 3000 becomes 3000.
        if (distX > 0 && distX < this.stepSize) {
            this.stepSize = distX;
        }
        if (distY > 0 && distY < this.stepSize) {
            this.stepSize = distY;
        }
        targetX -= x;
        targetY -= y;
        return Main.directionOf(targetX, targetY);
    }
    
    private boolean tryDirection(final int directionMask, final boolean slide) {
        // With slide set, the unit turns before probing, so the probes and any recursion start
        // from the new facing.
        if (slide) {
            this.setDirection(directionMask);
        }
        final int x = (int)(this.position >> 32);
        final int y = (int)this.position;
        int nextX = x;
        int nextY = y;
        final int halfWidth = this.getWidth() / 2;
        final int height = this.getHeight();
        // Masks containing bit 1 or 4 move along y and are checked by checkVerticalMove; all other
        // masks move along x.
        if ((directionMask & 0x5) != 0x0) {
            final int verticalDirection = this.checkVerticalMove(directionMask, this.stepSize);
            if (verticalDirection != directionMask) {
                // When the probe did not return the requested direction, the unit is moved flush
                // to the tile edge instead. For example, tileY=3, height=32768 and directionDy=1
                // give nextY=245760, so the body ends at 262144, the tile boundary.
                nextY = this.tileY * 65536 + 32768 + Main.directionDy(directionMask) * (32768 - height / 2);
                // If being flush would not move the unit forward, it is already against the edge.
                // With slide and a sideways direction, the step is limited to min(speed, distance
                // to the flush x) and the move is retried once without slide.
                if (Main.directionDy(directionMask) * (nextY - y) <= 0) {
                    if (slide && verticalDirection != 0) {
                        nextX = this.tileX * 65536 + 32768 + Main.directionDx(verticalDirection) * (32768 - halfWidth);
                        final int toEdge = nextX - x;
                        this.stepSize = Math.min(this.getSpeed(), Math.abs(toEdge));
                        return this.tryDirection(verticalDirection, false);
                    }
                    return false;
                }
            }
            else {
                nextX += Main.directionDx(directionMask) * this.stepSize;
                nextY += Main.directionDy(directionMask) * this.stepSize;
            }
        }
        else {
            final int horizontalDirection = this.checkHorizontalMove(directionMask, this.stepSize);
            if (horizontalDirection != directionMask) {
                // The same flush-to-edge and single-retry logic as the vertical branch, with the
                // axes swapped.
                nextX = this.tileX * 65536 + 32768 + Main.directionDx(directionMask) * (32768 - halfWidth);
                if (Main.directionDx(directionMask) * (nextX - x) <= 0) {
                    if (slide && horizontalDirection != 0) {
                        nextY = this.tileY * 65536 + 32768 + Main.directionDy(horizontalDirection) * (32768 - height / 2);
                        final int toEdge = nextY - y;
                        this.stepSize = Math.min(this.getSpeed(), Math.abs(toEdge));
                        return this.tryDirection(horizontalDirection, false);
                    }
                    return false;
                }
            }
            else {
                nextX += Main.directionDx(directionMask) * this.stepSize;
                nextY += Main.directionDy(directionMask) * this.stepSize;
            }
        }
        // The whole body is tested at the candidate position before anything is committed.
        if (this.hasCollision((long)nextX << 32 | ((long)nextY & 0xFFFFFFFFL))) {
            return false;
        }
        // A unit that is no longer active never moves, even on a free cell.
        if (!super.active) {
            return false;
        }
        Main.moveActorTo(this, nextX, nextY, false);
        this.updateElevation();
        return true;
    }
    
    // Returns the given direction if the move is free, a sideways direction when only one
    // corner of the body is blocked, and 0 when the way is closed.
    private int checkVerticalMove(final int direction, final int step) {
        final int x = (int)(this.position >> 32);
        final int y = (int)this.position;
        final int width = this.getWidth();
        final int height = this.getHeight();
        final int tileY = this.tileY;
        // Probes the leading edge of the body, half the height plus the step ahead of the centre.
        final int nextY = y + Main.directionDy(direction) * (height / 2 + step);
        if (!Main.isPixelInBounds(x, nextY)) {
            return 0;
        }
        final int row = nextY / 65536;
        // Staying within the current row is always allowed.
        if (row == tileY) {
            return direction;
        }
        // Both columns under the body's width are tested, and a true result from canOccupy sets
        // the blocked bit for that corner.
        final int leftColumn = (x - width / 2) / 65536;
        final int blocked = Main.canOccupy(this, leftColumn, row, x, nextY, this.elevation) ? 1 : 0;
        final int rightColumn = (x + width / 2 - 1) / 65536;
        if (blocked == 0 && leftColumn == rightColumn) {
            return direction;
        }
        switch (blocked | (Main.canOccupy(this, rightColumn, row, x, nextY, this.elevation) ? 2 : 0)) {
            case 1: {
                return 2;
            }
            case 2: {
                return 8;
            }
            case 3: {
                return 0;
            }
            default: {
                return direction;
            }
        }
    }
    
    private int checkHorizontalMove(final int direction, final int step) {
        final int x = (int)(this.position >> 32);
        final int y = (int)this.position;
        final int width = this.getWidth();
        final int height = this.getHeight();
        final int tileX = this.tileX;
        // Probes the leading edge of the body, half the width plus the step ahead of the centre.
        final int nextX = x + Main.directionDx(direction) * (width / 2 + step);
        if (!Main.isPixelInBounds(nextX, y)) {
            return 0;
        }
        final int column = nextX / 65536;
        if (column == tileX) {
            return direction;
        }
        // Both rows spanned by the body's height are tested at the new column.
        final int topRow = (y - height / 2) / 65536;
        final int blocked = Main.canOccupy(this, column, topRow, nextX, y, this.elevation) ? 1 : 0;
        final int bottomRow = (y + height / 2 - 1) / 65536;
        if (blocked == 0 && topRow == bottomRow) {
            return direction;
        }
        // Bit 1 means the top corner is blocked and bit 2 means the bottom corner is blocked,
        // mapped to sideways directions as in checkVerticalMove.
        switch (blocked | (Main.canOccupy(this, column, bottomRow, nextX, y, this.elevation) ? 2 : 0)) {
            case 1: {
                return 4;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 0;
            }
            default: {
                return direction;
            }
        }
    }
    
    /**
     * Returns false only when canOccupy rejects the neighbouring cell and findTarget finds nothing
     * there. The probe point is 10 units ahead of the unit's position in that direction.
     */
    public final boolean isBlockedToward(final int x, final int y, final int direction) {
        final int nextX = x + Main.directionDx(direction);
        final int nextY = y + Main.directionDy(direction);
        if (!Main.canOccupy(this, nextX, nextY, (int)(this.position >> 32) + 10 * Main.directionDx(direction), (int)this.position + 10 * Main.directionDy(direction), this.elevation)
                && BoardLogic.findTarget(nextX, nextY, -1, -1, -1, null) == null) {
            return false;
        }
        return true;
    }
}
