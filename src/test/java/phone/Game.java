package phone;

import java.util.Vector;

/**
 * What a test reads of one program while a player plays it. Both programs run the same level
 * data, so the level and move tests are written once against this view; GermanGame and
 * EnglishGame read each program's own fields.
 */
public abstract class Game {

    public final Phone phone;

    protected Game(Phone phone) {
        this.phone = phone;
    }

    /** Pixels a map cell takes. */
    public abstract int tileSize();

    public abstract int screen() throws Exception;

    /** The message shown, or the last one. */
    public abstract String message() throws Exception;

    /** The current level's text with that index. */
    public abstract String levelText(int index) throws Exception;

    /** The cursor of the level list, which the game-over menu shares. */
    public abstract int levelCursor() throws Exception;

    public abstract boolean[] levelsOpen() throws Exception;

    public abstract int floor() throws Exception;

    public abstract int lives() throws Exception;

    public abstract int health() throws Exception;

    public abstract int frame() throws Exception;

    public abstract boolean facingLeft() throws Exception;

    public abstract boolean hasWhip() throws Exception;

    /** The player's feet in pixels. */
    public abstract int x() throws Exception;

    public abstract int y() throws Exception;

    /** Frame (German) or kind (English) of the actor in that slot of a floor; -1 when empty. */
    public abstract int actorFrame(int floor, int slot) throws Exception;

    public abstract int actorHealth(int floor, int slot) throws Exception;

    /**
     * Toggles "game messages" in the options, from the main menu and back to it. Going up from
     * the first row of the main menu reaches Options in both programs.
     */
    public void toggleGameMessages() throws Exception {
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(60);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(10);
        phone.tap(Phone.DOWN);
    }

    /** Asks the game for a whole new frame (as on entering a scene), and paints it. */
    public abstract javax.microedition.lcdui.Image paintAll() throws Exception;

    public int col() throws Exception {
        return x() / tileSize();
    }

    public int row() throws Exception {
        return y() / tileSize();
    }

    public void awaitScreen(final int state) {
        Phone.await("screen " + state, () -> screen() == state);
    }

    /** From the main menu: opens the level list and chooses a level. */
    public void chooseLevel(int level) throws Exception {
        phone.tap(Phone.FIRE);
        awaitScreen(90);
        while (levelCursor() < level - 1) {
            phone.tap(Phone.DOWN);
        }
        while (levelCursor() > level - 1) {
            phone.tap(Phone.UP);
        }
        phone.tap(Phone.FIRE);
    }

    /**
     * Pages on through every message (with the left soft key) until the screen is one of the
     * given ones; returns the messages seen, in order.
     */
    public Vector pageUntil(final int... states) throws Exception {
        Vector seen = new Vector();
        long deadline = System.currentTimeMillis() + Phone.DEADLINE_MS;
        while (true) {
            int state = screen();
            for (int i = 0; i < states.length; i++) {
                if (state == states[i]) {
                    return seen;
                }
            }
            if (state == 150 || state == 200 || state == 240) {
                if (!message().equals(seen.isEmpty() ? null : seen.lastElement())) {
                    seen.addElement(message());
                }
                phone.tap(Phone.LEFT_SOFT);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("stuck on screen " + state + " after " + seen);
            }
            Thread.yield();
        }
    }

    /** From the main menu into play (180) of a level, past its intro and its start text. */
    public void play(int level) throws Exception {
        chooseLevel(level);
        pageUntil(180);
    }

    /** Holds a key until the condition holds, then lets it go. */
    public void holdUntil(int keyCode, String what, Phone.Condition condition) throws Exception {
        phone.hold(keyCode);
        try {
            Phone.await(what, condition);
        } finally {
            phone.release(keyCode);
        }
    }

    /**
     * Walks (or sneaks, when crouched) to a column of this floor. A text that the way shows
     * stops the world; it is paged away and the walk goes on.
     */
    public void walkTo(final int col) throws Exception {
        final int key = col > col() ? Phone.RIGHT : Phone.LEFT;
        if (facingLeft() != (key == Phone.LEFT)) {
            phone.tap(key);
            Phone.await("the player turns", () -> facingLeft() == (key == Phone.LEFT));
        }
        while (col() != col) {
            holdUntil(key, "the player reaches column " + col, () -> col() == col || screen() != 180);
            pageUntil(180);
        }
    }

    /** Walks from the start, through the door, to the left of floor 1. */
    public void throughTheDoor() throws Exception {
        walkTo(17);
        phone.hold(Phone.FIRE);
        Phone.await("the door leads to floor 1", () -> floor() == 1);
        phone.release(Phone.FIRE);
        Phone.await("the player stands at (6,19)", () -> col() == 6 && row() == 19 && frame() == 99);
    }
}
