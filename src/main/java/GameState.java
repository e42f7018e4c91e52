import java.util.Random;

/**
 * The player of one game: level, stats, gold, skills, shortcuts, inventory and equipment. Item
 * rows have 7 ints: [0] id << 16 | count, [1] weapon element, [2] armour element, [3] to [6] the
 * gem attributes.
 */
public class GameState {
  public static MapScreen mapScreen;
  public static Random random = new Random();
  /** Monster names by id, as the kill quests name them. */
  public static String[] monsterNames = {
      "", "\u8840\u5ae1\u866b", "\u5b88\u62a4\u8005", "\u725b\u5934\u602a", "\u6bd2\u7075\u6cd5\u5e08", "\u8840\u7329\u4eba", "\u6076\u9f99", "\u7075\u7ffc\u86c7", "\u708e\u9f99", "\u6697\u9ed1\u8005",
      "\u68a6\u9b47\u5973\u5996", "\u9b54\u65cf\u7edf\u9886", "\u9b54\u65cf", "\u9b54\u738b"
  };
  private static final int MAX_STACK = 99;

  public SkillDef[] defs = new SkillDef[7];
  /** Slots 0 to 4: key code << 16 | skill row; slot 5: key code << 16 | potion id. */
  public int[] shortcuts = new int[6];
  /** Used rows first; the first empty row ends the list. */
  public int[][] inventory = new int[20][7];
  /** Weapon, armour and boots. */
  public int[][] equipment = new int[3][7];
  public int gold = 200;
  public int level = 1;
  /** Experience gathered towards the next level. */
  public int exp;
  public int hp;
  public int skillPoints;
  /** Position on the map in pixels, a multiple of the 24-px tile. */
  public int playerX;
  public int playerY;
  public String message = "";

  /** A new player: potions and the wooden set in the inventory, skill 0 on key 1. */
  public GameState() {
    for (int i = 0; i < defs.length; i++) {
      defs[i] = new SkillDef(i);
    }
    shortcuts[0] = 49 << 16;
    addItem(new int[] {1 << 16 | 5, 0, 0, 0, 0, 0, 0});
    addItem(new int[] {101 << 16 | 1, 0, 0, 0, 0, 0, 0});
    addItem(new int[] {201 << 16 | 1, 0, 0, 0, 0, 0, 0});
    addItem(new int[] {301 << 16 | 1, 0, 0, 0, 0, 0, 0});
    hp = getMaxHp();
  }

  /**
   * Adds a copy of item. Potions, materials and quest items join their stack; equipment takes a
   * row of its own. Returns 0 when added, 1 when the stack is full, 2 when no row is free.
   */
  public int addItem(int[] item) {
    int id = item[0] >> 16;
    int i = 0;
    for (; i < inventory.length && inventory[i][0] != 0; i++) {
      if (inventory[i][0] >> 16 == id && (id < 100 || id > 400)) {
        if ((inventory[i][0] & 0xffff) + (item[0] & 0xffff) > MAX_STACK) {
          return 1;
        }
        inventory[i][0] += item[0] & 0xffff;
        return 0;
      }
    }
    if (i == inventory.length) {
      return 2;
    }
    System.arraycopy(item, 0, inventory[i], 0, inventory[i].length);
    return 0;
  }

  /** Drops the first row at or after from holding item id; the rows below move up. */
  public void removeItem(int id, int from) {
    for (int i = from; i < inventory.length; i++) {
      if (inventory[i][0] >> 16 == id) {
        System.arraycopy(inventory, i + 1, inventory, i, inventory.length - i - 1);
        inventory[inventory.length - 1] = new int[7];
        return;
      }
    }
  }

  /** Turns experience into levels; each level gives 2 skill points and refills hp. */
  public void refreshStats() {
    while (exp >= getExpNeeded()) {
      exp -= getExpNeeded();
      level++;
      skillPoints += 2;
      hp = getMaxHp();
    }
  }

  public int getExpNeeded() {
    return level * 100;
  }

  /** Grows with level and the equipment's extra-life gems (a percentage). */
  public int getMaxHp() {
    return (80 + level * 20) * (100 + equipment[0][5] + equipment[1][5] + equipment[2][5]) / 100;
  }

  public int getAttack() {
    return level * 2 + SkillDef.getItemPower(equipment[0][0] >> 16);
  }

  public int getAttackMax() {
    return getAttack() * 3 / 2;
  }

  public int getDefense() {
    return level + SkillDef.getItemPower(equipment[1][0] >> 16) + SkillDef.getItemPower(equipment[2][0] >> 16);
  }
}
