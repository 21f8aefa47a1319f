package unnamed;

import com.melrotia.catwoman.CwS40MIDlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen canvas. Displays a studio logo before the game starts.
 */
public class SplashCanvas extends FullCanvas {

	/** Time to show splash, milliseconds. */
	public static int splashDelayMs = 1000;

	/** Screen width, pixels. */
	public final short screenWidth;
	/** Screen height, pixels. */
	public final short screenHeight;
	/** Layout constants (text lines, logo placement) and key codes. */
	public static int logoY = 45, line1Y = 5, line2Y = 15, line3Y = 25,
			line4Y = 35, studioLogoY = 47, studioTextY = 50,
			logoX = 10, studioLogoX = 74, studioTextX = 22,
			leftSoftKey = -6, rightSoftKey = -7, selectKey = -8,
			hashKey = '#';
	/** Backing MIDlet. */
	public CwS40MIDlet midlet;
	/** Logo image shown during load. */
	public Image logoImage;
	/** Studio logo image. */
	public Image studioImage;
	/** Flag: splash phase is done, game screen active. */
	public boolean visible;

	/**
	 * Creates the splash canvas and caches screen dimensions.
	 * @param owner the MIDlet that owns this canvas
	 */
	public SplashCanvas (CwS40MIDlet owner) {
		midlet = owner;
		screenWidth = (short) getWidth(); screenHeight = (short) getHeight();
	}

	/**
	 * Loads static splash image from jar resources.
	 */
	public final void loadImages () {
		try {
			// On IOException either image may stay null, and paint skips null images.
			logoImage = Image.createImage("/h.png");
			studioImage = Image.createImage("/g.png");
		} catch (IOException io) {
		}
		// serviceRepaints blocks until the splash is painted with its images, before run goes on
		// to start the game.
		repaint(); serviceRepaints();
	}

	/**
	 * Notifies that splash is hidden (app went to background).
	 */
	public final void hideNotify () {
		if (visible)
			GameScreen.advanceFlow();
	}

	/**
	 * Notifies that splash is visible (app resumed from background).
	 */
	public final void showNotify () {
		if (visible)
			GameScreen.ensureFrameTask();
	}

	/**
	 * Renders the splash screen or hands off to the game screen.
	 * @param g the graphics context
	 */
	public final void paint (Graphics g) {
		g.clipRect(0, 0, screenWidth, screenHeight);
		if (! visible) {
			final int centerX = screenWidth >> 1;
			g.setColor(0, 0, 0); g.fillRect(0, 0, screenWidth, screenHeight); g.setColor(255, 255, 255);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.drawString("Catwoman", centerX, line1Y, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u00A9 Example Pictures", centerX, line2Y, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Media Holdings Ltd.", centerX, line3Y, Graphics.TOP | Graphics.HCENTER);
			g.drawString("All Rights Reserved", centerX, line4Y, Graphics.TOP | Graphics.HCENTER);
			if (logoImage != null) g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.HCENTER);
			if (studioImage != null) g.drawImage(studioImage, studioLogoX, studioLogoY, Graphics.TOP | Graphics.LEFT);
			g.setColor(72, 174, 255);
			// The studio name is drawn only with its logo, one pixel right of and above
			// studioTextX/studioTextY.
			if (studioImage != null) g.drawString("Nimbus Studio", studioTextX + 1, studioTextY - 1, Graphics.TOP | Graphics.LEFT);
			
		} else {
			// The splash images are dropped once the game screen takes over, so they can be
			// collected.
			logoImage = null; studioImage = null;
			GameScreen.render(g);
		}
	}

	/** Key tracking state (0 to 4). */
	public int state;
	/** Physical key currently held (0 if none). */
	public int heldKey;
	/** Physical key of a second press while another is held (0 if none). */
	public int pendingKey;

	/**
	 * Tracks held and pending keys across press (kind 1 or 2) and
	 * release (kind 3) events.
	 * @param kind event kind
	 * @param key physical key code
	 */
	private final void handleKeyEvent (int kind, int key) {
		// States: 0 no key, 1 press not yet dispatched, 2 key held, 3 release due, 4 released
		// before its press was dispatched.
		switch (state) {
		case 0:
			switch (kind) {
			case 1:
			// Kind 2 is handled the same as a press.
			case 2:
				heldKey = key;
				state = 1;
				break;
			}
			break;
		case 1:
			switch (kind) {
			case 1:
			case 2:
				if (key == heldKey)
					break;
				heldKey = key;
				break;
			case 3:
				if (key == pendingKey)
					pendingKey = 0;
				else if (key == heldKey)
					state = 4;
				break;
			}
			break;
		case 2:
			switch (kind) {
			case 1:
			case 2:
				if (key == heldKey)
					break;
				pendingKey = key;
				state = 3;
				break;
			case 3:
				if (key == heldKey)
					state = 3;
				else if (key == pendingKey)
					pendingKey = 0;
				break;
			}
			break;
		case 3:
			switch (kind) {
			case 1:
			case 2:
				pendingKey = key;
				break;
			case 3:
				if (key == pendingKey)
					pendingKey = 0;
				break;
			}
			break;
		case 4:
			switch (kind) {
			case 1:
			case 2:
				pendingKey = key;
				if (key != heldKey)
					state = 4;
				break;
			case 3:
				if (key == pendingKey)
					pendingKey = 0;
				break;
			}
			break;
		}
	}

	/**
	 * Set by {@link #update()} when state 4 resolves back to state 2.
	 */
	public boolean triggered;

	/**
	 * Advances the key state and dispatches the resulting key to the game.
	 */
	public final void update () {
		triggered = false;
		// Works on copies of the three fields and writes them all back together before
		// dispatching.
		int key = heldKey, pk = pendingKey, st = state;
		int action = translateKey(key);
		int dispatch = -1;
		switch (st) {
			case 1: dispatch = 0; st = 2; break;
			// After the release goes out, a pending key becomes the new held key and passes
			// through state 1 again. With no pending key, tracking resets to 0.
			case 3: dispatch = 2; if (pk != 0) { key = pk; pk = 0; st = 1; }
			else { key = 0; st = 0; } break;
			// The late press is dispatched now and its release on the next update. When triggered,
			// the key stays held in state 2 instead.
			case 4: st = 3; if (key == pk && (action == 2 || action == 5)) {
			triggered = true; pk = 0; st = 2;
			} dispatch = 0; break;
		}
		heldKey = key; pendingKey = pk; state = st;
		if (dispatch == 0) {
			GameScreen.handleKeyPress(action);
		} else if (dispatch == 2) {
			// A release only sets keyHandled while screenState is 180.
			if (GameScreen.screenState == 180)
				GameScreen.keyHandled = true;
		}
	}

	/**
	 * Intercepts key press to dismiss splash or select item.
	 * @param keyCode the key code
	 */
	public final void keyPressed (int keyCode) {
		// Until the splash phase ends, key events never reach the tracker.
		if (visible)
			handleKeyEvent(1, keyCode);
		else if (translateKey(keyCode) == -897646381)
			midlet.quit();
	}

	/**
	 * Intercepts key release to stop continuous input.
	 * @param keyCode the key code
	 */
	public final void keyReleased (int keyCode) {
		if (visible)
			handleKeyEvent(3, keyCode);
	}
	
	
	
	/** Maps soft keys, '#' and GAME_D to internal codes; other keys to their game action or raw code. */
	private final int translateKey(int key) {
		if (key == leftSoftKey) 
			return -897646383;
		else if (key == rightSoftKey) 
			return -897646382;
		else if (key == selectKey) 
			return -897646381;
		else if (key == hashKey) 
			return -897646380;
		else if (key == 0) 
			return 0;
		else {
			int action = getGameAction(key);
			// GAME_D yields the same code as '#'.
			if (action == GAME_D) 
				return -897646380;
			else if (action != 0) 
				return action;
			else 
				return key;
		}
	}

}
