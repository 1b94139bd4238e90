// Stand-in for the Nokia UI API (com.nokia.mid.ui), which a Nokia phone provides and no registry serves.
// Only what the game calls: getDirectGraphics(Graphics).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                g.setColor(argb & 0xFFFFFF);
            }
        };
    }
}
