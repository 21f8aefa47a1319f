/*
 * MIDlet entry point: the first startApp shows a SplashCanvas and starts a background thread that
 * loads the splash images and then passes the midlet, the canvas and a start time one splash
 * duration ahead to GameController.start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CwS40MIDlet extends MIDlet implements Runnable {
  private SplashCanvas canvas;

  private Thread gameThread;

  boolean started;

  public void startApp() throws MIDletStateChangeException {
    if (this.started) {
      GameController.ensureTimer();

      return;
    }

    // Checking gameThread under the lock keeps a repeated startApp from creating a second canvas
    // and thread.
    synchronized (this) {
      if (this.gameThread == null) {
        canvas = new SplashCanvas(this);

        Display.getDisplay(this).setCurrent(canvas);

        gameThread = new Thread(this);
        gameThread.start();
      }
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    if (this.started)
      GameController.stopTimer(unconditional);
  }

  public final void quit() {
    destroyApp(true);

    Thread.yield();

    notifyDestroyed();
  }

  public void run() {
    Thread.yield();

    System.gc();

    canvas.loadImages();

    long startTime = System.currentTimeMillis() + SplashCanvas.splashDuration;

    Thread.yield();

    GameController.start(this, canvas, startTime);
  }
}
