// Stand-in for Nokia's UI API (a device's API, served by no registry): only the member the game
// calls. DirectUtils hands out the implementation.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Sets the drawing colour, alpha in the top byte. */
    void setARGBColor(int argbColor);
}
