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

    /** Until when a second press of the same direction runs (a double tap). */
    public abstract long doubleTapDeadline() throws Exception;

    /** What the end of the shown text leads to: 2 a life lost, 4 level done, 5 game over, 8 credits. */
    public abstract int textMode() throws Exception;

    public abstract int health() throws Exception;

    public abstract int frame() throws Exception;

    public abstract boolean facingLeft() throws Exception;

    public abstract boolean hasWhip() throws Exception;

    /** Ticks the player has spent in its current frame. */
    public abstract int frameTicks() throws Exception;

    /** The player's feet in pixels. */
    public abstract int x() throws Exception;

    public abstract int y() throws Exception;

    /** Frame (German) or kind (English) of the actor in that slot of a floor; -1 when empty. */
    public abstract int actorFrame(int floor, int slot) throws Exception;

    public abstract int actorHealth(int floor, int slot) throws Exception;

    /** Main menu: its rows and its cursor. */
    public abstract int mainMenuRows();

    public abstract int mainMenuCursor() throws Exception;

    /** Help pages: how many, and the one shown. */
    public abstract int helpPages();

    public abstract int helpPage() throws Exception;

    /** The labels of the two option toggles, and what they read when off. */
    public abstract String[] optionLabels() throws Exception;

    public abstract String[] offLabels();

    /** From the main menu to the info (about) pages, 280. */
    public abstract void openInfo() throws Exception;

    /** Info pages: how many, the one shown, and the line with the suite's version. */
    public abstract int infoPages();

    public abstract int infoPage() throws Exception;

    public abstract String versionLine() throws Exception;

    /** The level chosen in the level list (1-4). */
    public abstract int chosenLevel() throws Exception;

    /** Makes a new splash canvas for the running MIDlet, as its start does, and presses a key. */
    public abstract void pressOnANewSplash(int keyCode) throws Exception;

    /** From the main menu to the options: up from the first row reaches them in both programs. */
    public void openOptions() throws Exception {
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(60);
    }

    /** Toggles "game messages" in the options, from the main menu and back to it. */
    public void toggleGameMessages() throws Exception {
        openOptions();
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(10);
        phone.tap(Phone.DOWN);
    }

    /** Asks the game for a whole new frame (as on entering a scene), and paints it. */
    public abstract javax.microedition.lcdui.Image paintAll() throws Exception;

    /** The phone hides the app, as when a call comes in, and shows it again. */
    public void hide() throws Exception {
        phone.notifyCanvas("hideNotify");
    }

    public void show() throws Exception {
        phone.notifyCanvas("showNotify");
    }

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
        pageOnToPlay();
    }

    /**
     * Pages on until play goes on. Play that (re)starts shows a text a tick after 180 (the start
     * text, or the lives left), so that text is waited for first.
     */
    public void pageOnToPlay() throws Exception {
        pageUntil(200);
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
     * Walks (or sneaks, when crouched) to a column of this floor, turning back where it went
     * past. A text that the way shows stops the world; it is paged away and the walk goes on.
     * Returns the texts paged.
     */
    public Vector walkTo(final int col) throws Exception {
        Vector texts = new Vector();
        while (col() != col) {
            final boolean left = col < col();
            int key = left ? Phone.LEFT : Phone.RIGHT;
            turn(left);
            afterDoubleTapWindow();
            holdUntil(key, "the player reaches column " + col,
                    () -> (left ? col() <= col : col() >= col) || screen() != 180);
            Vector paged = pageUntil(180);
            for (int i = 0; i < paged.size(); i++) {
                texts.addElement(paged.elementAt(i));
            }
        }
        return texts;
    }

    /** Turns the player, when it faces the other way, with a tap of the direction. */
    public void turn(final boolean left) throws Exception {
        if (facingLeft() != left) {
            afterDoubleTapWindow();
            phone.tap(left ? Phone.LEFT : Phone.RIGHT);
            Phone.await("the player turns", () -> facingLeft() == left);
        }
    }

    /** Waits until a press of a direction walks again instead of running. */
    public void afterDoubleTapWindow() {
        Phone.await("the double-tap window closes", () -> System.currentTimeMillis() > doubleTapDeadline());
    }

    /** Walks from the start, through the door, to the left of floor 1. */
    public void throughTheDoor() throws Exception {
        walkTo(17);
        phone.hold(Phone.FIRE);
        Phone.await("the door leads to floor 1", () -> floor() == 1);
        phone.release(Phone.FIRE);
        Phone.await("the player stands at (6,19)", () -> col() == 6 && row() == 19 && frame() == 99);
    }

    /** Crouches where the player stands. */
    public void crouch() throws Exception {
        holdUntil(Phone.DOWN, "the player crouches", () -> frame() == 110);
    }

    /** Stands up from a crouch. */
    public void standUp() throws Exception {
        holdUntil(Phone.UP, "the player stands", () -> frame() == 99);
    }

    /**
     * The way through a level: the door to floor 1, past the guard crouching, the guard struck
     * down, the switch that opens the gate, and the goal behind it. Ends on the level's end text.
     */
    public void winLevel() throws Exception {
        throughTheDoor();
        strikeDownTheGuard();
        walkTo(16);
        phone.tap(Phone.FIRE);
        Phone.await("the gate opens", () -> actorFrame(1, 2) == 14);
        holdUntil(Phone.RIGHT, "the level is complete", () -> screen() == 240);
    }

    /** From the door on floor 1: sneaks up to the guard unseen, strikes it down and stands up. */
    public void strikeDownTheGuard() throws Exception {
        crouch();
        walkTo(10);
        phone.tap(Phone.FIRE);
        Phone.await("the guard falls", () -> actorFrame(1, 0) == 12);
        standUp();
    }

    /** Climbs the ladder at column 13 of floor 0 out of the top, onto the platform of floor 2. */
    public void climbToFloor2() throws Exception {
        walkTo(13);
        holdUntil(Phone.UP, "the player stands on the platform of floor 2",
                () -> floor() == 2 && row() == 9 && frame() == 99);
    }

    /**
     * Passes the checkpoint on floor 1, so that each new life starts there, then walks into the
     * guard's sight and stays until no life is left.
     */
    public void loseEveryLife() throws Exception {
        throughTheDoor();
        walkTo(3);
        while (true) {
            walkTo(6);
            Phone.await("the guard takes a life", () -> screen() == 240);
            if (textMode() == 5) {
                return;
            }
            pageOnToPlay();
        }
    }
}
