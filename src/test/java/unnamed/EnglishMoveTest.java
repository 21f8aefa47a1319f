package unnamed;

import phone.Game;
import phone.MoveTests;

/** Moves, floors, the guard and the world's events in the English program. */
public class EnglishMoveTest extends MoveTests {

    protected Game start(Object... saved) throws Exception {
        return new EnglishGame(saved);
    }
}
