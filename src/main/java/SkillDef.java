/**
 * One of the player's seven skills (rows 0 to 6 of GameState.defs). The item catalogue is read
 * through defs[0]. Item ids carry their kind: 1-5 potions, 101-146 weapons, 201-246 armour,
 * 301-346 boots (set (id - 1) % 100 / 5, level (id - 1) % 5), 401-409 forge materials, 501-508
 * quest items.
 */
public class SkillDef {
  private static final String[] SKILL_NAMES = {
      "\u96f7\u9706\u4e00\u51fb", "\u65cb\u98ce\u65a9", "\u70c8\u7130\u5200", "\u5524\u7075", "\u5bd2\u51b0\u523a", "\u72c2\u6012", "\u575a\u97e7"
  };
  private static final String[] SKILL_DESCS = {
      "\u53ec\u5524\u96f7\u9706\u91cd\u51fb\u9762\u524d\u7684\u654c\u4eba\uff0c\u9020\u6210\u989d\u5916\u4f24\u5bb3\u3002",
      "\u6325\u5251\u65cb\u8f6c\uff0c\u653b\u51fb\u8eab\u8fb9\u6240\u6709\u7684\u654c\u4eba\u3002",
      "\u4ee5\u706b\u7130\u9644\u7740\u5200\u5203\uff0c\u9644\u52a0\u706b\u5c5e\u6027\u4f24\u5bb3\u3002",
      "\u7528\u53ec\u5524\u77f3\u53ec\u5524\u76f8\u5e94\u7b49\u7ea7\u7684\u602a\u7269\u4e3a\u4f60\u4f5c\u6218\u3002",
      "\u4ee5\u51b0\u523a\u51bb\u4f4f\u654c\u4eba\uff0c\u9644\u52a0\u51b0\u5c5e\u6027\u4f24\u5bb3\u3002",
      "\u77ed\u65f6\u95f4\u5185\u5927\u5e45\u63d0\u5347\u653b\u51fb\u529b\u3002",
      "\u88ab\u52a8\u6280\u80fd\uff0c\u63d0\u5347\u9632\u5fa1\u529b\u3002"
  };
  /** Player level needed for the first skill level; each further level needs 5 more. */
  private static final int[] BASE_LEVELS = {1, 5, 10, 1, 15, 20, 25};
  private static final String[] SET_NAMES = {
      "", "\u9752\u94dc", "\u8725\u8734", "\u8d64\u708e", "\u9ed1\u91d1", "\u5e1d\u738b", "\u7384\u94c1", "\u661f\u6708", "\u4f20\u8bf4", "\u795e\u517d"
  };
  private static final String[] SET_0_NAMES = {"\u6728\u5251", "\u5e03\u886b", "\u5e03\u978b"};
  private static final String PIECES = "\u5251\u7532\u9774";
  private static final String[] MATERIAL_NAMES = {
      "\u9b54\u5e7b\u77f3", "\u5723\u706b\u73e0", "\u5723\u51b0\u73e0", "\u6297\u706b\u73e0", "\u6297\u51b0\u73e0", "\u5723\u7535\u77f3", "\u5723\u5149\u77f3", "\u751f\u547d\u77f3", "\u6012\u6c14\u77f3"
  };
  private static final String[] MATERIAL_DESCS = {
      "\u5347\u7ea7\u88c5\u5907\u7684\u7b49\u7ea7\uff0c\u6700\u9ad8+4",
      "\u589e\u52a0\u6b66\u5668\u7684\u706b\u653b\u51fb\u5c5e\u6027", "\u589e\u52a0\u6b66\u5668\u7684\u51b0\u653b\u51fb\u5c5e\u6027",
      "\u589e\u52a0\u88c5\u5907\u7684\u6297\u706b\u5c5e\u6027", "\u589e\u52a0\u88c5\u5907\u7684\u6297\u51b0\u5c5e\u6027",
      "\u9576\u5d4c\u5728\u88c5\u5907\u4e0a\u589e\u52a0\u95ea\u907f\u7387", "\u9576\u5d4c\u5728\u88c5\u5907\u4e0a\u589e\u52a0\u81f4\u547d\u4e00\u51fb\u7387",
      "\u9576\u5d4c\u5728\u88c5\u5907\u4e0a\u589e\u52a0\u9644\u52a0\u751f\u547d", "\u9576\u5d4c\u5728\u88c5\u5907\u4e0a\u589e\u52a0\u6012\u6c14"
  };
  private static final String[] QUEST_ITEM_NAMES = {
      "\u53ec\u5524\u77f3", "\u6280\u80fd\u77f3", "\u9b54\u5e7b\u6c34\u6676", "\u725b\u89d2", "\u95fd\u4e39", "\u7075\u7ffc\u86c7\u76ae", "\u8840\u7329\u76ae", "\u795e\u5723\u4e4b\u77f3"
  };
  /** Gem attributes [3] to [6] of an item row, as the status page names them. */
  private static final String[] GEM_LABELS = {"\u95ea\u907f\u7387", "\u81f4\u547d\u4e00\u51fb\u7387", "\u9644\u52a0\u751f\u547d", "\u6012\u6c14\u589e\u52a0"};

  private final int row;
  public int level;
  public int maxLevel;

  public SkillDef(int row) {
    this.row = row;
    // Skill 3 is taught once, by quest 3's reward; skill 0 is known from the start.
    maxLevel = row == 3 ? 1 : 5;
    level = row == 0 ? 1 : 0;
  }

  public String getName() {
    return SKILL_NAMES[row];
  }

  public String getDescription() {
    return SKILL_DESCS[row];
  }

  public int getRequiredLevel() {
    return BASE_LEVELS[row] + level * 5;
  }

  public int getRequiredPoints() {
    return row == 3 ? 0 : level + 1;
  }

  /** Raises the skill one level when the player meets the level and skill point needs. */
  public void learn(GameState game) {
    if (level < maxLevel && game.level >= getRequiredLevel() && game.skillPoints >= getRequiredPoints()) {
      game.skillPoints -= getRequiredPoints();
      level++;
    }
  }

  private static boolean isEquipment(int id) {
    return id > 100 && id < 400;
  }

  /** Attack of a weapon or defence of armour and boots, by set and level. */
  public static int getItemPower(int id) {
    return isEquipment(id) ? (id - 1) % 100 / 5 * 10 + (id - 1) % 5 * 4 + 5 : 0;
  }

  public String getItemName(int id) {
    String name = "";
    if (id >= 1 && id <= 5) {
      name = "\u751f\u547d\u836f\u6c34" + id;
    } else if (isEquipment(id)) {
      int set = (id - 1) % 100 / 5;
      name = set == 0 ? SET_0_NAMES[id / 100 - 1] : SET_NAMES[set] + PIECES.charAt(id / 100 - 1);
      if ((id - 1) % 5 > 0) {
        name += "+" + (id - 1) % 5;
      }
    } else if (id > 400 && id <= 409) {
      name = MATERIAL_NAMES[id - 401];
    } else if (id > 500 && id <= 508) {
      name = QUEST_ITEM_NAMES[id - 501];
    }
    return name;
  }

  public String getItemDesc(int id) {
    String desc = "";
    if (id >= 1 && id <= 5) {
      desc = "\u6062\u590d\u751f\u547d " + id * 50;
    } else if (isEquipment(id)) {
      desc = (id < 200 ? "\u653b\u51fb +" : "\u9632\u5fa1 +") + getItemPower(id) + "\n\u9700\u8981\u7b49\u7ea7 " + getItemLevel(id);
    } else if (id > 400 && id <= 409) {
      desc = MATERIAL_DESCS[id - 401];
    } else if (id > 500 && id <= 508) {
      desc = "\u4efb\u52a1\u7269\u54c1";
    }
    return desc;
  }

  /** The element ([1] weapon, [2] armour: 1 fire, 2 ice) and gem values ([3] to [6]) of a row. */
  public String getItemInfo(int[] item) {
    StringBuffer info = new StringBuffer();
    if (item[1] != 0) {
      info.append(item[1] == 1 ? "\u706b\u653b\u51fb" : "\u51b0\u653b\u51fb").append("\n");
    }
    if (item[2] != 0) {
      info.append(item[2] == 1 ? "\u6297\u706b\u653b\u51fb" : "\u6297\u51b0\u653b\u51fb").append("\n");
    }
    for (int i = 3; i < 7; i++) {
      if (item[i] != 0) {
        info.append(GEM_LABELS[i - 3]).append(" +").append(item[i]).append("%\n");
      }
    }
    return info.toString();
  }

  /** Player level needed to equip: five per set. */
  public int getItemLevel(int id) {
    return isEquipment(id) ? (id - 1) % 100 / 5 * 5 : 0;
  }

  public int getPrice(int id) {
    if (isEquipment(id)) {
      int set = (id - 1) % 100 / 5 + 1;
      return set * set * 50 * ((id - 1) % 5 + 1);
    }
    return id > 400 ? 100 : id * 20;
  }

  public int getSellPrice(int id) {
    return getPrice(id) / 2;
  }
}
