package unnamed;

import javax.microedition.lcdui.Image;

import com.melrotia.catwoman.CwS40MIDlet;

import phone.Game;
import phone.Phone;

/** The English program, read through GameScreen's and Unit's own fields. */
public class EnglishGame extends Game {

    public EnglishGame(Object... saved) throws Exception {
        super(Phone.english(saved));
        awaitScreen(10);
    }

    public int tileSize() {
        return 5;
    }

    public int screen() {
        return GameScreen.screenState;
    }

    public String message() {
        return GameScreen.currentMessage;
    }

    public String levelText(int index) {
        return Unit.texts[index];
    }

    public int levelCursor() {
        return GameScreen.levelSelection;
    }

    public boolean[] levelsOpen() {
        return GameScreen.levelUnlocked;
    }

    public int floor() {
        return Unit.currentLevel;
    }

    public int lives() {
        return Unit.lives;
    }

    public long doubleTapDeadline() throws Exception {
        return GameScreen.lastKeyTimeMs;
    }

    public int textMode() throws Exception {
        return GameScreen.messageMode;
    }

    public int health() {
        return Unit.player.health;
    }

    public int frame() {
        return Unit.player.unitKind & 0xFF;
    }

    public boolean facingLeft() {
        return Unit.player.facingLeft;
    }

    public boolean hasWhip() {
        return Unit.player.hasWeapon;
    }

    public int frameTicks() {
        return Unit.player.stepCount;
    }

    public int x() {
        return Unit.player.posX;
    }

    public int y() {
        return Unit.player.posY;
    }

    public int actorFrame(int floor, int slot) {
        Unit unit = Unit.levelUnits[floor][slot];
        return unit == null ? -1 : unit.unitKind & 0xFF;
    }

    public int actorHealth(int floor, int slot) {
        return Unit.levelUnits[floor][slot].health;
    }

    public Image paintAll() throws Exception {
        GameScreen.redrawAll = true;
        return phone.paint();
    }

    public int mainMenuRows() {
        return 4;
    }

    public int mainMenuCursor() {
        return GameScreen.mainMenuSelection;
    }

    public int helpPages() {
        return 4;
    }

    public int helpPage() {
        return GameScreen.instructionPage;
    }

    public String[] optionLabels() {
        return GameScreen.optionItems;
    }

    public String[] offLabels() {
        return new String[] { "Sound Off", "Game Messages Off" };
    }

    /** "About and Support" is row 2 of the main menu. */
    public void openInfo() throws Exception {
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        awaitScreen(280);
    }

    public int infoPages() {
        return 9;
    }

    public int infoPage() {
        return GameScreen.aboutPage;
    }

    public String versionLine() {
        return GameScreen.aboutLines[0][1];
    }

    public int chosenLevel() {
        return Unit.progress;
    }

    public void pressOnANewSplash(int keyCode) {
        new SplashCanvas((CwS40MIDlet) phone.midlet).keyPressed(keyCode);
    }
}
