package unnamed;

import phone.Game;
import phone.LevelCycleTests;

/** The level cycle in the English program. */
public class EnglishLevelTest extends LevelCycleTests {

    protected Game start(Object... saved) throws Exception {
        return new EnglishGame(saved);
    }
}
