import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map 0 (10 x 20 tiles, 240 x 480 px) in the map view. */
public class MapScreenTest {
  private MapScreen map;

  @BeforeClass
  public static void startDevice() throws InterruptedException {
    Emulator.start();
  }

  private void load(Image tiles) {
    map = new MapScreen(tiles);
    map.loadMap(0);
  }

  /** The 176 x 175 map view as drawMenu draws it. */
  private int[] view() {
    Image screen = Image.createImage(176, 208);
    map.drawMenu(screen.getGraphics());
    int[] pixels = new int[176 * 175];
    screen.getRGB(pixels, 0, 176, 0, 0, 176, 175);
    return pixels;
  }

  @Test
  public void tilesOutsideTheMapAreWallsWithNoOverlay() {
    load(Image.createImage(360, 24));
    assertEquals(0, map.getTile(216, 456, false));
    assertEquals(14, map.getTile(240, 0, false));
    assertEquals(14, map.getTile(-24, 24, false));
    assertEquals(-10, map.getTile(0, 480, true));
    assertEquals(-10, map.getTile(240, 24, true));
  }

  @Test
  public void scrollingDownStopsWithTheLastRowsInView() {
    load(Image.createImage(360, 24));
    for (int i = 0; i < 20; i++) {
      map.handleKey(24, 6);
    }
    assertEquals(480 - 175, map.scrollY);
  }

  @Test
  public void scrollingBackToTheTopAndLeftEdgesDrawsTheSameViewAsARedraw() {
    // Fifteen tile frames of distinct greys, laid out over the map in diagonals.
    int[] frames = new int[360 * 24];
    for (int i = 0; i < frames.length; i++) {
      frames[i] = 0xff000000 | i % 360 / 24 * 0x111111;
    }
    load(Image.createRGBImage(frames, 360, 24, false));
    for (int cell = 0; cell < 200; cell++) {
      map.replaceTile(cell % 10 * 24, cell / 10 * 24, (byte) 0, (byte) ((cell % 10 + cell / 10) % 15), false);
    }
    map.redraw(true);
    // Down stops at 305 and right at 64; back up and left the last steps are 17 and 16 px.
    int[][] steps = {{6, 20}, {1, 13}, {5, 3}, {2, 3}};
    for (int i = 0; i < steps.length; i++) {
      for (int j = 0; j < steps[i][1]; j++) {
        map.handleKey(24, steps[i][0]);
      }
    }
    assertEquals(0, map.scrollX);
    assertEquals(0, map.scrollY);
    int[] scrolled = view();
    map.redraw(true);
    assertArrayEquals(scrolled, view());
  }
}
