// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a MIDP Canvas
// that covers the whole screen from its constructor on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub accepts commands.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
