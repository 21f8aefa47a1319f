/*
 * Full-screen canvas that draws a credits splash until ready is set, then hands painting to
 * GameController. Key events go through handleKeyEvent, a state machine under the object's lock
 * that keeps a current key, a pending second key and a state from 0 to 4. processKeys reads and
 * advances that state, then sends at most one press or release to GameController outside the lock.
 * Before ready, keys are not tracked, and only the key that maps to the select code does anything:
 * it quits the midlet.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {
  /**
   * Milliseconds that CwS40MIDlet.run adds to the current time to compute the game start time.
   */
  public static int splashDuration = 1000;

  final short width;
  final short height;

  private static int logoY = 4;
  private static int creditsLine1Y = 40;
  private static int creditsLine2Y = 56;
  private static int creditsLine3Y = 72;
  private static int creditsLine4Y = 88;
  private static int brandImageY = 108;
  private static int brandTextY = 111;
  private static int brandImageX = 20;
  private static int brandTextX = brandImageX + 23;

  /**
   * Raw key codes that mapKeyCode checks before it falls back to getGameAction.
   */
  private static int leftKeyCode = -6;
  private static int rightKeyCode = -7;
  private static int fireKeyCode = -8;
  private static int hashKeyCode = '#';

  private CwS40MIDlet midlet;

  /**
   * Until true, paint draws the splash and keys only check for quit; once true, painting and key
   * tracking go to GameController.
   */
  boolean ready;

  Image logoImage;
  Image brandImage;

  private int currentKey;

  /**
   * A second key pressed while currentKey is held or awaiting release; 0 means none.
   */
  private int pendingKey;

  private int keyState;

  /**
   * Cleared at the start of each processKeys call and set only when a LEFT or RIGHT key that was
   * released and pressed again before its first press was processed is treated as still held.
   */
  public boolean longPress;

  public SplashCanvas(CwS40MIDlet midlet) {
    this.midlet = midlet;

    this.width = (short) getWidth();
    this.height = (short) getHeight();
  }

  /**
   * An IOException leaves the images null, and paint skips null images, so the splash still shows
   * its text.
   */
  void loadImages() {
    try {
      logoImage = Image.createImage("/h");
      brandImage = Image.createImage("/g");
    } catch (IOException exception) {
      // Ignore
    }

    // serviceRepaints blocks until the pending paint is done, so the splash is on screen before
    // the game start time is computed.
    repaint();
    serviceRepaints();
  }

  protected void hideNotify() {
    if (ready) {
      GameController.onResume();
    }
  }

  protected void showNotify() {
    if (ready) {
      GameController.ensureTimer();
    }
  }

  public final void paint(Graphics graphics) {
    graphics.clipRect(0, 0, width, height);

    if (ready) {
      // Dropping the splash images here lets them be garbage collected once the game draws.
      logoImage = null;
      brandImage = null;

      GameController.paint(graphics);
    } else {
      final int xc = width / 2;

      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, width, height);

      graphics.setColor(0xffffff);

      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
          Font.SIZE_SMALL));

      int stringAnchor = Graphics.HCENTER | Graphics.TOP;

      graphics.drawString("Catwoman", xc, creditsLine1Y, stringAnchor);
      graphics.drawString("© Example Pictures", xc, creditsLine2Y, stringAnchor);
      graphics.drawString("Holding Corp.", xc, creditsLine3Y,
          stringAnchor);
      graphics.drawString("Alle Rechte vorbehalten", xc, creditsLine4Y,
          stringAnchor);

      if (logoImage != null) {
        graphics.drawImage(logoImage, xc, logoY, Graphics.HCENTER
            | Graphics.TOP);
      }
      if (brandImage != null) {
        graphics.drawImage(brandImage, brandImageX, brandImageY,
            Graphics.LEFT | Graphics.TOP);
      }
      // The brand text is drawn only when the brand image loaded, one pixel right of and above
      // brandTextX and brandTextY.
      graphics.setColor(0x48aeff);
      if (brandImage != null) {
        graphics.drawString("Sample Studio", brandTextX + 1, brandTextY - 1,
            Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  private final synchronized void handleKeyEvent(int eventType, int keyCode) {
    /*
     * Records key events for processKeys(). eventType is 1 (pressed),
     * 2 (repeated) or 3 (released).
     */

    switch (keyState) {
      /* No key. */
      case 0:
        // From idle, a press or repeat starts tracking; a release with nothing tracked is ignored.
        switch (eventType) {
          case 1:
          case 2:
            currentKey = keyCode;
            keyState = 1;
            break;
        }
        break;

      /* Pressed, press not yet processed. */
      case 1:
        switch (eventType) {
          case 1:
          case 2:
            // Before the press is processed, a different key replaces the tracked one, so only the
            // latest press is sent.
            if (keyCode != currentKey) {
              currentKey = keyCode;
            }
            break;

          case 3:
            // Releasing the pending key only cancels it; releasing the tracked key moves to state
            // 4, so processKeys still sends the press and then the release.
            if (keyCode == pendingKey) {
              pendingKey = 0;
            } else if (keyCode == currentKey) {
              keyState = 4;
            }
            break;
        }
        break;

      /* Press processed, key held. */
      case 2:
        switch (eventType) {
          case 1:
          case 2:
            // A different key while one is held becomes pending, and the held key's release is
            // queued.
            if (keyCode != currentKey) {
              pendingKey = keyCode;
              keyState = 3;
            }
            break;

          case 3:
            if (keyCode == currentKey) {
              keyState = 3;
            } else if (keyCode == pendingKey) {
              pendingKey = 0;
            }
            break;
        }
        break;

      /* Release of the current key to be processed. */
      case 3:
        switch (eventType) {
          case 1:
          case 2:
            // Here a new press only replaces the pending key, which processKeys promotes after it
            // sends the release.
            pendingKey = keyCode;
            break;

          case 3:
            if (keyCode == pendingKey) {
              pendingKey = 0;
            }
            break;
        }
        break;

      /* Released before its press was processed. */
      case 4:
        switch (eventType) {
          case 1:
          case 2:
            // A press after an unprocessed release is kept as pending; processKeys compares it
            // with currentKey to detect a long press.
            pendingKey = keyCode;

            if (keyCode != currentKey) {
              keyState = 4;
            }
            break;

          case 3:
            if (keyCode == pendingKey) {
              pendingKey = 0;
            }
            break;
        }
        break;
    }
  }

  /**
   * Example: fire pressed and released before a call leaves state 4 with nothing pending; the
   * first call sends the press and moves to state 3, and the next call sends the release and
   * returns to state 0.
   */
  public final void processKeys() {
    // -1: nothing to send, 0: key press, 2: key release
    int keyEventType = -1;
    int keyEventKey = 0;

    longPress = false;

    synchronized (this) {
      int currentKey = this.currentKey;
      int pendingKey = this.pendingKey;
      int keyState = this.keyState;

      // The key is mapped before currentKey can change, so a release reports the key that was
      // released.
      keyEventKey = mapKeyCode(currentKey);

      switch (keyState) {
        case 1:
          keyEventType = 0;
          keyState = 2;
          break;
        case 3:
          keyEventType = 2;

          if (pendingKey == 0) {
            currentKey = 0;
            keyState = 0;
          } else {
            currentKey = pendingKey;
            keyState = 1;
            pendingKey = 0;
          }

          break;
        case 4:
          keyState = 3;

          if (currentKey == pendingKey
              && (keyEventKey == Canvas.LEFT || keyEventKey == Canvas.RIGHT)) {
            longPress = true;
            pendingKey = 0;
            keyState = 2;
          }

          keyEventType = 0;
      }

      this.currentKey = currentKey;
      this.pendingKey = pendingKey;
      this.keyState = keyState;
    }

    // Dispatching after the lock is released keeps keyPressed and keyReleased from waiting on the
    // lock while GameController handles the key.
    switch (keyEventType) {
      case 0:
        GameController.handleKey(keyEventKey);
        break;
      case 2:
        GameController.keyReleased(keyEventKey);
        break;
    }
  }

  public final void keyPressed(int keyCode) {
    if (ready) {
      handleKeyEvent(1, keyCode);
    } else {
      int gameKeyCode = mapKeyCode(keyCode);

      if (isSelectKey(gameKeyCode)) {
        midlet.quit();
      }
    }
  }

  public void keyReleased(int keyCode) {
    if (ready) {
      handleKeyEvent(3, keyCode);
    }
  }

  /**
   * Matches the value that mapKeyCode returns for fireKeyCode.
   */
  static boolean isSelectKey(int gameKeyCode) {
    return gameKeyCode == -897646381;
  }

  /**
   * Example: keyCode -7 returns the reserved right code; a key whose game action is 12 maps to the
   * same code as hash; a game action of 0 returns the raw code; keyCode 0 returns 0 without
   * calling getGameAction.
   */
  private int mapKeyCode(int keyCode) {
    // Special keys map to reserved codes outside the game action range.
    if (keyCode == leftKeyCode) {
      return -897646383;
    } else if (keyCode == rightKeyCode) {
      return -897646382;
    } else if (keyCode == fireKeyCode) {
      return -897646381;
    } else if (keyCode == hashKeyCode) {
      return -897646380;
    } else if (keyCode == 0) {
      return 0;
    }

    int mappedKeyCode = getGameAction(keyCode);

    if (mappedKeyCode == 12) {
      return -897646380;
    }

    if (mappedKeyCode == 0) {
      return keyCode;
    }

    return mappedKeyCode;
  }
}
