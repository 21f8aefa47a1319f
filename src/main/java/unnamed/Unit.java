/*
 * Runs a tile-based game simulation on a 22 by 22 grid per level: static fields hold the shared
 * game, turn, message and input state, and each Unit instance holds one actor's position, kind,
 * state and timers. Each tick pressKey drives the player and updateUnits drives every other unit
 * of the current level, and both end in applyAction. applyAction calls stepUnit, which calls
 * resolveState repeatedly until the unit's kind settles, then snapToTile and chooseMove compute
 * nextX, nextY and nextAction, which applyAction turns into a level change or a new position. Tile
 * queries read 64-bit entries of flagTable through levelFlagIndex, and blocking queries also read
 * the occupied grid that markOccupied rebuilds. loadGame allocates every table and reads the saved
 * records, so it has to run before any method that indexes them.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Instances are the player and the other actors of a level; because all game state outside the
 * instances is static, the class holds one game at a time.
 */
public class Unit
{	
	// Variaveis globais
	public static Unit player;
	public static String message;
	/**
	 * No code in this class counts it down; reset stores 40, event 16 stores 206, and the show
	 * methods store values from 200 to 207 chosen by outcome, such as 200 for game over with no
	 * lives left.
	 */
	public static int messageTimer;
	/**
	 * 40 is the idle value: pressKey replaces the key with this value only when it differs from
	 * 40, and applyAction resets it to 40 on every player tick before possibly storing a new
	 * nextAction.
	 */
	public static int pendingAction;
	/**
	 * Holds the unitId of the unit the current turn is aimed at, or -1 when there is none;
	 * updateUnits compares it with each unit's id.
	 */
	public static int turnTarget;
	public static int turnAction;
	/**
	 * Set by finishTurn and consumed by updateUnits, which applies the damage and then calls
	 * clearTurn; turnStarted is set by beginTurn and cleared on the first tick the target unit
	 * handles it.
	 */
	public static boolean turnEnded;
	public static boolean turnStarted;
	/**
	 * Counted up by runEvent events 5 and 18 of other units and applied to the player's health all
	 * at once on the next pressKey, then reset to 0.
	 */
	public static int pendingHits;
	public static int lastKey = 0;
	/**
	 * While keyHeld is true, a repeat of lastKey is read as key 0; a different key ends the hold.
	 * Several player steps set keyHeld so that one press triggers one move.
	 */
	public static boolean keyHeld = false;
	public static boolean moveQueued;
	/**
	 * queueMove stores the level here, the column in queuedY and the row in queuedDir, and
	 * applyQueuedMove reads them with the same meanings.
	 */
	public static byte queuedX;
	public static byte queuedY;
	public static byte queuedDir;
	public static boolean targetMode;
	/**
	 * Set by command type 5 with the unit id from the command code, and consumed by player event
	 * 5, which sends targetFlag to that unit as an order and then clears all three fields.
	 */
	public static int targetIndex;
	public static byte targetFlag;
	public static boolean showMessage;
	public static boolean playerDead;
	public static int actionCooldown;
	/**
	 * Advanced only by setLevel; stepUnit hands it to setStamp, so each unit reports due once
	 * after a level change. setLevel copies the new value into the player's stamp so the player
	 * itself does not.
	 */
	public static int moveCounter;
	/**
	 * Written by chooseAction and computeReach; resolveState looks for it in the player's
	 * unitRules row to pick the rule value.
	 */
	public static int moveStatus;
	/**
	 * Set by computeReach to 0, 8 or 16 from bits 3 and 4 of the action mask; resolveState then
	 * swaps the player's next kind for -117 or -116 and parks the real one in savedKind.
	 */
	public static int stepRequest;
	public static boolean blockedAhead;
	public static boolean blockedSide;
	/**
	 * Written only when moveStatus is 2, as the height in rows of a ledge next to the player;
	 * pickPlayerState step 26 maps the heights 3, 4 and 5 to different kinds.
	 */
	public static int ledgeHeight;
	public static int targetUnitIndex;
	/**
	 * Filled by chooseAction or planMove with a unit id and a column distance that is never
	 * negative; player events 7 and step 24 start turns on targetUnitIndex.
	 */
	public static int targetDistance;
	public static short nextX;
	public static short nextY;
	/**
	 * nextX, nextY and nextAction are the output of chooseMove and its helpers and are read by
	 * applyAction right after snapToTile; nextAction 40 means no edge, landing or blocked case
	 * applies.
	 */
	public static int nextAction;

	/**
	 * Shared builder; showLivesLeft empties it after each message so the next call starts from an
	 * empty buffer.
	 */
	public static StringBuffer textBuffer = new StringBuffer();
	/**
	 * Column-major: tile (x, y) sits at x * 22 + y, unlike levelFlagIndex, which is indexed by y *
	 * 22 + x.
	 */
	public static boolean[] occupied = new boolean[22 * 22];
	/**
	 * Side output of canLand in its non-fixed mode, read by chooseSlideMove right after
	 * findFreeTile to choose between actions 56 and 57.
	 */
	public static boolean diagonalFlag;
	/**
	 * Lives given after clearUnits, loadGame and a game over with no lives left.
	 */
	public static byte startLives = 9;
	public static boolean soundOn;
	public static boolean messagesOn = true;
	/**
	 * Compared with bestScores[0] by saveBest; a value of 4 makes showWin store timer 207 instead
	 * of 201.
	 */
	public static byte progress;
	public static byte lives;
	public static byte maxLevel;
	public static byte levelSeen;
	/**
	 * One packed entry per kind, indexed by kind & 0xFF so negative kinds map to entries 128 and
	 * up: bits 8 to 15 go to layoutSprite, bits 16 to 23 are the kind's tick limit, and bits 24 to
	 * 30 select the move table.
	 */
	public static int[] kindInfo;
	/**
	 * 29 entries after loadGame; textFor returns defaultText for a null entry or an index past the
	 * end.
	 */
	public static String[] texts;
	public static byte[][] moveOffsetsX;
	public static byte[][] moveOffsetsY;
	/**
	 * moveOffsetsX, moveOffsetsY and moveFlags are parallel, with 52 entries each, selected by the
	 * move index from kindInfo; the offset rows are stepped through by stepCount.
	 */
	public static byte[] moveFlags;
	/**
	 * Set when bestScores changes and cleared only after a successful write, so a failed flushBest
	 * is retried on the next call.
	 */
	public static boolean progressDirty;
	/**
	 * One persisted byte, the best progress reached, stored as record 1 of the "LevelCompleted"
	 * store.
	 */
	public static byte[] bestScores;
	public static int[] unitSlots;
	/**
	 * Parallel to unitSlots: runEvent looks up a slot number in unitSlotIds and runs the command
	 * code found at the same index of unitSlots; both use -1 for empty.
	 */
	public static int[] unitSlotIds;
	public static Unit[] unitList;
	public static String defaultText = "nm";
	public static short[] tileIndexMap;
	/**
	 * Each 64-bit entry describes one tile type: bits 0 to 7 are read by tileBits, the top 6 bits
	 * by flagBits, and lookupMask extracts per-action fields in between.
	 */
	public static long[] flagTable;
	/**
	 * -2 after clearUnits and loadGame; a real level must be set before any method indexes the
	 * per-level arrays with it.
	 */
	public static byte currentLevel;
	/**
	 * One row per level; updateUnits, markOccupied and findTargetTile stop at the first null slot,
	 * while findUnit and clearUnits scan the whole row.
	 */
	public static Unit[][] levelUnits;
	public static byte[][] levelMap;
	/**
	 * 484 entries per level (22 by 22), indexed by y * 22 + x; each byte, read as 0 to 255,
	 * selects a flagTable entry.
	 */
	public static byte[][] levelFlagIndex;
	public static byte[][] levelEventX;
	public static byte[][] levelEventY;
	/**
	 * levelEventX, levelEventY and levelEventIds are parallel per level, with -1 marking a free
	 * slot; storeEvent fills them and findEvent matches a tile to its command code.
	 */
	public static int[][] levelEventIds;
	/**
	 * Four 4-bit neighbour level numbers per level, unpacked by applyAction when the player leaves
	 * the map.
	 */
	public static short[] levelExits;
	/**
	 * Indexed by the player's unitKind minus 98; the position of moveStatus within the row becomes
	 * the value looked up in ruleTable.
	 */
	public static byte[][] unitRules;
	public static byte[][][] ruleTable;
	/**
	 * ruleTable[set][state] lists match values in ascending order, and ruleValues at the same
	 * position holds the packed result that resolveState decodes.
	 */
	public static int[][][] ruleValues;
	public static byte[][] stateKinds;
	/**
	 * Indexed by ruleSet and state: stateKinds gives the kind a unit takes on entering the state
	 * and stateTimers its starting timer.
	 */
	public static byte[][] stateTimers;
	
	// Variaveis de instância
	public byte ruleSet;
	public byte unitId;
	/**
	 * Ticks spent in the current kind, compared with the kind's limit by stepUnit; reset when the
	 * kind changes or the limit is reached.
	 */
	public int moveCount;
	/**
	 * Position in the kind's move tables; reset to 0 only when stepUnit changes the kind, and
	 * wrapped or clamped by tableValue and offsetByTable.
	 */
	public int stepCount;
	/**
	 * Starts at -1, so the first setStamp call always reports a change.
	 */
	public int lastMoveStamp;
	public short posX;
	/**
	 * posX and posY are pixel coordinates; toTile divides them by tileSize to get the grid cell,
	 * and snapping puts posY on the offset toPosY uses.
	 */
	public short posY;
	/**
	 * The final start fields are copied from the constructor arguments and restored by
	 * restoreState.
	 */
	public final short startX;
	public final short startY;
	public byte unitKind;
	public final byte startKind;
	/**
	 * Holds the player's real next kind while a stepRequest override is active; step 28 of
	 * pickPlayerState returns it and sets it back to -1.
	 */
	public byte savedKind;
	public byte health;
	public final byte maxHealth;
	public boolean facingLeft;
	public final boolean startFacingLeft;
	public final boolean isPlayer;
	public final byte startLevel;
	public final byte startLevelSeen;
	public boolean hasWeapon;
	public static final int[] EMPTY_INTS = new int[0];
	/**
	 * Ids of units in the current level that fireEvents sends orders to; shares EMPTY_INTS until
	 * replaced, and clearUnits sets it to null.
	 */
	public int[] linkedUnits;
	public byte currentState;
	public int stateTimer;
	/**
	 * Counts down in stepTimers; reaching 0 on a tick yields match value 10. It is reloaded from
	 * baseCooldown on every state change.
	 */
	public int stateCooldown;
	public final int baseCooldown;
	public boolean solid;
	/**
	 * Only units with targetable set and health above 0 can be picked by findTargetTile.
	 */
	public final boolean targetable;
	/**
	 * savedFacing, savedKindBackup, pendingTimer and pendingCooldown are the snapshot written by
	 * runEvent event 6 and restored by tickState step 0.
	 */
	public boolean savedFacing;
	public byte savedKindBackup;
	public byte startState;
	public int startTimer;
	public byte minRange;
	public byte maxRange;
	/**
	 * isBlocked scans rows minRange to maxRange above the unit, up to rangeStep columns ahead; a
	 * rangeStep of -1 turns the scan off.
	 */
	public byte rangeStep;
	/**
	 * -1 when no snapshot is stored; tickState step 0 restores only when it is above 0.
	 */
	public byte pendingState;
	public int pendingTimer;
	public int pendingCooldown;
	/**
	 * 0 when empty; setOrder writes only into an empty slot or clears it, and stepTimers turns the
	 * order into the next rule match value.
	 */
	public byte pendingOrder;
	public byte imageOverride = -1;

	/**
	 * Resets the per-round flags; it does not touch lives, levels or units.
	 */
	public static void reset()
	{
		message = null;
		messageTimer = 40;
		pendingAction = 40;
		moveCounter = 0;
		showMessage = false;
		playerDead = false;
		actionCooldown = 0;
		pendingHits = 0;
		// clearTurn drops any half-finished turn, so a new round starts with turnTarget -1.
		clearTurn();
		targetMode = false;
		targetIndex = -1;
		targetFlag = 0;
	}

	public static void pressKey(int key) {
        if (Unit.player == null) {
            return;
        }
        // Key repeat filter: while keyHeld, the same key reads as 0 until another key arrives,
        // which ends the hold and becomes lastKey.
        if (Unit.keyHeld) {
            if (key == Unit.lastKey) {
                key = 0;
            } else {
                Unit.keyHeld = false;
                Unit.lastKey = key;
            }
        } else {
            Unit.lastKey = key;
        }
        // A nextAction stored by the previous applyAction, such as 55 for no floor, replaces the
        // key, so pickPlayerState sees it as the action on this tick.
        if (Unit.pendingAction != 40) {
            key = Unit.pendingAction;
        }
        // Hits are subtracted together: three pending hits on health 5 leave 2 and play sound 1,
        // while health 2 drops to -1 and calls loseLife.
        if (Unit.pendingHits > 0) {
            if (!Unit.playerDead) {
                Unit.player.health -= (byte)Unit.pendingHits;
                // Getting hit starts a cooldown of 17. While it is non-zero, chooseAction reports
                // it as moveStatus and pressKey forces a step. Event 6 clears it.
                Unit.actionCooldown = 17;
                if (Unit.player.health <= 0) {
                    loseLife();
                } else {
                    GameScreen.playSound(1);
                }
            }
            Unit.pendingHits = 0;
        }
        // The event tile checked is the one below the player's position tile, that is one row
        // down.
        final int eventIndex = findEvent(toTile(Unit.player.posX), (byte)(toTile(Unit.player.posY) + 1));
        // The key is passed as the command source, so commands 4 and 5 only fire for key 1; a
        // consumed non-zero key is held and then treated as 0.
        if (eventIndex > -1 && handleCommand(key, eventIndex) && key != 0) {
            Unit.keyHeld = true;
            key = 0;
        }
        // The step is forced while actionCooldown is non-zero or for key 59, which lets stepUnit
        // resolve before the kind's tick limit.
        applyAction(Unit.player, key, Unit.actionCooldown != 0 || key == 59);
    }
	
	/**
	 * Each tick every unit of the current level, up to the first null slot, gets an action code
	 * and goes through applyAction; a unit that is not the turn target only reacts to the player
	 * ahead (100) or behind (105).
	 */
	public static void updateUnits() {
        final Unit[] units = Unit.levelUnits[Unit.currentLevel];
        for (byte slot = 0; slot < units.length; ++slot) {
            final Unit unit = units[slot];
            if (unit == null) {
                break;
            }
            final byte id = unit.unitId;
            boolean acted = false;
            int action = 0;
            if (Unit.turnTarget == id) {
                // On the first tick of a turn, actions 10 to 12 are replaced by the blocking test
                // and any other action is applied as it is; acted forces stepUnit to resolve.
                if (Unit.turnStarted) {
                    acted = true;
                    Unit.turnStarted = false;
                    switch (Unit.turnAction) {
                        case 10:
                        case 11:
                        case 12:
                            if (isBlocked(unit, unit.facingLeft)) {
                                action = 100;
                                break;
                            }
                            if (isBlocked(unit, !unit.facingLeft)) {
                                action = 105;
                                break;
                            }
                            break;
                        default:
                            action = Unit.turnAction;
                            break;
                    }
                }
                else if (!Unit.turnEnded) {
                    if (isBlocked(unit, unit.facingLeft)) {
                        action = 100;
                    }
                    else if (isBlocked(unit, !unit.facingLeft)) {
                        action = 105;
                    }
                }
                // Ending a turn costs 1 health, and action 103 (from a begun action 13) sets it to
                // 0. With health 2 and action 104, health becomes 1 and sound 3 plays; with health
                // 1 the action becomes 101 and sound 0 plays.
                if (Unit.turnEnded) {
                    acted = true;
                    --unit.health;
                    action = Unit.turnAction;
                    if (action == 103) {
                        unit.health = 0;
                    }
                    if (unit.health <= 0) {
                        action = 101;
                        GameScreen.playSound(0);
                    }
                    else {
                        GameScreen.playSound(3);
                    }
                    clearTurn();
                }
            }
            else if (isBlocked(unit, unit.facingLeft)) {
                action = 100;
            }
            else if (isBlocked(unit, !unit.facingLeft)) {
                action = 105;
            }
            applyAction(unit, action, acted);
        }
    }

    /**
     * Returns true when the player's hit box overlaps a strip of free tiles in front of the unit
     * on any row from minRange to maxRange rows above it.
     */
    private static boolean isBlocked(final Unit unit, final boolean facing) {
        if (Unit.player == null) {
            return false;
        }
        if (unit.rangeStep == -1) {
            return false;
        }
        // reportUnit hands the player's sprite data to GameScreen, and the hit rectangle fields
        // are read from GameScreen right after it.
        reportUnit(Unit.player);
        if (GameScreen.hitWidth <= 0 || GameScreen.hitHeight <= 0) {
            return false;
        }
        // For each row, findClearTile gives the number of free columns (at most rangeStep) before
        // a solid or marked one. Example: unit in column 10 facing right with rangeStep 4 and no
        // obstacle gives columns 11 to 14, and a player box over columns 13 to 15 in that row is a
        // hit.
        for (byte range = unit.minRange; range <= unit.maxRange; ++range) {
            final byte dy = (byte)(-range);
            final byte step = unit.rangeStep;
            boolean hit = false;
            final byte fromX = toTile(unit.posX);
            final byte toY = (byte)(toTile(unit.posY) + dy);
            final byte reach = findClearTile(fromX, toY, (byte)0, step, facing);
            byte minX;
            byte maxX;
            if (facing) {
                minX = (byte)(fromX - reach);
                maxX = (byte)(fromX - 1);
            }
            else {
                minX = (byte)(fromX + 1);
                maxX = (byte)(fromX + reach);
            }
            final byte hitTop = toTile(GameScreen.hitY);
            final byte hitBottom = toTile((short)(GameScreen.hitY + GameScreen.hitHeight));
            if (hitTop <= toY && hitBottom >= toY) {
                final byte hitLeft = toTile(GameScreen.hitX);
                final byte hitRight = toTile((short)(GameScreen.hitX + GameScreen.hitWidth));
                if (hitLeft <= maxX && hitRight >= minX) {
                    hit = true;
                }
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    /**
     * stepUnit's result is passed as snapToTile's facingLeft argument, which there decides whether
     * the position is first aligned to the grid; chooseMove then fills nextX, nextY and
     * nextAction.
     */
    public static void applyAction(final Unit unit, final int action, final boolean forced) {
        snapToTile(unit, stepUnit(unit, action, forced));
        if (unit.isPlayer) {
            Unit.pendingAction = 40;
            // niveis vizinhos, 4 bits para cada saida
            final short links = Unit.levelExits[Unit.currentLevel];
            // levelExits packs one neighbour level per 4-bit nibble: bits 0-3 for action 51, 4-7
            // for 52, 8-11 for 53 and 12-15 for 54. With links 0x4321, action 51 goes to level 1
            // and action 54 to level 4.
            switch (Unit.nextAction) {
                case 40:
                    break;
                case 51:
                    // Action 51 means the player left past the left edge, so the player is placed
                    // at the right side of the new map; action 52 places it at the left side.
                    // Actions 53 and 54 keep nextY as already wrapped by chooseSlideMove.
                    Unit.nextX = (short)(GameScreen.mapPixelWidth - GameScreen.tileSize + GameScreen.halfTileSize);
                    setLevel((byte)(links >> 0 & 0xF));
                    break;
                case 52:
                    Unit.nextX = (short)GameScreen.tileMidOffset;
                    setLevel((byte)(links >> 4 & 0xF));
                    break;
                case 53:
                    setLevel((byte)(links >> 8 & 0xF));
                    break;
                case 54:
                    setLevel((byte)(links >> 12 & 0xF));
                    break;
                default:
                    // Any other non-idle action is stored in pendingAction for the next pressKey
                    // to use as the key.
                    Unit.pendingAction = Unit.nextAction;
                    break;
            }
        }
        else {
            // A non-player unit that reaches a map edge or a blocked jump gets order 2, which
            // stepTimers turns into its next match value.
            switch (Unit.nextAction) {
                case 51:
                case 52:
                case 53:
                case 54:
                case 59:
                    unit.setOrder((byte)2);
                    break;
                default:
                    break;
            }
        }
        // Every unit, player or not, takes nextX and nextY, including the wrapped coordinates
        // after a level change.
        unit.posX = Unit.nextX;
        unit.posY = Unit.nextY;
    }
	
	/**
	 * Advancing moveCounter makes every other unit's setStamp report due once; giving the player
	 * the same stamp keeps it from reacting to its own level change.
	 */
	private static void setLevel(final byte level) {
        Unit.currentLevel = level;
        Unit.player.lastMoveStamp = ++Unit.moveCounter;
    }

    /**
     * Returns true when the unit's kind changed on this tick. For the player, arriving at kind
     * -120 or 102 does not count.
     */
    public static boolean stepUnit(final Unit unit, final int action, final boolean forced) {
        boolean result = false;
        int moves = unit.moveCount;
        int steps = unit.stepCount;
        byte kind = unit.unitKind;
        final byte originalKind = unit.unitKind;
        // The non-short-circuit | makes setStamp run, and record the stamp and possibly queue an
        // order, even when forced is already true.
        final boolean due = forced | unit.setStamp(Unit.moveCounter);
        ++moves;
        ++steps;
        // Bits 16-23 of a kindInfo entry give the number of ticks a kind lasts before it
        // resolves on its own. An entry of 0x00050000 gives a limit of 5. A kind whose limit is 0
        // resolves on every tick.
        int limit = (Unit.kindInfo[kind & 0xFF] & 0xFF0000) >> 16;
        // Resolution runs once the tick limit is reached or when the step is due. Example: limit 5
        // and moveCount 4 become 5, so resolveState runs with atLimit true.
        if (moves >= limit || due) {
            boolean done = false;
            byte prevKind = originalKind;
            do {
                final boolean atLimit = moves >= limit;
                final byte next = resolveState(kind, prevKind, action, unit, atLimit);
                // The same kind back from resolveState ends the loop and restarts the tick count.
                if (next == kind) {
                    done = true;
                    moves = 0;
                }
                else {
                    prevKind = kind;
                    kind = next;
                    limit = (Unit.kindInfo[kind & 0xFF] & 0xFF0000) >> 16;
                    // A kind with limit 0 or less is passed through at once: the loop resolves
                    // again from it without storing it on the unit.
                    if (limit <= 0) {
                        continue;
                    }
                    // A new kind is stored and both counters restart, so the move tables begin at
                    // their first entry; coming back to the original kind only restarts moveCount
                    // when the limit was reached.
                    if (kind != originalKind) {
                        unit.unitKind = kind;
                        moves = (steps = 0);
                    }
                    else if (atLimit) {
                        moves = 0;
                    }
                    done = true;
                    // For the player, arriving at kind -120 or 102 does not count as a change.
                    // snapToTile then leaves the position as it is.
                    if (unit.isPlayer) {
                        switch (kind) {
                            case -120:
                            case 102:
                                continue;
                            default:
                                result = true;
                                continue;
                        }
                    }
                    else {
                        result = true;
                    }
                }
            } while (!done);
        }
        unit.moveCount = moves;
        unit.stepCount = steps;
        return result;
    }

    public static void chooseAction(final Unit unit, final int action) {
        Unit.targetUnitIndex = -1;
        Unit.targetDistance = 0;
        // moveStatus is chosen by priority: an active cooldown, then a dead player (15), then
        // computeReach's result, then a queued move (16), then target mode (19), and last planMove
        // for action 1.
        if (Unit.actionCooldown != 0) {
            Unit.moveStatus = Unit.actionCooldown;
            return;
        }
        if (Unit.playerDead) {
            Unit.moveStatus = 15;
            return;
        }
        // computeReach also sets stepRequest, ledgeHeight and the blocked flags, which later steps
        // read even when a later branch overrides moveStatus.
        computeReach(Unit.player.posX, Unit.player.posY, action, Unit.player.facingLeft);
        if (Unit.moveQueued) {
            Unit.moveStatus = 16;
            return;
        }
        if (Unit.targetMode) {
            Unit.moveStatus = 19;
            Unit.targetUnitIndex = Unit.targetIndex;
            // The distance is made non-negative: target column 12 and player column 9 give 3,
            // target column 5 gives -4 and then 4.
            Unit.targetDistance = toTile(findUnit(Unit.currentLevel, Unit.targetIndex).posX) - toTile(Unit.player.posX);
            if (Unit.targetDistance > 0) {
                boolean facing = Unit.player.facingLeft;
            }
            else {
                if (!Unit.player.facingLeft) {}
                Unit.targetDistance = -Unit.targetDistance;
            }
            return;
        }
        if (Unit.moveStatus == 0 && action == 1) {
            planMove();
        }
    }

    /**
     * Looks for a unit two rows above the player, within 6 columns with a weapon or 2 without, and
     * sets moveStatus 11 or 12 with the target's id and distance.
     */
    private static void planMove() {
        final byte fromTile = toTile(Unit.player.posX);
        // findTargetTile returns a unit id, which findUnit then resolves in the current level.
        final byte target = findTargetTile(fromTile, toTile(Unit.player.posY), (byte)(-2), (byte)(Unit.player.hasWeapon ? 6 : 2), Unit.player.facingLeft);
        if (target == -1) {
            Unit.moveStatus = (Unit.player.hasWeapon ? 12 : 11);
            return;
        }
        // dist is counted in the facing direction. Example: weapon, facing right, player column 5,
        // target column 9 gives 4, which is above 2 and within 6, so moveStatus 12 with that
        // target.
        byte dist = (byte)(toTile(findUnit(Unit.currentLevel, target).posX) - fromTile);
        if (Unit.player.facingLeft) {
            dist *= -1;
        }
        // A target behind the player or a blocked tile ahead leaves moveStatus at 0.
        if (dist < 0 || Unit.blockedAhead) {
            return;
        }
        if (dist > 2 && Unit.player.hasWeapon) {
            Unit.moveStatus = 12;
            if (dist <= 6) {
                Unit.targetUnitIndex = target;
                Unit.targetDistance = dist;
            }
        }
        else {
            Unit.moveStatus = 11;
            Unit.targetUnitIndex = target;
            Unit.targetDistance = dist;
        }
    }

    /**
     * Inicia o turno para uma unidade específica.
     *
     * @param target ID da unidade alvo
     * @param action Código da ação a ser executada
     */
    public static void beginTurn(final int target, final int action) {
        // Clearing first drops turnEnded and the previous target before the new turn starts.
        clearTurn();
        Unit.turnTarget = target;
        switch (action) {
            // Action 13 is stored as 102, which finishTurn turns into 103, the action that
            // updateUnits treats as lethal.
            case 13:
                Unit.turnAction = 102;
                break;
            default:
                Unit.turnAction = action;
                break;
        }
        Unit.turnStarted = true;
    }

    /**
     * Finaliza o turno, convertendo a ação atual na ação final.
     */
    public static void finishTurn() {
        // Actions 10 to 12 end as 104 and 102 ends as 103; any other action is kept.
        if (Unit.turnAction != 0) {
            switch (Unit.turnAction) {
                case 10:
                case 11:
                case 12:
                    Unit.turnAction = 104;
                    break;
                case 102:
                    Unit.turnAction = 103;
                    break;
            }
        }
        // With no target the turn is cleared before turnEnded is set, so no unit matches it in
        // updateUnits.
        if (Unit.turnTarget == -1) {
            clearTurn();
        }
        Unit.turnEnded = true;
    }

    /**
     * Limpa o turno atual.
     * Restaura os valores padrão.
     */
    public static void clearTurn() {
        Unit.turnTarget = -1;
        Unit.turnAction = 0;
        Unit.turnEnded = false;
        Unit.turnStarted = false;
    }

    /**
     * Agenda uma ordem para a unidade com o ID dado no nível atual.
     *
     * @param unit ID da unidade alvo
     * @param order Tipo de ordem
     */
    public static void addOrder(final int unit, final byte order) {
        // The id must exist in the current level, since the unit returned by findUnit is used
        // without a null check.
        findUnit(Unit.currentLevel, unit).setOrder(order);
    }

    /**
     * Gerencia a perda de vida do jogador, decrementando as vidas restantes
     * e marcando o jogador como morto.
     */
    public static void loseLife() {
        if (Unit.player == null) {
            return;
        }
        --Unit.lives;
        Unit.playerDead = true;
        // Holding the key keeps the press that led to the death from counting again on the next
        // tick.
        Unit.keyHeld = true;
        GameScreen.playSound(4);
    }

    /**
     * Enfileira um movimento do jogador.
     *
     * @param level Nível de destino
     * @param tileX Coluna de destino
     * @param tileY Linha de destino
     */
    public static void queueMove(final byte level, final byte tileX, final byte tileY) {
        // The level is stored in queuedX, the column in queuedY and the row in queuedDir.
        Unit.moveQueued = true;
        Unit.queuedX = level;
        Unit.queuedY = tileX;
        Unit.queuedDir = tileY;
    }

    /**
     * Realiza o movimento enfileirado, trocando de nível se necessário.
     */
    public static void applyQueuedMove() {
        Unit.moveQueued = false;
        // The level is switched only when it differs, so moveCounter, and with it every unit's due
        // step, advances only on a real change.
        if (Unit.currentLevel != Unit.queuedX) {
            setLevel(Unit.queuedX);
        }
        // The column is turned into pixels with the player's current facing, and the row into
        // pixels by toPosY.
        Unit.player.posX = toPosX(Unit.queuedY, Unit.player.facingLeft);
        Unit.player.posY = toPosY(Unit.queuedDir);
    }

    /**
     * Exibe o texto de índice 0 com o timer 204.
     */
    public static void showTitle() {
        Unit.message = textFor(0);
        Unit.messageTimer = 204;
        Unit.showMessage = true;
    }

    /**
     * Exibe a mensagem com o número de vidas restantes.
     * Utiliza String com StringBuffer para construir a string.
     */
    public static void showLivesLeft() {
        // Exactly one life takes the singular text; zero or more than one take the plural.
        if (Unit.lives == 1) {
            Unit.message = Unit.textBuffer.append("^~ ").append(Unit.lives).append(" life left ~").toString();
        }
        else {
            Unit.message = Unit.textBuffer.append("^~ ").append(Unit.lives).append(" lives left ~").toString();
        }
        // The shared buffer is emptied so the next message does not start with this one's text.
        Unit.textBuffer.setLength(0);
        Unit.showMessage = true;
    }

    /**
     * Exibe a mensagem de fim de vida.
     * O timer depende das vidas restantes; sem vidas, as vidas são redefinidas.
     */
    public static void showGameOver() {
        // showMessage is cleared first, so pickPlayerState step 0 calls this only once per death.
        Unit.showMessage = false;
        if (Unit.playerDead) {
            Unit.message = textFor(5);
        }
        else {
            Unit.message = textFor(1);
        }
        // The timer is chosen before lives are refilled, so running out gives 200 and lives are
        // then set back to startLives.
        if (Unit.lives <= 0) {
            Unit.messageTimer = 200;
        }
        else {
            Unit.messageTimer = 202;
        }
        Unit.keyHeld = true;
        if (Unit.lives <= 0) {
            Unit.lives = Unit.startLives;
        }
    }

    /**
     * Exibe a mensagem de vitória.
     * O timer é alterado de acordo com o progresso do jogador.
     */
    public static void showWin() {
        Unit.showMessage = false;
        if (Unit.progress == 4) {
            Unit.messageTimer = 207;
        }
        else {
            Unit.messageTimer = 201;
        }
        Unit.message = textFor(2);
        Unit.keyHeld = true;
    }

    /**
     * Preenche a malha binária de ocupação.
     */
    public static void markOccupied() {
        // All 484 cells are cleared before solid units mark theirs, so units that moved or stopped
        // being solid leave no marks.
        for (int col = 0; col < 22; ++col) {
            for (int row = 0; row < 22; ++row) {
                Unit.occupied[col * 22 + row] = false;
            }
        }
        // Units are read up to the first null slot of the current level.
        final Unit[] units = Unit.levelUnits[Unit.currentLevel];
        for (byte slot = 0; slot < units.length; ++slot) {
            final Unit unit = units[slot];
            if (unit == null) {
                break;
            }
            final byte id = unit.unitId;
            if (unit.solid) {
                final int unitX = unit.posX / GameScreen.tileSize;
                final int unitY = unit.posY / GameScreen.tileSize;
                // A solid unit fills its own tile row and the 3 rows above it, clipped at row 0.
                // A unit at tile (5, 2) marks indexes 110 to 112.
                int top = unitY - 4 + 1;
                if (top < 0) {
                    top = 0;
                }
                for (int row = top; row <= unitY; ++row) {
                    Unit.occupied[unitX * 22 + row] = true;
                }
            }
        }
    }

    /**
     * Retorna o valor em pixels da posição horizontal de acordo com
     * o tamanho da tile.
     *
     * @param tile Posição relativa em tiles
     * @param facingLeft Direção da unidade
     * @return short Posição em pixeis para o desenho
     */
    public static short toPosX(final int tile, final boolean facingLeft) {
        // The pixel offset within the tile depends on facing: halfTileSize when facing left,
        // tileMidOffset otherwise.
        if (facingLeft) {
            return (short)(tile * GameScreen.tileSize + GameScreen.halfTileSize);
        }
        return (short)(tile * GameScreen.tileSize + GameScreen.tileMidOffset);
    }

    /**
     * Retorna o valor em pixels da posição vertical de acordo com
     * o tamanho da tile.
     *
     * @param tile Posição relativa em tiles
     * @return short Posição em pixeis para o desenho
     */
    public static short toPosY(final int tile) {
        // toTile maps the result back to the same row, since the added offset stays inside the
        // tile, if tileSizeMinusOne is below tileSize.
        return (short)(tile * GameScreen.tileSize + GameScreen.tileSizeMinusOne);
    }

    /**
     * Retorna o valor de a posição em pixeis
     * de acordo com o tamanho da tile.
     *
     * @param pos Posição das coordenadas X/Y em pixeis
     * @return byte Posição em unidades de tile
     */
    public static byte toTile(final short pos) {
        // Java integer division truncates toward zero, so pixel values just below 0 (down to 1 -
        // tileSize) still give tile 0.
        return (byte)(pos / GameScreen.tileSize);
    }

    /**
     * Reads the tile below the feet (one row under the position tile). moveStatus 0 over a tile
     * with no floor bit becomes 9.
     */
    private static void computeReach(final short posX, final short posY, final int action, final boolean facingLeft) {
        // stepRequest starts at 0, so actions outside both switch groups below leave it at 0.
        Unit.stepRequest = 0;
        final byte tileX = toTile(posX);
        // The tile read is the one under the feet: the position row plus one.
        final byte tileY = (byte)(posY / GameScreen.tileSize + 1);
        final int mask = lookupMask(tileX, tileY, action, facingLeft);
        Unit.moveStatus = (mask & 0x7);
        if (Unit.moveStatus == 0 && (tileBits(tileX, tileY) & 0x4) == 0) {
            Unit.moveStatus = 9;
        }
        switch (action) {
            case 1:
            case 2:
            case 4:
                // With both mask bits set, bit 3 wins and stepRequest is 16.
                if ((mask & 0x8) != 0x0) {
                    Unit.stepRequest = 16;
                    break;
                }
                if ((mask & 0x10) != 0x0) {
                    Unit.stepRequest = 8;
                    break;
                }
                Unit.stepRequest = 0;
                break;
            case 8:
            case 16:
            case 108:
            case 116:
                Unit.stepRequest = 0;
                break;
        }
        // ledgeHeight is only updated when moveStatus is 2. Otherwise it keeps its previous value.
        if (Unit.moveStatus == 2) {
            final byte posTileY = toTile(posY);
            byte scanY = (byte)(posTileY - 2);
            byte span = 1;
            byte edgeX = 0;
            // A non-zero stepRequest moves the scanned column one further out, two columns from
            // the unit.
            if (Unit.stepRequest != 0) {
                ++span;
            }
            byte sideX;
            if (facingLeft) {
                sideX = (byte)(tileX - span);
            }
            else {
                sideX = (byte)(tileX + span);
            }
            // Climbs the neighbouring column (two columns away with stepRequest) from two rows
            // above the unit while the tiles are non-empty. Off-map counts as open, so the
            // scanY >= 0 test ends the scan. If the first row above the run has bit 0x2, the height
            // becomes ledgeHeight. Example: position row 10, stop row 7 gives 4.
            while (scanY >= 0 && isOpen(sideX, scanY)) {
                --scanY;
            }
            final byte stopY = (byte)(scanY + 1);
            if (stopY >= 0 && isEdge(sideX, stopY)) {
                edgeX = (byte)(posTileY - stopY + 1);
            }
            Unit.ledgeHeight = edgeX;
        }
        // Bit 0 of the under-foot flag bits sets blockedAhead and bit 1 sets blockedSide.
        final int flags = flagBits(tileX, tileY);
        Unit.blockedAhead = ((flags & 0x1) != 0x0);
        Unit.blockedSide = ((flags & 0x2) != 0x0);
    }

    private static void snapToTile(final Unit unit, final boolean facingLeft) {
        // Bits 24-30 of the kind's kindInfo entry select the move table. The top bit is masked
        // off, so the index is never negative.
        final int moveIndex = (Unit.kindInfo[unit.unitKind & 0xFF] & 0x7F000000) >> 24;
        final int steps = unit.stepCount;
        final boolean facing = unit.facingLeft;
        // When the flag is set the position is realigned: posX to its column with the facing
        // offset, posY with the same formula as toPosY.
        if (facingLeft) {
            unit.posX = (short)(unit.posX / GameScreen.tileSize * GameScreen.tileSize);
            if (facing) {
                unit.posX += GameScreen.halfTileSize;
            }
            else {
                unit.posX += GameScreen.tileMidOffset;
            }
            unit.posY = (short)(unit.posY / GameScreen.tileSize * GameScreen.tileSize + GameScreen.tileSizeMinusOne);
        }
        chooseMove(unit.posX, unit.posY, moveIndex, steps, facing);
        // An idle move that ends over a tile without floor bit 0x4 becomes action 55, which
        // pressKey passes back as the key on the next tick.
        if (Unit.nextAction == 40 && (tileBits(toTile(Unit.nextX), (byte)(Unit.nextY / GameScreen.tileSize + 1)) & 0x4) == 0x0) {
            Unit.nextAction = 55;
        }
    }

    private static void chooseMove(final short x, final short y, final int moveIndex, final int steps, final boolean facing) {
        // In moveFlags, bit 0 means no movement, bit 1 means vertical sliding, and anything else
        // moves through both tables. Bit 2 is used by sliding, and bit 3 clamps the tables at
        // their last entry.
        if ((Unit.moveFlags[moveIndex] & 0x1) > 0) {
            Unit.nextY = y;
            Unit.nextX = x;
            Unit.nextAction = 40;
        }
        else if ((Unit.moveFlags[moveIndex] & 0x2) > 0) {
            chooseSlideMove(x, y, moveIndex, steps, facing);
        }
        else {
            chooseJumpMove(x, y, moveIndex, steps, facing);
        }
    }

    /**
     * Moves only vertically: the y offset for this step comes from moveOffsetsY and x stays as it
     * is.
     */
    private static void chooseSlideMove(final short x, final short y, final int moveIndex, final int steps, final boolean facing) {
        int action = 40;
        final byte tileX = toTile(x);
        final byte tileY = toTile(y);
        short target = (short)(y + tableValue(moveIndex, steps));
        final byte targetTile = toTile(target);
        final boolean fixedStep = (Unit.moveFlags[moveIndex] & 0x4) > 0;
        // canLand writes diagonalFlag only in its non-fixed mode, so it is cleared first to avoid
        // a stale value from an earlier call.
        Unit.diagonalFlag = false;
        byte found;
        // Moving down without bit 0x4 searches for floor or diagonal tiles; moving up, staying in
        // place or a fixed step searches for tiles with bit 0x2.
        if (tileY < targetTile && !fixedStep) {
            found = findFreeTile(false, tileX, tileY, targetTile, facing);
        }
        else {
            found = findFreeTile(true, tileX, tileY, targetTile, facing);
        }
        if (found != -1) {
            // findFreeTile returns on the first landable row, so diagonalFlag still holds that
            // row's result.
            if (Unit.diagonalFlag) {
                action = 57;
            }
            else {
                action = 56;
            }
            target = toPosY(found);
        }
        else {
            // With no landing row, a target past the bottom gives 54 and y 0, and a target above 0
            // gives 53 and wraps down by the map height less one tile. Example: tileSize 8, map
            // height 176, target 170 is at least 168, so 54. Otherwise the fall continues with
            // action 40.
            final int edge = (target >= GameScreen.mapPixelHeight - GameScreen.tileSize) ? 21 : ((target < 0) ? 0 : -1);
            if (edge > 0) {
                action = 54;
                target = 0;
            }
            else if (edge == 0) {
                action = 53;
                target += (GameScreen.mapPixelHeight - GameScreen.tileSize);
            }
        }
        Unit.nextX = x;
        Unit.nextY = target;
        Unit.nextAction = action;
    }

    private static byte findFreeTile(final boolean fixed, final byte tileX, final byte fromY, final byte toY, final boolean facing) {
        // A destination row outside 0 to 21 finds nothing, and equal start and end rows search no
        // row.
        if (toY < 0 || toY >= 22) {
            return -1;
        }
        if (fromY < toY) {
            // Rows are tried from the start row toward the end row inclusive: from 5 to 8 checks
            // 5, 6, 7 and 8 and returns the first landable one.
            for (byte row = fromY; row <= toY; ++row) {
                if (canLand(fixed, tileX, row, facing)) {
                    return row;
                }
            }
        }
        else if (fromY > toY) {
            for (byte row = fromY; row >= toY; --row) {
                if (canLand(fixed, tileX, row, facing)) {
                    return row;
                }
            }
        }
        return -1;
    }

    private static void chooseJumpMove(final short x, final short y, final int moveIndex, final int steps, final boolean facing) {
        int action = 40;
        final byte tileY = toTile(y);
        final byte tileX = toTile(x);
        // x comes from the moveOffsetsX table (negated when facing left) and y from moveOffsetsY.
        // Both tables are indexed by stepCount.
        short dstX = offsetByTable(x, moveIndex, steps, facing);
        final short dstY = offsetByTiles(y, moveIndex, steps);
        final byte dstTileX = toTile(dstX);
        // Searches the destination row from the current column toward the destination column for
        // the last column before a solid or marked one.
        int nearest = findNearestFree(toTile(dstY), tileX, dstTileX);
        if (nearest > -1) {
            action = 59;
        }
        else {
            // With no obstacle, an x past the right edge gives 52 with column 21 and an x below 0
            // gives 51 with column 0; otherwise the move stays 40.
            nearest = ((dstX >= GameScreen.mapPixelWidth) ? 21 : ((dstX < 0) ? 0 : -1));
            if (nearest > 0) {
                action = 52;
            }
            else if (nearest == 0) {
                action = 51;
            }
        }
        // Any non-idle action snaps x to the found column with toPosX. Example: moving from column
        // 4 to 7 with column 6 solid returns 5, so action 59 at column 5.
        if (action != 40) {
            dstX = toPosX(nearest, facing);
        }
        Unit.nextX = dstX;
        Unit.nextY = dstY;
        Unit.nextAction = action;
    }

    private static int findNearestFree(final byte lane, byte from, byte to) {
        // The end column is clamped to 0 to 21, but each candidate's neighbour one step further is
        // still tested, and cells off the grid count as free.
        if (to < 0) {
            to = 0;
        }
        else if (to >= 22) {
            to = 21;
        }
        if (from < to) {
            int dir = 1;
            for (int cand = from; cand <= to; ++cand) {
                if (isSolid((byte)(cand + dir), lane)) {
                    return cand;
                }
                if (isMarked(cand + dir, lane)) {
                    return cand;
                }
            }
        }
        else if (from > to) {
            int dir = -1;
            for (int cand = from; cand >= to; --cand) {
                if (isSolid((byte)(cand + dir), lane)) {
                    return cand;
                }
                if (isMarked((byte)(cand + dir), lane)) {
                    return cand;
                }
            }
        }
        return -1;
    }

    /**
     * Verifica se a unidade pode mover para trás.
     * Verifica obstáculos na posição atual, considerando a direção da unidade.
     * @param unit Unidade a verificar
     * @return true se não houver obstáculo, false caso contrário
     */
    public static boolean canGoBack(final Unit unit) {
        // Checks the column to the left in the unit's own row; a column off the map counts as
        // free, so a unit in column 0 gets true.
        return !isWalkable(toTile(unit.posX), toTile(unit.posY), -1);
    }

    /**
     * Verifica se a unidade pode mover para frente.
     * Verifica obstáculos na posição atual, considerando a direção da unidade.
     * @param unit Unidade a verificar
     * @return true se não houver obstáculo, false caso contrário
     */
    public static boolean canGoForward(final Unit unit) {
        // Same test as canGoBack with the column to the right; a unit in column 21 gets true.
        return !isWalkable(toTile(unit.posX), toTile(unit.posY), 1);
    }

    /**
     * Verifica o tile vizinho na direção especificada.
     * @param x Posição X do tile atual
     * @param y Posição Y do tile atual
     * @param dir Direção do movimento (esquerda/direita)
     * @return true se o vizinho for sólido ou ocupado, false caso contrário ou fora do mapa
     */
    private static boolean isWalkable(final byte x, final byte y, final int dir) {
        byte nextCol;
        if (dir < 0) {
            nextCol = (byte)(x - 1);
        }
        else {
            nextCol = (byte)(x + 1);
        }
        // Off-map neighbours return false, which the callers read as free.
        if (nextCol < 0 || nextCol >= 22) {
            return false;
        }
        return isSolid(nextCol, y) || isMarked(nextCol, y);
    }

    private static byte findTargetTile(final byte tileX, final byte tileY, final byte dy, final byte range, final boolean facing) {
        // The strip lo to hi covers the free columns found by findClearTile in row tileY + dy,
        // starting next to the unit.
        final byte clear = findClearTile(tileX, tileY, dy, range, facing);
        final byte row = (byte)(tileY + dy);
        byte lo;
        byte hi;
        if (facing) {
            lo = (byte)(tileX - clear);
            hi = (byte)(tileX - 1);
        }
        else {
            lo = (byte)(tileX + 1);
            hi = (byte)(tileX + clear);
        }
        byte found = -1;
        // best starts past either end of the grid, so the first candidate always replaces it; ties
        // keep the earlier unit because the comparisons are strict.
        byte best = (byte)(facing ? -1 : 22);
        final Unit[] units = Unit.levelUnits[Unit.currentLevel];
        for (byte idx = 0; idx < units.length; ++idx) {
            final Unit other = units[idx];
            if (other == null) {
                break;
            }
            final byte id = other.unitId;
            // Units that are not targetable or have no health are skipped without touching
            // GameScreen.
            if (!other.targetable || other.health <= 0) {
                continue;
            }
            reportUnit(other);
            final byte hitTop = toTile(GameScreen.hitY);
            final byte hitBottom = toTile((short)(GameScreen.hitY + GameScreen.hitHeight));
            if (hitTop > row || hitBottom < row) {
                continue;
            }
            final byte hitLeft = toTile(GameScreen.hitX);
            final byte hitRight = toTile((short)(GameScreen.hitX + GameScreen.hitWidth));
            if (hitLeft > hi && !facing) {
                continue;
            }
            if (hitRight < lo && facing) {
                continue;
            }
            // Facing left keeps the unit whose right edge, clipped to hi, is largest; facing right
            // keeps the one whose left edge, clipped to lo, is smallest, that is the closest in
            // front.
            if (facing) {
                final byte edge = (byte)Math.min(hitRight, hi);
                if (edge <= best) {
                    continue;
                }
                best = edge;
                found = id;
            }
            else {
                final byte edge = (byte)Math.max(lo, hitLeft);
                if (edge >= best) {
                    continue;
                }
                best = edge;
                found = id;
            }
        }
        return found;
    }

    private static void reportUnit(final Unit unit) {
        // Bits 8 to 15 of the kind's kindInfo entry, the facing, stepCount and the pixel position
        // are handed to GameScreen.layoutSprite, after which callers read GameScreen's hit fields.
        GameScreen.layoutSprite((short)((Unit.kindInfo[unit.unitKind & 0xFF] & 0xFF00) >> 8), unit.facingLeft, unit.stepCount, unit.posX, unit.posY);
    }

    /**
     * Returns how many columns next to the unit in row tileY + dy are free before the first solid
     * or marked one, or range when none is found. Example: column 10 facing right with range 4
     * checks 11 to 14, and a solid 13 gives 2.
     */
    private static byte findClearTile(final byte tileX, final byte tileY, final byte dy, final byte range, final boolean facing) {
        final byte row = (byte)(tileY + dy);
        if (facing) {
            final byte start = (byte)(tileX - 1);
            final byte limit = (byte)(tileX - range);
            for (byte col = start; col >= limit; --col) {
                if (isSolid(col, row)) {
                    return (byte)(start - col);
                }
                if (isMarked(col, row)) {
                    return (byte)(start - col);
                }
            }
        }
        else {
            final byte start = (byte)(tileX + 1);
            final byte limit = (byte)(tileX + range);
            for (byte col = start; col <= limit; ++col) {
                if (isSolid(col, row)) {
                    return (byte)(col - start);
                }
                if (isMarked(col, row)) {
                    return (byte)(col - start);
                }
            }
        }
        return range;
    }

    /**
     * Verifica se o tile está ocupado por alguma unidade.
     * @param x Posição X
     * @param y Posição Y
     * @return true se a posição estiver ocupada, false caso contrário ou fora do mapa
     */
    private static boolean isMarked(final int x, final int y) {
        // Cells off the grid are never marked.
        if (x < 0 || x >= 22) {
            return false;
        }
        if (y < 0 || y >= 22) {
            return false;
        }
        return Unit.occupied[x * 22 + y];
    }

    /**
     * Verifica se o tile tem algum bit definido.
     * @param x Posição X
     * @param y Posição Y
     * @return true se a posição estiver fora do mapa ou o tile tiver bits, false caso contrário
     */
    private static boolean isOpen(final byte x, final byte y) {
        if (x < 0 || x >= 22 || y < 0 || y >= 22) {
            return true;
        }
        return tileBits(x, y) != 0;
    }

    /**
     * Verifica se o tile é sólido (bit 1).
     * @param x Posição X
     * @param y Posição Y
     * @return true se o tile for sólido, false caso contrário ou fora do mapa
     */
    public static boolean isSolid(final byte x, final byte y) {
        if (x < 0 || x >= 22 || y < 0 || y >= 22) {
            return false;
        }
        return (tileBits(x, y) & 0x1) == 0x1;
    }

    /**
     * Verifica se o tile pode ser utilizado para pousar.
     * @param fixed Testa apenas o bit 2 do tile
     * @param x Posição X
     * @param y Posição Y
     * @param facing Orientação da unidade
     * @return true se a posição for utilizável, false caso contrário
     */
    public static boolean canLand(final boolean fixed, final byte x, final byte y, final boolean facing) {
        // Off the grid nothing can be landed on, and diagonalFlag is left unchanged.
        if (x < 0 || x >= 22 || y < 0 || y >= 22) {
            return false;
        }
        final int bits = tileBits(x, y);
        final int flags = flagBits(x, y);
        if (fixed) {
            return (bits & 0x2) != 0x0;
        }
        // In the non-fixed mode, flag value 3 when facing left or 4 when facing right counts as a
        // diagonal landing even without floor bit 0x4.
        Unit.diagonalFlag = ((flags == 3 && facing) || (flags == 4 && !facing));
        return (bits & 0x4) != 0x0 || Unit.diagonalFlag;
    }

    /**
     * Verifica se o tile tem o bit 2 definido.
     * @param x Posição X
     * @param y Posição Y
     * @return true se o bit estiver definido, false caso contrário ou fora do mapa
     */
    public static boolean isEdge(final byte x, final byte y) {
        if (x < 0 || x >= 22 || y < 0 || y >= 22) {
            return false;
        }
        // Reads the same tile bit, 0x2, as canLand's fixed mode.
        return (tileBits(x, y) & 0x2) != 0x0;
    }

    /**
     * The table row for moveIndex must be non-empty, or the % throws ArithmeticException. Example:
     * length 4 and steps 6 give entry 2, or entry 3 when bit 0x8 clamps.
     */
    private static short offsetByTable(final short base, final int moveIndex, final int steps, final boolean facing) {
        final int len = Unit.moveOffsetsX[moveIndex].length;
        final int last = len - 1;
        int pos;
        if ((Unit.moveFlags[moveIndex] & 0x8) > 0 && steps > last) {
            pos = last;
        }
        else {
            pos = steps % len;
        }
        short delta = (short)Unit.moveOffsetsX[moveIndex][pos];
        // The table is written for facing right, and the offset is negated for facing left.
        if (facing) {
            delta = (short)(-delta);
        }
        return (short)(base + delta);
    }

    private static short offsetByTiles(final short base, final int moveIndex, final int steps) {
        return (short)(base + tableValue(moveIndex, steps));
    }

    /**
     * Same indexing as offsetByTable, on moveOffsetsY and with no facing, and the same non-empty
     * precondition.
     */
    public static short tableValue(final int moveIndex, final int steps) {
        final int len = Unit.moveOffsetsY[moveIndex].length;
        final int last = len - 1;
        int pos;
        if ((Unit.moveFlags[moveIndex] & 0x8) > 0 && steps > last) {
            pos = last;
        }
        else {
            pos = steps % len;
        }
        return (short)Unit.moveOffsetsY[moveIndex][pos];
    }

    /**
     * Faz o processamento de comandos.
     * @param source Fonte do comando
     * @param code Código do comando
     * @return true se o comando foi executado com sucesso, false caso contrário
     */
    public static boolean handleCommand(final int source, final int code) {
        // The low 4 bits select the command type and higher fields carry its arguments. Example:
        // 0x050A34 is type 4 with level 3 (bits 4 to 7), column 10 (bits 8 to 14) and row 5 (bits
        // 16 to 22). A code of -1 gives type 15 and returns false.
        switch (code & 0xF) {
            case 0: {
                final byte level = (byte)(code >> 16 & 0x7F);
                final int text = code >> 8 & 0x7F;
                // Fires once for each new level number. levelSeen is raised before the messages
                // check, so a skipped message is never shown later.
                if (Unit.levelSeen >= level) {
                    return false;
                }
                Unit.levelSeen = level;
                if (text > 0) {
                    if (!Unit.messagesOn) {
                        return false;
                    }
                    Unit.message = textFor(text);
                }
                return true;
            }
            case 2: {
                showWin();
                return true;
            }
            case 3: {
                Unit.message = textFor(code >> 8 & 0x7F);
                return true;
            }
            case 4: {
                // Only source 1 may queue moves or set targets; runEvent passes source 0, so units
                // cannot trigger types 4 and 5.
                if (source == 1) {
                    queueMove((byte)(code >> 4 & 0xF), (byte)(code >> 8 & 0x7F), (byte)(code >> 16 & 0x7F));
                    return true;
                }
                return false;
            }
            case 5: {
                if (source == 1) {
                    final int index = code >> 8 & 0x7F;
                    Unit.targetMode = true;
                    Unit.targetIndex = index;
                    Unit.targetFlag = 9;
                    return true;
                }
                return false;
            }
            case 6: {
                // The weapon is granted once; once hasWeapon is set, later type 6 commands return
                // false and are not consumed.
                if (!Unit.player.hasWeapon) {
                    GameScreen.playSound(5);
                    Unit.message = textFor(3);
                    Unit.player.hasWeapon = true;
                    return true;
                }
                return false;
            }
            // Type 1 only raises maxLevel and never lowers it; it returns false, so pressKey does
            // not consume the key.
            case 1: {
                final byte level = (byte)(code >> 16 & 0x7F);
                if (level > Unit.maxLevel) {
                    Unit.maxLevel = level;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Retorna os 6 bits altos da entrada da tabela de flags do tile.
     * @param x Posição X
     * @param y Posição Y
     * @return int Valor do flag do estado
     */
    public static int flagBits(final byte x, final byte y) {
        // The unsigned shift keeps the result in 0 to 63.
        return (int)(lookupFlags(x, y) >>> 58);
    }

    public static int tileBits(final byte x, final byte y) {
        return (int)(lookupFlags(x, y) & 0xFFL);
    }

    /**
     * Each action has its own bit field starting at shift. When not facing left, the field 5 bits
     * higher is used and the mask is narrowed. Bits 0-2 of the result become moveStatus, and bits 3
     * and 4 become stepRequest.
     */
    public static int lookupMask(final byte x, final byte y, final int action, final boolean facing) {
        int shift;
        switch (action) {
            case 0: {
                shift = 0;
                break;
            }
            case 1: {
                shift = 28;
                break;
            }
            case 2: {
                shift = 8;
                break;
            }
            case 4: {
                shift = 18;
                break;
            }
            case 8: {
                shift = 38;
                break;
            }
            case 16: {
                shift = 48;
                break;
            }
            case 108: {
                shift = 38;
                break;
            }
            case 116: {
                shift = 48;
                break;
            }
            default: {
                shift = 0;
                break;
            }
        }
        // Not facing left moves the field 5 bits higher, and the mask below is narrowed to match.
        if (!facing) {
            shift += 5;
        }
        long mask;
        switch (action) {
            case 0: {
                mask = 0L;
                break;
            }
            case 1: {
                mask = 274609471488L;
                break;
            }
            case 101: {
                mask = 274609471488L;
                break;
            }
            case 2: {
                mask = 261888L;
                break;
            }
            case 102: {
                mask = 261888L;
                break;
            }
            case 4: {
                mask = 268173312L;
                break;
            }
            case 104: {
                mask = 268173312L;
                break;
            }
            case 8: {
                mask = 281200098803712L;
                break;
            }
            case 108: {
                mask = 281200098803712L;
                break;
            }
            case 16: {
                mask = 287948901175001088L;
                break;
            }
            case 116: {
                mask = 287948901175001088L;
                break;
            }
            default: {
                mask = 0L;
                break;
            }
        }
        if (!facing) {
            mask = (mask & 0x3E0F83E0F83E000L);
        }
        // The masked bits are shifted down so the action's field starts at bit 0; computeReach
        // then reads moveStatus from bits 0 to 2.
        return (int)((lookupFlags(x, y) & mask) >>> shift);
    }

    private static long lookupFlags(final byte x, final byte y) {
        // x and y must lie in 0 to 21, since the index y * 22 + x is used without a check; the
        // byte read as 0 to 255 selects the flagTable entry.
        final byte index = Unit.levelFlagIndex[Unit.currentLevel][y * 22 + x];
        return Unit.flagTable[index & 0xFF];
    }

    /**
     * Busca a regra de transição para um valor.
     * Formato da saída: bits 16+ = próximo estado + 1, bits 8-15 = passo + 2, bits 0-7 = evento + 3.
     * @param unit Unidade de referência
     * @param kind Tabela de regras
     * @param state Estado de origem
     * @param value Valor
     * @return int Valor da regra encontrada, {@code -2} caso não exista
     */
    private static int findRuleIndex(final Unit unit, final byte kind, final byte state, final byte value) {
        final int kindIndex = kind & 0xFF;
        final int stateIndex = state & 0xFF;
        // Each row must list values in ascending order: the scan stops at the first larger value.
        // Example: values {0, 4, 10} give position 1 for value 4, while 5 stops at 10 and returns
        // -2.
        final byte[] values = Unit.ruleTable[kindIndex][stateIndex];
        final int count = values.length;
        for (int pos = 0; pos < count; ++pos) {
            if (values[pos] > value) {
                break;
            }
            if (values[pos] == value) {
                return Unit.ruleValues[kindIndex][stateIndex][pos];
            }
        }
        return -2;
    }

    public static byte resolveState(byte kind, final byte prevKind, final int action, final Unit unit, final boolean atLimit) {
        // Each unit is resolved against its own ruleSet; the player by unitKind - 98 and
        // moveStatus position, any other unit by currentState and the value from stepTimers.
        int result = -2;
        int ruleIndex;
        if (unit.isPlayer) {
            chooseAction(unit, action);
            byte choice = 0;
            // The row of unitRules is unitKind - 98, so kind 98 reads row 0. The position at which
            // moveStatus appears in that row becomes the value looked up in the rule table. When
            // moveStatus is absent, the value is 0.
            final byte[] choices = Unit.unitRules[(unit.unitKind & 0xFF) - 98];
            for (int idx = 0; idx < choices.length; ++idx) {
                if (Unit.moveStatus == choices[idx]) {
                    choice = (byte)idx;
                    break;
                }
            }
            ruleIndex = findRuleIndex(unit, unit.ruleSet, (byte)((unit.unitKind & 0xFF) - 98), choice);
        }
        else {
            final byte choice = unit.currentState;
            final byte timerCode = stepTimers(unit, action);
            ruleIndex = findRuleIndex(unit, unit.ruleSet, choice, timerCode);
            // Units other than the player with no matching rule keep their kind untouched. No
            // timer, event or state change is applied.
            if (ruleIndex == -2) {
                return kind;
            }
        }
        // A packed rule is decoded as in findRuleIndex's format. Example: 0x00650C04 gives next
        // kind 100, step 10 and event 1; a field of 0 gives next -1, step -2 or event -3.
        byte nextKind = (byte)((ruleIndex >> 16 & 0xFFFF) - 1);
        final int stateStep = (ruleIndex >> 8 & 0xFF) - 2;
        final int applyCode = (ruleIndex & 0xFF) - 3;
        // Step -1 leaves the rule's next kind as it is; for other units step -2 keeps the current
        // state and any other step goes to tickState.
        if (stateStep != -1) {
            if (unit.isPlayer) {
                nextKind = pickPlayerState(unit, action, prevKind, kind, atLimit, nextKind, stateStep);
            }
            else if (stateStep == -2) {
                nextKind = unit.currentState;
            }
            else {
                nextKind = tickState(unit, nextKind, stateStep);
            }
        }
        // Movement flags from computeReach override the chosen kind. The real next kind is parked
        // in savedKind, and step 28 of pickPlayerState hands it back later.
        if (unit.isPlayer && nextKind != 99) {
            switch (Unit.stepRequest) {
                case 8: {
                    unit.savedKind = nextKind;
                    nextKind = (byte)(unit.facingLeft ? -117 : -116);
                    break;
                }
                case 16: {
                    unit.savedKind = nextKind;
                    nextKind = (byte)(unit.facingLeft ? -116 : -117);
                    break;
                }
            }
        }
        // Event -3 means the rule carries no event; the event runs after the next kind is chosen
        // but before it is stored.
        if (applyCode != -3) {
            if (unit.isPlayer) {
                applyPlayerEvent(unit, kind, applyCode);
            }
            else {
                runEvent(unit, applyCode);
            }
        }
        // -1 keeps the unit's current kind.
        if (nextKind == -1) {
            kind = unit.unitKind;
        }
        else if (unit.isPlayer) {
            kind = nextKind;
            unit.unitKind = nextKind;
        }
        else if (nextKind != unit.currentState) {
            final byte mapped = Unit.stateKinds[unit.ruleSet & 0xFF][nextKind & 0xFF];
            unit.stateTimer = Unit.stateTimers[unit.ruleSet & 0xFF][nextKind & 0xFF];
            unit.stateCooldown = unit.baseCooldown;
            unit.currentState = nextKind;
            kind = mapped;
        }
        return kind;
    }

    public static byte pickPlayerState(final Unit unit, final int action, final int prevKind, final int kind, final boolean atLimit, byte choice, final int stateStep) {
        // On level 7 at progress 3, action 2 in kind 99 with step 10 keeps kind 99 while the
        // player stands in one of two pixel ranges tied to its facing.
        if (stateStep == 10 && Unit.progress == 3 && Unit.currentLevel == 7 && (Unit.player != null && ((Unit.player.posX >= 87 && Unit.player.posX <= 92 && Unit.player.facingLeft) || (Unit.player.posX >= 97 && Unit.player.posX <= 102 && !Unit.player.facingLeft))) && (action == 2 && kind == 99)) {
            return 99;
        }
        // Step 8 returns 119 at once, before canMove is computed.
        if (stateStep == 8) {
            return 119;
        }
        // canMove is true when the neighbour column in the facing direction is neither solid nor
        // marked, or lies off the map.
        final boolean facing = unit.facingLeft;
        boolean canMove;
        if (facing) {
            canMove = canGoBack(unit);
        }
        else {
            canMove = canGoForward(unit);
        }
        switch (stateStep) {
            // Step 5 maps kinds 103 and 101 to 99 and 102 to 101, and leaves the rule's choice for
            // any other kind.
            case 5: {
                switch (kind) {
                    case 103:
                    case 101: {
                        choice = 99;
                        break;
                    }
                    case 102: {
                        choice = 101;
                        break;
                    }
                }
                break;
            }
            // Kind 103 gives 99; a free neighbour gives 102 for kind 102 or actions 108 and 116,
            // 110 when blocked ahead, and 101 otherwise; a blocked neighbour keeps the rule's
            // choice.
            case 3: {
                if (kind == 103) {
                    choice = 99;
                    break;
                }
                if (canMove) {
                    if (!Unit.blockedAhead || kind == 102) {
                        switch (kind) {
                            case 102: {
                                choice = 102;
                                break;
                            }
                            default: {
                                switch (action) {
                                    case 108:
                                    case 116: {
                                        choice = 102;
                                        break;
                                    }
                                    default: {
                                        choice = 101;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    choice = 110;
                    break;
                }
                else {
                    break;
                }
            }
            // A dead player gets kind -127, and the game over message starts once when showMessage
            // is set.
            case 0: {
                if (Unit.playerDead) {
                    choice = -127;
                }
                if (Unit.showMessage && Unit.playerDead) {
                    showGameOver();
                    break;
                }
                break;
            }
            case 6: {
                if (action == 0) {
                    choice = 100;
                    break;
                }
                break;
            }
            // Step 7 picks 117 for action 2 and 118 for action 4, and holds the key for every
            // action.
            case 7: {
                if (action == 2) {
                    choice = 117;
                }
                else if (action == 4) {
                    choice = 118;
                }
                Unit.keyHeld = true;
                break;
            }
            case 8: {
                choice = -121;
            }
            // Moves the player three rows down in the same column, but only right after a kind
            // change from kind 0 or when the tick limit was reached.
            case 9: {
                if (prevKind == 0 || atLimit) {
                    queueMove(Unit.currentLevel, toTile(unit.posX), (byte)(unit.posY / GameScreen.tileSize + 3));
                    applyQueuedMove();
                }
                break;
            }
            // In kind 103, standing inside a solid tile shifts the player one column against its
            // facing; blocked ahead then gives 108.
            case 2: {
                switch (kind) {
                    case 103: {
                        if (isSolid(toTile(unit.posX), toTile(unit.posY))) {
                            queueMove(Unit.currentLevel, (byte)(toTile(unit.posX) + (facing ? 1 : -1)), toTile(unit.posY));
                            applyQueuedMove();
                            break;
                        }
                        break;
                    }
                }
                if (Unit.blockedAhead) {
                    choice = 108;
                    break;
                }
                break;
            }
            case 18: {
                if (action == 2) {
                    choice = 103;
                    break;
                }
                if (action == 4) {
                    choice = 109;
                    break;
                }
                break;
            }
            // Blocked ahead gives 110 for any action; otherwise actions 8 and 16 give 124, action
            // 2 gives 103 with the key held unless blockedSide, action 4 gives 110, and action 0
            // after kind 102 settles the choice.
            case 13: {
                if (Unit.blockedAhead) {
                    choice = 110;
                    break;
                }
                switch (action) {
                    case 8:
                    case 16: {
                        choice = 124;
                        break;
                    }
                    case 2: {
                        if (!Unit.blockedSide) {
                            choice = 103;
                            Unit.keyHeld = true;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        choice = 110;
                        break;
                    }
                    case 0: {
                        switch (prevKind) {
                            case 102: {
                                choice = (byte)(Unit.blockedAhead ? 109 : 99);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Action 2 gives -119 from kind 99, 111 with the key held from kind 108 and 115
            // otherwise; action 4 gives 110 with the key held from kind 99 and 116 otherwise.
            case 10: {
                if (action == 2) {
                    if (kind == 99) {
                        choice = -119;
                    }
                    else if (kind == 108) {
                        choice = 111;
                        Unit.keyHeld = true;
                    }
                    else {
                        choice = 115;
                    }
                    break;
                }
                if (action == 4) {
                    if (kind == 99) {
                        choice = 110;
                        Unit.keyHeld = true;
                    }
                    else {
                        choice = 116;
                    }
                    break;
                }
                break;
            }
            case 11: {
                // landable tests bit 0x2 of the tile under the feet. The actions 55 to 59 compared
                // below reach this step as keys through pendingAction.
                final boolean landable = canLand(true, toTile(unit.posX), (byte)(unit.posY / GameScreen.tileSize + 1), unit.facingLeft);
                switch (action) {
                    case 55: {
                        choice = 105;
                        break;
                    }
                    case 56: {
                        GameScreen.playSound(2);
                        choice = 99;
                        break;
                    }
                    case 57: {
                        choice = -123;
                        break;
                    }
                    // A blocked jump lands with 99 when the tile below is landable, and otherwise
                    // stays at -122 if coming from -122 or takes 105.
                    case 59: {
                        choice = (byte)((prevKind == -122) ? -122 : 105);
                        if (landable) {
                            choice = 99;
                            break;
                        }
                        break;
                    }
                    default: {
                        switch (prevKind) {
                            case -122: {
                                if (landable) {
                                    choice = 127;
                                    break;
                                }
                                choice = -122;
                                break;
                            }
                            case 103: {
                                choice = 99;
                                break;
                            }
                            default: {
                                if (landable) {
                                    choice = 99;
                                    break;
                                }
                                choice = 105;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Landing actions 55, 57 and 59 give -122, a slide landing 56 gives 127 with sound 2,
            // and other actions land with 127 only on a landable tile.
            case 12: {
                switch (action) {
                    case 55:
                    case 57:
                    case 59: {
                        choice = -122;
                        break;
                    }
                    case 56: {
                        GameScreen.playSound(2);
                        choice = 127;
                        break;
                    }
                    default: {
                        if (canLand(true, toTile(unit.posX), (byte)(unit.posY / GameScreen.tileSize + 1), unit.facingLeft)) {
                            choice = 127;
                            break;
                        }
                        choice = -122;
                        break;
                    }
                }
                break;
            }
            // The ledge height from computeReach picks the kind for action 2: 3 gives 113, 4 gives
            // -126 and 5 gives -125, while any other height keeps the rule's choice.
            case 26: {
                switch (action) {
                    case 2: {
                        switch (Unit.ledgeHeight) {
                            case 3: {
                                choice = 113;
                                break;
                            }
                            case 5: {
                                choice = -125;
                                break;
                            }
                            case 4: {
                                choice = -126;
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        choice = 110;
                        break;
                    }
                }
                Unit.keyHeld = true;
                break;
            }
            // Default 106; action 4 moves the player one column against its facing and four rows
            // down before choosing 105, and action 2 gives 107.
            case 27: {
                choice = 106;
                switch (action) {
                    case 4: {
                        if (unit.facingLeft) {
                            queueMove(Unit.currentLevel, (byte)(toTile(unit.posX) + 1), (byte)(toTile(unit.posY) + 4));
                        }
                        else {
                            queueMove(Unit.currentLevel, (byte)(toTile(unit.posX) - 1), (byte)(toTile(unit.posY) + 4));
                        }
                        applyQueuedMove();
                        choice = 105;
                        break;
                    }
                    case 2: {
                        choice = 107;
                        break;
                    }
                }
                Unit.keyHeld = true;
                break;
            }
            case 28: {
                // A savedKind of -1 comes back as -1, which resolveState reads as keeping the kind
                // unless a new stepRequest override replaces it.
                choice = unit.savedKind;
                unit.savedKind = -1;
                break;
            }
            case 19: {
                switch (prevKind) {
                    case 103:
                    case 114: {
                        choice = -121;
                        break;
                    }
                }
                break;
            }
            case 21: {
                switch (action) {
                    case 55:
                    case 57:
                    case 59: {
                        choice = -122;
                        break;
                    }
                }
                break;
            }
            // Blocked ahead gives 110, a free neighbour gives 101, and otherwise the rule's choice
            // stays.
            case 16: {
                if (Unit.blockedAhead) {
                    choice = 110;
                    break;
                }
                if (canMove) {
                    choice = 101;
                    break;
                }
                break;
            }
            // Default 125; the cases below compare the action with the facing, and action 1 with a
            // clear way ahead starts a turn on the current target with action 11.
            case 24: {
                choice = 125;
                switch (action) {
                    case 108: {
                        if (unit.facingLeft) {
                            choice = 102;
                            break;
                        }
                        break;
                    }
                    case 116: {
                        if (!unit.facingLeft) {
                            choice = 102;
                            break;
                        }
                        break;
                    }
                    case 16: {
                        if (!unit.facingLeft) {
                            choice = -120;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (unit.facingLeft) {
                            choice = -120;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (!Unit.blockedAhead) {
                            choice = 111;
                            Unit.keyHeld = true;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (!Unit.blockedAhead) {
                            choice = 122;
                            beginTurn(Unit.targetUnitIndex, 11);
                            Unit.keyHeld = true;
                            break;
                        }
                        break;
                    }
                    default: {
                        choice = 109;
                        break;
                    }
                }
                break;
            }
        }
        return choice;
    }

    /**
     * Runs the event field of the player's rule, after the next kind is chosen; the moves here go
     * through queueMove and applyQueuedMove, so they can change level like command 4.
     */
    public static void applyPlayerEvent(final Unit unit, final int kind, final int event) {
        switch (event) {
            // Moves one column ahead and four rows up; event 4 below does the same with six rows.
            case 3: {
                if (unit.facingLeft) {
                    queueMove(Unit.currentLevel, (byte)(toTile(unit.posX) - 1), (byte)(toTile(unit.posY) - 4));
                }
                else {
                    queueMove(Unit.currentLevel, (byte)(toTile(unit.posX) + 1), (byte)(toTile(unit.posY) - 4));
                }
                applyQueuedMove();
                Unit.keyHeld = true;
                break;
            }
            // Queues a move one row below the position and falls through into event 1, which
            // applies it.
            case 2: {
                queueMove(Unit.currentLevel, toTile(unit.posX), (byte)(unit.posY / GameScreen.tileSize + 1));
            }
            // Applies whatever move is queued, which may be one left by command type 4.
            case 1: {
                applyQueuedMove();
                break;
            }
            case 0: {
                unit.facingLeft = !unit.facingLeft;
                Unit.keyHeld = true;
                break;
            }
            case 4: {
                if (unit.facingLeft) {
                    queueMove(Unit.currentLevel, (byte)(toTile(unit.posX) - 1), (byte)(toTile(unit.posY) - 6));
                }
                else {
                    queueMove(Unit.currentLevel, (byte)(toTile(unit.posX) + 1), (byte)(toTile(unit.posY) - 6));
                }
                applyQueuedMove();
                Unit.keyHeld = true;
                break;
            }
            // The order sent is the targetFlag stored with target mode; setOrder ignores it if
            // that unit already has an order.
            case 5: {
                addOrder(Unit.targetIndex, Unit.targetFlag);
                Unit.targetMode = false;
                Unit.targetIndex = -1;
                Unit.targetFlag = 0;
                break;
            }
            case 6: {
                Unit.actionCooldown = 0;
                break;
            }
            case 7: {
                // Kind 123 starts the turn with action 12, any other kind with 11; finishTurn
                // later maps both to 104.
                if (kind == 123) {
                    beginTurn(Unit.targetUnitIndex, 12);
                }
                else {
                    beginTurn(Unit.targetUnitIndex, 11);
                }
                Unit.keyHeld = true;
                break;
            }
            case 8: {
                finishTurn();
                break;
            }
            case 9: {
                applyQueuedMove();
                break;
            }
            case 10: {
                clearTurn();
                break;
            }
        }
    }

    /**
     * Builds the match value for a unit's rule lookup; later checks override earlier ones, so a
     * pending order wins over everything.
     */
    public static byte stepTimers(final Unit unit, final int action) {
        byte result = 0;
        if (action == 100) {
            result = 5;
        }
        else if (action == 105) {
            result = 13;
        }
        // 10 marks the tick on which the cooldown reaches 0, not the ticks after it.
        if (unit.stateCooldown > 0) {
            --unit.stateCooldown;
            if (unit.stateCooldown == 0) {
                result = 10;
            }
        }
        if (unit.stateTimer > 0) {
            --unit.stateTimer;
        }
        // Once the timer is used up, 4 is returned on every tick until a state change or event 9
        // reloads it.
        if (unit.stateTimer <= 0) {
            result = 4;
        }
        switch (action) {
            case 101: {
                result = 6;
                break;
            }
            case 104: {
                result = 12;
                break;
            }
        }
        final byte order = unit.pendingOrder;
        if (order != 0) {
            result = order;
        }
        // A value that came from the order clears it, so each order is used once. Example: order
        // 18 gives 18 and empties the slot, while with no order the value 5 leaves the slot as it
        // is.
        if (result == order) {
            unit.setOrder((byte)0);
        }
        return result;
    }

    /**
     * Returns the next state for a unit's rule step, or -1 to keep the current kind; fallback is
     * the rule's own next state.
     */
    public static byte tickState(final Unit unit, final byte fallback, final int step) {
        final byte current = unit.currentState;
        byte next = -1;
        switch (step) {
            case 0: {
                // restaura o estado guardado pelo evento 6, se houver
                if (unit.pendingState > 0) {
                    unit.facingLeft = unit.savedFacing;
                    unit.unitKind = unit.savedKindBackup;
                    unit.currentState = unit.pendingState;
                    unit.stateTimer = unit.pendingTimer;
                    unit.stateCooldown = unit.pendingCooldown;
                    unit.pendingState = -1;
                    break;
                }
            }
            // Step 0 with no snapshot falls through here: the unit goes back to its start state
            // and start values.
            case 3: {
                next = unit.startState;
                unit.restoreState();
                break;
            }
            // Step 1 picks state 3 when the player has the weapon and 8 otherwise.
            case 1: {
                if (Unit.player.hasWeapon) {
                    next = 3;
                    break;
                }
                next = 8;
                break;
            }
            case 2: {
                // Turns the unit toward the player's column; a gap of 0 or 1 column gives state 5,
                // and a larger gap gives 4.
                final int dx = toTile(Unit.player.posX) - toTile(unit.posX);
                if (dx < 0 && !unit.facingLeft) {
                    unit.facingLeft = !unit.facingLeft;
                }
                else if (dx > 0 && unit.facingLeft) {
                    unit.facingLeft = !unit.facingLeft;
                }
                if (Math.abs(dx) < 2) {
                    next = 5;
                    break;
                }
                next = 4;
                break;
            }
            case 4: {
                // A living unit is reset to its start values, while one with no health keeps its
                // state.
                if (unit.health > 0) {
                    next = unit.startState;
                    unit.restoreState();
                    break;
                }
                next = unit.currentState;
                break;
            }
            case 5: {
                if (unit.stateTimer <= 0) {
                    next = fallback;
                    break;
                }
                next = current;
                break;
            }
            case 6: {
                boolean finished = false;
                boolean restart = false;
                // Level-specific moves: in state 3 the unit jumps to a fixed tile and goes on
                // (state 2 on levels 2 and 3, state 6 on level 4, stepping down rows 20, 12, 4).
                // Otherwise reaching the upper row restarts it and reaching the lower row ends it;
                // levels 0 and 1 always end it.
                switch (Unit.currentLevel) {
                    case 0:
                    case 1: {
                        finished = true;
                        break;
                    }
                    case 2: {
                        final short upperY = toPosY(20);
                        final short lowerY = toPosY(5);
                        if (unit.currentState == 3) {
                            unit.posY = lowerY;
                            unit.posX = toPosX(16, true);
                            unit.facingLeft = true;
                            next = 2;
                            break;
                        }
                        if (unit.posY == upperY) {
                            restart = true;
                            break;
                        }
                        if (unit.posY == lowerY) {
                            finished = true;
                        }
                        break;
                    }
                    case 3: {
                        final short upperY = toPosY(4);
                        final short lowerY = toPosY(12);
                        if (unit.currentState == 3) {
                            unit.posY = lowerY;
                            unit.posX = toPosX(11, false);
                            unit.facingLeft = false;
                            next = 2;
                            break;
                        }
                        if (unit.posY == upperY) {
                            restart = true;
                            break;
                        }
                        if (unit.posY == lowerY) {
                            finished = true;
                        }
                        break;
                    }
                    case 4: {
                        final short firstY = toPosY(20);
                        final short secondY = toPosY(12);
                        final short lastY = toPosY(4);
                        if (unit.currentState == 3) {
                            if (unit.posY == firstY) {
                                unit.posY = secondY;
                                unit.posX = toPosX(16, true);
                                unit.facingLeft = true;
                            }
                            else if (unit.posY == secondY) {
                                unit.posY = lastY;
                                unit.posX = toPosX(9, false);
                                unit.facingLeft = false;
                            }
                            next = 6;
                            break;
                        }
                        if (unit.posY != firstY && unit.posY != secondY) {
                            if (unit.posY == lastY) {
                                showWin();
                                finished = true;
                            }
                            break;
                        }
                        restart = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Ending zeroes health and returns state 0; restarting refills health and returns
                // state 3.
                if (finished) {
                    unit.health = 0;
                    next = 0;
                    break;
                }
                if (restart) {
                    unit.health = unit.maxHealth;
                    next = 3;
                }
                break;
            }
            default: {
                break;
            }
        }
        return next;
    }

    public static void runEvent(final Unit unit, final int event) {
        final byte current = unit.currentState;
        // Events 19 and up run a command from the slot tables: event 21 looks up slot 2. A missing
        // slot passes -1, whose type 15 does nothing.
        if (event >= 19) {
            final int slot = event - 19;
            int idx = 0;
            int found = -1;
            while (idx < Unit.unitSlotIds.length) {
                if (Unit.unitSlotIds[idx] == slot) {
                    found = Unit.unitSlots[idx];
                    break;
                }
                ++idx;
            }
            handleCommand(0, found);
            return;
        }
        switch (event) {
            case 0: {
                unit.facingLeft = !unit.facingLeft;
                break;
            }
            // Event 18 only counts a hit when the unit is in the player's column, then falls
            // through into event 5.
            case 18: {
                if (toTile(Unit.player.posX) - toTile(unit.posX) != 0) {
                    break;
                }
            }
            case 5: {
                // No hits are counted against a dead player.
                if (!Unit.playerDead) {
                    ++Unit.pendingHits;
                    break;
                }
                break;
            }
            // Saves facing, kind, state, timer and cooldown, so a later tickState step 0 can bring
            // the unit back to this point.
            case 6: {
                unit.savedFacing = unit.facingLeft;
                unit.savedKindBackup = unit.unitKind;
                unit.pendingState = unit.currentState;
                unit.pendingTimer = unit.stateTimer;
                unit.pendingCooldown = unit.stateCooldown;
                break;
            }
            case 7: {
                unit.solid = false;
                break;
            }
            case 8: {
                unit.solid = true;
                break;
            }
            case 9: {
                // Reloads the timer of the unit's current state and the cooldown without changing
                // the state.
                unit.stateTimer = Unit.stateTimers[unit.ruleSet & 0xFF][current & 0xFF];
                unit.stateCooldown = unit.baseCooldown;
                break;
            }
            // Events 10, 11, 14 and 15 send orders 7, 8, 16 and 17 to the linked units, and the
            // first two also play a sound.
            case 10: {
                fireEvents(unit, (byte)7);
                GameScreen.playSound(6);
                break;
            }
            case 11: {
                fireEvents(unit, (byte)8);
                GameScreen.playSound(7);
                break;
            }
            case 14: {
                fireEvents(unit, (byte)16);
                break;
            }
            case 15: {
                fireEvents(unit, (byte)17);
                break;
            }
            case 16: {
                Unit.messageTimer = 206;
                break;
            }
            case 17: {
                unit.health = unit.maxHealth;
                break;
            }
        }
    }

    /**
     * Envia a ordem a todas as unidades ligadas à unidade.
     *
     * @param unit Unidade de origem
     * @param order Tipo de ordem
     */
    private static void fireEvents(final Unit unit, final byte order) {
        // Each linked id must exist in the current level; a unit that already holds an order keeps
        // it.
        final int[] linked = unit.linkedUnits;
        for (int idx = 0; idx < linked.length; ++idx) {
            addOrder(linked[idx], order);
        }
    }

    /**
     * Retorna o texto de acordo com a entrada.
     * Caso o texto não exista, retorna uma string padrão.
     * @param index Posição do índice
     * @return String Texto utilizado
     */
    public static String textFor(final int index) {
        String text = null;
        // Only the upper bound is checked, so the index must not be negative.
        if (index < Unit.texts.length) {
            text = Unit.texts[index];
        }
        return (text != null) ? text : Unit.defaultText;
    }

    /**
     * Busca o evento associado às coordenadas fornecidas.
     * @param tileX Posição X do tile
     * @param tileY Posição Y do tile
     * @return int Código do evento encontrado. Caso não exista, retorna -1.
     */
    public static int findEvent(final byte tileX, final byte tileY) {
        int found = 0;
        final int count = Unit.levelEventIds[Unit.currentLevel].length;
        // found holds the position plus one, so 0 means no match yet. Example: a match at position
        // 2 gives 3 and returns the code at position 2; only the first match counts.
        for (int j = 0; found == 0 && j < count; ++j) {
            if (Unit.levelEventX[Unit.currentLevel][j] == tileX && Unit.levelEventY[Unit.currentLevel][j] == tileY) {
                found = j + 1;
            }
        }
        if (found == 0) {
            return -1;
        }
        return Unit.levelEventIds[Unit.currentLevel][found - 1];
    }

    /**
     * Busca uma unidade pelo ID em um nível específico.
     * @param level Índex do nível a ser pesquisado
     * @param id Identificador da unidade a ser localizada
     * @return Unit A unidade encontrada, ou {@code null} se não existir
     */
    public static Unit findUnit(final int level, final int id) {
        final Unit[] units = Unit.levelUnits[level];
        // Scans every slot, including those after a null, and returns the first unit with the id.
        for (int count = Unit.levelUnits[level].length, k = 0; k < count; ++k) {
            if (units[k] != null && units[k].unitId == id) {
                return units[k];
            }
        }
        return null;
    }

    /**
     * Adiciona a unidade na primeira posição livre da lista.
     * @param unit Unidade a ser adicionada
     * @return int Índex da unidade, ou -1 se a lista estiver cheia
     */
    public static int addUnit(final Unit unit) {
        for (int i = 0; i < Unit.unitList.length; ++i) {
            if (Unit.unitList[i] == null) {
                Unit.unitList[i] = unit;
                return i;
            }
        }
        return -1;
    }

    /**
     * The slot index from addUnit is discarded, and a full list leaves the unit out.
     */
    public static void registerUnit(final Unit unit) {
        addUnit(unit);
    }

    /**
     * Fills the first free slot of the level; with no free slot the event is dropped.
     */
    public static void storeEvent(final byte level, final byte tileX, final byte tileY, final int eventId) {
        final int count = Unit.levelEventIds[level].length;
        for (int j = 0; j < count; ++j) {
            if (Unit.levelEventIds[level][j] == -1) {
                Unit.levelEventX[level][j] = tileX;
                Unit.levelEventY[level][j] = tileY;
                Unit.levelEventIds[level][j] = eventId;
                return;
            }
        }
    }

    public static void saveBest() {
        // The best is only raised, never lowered; flushBest is called either way and writes only
        // when something changed.
        if (Unit.progress > Unit.bestScores[0]) {
            Unit.bestScores[0] = Unit.progress;
            Unit.progressDirty = true;
        }
        flushBest();
    }

    public static void resetBest() {
        Unit.bestScores[0] = 0;
        Unit.progressDirty = true;
        flushBest();
    }

    public static void flushBest() {
        if (Unit.progressDirty) {
            try {
                // addRecord returns the new record's id; anything other than 1 means the store
                // already held records, so the store is deleted and written again, keeping the
                // single record at id 1 where loadGame reads it.
                if (writeBest() != 1) {
                    RecordStore.deleteRecordStore("LevelCompleted");
                    writeBest();
                }
                // Reached only after a write succeeds; on an exception the dirty flag stays set,
                // so the next call tries again.
                Unit.progressDirty = false;
            }
            catch (Exception ex) {}
        }
    }

    private static int writeBest() throws Exception {
        // The store is closed in the finally block whether or not addRecord throws.
        final RecordStore store = RecordStore.openRecordStore("LevelCompleted", true);
        try {
            return store.addRecord(Unit.bestScores, 0, 1);
        }
        finally {
            store.closeRecordStore();
        }
    }

    public static void saveSettings() {
        final byte[] settings = new byte[2];
        byte b;
        if (Unit.soundOn) {
            b = 1;
        }
        else {
            b = 0;
        }
        settings[0] = b;
        // Byte 0 is the sound flag and byte 1 the messages flag, the order loadGame reads them in.
        settings[1] = (Unit.messagesOn ? ((byte)1) : 0);
        try {
            // Same delete and rewrite as flushBest, keeping the settings as record 1.
            if (writeSettings(settings) != 1) {
                RecordStore.deleteRecordStore("Settings");
                writeSettings(settings);
            }
        }
        catch (Exception ex) {}
    }

    private static int writeSettings(final byte[] settings) throws Exception {
        final RecordStore store = RecordStore.openRecordStore("Settings", true);
        try {
            return store.addRecord(settings, 0, 2);
        }
        finally {
            store.closeRecordStore();
        }
    }

    /**
     * Reset the level data and units.
     * This method is responsible for clearing the level data and units.
     */
    public static void clearLevelData() {
        // clearUnits already resets the event slots; this method also zeroes exits, tile maps and
        // flag indexes for every level.
        clearUnits();
        for (int level = 0; level < Unit.levelExits.length; ++level) {
            Unit.levelExits[level] = 0;
            for (int count = Unit.levelMap[level].length, j = 0; j < count; ++j) {
                Unit.levelMap[level][j] = 0;
                Unit.levelFlagIndex[level][j] = 0;
            }
            for (int eventCount = Unit.levelEventIds[level].length, j = 0; j < eventCount; ++j) {
                Unit.levelEventIds[level][j] = -1;
                Unit.levelEventX[level][j] = -1;
                Unit.levelEventY[level][j] = -1;
            }
        }
    }

    public static void clearUnits() {
        for (int level = 0; level < Unit.levelUnits.length; ++level) {
            for (int count = Unit.levelUnits[level].length, j = 0; j < count; ++j) {
                if (Unit.levelUnits[level][j] != null) {
                    // linkedUnits is dropped before the unit reference, so a unit still held
                    // elsewhere no longer carries its id list.
                    Unit.levelUnits[level][j].linkedUnits = null;
                }
                Unit.levelUnits[level][j] = null;
            }
            for (int eventCount = Unit.levelEventIds[level].length, j = 0; j < eventCount; ++j) {
                Unit.levelEventIds[level][j] = -1;
                Unit.levelEventX[level][j] = -1;
                Unit.levelEventY[level][j] = -1;
            }
        }
        for (int i = 0; i < Unit.unitSlots.length; ++i) {
            Unit.unitSlots[i] = -1;
            Unit.unitSlotIds[i] = -1;
        }
        for (int i = 0; i < Unit.unitList.length; ++i) {
            Unit.unitList[i] = null;
        }
        Unit.player = null;
        Unit.lives = Unit.startLives;
        Unit.maxLevel = 0;
        // Level -2 leaves no level selected; code that indexes per-level arrays with currentLevel
        // needs a real level first.
        Unit.currentLevel = -2;
        Unit.levelSeen = 0;
    }

    public static void loadGame() {
        try {
            // Settings come from record 1; any failure, including a missing store, turns both
            // sound and messages on.
            RecordStore store = RecordStore.openRecordStore("Settings", false);
            final byte[] record = store.getRecord(1);
            store.closeRecordStore();
            final boolean b = record[0] != 0;
            Unit.soundOn = b;
            // Older one-byte records have no messages flag, which then defaults to on.
            if (record.length > 1) {
                Unit.messagesOn = (record[1] != 0);
            }
            else {
                Unit.messagesOn = true;
            }
        }
        catch (Exception ex) {
            Unit.messagesOn = (Unit.soundOn = true);
        }
        Unit.player = null;
        Unit.lives = Unit.startLives;
        Unit.maxLevel = 0;
        Unit.currentLevel = -2;
        // The move tables start empty; every row used must be filled before tableValue or
        // offsetByTable reads it.
        Unit.moveOffsetsX = new byte[52][0];
        Unit.moveOffsetsY = new byte[52][0];
        Unit.moveFlags = new byte[52];
        Unit.kindInfo = new int[149];
        Unit.levelUnits = new Unit[GameScreen.levelCount][GameScreen.unitsPerLevel];
        // 484 cells per level, one for each tile of the 22 by 22 grid.
        Unit.levelMap = new byte[GameScreen.levelCount][484];
        Unit.levelFlagIndex = new byte[GameScreen.levelCount][484];
        Unit.levelEventX = new byte[GameScreen.levelCount][GameScreen.eventsPerLevel];
        Unit.levelEventY = new byte[GameScreen.levelCount][GameScreen.eventsPerLevel];
        Unit.levelEventIds = new int[GameScreen.levelCount][GameScreen.eventsPerLevel];
        Unit.levelExits = new short[GameScreen.levelCount];
        // The two slot arrays have the same length and start filled with -1, the empty marker
        // runEvent and clearUnits use.
        Unit.unitSlotIds = new int[(Unit.unitSlots = new int[GameScreen.unitSlotCount]).length];
        for (int i = 0; i < Unit.unitSlots.length; ++i) {
            Unit.unitSlots[i] = -1;
            Unit.unitSlotIds[i] = -1;
        }
        Unit.unitList = new Unit[GameScreen.unitListSize];
        Unit.texts = new String[29];
        try {
            final RecordStore store = RecordStore.openRecordStore("LevelCompleted", false);
            // A missing store gives one zero byte, so saveBest raises it on the first progress
            // above 0.
            Unit.bestScores = store.getRecord(1);
            store.closeRecordStore();
        }
        catch (Exception ex2) {
            Unit.bestScores = new byte[1];
        }
    }

	/**
     * Construtor principal de uma unidade.
     * 
     * @param unitId Identificador da unidade
     * @param isPlayer Indica se a unidade é o jogador
     * @param solid Indica se a unidade ocupa as suas células
     * @param targetable Indica se a unidade pode ser alvo
     * @param unitKind Classe inicial da unidade
     * @param health Vida inicial
     * @param posX Posição horizontal em pixels
     * @param posY Posição vertical em pixels
     * @param facingLeft Direção inicial da unidade
     * @param initialState Estado inicial da unidade
     * @param timer Timer inicial do estado
     * @param cooldown Cooldown inicial dos estados
     * @param minMoveDistance Distância mínima de alcance
     * @param maxMoveDistance Distância máxima de alcance
     * @param moveStep Alcance em tiles
     * @param startLevel Nível inicial
     * @param startLevelSeen Último nível com mensagem já vista
     * @param ruleSet Tabela de regras da unidade
     */
	public Unit(final byte unitId, final boolean isPlayer, final boolean solid, final boolean targetable, final byte unitKind, final byte health, final short posX, final short posY,
            final boolean facingLeft, final byte initialState, final int timer, final int cooldown,
            final byte minMoveDistance, final byte maxMoveDistance, final byte moveStep, final byte startLevel,
            final byte startLevelSeen, final byte ruleSet) {
        // The start fields copy the initial values for restoreState, and baseCooldown is the value
        // later state changes reload.
        this.unitId = unitId;
        this.isPlayer = isPlayer;
        this.solid = solid;
        this.targetable = targetable;
        this.unitKind = unitKind;
        this.health = health;
        this.posX = posX;
        this.posY = posY;
        this.facingLeft = facingLeft;
        this.ruleSet = ruleSet;
        this.stateTimer = timer;
        this.stateCooldown = cooldown;
        this.baseCooldown = cooldown;
        this.startKind = unitKind;
        this.maxHealth = health;
        this.startX = posX;
        this.startY = posY;
        this.startFacingLeft = facingLeft;
        this.startLevel = startLevel;
        this.startLevelSeen = startLevelSeen;
        this.currentState = initialState;
        this.startState = initialState;
        this.startTimer = timer;
        this.minRange = minMoveDistance;
        this.maxRange = maxMoveDistance;
        this.rangeStep = moveStep;
        // With stamp -1, the first setStamp call reports a change: after reset moveCounter is 0,
        // so a unit other than the player is due on its first step and gets order 11.
        this.lastMoveStamp = -1;
        // Every unit begins with the shared empty array, so fireEvents sends nothing until an id
        // list is assigned.
        this.linkedUnits = Unit.EMPTY_INTS;
        this.pendingState = -1;
        this.pendingOrder = 0;
    }
	
	/**
     * Restaura classe, posição, vida, direção, estado e timers iniciais da unidade.
     */
    public final void restoreState() {
        // Solidity, pending order and the saved state slot are left as they are.
        unitKind = startKind;
        // Position, health and facing go back to the constructor values along with kind, timer,
        // state and cooldown.
        posX = startX;
        posY = startY;
        health = maxHealth;
        facingLeft = startFacingLeft;
        stateTimer = startTimer;
        currentState = startState;
        stateCooldown = baseCooldown;
    }

    /**
     * Define o stamp da unidade.
     * Para unidades que não são IA, um stamp novo agenda a ordem 18 (stamp -1) ou 11.
     * @param stamp Timestamp a ser atribuído
     * @return true se o stamp mudou, false caso contrário
     */
    public final boolean setStamp(final int stamp) {
        boolean changed = false;
        // garante que o stamp seja atualizado se for diferente do atual
        if (lastMoveStamp != stamp) {
            lastMoveStamp = stamp;
            changed = true;
        }
        // Units other than the player turn each stamp change into an order, which stepTimers reads
        // on the next resolution.
        if (!isPlayer) {
            // stamp -1 gera a ordem 18; os demais, a ordem 11
            final int first = (lastMoveStamp == -1) ? 1 : 0;
            if (changed) {
                if (first != 0) {
                    setOrder((byte)18);
                }
                else {
                    setOrder((byte)11);
                }
                return true;
            }
            return false;
        }
        return changed;
    }

    public final void setOrder(final byte order) {
        // The first order stays until cleared with 0. Example: with order 7 pending, setOrder(8)
        // is ignored; setOrder(0) clears it, after which setOrder(8) is stored.
        if (pendingOrder == 0 || order == 0) {
            pendingOrder = order;
        }
    }
}
