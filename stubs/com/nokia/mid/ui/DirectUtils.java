// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the member
// that the game calls, handing on to MIDP 2.0's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
