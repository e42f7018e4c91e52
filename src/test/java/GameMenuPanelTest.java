/*
 * Drives GameMenuPanel screens by key codes and checks what they do to a fresh GameState: buying,
 * selling, equipping, forging, learning skills, quest rewards, text wrapping and the quest log.
 * The emulator starts once before all tests so the panel can measure text. Quest slots, done flags
 * and the Random are static, so they are reset after every test. Private counters such as
 * messageCode and lineCount are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the panel's screens rest on, driven by keys as the canvas hands them on. */
public class GameMenuPanelTest {
  private static final int UP = Emulator.UP;
  private static final int DOWN = Emulator.DOWN;
  private static final int RIGHT = Emulator.RIGHT;
  private static final int SELECT = Emulator.SELECT;

  /**
   * JUnit makes a new instance for each test, so each test starts from a new player: 200 gold,
   * five potions in row 0, and the wooden set 101, 201 and 301 in rows 1 to 3.
   */
  private GameState game = new GameState();

  @BeforeClass
  public static void startDevice() throws InterruptedException {
    // The panel measures text with the emulator device's fonts.
    Emulator.start();
  }

  /**
   * Without this reset, one test's quests and stubbed Random would leak into the next test.
   */
  @After
  public void clearQuests() {
    QuestState.questSlots = new int[15];
    QuestState.questDone = new int[15];
    GameState.random = new Random();
  }

  private GameMenuPanel open(String screen) {
    // No images are passed, since these tests never paint the panel.
    return new GameMenuPanel(game, screen, null, null, null, null);
  }

  /** Moves the cursor to row from the top of the list. */
  private static void selectRow(GameMenuPanel panel, int row) {
    // Forty presses up, twice the inventory's 20 rows, bring the cursor to the top before counting
    // rows down.
    for (int i = 0; i < 40; i++) {
      panel.handleKey(UP, 0);
    }
    for (int i = 0; i < row; i++) {
      panel.handleKey(DOWN, 0);
    }
  }

  /**
   * As the tests read it, 0 means success, 2 no free row, 3 gear above the player's level and 4
   * too little gold.
   */
  private static int messageCode(GameMenuPanel panel) throws ReflectiveOperationException {
    return ((Integer) Emulator.field(panel, "messageCode")).intValue();
  }

  private int rowOf(int id) {
    for (int i = 0; i < game.inventory.length; i++) {
      if (game.inventory[i][0] >> 16 == id) {
        return i;
      }
    }
    // Returns -1 when no row holds id.
    return -1;
  }

  private static int[] item(int id, int count) {
    return new int[] {id << 16 | count, 0, 0, 0, 0, 0, 0};
  }

  @Test
  public void buyingTakesGoldOrSaysWhyNot() throws Exception {
    // A new player has 200 gold and five potions (id 1, 20 gold each) in row 0.
    GameMenuPanel shop = open("\u4e70");
    shop.handleKey(SELECT, 0);
    // One potion at 20 gold: 200 - 20 = 180, and the stack grows from 5 to 6.
    assertEquals(180, game.gold);
    assertEquals(1 << 16 | 6, game.inventory[0][0]);
    assertEquals(0, messageCode(shop));
    game.gold = 10;
    shop.handleKey(SELECT, 0);
    assertEquals(10, game.gold);
    assertEquals(1 << 16 | 6, game.inventory[0][0]);
    // With 10 gold the potion cannot be paid for, so gold and stack stay as they were.
    assertEquals(4, messageCode(shop));
    game.gold = 1000;
    // Weapons never stack in addItem, so each 102 takes a new row until all 20 are used and
    // addItem returns 2.
    while (game.addItem(item(102, 1)) == 0) {
      // fills every free row
    }
    selectRow(shop, 5);
    shop.handleKey(SELECT, 0);
    assertEquals(1000, game.gold);
    // With every row in use, the purchase fails with code 2 and charges nothing.
    assertEquals(2, messageCode(shop));
  }

  @Test
  public void sellingDropsTheRowWhenItsCountReachesZero() {
    GameMenuPanel shop = open("\u5356");
    shop.handleKey(SELECT, 0);
    assertEquals(1 << 16 | 4, game.inventory[0][0]);
    // A potion sells for half its price of 1 * 20, so 200 + 10 = 210.
    assertEquals(210, game.gold);
    selectRow(shop, 1);
    shop.handleKey(SELECT, 0);
    // The sword 101 is set 0, level 0, priced 1 * 1 * 50 * 1 = 50 and sold for 25: 210 + 25 = 235.
    assertEquals(235, game.gold);
    assertEquals(-1, rowOf(101));
    assertEquals(201, game.inventory[1][0] >> 16);
    // Its row is dropped and the rows below move up, so only rows 0 to 2 remain in use.
    assertEquals(0, game.inventory[3][0]);
  }

  @Test
  public void equippingReturnsTheOldItemAndRefusesGearAboveTheLevel() throws Exception {
    System.arraycopy(item(101, 1), 0, game.equipment[0], 0, 7);
    game.inventory[1][0] = 102 << 16 | 1;
    game.addItem(item(111, 1));
    GameMenuPanel items = open("\u7269\u54c1");
    selectRow(items, 1);
    items.handleKey(SELECT, 0);
    assertEquals(102, game.equipment[0][0] >> 16);
    assertEquals(-1, rowOf(102));
    assertTrue(rowOf(101) >= 0);
    // Weapon 111 is set 110 % 100 / 5 = 2 and needs level 2 * 5 = 10, above the new player's level
    // 1.
    selectRow(items, rowOf(111));
    items.handleKey(SELECT, 0);
    assertEquals(3, messageCode(items));
    assertEquals(102, game.equipment[0][0] >> 16);
    assertTrue(rowOf(111) >= 0);
  }

  @Test
  public void forgingUsesMaterialsThatApplyAndKeepsTheOthers() {
    // nextInt always returns 0 here, which the forge takes as a successful roll, until clearQuests
    // restores a normal Random.
    GameState.random = new Random() {
      public int nextInt() {
        return 0; // every upgrade roll succeeds
      }
    };
    System.arraycopy(item(101, 1), 0, game.equipment[0], 0, 7);
    System.arraycopy(item(201, 1), 0, game.equipment[1], 0, 7);
    game.addItem(item(401, 2));
    game.addItem(item(402, 1));
    GameMenuPanel forge = open("\u6253\u9020");
    forge.handleKey(SELECT, 0);
    assertEquals(102, game.equipment[0][0] >> 16);
    // One of the two upgrade stones is used; the other stays.
    assertEquals(401 << 16 | 1, game.inventory[rowOf(401)][0]);
    // The fire pearl gives weapons their element; on the armour it does not apply.
    forge.handleKey(DOWN, 0);
    forge.handleKey(RIGHT, 0);
    forge.handleKey(SELECT, 0);
    assertEquals(0, game.equipment[1][1]);
    assertEquals(0, game.equipment[1][2]);
    assertEquals(402 << 16 | 1, game.inventory[rowOf(402)][0]);
  }

  @Test
  public void learningTakesSkillPointsAndNeedsThem() {
    game.level = 20;
    game.skillPoints = 1;
    GameMenuPanel mentor = open("\u5b66\u4e60");
    selectRow(mentor, 1);
    // Skill 1 needs level 5 + 0 * 5 = 5 and 0 + 1 = 1 point, so it rises to level 1 and uses the
    // only point.
    mentor.handleKey(SELECT, 0);
    assertEquals(1, game.defs[1].level);
    assertEquals(0, game.skillPoints);
    // Level 2 would need player level 10 and 2 points; with 0 points nothing changes.
    mentor.handleKey(SELECT, 0);
    assertEquals(1, game.defs[1].level);
  }

  @Test
  public void finishingAQuestGivesItsRewardsAndFreesTheSlot() {
    QuestState.questDone[0] = 1;
    // Quest 2 in slot 0 with its kill counter run down; quest 12 in slot 1.
    QuestState.questSlots[0] = 2 << 16 | 1;
    QuestState.questSlots[1] = 1 << 16;
    QuestState.questSlots[5] = 12 << 16 | 3;
    // With the second reward's stack full the first is taken back and the quest stays open.
    game.addItem(item(409, 99));
    GameMenuPanel talk = open("\u4ea4\u8c08");
    talk.getNpcDialogue(58);
    talk.getNpcDialogue(58);
    assertEquals(0, QuestState.questDone[1]);
    assertEquals(-1, rowOf(401));
    assertEquals("", game.message);
    // Frees the full 409 stack so both rewards fit.
    game.removeItem(409, 0);
    talk.getNpcDialogue(58);
    assertEquals(1, QuestState.questDone[1]);
    assertEquals(300, game.gold);
    // 300 experience: 100 for level 2, 200 for level 3.
    assertEquals(3, game.level);
    assertEquals(0, game.exp);
    // Two level-ups at 2 skill points each.
    assertEquals(4, game.skillPoints);
    assertTrue(rowOf(401) >= 0);
    assertTrue(rowOf(409) >= 0);
    // Quest 12 moves from slot 1 (ints 5 to 9) into slot 0, and slot 1 is cleared.
    assertEquals(12, QuestState.questSlots[0] >> 16);
    assertEquals(0, QuestState.questSlots[5]);
    // Quest 14 needs ten holy stones (508); an empty inventory does not have them.
    QuestState.questDone[12] = 1;
    game.inventory = new int[20][7];
    talk.getNpcDialogue(63);
    talk.getNpcDialogue(63);
    assertEquals(0, QuestState.questDone[13]);
    assertEquals(0, game.inventory[0][0]);
  }

  @Test
  public void wrappingGivesTheTextAfterTheLastBreakItsOwnLine() throws Exception {
    GameMenuPanel talk = open("\u4ea4\u8c08");
    // Quest 6's second line does not end in a line break.
    talk.openDialogue(6 << 16 | 1, null, 0, false);
    // Each span packs length << 16 | start, so the last span must end exactly where the text ends.
    int last = talk.lineSpans[((Integer) Emulator.field(talk, "lineCount")).intValue() - 1];
    assertEquals(talk.text.length(), (last & 0xffff) + (last >> 16));
    talk.text = new StringBuffer("\u4f60\u597d");
    talk.wrapText(36);
    assertEquals(1, ((Integer) Emulator.field(talk, "lineCount")).intValue());
    // One span with start 0 and length 2.
    assertEquals(2 << 16, talk.lineSpans[0]);
    // Sixty lines: the last one is kept too.
    talk.text = new StringBuffer();
    for (int i = 0; i < 60; i++) {
      talk.text.append(i).append('\n');
    }
    talk.wrapText(36);
    assertEquals(60, ((Integer) Emulator.field(talk, "lineCount")).intValue());
    // The last span covers the three characters of "59" and its break, starting three before the
    // end.
    assertEquals(talk.text.length() - 3 | 3 << 16, talk.lineSpans[59]);
  }

  @Test
  public void aQuestGiverAskedAgainAsksAboutTheQuest() {
    QuestState.questDone[0] = 1;
    GameMenuPanel talk = open("\u4ea4\u8c08");
    // After quest 1 is done, the first talk to NPC 58 puts quest 2 into slot 0.
    talk.getNpcDialogue(58);
    assertEquals(2, QuestState.questSlots[0] >> 16);
    assertEquals("\u62dc\u6258\u4f60\u7684\u4e8b\u60c5\u5b8c\u6210\u5f97\u600e\u6837\u4e86,\u52c7\u58eb?\n", talk.getNpcDialogue(58));
  }

  @Test
  public void questTabsStopAtTheLastActiveQuest() {
    QuestState.questSlots[0] = 2 << 16 | 1;
    QuestState.questSlots[1] = 1 << 16 | 10;
    QuestState.questSlots[5] = 12 << 16 | 3;
    GameMenuPanel log = open("\u4efb\u52a1");
    log.handleKey(RIGHT, 0);
    String second = log.text.toString();
    assertTrue(second.startsWith("\u4efb\u52a1\u8981\u6c42\uff1a\u9001\u4fe1"));
    // Slot 2 is empty, so a second RIGHT keeps the second tab's text.
    log.handleKey(RIGHT, 0);
    assertEquals(second, log.text.toString());
  }

  @Test
  public void questRewardsMatchTheirDescriptions() {
    // Quest 1 as a new game sets it: 150 experience lifts level 1 (100) to level 2.
    QuestState.questSlots[0] = 1 << 16 | 3;
    QuestState.questSlots[1] = 1;
    QuestState.questSlots[2] = 2;
    QuestState.questSlots[4] = 1;
    GameMenuPanel talk = open("\u4ea4\u8c08");
    talk.getNpcDialogue(58);
    // 150 experience: 100 buys level 2 and 50 remain.
    assertEquals(2, game.level);
    assertEquals(50, game.exp);
    // Quest 4 with both kill counters run down promises the emperor sword +4, id 130.
    QuestState.questSlots[0] = 4 << 16 | 1;
    QuestState.questSlots[1] = 7 << 16;
    QuestState.questSlots[2] = 7 << 16;
    talk.getNpcDialogue(62);
    assertEquals(1, QuestState.questDone[3]);
    // Id 130 is set 129 % 100 / 5 = 5 at level 129 % 5 = 4, a weapon since it is below 200.
    assertTrue(rowOf(130) >= 0);
    assertFalse(rowOf(230) >= 0);
  }
}
