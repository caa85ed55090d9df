// Stand-in for Nokia's UI API (a device's API, served by no registry): only the member the game
// calls. MIDP has no alpha, so the colour goes to the wrapped Graphics and the alpha byte is lost.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                graphics.setColor(argbColor & 0xFFFFFF);
            }
        };
    }
}
