package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: only the call the game makes, drawn with
 * MIDP's Graphics. MIDP has no alpha for primitives, so the colour's alpha byte is dropped.
 */
public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        graphics.setColor(argbColor & 0xffffff);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
