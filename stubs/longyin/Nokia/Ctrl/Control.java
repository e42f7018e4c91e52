// Stand-in for the longyin control library, which no registry serves: only the members the game
// calls, written from its callers.
package longyin.Nokia.Ctrl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * A screen element that draws itself and takes keys. The canvas that shows the controls is
 * repainted whenever one of them asks.
 */
public abstract class Control {
  /** The canvas that shows the controls; the game canvas sets it. */
  public static Canvas canvas;
  protected String type;
  protected int mode;
  protected int width;
  protected int height;
  protected int left;
  protected int top;
  protected Font font;
  protected Object picture;

  /** Keeps type, width, height and mode; name, layer and flag are not used. */
  public Control(String name, int layer, String type, int width, int height, int mode, boolean flag) {
    this.type = type;
    this.width = width;
    this.height = height;
    this.mode = mode;
  }

  public void requestRepaint(boolean full, int layer) {
    refresh(full, layer);
  }

  public void refresh(boolean full, int layer) {
    if (canvas != null) {
      canvas.repaint();
    }
  }

  public abstract int handleKey(int code, int action);

  public abstract void releaseResources();
}
