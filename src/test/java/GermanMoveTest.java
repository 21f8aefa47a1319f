import phone.Game;
import phone.MoveTests;

/** Moves, floors, the guard and the world's events in the German program. */
public class GermanMoveTest extends MoveTests {

    protected Game start(Object... saved) throws Exception {
        return new GermanGame(saved);
    }
}
