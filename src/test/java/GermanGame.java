/*
 * Adapts the shared Game view to the German program by reading its live state while a test plays.
 * The constructor builds the phone from the saved record stores and returns only once screen 10,
 * the main menu, is up. Most getters then read one value per call, either from GameController
 * through Phone by field name or straight from Actor's static fields and its player. Each read is
 * a snapshot that can change on the next tick.
 */
import javax.microedition.lcdui.Image;

import phone.Game;
import phone.Phone;

/** The German program, read through GameController's and Actor's own fields. */
public class GermanGame extends Game {

    public GermanGame(Object... saved) throws Exception {
        // Phone.german gets the saved record stores before the MIDlet starts; they come as name
        // and bytes pairs, as in start("LevelCompleted", new byte[] { 1 }).
        super(Phone.german(saved));
        awaitScreen(10);
    }

    public int tileSize() {
        // col() and row() divide pixels by this, so an x of 102 is column 17.
        return 6;
    }

    public int screen() throws Exception {
        return Phone.getInt(GameController.class, "screenState");
    }

    public String message() throws Exception {
        return (String) Phone.get(GameController.class, "currentText");
    }

    public String levelText(int index) {
        return Actor.texts[index];
    }

    public int levelCursor() throws Exception {
        return Phone.getInt(GameController.class, "levelIndex");
    }

    public boolean[] levelsOpen() throws Exception {
        return (boolean[]) Phone.get(GameController.class, "levelUnlocked");
    }

    public int floor() {
        return Actor.currentFloor;
    }

    public int lives() {
        return Actor.lives;
    }

    public long doubleTapDeadline() throws Exception {
        // The field comes back as a Long and is unboxed; afterDoubleTapWindow compares it with
        // System.currentTimeMillis().
        return ((Long) Phone.get(GameController.class, "lastActionTime")).longValue();
    }

    public int textMode() throws Exception {
        return Phone.getInt(GameController.class, "textMode");
    }

    public int health() {
        return Actor.player.health;
    }

    public int frame() {
        // The mask returns the low eight bits unsigned, so a value whose byte is -119 reads as
        // 137, the JUMP frame.
        return Actor.player.frame & 0xFF;
    }

    public boolean facingLeft() {
        return Actor.player.facingLeft;
    }

    public boolean hasWhip() {
        return Actor.player.hasWeapon;
    }

    public int frameTicks() {
        return Actor.player.frameTimer;
    }

    public int x() {
        return Actor.player.posX;
    }

    public int y() {
        return Actor.player.posY;
    }

    public int actorFrame(int floor, int slot) {
        Actor actor = Actor.floorActors[floor][slot];
        // The same mask as frame() applies to an actor that is there.
        return actor == null ? -1 : actor.frame & 0xFF;
    }

    public int actorHealth(int floor, int slot) {
        // There is no null check here, so the slot must hold an actor.
        return Actor.floorActors[floor][slot].health;
    }

    public Image paintAll() throws Exception {
        // Set before paint() so that this paint draws the whole frame the tests count pixels in.
        Phone.set(GameController.class, "fullRedraw", Boolean.TRUE);
        return phone.paint();
    }

    public int mainMenuRows() {
        return 3;
    }

    public int mainMenuCursor() throws Exception {
        return Phone.getInt(GameController.class, "mainMenuIndex");
    }

    public int helpPages() {
        return 2;
    }

    public int helpPage() throws Exception {
        return Phone.getInt(GameController.class, "helpPage");
    }

    public String[] optionLabels() throws Exception {
        return (String[]) Phone.get(GameController.class, "optionsItems");
    }

    public String[] offLabels() {
        // Index 0 is sound, the first row of the options; index 1 is game messages, one row down.
        return new String[] { "Ton aus", "Spielnachrichten aus" };
    }

    /** "Info und Support" is the last row of the options. */
    public void openInfo() throws Exception {
        openOptions();
        // UP from the first row wraps to the last one, so a single UP and FIRE pick it.
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        awaitScreen(280);
    }

    public int infoPages() {
        return 7;
    }

    public int infoPage() throws Exception {
        return Phone.getInt(GameController.class, "creditsPage");
    }

    public String versionLine() throws Exception {
        // Row 0 is the first info page; element 1 of it must end in the suite's version.
        return ((String[][]) Phone.get(GameController.class, "creditsLines"))[0][1];
    }

    public int chosenLevel() {
        // After the second row of the list is picked, this reads 2.
        return Actor.maxLevel;
    }

    public void pressOnANewSplash(int keyCode) {
        // The new canvas is never shown; keyPressed is called on it directly while the main menu
        // is already running.
        new SplashCanvas((CwS40MIDlet) phone.midlet).keyPressed(keyCode);
    }
}
