/*
 * Stand-in for the phone's own com.nokia.mid.ui.DirectUtils, which no registry serves. Its
 * DirectGraphics draws through the MIDP 2.0 Graphics.drawRegion, which can mirror an image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Only the two flip bits are read; other manipulation bits, such as Nokia's
                // rotations, are ignored here, unlike the phone's DirectGraphics, which applies
                // them.
                boolean horizontal = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
                int transform = Sprite.TRANS_NONE;
                if (horizontal && vertical) {
                    transform = Sprite.TRANS_ROT180;
                } else if (horizontal) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (vertical) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
