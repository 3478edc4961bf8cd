/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry here serves: a Canvas that puts
 * itself in full-screen mode, so the game paints the whole 176x208 screen and gets the soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
