package phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The level cycle, run in each program with the suite's /m and /l: level list, intro, play,
 * goal, game over and pause. GermanLevelTest and EnglishLevelTest run these for their program.
 */
@RunWith(PhoneRunner.class)
public abstract class LevelCycleTests {

    /** Colours of the placeholder art: the player's sprite and the ground cells. */
    static final int PLAYER = 0xFFFFFF, GROUND = 0x785028;

    /** The health bar's colours: closing in on the new width, then held after a hit. */
    static final int BAR_SHRINKING = 0xC33232, BAR_HIT = 0xFF0000;

    /** Starts the program at its main menu; saved: record stores and their record 1. */
    protected abstract Game start(Object... saved) throws Exception;

    @Test
    public void theIntroShowsItsTwoTitleTextsAndEndsByItself() throws Exception {
        final Game game = start();
        game.chooseLevel(1);
        Phone.await("the first title text", () -> game.screen() == 150);
        Vector first = game.pageUntil(130);
        // No key ends the intro: fire and a direction are not taken as a skip.
        game.phone.tap(Phone.FIRE);
        game.phone.tap(Phone.RIGHT);
        assertTrue(game.screen() == 130 || game.screen() == 150);
        Vector rest = game.pageUntil(200);
        assertEquals(game.levelText(13), first.elementAt(0));
        assertEquals(game.levelText(14), rest.elementAt(0));
        assertEquals(1, rest.size());
    }

    @Test
    public void playBeginsWithTheStartTextAndPaintsTheWorldAndThePlayer() throws Exception {
        final Game game = start();
        game.chooseLevel(1);
        game.pageUntil(200);
        assertEquals(game.levelText(0), game.message());
        game.pageUntil(180);
        Phone.await("the world and the player are painted", () -> {
            Image frame = game.paintAll();
            return count(frame, GROUND) > 0 && count(frame, PLAYER) == 6 * 18;
        });
    }

    @Test
    public void reachingTheGoalCompletesTheLevelAndOpensTheNext() throws Exception {
        Game game = start();
        game.play(1);
        game.winLevel();
        assertEquals(game.levelText(2), game.message());
        assertArrayEquals(new byte[] { 1 }, Phone.stored("LevelCompleted"));
        game.pageUntil(90);
        assertArrayEquals(new boolean[] { true, true, false, false }, game.levelsOpen());
    }

    @Test
    public void theLastLevelEndsInTheCredits() throws Exception {
        Game game = start("LevelCompleted", new byte[] { 3 });
        game.play(4);
        game.winLevel();
        assertArrayEquals(new byte[] { 4 }, Phone.stored("LevelCompleted"));
        game.pageUntil(280);
    }

    @Test
    public void losingEveryLifeOffersTryAgainWithLivesRefilled() throws Exception {
        final Game game = start("LevelCompleted", new byte[] { 2 });
        game.play(3);
        game.loseEveryLife();
        // The game-over menu opens on "Try again", even after level 3.
        game.pageUntil(270);
        assertEquals(0, game.levelCursor());
        game.phone.paint();
        game.phone.tap(Phone.FIRE);
        game.pageOnToPlay();
        assertEquals(9, game.lives());
        assertEquals(5, game.health());
    }

    @Test
    public void theGameOverMenusOtherRowReturnsToTheMainMenu() throws Exception {
        Game game = start("LevelCompleted", new byte[] { 3 });
        game.play(4);
        game.loseEveryLife();
        game.pageUntil(270);
        game.phone.tap(Phone.DOWN);
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(10);
    }

    @Test
    public void playPausesOnTheBackKeyAndWhenThePhoneHidesIt() throws Exception {
        final Game game = start();
        game.play(1);
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(190);
        game.phone.paint();
        game.phone.tap(Phone.LEFT_SOFT);
        game.awaitScreen(180);
        game.hide();
        game.awaitScreen(190);
        game.show();
        game.phone.tap(Phone.FIRE);
        game.awaitScreen(180);
        // Ticking again: the player walks.
        final int x = game.x();
        game.holdUntil(Phone.RIGHT, "the player walks", () -> game.x() > x);
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(190);
        game.phone.tap(Phone.RIGHT_SOFT);
        game.awaitScreen(10);
        // Hidden on a menu, the game stops ticking; shown again, it ticks and takes keys.
        game.hide();
        game.show();
        game.phone.tap(Phone.DOWN);
        assertEquals(1, game.mainMenuCursor());
    }

    static int count(Image image, int rgb) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }
}
