import phone.Game;
import phone.LevelCycleTests;

/** The level cycle in the German program. */
public class GermanLevelTest extends LevelCycleTests {

    protected Game start(Object... saved) throws Exception {
        return new GermanGame(saved);
    }
}
