import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import longyin.Nokia.Ctrl.Control;
import longyin.Nokia.Ctrl.ControlListener;
import longyin.Nokia.Ctrl.Selectable;

/**
 * The game canvas and the listener of every menu. It shows the title menu, or the world (map,
 * NPCs, player and HUD bar), with a text menu and a GameMenuPanel on top; keys go to the topmost.
 */
public class QuestState extends Canvas implements ControlListener, Runnable {
  /**
   * Three quest slots of five ints: [0] quest id << 16 | type, then the goal data getNpcDialogue
   * copies from the quest table.
   */
  public static int[] questSlots = new int[15];
  /** 1 once quest id is done, at index id - 1. */
  public static int[] questDone = new int[15];

  private static final String[] TITLE_ITEMS = {"\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
  /** Item 0 is \u8fd4\u56de, since the right soft key selects item 0. */
  private static final String[] GAME_ITEMS = {"\u8fd4\u56de", "\u72b6\u6001", "\u6280\u80fd", "\u7269\u54c1", "\u4efb\u52a1", "\u5730\u56fe", "\u5e2e\u52a9"};
  /** Screens of the NPC services 1 to 4 of the gate records: merchant, mentor, smith, teleporter. */
  private static final String[][] SERVICE_ITEMS = {{"\u4e70", "\u5356"}, {"\u5b66\u4e60"}, {"\u6253\u9020"}, {"\u4f20\u9001"}};
  private static final int TILE = 24;
  /** Height of the map view above the HUD bar. */
  private static final int VIEW_HEIGHT = 175;

  private final GameMIDlet midlet;
  private final Image tiles;
  private final Image portrait;
  private final Image itemIcons;
  private final Image digits;
  private final Image iconSheet;
  private final Image titleSprite;
  private final Image face;
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private volatile boolean running = true;
  GameState game;
  ImageMenu title;
  MapScreen menu;
  GameMenuPanel panel;
  /** The NPC the player last turned to. */
  private int npc;
  /** Game action of the player's last step: the way the player faces. */
  private int facing = DOWN;

  public QuestState(GameMIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    Control.canvas = this;
    tiles = load("/tiles.png");
    portrait = load("/portrait.png");
    itemIcons = load("/items.png");
    digits = load("/digits.png");
    iconSheet = load("/ui.png");
    titleSprite = load("/title.png");
    face = load("/face.png");
    showTitle();
    new Thread(this).start();
  }

  private static Image load(String name) {
    try {
      return Image.createImage(name);
    } catch (IOException e) {
      throw new RuntimeException(name + ": " + e);
    }
  }

  private void showTitle() {
    title = new ImageMenu((176 - titleSprite.getWidth() / 2) / 2, 60, titleSprite, TITLE_ITEMS, this);
    title.setSpacing(4);
  }

  private GameMenuPanel openPanel(String screen) {
    panel = new GameMenuPanel(game, screen, portrait, itemIcons, digits, iconSheet);
    return panel;
  }

  private void openMenu(String[] items) {
    menu = new MapScreen(this);
    menu.setItems(items);
    int height = items.length * (font.getHeight() + 4) + 12;
    menu.setArea(38, (208 - height) / 2, 100, height);
  }

  /** The choice of the title menu or of a text menu; a text menu closes on any choice. */
  public void onMenuAction(Control control) {
    String choice = ((Selectable) control).getSelectedText();
    if (control == menu) {
      menu.releaseResources();
      menu = null;
    }
    if (choice.equals("\u5f00\u59cb\u6e38\u620f")) {
      title.releaseResources();
      title = null;
      game = new GameState();
      questSlots = new int[15];
      questDone = new int[15];
      GameState.mapScreen = new MapScreen(tiles);
      openPanel("\u5f00\u573a");
    } else if (choice.equals("\u9000\u51fa")) {
      running = false;
      midlet.exit();
    } else if (choice.equals("\u4ea4\u8c08")) {
      talk();
    } else if (!choice.equals("\u8fd4\u56de")) {
      openPanel(choice);
    }
  }

  /** Acts on what the panel's handleKey or tick returned. */
  private void panelResult(int result) {
    if (result != 1 && result < 1000) {
      return;
    }
    String screen = panel.screen;
    panel.releaseResources();
    panel = null;
    if (result >= 1000) {
      loadMap(result - 1000, -1);
    } else if (screen.equals("\u5f00\u573a")) {
      // Quest 1 goes into slot 0 as getNpcDialogue fills a slot, and its line is shown on map 0.
      loadMap(0, -1);
      int[] quest = openPanel("\u4ea4\u8c08").questTable[0];
      questSlots[0] = 1 << 16 | quest[0];
      System.arraycopy(quest, 1, questSlots, 1, 3);
      questSlots[4] = 1;
      panel.openDialogue(1 << 16, face, 0, false);
    } else if (screen.equals("\u7ed3\u675f")) {
      game = null;
      showTitle();
    } else if (screen.equals("\u4ea4\u8c08") && questDone[10] != 0) {
      openPanel("\u7ed3\u675f");
    }
  }

  /**
   * Loads map index with its NPCs and puts the player at position (column << 16 | row), or on
   * the first free tile when position is -1.
   */
  private void loadMap(int index, int position) {
    MapScreen map = GameState.mapScreen;
    map.loadMap(index);
    for (int i = 0; i + 5 < map.gateData.length; i += 6) {
      if (map.gateData[i] != 0) {
        map.replaceTile(map.gateData[i + 1] * TILE, map.gateData[i + 2] * TILE, (byte) -10, map.gateData[i], true);
      }
    }
    int columns = map.mapWidth / TILE;
    for (int cell = 0; position == -1; cell++) {
      int column = cell % columns;
      int row = cell / columns;
      if (map.getTile(column * TILE, row * TILE, false) != 14 && map.getTile(column * TILE, row * TILE, true) == -10) {
        position = column << 16 | row;
      }
    }
    game.playerX = (position >> 16) * TILE;
    game.playerY = (position & 0xffff) * TILE;
    // The view centres on the player as far as the map allows.
    map.scrollX = Math.max(0, Math.min(game.playerX - 76, map.mapWidth - 176));
    map.scrollY = Math.max(0, Math.min(game.playerY - 76, map.mapHeight - VIEW_HEIGHT));
    map.redraw(true);
  }

  /** Map pixel column (vertical false) or row one tile ahead of the player. */
  private int ahead(boolean vertical) {
    if (vertical) {
      return game.playerY + (facing == DOWN ? TILE : facing == UP ? -TILE : 0);
    }
    return game.playerX + (facing == RIGHT ? TILE : facing == LEFT ? -TILE : 0);
  }

  /** One tile towards action unless a wall (tile 14) or an NPC is there; links lead on. */
  private void step(int action) {
    MapScreen map = GameState.mapScreen;
    facing = action;
    int x = ahead(false);
    int y = ahead(true);
    if (map.getTile(x, y, false) == 14 || map.getTile(x, y, true) != -10) {
      return;
    }
    game.playerX = x;
    game.playerY = y;
    // The view follows once the player leaves the middle of it.
    if (action == RIGHT && x - map.scrollX > 76 || action == LEFT && x - map.scrollX < 76
        || action == DOWN && y - map.scrollY > 76 || action == UP && y - map.scrollY < 76) {
      map.handleKey(TILE, action);
    }
    int position = x / TILE << 16 | y / TILE;
    for (int i = 0; i < MapScreen.mapLinks.length; i++) {
      int[] link = MapScreen.mapLinks[i];
      for (int end = 0; end < 2; end++) {
        if (link[end] == map.mapIndex && link[2 + end] == position) {
          loadMap(link[1 - end], link[3 - end]);
          return;
        }
      }
    }
  }

  private void talk() {
    openPanel("\u4ea4\u8c08").openDialogue(npc, face, 0, true);
  }

  /** Talks to the NPC ahead, or opens the menu of its service. */
  private void interact() {
    MapScreen map = GameState.mapScreen;
    npc = map.getTile(ahead(false), ahead(true), true);
    if (npc == -10) {
      return;
    }
    int service = 0;
    for (int i = 0; i + 5 < map.gateData.length; i += 6) {
      if (map.gateData[i] == npc) {
        service = map.gateData[i + 3];
      }
    }
    if (service == 0) {
      talk();
      return;
    }
    String[] screens = SERVICE_ITEMS[service - 1];
    String[] items = new String[screens.length + 2];
    items[0] = "\u8fd4\u56de";
    items[1] = "\u4ea4\u8c08";
    System.arraycopy(screens, 0, items, 2, screens.length);
    openMenu(items);
  }

  protected synchronized void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    if (panel != null) {
      panelResult(panel.handleKey(keyCode, action));
    } else if (menu != null) {
      menu.handleKey(keyCode, action);
    } else if (title != null) {
      title.handleKey(keyCode, action);
    } else {
      game.message = "";
      if (keyCode == -7) {
        openMenu(GAME_ITEMS);
      } else if (keyCode == -6 || action == FIRE) {
        interact();
      } else if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
        step(action);
      }
    }
    repaint();
  }

  /** Advances the open panel one frame. */
  synchronized void tick() {
    if (panel != null) {
      panelResult(panel.tick());
    }
  }

  public void run() {
    while (running) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        return;
      }
      tick();
      repaint();
    }
  }

  protected synchronized void paint(Graphics g) {
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // GameMenuPanel measures its text with the small font, so all text is drawn in it.
    g.setFont(font);
    if (title != null) {
      title.drawMenu(g);
    } else if (panel == null || panel.screen.equals("\u4ea4\u8c08")) {
      paintWorld(g);
    }
    if (menu != null) {
      menu.drawMenu(g);
    }
    if (panel != null) {
      panel.paintScreen(g);
    }
  }

  private void paintWorld(Graphics g) {
    MapScreen map = GameState.mapScreen;
    map.drawMenu(g);
    g.setColor(0xff0000);
    for (int i = 0; i + 5 < map.gateData.length; i += 6) {
      if (map.gateData[i] != 0) {
        g.fillRect(map.gateData[i + 1] * TILE - map.scrollX + 4, map.gateData[i + 2] * TILE - map.scrollY + 4, 16, 16);
      }
    }
    g.setColor(0x0000ff);
    g.fillRect(game.playerX - map.scrollX + 4, game.playerY - map.scrollY + 4, 16, 16);
    GameMenuPanel.drawEquipBar(g, 13, 180, game, itemIcons, digits, iconSheet, true);
    g.setColor(0xffffff);
    g.drawString(game.message, 2, 2, Graphics.TOP | Graphics.LEFT);
  }
}
