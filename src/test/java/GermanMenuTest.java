import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import phone.Phone;
import phone.PhoneRunner;

/** The German program's splash and menus, from its own MIDlet. */
@RunWith(PhoneRunner.class)
public class GermanMenuTest {

    static int screen() throws Exception {
        return Phone.getInt(GameController.class, "screenState");
    }

    static void awaitScreen(final int state) {
        Phone.await("screen " + state, () -> screen() == state);
    }

    static Phone atMainMenu(Object... saved) throws Exception {
        Phone phone = Phone.german(saved);
        awaitScreen(10);
        return phone;
    }

    static String[] options() throws Exception {
        return (String[]) Phone.get(GameController.class, "optionsItems");
    }

    @Test
    public void startsAtItsMainMenuAndPaintsIt() throws Exception {
        atMainMenu().paint();
    }

    @Test
    public void mainMenuCursorWrapsAndOpensTheItem() throws Exception {
        Phone phone = atMainMenu();
        phone.tap(Phone.UP);
        assertEquals(2, Phone.getInt(GameController.class, "mainMenuIndex"));
        phone.tap(Phone.DOWN);
        assertEquals(0, Phone.getInt(GameController.class, "mainMenuIndex"));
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
        assertTrue(!phone.destroyed());
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(225);
        phone.tap(Phone.UP);
        phone.hold(Phone.FIRE);
        Phone.await("the MIDlet is destroyed", phone::destroyed);
    }

    @Test
    public void helpPagesTurnAndTheBackKeyReturns() throws Exception {
        Phone phone = atMainMenu();
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        awaitScreen(30);
        phone.tap(Phone.RIGHT);
        assertEquals(1, Phone.getInt(GameController.class, "helpPage"));
        phone.paint();
        phone.tap(Phone.FIRE);
        assertEquals(1, Phone.getInt(GameController.class, "helpPage"));
        phone.tap(Phone.UP);
        awaitScreen(10);
    }

    @Test
    public void optionTogglesChangeTheirLabelsAndAreSavedAtOnce() throws Exception {
        Phone phone = atMainMenu();
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(60);
        phone.tap(Phone.FIRE);
        assertEquals("Ton aus", options()[0]);
        assertArrayEquals(new byte[] { 0, 1 }, Phone.stored("Einstellungen"));
        phone.tap(Phone.DOWN);
        phone.tap(Phone.LEFT_SOFT);
        assertEquals("Spielnachrichten aus", options()[1]);
        assertArrayEquals(new byte[] { 0, 0 }, Phone.stored("Einstellungen"));
    }

    @Test
    public void savedOptionsAreReadWhenTheMidletStarts() throws Exception {
        Phone phone = atMainMenu("Einstellungen", new byte[] { 0, 0 });
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(60);
        assertEquals("Ton aus", options()[0]);
        assertEquals("Spielnachrichten aus", options()[1]);
    }

    @Test
    public void resettingProgressAsksAndOnlyYesClearsTheBestLevel() throws Exception {
        Phone phone = atMainMenu("LevelCompleted", new byte[] { 2 });
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(60);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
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
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        awaitScreen(90);
        assertArrayEquals(new boolean[] { true, false, false, false },
                (boolean[]) Phone.get(GameController.class, "levelUnlocked"));
    }

    @Test
    public void infoPagesTurnAndTheFirstShowsTheVersion() throws Exception {
        Phone phone = atMainMenu();
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(60);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(280);
        String[][] credits = (String[][]) Phone.get(GameController.class, "creditsLines");
        assertEquals("Ver.1.0.0", credits[0][1]);
        for (int page = 1; page < 7; page++) {
            phone.tap(Phone.RIGHT);
            assertEquals(page, Phone.getInt(GameController.class, "creditsPage"));
            phone.paint();
        }
        phone.tap(Phone.RIGHT);
        assertEquals(6, Phone.getInt(GameController.class, "creditsPage"));
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(10);
    }

    @Test
    public void levelSelectOpensLevelsUpToTheBestPlusOneOnly() throws Exception {
        Phone phone = atMainMenu("LevelCompleted", new byte[] { 1 });
        phone.tap(Phone.FIRE);
        awaitScreen(90);
        assertArrayEquals(new boolean[] { true, true, false, false },
                (boolean[]) Phone.get(GameController.class, "levelUnlocked"));
        assertEquals(1, Phone.getInt(GameController.class, "levelIndex"));
        phone.paint();
        // The locked levels 3 and 4 are skipped: the cursor wraps to Level 1.
        phone.tap(Phone.DOWN);
        assertEquals(0, Phone.getInt(GameController.class, "levelIndex"));
        phone.tap(Phone.RIGHT_SOFT);
        awaitScreen(10);
        phone.tap(Phone.FIRE);
        awaitScreen(90);
        phone.tap(Phone.FIRE);
        // Loading (110) is quick: the intro (130) may follow before the next look.
        Phone.await("level 2 loads", () -> screen() == 110 || screen() == 130);
        assertEquals(2, Actor.maxLevel);
    }

    @Test
    public void theSplashQuitsOnTheClearKey() throws Exception {
        Phone phone = atMainMenu();
        SplashCanvas splash = new SplashCanvas((CwS40MIDlet) phone.midlet);
        splash.keyPressed(Phone.CLEAR);
        Phone.await("the MIDlet is destroyed", phone::destroyed);
    }
}
