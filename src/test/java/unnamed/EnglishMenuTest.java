package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.melrotia.catwoman.CwS40MIDlet;

import phone.Phone;
import phone.PhoneRunner;

/** The English program's splash and menus, from its own MIDlet. */
@RunWith(PhoneRunner.class)
public class EnglishMenuTest {

    static void awaitScreen(final int state) {
        Phone.await("screen " + state, () -> GameScreen.screenState == state);
    }

    static Phone atMainMenu(Object... saved) throws Exception {
        Phone phone = Phone.english(saved);
        awaitScreen(10);
        return phone;
    }

    /** Main menu rows: 0 Start Game, 1 Instructions, 2 About and Support, 3 Options. */
    static void open(Phone phone, int row, int state) throws Exception {
        for (int i = 0; i < row; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
        awaitScreen(state);
    }

    @Test
    public void startsAtItsMainMenuAndPaintsIt() throws Exception {
        atMainMenu().paint();
    }

    @Test
    public void mainMenuCursorWrapsAndOpensTheItem() throws Exception {
        Phone phone = atMainMenu();
        phone.tap(Phone.UP);
        assertEquals(3, GameScreen.mainMenuSelection);
        phone.tap(Phone.DOWN);
        assertEquals(0, GameScreen.mainMenuSelection);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.LEFT_SOFT);
        awaitScreen(30);
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(10);
        phone.tap(Phone.FIRE);
        awaitScreen(30);
    }

    @Test
    public void exitAsksFirstThenYesQuits() throws Exception {
        Phone phone = atMainMenu();
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(225);
        phone.paint();
        phone.tap(Phone.FIRE);
        awaitScreen(10);
        assertFalse(phone.destroyed());
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(225);
        phone.tap(Phone.UP);
        phone.hold(Phone.FIRE);
        Phone.await("the MIDlet is destroyed", phone::destroyed);
    }

    @Test
    public void instructionPagesTurnAndTheBackKeyReturns() throws Exception {
        Phone phone = atMainMenu();
        open(phone, 1, 30);
        for (int page = 1; page < 4; page++) {
            phone.tap(Phone.RIGHT);
            assertEquals(page, GameScreen.instructionPage);
            phone.paint();
        }
        phone.tap(Phone.FIRE);
        assertEquals(3, GameScreen.instructionPage);
        phone.tap(Phone.LEFT);
        awaitScreen(10);
    }

    @Test
    public void optionTogglesChangeTheirLabelsAndAreSavedAtOnce() throws Exception {
        Phone phone = atMainMenu();
        open(phone, 3, 60);
        phone.tap(Phone.FIRE);
        assertEquals("Sound Off", GameScreen.optionItems[0]);
        assertArrayEquals(new byte[] { 0, 1 }, Phone.stored("Settings"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.LEFT_SOFT);
        assertEquals("Game Messages Off", GameScreen.optionItems[1]);
        assertArrayEquals(new byte[] { 0, 0 }, Phone.stored("Settings"));
    }

    @Test
    public void savedOptionsAreReadWhenTheMidletStarts() throws Exception {
        Phone phone = atMainMenu("Settings", new byte[] { 0, 0 });
        open(phone, 3, 60);
        assertEquals("Sound Off", GameScreen.optionItems[0]);
        assertEquals("Game Messages Off", GameScreen.optionItems[1]);
    }

    @Test
    public void resettingProgressAsksAndOnlyYesClearsTheBestLevel() throws Exception {
        Phone phone = atMainMenu("LevelCompleted", new byte[] { 2 });
        open(phone, 3, 60);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(70);
        phone.tap(Phone.FIRE);
        awaitScreen(60);
        assertArrayEquals(new byte[] { 2 }, Phone.stored("LevelCompleted"));
        phone.tap(Phone.FIRE);
        awaitScreen(70);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(60);
        assertArrayEquals(new byte[] { 0 }, Phone.stored("LevelCompleted"));
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(10);
        open(phone, 1, 90);
        assertArrayEquals(new boolean[] { true, false, false, false }, GameScreen.levelUnlocked);
    }

    @Test
    public void aboutPagesTurnAndTheFirstShowsTheVersion() throws Exception {
        Phone phone = atMainMenu();
        open(phone, 2, 280);
        assertEquals(" ver. 1.0.0", GameScreen.aboutLines[0][1]);
        for (int page = 1; page < 9; page++) {
            phone.tap(Phone.RIGHT);
            assertEquals(page, GameScreen.aboutPage);
            phone.paint();
        }
        phone.tap(Phone.RIGHT);
        assertEquals(8, GameScreen.aboutPage);
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(10);
    }

    @Test
    public void levelSelectOpensLevelsUpToTheBestPlusOneOnly() throws Exception {
        Phone phone = atMainMenu("LevelCompleted", new byte[] { 1 });
        open(phone, 0, 90);
        assertArrayEquals(new boolean[] { true, true, false, false }, GameScreen.levelUnlocked);
        assertEquals(1, GameScreen.levelSelection);
        phone.paint();
        // The locked levels 3 and 4 are skipped: the cursor wraps to Level 1.
        phone.tap(Phone.DOWN);
        assertEquals(0, GameScreen.levelSelection);
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(10);
        open(phone, 0, 90);
        phone.tap(Phone.FIRE);
        // Loading (110) is quick: the intro (130) may follow before the next look.
        Phone.await("level 2 loads", () -> GameScreen.screenState == 110 || GameScreen.screenState == 130);
        assertEquals(2, Unit.progress);
    }

    @Test
    public void theSplashQuitsOnTheClearKey() throws Exception {
        Phone phone = atMainMenu();
        new SplashCanvas((CwS40MIDlet) phone.midlet).keyPressed(Phone.CLEAR);
        Phone.await("the MIDlet is destroyed", phone::destroyed);
    }
}
