// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: wraps a MIDP
// Graphics in a DirectGraphics that draws through Graphics.drawRegion and the Sprite transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    // The manipulation turns counter-clockwise by 90, 180 or 270 degrees, or mirrors; Sprite's
    // transforms turn clockwise.
    static int transform(int manipulation) {
        // Combined flips and turns draw unturned here, unlike Nokia's, which applies both.
        switch (manipulation) {
            case 90: return Sprite.TRANS_ROT270;
            case 180: return Sprite.TRANS_ROT180;
            case 270: return Sprite.TRANS_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL: return Sprite.TRANS_MIRROR;
            case DirectGraphics.FLIP_VERTICAL: return Sprite.TRANS_MIRROR_ROT180;
            default: return Sprite.TRANS_NONE;
        }
    }
}
