/**
 * Builds and queries a tile board held in static state: loadTerrain copies terrain codes from
 * Main.resourceBuffer into Main's map, and loadObjects then reads the next width-by-height bytes
 * and turns each object code into units, world objects, markers, guards or a stored entry in the
 * tiles array. processTile reads terrain heights through Main.getTile and Main.lookupCost, so the
 * terrain layer needs to be loaded before the objects. Heights use 4096 per step, and this scale
 * links paintArea, surfaceHeight, blocksUnit and the world objects placed here. Marker cells are
 * packed into ints in packedCells and are found from the map through negated tile values.
 * collectCrystals gathers the crystal tiles left in the map after loading, and the camera fields
 * are clamped by scrollTo and tested by isVisible.
 */
public final class BoardLogic
{

    // Tile codes of the current map
    public static byte[] tiles;
    /**
     * Size of packedCells, which is one more than the number of markers because slot 0 is never
     * filled by placeMarker.
     */
    public static int cellCount;

    // Packed marker cells
    public static int[] packedCells;
    /**
     * Slot that the next placeMarker call fills; resetBoard sets it back to 1.
     */
    private static byte nextMarkerIndex;

    // Crystal tile positions, x in the high and y in the low 32 bits
    public static long[] crystalPositions;
    /**
     * Number of valid entries in crystalPositions, which is the bound readers must use because the
     * array is left as it was when no crystal is found.
     */
    public static int crystalCount;

    /**
     * Key tiles are the switch codes 38..46 plus code 37, and processTile gives all of them the
     * same key-tile branch.
     */
    public static final boolean isKeyTile(byte code)
    {
        return isSwitchCode(code) || code == 37;
    }

    public static final boolean isSwitchCode(byte code)
    {
        return code >= 38 && code <= 46;
    }

    private static boolean isDoorCode(byte code)
    {
        // Door codes are 2..4 and 8, but processTile tests code 8 before its door branch, so in
        // practice only codes 2..4 reach that branch.
        return code >= 2 && code <= 4 || code == 8;
    }

    public static final boolean isLinkCode(byte code)
    {
        return isHazardCode(code) || code == 21;
    }

    public static final boolean isPortalCode(byte code)
    {
        return code >= 11 && code <= 13;
    }

    public static final boolean isHazardCode(byte code)
    {
        // Hazard codes are the portal codes 11..13 plus code 65, and isLinkCode further adds code
        // 21.
        return isPortalCode(code) || code == 65;
    }

    public static final boolean isBeltCode(byte code)
    {
        return code >= 33 && code <= 36;
    }

    public static final boolean isBridgeCode(byte code)
    {
        // Bridge codes 16..20 line up one to one with the guard codes 59..63 through the offset
        // processTile applies.
        return code >= 16 && code <= 20;
    }

    public static final boolean isGuardCode(byte code)
    {
        return code >= 59 && code <= 63;
    }

    public static final boolean isColorCode(byte code)
    {
        return code >= 23 && code <= 32;
    }

    public static final boolean isCrystalCode(byte code)
    {
        // Crystal codes are 10, 15 and 47; processTile leaves these in the tiles array so that
        // collectCrystals can find them afterwards.
        return code == 15 || code == 10 || code == 47;
    }

    private static boolean isLockCode(byte code)
    {
        return code >= 51 && code <= 54;
    }

    /**
     * Starts a fresh marker table for one map, with size being the number of code-6 tiles that
     * countMarkerTiles reports.
     */
    private static void resetBoard(int size)
    {
        cellCount = size + 1;
        packedCells = new int[cellCount];
        nextMarkerIndex = 1;
    }

    private static void placeMarker(int x, int y, int terrain)
    {
        // The marker's height is one step above the terrain's cost height, and this same value
        // goes into the packed cell's count field that findCell matches on.
        int height = (Main.lookupCost((byte) terrain, false) + 1) - 0;
        // The slot index is nextMarkerIndex, so marker cells fill from index 1 upward;
        // index 0 stays unused, which is why resetBoard allocates one more than the count.
        packCell(packedCells, nextMarkerIndex, x, y, height, terrain, 0);
        // Replaces the terrain under the marker with code 12 plus the height and redraws the
        // surrounding 3x3 cells; for example a terrain height of 1 gives a height of 2 and terrain
        // code 14.
        paintArea(x, y, (byte) (0xc + height), true);
        // Marker tiles store the negated cell index
        setTile(x, y, (byte) (-nextMarkerIndex));
        // Incremented after use so the next marker takes the next cell; the number of code-6 tiles
        // counted in loadObjects bounds how many calls fit.
        nextMarkerIndex++;
    }

    /**
     * Negates the stored tile to recover the packed-cell slot, which is the inverse of what
     * placeMarker writes.
     */
    public static final int markerIndexAt(int x, int y)
    {
        return -getTile(x, y);
    }

    /**
     * Scans every slot in order and returns the first one whose x, y and count fields all match,
     * so the lookup is linear in cellCount.
     */
    public static final int findCell(int x, int y, int height)
    {
        for (int index = 0; index < cellCount; index++)
        {
            if (getCellX(packedCells, index) == x && getCellY(packedCells, index) == y && getCount(packedCells, index) == height)
            {
                return index;
            }
        }
        // Integer.MIN_VALUE means no cell matched; cellTileAt answers -1 for any negative index,
        // so this result can be passed to it directly.
        return 0x80000000;
    }

    /**
     * Returns the tile field of a packed cell, with a negative index such as findCell's no-match
     * result giving -1 instead of reading the array.
     */
    public static final byte cellTileAt(int index)
    {
        if (index < 0)
        {
            return -1;
        }
        return (byte) getCellTile(packedCells, index);
    }

    // Bit layout: x 31..25, y 24..18, count 17..11, tile 10..4, direction 3..0
    public static final void packCell(int[] cells, int index, int x, int y, int count, int tile, int direction)
    {
        // Each field must fit its width (x 7 bits, y 7, count 7, tile 7, direction 4); a wider
        // value spills into the field above it, since nothing is masked before shifting.
        cells[index] = x << 25 | y << 18 | count << 11 | tile << 4 | direction;
    }

    /**
     * The arithmetic shift takes the top 7 bits without any mask, because no field is stored above
     * x.
     */
    public static final int getCellX(int[] cells, int index)
    {
        return cells[index] >> 25;
    }

    public static final int getCellY(int[] cells, int index)
    {
        // Example: packCell with x 3, y 5, count 2, tile 12 and direction 0 gives 100663296 +
        // 1310720 + 4096 + 192 = 101978304; masking with 0x1fc0000 keeps 1310720, and shifting
        // that right by 18 gives 5.
        return (cells[index] & 0x1fc0000) >> 18;
    }

    public static final int getCount(int[] cells, int index)
    {
        return (cells[index] & 0x3f800) >> 11;
    }

    public static final int getCellTile(int[] cells, int index)
    {
        return (cells[index] & 0x7f0) >> 4;
    }

    public static final int getCellDirection(int[] cells, int index)
    {
        return cells[index] & 0xf;
    }

    public static final byte getTile(int x, int y)
    {
        // The array is row-major with Main.mapWidth as the stride, and the coordinates are not
        // range-checked.
        return tiles[x + y * Main.mapWidth];
    }

    public static final void setTile(int x, int y, byte value)
    {
        tiles[x + y * Main.mapWidth] = value;
    }

    /**
     * Zeroes a fixed 999 entries whatever the map size is, so tiles must be at least that long and
     * any entries past 999 are left untouched.
     */
    public static final void clearTiles()
    {
        for (int i = 0; i < 999; i++)
        {
            tiles[i] = 0;
        }

    }

    /**
     * start is the index in Main.resourceBuffer where this map's object block begins, and
     * fromLevel and level are passed on to every processTile call.
     */
    public static final int loadObjects(int start, byte fromLevel, byte level)
    {
        // end is inclusive, so countMarkerTiles scans exactly width*height entries of resourceBuffer starting
        // at start.
        int end = start + Main.mapWidth * Main.mapHeight - 1;
        // The markers are counted over the whole block before any tile is processed, because
        // packedCells must be large enough before placeMarker writes into it.
        resetBoard(countMarkerTiles(start, end));
        for (int row = 0; row < Main.mapHeight; row++)
        {
            for (int col = 0; col < Main.mapWidth; col++)
            {
                processTile(col, row, Main.resourceBuffer[start], fromLevel, level);
                start++;
            }

        }

        // Returns the index just past this map's tile block, so the caller can go on reading
        // resourceBuffer from there.
        return start;
    }

    /**
     * Maps -1 and 0 to 1, maps 1 to 4, and maps every other value to 5.
     */
    public static final byte toStateCode(int state)
    {
        if (state == -1 || state == 0)
        {
            return 1;
        }
        if (state == 0)
        {
            return 1;
        }
        if (state == 1)
        {
            return 4;
        } else
        {
            return 5;
        }
    }

    /**
     * Both bounds are inclusive, and code 6 is the marker code that processTile hands to
     * placeMarker.
     */
    private static int countMarkerTiles(int from, int to)
    {
        int count = 0;
        for (int index = from; index <= to; index++)
        {
            if (Main.resourceBuffer[index] == 6)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Handles one object code at (x, y). Most branches fall through to the final setTile with
     * either the code or 0. The bridge, marker, start-view and skipped branches return early and
     * write the tile themselves or leave it unset.
     */
    private static final void processTile(int x, int y, byte tile, byte fromLevel, byte level)
    {
        if (tile == 0)
        {
            return;
        }
        int targetX = x;
        int targetY = y;
        byte newTile = tile;
        // Code 8 is tested before the door and crystal branch, so it is stored unchanged and never
        // spawns a unit.
        if (tile == 8)
        {
            targetX = x;
            targetY = y;
            newTile = 8;
        } else
        if (isDoorCode(tile) || isCrystalCode(tile))
        {
            // Units are spawned only while fewer than 7 are active; past that limit the door tile
            // is still cleared and the crystal tile is still kept.
            if (Unit.activeCount < 7)
            {
                Unit unit = null;
                if (tile == 2)
                {
                    paintArea(x, y, (byte) 4, false);
                } else
                if (tile == 47)
                {
                    paintArea(x, y + 1, (byte) 4, false);
                }
                if (tile == 4 || tile == 15)
                {
                    unit = Unit.placeHighlightedAt((byte) 3, x, y, false);
                } else
                if (tile == 3 || tile == 10)
                {
                    unit = Unit.placeHighlightedAt((byte) 2, x, y, false);
                }
                // The unit's state depends on the tile below it: state 41 if that tile is in 6..8
                // or 37..39, and state 40 otherwise. blocksUnit lets a subtype-3 unit in state 41
                // onto terrain 6..8.
                if (unit != null)
                {
                    byte slot = unit.getTileBelow();
                    byte newState;
                    if (slot < 6 || slot > 8)
                    {
                        if (slot < 0x25 || slot > 39)
                        {
                            newState = 40;
                        } else
                        {
                            newState = 41;
                        }
                    } else
                    {
                        newState = 41;
                    }
                    unit.setState(newState);
                }
            }
            targetX = x;
            targetY = y;
            newTile = tile;
            // Door tiles are cleared once handled; crystal tiles stay in the map so
            // collectCrystals can find them later.
            if (!isCrystalCode(tile))
            {
                newTile = 0;
                targetY = y;
                targetX = x;
            }
        } else
        if (tile == 5 || tile == 55)
        {
            // Once the level's flag is set, codes 5 and 55 are removed; otherwise they spawn unit
            // kind 5 or 4 and stay in the map.
            if (Main.hasFlag(level))
            {
                newTile = 0;
                targetY = y;
                targetX = x;
            } else
            {
                byte kind;
                if (tile == 5)
                {
                    kind = 5;
                } else
                {
                    kind = 4;
                }
                Unit.placeAtTile(kind, x, y, true);
                targetX = x;
                targetY = y;
                newTile = tile;
            }
        } else
        if (isLockCode(tile))
        {
            // The lock is removed once the number of set bits in collectedItems is no more than
            // Unit.deployedCount; for example 3 collected items with 3 deployed removes it, while
            // 4 with 3 keeps it and places a unit of kind 5.
            if (Main.bitCount(Main.collectedItems) <= Unit.deployedCount)
            {
                newTile = 0;
                targetY = y;
                targetX = x;
            } else
            {
                Unit.placeAtTile((byte) 5, x, y, false);
                targetX = x;
                targetY = y;
                newTile = tile;
            }
        } else
        if (tile == 1)
        {
            // The plain start tile counts on a map entered from itself (a new game in the hub, or a
            // continue from a record saved in the level, which holds it twice), or always in silent mode.
            if (silentMode || fromLevel == level)
            {
                Main.setTarget(x, y, 0);
            }
            newTile = 0;
            targetY = y;
            targetX = x;
        } else
        if (isKeyTile(tile))
        {
            // The player target is set on code 37 when entering from level 0, or on a switch whose
            // index (tile minus 38) equals itemTypes[fromLevel] when coming from a level above 0
            // into level 0. Silent mode suppresses both cases. A unit of kind 7 is placed on every
            // key tile.
            if (!silentMode && tile == 37 && fromLevel == 0 || isSwitchCode(tile) && fromLevel > 0 && level == 0 && !silentMode && Main.itemTypes[fromLevel] == tile - 38)
            {
                Main.setTarget(x, y, 0);
            }
            Unit.placeAt((byte) 7, x, y, 0, 0, false);
            targetX = x;
            targetY = y;
            newTile = tile;
        } else
        if (isBridgeCode(tile))
        {
            // On a bridge, the player target faces away from the nearest map edge when the colour
            // rule for the bridge index matches the level the player came from.
            int edge = nearestEdge(x, y);
            if (!silentMode && Main.getColorRule(tile - 16) == fromLevel)
            {
                Main.setTarget(x, y, Main.oppositeDirection(edge));
            }
            setTile(x, y, tile);
            // Maps bridge codes 16..20 to guard codes 59..63; for example bridge 18 gives guard
            // 61.
            byte guard = (byte) ((59 + tile) - 16);
            int height = Main.lookupCost(Main.getTile(x, y), false);
            // Bridges on the row-0 side (edge 1) or on the last row (edge 4) get guards to their
            // left and right; all others get guards above and below.
            if (edge == 1 || edge == 4)
            {
                placeGuard(x - 1, y, guard, height);
                placeGuard(x + 1, y, guard, height);
                return;
            }
            placeGuard(x, y - 1, guard, height);
            placeGuard(x, y + 1, guard, height);
            return;
        } else
        if (tile == 6)
        {
            placeMarker(x, y, Main.getTile(x, y));
            return;
        } else
        if (isColorCode(tile))
        {
            // Colour code 27 is skipped completely once the level's flag is set, so its tile is
            // never written.
            if (tile == 27 && Main.hasFlag(level))
            {
                return;
            }
            Unit.placeAtTile((byte) 6, x, y, false);
            targetX = x;
            targetY = y;
            newTile = tile;
        } else
        if (isBeltCode(tile))
        {
            // A belt tile is left out of the map when the bit for its index (tile minus 33) is set
            // in unlockedCharacters.
            if (Main.isFlagSet(tile - 33, Main.unlockedCharacters))
            {
                return;
            }
            targetX = x;
            targetY = y;
            newTile = tile;
        } else
        if (tile == 14)
        {
            // Code 14 records the start view position and the start cell, then clears the tile.
            long position = Main.cellCenter(x, y);
            // The world position is split into two ints; startViewX holds the upper 32 bits.
            startViewX = (int) (position >> 32);
            startViewY = (int) position;
            setTile(x, y, (byte) 0);
            savedX = x;
            savedY = y;
            return;
        } else
        if (tile == 49 || tile == 50)
        {
            int height = Main.lookupCost(Main.getTile(x, y), false);
            // Code 49 creates a world object of type 16 and code 50 one of type 20, with the
            // terrain height shifted left by 12 so it uses the same 4096-per-step scale as
            // surfaceHeight.
            WorldObject.create(tile != 49 ? (byte) 20 : (byte) 16, Main.cellCenter(x, y), height << 12);
            newTile = 0;
            targetY = y;
            targetX = x;
        } else
        {
            // For any other code, a non-zero entry already present, such as a guard placed earlier
            // by a bridge, is kept and the code is dropped.
            if (getTile(x, y) != 0)
            {
                return;
            }
            targetX = x;
            targetY = y;
            newTile = tile;
        }
        setTile(targetX, targetY, newTile);
    }

    /**
     * Places a guard only on an empty object cell whose terrain height equals the bridge's height,
     * so guards never go onto a raised or lowered neighbour.
     */
    private static final void placeGuard(int x, int y, byte guard, int bridgeHeight)
    {
        if (getTile(x, y) != 0)
        {
            return;
        }
        int height = Main.lookupCost(Main.getTile(x, y), false);
        if (height == bridgeHeight)
        {
            setTile(x, y, guard);
            Main.refreshTile(x, y);
        }
    }

    /**
     * Counts the crystals in a row-by-row pass, then fills the array in a column-by-column pass,
     * so entries are ordered by column first and by row within each column.
     */
    public static final void collectCrystals()
    {
        crystalCount = 0;
        for (int row = 0; row < Main.mapHeight; row++)
        {
            for (int col = 0; col < Main.mapWidth; col++)
            {
                if (isCrystalCode(getTile(col, row)))
                {
                    crystalCount++;
                }
            }

        }

        // When no crystals are found, the old crystalPositions array is kept and only crystalCount
        // shows that it is empty.
        if (crystalCount > 0)
        {
            crystalPositions = new long[crystalCount];
            int index = 0;
            for (int col = 0; col < Main.mapWidth; col++)
            {
                for (int row = 0; row < Main.mapHeight; row++)
                {
                    if (isCrystalCode(getTile(col, row)))
                    {
                        // Example: column 3 and row 5 pack to (3 << 32) | 5; the mask stops a
                        // negative row from overwriting the upper half.
                        crystalPositions[index] = (long) col << 32 | (long) row & 0xffffffffL;
                        index++;
                    }
                }

            }

        }
    }

    /**
     * Returns 1 for the row-0 side, 4 for the last row, 8 for column 0 and 2 for the last column.
     * The strict comparisons resolve ties in the order 1, 4, 8, 2. Example on a 10x8 map at (3,
     * 6): the distances are 6, 1, 3 and 6, so the result is 4.
     */
    public static final int nearestEdge(int x, int y)
    {
        int toBottom = Main.mapHeight - y - 1;
        int toRight = Main.mapWidth - x - 1;
        int nearest = y;
        int edge = 1;
        if (toBottom < nearest)
        {
            nearest = toBottom;
            edge = 4;
        }
        int candidate = edge;
        if (x < nearest)
        {
            nearest = x;
            candidate = 8;
        }
        edge = candidate;
        // nearest is not updated here because this is the last comparison.
        if (toRight < nearest)
        {
            edge = 2;
        }
        return edge;
    }

    /**
     * Searches the 3x3 block row by row, the centre included, for an active unit of type 9, and
     * returns the first one found.
     */
    public static final Unit findNeighbor(int x, int y, int subtype, int state, Unit exclude)
    {
        for (int my = y - 1; my <= y + 1; my++)
        {
            for (int mx = x - 1; mx <= x + 1; mx++)
            {
                Unit found = (Unit) findTarget(mx, my, 9, subtype, state, exclude);
                if (found != null)
                {
                    return found;
                }
            }

        }

        return null;
    }

    /**
     * Walks the stack of actors at the cell downward through getActorBelow, and passing null as
     * exclude disables the exclusion.
     */
    public static final WorldObject findTarget(int x, int y, int type, int subtype, int state, Unit exclude)
    {
        for (WorldObject obj = Main.getActorAt(x, y); obj != null; obj = obj.getActorBelow())
        {
            // The walk follows the actors below, so only the first matching active unit on the tile is
            // returned; -1 for type, subtype or state accepts any value.
            if (((obj instanceof Unit)) && ((Unit)obj).active && (type == -1 || obj.type == type) && (subtype == -1 || obj.subtype == subtype) && (exclude == null || obj != exclude) && (state == -1 || ((obj instanceof Unit)) && ((Unit)obj).state == state))
            {
                return obj;
            }
        }

        return null;
    }

    /**
     * Writes tile into Main's terrain map, marks the dirty cells, and optionally refreshes the 3x3
     * neighbourhood.
     */
    public static final void paintArea(int x, int y, byte tile, boolean redraw)
    {
        int oldHeight = Main.lookupCost(Main.getTile(x, y), false);
        int newHeight = Main.lookupCost(tile, false);
        // The dirty rows cover both the old and the new raised positions plus one row of padding;
        // for example old height 0 and new height 2 at y=10 give rows 7..11 across three columns.
        int startY = Main.min((y - oldHeight) + 0, (y - newHeight) + 0) - 1;
        int endY = Main.max((y - oldHeight) + 0, (y - newHeight) + 0) + 1;
        Main.setTile(x, y, tile);
        for (int y2 = startY; y2 <= endY; y2++)
        {
            for (int x2 = x - 1; x2 <= x + 1; x2++)
            {
                Main.setCellDirty(x2, y2);
            }
        }

        // Without redraw, the cells are only marked dirty and are not refreshed right away.
        if (!redraw)
        {
            return;
        }
        for (int y2 = y - 1; y2 <= y + 1; y2++)
        {
            for (int x2 = x - 1; x2 <= x + 1; x2++)
            {
                Main.refreshTile(x2, y2);
            }
        }
    }

    public static final boolean isHigherThan(int x, int y, int unused, int worldY, int height)
    {
        byte terrain = Main.getTile(x, y);
        // worldY modulo 65536 is the fraction within the tile that surfaceHeight uses for slopes,
        // and height is on the 4096-per-step scale.
        if (surfaceHeight(terrain, worldY % 0x10000) > height)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns true when the unit cannot enter terrain at (x, y). Empty terrain always blocks, as
     * does a surface more than 3276 above height. After that, the rules for the unit's subtype
     * apply, and the final check blocks any height difference greater than 3276 either way.
     */
    public static final boolean blocksUnit(Unit unit, int x, int y, int unused, int worldY, int height)
    {
        byte terrain = Main.getTile(x, y);
        if (terrain == 0)
        {
            return true;
        }
        int diff = surfaceHeight(terrain, worldY % 0x10000) - height;
        // 3276 is about 0.8 of 4096, one height step; anything more than that much above height
        // always returns true here.
        if (diff > 3276)
        {
            return true;
        }
        // Subtype 0 may enter terrain 6..8 only as character 1 or 3, and terrain 37..39 only as
        // character 2 or 3.
        if (unit.subtype == 0)
        {
            if (terrain >= 6 && terrain <= 8)
            {
                if (Main.activeCharacter == 1 || Main.activeCharacter == 3)
                {
                    // A surface no more than 3276 below lets the unit in; a deeper drop is allowed
                    // only when the unit already stands on the same band.
                    if (diff >= -3276)
                    {
                        return false;
                    }
                    byte current = Main.getTile(unit.tileX, unit.tileY);
                    if (current < 6 || current > 8)
                    {
                        return true;
                    } else
                    {
                        return false;
                    }
                } else
                {
                    return true;
                }
            }
            if (terrain >= 0x25 && terrain <= 39)
            {
                if (Main.activeCharacter == 2 || Main.activeCharacter == 3)
                {
                    if (diff >= -3276)
                    {
                        return false;
                    }
                    byte current = Main.getTile(unit.tileX, unit.tileY);
                    if (current < 0x25 || current > 39)
                    {
                        return true;
                    } else
                    {
                        return false;
                    }
                } else
                {
                    return true;
                }
            }
        } else
        if (unit.subtype == 8)
        {
            // Subtype 8 is blocked by codes 10..14, 34..36, 6..8 and 37..39.
            if (terrain == 10 || terrain == 11 || terrain >= 0x22 && terrain <= 36 || terrain >= 6 && terrain <= 8 || terrain >= 0x25 && terrain <= 39 || terrain >= 12 && terrain <= 14)
            {
                return true;
            }
        } else
        if (unit.subtype == 1)
        {
            // Subtype 1 is blocked by the same set as subtype 8, except that 37..39 is allowed.
            if (terrain == 10 || terrain == 11 || terrain >= 0x22 && terrain <= 36 || terrain >= 6 && terrain <= 8 || terrain >= 12 && terrain <= 14)
            {
                return true;
            }
        } else
        if (unit.subtype == 2)
        {
            // Subtype 2 returns here without the final height check, so only codes 34..36 block
            // it.
            if (terrain >= 0x22 && terrain <= 36)
            {
                return true;
            } else
            {
                return false;
            }
        } else
        if (unit.subtype == 3)
        {
            boolean inLowBand;
            if (terrain >= 6 && terrain <= 8)
            {
                inLowBand = true;
            } else
            {
                inLowBand = false;
            }
            // State 41, which processTile gives to units whose starting tile is in one of the
            // bands, lets subtype 3 onto 6..8 without any height check.
            if (inLowBand && unit.state == 41)
            {
                return false;
            }
            if (terrain >= 0x22 && terrain <= 36 || terrain >= 0x25 && terrain <= 39 || inLowBand)
            {
                return true;
            }
        }
        // For subtypes with no matching rule, or codes that none of their rules block, the result
        // comes only from the size of the height difference.
        if (diff < 0)
        {
            diff = -diff;
        }
        if (diff > 3276)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Copies a width-by-height block of terrain codes into Main's map and returns the index just
     * past the block.
     */
    public static final int loadTerrain(int index)
    {
        for (int row = 0; row < Main.mapHeight; row++)
        {
            for (int col = 0; col < Main.mapWidth; col++)
            {
                byte code = Main.resourceBuffer[index];
                if (code == 10)
                {
                    // Code 10 becomes 11 when the source byte one row up has a cost height of 2.
                    // On the first row this reads the mapWidth bytes that come before the block.
                    int aboveHeight = Main.lookupCost(Main.resourceBuffer[index - Main.mapWidth], false);
                    if (aboveHeight == 2)
                    {
                        code = 11;
                    }
                }
                Main.setTile(col, row, code);
                index++;
            }

        }

        return index;
    }

    /**
     * Returns the surface height on the 4096-per-step scale, where fractionY is the position
     * within the tile in 16.16 form.
     */
    public static final int surfaceHeight(byte tile, int fractionY)
    {
        if (tile == 10 || tile == 11)
        {
            int height = Main.lookupCost(tile, false) * 4096;
            // For slopes the height falls as the y fraction within the tile grows; mulFixed and
            // divFixed take it from 16.16 to 4.12, so a fraction of 32768 lowers it by 2048,
            // half a step.
            height -= Main.divFixed(Main.mulFixed(fractionY, 4096), 65536);
            return height;
        }
        // The band codes 6..8 and 37..39 use the flat cost height with no table offset.
        if (tile >= 6 && tile <= 8 || tile >= 0x25 && tile <= 39)
        {
            return Main.lookupCost(tile, false) * 4096;
        } else
        {
            int height = Main.lookupCost(tile, false) * 4096;
            int stride = Main.tableColumns[8];
            // Row tile, column 1 of table 8 adds a percentage of one step; for example a value of
            // 50 adds 2048.
            int tableValue = Main.tables[8][stride * tile + 1];
            height += tableValue * 4096 / 100;
            return height;
        }
    }

    public static final boolean isSpinCode(int code)
    {
        return code == 13 || code == 14;
    }

    public static final boolean isPulseCode(int code)
    {
        return code == 8 || code == 9;
    }

    public static final boolean isFragileCode(int code)
    {
        return code == 7 || code == 6;
    }

    /**
     * Clamps each axis to its min and max fields before comparing, so a request outside the limits
     * still moves the view up to the limit.
     */
    public static final boolean scrollTo(int x, int y)
    {
        if (x < minX)
        {
            x = minX;
        } else
        if (x > maxX)
        {
            x = maxX;
        }
        if (y < minY)
        {
            y = minY;
        } else
        if (y > maxY)
        {
            y = maxY;
        }
        // The cache is marked dirty only on a real change; the return value says whether the view moved.
        if (x != viewX || y != viewY)
        {
            viewX = x;
            viewY = y;
            Main.markCacheDirty();
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean isVisible(long pos, int scale)
    {
        // The high 32 bits hold x. The object is treated as 131072 wide starting 65536 to the
        // left, and it is visible if that span overlaps the view centred on viewX.
        int worldX = (int) (pos >> 32) - 65536;
        int left = viewX - Main.viewWidth / 2;
        if (worldX + 131072 < left)
        {
            return false;
        }
        if (worldX > left + Main.viewWidth)
        {
            return false;
        }
        // The low 32 bits hold y. The top is raised by 65536 scaled through mulFixed, plus a
        // further 131072, and the span checked is 229376 tall.
        int worldY = (int) pos - Main.mulFixed(65536, scale) - 131072;
        int top = viewY - Main.viewHeight / 2;
        if (worldY > top + Main.viewHeight)
        {
            return false;
        }
        return worldY + 229376 >= top;
    }

    // Debug key codes
    public static final void handleDebugCode(int key)
    {
        // These two keys work on any screen and re-initialise the current text scroller with a
        // fixed character sample; they differ only in their first byteToIndex argument.
        if (key == 34952 || key == 39321)
        {
            TextScroller scroller;
            if ((scroller = Main.loadCurrentAction()) != null)
            {
                if (key == 34952)
                {
                    scroller.init(scroller.bounds, Main.byteToIndex((byte) 1), Main.byteToIndex((byte) 1), 12);
                } else
                {
                    scroller.init(scroller.bounds, Main.byteToIndex((byte) 0), Main.byteToIndex((byte) 1), 12);
                }
                scroller.setText("ÇçÆæ ØøÄä ÖöÅå ÉéÜü ÁáÀà ÊêÓó ÍíÚú ÏïÑñ ÎîÛû ÙùÌì 0123 4567 89., !¡?¿ ':-ß /©#* AaBb CcDd EeFf GgHh IiJj KkLl MmNn OoPp QqRr SsTt UuVv WwXx YyZz Ôô");
            }
        } else
        if (key == 30355)
        {
            // Toggles between all four character bits with cheat mode on, and the value 2 with
            // cheat mode off.
            if (Main.unlockedCharacters == 15 && Main.cheatMode)
            {
                Main.unlockedCharacters = 2;
                Main.cheatMode = false;
            } else
            {
                Main.unlockedCharacters = 15;
                Main.cheatMode = true;
            }
        } else
        if (key == 18022)
        {
            // Turning the stats on records the clock time so that the display can measure from it.
            Main.statsVisible = !Main.statsVisible;
            if (Main.statsVisible)
            {
                Main.statsStart = Main.clockTime();
            }
        }
        // The keys below act only on screen 24.
        if (Main.currentScreen() != 24)
        {
            return;
        }
        if (key >= 361728 && key <= 361881)
        {
            // Low byte holds the level number as two BCD digits
            int low = key & 0xff;
            // Example: a low byte of 0x12 gives 1 * 10 + 2 = 12, and levels at or above
            // getLevelCount() are ignored.
            byte level = (byte) (low / 16 * 10 + low % 16);
            if (level < Main.getLevelCount())
            {
                Main.restartLevel(true, false);
                Main.setLevel(level, true);
                return;
            }
        } else
        if (key == 21849)
        {
            Main.advanceLevel();
            return;
        } else
        if (key == 13398)
        {
            Main.finishLevel();
            return;
        } else
        if (key == 8738)
        {
            Main.queueMessage(85, true);
            Main.busy = true;
            return;
        } else
        if (key >= 36864 && key <= 36867)
        {
            // key & 0xf gives a character index of 0..3 for this range, and its bit is then
            // granted.
            Main.activeCharacter = (byte) (0 + (key & 0xf));
            Main.unlockedCharacters = Main.grantFlag(Main.activeCharacter, Main.unlockedCharacters, -1, null, false, true);
            Main.refreshQueue();
            return;
        } else
        if (key == 34945)
        {
            Main.collectedItems = 0x7fffffff;
            return;
        } else
        if (key == 31097)
        {
            Main.setLife(0);
            return;
        } else
        if (key == 21555)
        {
            Main.setMaxLife(29700, false);
            Main.saveGame();
            return;
        } else
        if (key == 39313)
        {
            Main.setLife(29700);
            return;
        } else
        if (key == 26214)
        {
            // The nested calls pass the screen-24 check because this branch already sits behind
            // it; they select character 2 and fill collectedItems.
            handleDebugCode(36866);
            handleDebugCode(34945);
            Main.setMaxLife(0x72d8, false);
            Main.setLife(0x72d8);
            Main.saveGame();
            return;
        } else
        if (key == 30583)
        {
            String text = "Crystals in teleports:|";
            for (int index = 0; index < Main.itemKindCount; index++)
            {
                text = (new StringBuffer()).append(text).append(index).append(": ").append(Main.itemCounts[index]).append(", ").toString();
            }

            Main.addMessage(19, false, text);
            return;
        } else
        if (key == 39030)
        {
            showTileCodes = !showTileCodes;
            return;
        } else
        if (key == 13090)
        {
            Main.startNewGame();
            return;
        }
        return;
    }



    // Scroll limits
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;

    // Camera
    public static int viewX;
    public static int viewY;

    // Packed position storage
    public static int startViewX;
    public static int startViewY;

    /**
     * The camera and start fields below are shared static state that other code reads; in this
     * file only the start fields are written, by processTile.
     */
    public static int cameraMode;
    public static int shakeStart;
    public static int savedX;
    public static int savedY;
    public static int cameraLeadX;
    public static int cameraLeadY;

    // Control flags
    public static boolean silentMode;

    // Colour palette (RGB)
    public static final int[] palette = {
            2236962, 6715255, 3355460, 14535850, 5609847, 2250137, 10035712, 4478293,
            10066295, 4486980, 7824947, 12298871, 14535833, 4473941, 5592422
    };
    /**
     * Toggled by one of the debug keys.
     */
    public static boolean showTileCodes = false;

}
