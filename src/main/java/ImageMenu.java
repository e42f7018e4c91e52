/*
 * A vertical menu that draws each entry as a horizontal band cut from one sprite sheet and moves a
 * highlight with key input. The constructor slices the sheet into cells. drawMenu paints every
 * band and then overlays the selected row. handleKey changes selectedIndex, requests repaints and
 * reports confirmation to the QuestState listener.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import longyin.Nokia.Ctrl.Control;
import longyin.Nokia.Ctrl.Selectable;

public class ImageMenu extends Control implements Selectable {
  protected int originX;
  protected int originY;
  protected boolean ready;
  protected int itemHeight;
  protected volatile int spacing;
  protected String[] items;
  protected int itemWidth;
  protected Image itemImage;
  protected volatile int selectedIndex = 0;
  private QuestState listener;

  public ImageMenu(int x, int y, Image sprite, String[] itemLabels, QuestState questState) {
    super("menu", 3, "ImageMenu", 0, 0, 16777201, false);
    this.originX = x;
    this.originY = y;
    this.listener = questState;
    this.ready = true;
    this.itemImage = sprite;
    this.items = itemLabels;
    // Each label owns an equal band of the sheet. A 100x60 sheet with three labels gives cells 50
    // wide and 20 high. With no labels, itemHeight stays 0.
    this.itemWidth = sprite.getWidth() / 2;
    if (!(itemLabels == null || itemLabels.length <= 0)) {
      this.itemHeight = sprite.getHeight() / itemLabels.length;
    }
    this.spacing = 0;
  }

  public void drawMenu(Graphics graphics) {
    if (this.ready && this.items != null) {
      int x = this.originX;
      int y = this.originY;
      int i = 0;
      while (i < this.items.length) {
        graphics.setClip(x, y, this.itemWidth, this.itemHeight);
        // Shifting the sheet up by i*itemHeight under a one-cell clip shows band i in row i.
        graphics.drawImage(this.itemImage, x, y - i * this.itemHeight, Graphics.TOP | Graphics.LEFT);
        y += this.itemHeight + this.spacing;
        ++i;
      }
      // the right half of the sprite holds the highlighted frames
      graphics.setClip(x, this.originY + this.selectedIndex * (this.spacing + this.itemHeight), this.itemWidth, this.itemHeight);
      // Shifting left by itemWidth and up by selectedIndex*itemHeight exposes the selected band's
      // right-hand frame. With itemHeight 20, spacing 4 and selectedIndex 2, the row sits at
      // originY+48 and the sheet is drawn at originY+8.
      graphics.drawImage(this.itemImage, x - this.itemWidth, this.originY + this.selectedIndex * (this.spacing + this.itemHeight) - this.selectedIndex * this.itemHeight, Graphics.TOP | Graphics.LEFT);
    }
  }

  @Override
  public void releaseResources() {
    this.items = null;
    this.itemImage = null;
    this.listener = null;
    System.gc();
  }

  @Override
  public int handleKey(int code, int action) {
    // Key code -6 confirms through the listener, and -7 returns 1 without touching the selection.
    // Other keys return 0.
    if (code == -6) {
      listener.onMenuAction(this);
      return 0;
    }
    if (code == -7) {
      return 1;
    }
    switch (action) {
      case Canvas.DOWN: {
        // UP and DOWN wrap between the first and last index.
        if (this.selectedIndex < this.items.length - 1) {
          ++this.selectedIndex;
        } else {
          this.selectedIndex = 0;
        }
        requestRepaint(true, 1);
        break;
      }
      case Canvas.UP: {
        if (this.selectedIndex > 0) {
          --this.selectedIndex;
        } else {
          this.selectedIndex = this.items.length - 1;
        }
        requestRepaint(true, 1);
        break;
      }
      case Canvas.FIRE: {
        this.listener.onMenuAction(this);
        break;
      }
    }
    requestRepaint(true, 1);
    return 0;
  }

  public final String getSelectedText() {
    synchronized (this.items) {
      return this.items[this.selectedIndex].toString();
    }
  }

  public final void setSpacing(int spacing) {
    this.spacing = spacing;
  }

}
