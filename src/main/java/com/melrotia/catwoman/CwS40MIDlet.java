package com.melrotia.catwoman;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.SplashCanvas;

/**
 * MIDlet that handles boot sequence and launches the game.
 */
public class CwS40MIDlet extends MIDlet implements Runnable {

	/** Splash screen canvas. */
	public SplashCanvas canvas;
	/** Background init thread. */
	public Thread gameThread;
	/** Flag indicating game is running. */
	public boolean running;

	/**
	 * Called on app start or resume.
	 * @throws MIDletStateChangeException if state change is not allowed
	 */
	public void startApp () throws MIDletStateChangeException {
		// A resume after the game has started only restarts the frame task. The boot code below is
		// skipped.
		if (running)
			GameScreen.ensureFrameTask();
		else synchronized (this) {
			// The null check makes boot happen only once. A later startApp before running is set
			// finds the thread already created and does nothing.
			if (gameThread == null) {
				canvas = new SplashCanvas(this);
				Display.getDisplay(this).setCurrent(canvas);
				gameThread = new Thread(this);
				gameThread.start();
			}
		}
	}

	/**
	 * Called on app pause.
	 */
	public void pauseApp () {
		if (running)
			GameScreen.advanceFlow();
	}

	/**
	 * Called on app exit.
	 * @param unconditional true to force exit
	 */
	 public void destroyApp (boolean unconditional) {
		 if (running)
			 GameScreen.stopGame(unconditional);
	}

	/**
	 * Shuts down the app and notifies the system.
	 */
	public final void quit() {
		// The game is stopped here because the platform does not call destroyApp after
		// notifyDestroyed.
		destroyApp(true);
		Thread.yield();
		notifyDestroyed();
	}

	/**
	 * Main init thread: shows splash, loads images, then starts the game
	 * with the time at which the splash delay ends.
	 */
	public void run() {
		Thread.yield(); System.gc();
		canvas.loadImages();
		// The delay counts from when images finish loading, so a load ending at time t keeps the
		// splash up until t + 1000 ms.
		long time = System.currentTimeMillis() + SplashCanvas.splashDelayMs;
		Thread.yield();
		GameScreen.start(this, canvas, time);
	}

}
