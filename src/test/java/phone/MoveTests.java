/*
 * Plays level 1 or 2 of each program and checks movement, changes of floor, the guard and world
 * events through position, frame and tick counts read from Game. Most tests reach play through
 * play(level), then press, tap or hold keys while Phone.await polls a condition until it holds.
 * Before a direction press meant to walk or turn, afterDoubleTapWindow waits out the double-tap
 * time, since a second press inside it runs. Positions are pixels, and col and row divide them by
 * tileSize.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The player's moves, the floors, the guard and the world's events, in each program with the
 * suite's /m and /l (level 1 unless said). GermanMoveTest and EnglishMoveTest run these.
 */
@RunWith(PhoneRunner.class)
public abstract class MoveTests {

    /** Player frames: stand, walk, run, fall, crouch, ladder up and down, sneak, jump. */
    static final int STAND = 99, WALK = 101, RUN = 102, FALL = 105, CROUCH = 110, UP = 117, DOWN = 118,
            SNEAK = 124, JUMP = 137;

    /**
     * The German and English subclasses each return their own Game here.
     */
    protected abstract Game start(Object... saved) throws Exception;

    @Test
    public void walkingTurningAndRunning() throws Exception {
        final Game game = start();
        game.play(1);
        final int x = game.x();
        // The wait needs the walk frame and a gain in x, so a frame change with no movement does
        // not count.
        game.holdUntil(Phone.RIGHT, "the player walks right", () -> game.frame() == WALK && game.x() > x);
        // holdUntil has let the key go, and the player goes back to standing.
        Phone.await("the player stands", () -> game.frame() == STAND);
        // A tap against the facing turns and does not move.
        final int turnedAt = game.x();
        // The walk's press opened a double-tap window; without this wait the LEFT tap could run
        // instead of only turning.
        game.afterDoubleTapWindow();
        game.phone.tap(Phone.LEFT);
        Phone.await("the player faces left", game::facingLeft);
        // The turning tap leaves x where it was.
        assertEquals(turnedAt, game.x());
        game.afterDoubleTapWindow();
        game.holdUntil(Phone.LEFT, "the player walks left", () -> game.frame() == WALK && game.x() < turnedAt);
        // A second press within the double-tap time runs.
        game.afterDoubleTapWindow();
        // This tap opens a fresh window, so the hold right after it is a second press inside that
        // window and runs.
        game.phone.tap(Phone.LEFT);
        final int ranFrom = game.x();
        game.holdUntil(Phone.LEFT, "the player runs", () -> game.frame() == RUN && game.x() < ranFrom);
    }

    @Test
    public void aQuickTapDoesNotRunOn() throws Exception {
        final Game game = start();
        game.play(1);
        final int x = game.x();
        // Pressed and released within one tick: one step, then the player stands again.
        game.phone.key("keyPressed", Phone.RIGHT);
        game.phone.key("keyReleased", Phone.RIGHT);
        Phone.await("the player steps", () -> game.x() > x);
        Phone.await("the player stands", () -> game.frame() == STAND);
        // The step is less than a cell, under 6 pixels in the German program.
        assertTrue(game.x() - x < game.tileSize());
    }

    @Test
    public void crouchingSneakingAndStandingUp() throws Exception {
        final Game game = start();
        game.play(1);
        game.crouch();
        final int x = game.x();
        // Moving while crouched shows the sneak frame, and the crouch frame comes back on release.
        game.holdUntil(Phone.RIGHT, "the player sneaks", () -> game.frame() == SNEAK && game.x() > x);
        Phone.await("the player crouches again", () -> game.frame() == CROUCH);
        // UP stands up; held on, it does not jump as well.
        final int y = game.y();
        game.phone.hold(Phone.UP);
        Phone.await("the player stands up", () -> game.frame() == STAND);
        // A one-element array lets the lambda record whether any frame other than standing was
        // seen during the wait.
        final boolean[] jumped = new boolean[1];
        Phone.await("15 ticks standing with UP held", () -> {
            jumped[0] |= game.frame() != STAND;
            // Fifteen ticks in the stand frame with UP still held and no other frame seen means UP
            // did not also start a jump.
            return game.frameTicks() >= 15;
        });
        game.phone.release(Phone.UP);
        assertFalse(jumped[0]);
        // Standing up leaves the feet at the same y.
        assertEquals(y, game.y());
    }

    @Test
    public void jumpingFallingAndLanding() throws Exception {
        final Game game = start();
        game.play(1);
        final int y = game.y();
        // y grows downward, so the jump's top is the smallest y seen.
        final int[] top = { y };
        game.holdUntil(Phone.UP, "the player jumps", () -> game.frame() == JUMP);
        Phone.await("the player falls and lands", () -> {
            top[0] = Math.min(top[0], game.y());
            return game.frame() == STAND;
        });
        // The peak is 18 pixels up, three cells of 6 in the German program, and the landing puts
        // the feet back on row 19.
        assertEquals(y - 18, top[0]);
        assertEquals(y, game.y());
        assertEquals(19, game.row());
    }

    @Test
    public void climbingTheLadderAndHoldingOnIt() throws Exception {
        final Game game = start();
        game.play(1);
        game.walkTo(13);
        final int y = game.y();
        // Climbing counts only once the player is in the ladder-up frame and more than two cells
        // above the start.
        game.holdUntil(Phone.UP, "the player climbs", () -> game.frame() == UP && game.y() < y - 2 * game.tileSize());
        final int held = game.y();
        // With UP released, the player holds on: after 10 ticks y has not changed.
        Phone.await("10 ticks on the ladder", () -> game.frameTicks() >= 10);
        assertEquals(held, game.y());
        game.holdUntil(Phone.DOWN, "the player climbs down", () -> game.frame() == DOWN && game.y() > held);
    }

    @Test
    public void theEdgesLeadToTheFloorsTheExitsName() throws Exception {
        final Game game = start();
        game.play(1);
        game.walkTo(21);
        // Column 21 of floor 0 leads to column 0 of floor 1, and the left edge of floor 1 leads
        // back to column 21.
        game.holdUntil(Phone.RIGHT, "the right edge of floor 0 leads to floor 1", () -> game.floor() == 1);
        assertEquals(0, game.col());
        // The player faces right after walking, so turn taps LEFT; the window is then waited out
        // again so the hold walks.
        game.turn(true);
        game.afterDoubleTapWindow();
        game.holdUntil(Phone.LEFT, "the left edge of floor 1 leads to floor 0", () -> game.floor() == 0);
        assertEquals(21, game.col());
    }

    @Test
    public void theTopAndTheBottomLeadToTheFloorsTheExitsName() throws Exception {
        final Game game = start();
        game.play(1);
        game.climbToFloor2();
        // The walk to column 17 steps off floor 2's platform; the player falls out of its bottom
        // and stands on row 19 of floor 0.
        game.walkTo(17);
        Phone.await("falling out of the bottom of floor 2 lands on floor 0",
                () -> game.floor() == 0 && game.frame() == STAND);
        assertEquals(19, game.row());
    }

    @Test
    public void theDoorLeadsToItsFloorAndCell() throws Exception {
        Game game = start();
        game.play(1);
        game.walkTo(16);
        game.phone.tap(Phone.FIRE);
        // FIRE at column 16, one short of the door at 17, leaves the floor at 0.
        assertEquals(0, game.floor());
        game.throughTheDoor();
    }

    @Test
    public void theGuardShootsAStandingPlayerUntilALifeIsLost() throws Exception {
        final Game game = start();
        game.play(1);
        game.throughTheDoor();
        // Standing in the guard's sight on floor 1, health drops below its full 5.
        Phone.await("a hit", () -> game.health() < 5);
        Phone.await("the health bar shows", () -> {
            Image frame = game.paintAll();
            // Either colour counts, since the painted bar may be closing in or held at the hit
            // colour.
            return LevelCycleTests.count(frame, LevelCycleTests.BAR_SHRINKING) > 0
                    || LevelCycleTests.count(frame, LevelCycleTests.BAR_HIT) > 0;
        });
        Phone.await("a life is lost", () -> game.screen() == 240);
        // Text mode 2 ends in a lost life, and lives drop from 9 to 8.
        assertEquals(2, game.textMode());
        assertEquals(game.levelText(5), game.message());
        assertEquals(8, game.lives());
        game.pageOnToPlay();
        // With no checkpoint passed, the new life starts at column 2 of floor 0.
        assertEquals(0, game.floor());
        assertEquals(2, game.col());
        // Past the checkpoint, the next life starts there.
        game.throughTheDoor();
        // Column 3 is the checkpoint and column 6 is in the guard's sight, so the next life starts
        // at column 2 of floor 1.
        game.walkTo(3);
        game.walkTo(6);
        Phone.await("a life is lost", () -> game.screen() == 240);
        game.pageOnToPlay();
        assertEquals(1, game.floor());
        assertEquals(2, game.col());
    }

    @Test
    public void aCrouchedPlayerIsNotSeenAndFireStrikesTheGuardDown() throws Exception {
        final Game game = start();
        game.play(1);
        game.throughTheDoor();
        game.crouch();
        game.walkTo(10);
        // Crouched all the way to column 10, the player is still at full health.
        assertEquals(5, game.health());
        game.phone.tap(Phone.FIRE);
        Phone.await("the guard falls", () -> game.actorFrame(1, 0) == 12);
        // After the fall, the guard's frame is 12 and its health reads 0.
        assertEquals(0, game.actorHealth(1, 0));
    }

    @Test
    public void theWhipOfLevel2IsTakenAndReachesFurther() throws Exception {
        // A stored best of 1 opens level 2.
        final Game game = start("LevelCompleted", new byte[] { 1 });
        game.play(2);
        game.climbToFloor2();
        final Vector texts = game.walkTo(11);
        // The whip's text may come a tick after the player reaches its cell.
        Phone.await("the whip's text", () -> !texts.isEmpty() || game.screen() != 180);
        // The texts from walkTo and those paged now are joined, so the whip's text is last in
        // either case.
        texts.addAll(game.pageUntil(180));
        assertEquals(game.levelText(3), texts.lastElement());
        assertTrue(game.hasWhip());
        game.walkTo(9);
        // Column 9 of floor 2 drops the player to floor 0, and from there throughTheDoor leads to
        // floor 1.
        Phone.await("the player falls to floor 0", () -> game.floor() == 0 && game.frame() == STAND);
        game.throughTheDoor();
        // Six cells from the guard: out of reach without the whip.
        game.phone.tap(Phone.FIRE);
        // The strike from column 6, where throughTheDoor stops, still fells the guard.
        Phone.await("the guard falls", () -> game.actorFrame(1, 0) == 12);
    }

    @Test
    public void theGateHoldsAPlayerWhoKeepsRightPressed() throws Exception {
        final Game game = start();
        game.play(1);
        game.throughTheDoor();
        game.strikeDownTheGuard();
        game.walkTo(17);
        game.phone.hold(Phone.RIGHT);
        // The wait ends after 15 ticks in one frame or once the player is past column 17; the
        // assertion then tells which.
        Phone.await("15 ticks against the gate", () -> game.frameTicks() >= 15 || game.col() > 17);
        game.phone.release(Phone.RIGHT);
        assertEquals(17, game.col());
    }

    @Test
    public void theSwitchOpensTheGate() throws Exception {
        final Game game = start();
        game.play(1);
        game.throughTheDoor();
        game.strikeDownTheGuard();
        game.walkTo(16);
        game.phone.tap(Phone.FIRE);
        // The switch at column 16 opens the gate, actor slot 2 of floor 1, shown by frame 14;
        // column 19 beyond it is then reachable.
        Phone.await("the gate opens", () -> game.actorFrame(1, 2) == 14);
        game.walkTo(19);
    }

    @Test
    public void theOnceTextShowsOnceWithGameMessagesOn() throws Exception {
        Game game = start();
        game.play(1);
        Vector texts = game.walkTo(13);
        assertEquals(1, texts.size());
        // The ladder cell at column 13 shows level text 20 once, and the walks away and back page
        // nothing.
        assertEquals(game.levelText(20), texts.elementAt(0));
        assertEquals(0, game.walkTo(10).size());
        assertEquals(0, game.walkTo(13).size());
    }

    @Test
    public void theOnceTextDoesNotShowWithGameMessagesOff() throws Exception {
        Game game = start();
        // toggleGameMessages turns messages off from the main menu before play, so the same walk
        // shows no text.
        game.toggleGameMessages();
        game.play(1);
        assertEquals(0, game.walkTo(13).size());
    }
}
