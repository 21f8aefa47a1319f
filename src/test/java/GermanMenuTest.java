import phone.Game;
import phone.MenuTests;

/** The splash and the menus of the German program. */
public class GermanMenuTest extends MenuTests {

    protected Game start(Object... saved) throws Exception {
        return new GermanGame(saved);
    }

    protected String settingsStore() {
        return "Einstellungen";
    }
}
