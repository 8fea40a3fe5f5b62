// A projectile in flight, and its blast once it has hit something.
public final class Projectile extends WorldObject{
	/**
	 * Added to the owner's elevation at spawn, and to the ground elevation while a blast with an
	 * image is updated, because 1843 is under the 0x800 window that isFarApart tests.
	 */
	private static int SHOT_ELEVATION = 1843; 
	/**
	 * 2580 is above the 0x800 window of isFarApart, so this one push alone puts the shot out of
	 * range of anything at its elevation before the push.
	 */
	private static int SLOPE_ELEVATION_BONUS = 2580; 
	
	/**
	 * acceptCollision never accepts this object, so a shot cannot hit whoever fired it; spawn also
	 * takes its starting elevation from it.
	 */
	public WorldObject owner; 
	
	/**
	 * The angle handed to getOffsetPosition on each update; when activeCharacter is 1 it is
	 * rebuilt every update from aimAngle plus a clock-driven wobble.
	 */
	public int heading; 
	public int aimAngle; 
	/**
	 * Distance moved per update; a stopping explode sets it to 0, and a blast shrinks it to three
	 * quarters each update.
	 */
	public int energy; 
	
	public boolean exploded;
	/**
	 * -1 means the blast has no image: no image is drawn, no tile is converted, and the blast does
	 * not follow the ground.
	 */
	public int blastImage;
	/**
	 * -1 makes destroy animate the image with counter instead of holding one frame.
	 */
	public int blastFrame;
	
	/**
	 * Ring buffer of the last five packed positions, -1 while empty; it exists only when
	 * activeCharacter is 1 at construction, the same condition under which updateAndCheck writes
	 * it.
	 */
	public long[] history; 
	public int historyIndex;
	
	public boolean fromPlayer; 
	/**
	 * Live shots; spawn refuses a fourth and onRemove gives the slot back.
	 */
	public static int projectileCount; 

	/**
	 * Only reachable through spawn, which enforces the count limit and bounds check before
	 * building.
	 */
	private Projectile(WorldObject owner, int angle, int energy){
		super((byte) 10, (byte) 3); 
	
		timed = false; 
		
		this.owner = owner; 
		this.heading = angle;
		this.energy = energy;
	
		if(Main.activeCharacter == 1) {
			this.aimAngle = heading; 

			this.history = new long[5]; 
			
			for(int i = 0; i < history.length; ++i)
				history[i] = -1; 
			
			historyIndex = 0; 
		}

		exploded = false;
	}
	
	public static byte[] spreadAngles; 
	
	public static int spreadIndex; 
	
	/**
	 * Returns null, with no sound and no count change, when three shots are live or the offset
	 * position is outside the map, so callers must handle null.
	 */
	public static Projectile spawn(Main game, WorldObject owner, long position, int angle, int distance, int energy, boolean fromPlayer){
		long newPos = offsetPosition(position, angle, distance); 
		
		if(projectileCount >= 3 || !Main.isPositionInBounds(newPos)) 
			return null; 
		
		Projectile proj = new Projectile(owner, angle, energy);
	
		// Hits need elevations within 0x800 of each other, so adding 1843 keeps a shot close to its
		// owner's.
		proj.elevation = owner.elevation + SHOT_ELEVATION;
		
		proj.setPosition(newPos);
		
		Main.playSound(13);
		projectileCount++;
		proj.fromPlayer = fromPlayer; 
		
		if(!fromPlayer) {
			if(spreadAngles == null)
				// These are added to the initial firing angle, one after another.
				spreadAngles = new byte[] {-0x19, 0x0, 0x19}; 
			
			// Non-player shots fan out in turn by -25, 0 and +25 degrees. The shared spreadIndex
			// carries this pattern across all owners.
			proj.aimAngle += spreadAngles[spreadIndex]; 
			// Wraps 2 back to 0, so the fourth non-player shot reuses the first offset.
			spreadIndex = ((spreadIndex + 1) % spreadAngles.length);
		}
		
		return proj;
	}
	
	/**
	 * Checks the entered cell, then at most one vertical and one horizontal neighbour, picked by
	 * which third of the cell the position lies in, and stops at the first hit. For example, a
	 * shifted y fraction of 10000 is under 21845, so the row above is tried; one over 43691 tries
	 * the row below.
	 */
	public final void onEnterCell(int cx, int cy){
		if(exploded)
			return; 
		
		// the row is taken half a cell up
		int y = (int)this.position - 32768;
		int row = y / 65536;
		
		if(hitCell(cx, row))
			return;
		
		int fracY = y % 65536;
		
		if(fracY < 21845 && row > 0) {
			if(hitCell(cx, row - 1))
				return;
		} else if(fracY > 43691 && row + 1 < Main.mapHeight && hitCell(cx, row + 1))
			return;
		
		// The x coordinate is the high 32 bits of the packed position.
		int fracX = (int)(this.position >> 32) % 65536;
		
		if(fracX < 21845 && cx > 0) {
			if(hitCell(cx - 1, row))
				return;
		} else if(fracX > 43691 && cx + 1 < Main.mapWidth && hitCell(cx + 1, row))
			return; 
	}
	
	/**
	 * Returns true for any in-range unit in the cell even when the shot is no longer active, which
	 * still stops onEnterCell from trying neighbours; only an active shot explodes and splits the
	 * unit.
	 */
	private boolean hitCell(int cx, int cy) {
		Unit unit;
		
		if(Main.isCellInBounds(cx, cy) && (unit = Main.findUnitAt(cx, cy)) != null) {
			if(isFarApart(elevation, unit.elevation))
				return false; 
			
			if(active) {
				explode(false, this.position, 35, 4, elevation);
				Main.splitUnit(unit, cx, cy, this);
			}
			
			return true; 
		}
		
		return false;
	}
	
	public final void onRemove() {
		projectileCount--;
	}
	
	/**
	 * Long.MIN_VALUE for blastPos and -1 for elevation or blastImage mean leave that part
	 * unchanged.
	 */
	private void explode(boolean stop, long blastPos, int blastImage, int blastFrame, int elevation) {
		// The new type and subtype pick the Main.tables row whose first column is the blast
		// duration read by destroy and updateAndCheck, and lastActionTime marks the start of that
		// duration.
		if(stop) 
			energy = 0; 
		
		lastActionTime = Main.gameClock;
		
		type = 10;
		subtype = fromPlayer? (byte) 4 : (byte) 5;
		
		exploded = true; 
		
		this.blastImage = blastImage;
		this.blastFrame = blastFrame;
		
		if(blastPos != Long.MIN_VALUE)
			Main.moveActorTo(this, (int)(blastPos >> 32), (int)blastPos, true);
		
		if(elevation != -1) {
			this.elevation = elevation; 
			updatePixelPos();
		}
		
		// Image 35 is the one used for unit and snake hits, so those blasts leave the tiles alone.
		if(blastImage != -1 && blastImage != 35) 
			convertRandomTile();
	}
	
	/**
	 * Draws rather than removes. In flight it draws a body or a trail; a blast draws its image for
	 * the first half of the duration, and a subtype sprite for the first third, then the second
	 * sprite on a rebased clock. With a duration of 90, the image shows until elapsed 45, and the
	 * second sprite runs from elapsed 30 with a span of 60 and elapsed - 30.
	 */
	public final void destroy() {
		if(exploded) {
			int duration = Main.tables[type][Main.tableColumns[type] * subtype + 0];
			int elapsed;
			
			elapsed = Main.gameClock - lastActionTime;
			
			int drawX = this.pixelX;
			int drawY = this.pixelY;
			
			if(blastImage != -1) {
				if(Main.hasImage(blastImage) && elapsed < duration / 2)
					Main.drawSpriteAt(this, blastImage, blastFrame == -1? counter : blastFrame, Main.getImageWidth(blastImage), Main.getImageOffsetY(blastImage));
					
				if(elapsed < duration / 3) 
					Main.drawSprite(this, subtype, drawX, drawY, duration, elapsed, 30, 43, true);
				else
					Main.drawSprite(this, (blastImage == 32? 5 : 4), drawX, drawY, duration - duration / 3, elapsed - duration / 3, 30, 43, true);
			} else 
				Main.drawSprite(this, subtype, drawX, drawY, duration, elapsed, 30, 43, true);
		} else {
			if(fromPlayer)
				Main.drawProjectileBody(this);
			else 
				Main.drawProjectileTrail(this);
		}
	}

	/**
	 * Order matters: adjust elevation, steer, compute the next step, stop on a solid tile or a
	 * collision, move, cull off-screen, wobble the heading, then decay and expire a blast.
	 */
	public final void updateAndCheck() {
		byte groundTile = getTileBelow();
		boolean onSlope = false;

		onSlope |= groundTile == 10;
		onSlope |= groundTile == 11;

		if(onSlope) {
			updateElevation(); 
			
			// On a slope tile, shots at angles outside 1 to 179 get their elevation pushed further away.
			if(!(heading > 0 && heading < 180)) { // ( 360 / 2 = 180) 
				this.elevation += SLOPE_ELEVATION_BONUS; 
			}
		} else if(exploded) {
			if(blastImage != -1) {
				int prevElevation = this.elevation;

				updateElevation(); 
				
				this.elevation += SHOT_ELEVATION;
				
				// The elevation may only decrease here, so repeated updates never move the shot
				// upward.
				if(prevElevation < this.elevation)
					this.elevation = prevElevation;
				
				updatePixelPos(); 
			}
		}
		
		if(Main.activeCharacter == 1) {
			history[historyIndex] = this.position;
			historyIndex = (historyIndex + 1) % history.length;

			// A roughly even chance per update of steering; the second search, with 3 in place of
			// 2, runs only when the first finds nothing.
			if(Main.random(100) < 50) {
				int cx = this.tileX;
				int cy = this.tileY;
				WorldObject targetUnit = BoardLogic.findNeighbor(cx, cy, 2, 40, Main.player);
				
				if(targetUnit == null)
					targetUnit = BoardLogic.findNeighbor(cx, cy, 3, 40, Main.player);
				
				if(targetUnit != null) {
					long targetPos = targetUnit.position; 
					// x and y differences, packed as x << 32 | y
					int targetAngle = Main.angleOf((long)((int)(targetPos >> 32) - (int)(this.position >> 32)) << 32
							| (int)targetPos - (int)this.position & 0xffffffffL);
					
					if(targetAngle != this.aimAngle) {
						int deltaAngle = Main.angleDifference(this.aimAngle, targetAngle);
						// Turns a third of the way toward the target; adding 360 keeps the modulo
						// non-negative, e.g. aim 5 with delta -30 gives (360 + 5 - 10) % 360 =
						// 355.
						this.aimAngle = (360 + this.aimAngle + deltaAngle / 3) % 360;
					}
				}
			}
		}

		long nextPos = getOffsetPosition(heading, energy); 
		int nextX, nextY; 
		
		nextX = (int)(nextPos >> 32);
		nextY = (int)nextPos;
		
		if(!exploded) {
			if(Main.isTileSolid(nextX / 65536, nextY / 65536, nextX, nextY, this.elevation)) {
				// Stops the shot where it is, with no image, so no tile is converted.
				explode(true, Long.MIN_VALUE, -1, -1, -1);
				
				return; 
			}
			
			if(hasCollision(nextPos)) 
				return;
		}
		
		if(exploded && blastImage != -1) {
			byte tileAhead = Main.getTile(nextX / 65536, nextY / 65536);
			int aheadCost = Main.lookupCost(tileAhead, false);
			int groundCost = Main.lookupCost(groundTile, false);
			
			// A sliding blast halts when the tile ahead costs more than the tile beneath it.
			if(aheadCost > groundCost)
				energy = 0; 
			else
				Main.moveActorTo(this, nextX, nextY, true);
		} else 
			Main.moveActorTo(this, nextX, nextY, true);
		
		if(!active)
			return; 
		
		updateVisibility(); 
		
		if(!this.onScreen)
			removeFromWorld();
		
		if(Main.activeCharacter == 1)
			heading = this.aimAngle + Main.sinMul(Main.gameClock, 15);
		
		if(exploded) {
			// Integer decay: 40 becomes 30, then 22, then 16.
			energy = energy * 3 / 4;
			
			int duration = Main.tables[type][Main.tableColumns[type] * this.subtype + 0];
			int elapsed = Main.gameClock - lastActionTime;
			
			if(elapsed > duration && active)
				removeFromWorld();
	
			return; 
		}
	}

	/**
	 * Returns whether the contact counts, possibly exploding as a side effect. The owner,
	 * out-of-range objects off slope tiles, units of subtype 6 or 7, deployed units, units in
	 * state 0x29 and other projectiles are rejected. A snake is split and rejected; an active unit
	 * triggers a blast and counts only if isReady; anything else counts.
	 */
	public final boolean acceptCollision(WorldObject other) {
		if(other == owner) 
			return false; 
		// Out-of-range signatures are ignored unless the other object is on a slope tile.
		if(isFarApart(this.elevation, other.elevation)) {
			byte groundTile = other.getTileBelow();
			boolean onSlope = false;
			
			onSlope |= groundTile == 10;
			onSlope |= groundTile == 11;
			
			if(!onSlope)
				return false; 
		}

		if(other instanceof Unit) {
			Unit unit = (Unit)other; 
			
			if(unit.subtype == 6)
				return false;
			
			if(unit.subtype == 7)
				return false;
			
			if(unit.isDeployed())
				return false; 
			
			if(unit.state == 0x29)
				return false;
	

			if(Main.isSnake(unit)) {
				int cx, cy; 
				
				cx = unit.tileX;
				cy = unit.tileY;
				
				explode(false, Main.cellCenter(cx, cy), 35, 4, elevation);
				
				Main.splitUnit(unit, cx, cy, this);
				
				return false; 
			}
		
			if(unit.isActive()) {
				// Uses the unit's frame as the blast image, animated, at the unit's position,
				// keeping the current elevation.
				explode(false, unit.position, unit.getFrame(), -1, -1);
				
				return unit.isReady();
			}
		} else if (other instanceof Projectile)
			return false; 

		return true; 
	}
	
	/**
	 * For example, 1000 and 2843 differ by 1843, so they are not far apart, while 1000 and 3100
	 * differ by 2100, so they are.
	 */
	private static boolean isFarApart(int a, int b) {
		int delta = a - b;
		
		if (delta < 0)
			delta = -delta;
		
		return delta >= 0x800;
	}

	public final boolean isCollidable() {
		return exploded == false? true : false;
	}
}
