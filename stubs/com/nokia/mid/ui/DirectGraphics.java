/*
 * Stand-in for the phone's own com.nokia.mid.ui.DirectGraphics, which no registry serves: only the
 * member the games call.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Manipulation flag: mirror the image left to right. */
    int FLIP_HORIZONTAL = 8192;

    /** Manipulation flag: mirror the image top to bottom. */
    int FLIP_VERTICAL = 16384;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
