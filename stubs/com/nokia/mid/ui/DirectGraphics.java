// Stand-in for the Nokia UI API (com.nokia.mid.ui), which a Nokia phone provides and no registry serves.
// Only what the game calls: setARGBColor(int), which sets the colour on the Graphics it wraps.
package com.nokia.mid.ui;

public interface DirectGraphics {
    void setARGBColor(int argb);
}
