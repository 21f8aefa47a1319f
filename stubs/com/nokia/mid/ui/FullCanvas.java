/*
 * Stand-in for the phone's own com.nokia.mid.ui.FullCanvas, which no registry serves. It is the
 * MIDP Canvas in full-screen mode, so the soft keys (-6, -7) reach keyPressed like any other key.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
