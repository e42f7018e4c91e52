// Stand-in for the Nokia UI API, which no registry serves: the two called methods, done with
// MIDP 2.0 Graphics.drawRGB and Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  /** Draws ARGB (format 8888) pixels; the callers pass no manipulation. */
  public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
    graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
  }

  /** Draws the image unchanged, mirrored left to right (0x2000) or upside down (0x4000). */
  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    int transform = Sprite.TRANS_NONE;
    if (manipulation == FLIP_HORIZONTAL) {
      transform = Sprite.TRANS_MIRROR;
    } else if (manipulation == FLIP_VERTICAL) {
      transform = Sprite.TRANS_MIRROR_ROT180;
    }
    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }
}
