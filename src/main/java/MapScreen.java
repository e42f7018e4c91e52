/*
 * Scrolls a tile map read from resource data or, when built from a QuestState, shows a framed text
 * list. In map mode, loadMap reads one map's tile grid and gate records. redraw paints visible
 * tiles into an off-screen buffer. handleKey shifts that buffer by the requested pixels and
 * repaints only the exposed tile strips, and drawMenu copies the buffer to the screen. In list
 * mode some fields are reused: scrollX is the selected item, mapWidth the extra gap between lines,
 * and mapIndex the last left or right move. setArea must run before a list is drawn because it
 * allocates the backdrop pixels.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import longyin.Nokia.Ctrl.Control;
import longyin.Nokia.Ctrl.Selectable;

public class MapScreen extends Control implements Selectable {
  public int pendingAction;
  /**
   * Holds one byte per 24x24 tile in row-major order, with mapWidth/24 tiles per row. Each byte
   * selects a tile from tileImage.
   */
  public byte[] tileIndex;
  /**
   * Uses the same layout as tileIndex. loadMap fills it with -10, the value getTile also reports
   * outside the map.
   */
  public byte[] tileOverlay;
  public Image tileImage;
  public int mapWidth;
  public int mapHeight;
  /**
   * Holds seventeen names, one per map index 0 to 16, the same range the offset tables allow.
   */
  public static final String[] mapNames;
  public static final int[] lockedFlags;
  /**
   * Each entry carries a map index in its upper 16 bits. loadMap sets bit 0 of matching entries,
   * so 393216 (6 << 16) becomes 393217 after loadMap(6).
   */
  public static int[] mapFlags;
  public final int[][] keyCodes;
  public static final int[][] mapLinks;
  /**
   * Row 0 holds byte offsets into /map.png and row 1 offsets into /gate.png. Entry i starts map i
   * and entry i+1 ends it, so valid indices are 0 to 16.
   */
  public static final int[][] mapOffsets;
  /**
   * In map mode, scrollX and scrollY are the pixel position of the viewport's top-left corner
   * within the map.
   */
  public int mapIndex, scrollX, scrollY;
  private Graphics mapGraphics;
  private Graphics bufferGraphics;
  /**
   * A second viewport-sized image, used as an unchanged snapshot when scrolling up or left.
   */
  private Image scrollBuffer;
  public boolean needsRedraw;
  private Vector items;
  private QuestState listener;
  private int[] pixelBuffer;
  public byte[] gateData;
  public boolean useAltNav;
  private Image mapBuffer;

  private static final String BKMAP = "BKMAP";

  private final static int TILE_SIZE = 24;

  private static final int SCREEN_WIDTH = 176;
  private static final int SCREEN_HEIGHT = 208;

  private static final String MENU = "TEXTMENU";

  public MapScreen(Image image) {
    super(MapScreen.BKMAP, 3, MapScreen.BKMAP, SCREEN_WIDTH, SCREEN_HEIGHT, 1, false);
    mapBuffer = null;
    scrollBuffer = null;
    mapGraphics = null;
    bufferGraphics = null;
    scrollX = 0;
    scrollY = 0;
    tileImage = null;
    keyCodes = new int[][]{
        {196610, -2},
        {196615, -3},
        {196612, -3},
        {917505, -3}
    };
    items = new Vector();
    // Map mode needs both viewport buffers before handleKey or redraw can draw into them.
    resetBuffers(false);
    tileImage = image;
  }

  public MapScreen(QuestState questState) {
    super(MapScreen.MENU, 3, MapScreen.MENU, SCREEN_WIDTH, SCREEN_HEIGHT, 4640, false);
    mapBuffer = null;
    scrollBuffer = null;
    mapGraphics = null;
    bufferGraphics = null;
    scrollX = 0;
    scrollY = 0;
    tileImage = null;
    keyCodes = new int[][]{
        {196610, -2},
        {196615, -3},
        {196612, -3},
        {917505, -3}
    };
    items = new Vector();
    listener = questState;
    // In list mode, mapWidth is the extra pixel gap added between lines.
    mapWidth = 1;
  }

  public void resetBuffers(boolean release) {
    mapBuffer = null;
    mapGraphics = null;
    scrollBuffer = null;
    bufferGraphics = null;
    // Passing true only drops both buffers. Passing false replaces them with images 33 pixels
    // shorter than the screen.
    if (!release) {
      mapBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT - 33);
      mapGraphics = mapBuffer.getGraphics();
      scrollBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT - 33);
      bufferGraphics = scrollBuffer.getGraphics();
    }
    System.gc();
  }

  public void loadMap(int index) {
    mapIndex = index;
    for (int i = 0; i < mapFlags.length; ++i) {
      if (mapIndex != mapFlags[i] >> 16) continue;
      MapScreen.mapFlags[i] = mapFlags[i] | 1;
    }
    InputStream inputStream = this.getClass().getResourceAsStream("/map.png");
    mapHeight = 0;
    mapWidth = 0;
    tileIndex = null;
    tileOverlay = null;
    System.gc();
    try {
      // Width and height are pixel sizes, so a 480x360 map holds 20*15 = 300 tile bytes.
      inputStream.skip(mapOffsets[0][index]);
      // width and height are stored as little-endian 32-bit values
      int i = 0;
      while (i < 4) {
        mapWidth += inputStream.read() << i * 8;
        ++i;
      }
      i = 0;
      while (i < 4) {
        mapHeight += inputStream.read() << i * 8;
        ++i;
      }
      tileIndex = new byte[mapWidth * mapHeight / (TILE_SIZE * TILE_SIZE)];
      tileOverlay = new byte[tileIndex.length];
      inputStream.read(tileIndex);
      inputStream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    for (int i = 0; i < tileOverlay.length; ++i) {
      tileOverlay[i] = -10;
    }
    // Gate data is made of 6-byte records. For map 1, offsets 30 and 108 give records 5 to 17, so
    // 13 records (78 bytes) are read into a 96-byte array whose last three records stay zero.
    gateData = new byte[(mapOffsets[1][index + 1] / 6 - mapOffsets[1][index] / 6 + 3) * 6];
    inputStream = this.getClass().getResourceAsStream("/gate.png");
    try {
      inputStream.skip(6 * (mapOffsets[1][this.mapIndex] / 6));
      inputStream.read(gateData, 0, (mapOffsets[1][index + 1] / 6 - mapOffsets[1][index] / 6) * 6);
      inputStream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Paints a block of columns by rows tiles into mapBuffer. screenX/screenY choose where the block
   * lands in the viewport, and mapX/mapY choose the map tile it starts from.
   */
  private void drawTiles(int screenX, int screenY, int mapX, int mapY, int columns, int rows) {
    // Snaps to the tile grid. With scrollX 30 and screenX 0, startX is 30/24*24-30 = -6, so the
    // first column starts 6 pixels past the left edge.
    int startX = (this.scrollX + screenX) / TILE_SIZE * TILE_SIZE - this.scrollX;
    int startY = (this.scrollY + screenY) / TILE_SIZE * TILE_SIZE - this.scrollY;
    for (int i = 0; i < rows; ++i) {
      for (int j = 0; j < columns; ++j) {
        int cell = (mapY / TILE_SIZE + i) * (this.mapWidth / TILE_SIZE) + mapX / TILE_SIZE + j;
        // Cells past the end of the grid are skipped, leaving what the buffer already held there.
        if (cell < this.tileIndex.length) {
          byte tile = this.tileIndex[cell];
          mapGraphics.setClip(startX + j * TILE_SIZE, startY + i * TILE_SIZE, TILE_SIZE, TILE_SIZE);
          // tileImage is a horizontal strip of 24-pixel tiles. Clipping to one cell and shifting
          // the strip left by tile*24 shows that tile, so tile 3 in column 0 draws the strip at
          // startX-72.
          mapGraphics.drawImage(tileImage, startX + (j - tile) * TILE_SIZE, startY + i * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  public void drawMenu(Graphics graphics) {
    // When the inherited mode is 1, the buffer is copied into the viewport above the bottom 33
    // pixels.
    if (mode == 1) {
      graphics.setClip(0, 0, width, height - 33);
      if (mapBuffer != null) {
        graphics.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      graphics.setClip(left, top, width + 1, height + 1);
      // The backdrop fills the area inside a 3-pixel inset with alpha applied. Its scan length of
      // width-6 matches the buffer setArea built for the same size.
      DirectUtils.getDirectGraphics(graphics).drawPixels(pixelBuffer, true, 0, width - 6, left + 3, top + 3, width - 6, height - 6, 0, 8888);
      graphics.setColor(16777215);
      graphics.drawRect(left + 3, top + 3, width - 6, height - 6);
      graphics.drawRect(left, top, width, height);
      int count = items.size();
      if (count > 0) {
        int lineHeight = graphics.getFont().getHeight() + 3;
        int textX = left + 8;
        int textY = top + 8;
        int i = 0;
        while (i < count) {
          graphics.setColor(16777215);
          graphics.drawString(items.elementAt(i).toString(), textX, textY, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(0);
          // Each label is drawn white, then black one pixel up and left, which gives a shadowed
          // look.
          graphics.drawString(items.elementAt(i).toString(), textX - 1, textY - 1, Graphics.TOP | Graphics.LEFT);
          // Rows advance by font height + 3 + mapWidth. The highlight bar below uses the same
          // pitch to find row scrollX.
          textY += lineHeight + mapWidth;
          ++i;
        }
        graphics.setColor(13421772);
        // A bar is drawn over the selected row. Its label is then redrawn in black one pixel down
        // and right, then in the highlight colour.
        graphics.fillRect(left + 5, 7 + (top + scrollX * (mapWidth + lineHeight)), width - 10, mapWidth / 2 + lineHeight);
        graphics.setColor(0);
        graphics.drawString(items.elementAt(scrollX).toString(), textX + 1, top + 9 + scrollX * (mapWidth + lineHeight), Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16234069);
        graphics.drawString(items.elementAt(scrollX).toString(), textX, top + 8 + scrollX * (mapWidth + lineHeight), Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  @Override
  public void releaseResources() {
    tileImage = null;
    mapBuffer = null;
    mapGraphics = null;
    tileOverlay = null;
    tileIndex = null;
    pixelBuffer = null;
    if (items != null) {
      items.removeAllElements();
    }
    items = null;
  }

  @Override
  public int handleKey(int code, int action) {
    // In map mode, code is the scroll distance in pixels and action the direction. Other actions
    // return 0 with no repaint.
    if (type.equals(BKMAP)) {
      int strips = 1;
      mapGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      switch (action) {
        case Canvas.RIGHT: {
          int previous = this.scrollX;
          this.scrollX += code;
          int moved;
          // Clamps scrollX to mapWidth-176. With mapWidth 480, scrollX 300 and code 8, scrollX
          // becomes 304 and moved is 4. The exposed edge at map x 476 then needs two tile columns
          // because 476 % 24 = 20.
          if (this.scrollX + SCREEN_WIDTH > this.mapWidth) {
            this.scrollX = this.mapWidth - SCREEN_WIDTH;
            moved = this.scrollX - previous;
          } else {
            moved = code;
          }
          mapGraphics.drawImage(mapBuffer, -moved, 0, Graphics.TOP | Graphics.LEFT);
          strips = (this.scrollX - moved + SCREEN_WIDTH) % TILE_SIZE > 0 ? 2 : 1;
          drawTiles(SCREEN_WIDTH - moved, 0, this.scrollX - moved + SCREEN_WIDTH, this.scrollY, strips, 9);
          break;
        }
        case Canvas.DOWN: {
          int previous = this.scrollY;
          this.scrollY += code;
          int moved;
          // The viewport is 175 pixels high, so scrollY stops at mapHeight-175.
          if (this.scrollY + SCREEN_HEIGHT - 33 > this.mapHeight) {
            this.scrollY = this.mapHeight - (SCREEN_HEIGHT - 33);
            moved = this.scrollY - previous;
          } else {
            moved = code;
          }
          mapGraphics.drawImage(mapBuffer, 0, -moved, Graphics.TOP | Graphics.LEFT);
          strips = (this.scrollY - moved + SCREEN_HEIGHT - 33) % TILE_SIZE > 0 ? 2 : 1;
          drawTiles(0, SCREEN_HEIGHT - 33 - moved, this.scrollX, this.scrollY - moved + SCREEN_HEIGHT - 33, 8, strips);
          break;
        }
        case Canvas.UP: {
          if (this.scrollY > 0) {
            int moved;
            this.scrollY = this.scrollY - code;
            if (this.scrollY < 0) {
              moved = code + this.scrollY;
              this.scrollY = 0;
            } else {
              moved = code;
            }
            // mapBuffer is first copied into scrollBuffer, so the shifted draw reads a snapshot
            // rather than the buffer being written.
            bufferGraphics.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            mapGraphics.drawImage(scrollBuffer, 0, moved, Graphics.TOP | Graphics.LEFT);
            // A second tile row is needed when the move crosses a tile boundary. For example,
            // scrollY 42 after moving 8 leaves 24-18 = 6 pixels of the top tile, which is less
            // than 8.
            if (TILE_SIZE - this.scrollY % TILE_SIZE < moved) {
              strips = 2;
            }
            drawTiles(0, 0, this.scrollX, this.scrollY, 8, strips);
            break;

          }
          break;
        }
        case Canvas.LEFT: {
          // At the left edge nothing is drawn, but the key still ends in a repaint and returns 1.
          if (this.scrollX > 0) {
            int moved;
            int previous = this.scrollX;
            this.scrollX = this.scrollX - code;
            if (this.scrollX < 0) {
              this.scrollX = 0;
              moved = previous - this.scrollX;
            } else {
              moved = code;
            }
            bufferGraphics.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            mapGraphics.drawImage(scrollBuffer, moved, 0, Graphics.TOP | Graphics.LEFT);
            if (TILE_SIZE - this.scrollX % TILE_SIZE < moved) {
              strips = 2;
            }
            drawTiles(0, 0, this.scrollX, this.scrollY, strips, 9);
            break;
          }
          break;
        }
        default:
          return 0;
      }
    } else switch (code) {
      case -7: {
        this.scrollX = 0;
        this.listener.onMenuAction(this);
        break;
      }
      case -6: {
        this.listener.onMenuAction(this);
        break;
      }
      case -5:
      case Canvas.FIRE: {
        this.listener.onMenuAction(this);
        break;
      }
      case -4:
      case Canvas.RIGHT: {
        // With useAltNav, left and right move the selection and wrap at both ends, leaving
        // mapIndex at 2 after a right move and 1 after a left. Without it, up and down move it.
        if (this.useAltNav) {
          this.mapIndex = 2;
          if (this.scrollX < this.items.size() - 1) {
            ++this.scrollX;
            break;
          }
          this.scrollX = 0;
        }
        break;
      }
      case -3:
      case Canvas.LEFT: {
        if (this.useAltNav) {
          this.mapIndex = 1;
          if (this.scrollX > 0) {
            --this.scrollX;
            break;
          }
          this.scrollX = this.items.size() - 1;
        }
        break;
      }
      case -2:
      case Canvas.DOWN: {
        if (this.useAltNav == false) {
          if (this.scrollX < this.items.size() - 1) {
            ++this.scrollX;
            break;
          }
          this.scrollX = 0;
        }
        break;
      }
      case -1:
      case Canvas.UP: {
        if (this.useAltNav == false) {
          if (this.scrollX > 0) {
            --this.scrollX;
            break;
          }
          this.scrollX = this.items.size() - 1;
        }
        break;
      }
    }
    requestRepaint(true, 1);
    return 1;
  }

  public void redraw(boolean full) {
    // Nine columns by ten rows of 24 pixels cover the 176x175 viewport even when the scroll offset
    // is not tile-aligned.
    drawTiles(0, 0, this.scrollX, this.scrollY, 9, 10);
    requestRepaint(full, 1);
  }

  public byte getTile(int x, int y, boolean overlay) {
    int cell = y / TILE_SIZE * (this.mapWidth / TILE_SIZE) + x / TILE_SIZE;
    // Positions outside the map return defaults instead of indexing: 14 for the base layer and -10
    // for the overlay.
    if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight) {
      return (byte)(overlay ? -10 : 14);
    }
    return (byte)(overlay ? this.tileOverlay[cell] : this.tileIndex[cell]);
  }

  public String getSelectedText() {
    return this.items.elementAt(this.scrollX).toString();
  }

  public void setArea(int left, int top, int width, int height) {
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
    // The backdrop covers the inner area, so a 160x100 box allocates 154*94 = 14476 pixels.
    this.pixelBuffer = new int[(this.width - 6) * (this.height - 6)];
    // translucent grey ARGB backdrop
    int i = 0;
    while (i < this.pixelBuffer.length) {
      this.pixelBuffer[i++] = -2004318072;
    }
  }

  public void replaceTile(int x, int y, byte expected, byte replacement, boolean overlay) {
    int cell = y / TILE_SIZE * (this.mapWidth / TILE_SIZE) + x / TILE_SIZE;
    // Changes a cell only when it currently holds expected, so repeating a call with the same pair
    // changes it once. Cells outside the grid are ignored.
    if (cell >= 0 && cell < this.tileIndex.length) {
      if (overlay && this.tileOverlay[cell] == expected) {
        this.tileOverlay[cell] = replacement;
      } else if (!overlay && this.tileIndex[cell] == expected) {
        this.tileIndex[cell] = replacement;
      }
    }
  }

  public void setItems(String[] strings) {
    // A null array keeps the current items. Otherwise the list is replaced in order, and the
    // selected index is left as it was.
    if (strings != null) {
      this.items.removeAllElements();
      int i = 0;
      while (i < strings.length) {
        this.items.addElement(strings[i]);
        ++i;
      }
    }
  }

  static {
    mapNames = new String[]{"\u540d\u5251\u5e84", "\u5e7d\u60a0\u8c37", "\u70ed\u96e8\u8349\u539f", "\u70ed\u7130\u65f1\u5730", "\u5524\u7075\u96ea\u5c71", "\u7075\u9e6b\u5927\u5730", "\u9f99\u6f6d", "\u6781\u5730\u51b0\u5ddd", "\u591c\u8424\u8349\u539f", "\u6c34\u6676\u90e8\u843d", "\u9b3c\u51a2\u8c37", "\u9b3c\u715e\u5730\u72f1", "\u6218\u795e\u6751", "\u52c7\u8005\u5927\u9646", "\u795e\u5723\u5730\u5e26", "\u6b7b\u4ea1\u6c99\u6f20", "\u65b0\u624b\u6751"};
    lockedFlags = new int[]{0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    mapFlags = new int[]{1, 393216, 589824, 786432};
    // Offsets are cumulative, starting at 0 for map 0 and ending at 5458 after map 16.
    int[] mapDataOffsets = new int[18];
    mapDataOffsets[1] = 208;
    mapDataOffsets[2] = 416;
    mapDataOffsets[3] = 624;
    mapDataOffsets[4] = 1232;
    mapDataOffsets[5] = 1640;
    mapDataOffsets[6] = 2048;
    mapDataOffsets[7] = 2256;
    mapDataOffsets[8] = 2764;
    mapDataOffsets[9] = 3272;
    mapDataOffsets[10] = 3480;
    mapDataOffsets[11] = 3738;
    mapDataOffsets[12] = 4346;
    mapDataOffsets[13] = 4554;
    mapDataOffsets[14] = 4762;
    mapDataOffsets[15] = 5070;
    mapDataOffsets[16] = 5378;
    mapDataOffsets[17] = 5458;

    int[] gateDataOffsets = new int[18];
    gateDataOffsets[1] = 30;
    gateDataOffsets[2] = 108;
    gateDataOffsets[3] = 186;
    gateDataOffsets[4] = 336;
    gateDataOffsets[5] = 450;
    gateDataOffsets[6] = 546;
    gateDataOffsets[7] = 570;
    gateDataOffsets[8] = 714;
    gateDataOffsets[9] = 864;
    gateDataOffsets[10] = 894;
    gateDataOffsets[11] = 954;
    gateDataOffsets[12] = 1116;
    gateDataOffsets[13] = 1140;
    gateDataOffsets[14] = 1164;
    gateDataOffsets[15] = 1272;
    gateDataOffsets[16] = 1374;
    gateDataOffsets[17] = 1380;

    mapOffsets = new int[][]{mapDataOffsets, gateDataOffsets};
    mapLinks = new int[][]{{0, 1, 14, 1245188}, {1, 2, 65536, 65544}, {1, 4, 1179656, 1179648}, {2, 3, 65536, 65564}, {3, 6, 6, 589825}, {4, 5, 17, 1245201}, {6, 7, 17, 1572881}, {7, 8, 1, 1245185}, {8, 9, 65559, 0x10000}, {8, 12, 65536, 65544}, {8, 15, 12, 1245196}, {9, 14, 7, 1245191}, {9, 10, 589832, 262144}, {10, 11, 262167, 917504}, {13, 15, 65536, 65549}};

  }
}
