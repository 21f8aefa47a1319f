/*
 * Simulates a tile-based game world on a 22 by 22 grid per floor. Shared state lives in static
 * fields, and each Actor instance holds one creature's position, frame and health, plus start
 * values for resets. Each tick the player goes through applyInput and the actors on the current
 * floor go through updateActors. Both paths end in applyAction: it picks the next frame from
 * packed tables (resolveNextFrame, then resolveFrameCode or pickAction, then applyEffect or
 * runActorAction), moves the actor by per-anim offsets and collision scans, and acts on the
 * resulting actionCode. Queued hits, pending teleports, message and screenId carry state between
 * these calls and out to GameController. loadSettings allocates every table, so it must run before
 * anything else, and the record stores keep the settings and the best completed level.
 */
import javax.microedition.rms.RecordStore;

public class Actor {
   /**
    * The actor driven by applyInput. It is null between games (setGameOver, resetWorld,
    * loadSettings, or loadCurrentActor with a negative currentIndex), and then applyInput does
    * nothing.
    */
   public static Actor player;
   /**
    * Text waiting to be shown. While it is set and screenId is 40, getStatusCode reports 300, and
    * readMessage hands it out once and clears it.
    */
   private static String message;
   /**
    * 40 means normal play. getStatusCode returns any other value as it is, such as 200, 201, 202,
    * 204, 205, 206 or 207 set by the screen helpers below.
    */
   public static int screenId;
   /**
    * An actionCode carried into the next applyInput in place of the real input; 40 means none. For
    * the player, applyAction sets it back to 40 on every call before it decides.
    */
   private static int pendingAction;
   /**
    * Kind of the actor that receives the action queued by queueAction; -1 when nothing is queued.
    */
   private static int turnTarget;
   private static int actionType;
   /**
    * actionPending delivers actionType once as that actor's input. actionConfirmed, set by
    * confirmAction, turns the next visit into a hit that costs health.
    */
   private static boolean actionConfirmed;
   private static boolean actionPending;
   /**
    * Hits counted by runActorAction effects 5 and 18 during updateActors. applyInput turns them
    * into health loss on the player's next turn.
    */
   private static int pendingMoves;
   /**
    * lastInput and redrawNeeded work together to drop a held key: once redrawNeeded is raised, the
    * same input value reads as 0 until a different value arrives.
    */
   private static int lastInput;
   private static boolean redrawNeeded;
   /**
    * Set by setPending and cleared by applyPending. While it is set, prepareMove reports
    * moveStatus 16.
    */
   private static boolean locked;
   /**
    * Destination of the pending teleport: a floor index plus a tile column and row, which
    * applyPending converts to pixels.
    */
   private static byte savedLevel;
   private static byte savedX;
   private static byte savedY;
   /**
    * Set by floor event type 5. applyEffect 5 later sends targetExtra as a command to the actor
    * whose kind is targetIndex, then clears all three.
    */
   private static boolean hasPendingTarget;
   private static int targetIndex;
   private static byte targetExtra;
   /**
    * Raised by setTitleText and setLivesText, and cleared by setRetry and setLevelComplete.
    * resolveFrameCode control 0 calls setRetry only while both this and dead are set.
    */
   private static boolean textDirty;
   private static boolean dead;
   /**
    * Set to 17 after a hit. While it is nonzero, prepareMove reports it as moveStatus and
    * applyInput forces frame transitions; applyEffect 6 sets it back to 0.
    */
   private static int blockedTimer;
   /**
    * Bumped by each setFloor and copied to the player's lastStamp. The other actors compare it in
    * updateStamp to notice a floor change.
    */
   private static int turnCounter;
   /**
    * moveStatus through facingFlag are outputs of prepareMove and updateMoveState. They are read
    * while the player's next frame is chosen in the same call.
    */
   public static int moveStatus;
   public static int stepRequest;
   public static boolean blocked;
   public static boolean blockedSide;
   public static int ledgeHeight;
   public static int targetPos;
   public static int distance;
   public static boolean facingFlag;
   /**
    * Result of the latest move: written by setPosition and committed to the actor by applyAction.
    * actionCode 40 means the move met nothing.
    */
   private static short targetX;
   private static short targetY;
   private static int actionCode;
   /**
    * Shared builder for setLivesText, emptied after each use.
    */
   private static StringBuffer textBuffer;
   /**
    * Indexed [column][row]. An entry is true where a solid actor on the current floor stands;
    * clearOccupancy rebuilds it.
    */
   private static boolean[][] occupancy;
   /**
    * Side output of checkTile. It is true when the last tile checked in non-climbing mode matched
    * by level and facing rather than by its floor flag.
    */
   private static boolean jumpFlag;
   public static byte startLives;
   public static boolean sfxEnabled;
   public static boolean messagesEnabled;
   /**
    * setLevelComplete picks screen 207 when this is 4, and saveScore stores it when it beats the
    * saved value.
    */
   public static byte maxLevel;
   public static byte lives;
   /**
    * Index into actors of the actor loadCurrentActor makes the player; raisePriority only ever
    * raises it.
    */
   public static byte currentIndex;
   /**
    * Highest map index reached so far. Event type 0 acts only when its own map index is above
    * this.
    */
   public static byte mapIndex;
   /**
    * Packed per-frame data, indexed by the frame as an unsigned byte. Bits 16 to 23 are the frame
    * duration, bits 8 to 15 go to GameController.selectFrame, and bits 24 to 30 pick the movement
    * anim.
    */
   public static int[] typeInfo;
   public static String[] texts;
   /**
    * Per-anim step offsets in pixels, indexed by frameTimer; getOffsetX shows how the index wraps
    * or clamps.
    */
   public static byte[][] offsetsX;
   public static byte[][] offsetsY;
   public static byte[] moveFlags;
   private static boolean loaded;
   private static boolean scoreDirty;
   /**
    * A one-byte record whose byte 0 holds the best maxLevel saved.
    */
   private static byte[] scoreRecord;
   /**
    * lookupKeys and lookupValues are parallel arrays; a key of -1 marks a free slot for addLookup.
    */
   private static int[] lookupValues;
   private static int[] lookupKeys;
   /**
    * Registry filled by registerActor; currentIndex selects the player from it.
    */
   private static Actor[] actors;
   private static String defaultText;
   /**
    * tileIndexMap turns a tile id into the value returned by getTileValue. flagTable turns a mask
    * id into the 64-bit tile mask read by the flag, level and code getters.
    */
   public static short[] tileIndexMap;
   public static long[] flagTable;
   /**
    * Floor whose tiles and actors are in play. resetWorld and loadSettings set it to -2 until
    * loadCurrentActor sets the player's floor.
    */
   public static byte currentFloor;
   /**
    * On each floor, actors fill slots from the front. The loops in updateActors, clearOccupancy
    * and findLadderTarget stop at the first null, so an actor after a gap is skipped by them.
    */
   public static Actor[][] floorActors;
   /**
    * 484 = 22 * 22 bytes per floor in row-major order: the cell at column c and row r sits at
    * index r * 22 + c.
    */
   public static byte[][] tileIds;
   public static byte[][] tileMasks;
   /**
    * Parallel per-floor event tables holding tile column, tile row and packed event; an id of -1
    * marks a free slot.
    */
   public static byte[][] floorEventX;
   public static byte[][] floorEventY;
   public static int[][] floorEventIds;
   /**
    * One packed short per floor, decoded in applyAction.
    */
   public static short[] floorExits;
   /**
    * For each player frame from 98 up, the list of moveStatus values whose position becomes the
    * status index in resolveNextFrame.
    */
   public static byte[][] animFrames;
   /**
    * Indexed [animSet][action]. Each key row must be in ascending order, because findAnimIndex
    * stops at the first key above the one it seeks. actionValues holds the packed entry for each
    * key.
    */
   public static byte[][][] actionTable;
   public static int[][][] actionValues;
   /**
    * For each actor action, the first frame and the countdown that are set when an actor switches
    * to that action.
    */
   public static byte[][] nextFrames;
   public static byte[][] nextCounts;
   public byte animSet;
   public byte kind;
   /**
    * Ticks spent in the current frame, compared with the frame's duration in advanceFrame.
    */
   public int frameCounter;
   /**
    * Ticks since the frame was entered. It is the index into the offset tables and is also passed
    * to selectFrame.
    */
   public int frameTimer;
   /**
    * Last turnCounter seen; it is -1 after construction or clearStamps.
    */
   public int lastStamp;
   public static int lastScreenState = 0;
   public short posX;
   public short posY;
   /**
    * The start fields keep the constructor values so that restoreStart can put an actor back.
    */
   public final short startX;
   public final short startY;
   public byte frame;
   public final byte startFrame;
   public byte savedFrame;
   public byte health;
   public final byte startHealth;
   public boolean facingLeft;
   public final boolean startFacingLeft;
   public final boolean isPlayer;
   public final byte floor;
   public final byte startFloor;
   public boolean hasWeapon;
   public static final int[] emptyArray = new int[0];
   /**
    * Kinds of the actors that receive commands through applyToChildren. It shares emptyArray until
    * it is set.
    */
   public int[] childIds;
   /**
    * Current action index of a non-player actor, used as the row in actionTable.
    */
   public byte lastAction;
   /**
    * Ticks left in the current action. Once it reaches 0, computeStepFrame returns step 4.
    */
   public int countdown;
   /**
    * Reloaded from startTimer. When it counts down to 0, computeStepFrame returns step 10.
    */
   public int actionTimer;
   public final int startTimer;
   /**
    * Decides whether clearOccupancy marks this actor's column; runActorAction effects 7 and 8
    * switch it.
    */
   public boolean solid;
   /**
    * findLadderTarget finds an actor only when this is set and its health is above 0.
    */
   public final boolean targetable;
   public final boolean solidAtStart;
   public boolean savedFacing;
   public byte savedStateFrame;
   public byte startAction;
   public int startCountdown;
   /**
    * Sight rows, counted upward from the actor's own tile row, and how many tiles ahead
    * isPathClear looks. A rowSpan of -1 turns sight off.
    */
   public byte minRow;
   public byte maxRow;
   public byte rowSpan;
   /**
    * pendingCommand and the saved fields below form a snapshot. runActorAction effect 6 takes it
    * and pickAction control 0 restores it; a pendingCommand of 0 or below means there is no
    * snapshot.
    */
   public byte pendingCommand;
   public int savedCountdown;
   public int savedTimer;
   /**
    * Command step waiting for computeStepFrame; 0 means none. setCommand keeps the first command
    * until it is cleared.
    */
   public byte command;
   /**
    * Set when the actor's health runs out or a floor script in pickAction ends; some floor scripts
    * clear it again.
    */
   public boolean finished;
   public byte imageOverride = -1;

   /**
    * Resets the state of one life: the screen goes back to play, and there are no hits, no queued
    * action and no pending target.
    */
   public static void initActors() {
      message = null;
      screenId = 40;
      pendingAction = screenId;
      turnCounter = 0;
      textDirty = false;
      dead = false;
      blockedTimer = 0;
      pendingMoves = 0;
      clearAction();
      hasPendingTarget = false;
      targetIndex = -1;
      targetExtra = 0;
   }

   public static int getStatusCode() {
      // screenId is remembered in lastScreenState before the status is chosen.
      lastScreenState = screenId;
      if (screenId != 40) {
         return screenId;
      } else if (message != null) {
         return 300;
      } else {
         return 40;
      }
   }

   public static String readMessage() {
      String text = message;
      message = null;
      return text;
   }

   public static void applyInput(int input) {
      if (player != null) {
         // Example: with redrawNeeded set and key 2 held, each later input of 2 reads as 0.
         // Pressing 4 clears the flag and passes 4 through.
         if (redrawNeeded) {
            if (input == lastInput) {
               input = 0;
            } else {
               redrawNeeded = false;
               lastInput = input;
            }
         } else {
            lastInput = input;
         }
         // A move result left over from the last applyAction, such as 55 for a fall, replaces the
         // key so that the frame logic sees it.
         if (pendingAction != 40) {
            input = pendingAction;
         }

         // Hits counted by enemies are applied here, one health point each. blockedTimer 17 then
         // feeds moveStatus until effect 6 clears it. Once dead, further hits are discarded.
         if (pendingMoves > 0) {
            if (!dead) {
               for(int i = 0; i < pendingMoves; ++i) {
                  --player.health;
               }

               blockedTimer = 17;
               if (player.health <= 0) {
                  loseLife();
               } else {
                  GameController.playSound(1);
               }
            }

            pendingMoves = 0;
         }

         // Events are keyed by the player's tile column and the row below the row of posY. A
         // consumed event eats any nonzero input and raises redrawNeeded.
         int event = findFloorValue(pixelToTile(player.posX), (byte)(pixelToTile(player.posY) + 1));
         if (event > -1 && handleEvent(input, event) && input != 0) {
            redrawNeeded = true;
            input = 0;
         }

         // forced makes advanceFrame pick a new frame now, without waiting for the frame duration
         // to run out.
         applyAction(player, input, blockedTimer != 0 || input == 59);
      }
   }

   /**
    * A non-player actor gets input 100 when the player's hit box is in its sight ahead, 105 when
    * it is behind, and 0 otherwise. The actor whose kind matches turnTarget can get the queued
    * value instead.
    */
   public static void updateActors() {
      Actor[] floorList = floorActors[currentFloor];

      for(byte i = 0; i < floorList.length; ++i) {
         Actor actor = floorList[i];
         if (actor == null) {
            break;
         }

         byte actorKind = actor.kind;
         boolean forced = false;
         int input = 0;
         // Only the actor whose kind matches turnTarget receives a queued action, and only once,
         // because actionPending is cleared here.
         if (turnTarget == actorKind) {
            if (actionPending) {
               forced = true;
               actionPending = false;
               // Queued types 10 to 12 are not passed on directly; they make the target react as
               // if it had seen the player.
               switch (actionType) {
                  case 10:
                  case 11:
                  case 12:
                     if (isPathClear(actor, actor.facingLeft)) {
                        input = 100;
                     } else if (isPathClear(actor, !actor.facingLeft)) {
                        input = 105;
                     }
                     break;
                  default:
                     input = actionType;
               }
            } else if (!actionConfirmed) {
               if (isPathClear(actor, actor.facingLeft)) {
                  input = 100;
               } else if (isPathClear(actor, !actor.facingLeft)) {
                  input = 105;
               }
            }

            if (actionConfirmed) {
               forced = true;
               // Example: health 3 with actionType 104 leaves health 2 and plays sound 3.
               // actionType 103 sets health to 0, marks the actor finished and feeds input 101.
               --actor.health;
               input = actionType;
               if (input == 103) {
                  actor.health = 0;
               }

               if (actor.health <= 0) {
                  actor.finished = true;
                  input = 101;
                  GameController.playSound(0);
               } else {
                  GameController.playSound(3);
               }

               // Clearing here resets turnTarget, so no other actor of the same kind is hit in
               // this pass.
               clearAction();
            }
         } else if (isPathClear(actor, actor.facingLeft)) {
            input = 100;
         } else if (isPathClear(actor, !actor.facingLeft)) {
            input = 105;
         }

         applyAction(actor, input, forced);
      }

   }

   /**
    * True when the player's hit box, read from GameController.hit* after sendTileEvent, overlaps
    * the clear tiles in front of the actor on any row from minRow to maxRow. Example: an actor at
    * tile column 10 facing right with 3 clear tiles checks columns 11 to 13.
    */
   private static boolean isPathClear(Actor actor, boolean towardLeft) {
      if (player == null) {
         return false;
      } else if (actor.rowSpan == -1) {
         return false;
      } else {
         sendTileEvent(player);
         if (GameController.hitW <= 0 || GameController.hitH <= 0) {
            return false;
         } else {
            for(byte row = actor.minRow; row <= actor.maxRow; ++row) {
               boolean hit = false;
               byte tileX = pixelToTile(actor.posX);
               // row counts upward: row 0 is the actor's own tile row and row 2 is two tiles above
               // it.
               byte tileY = (byte)(pixelToTile(actor.posY) - row);
               byte clearance = measureClearance(tileX, tileY, (byte)0, actor.rowSpan, towardLeft);
               byte startX;
               byte endX;
               if (towardLeft) {
                  startX = (byte)(tileX - clearance);
                  endX = (byte)(tileX - 1);
               } else {
                  startX = (byte)(tileX + 1);
                  endX = (byte)(tileX + clearance);
               }

               byte hitTop = pixelToTile(GameController.hitY);
               byte hitBottom = pixelToTile((short)(GameController.hitY + GameController.hitH));
               if (hitTop <= tileY && hitBottom >= tileY) {
                  byte hitLeft = pixelToTile(GameController.hitX);
                  byte hitRight = pixelToTile((short)(GameController.hitX + GameController.hitW));
                  if (hitLeft <= endX && hitRight >= startX) {
                     hit = true;
                  }
               }

               if (hit) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * The order matters. The frame is chosen first, then placeActor moves the actor and stores
    * targetX, targetY and actionCode, and only after that is actionCode read.
    */
   public static void applyAction(Actor actor, int input, boolean forced) {
      boolean snap = advanceFrame(actor, input, forced);
      placeActor(actor, snap);
      if (actor.isPlayer) {
         pendingAction = 40;
         short exits = floorExits[currentFloor];
         // floorExits packs four exit floors as nibbles: bits 0-3 for code 51, 4-7 for 52, 8-11
         // for 53 and 12-15 for 54. For example 0x4321 sends 51 to floor 1, 52 to 2, 53 to 3 and
         // 54 to 4.
         switch (actionCode) {
            case 40:
               break;
            case 51:
               // Leaving past the left edge (51) places the player in the rightmost column, and
               // leaving past the right edge (52) places it at the left. Codes 53 and 54 keep the
               // wrapped targetY from moveSlide.
               targetX = (short)(GameController.mapPixelWidth - GameController.tileSize + GameController.tileHalf);
               setFloor((byte)(exits >> 0 & 15));
               break;
            case 52:
               targetX = (short)GameController.tileHalfMinus;
               setFloor((byte)(exits >> 4 & 15));
               break;
            case 53:
               setFloor((byte)(exits >> 8 & 15));
               break;
            case 54:
               setFloor((byte)(exits >> 12 & 15));
               break;
            default:
               // Any other code is fed back as the player's input on the next applyInput call.
               pendingAction = actionCode;
         }
      } else {
         // A non-player actor that reaches a map edge or a wall gets command 2 instead of changing
         // floor.
         switch (actionCode) {
            case 51:
            case 52:
            case 53:
            case 54:
            case 59:
               actor.setCommand((byte)2);
            default:
         }
      }

      // This runs for every actor, so the position always comes from the latest setPosition.
      actor.posX = targetX;
      actor.posY = targetY;
   }

   /**
    * Floor changes go through here so that turnCounter moves on. Actors on the new floor then see
    * a stamp that differs from theirs on their next advanceFrame.
    */
   private static void setFloor(byte floorIndex) {
      currentFloor = floorIndex;
      player.lastStamp = ++turnCounter;
   }

   /**
    * Returns whether placeActor should snap the actor to the tile grid. The loop follows
    * transitions through frames of duration 0 until it reaches a frame with a duration, or until
    * resolveNextFrame keeps the same frame. Example: duration 4 with counter 3 becomes 4, so the
    * frame has expired and resolveNextFrame runs. With counter 1 and no forcing, only the counters
    * change.
    */
   public static boolean advanceFrame(Actor actor, int input, boolean forced) {
      boolean changed = false;
      int counter = actor.frameCounter;
      int timer = actor.frameTimer;
      byte current = actor.frame;
      byte original = actor.frame;
      // A new turnCounter stamp, as after a floor change, also forces a transition.
      forced |= actor.updateStamp(turnCounter);
      ++counter;
      ++timer;
      int duration = (typeInfo[current & 255] & 16711680) >> 16;
      if (counter >= duration || forced) {
         boolean done = false;
         byte previous = original;

         do {
            boolean expired = counter >= duration;
            byte next = resolveNextFrame(current, previous, input, actor, expired);
            if (next == current) {
               done = true;
               counter = 0;
            } else {
               previous = current;
               current = next;
               duration = (typeInfo[next & 255] & 16711680) >> 16;
               if (duration > 0) {
                  // Coming back to the starting frame leaves actor.frame and the timer alone, and
                  // resets the counter only if the old frame had expired.
                  if (current != original) {
                     actor.frame = current;
                     timer = 0;
                     counter = 0;
                  } else if (expired) {
                     counter = 0;
                  }

                  done = true;
                  // A player landing on frame 102 or -120 is not snapped.
                  if (actor.isPlayer) {
                     switch (current) {
                        case -120:
                        case 102:
                           break;
                        default:
                           changed = true;
                     }
                  } else {
                     changed = true;
                  }
               }
            }
         } while(!done);
      }

      actor.frameCounter = counter;
      actor.frameTimer = timer;
      return changed;
   }

   /**
    * Sets moveStatus for the player's frame table in this order of priority: hit timer, death
    * (15), pending teleport (16), pending event target (19), then the tile code. Example for
    * status 19: a target at tile column 12 with the player at 9 gives distance 3 and facingFlag
    * equal to facingLeft. A target at 6 gives distance 3 with facingFlag inverted.
    */
   public static void prepareMove(Actor actor, int input) {
      targetPos = -1;
      distance = 0;
      facingFlag = false;
      if (blockedTimer != 0) {
         moveStatus = blockedTimer;
      } else if (dead) {
         moveStatus = 15;
      } else {
         // This call also refreshes stepRequest, ledgeHeight, blocked and blockedSide, which
         // resolveFrameCode reads.
         updateMoveState(player.posX, player.posY, input, player.facingLeft);
         if (locked) {
            moveStatus = 16;
         } else if (hasPendingTarget) {
            moveStatus = 19;
            targetPos = targetIndex;
            // The target kind must exist on the current floor, because findActor returns null
            // otherwise.
            distance = pixelToTile(findActor(currentFloor, targetIndex).posX) - pixelToTile(player.posX);
            if (distance > 0) {
               facingFlag = player.facingLeft;
            } else {
               facingFlag = !player.facingLeft;
               distance = -distance;
            }

         } else {
            // A target is looked for only with input 1 on a status-0 tile.
            if (moveStatus == 0 && input == 1) {
               evaluateMove();
            }

         }
      }
   }

   /**
    * Looks for the nearest target two rows above the player's tile row, up to reach tiles ahead.
    * Example with the weapon: a target 4 tiles ahead gives moveStatus 12, targetPos its kind and
    * distance 4. A target behind, or a blocked tile, leaves moveStatus at 0 with no target.
    */
   private static void evaluateMove() {
      byte tileX = pixelToTile(player.posX);
      byte tileY = pixelToTile(player.posY);
      // Reach is 6 tiles once hasWeapon is set and 2 otherwise.
      byte reach = player.hasWeapon ? (byte)6 : (byte)2;
      boolean towardLeft = player.facingLeft;
      byte rowOffset = -2;
      byte target = findLadderTarget(tileX, tileY, rowOffset, reach, towardLeft);
      if (target == -1) {
         moveStatus = player.hasWeapon ? 12 : 11;
      } else {
         // findLadderTarget returns a kind, so the actor is looked up again by kind to measure its
         // tile offset.
         byte offset = (byte)(pixelToTile(findActor(currentFloor, target).posX) - tileX);
         if (player.facingLeft) {
            offset = (byte)(offset * -1);
         }

         if (offset < 0 || blocked) {
            return;
         }

         if (offset > 2 && player.hasWeapon) {
            moveStatus = 12;
            if (offset <= 6) {
               targetPos = target;
               distance = offset;
            }
         } else {
            moveStatus = 11;
            targetPos = target;
            distance = offset;
         }

      }
   }

   /**
    * Replaces any queued action; type 13 falls through and is stored as 102.
    */
   public static void queueAction(int actorKind, int type) {
      clearAction();
      turnTarget = actorKind;
      switch (type) {
         case 13:
            type = 102;
         default:
            actionType = type;
            actionPending = true;
      }
   }

   /**
    * Turns a queued type into its hit form: 10 to 12 become 104, and 102 becomes 103, which
    * updateActors treats as a kill.
    */
   public static void confirmAction() {
      if (actionType != 0) {
         switch (actionType) {
            case 10:
            case 11:
            case 12:
               actionType = 104;
               break;
            case 102:
               actionType = 103;
               break;
            default:
         }
      }

      // With no target the type is cleared, but the flag below is still raised.
      if (turnTarget == -1) {
         clearAction();
      }

      actionConfirmed = true;
   }

   public static void clearAction() {
      turnTarget = -1;
      actionType = 0;
      actionConfirmed = false;
      actionPending = false;
   }

   /**
    * An actor of that kind must be on the current floor, because findActor returns null otherwise.
    */
   public static void sendCommand(int actorKind, byte value) {
      findActor(currentFloor, actorKind).setCommand(value);
   }

   /**
    * Returns whether currentIndex went up; equal or lower values are ignored.
    */
   public static boolean raisePriority(byte value) {
      if (value > currentIndex) {
         currentIndex = value;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Costs one life and marks death; setRetry later reads dead to pick its text.
    */
   public static void loseLife() {
      if (player != null) {
         --lives;
         dead = true;
         redrawNeeded = true;
         GameController.playSound(4);
      }
   }

   /**
    * First half of a teleport: nothing moves until applyPending runs.
    */
   public static void setPending(byte level, byte x, byte y) {
      locked = true;
      savedLevel = level;
      savedX = x;
      savedY = y;
   }

   /**
    * Changes floor only when needed, which also bumps turnCounter. Example: savedX 5 and savedY 3
    * give posX = 5 * tileSize + tileHalf when facing left, or + tileHalfMinus otherwise, and posY
    * = 3 * tileSize + tileLast.
    */
   public static void applyPending() {
      locked = false;
      if (currentFloor != savedLevel) {
         setFloor(savedLevel);
      }

      player.posX = tileToPixelX(savedX, player.facingLeft);
      player.posY = tileToPixelY(savedY);
   }

   public static void setTitleText() {
      message = getText(0);
      screenId = 204;
      textDirty = true;
   }

   /**
    * The buffer is emptied after the text is taken, so the next call starts from an empty buffer.
    */
   public static void setLivesText() {
      if (lives == 1) {
         message = textBuffer.append("^~ ").append(lives).append(" Leben übrig ~").toString();
      } else {
         message = textBuffer.append("^~ ").append(lives).append(" Leben übrig ~").toString();
      }

      textBuffer.setLength(0);
      textDirty = true;
   }

   public static void setGameOver() {
      player = null;
      screenId = 205;
   }

   /**
    * Uses text 5 after a death and text 1 otherwise. Screen 200 is chosen when no lives remain,
    * and 202 otherwise.
    */
   public static void setRetry() {
      textDirty = false;
      if (dead) {
         message = getText(5);
      } else {
         message = getText(1);
      }

      if (lives <= 0) {
         screenId = 200;
      } else {
         screenId = 202;
      }

      redrawNeeded = true;
      // The refill comes after both lives tests, so the screen is chosen on the empty count.
      if (lives <= 0) {
         lives = startLives;
      }

   }

   public static void setLevelComplete() {
      textDirty = false;
      if (maxLevel == 4) {
         screenId = 207;
      } else {
         screenId = 201;
      }

      message = getText(2);
      redrawNeeded = true;
   }

   /**
    * Example: a solid actor on tile row 10 marks rows 7 to 10 in its column, and one on row 2
    * marks rows 0 to 2.
    */
   public static void clearOccupancy() {
      for(int column = 0; column < 22; ++column) {
         for(int row = 0; row < 22; ++row) {
            occupancy[column][row] = false;
         }
      }

      Actor[] floorList = floorActors[currentFloor];

      for(byte i = 0; i < floorList.length; ++i) {
         Actor actor = floorList[i];
         if (actor == null) {
            break;
         }

         if (actor.solid) {
            int column = actor.posX / GameController.tileSize;
            int bottom = actor.posY / GameController.tileSize;
            // a solid actor occupies up to four rows ending at its own row
            int top = bottom - 4 + 1;
            if (top < 0) {
               top = 0;
            }

            for(int row = top; row <= bottom; ++row) {
               occupancy[column][row] = true;
            }
         }
      }

   }

   /**
    * Converts a tile column to the pixel anchor used for actors: tileHalf into the tile when
    * facing left, tileHalfMinus when facing right. placeActor's snap uses the same anchors.
    */
   public static short tileToPixelX(int tile, boolean towardLeft) {
      return towardLeft ? (short)(tile * GameController.tileSize + GameController.tileHalf) : (short)(tile * GameController.tileSize + GameController.tileHalfMinus);
   }

   /**
    * Actors stand at tileLast within their tile row.
    */
   public static short tileToPixelY(int tile) {
      return (short)(tile * GameController.tileSize + GameController.tileLast);
   }

   /**
    * Integer division truncates toward zero, so pixels from -1 down to -(tileSize - 1) also map to
    * tile 0.
    */
   public static byte pixelToTile(short pixel) {
      return (byte)(pixel / GameController.tileSize);
   }

   /**
    * The tile row just under the one holding the pixel; callers use it for the cell an actor
    * stands on.
    */
   public static byte pixelToTileEnd(short pixel) {
      return (byte)(pixel / GameController.tileSize + 1);
   }

   /**
    * Reads the tile under the actor's feet and sets moveStatus, stepRequest, ledgeHeight, blocked
    * and blockedSide from it.
    */
   private static void updateMoveState(short x, short y, int input, boolean towardLeft) {
      stepRequest = 0;
      byte tileX = pixelToTile(x);
      byte tileY = pixelToTileEnd(y);
      // getTileCode extracts the bit field that belongs to this input and facing.
      int code = getTileCode(tileX, tileY, input, towardLeft);
      // The low three bits are the movement status. Bit 3 and bit 4 request a step, mapped to
      // stepRequest 16 and 8 respectively.
      moveStatus = code & 7;
      if (moveStatus == 0 && (getTileFlags(tileX, tileY) & 4) == 0) {
         moveStatus = 9;
      }

      // Inputs 8, 16, 108 and 116 never request a step, and other inputs keep the stepRequest of 0
      // set above.
      switch (input) {
         case 1:
         case 2:
         case 4:
            if ((code & 8) != 0) {
               stepRequest = 16;
            } else if ((code & 16) != 0) {
               stepRequest = 8;
            } else {
               stepRequest = 0;
            }
            break;
         case 8:
         case 16:
         case 108:
         case 116:
            stepRequest = 0;
            break;
         default:
      }

      // This measures a ledge ahead, one column away or two when a step is pending. The scan
      // climbs from two rows above the head row while tiles are solid. For example, with headRow
      // 10 and rows 8 and 7 solid, the ledge is row 7; if it is climbable, ledgeHeight = 10 - 7 + 1
      // = 4, otherwise 0.
      if (moveStatus == 2) {
         byte headRow = pixelToTile(y);
         byte row = (byte)(headRow - 2);
         byte step = 1;
         byte height = 0;
         if (stepRequest != 0) {
            ++step;
         }

         byte column;
         if (towardLeft) {
            column = (byte)(tileX - step);
         } else {
            column = (byte)(tileX + step);
         }

         while(row >= 0 && isSolid(column, row)) {
            --row;
         }

         byte ledge = (byte)(row + 1);
         if (ledge >= 0 && isClimbable(column, ledge)) {
            height = (byte)(headRow - ledge + 1);
         }

         // ledgeHeight keeps its old value whenever moveStatus is not 2.
         ledgeHeight = height;
      }

      int level = getTileLevel(tileX, tileY);
      blocked = (level & 1) != 0;
      blockedSide = (level & 2) != 0;
   }

   /**
    * A snap puts the actor on its tile anchor before moving: posX is rounded down to a tile
    * multiple plus the facing anchor, and posY to its tile row plus tileLast.
    */
   private static void placeActor(Actor actor, boolean snap) {
      int anim = getActorAnim(actor);
      int time = actor.frameTimer;
      boolean towardLeft = actor.facingLeft;
      if (snap) {
         actor.posX = (short)(actor.posX / GameController.tileSize * GameController.tileSize);
         if (towardLeft) {
            actor.posX += (short)GameController.tileHalf;
         } else {
            actor.posX += (short)GameController.tileHalfMinus;
         }

         actor.posY = (short)(actor.posY / GameController.tileSize * GameController.tileSize + GameController.tileLast);
      }

      moveActor(actor.posX, actor.posY, anim, time, towardLeft);
      // After a free move, the landing cell is tested. If it has no floor flag (bit 2), the code
      // becomes 55, which applyAction hands back to the player as the next input.
      if (actionCode == 40 && (getTileFlags(pixelToTile(targetX), pixelToTileEnd(targetY)) & 4) == 0) {
         actionCode = 55;
      }

   }

   private static void moveActor(short x, short y, int anim, int time, boolean towardLeft) {
      // The moveFlags bits of the anim decide the move: bit 0 means no movement, bit 1 means
      // vertical through moveSlide, and otherwise the move is horizontal through moveDrop. Bit 2
      // marks climbing, and bit 3 clamps offsets at their last entry.
      if ((moveFlags[anim] & 1) > 0) {
         setPosition(x, y, 40);
      } else if ((moveFlags[anim] & 2) > 0) {
         moveSlide(x, y, anim, time, towardLeft);
      } else {
         moveDrop(x, y, anim, time, towardLeft);
      }

   }

   /**
    * Vertical move by the anim's y offset for this tick. Landing on a row gives 56, or 57 when a
    * jump tile matched. Leaving the map gives 54 below the bottom and 53 above the top, with newY
    * moved to the other side.
    */
   private static void moveSlide(short x, short y, int anim, int time, boolean towardLeft) {
      int code = 40;
      byte column = pixelToTile(x);
      byte row = pixelToTile(y);
      short newY = (short)(y + getOffsetY(anim, time));
      byte targetRow = pixelToTile(newY);
      boolean climbing = (moveFlags[anim] & 4) > 0;
      jumpFlag = false;
      byte found;
      // Only a downward move that is not climbing lands on floor rows. Every other move stops
      // only on rows with bit 1 (0x2).
      if (row < targetRow && !climbing) {
         found = findClearTile(false, column, row, targetRow, towardLeft);
      } else {
         found = findClearTile(true, column, row, targetRow, towardLeft);
      }

      if (found != -1) {
         if (jumpFlag) {
            code = 57;
         } else {
            code = 56;
         }

         // The actor lands exactly on the found row's anchor, not at the offset position.
         newY = tileToPixelY(found);
      } else {
         int bounds = checkBoundsX(newY);
         if (bounds > 0) {
            code = 54;
            newY = 0;
         } else if (bounds == 0) {
            code = 53;
            newY += (short)(GameController.mapPixelHeight - GameController.tileSize);
         }
      }

      setPosition(x, newY, code);
   }

   /**
    * Returns 21 past the bottom limit, 0 above the top and -1 inside; callers only test for above
    * 0 and equal to 0.
    */
   private static int checkBoundsX(int pixel) {
      if (pixel >= GameController.mapPixelHeight - GameController.tileSize) {
         return 21;
      } else {
         return pixel < 0 ? 0 : -1;
      }
   }

   /**
    * Scans inclusively from fromRow toward toRow and returns the first row checkTile accepts.
    * Equal rows, or a toRow outside 0 to 21, give -1, so a move that stays within its row finds no
    * landing row.
    */
   private static byte findClearTile(boolean climbing, byte column, byte fromRow, byte toRow, boolean towardLeft) {
      if (toRow >= 0 && toRow < 22) {
         if (fromRow < toRow) {
            for(byte row = fromRow; row <= toRow; ++row) {
               if (checkTile(climbing, column, row, towardLeft)) {
                  return row;
               }
            }
         } else if (fromRow > toRow) {
            for(byte row = fromRow; row >= toRow; --row) {
               if (checkTile(climbing, column, row, towardLeft)) {
                  return row;
               }
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Horizontal move. Hitting a blocking tile or a solid actor gives 59, with the actor placed on
    * the last free column. Leaving the map gives 51 at column 0 or 52 at column 21.
    */
   private static void moveDrop(short x, short y, int anim, int time, boolean towardLeft) {
      int code = 40;
      byte column = pixelToTile(x);
      short newX = offsetX(x, anim, time, towardLeft);
      short newY = offsetY(y, anim, time);
      byte targetColumn = pixelToTile(newX);
      byte row = pixelToTile(newY);
      int stop = findStopTile(row, column, targetColumn);
      if (stop > -1) {
         code = 59;
      } else {
         stop = checkBoundsY(newX);
         if (stop > 0) {
            code = 52;
         } else if (stop == 0) {
            code = 51;
         }
      }

      if (code != 40) {
         // stop is a column index for 59 and also for 51 (0) and 52 (21), so the same conversion
         // places the actor in each case.
         newX = tileToPixelX(stop, towardLeft);
      }

      setPosition(newX, newY, code);
   }

   /**
    * Same shape as checkBoundsX, but tested against the map width.
    */
   private static int checkBoundsY(int pixel) {
      if (pixel >= GameController.mapPixelWidth) {
         return 21;
      } else {
         return pixel < 0 ? 0 : -1;
      }
   }

   /**
    * Returns the last column reached before a blocking tile or occupied cell, checking one column
    * ahead at each step. Example: from 3 to 6 with a blocking tile at 5, column 3 checks 4, then
    * column 4 checks 5 and returns 4. The target is first clamped to 0..21.
    */
   private static int findStopTile(byte row, byte fromColumn, byte toColumn) {
      if (toColumn < 0) {
         toColumn = 0;
      } else if (toColumn >= 22) {
         toColumn = 21;
      }

      if (fromColumn < toColumn) {
         int step = 1;
         for(int column = fromColumn; column <= toColumn; ++column) {
            if (isWalkable((byte)(column + step), row)) {
               return column;
            }

            if (isOccupied(column + step, row)) {
               return column;
            }
         }
      } else if (fromColumn > toColumn) {
         int step = -1;
         for(int column = fromColumn; column >= toColumn; --column) {
            if (isWalkable((byte)(column + step), row)) {
               return column;
            }

            if (isOccupied((byte)(column + step), row)) {
               return column;
            }
         }
      }

      return -1;
   }

   /**
    * True unless the next column to the left holds a blocking tile or a solid actor.
    */
   public static boolean canMoveLeft(Actor actor) {
      return !isBlockedAt(pixelToTile(actor.posX), pixelToTile(actor.posY), -1);
   }

   public static boolean canMoveRight(Actor actor) {
      return !isBlockedAt(pixelToTile(actor.posX), pixelToTile(actor.posY), 1);
   }

   /**
    * A neighbour column off the grid counts as free here.
    */
   private static boolean isBlockedAt(byte column, byte row, int direction) {
      byte next;
      if (direction < 0) {
         next = (byte)(column - 1);
      } else {
         next = (byte)(column + 1);
      }

      if (next >= 0 && next < 22) {
         return isWalkable(next, row) || isOccupied(next, row);
      } else {
         return false;
      }
   }

   private static void setPosition(short x, short y, int code) {
      targetX = x;
      targetY = y;
      actionCode = code;
   }

   /**
    * Returns the kind of the nearest targetable living actor whose hit box covers row tileY +
    * rowOffset and reaches into the clear span ahead, or -1. Example facing right: with span 11 to
    * 13, boxes starting at columns 12 and 13 give edges 12 and 13, and the one at 12 wins.
    */
   private static byte findLadderTarget(byte tileX, byte tileY, byte rowOffset, byte maxReach, boolean towardLeft) {
      byte clearance = measureClearance(tileX, tileY, rowOffset, maxReach, towardLeft);
      byte row = (byte)(tileY + rowOffset);
      byte startX;
      byte endX;
      if (towardLeft) {
         startX = (byte)(tileX - clearance);
         endX = (byte)(tileX - 1);
      } else {
         startX = (byte)(tileX + 1);
         endX = (byte)(tileX + clearance);
      }

      byte found = -1;
      // nearest starts beyond the map on the far side, so any edge inside the map replaces it.
      byte nearest = towardLeft ? (byte)-1 : (byte)22;
      Actor[] floorList = floorActors[currentFloor];

      for(byte i = 0; i < floorList.length; ++i) {
         Actor actor = floorList[i];
         if (actor == null) {
            break;
         }

         byte actorKind = actor.kind;
         if (actor.targetable && actor.health > 0) {
            sendTileEvent(actor);
            byte low = pixelToTile(GameController.hitY);
            byte high = pixelToTile((short)(GameController.hitY + GameController.hitH));
            if (low <= row && high >= row) {
               low = pixelToTile(GameController.hitX);
               high = pixelToTile((short)(GameController.hitX + GameController.hitW));
               if (low <= endX && !towardLeft || high >= startX && towardLeft) {
                  byte edge;
                  if (towardLeft) {
                     edge = (byte)Math.min(high, endX);
                     if (edge > nearest) {
                        nearest = edge;
                        found = actorKind;
                     }
                  } else {
                     edge = (byte)Math.max(startX, low);
                     if (edge < nearest) {
                        nearest = edge;
                        found = actorKind;
                     }
                  }
               }
            }
         }
      }

      return found;
   }

   /**
    * Passes the actor's frame, facing, timer and position to GameController.selectFrame; callers
    * then read GameController.hitX, hitY, hitW and hitH.
    */
   private static void sendTileEvent(Actor actor) {
      GameController.selectFrame((short)((typeInfo[actor.frame & 255] & 0xff00) >> 8), actor.facingLeft, actor.frameTimer, actor.posX, actor.posY);
   }

   /**
    * Counts clear tiles ahead on row tileY + rowOffset, stopping before the first blocking tile or
    * occupied cell, up to maxReach. Example: tileX 10 facing right, reach 6, blocking tile at
    * column 13: the scan starts at 11 and returns 13 - 11 = 2. A fully clear span returns
    * maxReach.
    */
   private static byte measureClearance(byte tileX, byte tileY, byte rowOffset, byte maxReach, boolean towardLeft) {
      byte row = (byte)(tileY + rowOffset);
      byte first;
      byte last;
      byte column;
      if (towardLeft) {
         first = (byte)(tileX - 1);
         last = (byte)(tileX - maxReach);

         for(column = first; column >= last; --column) {
            if (isWalkable(column, row)) {
               return (byte)(first - column);
            }

            if (isOccupied(column, row)) {
               return (byte)(first - column);
            }
         }
      } else {
         first = (byte)(tileX + 1);
         last = (byte)(tileX + maxReach);

         for(column = first; column <= last; ++column) {
            if (isWalkable(column, row)) {
               return (byte)(column - first);
            }

            if (isOccupied(column, row)) {
               return (byte)(column - first);
            }
         }
      }

      return maxReach;
   }

   /**
    * Cells off the grid count as empty.
    */
   private static boolean isOccupied(int column, int row) {
      return column >= 0 && column < 22 ? (row >= 0 && row < 22 ? occupancy[column][row] : false) : false;
   }

   /**
    * Any nonzero flag makes a tile solid, and cells off the grid also count as solid.
    */
   private static boolean isSolid(byte column, byte row) {
      if (column >= 0 && column < 22 && row >= 0 && row < 22) {
         return getTileFlags(column, row) != 0;
      } else {
         return true;
      }
   }

   /**
    * Bit 0 of the tile flags. The scans in this class treat it as stopping horizontal moves and
    * sight lines; cells off the grid return false.
    */
   public static boolean isWalkable(byte column, byte row) {
      if (column >= 0 && column < 22 && row >= 0 && row < 22) {
         return (getTileFlags(column, row) & 1) == 1;
      } else {
         return false;
      }
   }

   /**
    * Climbing mode accepts flag bit 1. Otherwise it accepts flag bit 2, or level 3 facing left or
    * level 4 facing right, which also sets jumpFlag. Cells off the grid return false without
    * touching jumpFlag.
    */
   public static boolean checkTile(boolean climbing, byte column, byte row, boolean towardLeft) {
      if (column >= 0 && column < 22 && row >= 0 && row < 22) {
         int flags = getTileFlags(column, row);
         int level = getTileLevel(column, row);
         if (climbing) {
            return (flags & 2) != 0;
         } else {
            jumpFlag = level == 3 && towardLeft || level == 4 && !towardLeft;
            return (flags & 4) != 0 || jumpFlag;
         }
      } else {
         return false;
      }
   }

   public static boolean isClimbable(byte column, byte row) {
      if (column >= 0 && column < 22 && row >= 0 && row < 22) {
         return (getTileFlags(column, row) & 2) != 0;
      } else {
         return false;
      }
   }

   /**
    * Table x offsets point right, so facing left negates them.
    */
   private static short offsetX(short x, int anim, int time, boolean towardLeft) {
      short offset = getOffsetX(anim, time);
      if (towardLeft) {
         offset = (short)(-offset);
      }

      return (short)(x + offset);
   }

   private static short offsetY(short y, int anim, int time) {
      return (short)(y + getOffsetY(anim, time));
   }

   /**
    * Example: with 4 entries, time 6 reads index 2 by wrapping. With moveFlags bit 3 set, time 6
    * reads index 3, the last entry.
    */
   public static short getOffsetX(int anim, int time) {
      int length = offsetsX[anim].length;
      int lastIndex = length - 1;
      int index;
      if ((moveFlags[anim] & 8) > 0 && time > lastIndex) {
         index = lastIndex;
      } else {
         index = time % length;
      }

      return (short)offsetsX[anim][index];
   }

   /**
    * Same index rule as getOffsetX, applied to the y table.
    */
   public static short getOffsetY(int anim, int time) {
      int length = offsetsY[anim].length;
      int lastIndex = length - 1;
      int index;
      if ((moveFlags[anim] & 8) > 0 && time > lastIndex) {
         index = lastIndex;
      } else {
         index = time % length;
      }

      return (short)offsetsY[anim][index];
   }

   /**
    * Runs a floor event and returns true when it consumed the input. The low four bits pick the
    * type, and other fields sit at bits 4 to 7, 8 to 14 and 16 to 22. Example for type 4: bits 4
    * to 7 give the floor, 8 to 14 the column and 16 to 22 the row of a teleport that waits for
    * applyPending.
    */
   public static boolean handleEvent(int input, int event) {
      switch (event & 15) {
         case 0: {
            byte map = (byte)(event >> 16 & 127);
            int textIndex = event >> 8 & 127;
            // Event type 0 advances only to a higher map index. Its text is shown only when
            // messagesEnabled is set, and mapIndex is updated either way.
            if (mapIndex >= map) {
               return false;
            } else {
               mapIndex = map;
               if (textIndex > 0) {
                  if (!messagesEnabled) {
                     return false;
                  }

                  message = getText(textIndex);
               }

               return true;
            }
         }
         case 1:
            // Type 1 raises currentIndex but never consumes the input.
            raisePriority((byte)(event >> 16 & 127));
            return false;
         // Type 2 ends the level and is always consumed.
         case 2:
            setLevelComplete();
            return true;
         // Type 3 shows its text whatever messagesEnabled says.
         case 3:
            message = getText(event >> 8 & 127);
            return true;
         case 4:
            // Types 4 and 5 fire only with input 1.
            if (input == 1) {
               setPending((byte)(event >> 4 & 15), (byte)(event >> 8 & 127), (byte)(event >> 16 & 127));
               return true;
            } else {
               return false;
            }
         // targetExtra 9 is the command later sent by applyEffect 5.
         case 5:
            if (input == 1) {
               int index = event >> 8 & 127;
               hasPendingTarget = true;
               targetIndex = index;
               targetExtra = 9;
               return true;
            } else {
               return false;
            }
         case 6:
            // Type 6 fires once per player. After hasWeapon is set, it falls through to return
            // false.
            if (!player.hasWeapon) {
               GameController.playSound(5);
               message = getText(3);
               player.hasWeapon = true;
               return true;
            }
         default:
            return false;
      }
   }

   public static short getTileValue(byte column, byte row) {
      // There is no bounds check, so column and row must lie in 0 to 21.
      byte id = tileIds[currentFloor][row * 22 + column];
      return tileIndexMap[id & 255];
   }

   public static int getTileLevel(byte column, byte row) {
      // The unsigned shift gives the top six bits as a level of 0..63. Bit 0 sets blocked, bit 1
      // sets blockedSide, and levels 3 and 4 mark jump tiles by facing.
      return (int)(getTileMask(column, row) >>> 58);
   }

   /**
    * The low eight bits of the tile mask.
    */
   public static int getTileFlags(byte column, byte row) {
      return (int)(getTileMask(column, row) & 255L);
   }

   /**
    * Masks the tile's 64-bit value with the field for this input and facing, then shifts it down.
    * Facing right adds 5 to the shift and narrows the mask further. Input 0 gives mask 0 and
    * therefore code 0.
    */
   public static int getTileCode(byte column, byte row, int input, boolean towardLeft) {
      int shift = getShiftForAction(input, towardLeft);
      long mask = getMaskForAction(input, towardLeft);
      return (int)((getTileMask(column, row) & mask) >>> shift);
   }

   /**
    * Goes through the mask id, so cells that share a mask id share all their bits; column and row
    * must be in range.
    */
   private static long getTileMask(byte column, byte row) {
      byte id = tileMasks[currentFloor][row * 22 + column];
      return flagTable[id & 255];
   }

   /**
    * Sets shifts for inputs 1, 2, 4, 8 or 108, and 16 or 116; any other input uses 0 before the
    * facing adjustment.
    */
   private static int getShiftForAction(int input, boolean towardLeft) {
      byte shift;
      switch (input) {
         case 0:
            shift = 0;
            break;
         case 1:
            shift = 28;
            break;
         case 2:
            shift = 8;
            break;
         case 4:
            shift = 18;
            break;
         case 8:
         case 108:
            shift = 38;
            break;
         case 16:
         case 116:
            shift = 48;
            break;
         default:
            shift = 0;
      }

      if (!towardLeft) {
         shift += 5;
      }

      return shift;
   }

   private static long getMaskForAction(int input, boolean towardLeft) {
      long mask;
      switch (input) {
         case 0:
            mask = 0L;
            break;
         case 1:
         case 101:
            mask = 274609471488L;
            break;
         case 2:
         case 102:
            mask = 261888L;
            break;
         case 4:
         case 104:
            mask = 268173312L;
            break;
         case 8:
         case 108:
            mask = 281200098803712L;
            break;
         case 16:
         case 116:
            mask = 287948901175001088L;
            break;
         default:
            mask = 0L;
      }

      if (!towardLeft) {
         mask &= 0x3e0f83e0f83e000L;
      }

      return mask;
   }

   /**
    * Returns the packed entry stored for key, or -2 when the key is absent.
    */
   private static int findAnimIndex(Actor actor, byte set, byte action, byte key) {
      int setIndex = set & 255;
      int actionIndex = action & 255;

      for(int i = 0; i < actionTable[setIndex][actionIndex].length; ++i) {
         if (actionTable[setIndex][actionIndex][i] > key) {
            return -2;
         }

         if (actionTable[setIndex][actionIndex][i] == key) {
            return actionValues[setIndex][actionIndex][i];
         }
      }

      return -2;
   }

   /**
    * Chooses the frame that follows current. The packed entry holds next frame plus 1 in bits 16
    * to 31, control plus 2 in bits 8 to 15 and effect plus 3 in bits 0 to 7. A stored 0 for next
    * or effect means keep the frame or no effect, and a stored 1 for control means no rule.
    * Example: entry 0x650203 decodes to next 100, control 0, effect 0.
    */
   public static byte resolveNextFrame(byte current, byte previous, int input, Actor actor, boolean expired) {
      int entry;
      if (actor.isPlayer) {
         prepareMove(actor, input);
         byte statusIndex = 0;
         // Player frames select their row by unsigned frame value minus 98, so they must lie in
         // 98..255; negative bytes count as 128..255. If moveStatus is not in the row's list,
         // status index 0 is used.
         byte[] statuses = animFrames[(actor.frame & 255) - 98];

         for(int i = 0; i < statuses.length; ++i) {
            if (moveStatus == statuses[i]) {
               statusIndex = (byte)i;
               break;
            }
         }

         entry = findAnimIndex(actor, actor.animSet, (byte)((actor.frame & 255) - 98), statusIndex);
      } else {
         byte action = actor.lastAction;
         // Non-player actors look up by their action and a step from computeStepFrame; with no
         // entry, the frame stays.
         byte step = computeStepFrame(actor, input);
         entry = findAnimIndex(actor, actor.animSet, action, step);
         if (entry == -2) {
            return current;
         }
      }

      byte next = (byte)((entry >> 16 & 0xffff) - 1);
      int control = (entry >> 8 & 255) - 2;
      int effect = (entry & 255) - 3;
      if (control != -1) {
         if (actor.isPlayer) {
            next = resolveFrameCode(actor, input, previous, current, expired, next, control);
         } else if (control == -2) {
            next = actor.lastAction;
         } else {
            next = pickAction(actor, next, control);
         }
      }

      // A requested step swaps in a step frame and parks the chosen frame in savedFrame; control
      // 28 later restores it. A chosen frame of 99 is left as it is.
      if (actor.isPlayer && next != 99) {
         switch (stepRequest) {
            case 8:
               actor.savedFrame = next;
               next = actor.facingLeft ? (byte)-117 : (byte)-116;
               break;
            case 16:
               actor.savedFrame = next;
               next = actor.facingLeft ? (byte)-116 : (byte)-117;
               break;
            default:
         }
      }

      if (effect != -3) {
         if (actor.isPlayer) {
            applyEffect(actor, current, effect);
         } else {
            runActorAction(actor, effect);
         }
      }

      // For a non-player actor, next is an action index. Switching action takes its first frame
      // from nextFrames and reloads countdown and actionTimer.
      if (next == -1) {
         current = actor.frame;
      } else if (actor.isPlayer) {
         actor.frame = next;
         current = next;
      } else if (next != actor.lastAction) {
         byte nextFrame = nextFrames[actor.animSet & 255][next & 255];
         actor.countdown = nextCounts[actor.animSet & 255][next & 255];
         actor.actionTimer = actor.startTimer;
         actor.lastAction = next;
         current = nextFrame;
      }

      return current;
   }

   /**
    * Player transition rules: control picks the rule, and next is the table default that a rule
    * may replace. Several rules also teleport the player through setPending and applyPending, or
    * raise redrawNeeded.
    */
   protected static byte resolveFrameCode(Actor actor, int input, int previous, int current, boolean expired, byte next, int control) {
      // A single fixed spot: level 3, floor 7, posX 105 to 112 facing left or 117 to 122 facing
      // right. There, input 2 at frame 99 keeps frame 99.
      if (control == 10 && maxLevel == 3 && currentFloor == 7 && player != null && (player.posX >= 105 && player.posX <= 112 && player.facingLeft || player.posX >= 117 && player.posX <= 122 && !player.facingLeft) && (input == 2 && current == 99)) {
         return 99;
      } else if (control == 8) {
         return 119;
      } else {
         boolean towardLeft = actor.facingLeft;
         boolean canMove;
         if (towardLeft) {
            canMove = canMoveLeft(actor);
         } else {
            canMove = canMoveRight(actor);
         }

         switch (control) {
            // Control 0: death takes over, and the retry screen is set while text is waiting.
            case 0:
               if (dead) {
                  next = -127;
               }

               if (textDirty && dead) {
                  setRetry();
               }
               break;
            case 2:
               switch (current) {
                  case 103:
                     // From frame 103 on a tile with bit 0, the player is moved one column against
                     // its facing, then reaches the blocked test.
                     if (isWalkable(pixelToTile(actor.posX), pixelToTile(actor.posY))) {
                        setPending(currentFloor, (byte)(pixelToTile(actor.posX) + (towardLeft ? 1 : -1)), pixelToTile(actor.posY));
                        applyPending();
                     }
                  default:
               }

               if (blocked) {
                  next = 108;
               }
               break;
            // Control 3: frame 103 returns to 99. Otherwise, when moving ahead is possible, a
            // blocked tile gives 110, frame 102 stays, inputs 108 and 116 give 102 and others give
            // 101. If the way ahead is blocked, next stays as given.
            case 3:
               if (current == 103) {
                  next = 99;
               } else if (canMove) {
                  if (blocked && current != 102) {
                     next = 110;
                  } else {
                     switch (current) {
                        case 102:
                           next = 102;
                           break;
                        default:
                           switch (input) {
                              case 108:
                              case 116:
                                 next = 102;
                                 break;
                              default:
                                 next = 101;
                           }
                     }
                  }
               }
               break;
            case 5:
               switch (current) {
                  case 101:
                  case 103:
                     next = 99;
                     break;
                  case 102:
                     next = 101;
                     break;
                  default:
               }
               break;
            case 6:
               if (input == 0) {
                  next = 100;
               }
               break;
            case 7:
               if (input == 2) {
                  next = 117;
               } else if (input == 4) {
                  next = 118;
               }

               redrawNeeded = true;
               break;
            case 8:
               next = -121;
            case 9:
               if (previous == 0 || expired) {
                  // Control 9: when the previous frame is 0 or the frame expired, the player drops
                  // three rows in the same column.
                  setPending(currentFloor, pixelToTile(actor.posX), (byte)(actor.posY / GameController.tileSize + 3));
                  applyPending();
               }
               break;
            case 10:
               if (input == 2) {
                  if (current == 99) {
                     next = -119;
                  } else if (current == 108) {
                     next = 111;
                     redrawNeeded = true;
                  } else {
                     next = 115;
                  }
               } else if (input == 4) {
                  if (current == 99) {
                     next = 110;
                     redrawNeeded = true;
                  } else {
                     next = 116;
                  }
               }
               break;
            case 11: {
               // Control 11 decides a fall, with canLand testing the cell below for flag bit 1.
               // Move codes reach here as input through pendingAction: 55 keeps falling, 56 lands
               // with sound 2, 57 takes the jump frame, and 59 lands when canLand and keeps
               // falling otherwise.
               boolean canLand = checkTile(true, pixelToTile(actor.posX), pixelToTileEnd(actor.posY), actor.facingLeft);
               switch (input) {
                  case 55:
                     next = 105;
                     break;
                  case 56:
                     GameController.playSound(2);
                     next = 99;
                     break;
                  case 57:
                     next = -123;
                     break;
                  case 59:
                     next = previous == -122 ? (byte)-122 : (byte)105;
                     if (canLand) {
                        next = 99;
                     }
                     break;
                  default:
                     switch (previous) {
                        case -122:
                           if (canLand) {
                              next = 127;
                           } else {
                              next = -122;
                           }
                           break;
                        case 103:
                           next = 99;
                           break;
                        default:
                           if (canLand) {
                              next = 99;
                           } else {
                              next = 105;
                           }
                     }
               }
               break;
            }
            // Control 12: move codes 55, 57 and 59 give -122, 56 gives 127 with sound 2, and
            // otherwise the cell below decides.
            case 12:
               switch (input) {
                  case 55:
                  case 57:
                  case 59:
                     next = -122;
                     break;
                  case 56:
                     GameController.playSound(2);
                     next = 127;
                     break;
                  default:
                     if (checkTile(true, pixelToTile(actor.posX), pixelToTileEnd(actor.posY), actor.facingLeft)) {
                        next = 127;
                     } else {
                        next = -122;
                     }
               }
               break;
            case 13:
               if (blocked) {
                  next = 110;
               } else {
                  switch (input) {
                     case 0:
                        switch (previous) {
                           case 102:
                              if (blocked) {
                                 next = 109;
                              } else {
                                 next = 99;
                              }
                              break;
                           default:
                        }
                        break;
                     case 2:
                        if (!blockedSide) {
                           next = 103;
                           redrawNeeded = true;
                        }
                        break;
                     case 4:
                        next = 110;
                        break;
                     case 8:
                     case 16:
                        next = 124;
                  }
               }
               break;
            case 16:
               if (blocked) {
                  next = 110;
               } else if (canMove) {
                  next = 101;
               }
               break;
            case 18:
               if (input == 2) {
                  next = 103;
               } else if (input == 4) {
                  next = 109;
               }
               break;
            case 19:
               switch (previous) {
                  case 103:
                  case 114:
                     next = -121;
                  default:
               }
               break;
            case 21:
               switch (input) {
                  case 55:
                  case 57:
                  case 59:
                     next = -122;
                  default:
               }
               break;
            // Control 24 defaults to 125. Input 1 on an unblocked tile queues type 11 for the
            // actor whose kind is targetPos.
            case 24:
               next = 125;
               switch (input) {
                  case 1:
                     if (!blocked) {
                        next = 122;
                        queueAction(targetPos, 11);
                        redrawNeeded = true;
                     }
                     break;
                  case 2:
                     if (!blocked) {
                        next = 111;
                        redrawNeeded = true;
                     }
                     break;
                  case 8:
                     if (towardLeft) {
                        next = -120;
                     }
                     break;
                  case 16:
                     if (!towardLeft) {
                        next = -120;
                     }
                     break;
                  case 108:
                     if (towardLeft) {
                        next = 102;
                     }
                     break;
                  case 116:
                     if (!towardLeft) {
                        next = 102;
                     }
                     break;
                  default:
                     next = 109;
               }
               break;
            case 26:
               switch (input) {
                  case 2:
                     // ledgeHeight comes from the ledge scan in updateMoveState. Heights 3, 4 and 5
                     // pick different climb frames, and any other height keeps next.
                     switch (ledgeHeight) {
                        case 3:
                           next = 113;
                           break;
                        case 4:
                           next = -126;
                           break;
                        case 5:
                           next = -125;
                        default:
                     }
                     break;
                  case 4:
                     next = 110;
                  default:
               }

               redrawNeeded = true;
               break;
            // Control 27: input 4 moves the player four rows down and one column against its
            // facing, then continues with 105.
            case 27:
               next = 106;
               switch (input) {
                  case 2:
                     next = 107;
                     break;
                  case 4:
                     if (actor.facingLeft) {
                        setPending(currentFloor, (byte)(pixelToTile(actor.posX) + 1), (byte)(pixelToTile(actor.posY) + 4));
                     } else {
                        setPending(currentFloor, (byte)(pixelToTile(actor.posX) - 1), (byte)(pixelToTile(actor.posY) + 4));
                     }

                     applyPending();
                     next = 105;
                  default:
               }

               redrawNeeded = true;
               break;
            // Control 28 returns the frame parked by a step request, and savedFrame -1 then marks
            // that none is parked.
            case 28:
               next = actor.savedFrame;
               actor.savedFrame = -1;
               break;
            default:
               break;
         }

         return next;
      }
   }

   /**
    * Effects 3 and 4 move the player one column ahead and 4 or 6 rows up. Effects 1 and 9 finish a
    * teleport that is already pending. Effect 2 puts the player on the anchor of the row below.
    */
   protected static void applyEffect(Actor actor, int current, int effect) {
      switch (effect) {
         case 0:
            actor.facingLeft = !actor.facingLeft;
            redrawNeeded = true;
            break;
         case 1:
            applyPending();
            break;
         case 2:
            setPending(currentFloor, pixelToTile(actor.posX), pixelToTileEnd(actor.posY));
            applyPending();
            break;
         case 3:
            if (actor.facingLeft) {
               setPending(currentFloor, (byte)(pixelToTile(actor.posX) - 1), (byte)(pixelToTile(actor.posY) - 4));
            } else {
               setPending(currentFloor, (byte)(pixelToTile(actor.posX) + 1), (byte)(pixelToTile(actor.posY) - 4));
            }

            applyPending();
            redrawNeeded = true;
            break;
         case 4:
            if (actor.facingLeft) {
               setPending(currentFloor, (byte)(pixelToTile(actor.posX) - 1), (byte)(pixelToTile(actor.posY) - 6));
            } else {
               setPending(currentFloor, (byte)(pixelToTile(actor.posX) + 1), (byte)(pixelToTile(actor.posY) - 6));
            }

            applyPending();
            redrawNeeded = true;
            break;
         case 5:
            sendCommand(targetIndex, targetExtra);
            hasPendingTarget = false;
            targetIndex = -1;
            targetExtra = 0;
            break;
         case 6:
            blockedTimer = 0;
            break;
         case 7:
            // Frame 123 queues type 12 instead of 11.
            if (current == 123) {
               queueAction(targetPos, 12);
            } else {
               queueAction(targetPos, 11);
            }

            redrawNeeded = true;
            break;
         case 8:
            confirmAction();
            break;
         case 9:
            applyPending();
            break;
         case 10:
            clearAction();
      }

   }

   /**
    * Builds the lookup key for an actor, with later rules overriding earlier ones. Sight gives 5
    * or 13, an expiring actionTimer gives 10, a spent countdown gives 4, inputs 101 and 104 give 6
    * and 12, and a pending command wins over all. Example: countdown 1, no command, input 100 and
    * actionTimer not expiring: countdown drops to 0, so the step is 4, not 5.
    */
   protected static byte computeStepFrame(Actor actor, int input) {
      byte step = 0;
      if (input == 100) {
         step = 5;
      } else if (input == 105) {
         step = 13;
      }

      if (actor.actionTimer > 0) {
         --actor.actionTimer;
         if (actor.actionTimer == 0) {
            step = 10;
         }
      }

      if (actor.countdown > 0) {
         --actor.countdown;
      }

      if (actor.countdown <= 0) {
         step = 4;
      }

      switch (input) {
         case 101:
            step = 6;
            break;
         case 104:
            step = 12;
      }

      byte pending = actor.command;
      if (pending != 0) {
         step = pending;
      }

      // The command is consumed only when it became the step; with no command and step 0, this
      // just writes 0 again.
      if (step == pending) {
         actor.setCommand((byte)0);
      }

      return step;
   }

   /**
    * Chooses a non-player action index for controls 0 to 6. A result of -1 means no change, which
    * resolveNextFrame reads as keep the current frame.
    */
   protected static byte pickAction(Actor actor, byte fallback, int control) {
      byte previousAction = actor.lastAction;
      byte result = -1;
      switch (control) {
         case 0:
            // Control 0 restores the snapshot when there is one; without one it falls through to
            // control 3 and returns to the start state.
            if (actor.pendingCommand > 0) {
               actor.facingLeft = actor.savedFacing;
               actor.frame = actor.savedStateFrame;
               actor.lastAction = actor.pendingCommand;
               actor.countdown = actor.savedCountdown;
               actor.actionTimer = actor.savedTimer;
               actor.pendingCommand = -1;
               break;
            }
         case 3:
            result = actor.startAction;
            actor.restoreStart();
            break;
         case 1:
            if (player.hasWeapon) {
               result = 3;
            } else {
               result = 8;
            }
            break;
         case 2: {
            // Control 2 turns the actor toward the player and picks 5 within one tile, 4 farther
            // away. Example: player at column 8 and actor at 10 facing right: offset -2 turns the
            // actor left and gives 4.
            int offset = pixelToTile(player.posX) - pixelToTile(actor.posX);
            if (offset < 0 && !actor.facingLeft) {
               actor.facingLeft = !actor.facingLeft;
            } else if (offset > 0 && actor.facingLeft) {
               actor.facingLeft = !actor.facingLeft;
            }

            if (Math.abs(offset) < 2) {
               result = 5;
            } else {
               result = 4;
            }
            break;
         }
         case 4:
            if (actor.health > 0) {
               result = actor.startAction;
               actor.restoreStart();
            } else {
               result = actor.lastAction;
            }
            break;
         case 5:
            if (actor.countdown <= 0) {
               result = fallback;
            } else {
               result = previousAction;
            }
            break;
         // Control 6 runs floor-specific scripts on floors 0 to 4. Example on floor 2: with
         // lastAction 3 the actor moves to column 16, row 5, facing left, and takes action 2; at
         // row 20 it is restored, and at row 5 it is killed.
         case 6: {
            boolean killed = false;
            boolean restored = false;
            switch (currentFloor) {
               case 0:
               case 1:
                  killed = true;
                  break;
               case 2: {
                  short lowerY = tileToPixelY(20);
                  short upperY = tileToPixelY(5);
                  if (actor.lastAction == 3) {
                     actor.posY = upperY;
                     actor.posX = tileToPixelX(16, true);
                     actor.facingLeft = true;
                     result = 2;
                     actor.finished = false;
                  } else if (actor.posY == lowerY) {
                     restored = true;
                  } else if (actor.posY == upperY) {
                     killed = true;
                  }
                  break;
               }
               case 3: {
                  short lowerY = tileToPixelY(4);
                  short upperY = tileToPixelY(12);
                  if (actor.lastAction == 3) {
                     actor.posY = upperY;
                     actor.posX = tileToPixelX(11, false);
                     actor.facingLeft = false;
                     result = 2;
                     actor.finished = false;
                  } else if (actor.posY == lowerY) {
                     restored = true;
                  } else if (actor.posY == upperY) {
                     killed = true;
                  }
                  break;
               }
               case 4: {
                  short bottomY = tileToPixelY(20);
                  short middleY = tileToPixelY(12);
                  short topY = tileToPixelY(4);
                  if (actor.lastAction == 3) {
                     if (actor.posY == bottomY) {
                        actor.posY = middleY;
                        actor.posX = tileToPixelX(16, true);
                        actor.facingLeft = true;
                     } else if (actor.posY == middleY) {
                        actor.posY = topY;
                        actor.posX = tileToPixelX(9, false);
                        actor.facingLeft = false;
                     }

                     result = 6;
                     actor.finished = false;
                  } else if (actor.posY != bottomY && actor.posY != middleY) {
                     if (actor.posY == topY) {
                        setLevelComplete();
                        killed = true;
                     }
                  } else {
                     restored = true;
                  }
                  break;
               }
               default:
            }

            // killed ends in action 0 with no health, and restored refills health and ends in
            // action 3; both mark the actor finished.
            if (killed) {
               actor.health = 0;
               actor.finished = true;
               result = 0;
            } else if (restored) {
               actor.health = actor.startHealth;
               actor.finished = true;
               result = 3;
            }
            break;
         }
         default:
      }

      return result;
   }

   /**
    * Effects 19 and up index the lookup table, so effect 21 runs handleEvent with input 0 on
    * lookupValue(2). A missing key gives -1, whose type bits are 15 and so do nothing.
    */
   protected static void runActorAction(Actor actor, int effect) {
      byte action = actor.lastAction;
      if (effect >= 19) {
         handleEvent(0, lookupValue(effect - 19));
      } else {
         switch (effect) {
            case 0:
               actor.facingLeft = !actor.facingLeft;
               break;
            case 18:
               // Effect 18 counts a hit only when the actor shares the player's tile column, then
               // falls into effect 5.
               if (pixelToTile(player.posX) - pixelToTile(actor.posX) != 0) {
                  break;
               }
            case 5:
               if (!dead) {
                  ++pendingMoves;
               }
               break;
            case 6:
               actor.savedFacing = actor.facingLeft;
               actor.savedStateFrame = actor.frame;
               actor.pendingCommand = actor.lastAction;
               actor.savedCountdown = actor.countdown;
               actor.savedTimer = actor.actionTimer;
               break;
            case 7:
               actor.solid = false;
               break;
            case 8:
               actor.solid = true;
               break;
            case 9:
               actor.countdown = nextCounts[actor.animSet & 255][action & 255];
               actor.actionTimer = actor.startTimer;
               break;
            case 10:
               applyToChildren(actor, (byte)7);
               GameController.playSound(6);
               break;
            case 11:
               applyToChildren(actor, (byte)8);
               GameController.playSound(7);
               break;
            case 14:
               applyToChildren(actor, (byte)16);
               break;
            case 15:
               applyToChildren(actor, (byte)17);
               break;
            case 16:
               screenId = 206;
               break;
            case 17:
               actor.health = actor.startHealth;
               break;
            default:
               break;
         }

      }
   }

   /**
    * Sends the command to each child kind; each kind must exist on the current floor, because
    * sendCommand needs an actor.
    */
   private static void applyToChildren(Actor actor, byte value) {
      int[] children = actor.childIds;

      for(int i = 0; i < children.length; ++i) {
         sendCommand(children[i], value);
      }

   }

   public static int getScoreValue() {
      return scoreRecord[0];
   }

   /**
    * Bits 24 to 30 of the frame's typeInfo entry pick the anim used for moveFlags and the offset
    * tables.
    */
   public static int getActorAnim(Actor actor) {
      return (typeInfo[actor.frame & 255] & 2130706432) >> 24;
   }

   /**
    * Linear search where the first matching key wins and -1 means absent.
    */
   public static int lookupValue(int key) {
      for(int i = 0; i < lookupKeys.length; ++i) {
         if (lookupKeys[i] == key) {
            return lookupValues[i];
         }
      }

      return -1;
   }

   /**
    * An index beyond texts, or an empty slot, yields defaultText; the index must not be negative.
    */
   public static String getText(int index) {
      String text = null;
      if (index < texts.length) {
         text = texts[index];
      }

      return text != null ? text : defaultText;
   }

   /**
    * found holds the slot plus 1 so that 0 can mean not found. The first match wins, and -1 is
    * returned when nothing matches.
    */
   public static int findFloorValue(byte keyA, byte keyB) {
      int found = 0;

      for(int i = 0; found == 0 && i < floorEventIds[currentFloor].length; ++i) {
         if (floorEventX[currentFloor][i] == keyA && floorEventY[currentFloor][i] == keyB) {
            found = i + 1;
         }
      }

      if (found == 0) {
         return -1;
      } else {
         return floorEventIds[currentFloor][found - 1];
      }
   }

   /**
    * Returns the first actor of that kind on the floor, looking past null slots, or null.
    */
   public static Actor findActor(int floorIndex, int actorKind) {
      for(int i = 0; i < floorActors[floorIndex].length; ++i) {
         if (floorActors[floorIndex][i] != null && floorActors[floorIndex][i].kind == actorKind) {
            return floorActors[floorIndex][i];
         }
      }

      return null;
   }

   /**
    * When the floor is full, the actor is dropped without notice.
    */
   public static void addActor(Actor actor, int floorIndex) {
      for(int i = 0; i < floorActors[floorIndex].length; ++i) {
         if (floorActors[floorIndex][i] == null) {
            floorActors[floorIndex][i] = actor;
            return;
         }
      }

   }

   /**
    * Returns the slot index used, or -1 when the registry is full.
    */
   public static int registerActor(Actor actor) {
      for(int i = 0; i < actors.length; ++i) {
         if (actors[i] == null) {
            actors[i] = actor;
            return i;
         }
      }

      return -1;
   }

   /**
    * Takes the first free slot, and a full table drops the pair. Duplicate keys are kept, and
    * lookupValue finds the first.
    */
   public static void addLookup(int key, int value) {
      for(int i = 0; i < lookupKeys.length; ++i) {
         if (lookupKeys[i] == -1) {
            lookupKeys[i] = key;
            lookupValues[i] = value;
            return;
         }
      }

   }

   /**
    * Discards the slot index that registerActor returns.
    */
   public static void addActorToList(Actor actor) {
      registerActor(actor);
   }

   /**
    * Takes the first free slot on that floor, and a full table drops the entry.
    */
   public static void addFloorEntry(byte floorIndex, byte keyA, byte keyB, int value) {
      for(int i = 0; i < floorEventIds[floorIndex].length; ++i) {
         if (floorEventIds[floorIndex][i] == -1) {
            floorEventX[floorIndex][i] = keyA;
            floorEventY[floorIndex][i] = keyB;
            floorEventIds[floorIndex][i] = value;
            return;
         }
      }

   }

   /**
    * currentIndex must point at a registered actor. The player's floor becomes the current floor
    * and its startFloor becomes mapIndex.
    */
   public static void loadCurrentActor() {
      if (currentIndex >= 0) {
         player = actors[currentIndex];
         currentFloor = player.floor;
         mapIndex = player.startFloor;
      } else {
         player = null;
      }

   }

   /**
    * Clears everything resetWorld does, plus the exits and the tile ids and masks of every floor.
    */
   public static void resetFloors() {
      resetWorld();

      for(int floorIndex = 0; floorIndex < floorExits.length; ++floorIndex) {
         floorExits[floorIndex] = 0;

         int i;
         for(i = 0; i < tileIds[floorIndex].length; ++i) {
            tileIds[floorIndex][i] = 0;
            tileMasks[floorIndex][i] = 0;
         }

         for(i = 0; i < floorEventIds[floorIndex].length; ++i) {
            floorEventIds[floorIndex][i] = -1;
            floorEventX[floorIndex][i] = -1;
            floorEventY[floorIndex][i] = -1;
         }
      }

   }

   /**
    * Drops every actor, event and lookup, empties the registry and refills lives; currentFloor
    * stays -2 until loadCurrentActor.
    */
   public static void resetWorld() {
      int slot;
      int entry;

      int floorIndex;
      for(floorIndex = 0; floorIndex < floorActors.length; ++floorIndex) {
         for(slot = 0; slot < floorActors[floorIndex].length; ++slot) {
            if (floorActors[floorIndex][slot] != null) {
               // childIds is detached before the slot is emptied.
               floorActors[floorIndex][slot].childIds = null;
            }

            floorActors[floorIndex][slot] = null;
         }

         for(entry = 0; entry < floorEventIds[floorIndex].length; ++entry) {
            floorEventIds[floorIndex][entry] = -1;
            floorEventX[floorIndex][entry] = -1;
            floorEventY[floorIndex][entry] = -1;
         }
      }

      for(floorIndex = 0; floorIndex < lookupValues.length; ++floorIndex) {
         lookupValues[floorIndex] = -1;
         lookupKeys[floorIndex] = -1;
      }

      for(floorIndex = 0; floorIndex < actors.length; ++floorIndex) {
         actors[floorIndex] = null;
      }

      player = null;
      lives = startLives;
      currentIndex = 0;
      currentFloor = -2;
      mapIndex = 0;
   }

   /**
    * Must run first: besides reading the settings, it allocates the offset, frame, tile, event,
    * lookup, actor and text tables that the other methods index.
    */
   public static void loadSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("Einstellungen", false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         // Byte 0 is sound effects and byte 1 is game messages. A one-byte record leaves messages
         // on, and a missing or unreadable store turns both on.
         sfxEnabled = record[0] != 0;
         if (record.length > 1) {
            messagesEnabled = record[1] != 0;
         } else {
            messagesEnabled = true;
         }
      } catch (Exception e) {
         sfxEnabled = true;
         messagesEnabled = true;
      }

      player = null;
      lives = startLives;
      currentIndex = 0;
      currentFloor = -2;
      // 52 anims, 149 frame entries and 484 cells (22 * 22) per floor fix the table sizes.
      offsetsX = new byte[52][0];
      offsetsY = new byte[52][0];
      moveFlags = new byte[52];
      typeInfo = new int[149];
      floorActors = new Actor[GameController.floorCount][GameController.actorsPerFloor];
      tileIds = new byte[GameController.floorCount][484];
      tileMasks = new byte[GameController.floorCount][484];
      floorEventX = new byte[GameController.floorCount][GameController.eventsPerFloor];
      floorEventY = new byte[GameController.floorCount][GameController.eventsPerFloor];
      floorEventIds = new int[GameController.floorCount][GameController.eventsPerFloor];
      floorExits = new short[GameController.floorCount];
      lookupValues = new int[GameController.lookupCount];
      lookupKeys = new int[lookupValues.length];

      for(int i = 0; i < lookupValues.length; ++i) {
         lookupValues[i] = -1;
         lookupKeys[i] = -1;
      }

      actors = new Actor[GameController.actorListSize];
      texts = new String[29];

      try {
         RecordStore store = RecordStore.openRecordStore("LevelCompleted", false);
         scoreRecord = store.getRecord(1);
         store.closeRecordStore();
      } catch (Exception e) {
         // Without a stored score, a one-byte record holding 0 is used.
         scoreRecord = new byte[1];
      }

      loaded = true;
   }

   /**
    * Appends the score byte as a new record and returns its record id.
    */
   private static int writeLevelRecord() throws Exception {
      RecordStore store = RecordStore.openRecordStore("LevelCompleted", true);
      try {
         return store.addRecord(scoreRecord, 0, 1);
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * Forces a write even if the value did not change.
    */
   public static void resetScore() {
      scoreRecord[0] = 0;
      scoreDirty = true;
      saveLevelRecord();
   }

   public static void saveScore() {
      // Only a higher maxLevel replaces the saved value.
      if (maxLevel > scoreRecord[0]) {
         scoreRecord[0] = maxLevel;
         scoreDirty = true;
      }

      saveLevelRecord();
   }

   /**
    * Writes only when the score changed; a failure leaves scoreDirty set, so the next save tries
    * again.
    */
   public static void saveLevelRecord() {
      if (scoreDirty) {
         try {
            // the record store must hold the score as its first record
            if (writeLevelRecord() != 1) {
               RecordStore.deleteRecordStore("LevelCompleted");
               writeLevelRecord();
            }

            scoreDirty = false;
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Resets every actor's stamp to -1, so the next updateStamp with a turnCounter other than -1
    * reports a change.
    */
   public static void clearStamps() {
      for(int floorIndex = 0; floorIndex < floorActors.length; ++floorIndex) {
         for(int slot = 0; slot < floorActors[floorIndex].length; ++slot) {
            Actor actor = floorActors[floorIndex][slot];
            if (actor != null) {
               actor.lastStamp = -1;
            }
         }
      }

   }

   /**
    * Puts back the constructor values of frame, position, health, facing, countdown, action and
    * timer; solid and command are left as they are.
    */
   public void restoreStart() {
      this.frame = this.startFrame;
      this.posX = this.startX;
      this.posY = this.startY;
      this.health = this.startHealth;
      this.facingLeft = this.startFacingLeft;
      this.countdown = this.startCountdown;
      this.lastAction = this.startAction;
      this.actionTimer = this.startTimer;
   }

   /**
    * The player only reports whether the stamp changed. Any other actor also gets command 11 on a
    * change, or 18 when the new stamp is -1, and the change forces a frame transition in
    * advanceFrame.
    */
   public boolean updateStamp(int stamp) {
      boolean changed = false;
      if (this.lastStamp != stamp) {
         this.lastStamp = stamp;
         changed = true;
      }

      if (this.isPlayer) {
         return changed;
      } else {
         boolean cleared = this.lastStamp == -1;
         if (changed) {
            if (cleared) {
               this.setCommand((byte)18);
            } else {
               this.setCommand((byte)11);
            }

            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * A pending command blocks new ones until a 0 clears it. Example: with command 7 pending,
    * setCommand 8 is ignored and setCommand 0 clears it.
    */
   public void setCommand(byte value) {
      if (this.command == 0 || value == 0) {
         this.command = value;
      }

   }

   /**
    * Appends both setting bytes in the order loadSettings reads them and returns the new record
    * id.
    */
   private static int writeSettingsRecord(byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore("Einstellungen", true);
      try {
         return store.addRecord(data, 0, 2);
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * Follows the same rule as saveLevelRecord: if the new record is not record 1, the store is
    * deleted and written again. Errors are swallowed.
    */
   public static void saveSettings() {
      byte[] data = new byte[2];
      data[0] = (byte)(sfxEnabled ? 1 : 0);
      data[1] = (byte)(messagesEnabled ? 1 : 0);

      try {
         if (writeSettingsRecord(data) != 1) {
            RecordStore.deleteRecordStore("Einstellungen");
            writeSettingsRecord(data);
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Copies each value into both its live field and its start field; lastStamp -1 and an empty
    * childIds are the defaults.
    */
   public Actor(byte kind, boolean isPlayer, boolean solid, boolean targetable, byte frame, byte health, short posX, short posY, boolean facingLeft, byte action, int countdown, int timer, byte minRow, byte maxRow, byte rowSpan, byte floor, byte startFloor, byte animSet) {
      this.kind = kind;
      this.isPlayer = isPlayer;
      this.solid = solid;
      this.targetable = targetable;
      this.frame = frame;
      this.health = health;
      this.posX = posX;
      this.posY = posY;
      this.facingLeft = facingLeft;
      this.animSet = animSet;
      this.countdown = countdown;
      this.actionTimer = timer;
      this.startTimer = timer;
      this.solidAtStart = solid;
      this.startFrame = frame;
      this.startHealth = health;
      this.startX = posX;
      this.startY = posY;
      this.startFacingLeft = facingLeft;
      this.floor = floor;
      this.startFloor = startFloor;
      this.lastAction = action;
      this.startAction = action;
      this.startCountdown = countdown;
      this.minRow = minRow;
      this.maxRow = maxRow;
      this.rowSpan = rowSpan;
      this.lastStamp = -1;
      this.childIds = emptyArray;
      this.pendingCommand = -1;
      this.command = 0;
      this.finished = false;
   }

   static {
      textBuffer = new StringBuffer();
      // 22 by 22 cells, the same grid as the tile tables.
      occupancy = new boolean[22][22];
      // resetWorld and loadSettings copy this into lives, and setRetry uses it to refill them.
      startLives = 9;
      messagesEnabled = true;
      defaultText = "nm";
   }
}
