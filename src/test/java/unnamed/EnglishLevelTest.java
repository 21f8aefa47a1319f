package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
        game.phone.midlet.getClass().getMethod("pauseApp").invoke(game.phone.midlet);
        game.awaitScreen(190);
        game.phone.midlet.getClass().getMethod("startApp").invoke(game.phone.midlet);
        game.phone.tap(Phone.LEFT_SOFT);
        game.awaitScreen(180);
        game.phone.tap(Phone.RIGHT_SOFT);
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(10);
        game.phone.midlet.getClass().getMethod("pauseApp").invoke(game.phone.midlet);
        game.phone.midlet.getClass().getMethod("startApp").invoke(game.phone.midlet);
        game.phone.tap(Phone.DOWN);
        assertEquals(1, game.mainMenuCursor());
    }
}
