/*
 * Runs the shared level-cycle tests against the English program by having start build an
 * EnglishGame from any saved data. It also adds one test that pauses and resumes the MIDlet, both
 * mid-level and on a menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.melrotia.catwoman.CwS40MIDlet;

import phone.Game;
import phone.LevelCycleTests;
import phone.Phone;

/** The level cycle in the English program. */
public class EnglishLevelTest extends LevelCycleTests {

    protected Game start(Object... saved) throws Exception {
        return new EnglishGame(saved);
    }

    /** The English MIDlet also pauses a running level when the platform pauses it. */
    @Test
    public void pauseAppPausesPlayAndStartAppLetsItTickAgain() throws Exception {
        final Game game = start();
        game.play(1);
        CwS40MIDlet midlet = (CwS40MIDlet) game.phone.midlet;
        midlet.pauseApp();
        // Pausing while a level runs must bring up screen 190.
        game.awaitScreen(190);
        midlet.startApp();
        game.phone.tap(Phone.LEFT_SOFT);
        game.awaitScreen(180);
        game.phone.tap(Phone.RIGHT_SOFT);
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(10);
        // A pause and resume on screen 10 must leave input working: one DOWN then moves the
        // main-menu cursor to 1.
        midlet.pauseApp();
        midlet.startApp();
        game.phone.tap(Phone.DOWN);
        assertEquals(1, game.mainMenuCursor());
    }
}
