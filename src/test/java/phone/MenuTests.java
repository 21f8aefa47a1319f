/*
 * Drives each program's splash and menus with key taps and checks the outcome by screen number,
 * cursor, option labels and record-store bytes. Each test starts a fresh program through start,
 * which the German and English subclasses supply, sometimes with record stores filled beforehand.
 * It then moves with the shared Game helpers, which block until the awaited screen comes. Screen
 * 10 is the main menu every test starts on and many return to.
 */
package phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The splash and the menus of each program, from its own MIDlet. GermanMenuTest and
 * EnglishMenuTest run these for their program.
 */
@RunWith(PhoneRunner.class)
public abstract class MenuTests {

    /** Starts the program at its main menu; saved: record stores and their record 1. */
    protected abstract Game start(Object... saved) throws Exception;

    @Test
    public void startsAtItsMainMenuAndPaintsIt() throws Exception {
        // The only check is that painting the fresh main menu does not throw.
        start().phone.paint();
    }

    @Test
    public void mainMenuCursorWrapsAndOpensTheItem() throws Exception {
        Game game = start();
        game.phone.tap(Phone.UP);
        // In the German program, three rows mean the cursor reads 2 after one UP from row 0.
        assertEquals(game.mainMenuRows() - 1, game.mainMenuCursor());
        game.phone.tap(Phone.DOWN);
        assertEquals(0, game.mainMenuCursor());
        game.phone.tap(Phone.DOWN);
        // The second row opens with the left soft key as well as with FIRE; both reach screen 30,
        // and the right soft key leads back.
        game.phone.tap(Phone.LEFT_SOFT);
        game.awaitScreen(30);
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(10);
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(30);
    }

    @Test
    public void exitAsksFirstThenYesQuits() throws Exception {
        Game game = start();
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(225);
        // The question is painted once; FIRE on the row it opens on goes back to the menu and
        // leaves the MIDlet running.
        game.phone.paint();
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(10);
        assertFalse(game.phone.destroyed());
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(225);
        game.phone.tap(Phone.UP);
        // UP moves to the other row, and FIRE is held until the MIDlet reports it was destroyed.
        game.phone.hold(Phone.FIRE);
        Phone.await("the MIDlet is destroyed", game.phone::destroyed);
    }

    @Test
    public void helpPagesTurnAndTheBackKeyReturns() throws Exception {
        Game game = start();
        game.phone.tap(Phone.DOWN);
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(30);
        // Help opens on page 0, so the loop starts at 1 and each RIGHT turns one page.
        for (int page = 1; page < game.helpPages(); page++) {
            game.phone.tap(Phone.RIGHT);
            assertEquals(page, game.helpPage());
            game.phone.paint();
        }
        // FIRE on the last page neither turns it nor leaves it.
        game.phone.tap(Phone.FIRE);
        assertEquals(game.helpPages() - 1, game.helpPage());
        // UP leaves the help for the main menu.
        game.phone.tap(Phone.UP);
        game.awaitScreen(10);
    }

    @Test
    public void optionTogglesChangeTheirLabelsAndAreSavedAtOnce() throws Exception {
        Game game = start();
        game.openOptions();
        // FIRE on row 0 turns sound off, and the store is written at once: byte 0 is sound, byte 1
        // game messages, 1 meaning on.
        game.phone.tap(Phone.FIRE);
        assertEquals(game.offLabels()[0], game.optionLabels()[0]);
        assertArrayEquals(new byte[] { 0, 1 }, Phone.stored(settingsStore()));
        game.phone.tap(Phone.DOWN);
        // The left soft key toggles game messages just as FIRE toggled sound.
        game.phone.tap(Phone.LEFT_SOFT);
        assertEquals(game.offLabels()[1], game.optionLabels()[1]);
        assertArrayEquals(new byte[] { 0, 0 }, Phone.stored(settingsStore()));
    }

    @Test
    public void savedOptionsAreReadWhenTheMidletStarts() throws Exception {
        // Both options are stored as 0 before start, so both labels must read off as soon as the
        // options open.
        Game game = start(settingsStore(), new byte[] { 0, 0 });
        game.openOptions();
        assertEquals(game.offLabels()[0], game.optionLabels()[0]);
        assertEquals(game.offLabels()[1], game.optionLabels()[1]);
    }

    @Test
    public void resettingProgressAsksAndOnlyYesClearsTheBestLevel() throws Exception {
        Game game = start("LevelCompleted", new byte[] { 2 });
        game.openOptions();
        game.phone.tap(Phone.DOWN);
        game.phone.tap(Phone.DOWN);
        // Two DOWNs reach the third row, which asks first on screen 70.
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(70);
        // FIRE on the row the question opens on declines; back on screen 60, the best level is
        // still 2.
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(60);
        assertArrayEquals(new byte[] { 2 }, Phone.stored("LevelCompleted"));
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(70);
        // UP selects the other row, and confirming it writes 0 as the best level.
        game.phone.tap(Phone.UP);
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(60);
        assertArrayEquals(new byte[] { 0 }, Phone.stored("LevelCompleted"));
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(10);
        // From the main menu, DOWN then FIRE opens screen 90, the level list, on this path.
        game.phone.tap(Phone.DOWN);
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(90);
        // With the best level at 0, only level 1 is open.
        assertArrayEquals(new boolean[] { true, false, false, false }, game.levelsOpen());
    }

    @Test
    public void infoPagesTurnAndTheFirstShowsTheVersion() throws Exception {
        Game game = start();
        game.openInfo();
        // The line itself is the failure message, so a mismatch shows what was read.
        assertTrue(game.versionLine(), game.versionLine().endsWith("1.0.0"));
        for (int page = 1; page < game.infoPages(); page++) {
            game.phone.tap(Phone.RIGHT);
            assertEquals(page, game.infoPage());
            game.phone.paint();
        }
        // RIGHT on the last info page stays there.
        game.phone.tap(Phone.RIGHT);
        assertEquals(game.infoPages() - 1, game.infoPage());
        // The right soft key leaves the info pages for the main menu.
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(10);
    }

    @Test
    public void levelSelectOpensLevelsUpToTheBestPlusOneOnly() throws Exception {
        final Game game = start("LevelCompleted", new byte[] { 1 });
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(90);
        // A best of 1 opens levels 1 and 2, and the list opens on index 1, the highest open level.
        assertArrayEquals(new boolean[] { true, true, false, false }, game.levelsOpen());
        assertEquals(1, game.levelCursor());
        game.phone.paint();
        // The locked levels 3 and 4 are skipped: the cursor wraps to Level 1.
        game.phone.tap(Phone.DOWN);
        assertEquals(0, game.levelCursor());
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(10);
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(90);
        // After leaving the list and opening it again, FIRE picks the row the cursor opens on,
        // level 2.
        game.phone.tap(Phone.FIRE);
        // Loading (110) is quick: the intro (130) and its first text (150) may follow before the
        // next look.
        Phone.await("level 2 loads", () -> game.screen() >= 110);
        // At this point the screen may already be 110, 130 or 150.
        assertEquals(2, game.chosenLevel());
    }

    @Test
    public void theSplashQuitsOnTheClearKey() throws Exception {
        Game game = start();
        // CLEAR goes to a newly made splash canvas rather than the one from start, and the MIDlet
        // must then end.
        game.pressOnANewSplash(Phone.CLEAR);
        Phone.await("the MIDlet is destroyed", game.phone::destroyed);
    }

    /** The record store of the options, which the next test fills before the MIDlet starts. */
    protected abstract String settingsStore();
}
