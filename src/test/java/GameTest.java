/*
 * Plays the game end to end on the emulator: each test gets the QuestState canvas from
 * Emulator.start, feeds key codes through press or Emulator.repeat, and checks the canvas's panel,
 * menu and title fields, its game values, and the static QuestState and GameState tables. Which
 * screen is showing is read only from panel.screen. The key sequences depend on cursor positions
 * and tile layouts, so a moved menu entry or NPC changes which screen or tile each later key
 * reaches. newGame gives the map-walking tests a common start with no panel open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The game's jobs, played with keys on the canvas GameMIDlet shows. */
public class GameTest {
  private static final int UP = Emulator.UP;
  private static final int DOWN = Emulator.DOWN;
  private static final int LEFT = Emulator.LEFT;
  private static final int RIGHT = Emulator.RIGHT;
  private static final int SELECT = Emulator.SELECT;
  /**
   * The right soft key closes an open panel; with nothing open it opens the text menu, and pressed
   * again it closes that menu.
   */
  private static final int BACK = Emulator.RIGHT_SOFT;

  /** A new game past the opening and quest 1's line, on map 0. */
  private static QuestState newGame() throws InterruptedException {
    QuestState canvas = Emulator.start();
    // SELECT takes the first title entry, and BACK skips the opening screen, as
    // newGameRunsTheOpeningThenQuestOneOnMapZero checks step by step.
    Emulator.press(canvas, SELECT, BACK);
    // The bound of 20 presses keeps a dialogue that never closes from hanging the test; such a
    // dialogue fails the assertNull below instead.
    for (int i = 0; i < 20 && canvas.panel != null; i++) {
      Emulator.press(canvas, SELECT);
    }
    assertNull(canvas.panel);
    return canvas;
  }

  private static void press(QuestState canvas, int... keys) {
    Emulator.press(canvas, keys);
  }

  @Test
  public void titleOpensHelpAndAboutAndExits() throws Exception {
    QuestState canvas = Emulator.start();
    press(canvas, DOWN, SELECT);
    assertEquals("\u5e2e\u52a9", canvas.panel.screen);
    press(canvas, DOWN, BACK);
    assertNull(canvas.panel);
    press(canvas, DOWN, SELECT);
    assertEquals("\u5173\u4e8e", canvas.panel.screen);
    press(canvas, SELECT);
    assertNull(canvas.panel);
    final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
    final boolean[] ended = {false};
    // The proxy records whether notifyDestroyed is called and still passes every call on to the
    // real emulator.
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ended[0] |= method.getName().equals("notifyDestroyed");
        return method.invoke(emulator, args);
      }
    }));
    try {
      press(canvas, DOWN, SELECT);
    } finally {
      // Restored in finally so that later tests get the real emulator even if press throws.
      MIDletBridge.setMicroEmulator(emulator);
    }
    assertTrue(ended[0]);
  }

  @Test
  public void newGameRunsTheOpeningThenQuestOneOnMapZero() throws Exception {
    QuestState canvas = Emulator.start();
    press(canvas, SELECT);
    assertEquals("\u5f00\u573a", canvas.panel.screen);
    press(canvas, BACK);
    assertEquals("\u4ea4\u8c08", canvas.panel.screen);
    assertTrue(canvas.panel.text.toString().startsWith("\u4f60\u73b0\u5728\u7684\u80fd\u529b"));
    assertEquals(1 << 16 | 3, QuestState.questSlots[0]);
    assertEquals(0, GameState.mapScreen.mapIndex);
    for (int i = 0; i < 20 && canvas.panel != null; i++) {
      press(canvas, SELECT);
    }
    assertNull(canvas.panel);
    assertEquals(0, canvas.game.playerX);
    assertEquals(0, canvas.game.playerY);
  }

  @Test
  public void walkingStopsAtNpcsAndFollowsMapLinks() throws Exception {
    QuestState canvas = newGame();
    press(canvas, RIGHT, DOWN);
    // NPC 58 stands at tile (1, 1).
    assertEquals(24, canvas.game.playerX);
    assertEquals(0, canvas.game.playerY);
    press(canvas, LEFT);
    Emulator.repeat(canvas, DOWN, 6);
    assertEquals(6 * 24, canvas.game.playerY);
    // After six steps down, playerY is 144 and scrollY is 144 - 72 = 72.
    assertEquals(6 * 24 - 72, GameState.mapScreen.scrollY);
    // Tile (0, 14) of map 0 leads to tile (19, 4) of map 1.
    Emulator.repeat(canvas, DOWN, 8);
    assertEquals(1, GameState.mapScreen.mapIndex);
    assertEquals(19 * 24, canvas.game.playerX);
    assertEquals(4 * 24, canvas.game.playerY);
  }

  @Test
  public void everyTextMenuEntryOpensItsScreen() throws Exception {
    QuestState canvas = newGame();
    String[] screens = {"\u72b6\u6001", "\u6280\u80fd", "\u7269\u54c1", "\u4efb\u52a1", "\u5730\u56fe", "\u5e2e\u52a9"};
    for (int i = 0; i < screens.length; i++) {
      press(canvas, BACK);
      // Pressing DOWN i + 1 times from the top of the menu reaches entries 1 to 6.
      Emulator.repeat(canvas, DOWN, i + 1);
      press(canvas, SELECT);
      assertEquals(screens[i], canvas.panel.screen);
      press(canvas, BACK);
      assertNull(canvas.panel);
    }
    press(canvas, BACK);
    assertNotNull(canvas.menu);
    press(canvas, BACK);
    assertNull(canvas.menu);
    assertNull(canvas.panel);
    // The smith, mentor, merchant and teleporter stand below tiles 3, 5, 7 and 9 of row 0.
    String[][] services = {{"\u6253\u9020"}, {"\u5b66\u4e60"}, {"\u4e70", "\u5356"}, {"\u4f20\u9001"}};
    // The player starts at column 1, so each pair of RIGHT presses reaches columns 3, 5, 7 and 9.
    press(canvas, RIGHT);
    for (int i = 0; i < services.length; i++) {
      Emulator.repeat(canvas, RIGHT, 2);
      press(canvas, DOWN);
      for (int j = 0; j < services[i].length; j++) {
        press(canvas, SELECT);
        // In an NPC's menu, the service entries sit at index 2 and after, so the merchant's buy
        // entry is at index 2 and its sell entry at index 3.
        Emulator.repeat(canvas, DOWN, j + 2);
        press(canvas, SELECT);
        assertEquals(services[i][j], canvas.panel.screen);
        press(canvas, BACK);
      }
      press(canvas, SELECT, DOWN, SELECT);
      assertEquals("\u4ea4\u8c08", canvas.panel.screen);
      // Backing out takes a varying number of presses, so the loop is capped at 10 instead of
      // using a fixed count.
      for (int j = 0; j < 10 && canvas.panel != null; j++) {
        press(canvas, BACK);
      }
      assertNull(canvas.panel);
    }
  }

  @Test
  public void wangPoFinishesQuestOneThenGivesQuestTwo() throws Exception {
    QuestState canvas = newGame();
    press(canvas, RIGHT, DOWN, SELECT);
    assertEquals("\u4ea4\u8c08", canvas.panel.screen);
    assertEquals(1, QuestState.questDone[0]);
    assertEquals(0, QuestState.questSlots[0]);
    assertEquals(250, canvas.game.gold);
    assertEquals(2, canvas.game.level);
    press(canvas, SELECT, SELECT);
    assertEquals(2, QuestState.questSlots[0] >> 16);
    for (int i = 0; i < 10 && canvas.panel.screen.equals("\u4ea4\u8c08"); i++) {
      press(canvas, SELECT);
    }
    assertEquals("\u4efb\u52a1", canvas.panel.screen);
  }

  @Test
  public void theMerchantSells() throws Exception {
    QuestState canvas = newGame();
    // Seven RIGHT presses reach column 7, the merchant's column.
    press(canvas, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, SELECT, DOWN, DOWN, SELECT);
    assertEquals("\u4e70", canvas.panel.screen);
    press(canvas, SELECT);
    // The purchase takes gold from 250 to 180, a cost of 70.
    assertEquals(180, canvas.game.gold);
    assertEquals(1 << 16 | 6, canvas.game.inventory[0][0]);
  }

  @Test
  public void teleportingLeadsToVisitedMaps() throws Exception {
    QuestState canvas = newGame();
    // Map 0 to 1 to 2 to 3 to 6 through their links.
    Emulator.repeat(canvas, DOWN, 14);
    Emulator.repeat(canvas, LEFT, 18);
    Emulator.repeat(canvas, UP, 4);
    Emulator.repeat(canvas, UP, 8);
    Emulator.repeat(canvas, UP, 22);
    press(canvas, LEFT);
    assertEquals(6, GameState.mapScreen.mapIndex);
    // The teleporter of map 6 stands at tile (5, 1), that of map 0 at (9, 1).
    press(canvas, DOWN, LEFT, LEFT, LEFT, LEFT, UP, SELECT, DOWN, DOWN, SELECT);
    assertEquals("\u4f20\u9001", canvas.panel.screen);
    press(canvas, SELECT);
    assertNull(canvas.panel);
    assertEquals(0, GameState.mapScreen.mapIndex);
    Emulator.repeat(canvas, RIGHT, 9);
    press(canvas, DOWN, SELECT, DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
    assertEquals(0, GameState.mapScreen.mapIndex);
    press(canvas, UP, SELECT);
    assertEquals(6, GameState.mapScreen.mapIndex);
    assertEquals(180, canvas.game.gold);
  }

  @Test
  public void theEndingFollowsQuestElevenAndReturnsToTheTitle() throws Exception {
    QuestState canvas = newGame();
    // Marking quest 11 done directly skips playing the ten quests before it.
    QuestState.questDone[10] = 1;
    press(canvas, RIGHT, DOWN, SELECT, SELECT);
    assertEquals("\u7ed3\u675f", canvas.panel.screen);
    press(canvas, BACK);
    assertEquals("\u7ed3\u675f", canvas.panel.screen);
    // The ending moves on through ticks without any key presses; the 1000-tick cap keeps the test
    // from hanging.
    for (int i = 0; i < 1000 && canvas.title == null; i++) {
      canvas.tick();
    }
    assertNotNull(canvas.title);
    assertNull(canvas.panel);
  }
}
