package unnamed;

import phone.Game;
import phone.MenuTests;

/** The splash and the menus of the English program. */
public class EnglishMenuTest extends MenuTests {

    protected Game start(Object... saved) throws Exception {
        return new EnglishGame(saved);
    }

    protected String settingsStore() {
        return "Settings";
    }
}
