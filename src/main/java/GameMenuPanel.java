/*
 * Draws and drives a set of menu pages on one panel: NPC dialogue with quest tabs, character
 * status, skill shortcuts and learning, an item list with buy and sell variants, equipment
 * upgrading, teleport, a scrolling world map, and scrolling story, help and about text. The string
 * in screen picks the page. openScreen sets that page's cursor limits (lastIndex, scrollMax,
 * visibleRows), menuItems and wrapped text; handleKey moves selRow and selCol inside those limits
 * and runs the select action; tick advances scrollOffset, the blink phase and the message timer;
 * paintScreen draws the page. Each page that shows running text reads lineSpans, which wrapText
 * builds so the draw methods can cut each line out of text with substring. Quest progress lives in
 * the static QuestState arrays: getNpcDialogue starts a quest by copying a questTable row into one
 * of three five-int slots, and tryFinishQuest checks the slot, pays the rewards into the shared
 * GameState and closes the gap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import longyin.Nokia.Ctrl.Control;
import longyin.Nokia.Ctrl.ControlListener;

/**
 * Holds the state of one page at a time: lastIndex, scrollMax, visibleRows, menuItems and text are
 * set up by openScreen for the page named in screen, and handleKey, tick and the draw methods read
 * them with that page in mind, so change screen only by calling openScreen.
 */
public class GameMenuPanel extends Control implements ControlListener
{

    /**
     * Page name compared with equals by paintScreen, handleKey, tick, refreshInfoText and
     * openScreen. The constructor blanks it and then lets openScreen set it; releaseResources
     * nulls it, after which any of those methods throws NullPointerException.
     */
    public String screen;
    /**
     * Shared game state changed in place here: gold, exp, the inventory and equipment rows,
     * shortcuts 0 to 5, and defs, whose entry 0 also answers the item price, name and description
     * lookups.
     */
    private GameState game;
    /**
     * Row of 24-px icons cut out by x offset: index 0 for ids below 100, id / 100 (1 to 3) for ids
     * 100 to 399, id % 100 + 3 for ids 401 to 409, 13 for id 501, 14 for other ids above 500, and
     * skill row + 15 for skills.
     */
    private Image itemIcons;
    /**
     * Sheet of 17-px frame tiles, arrows and markers; each draw clips to one cell and shifts the
     * image left by that cell's x offset, such as 204 for the scroll arrow.
     */
    private Image iconSheet;
    /**
     * Face drawn into the 24 by 28 box on the status page.
     */
    private Image portrait;
    /**
     * Digit glyphs 3 px wide used by drawEquipBar; digit n starts at x = 3n in the image.
     */
    private Image digits;
    /**
     * Cursor row, read per page: list row on the list pages, first shown line in the dialogue,
     * help and quest text, equipment row on the upgrade page, destination on the teleport page,
     * and vertical map scroll in 3-px steps.
     */
    private int selRow;
    /**
     * Cursor column: shortcut cell 0 to 4 on the skill page, tab on the status and quest pages,
     * material on the upgrade page, horizontal map scroll in 3-px steps, and the portrait shift
     * passed to openDialogue.
     */
    private int selCol;
    /**
     * Rows shown by the list pages; element 0 of each row packs item id << 16 | count. Depending
     * on the page it is game.inventory itself, inventory rows shared by reference, or rows built
     * from shopItemIds.
     */
    private int[][] menuItems;
    /**
     * First list row in view; handleKey keeps selRow between rowScroll and rowScroll +
     * visibleRows.
     */
    private int rowScroll;
    /**
     * First tab in view; handleKey keeps selCol between colScroll and colScroll + visibleRows, and
     * drawQuestPage draws its two tabs from colScroll.
     */
    private int colScroll;
    /**
     * How far past rowScroll the cursor may go before the view scrolls, one less than the rows on
     * screen: 4 on the list pages, where five rows are drawn, and 3 on the skill pages, which draw
     * four icons.
     */
    private int visibleRows;
    /**
     * Frame counter that drawDialogue and drawMap advance on each paint to blink their markers.
     */
    private int animCounter;
    private int listHeight;
    /**
     * Pixel offset for scrolling text, raised by 3 each tick until the page's extent and then
     * reset to 64; on pages other than the two story pages handleKey sets it to width / 2 so the
     * text restarts after each key.
     */
    private int scrollOffset;
    /**
     * Flips between 0 and 1 each tick; the skill page draws its cell highlight only on 1.
     */
    private int blinkPhase;
    /**
     * Ticks the current message has been shown; tick clears messageCode once this reaches 10.
     */
    private int messageTimer;
    /**
     * Highest row selRow may reach on list pages; on the dialogue page it is the line count, and
     * on the help and quest pages the line count less the lines that fit.
     */
    private int lastIndex;
    /**
     * Highest value selCol may reach; openScreen sets it per page.
     */
    private int scrollMax;
    /**
     * Text of the current page; wrapText turns its newlines into spaces in place and lineSpans
     * index into it, so wrap again whenever it is replaced.
     */
    public StringBuffer text;
    // each entry packs the line start in the low 16 bits and the line length in the high 16 bits
    public int[] lineSpans;
    /**
     * Number of valid entries in lineSpans from the last wrapText call.
     */
    private int lineCount;
    /**
     * Set when getNpcDialogue starts a quest; the key that ends that dialogue then opens the quest
     * page instead of returning 1.
     */
    private boolean questPending;
    /**
     * Message shown at the bottom of the framed pages, -1 for none; tick clears it after 10 ticks.
     */
    private int messageCode;
    /**
     * One rectangle per map index as x, y, width, height in map pixels, indexed by
     * GameState.mapScreen.mapIndex; drawMap shifts each by selCol * 3 and selRow * 3, and
     * openScreen starts the scroll at the current map's x / 3 and y / 3. Example: index 9 is 60
     * wide by 30 high at (60, 105).
     */
    private int[][] mapRegions = {
        {
                285, 120, 30, 60
        }, {
                225, 150, 60, 30
        }, {
                225, 120, 60, 30
        }, {
                225, 30, 60, 90
        }, {
                225, 180, 60, 60
        }, {
                165, 180, 60, 60
        }, {
                195, 45, 30, 60
        }, {
                120, 45, 75, 60
        }, {
                60, 30, 60, 75
        }, {
                60, 105, 60, 30
        }, {
                75, 135, 30, 75
        }, {
                45, 210, 90, 60
        }, {
                60, 0, 60, 30
        }, {
                0, 75, 60, 30
        }, {
                0, 105, 60, 45
        }, {
                0, 30, 60, 45
        }
    };
    /**
     * One row per quest, at quest id - 1. Column 0 is the type (1, 2 or 3) tested by
     * tryFinishQuest, columns 1 to 3 are copied into the quest slot as its targets, column 4 packs
     * gold << 16 | experience, and column 5 packs two reward item ids, first << 16 | second, with
     * 0 for none. Example: row 2 ends with 26280345, item 401 then item 409.
     */
    public final int[][] questTable = {
        {
                3, 1, 2, 0, 3276950, 0
        }, {
                1, 65546, 0, 65536, 6553900, 26280345
        }, {
                2, 32899073, 0, 655360, 9830900, 32833749
        }, {
                1, 458762, 458762, 1441816, 65538000, 8520181
        }, {
                2, 33030154, 33095690, 2424872, 3000, 15728980
        }, {
                3, 1, 2, 0, 65540000, 0
        }, {
                3, 1, 2, 0, 0, 0
        }, {
                3, 1, 2, 0, 52433800, 16056320
        }, {
                3, 1, 2, 0, 8000, 9502720
        }, {
                3, 1, 2, 0, 8000, 26476949
        }, {
                1, 851969, 0, 3932160, 3277200, 0
        }, {
                3, 1, 2, 0, 13107200, 14745925
        }, {
                2, 26279938, 26607618, 0, 0, 32964608
        }, {
                2, 33292298, 0, 3145728, 6000, 9568256
        }, {
                2, 33161226, 33226762, 2949166, 10000, 16122202
        }
    };
    /**
     * Item ids offered on the buy list, in display order; refreshMenuItems turns each into a row
     * with count 1.
     */
    private int[] shopItemIds = {
            1,2,3,4,5,101,106,111,116,121,126,131,136,141,
            201,206,211,216,221,226,231,236,241,
            301,306,311,316,321,326,331,336,341
          };

    /**
     * Quest ids that getNpcDialogue may start without the previous quest being done.
     */
    private int[] questsWithoutPrerequisite={
        1,12,13,15	
       };
	    
    // per NPC: (npc id << 16 | entry count), followed by that many (quest id << 16 | step) entries
    public int[] dialogTable = {
			3801094, 65538, 131073, 393218, 458753, 589826, 655361, 4063233, 262145, 3932161,
		    196609, 3735555, 327681, 393217, 458754, 3604481,524289, 3866628, 393218, 589825, 655362, 720897,
		    4259841, 786433, 4194305, 524290,4325377, 786434,3473409, 851969, 4128769, 917505, 3538945, 983041
    };
    
    /**
     * Talk texts indexed [quest id - 1][step - 1] by getNpcDialogue, so entry 0 of a row is shown
     * when the quest starts and later entries on type-3 steps; openDialogue with textOnly false
     * indexes the second level by the low half of its id directly.
     */
    private final String[][] dialogues = {
        {
                "\u4f60\u73b0\u5728\u7684\u80fd\u529b\u8fd8\u4e0d\u8db3\u4ee5\u963b\u6b62\u9b54\u65cf\u7684\u8fdb\u653b\uff0c\u9700\u8981\u4e0d\u65ad\u63d0\u5347\u4f60\u7684\u80fd\u529b\u3002\u9b54\u5e7b\u5927\u9646\u4e0a\u6709\u8bb8\u591a\u795e\u77f3\uff0c\u5b83\u4eec\u80fd\u5347\u7ea7\u548c\u5f3a\u5316\u4f60\u7684\u88c5\u5907\uff0c\u8ba9\u4f60\u66f4\u52a0\u5f3a\u5927\uff01\u9b54\u5e7b\u77f3\u53ef\u4ee5\u5347\u7ea7\u88c5\u5907\u7684\u7b49\u7ea7\uff0c\u88c5\u5907\u6709\u706b\u7cfb\u548c\u51b0\u7cfb\u4e24\u79cd\uff0c\u4e24\u8005\u90fd\u6709\u76f8\u514b\u7684\u4f5c\u7528\u3002\u8fd8\u6709\u56db\u79cd\u5b9d\u77f3\u53ef\u4ee5\u9576\u5d4c\u5728\u88c5\u5907\u4e0a\u589e\u52a0\u7279\u6b8a\u5c5e\u6027\uff0c\u7b49\u7ea7\u8d8a\u9ad8\u9644\u52a0\u5c5e\u6027\u8d8a\u591a\u3002\u5957\u88c5\u53ef\u4ee5\u589e\u52a0\u4f60\u7684\u6574\u4f53\u9632\u5fa130\uff05\uff0c\u5957\u88c5\u6b66\u5668\u53ef\u4ee5\u589e\u52a0\u653b\u51fb30\uff05\uff0c\u6211\u80fd\u6559\u4f60\u7684\u5c31\u662f\u8fd9\u4e48\u591a\u4e86\uff0c\u5269\u4e0b\u7684\u4f60\u81ea\u5df1\u53bb\u63a2\u7d22\u5427\uff01\u6211\u7528\u4f20\u9001\u672f\u5c06\u4f60\u4f20\u9001\u5230\u738b\u5a46\uff0c\u5979\u4f1a\u6559\u4f60\u66f4\u591a\u7684\u6280\u80fd\n"
        }, {
                "\u4f60\u662f\u957f\u8001\u63a8\u8350\u7684\u4eba\uff0c\u6211\u76f8\u4fe1\u4f60\u80af\u5b9a\u6709\u80fd\u529b\u5bf9\u4ed8\u9b54\u65cf,\u4e0d\u8fc7\u5728\u8fd9\u4e4b\u524d\u6211\u8981\u5148\u770b\u770b\u4f60\u7684\u80fd\u529b\uff0c\u4f60\u5148\u53bb\u57ce\u5916\u6d88\u706d10\u4e2a\u8840\u5ae1\u866b\uff0c\u5728\u5bfc\u5e08\u90a3\u91cc\u53ef\u4ee5\u5b66\u4e60\u548c\u5347\u7ea7\u6280\u80fd\n"
        }, {
                "\u4f60\u73b0\u5728\u7684\u80fd\u529b\u8fd8\u4e0d\u8db3\u4ee5\u5bf9\u6297\u5f3a\u5927\u7684\u9b54\u65cf\uff0c\u5fc5\u987b\u8981\u62e5\u6709\u66f4\u5f3a\u5927\u7684\u529b\u91cf\u624d\u80fd\u51fb\u9000\u9b54\u65cf\u3002\u5b66\u4e60\u7684\u6280\u80fd\u8ddf\u4f60\u7684\u7b49\u7ea7\u548c\u5b66\u4e60\u70b9\u6570\u6709\u5173\uff0c\u6ee1\u8db3\u4e86\u4ee5\u4e0a\u6761\u4ef6\u5c31\u53ef\u4ee5\u6765\u6211\u8fd9\u91cc\u5b66\u4e60\u3002\u6211\u73b0\u5728\u6559\u4f60\u7684\u662f\u7279\u6b8a\u6280\u80fd-\u5524\u7075\uff0c\u8fd9\u662f\u524d\u9b54\u5e7b\u5927\u9646\u5b88\u62a4\u52c7\u58eb\u7684\u6280\u80fd\uff0c\u8981\u5b66\u4f1a\u8fd9\u4e2a\u6280\u80fd\u9700\u8981\u627e\u5230\u6280\u80fd\u77f3\uff0c\u6280\u80fd\u77f3\u53ef\u4ee5\u6253\u5524\u7075\u96ea\u5c71\u7684\u5b88\u62a4\u8005\u83b7\u5f97\uff0c\u4f60\u5fc5\u987b\u5148\u9a6f\u670d\u5b83\n"
        }, {
                "\u9f99\u6f6d\u88ab\u9b54\u65cf\u56f4\u56f0\u4e86\uff0c\u9b54\u65cf\u7684\u4eba\u5360\u9886\u4e86\u6781\u5730\u51b0\u5ddd\uff0c\u6b63\u51c6\u5907\u5077\u88ad\u9f99\u6f6d\uff0c\u5fc5\u987b\u5728\u4ed6\u4eec\u884c\u52a8\u4e4b\u524d\u963b\u6b62\u4ed6\u4eec\uff0c\u6740\u6b7b10\u53ea22\u7ea7\u7075\u7ffc\u86c7 \u548c10\u53ea24\u7ea7\u7075\u7ffc\u86c7\n"
        }, {
                "\u5feb\u6551\u6551\u6211\u5b59\u5973\u2026\u2026\u9b54\u65cf\u7684\u4eba\u521a\u6d17\u52ab\u4e86\u6751\u5b50\uff0c\u6211\u56de\u6765\u5c31\u53d1\u73b0\u6211\u5b59\u5973\u88ab\u6253\u6210\u91cd\u4f24\u4e86\u2026\u2026\u8981\u6cbb\u597d\u5979\u7684\u4f24\uff0c\u5fc5\u987b\u8981\u5f97\u523010\u4e2a\u6b7b\u4ea1\u6c99\u6f20\u7684\u725b\u89d2\u548c10\u4e2a\u7075\u9e6b\u5927\u5730\u7684\u95fd\u4e39\u8fd9\u4e24\u79cd\u7a00\u6709\u836f\u6750\uff0c\u90a3\u91cc\u7684\u602a\u7269\u90fd\u5f88\u5389\u5bb3\uff0c\u4f60\u8981\u5c0f\u5fc3\uff01\n"
        }, {
                "\u9b54\u65cf\u5df2\u7ecf\u5411\u6211\u4eec\u903c\u8fd1\u4e86\uff0c\u6211\u4eec\u5f97\u60f3\u529e\u6cd5\u963b\u6b62\u4ed6\u4eec\uff01\u5728\u9b3c\u51a2\u8c37\u6709\u4e00\u4e2a\u6761\u6076\u9f99\uff0c\u90a3\u662f\u9b54\u65cf\u7684\u5b88\u62a4\u795e\uff0c\u5982\u679c\u6d88\u706d\u4e86\u5b83\uff0c\u9b54\u65cf\u7684\u5143\u6c14\u5c31\u4f1a\u5927\u4f24\uff0c\u6211\u4eec\u4eba\u7c7b\u4e5f\u5c31\u53ef\u4ee5\u5411\u9b54\u65cf\u53d1\u8d77\u53cd\u653b\u4e86\uff0c\u6076\u9f99\u4e0d\u662f\u90a3\u4e48\u5bb9\u6613\u5bf9\u4ed8\uff0c\u4f60\u8981\u5c0f\u5fc3\uff01\n",
                "\u505a\u7684\u597d\uff0c\u5e74\u8f7b\u4eba\uff01\u4f60\u5e2e\u4e86\u5927\u5fd9\u4e86\uff01\u563f\u563f\uff01\u4f60\u5df2\u7ecf\u6ca1\u6709\u5229\u7528\u4ef7\u503c\u4e86\uff01",
                "\u53ef\u6076\uff01\u539f\u6765\u4e00\u65e9\u5c31\u88ab\u4f60\u53d1\u73b0\u4e86\uff01\u6211\u5c31\u662f\u9b54\u65cf\u7684\u7edf\u9886\uff0c\u771f\u6b63\u7684\u957f\u8001\u65e9\u5c31\u88ab\u6211\u6740\u4e86\uff01\u8fd9\u5341\u5e74\u6765\uff0c\u662f\u6211\u8ba9\u4f60\u4eec\u8fc7\u5ea6\u7684\u91c7\u4f10\u6c34\u6676\uff0c\u76ee\u7684\u5c31\u662f\u6253\u901a\u9b54\u5e7b\u5927\u9646\u4e0e\u5730\u72f1\u7684\u5927\u95e8\uff01\u6211\u4eec\u9b54\u65cf\u9a6c\u4e0a\u5c31\u8981\u53d1\u52a8\u603b\u653b\u52bf\u4e86\uff01",
                "\u4f60\u8ba9\u6c34\u6676\u90e8\u843d\u5148\u505a\u597d\u51c6\u5907\u5427\uff01\u4f60\u4eec\u7684\u672b\u65e5\u5c31\u8981\u5230\u4e86\uff0c\u54c8\u54c8\u2026\u2026"
        }, {
                "\u90a3\u6761\u9f99\u53eb\u708e\u9f99\uff0c\u662f\u5b88\u62a4\u9b3c\u51a2\u8c37\u7684\uff0c\u662f\u9b54\u65cf\u8fdb\u653b\u9b54\u5e7b\u5927\u9646\u7684\u5fc5\u7ecf\u4e4b\u5730\uff0c\u6740\u4e86\u6076\u9f99\u5c31\u7b49\u4e8e\u4e3a\u9b54\u65cf\u7684\u8fdb\u653b\u94fa\u8def\u4e86\uff01\u4f55\u51b5\u725b\u89d2\u548c\u95fd\u4e39\u6839\u672c\u5c31\u4e0d\u662f\u7597\u4f24\u836f\uff0c\u600e\u4e48\u80fd\u6cbb\u75c5\u5462\uff1f\u4e0d\u597d\uff01\u4e00\u5b9a\u51fa\u4e8b\u4e86\uff01\u4f60\u5feb\u56de\u6218\u795e\u6751\u770b\u770b\uff01\n"
        }, {
                "\u9b54\u65cf\u8fdb\u653b\u6c34\u6676\u90e8\u843d\u7684\u540c\u65f6\u6709\u53ef\u80fd\u4f1a\u5077\u88ad\u5404\u5927\u6751\u5e84\uff0c\u4f60\u5e2e\u6211\u628a\u8fd9\u5c01\u4fe1\u4ea4\u7ed9\u52c7\u8005\u5927\u9646\u7684\u6751\u6c11\uff0c\u8ba9\u4ed6\u4eec\u505a\u597d\u9632\u8303\u7684\u51c6\u5907\n"
        }, {
                "\u8981\u901a\u8fc7\u6211\u5c31\u8981\u5f97\u5230\u9b54\u5492\uff0c\u9b54\u5492\u53ea\u6709\u738b\u5a46\u624d\u77e5\u9053\u2026\u2026\n"
        }, {
                "\u25ce\uff03\uffe5\uff05\u203b\u00d7\u2026\u2026\u4f60\u5230\u708e\u9f99\u9762\u524d\u5ff5\u51fa\u9b54\u5492\u5c31\u53ef\u4ee5\u901a\u8fc7\u9b3c\u51a2\u8c37\u4e86\u3002\n"
        }, {
                "\u6700\u540e\u7684\u65f6\u523b\u7ec8\u4e8e\u6765\u4e34\u4e86\u2026\u2026\n"
        }, {
                "\u6211\u7684\u5f1f\u5f1f\u79bb\u5f00\u5bb6\u5f88\u4e45\u4e86\u90fd\u6ca1\u6709\u6d88\u606f\uff0c\u542c\u4eba\u8bf4\u4ed6\u73b0\u5728\u5728\u9f99\u6f6d\uff0c\u4f60\u8def\u8fc7\u90a3\u91cc\u7684\u65f6\u5019\u80fd\u4e0d\u80fd\u5e2e\u6211\u628a\u8fd9\u5c01\u4fe1\u4ea4\u7ed9\u4ed6\uff1f\n"
        }, {
                "\u6211\u8fd9\u91cc\u6709\u5757\u9b54\u5e7b\u6c34\u6676\uff0c\u5982\u679c\u4f60\u96c6\u9f50\u9b54\u5e7b\u77f3\uff0c\u5723\u7535\u77f3\uff0c\u5404\u4e24\u4e2a\uff0c\u6211\u5c31\u548c\u4f60\u4ea4\u6362\n"
        }, {
                "\u6709\u4e86\u9b54\u5e7b\u6c34\u6676\u5c31\u53ef\u4ee5\u8fdb\u5165\u795e\u5723\u5730\u5e26\uff0c\u5728\u90a3\u91cc\u6709\u795e\u5723\u4e4b\u77f3\uff0c\u5982\u679c\u5f97\u5230\u6b64\u77f3\uff0c\u6211\u5c31\u53ef\u4ee5\u70bc\u51fa\u9b54\u5e7b\u5927\u9646\u7684\u7ec8\u6781\u6b66\u5668-\u795e\u517d\u5251\uff0c\u6b64\u5251\u8574\u542b\u4e86\u9b54\u5e7b\u5927\u9646\u7684\u4e07\u7269\u7075\u6c14\uff0c\u6740\u4f24\u529b\u60ca\u4eba\uff0c\u53ea\u6709\u9b54\u5e7b\u5927\u9646\u771f\u6b63\u7684\u52c7\u8005\u624d\u6709\u80fd\u529b\u5f97\u5230\u5b83\uff01\u8fd9\u4e48\u591a\u5e74\u6765\u90fd\u6ca1\u4eba\u80fd\u529e\u5230\uff0c\u4f60\u53ef\u4ee5\u53bb\u8bd5\u8bd5\n"
        }, {
                "\u597d\u7684\u88c5\u5907\u80fd\u52a9\u4f60\u5b8c\u6210\u9664\u9b54\u5927\u4e1a\uff01\u6211\u53ef\u4ee5\u6253\u9020\u9b54\u5e7b\u5927\u9646\u4e0a\u6700\u5f3a\u7684\u88c5\u5907-\u795e\u517d\u88c5\uff0c\u4f46\u662f\u9700\u8981\u7279\u6b8a\u7684\u6750\u6599\u3002\u795e\u517d\u51ef\u9700\u898110\u4e2a\u7075\u7ffc\u86c7\u76ae\uff1b\u795e\u517d\u9774\u9700\u898110\u4e2a\u8840\u7329\u76ae\u3002\u5982\u679c\u4f60\u51d1\u9f50\u4e86\u7269\u54c1\u5c31\u53ef\u4ee5\u5230\u6211\u8fd9\u91cc\u953b\u9020\u3002\n"
        }, {
                "\u52c7\u6562\u7684\u4eba\u554a~\u957f\u5f97\u771f\u662f\u6807\u5fd7\uff0c\u6211\u559c\u7231\u7f8e\u597d\u7684\u4e8b\u7269\uff0c\u5bf9\uff01\u6211\u5c31\u662f\u6218\u6597\u5bfc\u5e08\uff0c\u4e0b\u9762\u6211\u5c06\u6559\u4f60\u4e00\u4e9b\u751f\u5b58\u6cd5\u5219\u548c\u6210\u957f\u6280\u5de7\u3002\n\u65b9\u5411\u952e\u662f\u63a7\u5236\u56db\u65b9\u5411\u884c\u8d70\u7684\uff0c\u73b0\u5728\u542c\u6211\u53e3\u4ee4\uff0c\u5411\u524d\u3001\u5411\u540e\u3001\u5411\u5de6\u3001\u5411\u53f3\u5404\u8d70\u4e24\u6b65\u3002\n",
                "\u5f88\u597d~\u73b0\u5728\u7ee7\u7eed\u8bad\u7ec3\u3002\u6309\u5de6\u8f6f\u952e\uff0c\u8bb0\u4f4f\u91cc\u9762\u6709\u4e9b\u4ec0\u4e48\u5185\u5bb9\uff0c\u5f88\u591a\u5185\u5bb9\u5728\u4eca\u540e\u7684\u6218\u6597\u751f\u6daf\u4e2d\u90fd\u975e\u5e38\u91cd\u8981\u3002\n",
                "\u4e0d\u9519\u54e6~\u4f60\u662f\u6700\u68d2\u7684\uff01\u6211\u4eec\u7ee7\u7eed\u3002\u6309\u53f3\u8f6f\u952e\uff0c\u8bb0\u4f4f\u91cc\u9762\u6709\u4e9b\u4ec0\u4e48\u5185\u5bb9\uff0c\u5f88\u591a\u5185\u5bb9\u5728\u4eca\u540e\u7684\u6218\u6597\u751f\u6daf\u4e2d\u90fd\u975e\u5e38\u91cd\u8981\u3002\n",
                "\u4f60\u662f\u4e2a\u5c0f\u5929\u624d\uff0c\u8ba9\u6211\u4eec\u7ee7\u7eed\u3002\u836f\u6c34\u662f\u6218\u6597\u4e2d\u5341\u5206\u91cd\u8981\u7684\u7269\u54c1\uff0c\u5982\u679c\u65b9\u4fbf\u7684\u8bdd\u6700\u597d\u968f\u8eab\u643a\u5e26\uff0c\u53ef\u4ee5\u6062\u590d\u4f60\u7684\u751f\u547d\u54e6\uff0c\u5728\u4f60\u7684\u7269\u54c1\u9009\u9879\u4e2d\u6309\u65b9\u5411\u4e0a\u3001\u4e0b\u5065\u627e\u5230\u5b83\uff0c\u6309\u5de6\u8f6f\u952e\u628a\u5b83\u8bbe\u7f6e\u5230\u5feb\u6377\u680f\u4e2d\uff0c\u7136\u540e\u6309\u6570\u5b57\u952e6\u4f7f\u7528\u3002\u836f\u6c34\u6709\u6301\u7eed\u6027\u6548\u679c\uff0c\u6240\u4ee5\u4e0d\u8981\u5728\u6700\u5371\u9669\u7684\u65f6\u5019\u624d\u7528\uff0c\u5426\u5219\u6709\u53ef\u80fd\u6551\u4e0d\u4e86\u4f60\u7684\u547d\u54e6\u3002\n",
                "\u505a\u5f97\u597d\u3002\u6b66\u5668\u548c\u9632\u5177\u5728\u6218\u6597\u4e2d\u7684\u610f\u4e49\u4e5f\u662f\u5341\u5206\u91cd\u5927\u7684\uff0c\u73b0\u5728\u628a\u7269\u54c1\u4e2d\u7684\u6728\u5251\u3001\u5e03\u886b\u548c\u5e03\u978b\u5206\u522b\u6309\u5de6\u8f6f\u952e\u88c5\u914d\u597d\u3002\n",
                "\u597d\u6837\u513f\u7684\uff0c\u63a5\u4e0b\u6765\u6211\u8981\u544a\u8bc9\u4f60\u5982\u4f55\u4f7f\u7528\u6218\u6597\u6280\u80fd\uff0c\u5728\u6280\u80fd\u9009\u9879\u4e2d\u627e\u5230\u96f7\u9706\u4e00\u51fb\u8fd9\u4e2a\u6280\u80fd\u628a\u4ed6\u88c5\u914d\u5230\u5feb\u6377\u680f\u4e2d1\u7684\u4f4d\u7f6e\u4e0a\uff0c\u6309\u65b9\u5411\u952e\u4e0a\u4e0b\u5bfb\u627e\uff0c\u6309\u65b9\u5411\u952e\u5de6\u53f3\u9009\u62e9\u8981\u8bbe\u7f6e\u5230\u7684\u4f4d\u7f6e\uff0c\u786e\u5b9a\u540e\u6309\u5de6\u8f6f\u952e\u88c5\u914d\u3002\n",
                "\u4f60\u505a\u5f97\u771f\u597d\uff0c\u73b0\u5728\u4f60\u53ef\u4ee5\u5f88\u65b9\u4fbf\u7684\u4f7f\u7528\u6280\u80fd\u4e86\u3002\u5728\u6218\u6597\u4e2d\uff0c\u5f53\u4f60\u63a5\u89e6\u654c\u4eba\u65f6\u5c31\u4f1a\u5f00\u59cb\u653b\u51fb\uff0c\u4ece\u653b\u51fb\u4e2d\u53ef\u4ee5\u83b7\u5f97\u6012\u503c\uff0c\u5728\u6012\u503c\u8fbe\u5230\u6280\u80fd\u8981\u6c42\u5c31\u53ef\u4ee5\u6309\u5bf9\u5e94\u6570\u5b57\u952e\u65bd\u653e\u6280\u80fd\u4e86\u3002\u4f60\u73b0\u5728\u7684\u80fd\u529b\u8fd8\u4e0d\u8db3\u4ee5\u963b\u6b62\u9b54\u65cf\u7684\u8fdb\u653b\uff0c\u9700\u8981\u4e0d\u65ad\u63d0\u5347\u4f60\u7684\u80fd\u529b\u3002\u9b54\u5e7b\u5927\u9646\u4e0a\u6709\u8bb8\u591a\u795e\u77f3\uff0c\u5b83\u4eec\u80fd\u5347\u7ea7\u548c\u5f3a\u5316\u4f60\u7684\u88c5\u5907\uff0c\u8ba9\u4f60\u66f4\u52a0\u5f3a\u5927\uff01\u9b54\u5e7b\u77f3\u53ef\u4ee5\u5347\u7ea7\u88c5\u5907\u7684\u7b49\u7ea7\uff0c\u88c5\u5907\u6709\u706b\u7cfb\u548c\u51b0\u7cfb\u4e24\u79cd\uff0c\u4e24\u8005\u90fd\u6709\u76f8\u514b\u7684\u4f5c\u7528\u3002\u8fd8\u6709\u56db\u79cd\u5b9d\u77f3\u53ef\u4ee5\u9576\u5d4c\u5728\u88c5\u5907\u4e0a\u589e\u52a0\u7279\u6b8a\u5c5e\u6027\uff0c\u7b49\u7ea7\u8d8a\u9ad8\u9644\u52a0\u5c5e\u6027\u8d8a\u591a\u3002\u5957\u88c5\u53ef\u4ee5\u589e\u52a0\u4f60\u7684\u6574\u4f53\u9632\u5fa115\uff05\uff0c\u5957\u88c5\u6b66\u5668\u53ef\u4ee5\u589e\u52a0\u653b\u51fb10\uff05\uff0c\u6211\u80fd\u6559\u4f60\u7684\u5c31\u662f\u8fd9\u4e48\u591a\u4e86\uff0c\u5269\u4e0b\u7684\u4f60\u81ea\u5df1\u53bb\u63a2\u7d22\u5427\uff01\u6211\u7528\u4f20\u9001\u672f\u5c06\u4f60\u4f20\u9001\u5230\u738b\u5a46\uff0c\u5979\u4f1a\u6559\u4f60\u66f4\u591a\u7684\u6280\u80fd\n",
                "\u5c0f\u624b\u522b\u4e71\u52a8~\u53ea\u9700\u8981\u6309\u65b9\u5411\u952e\u5c31\u53ef\u4ee5\u79fb\u52a8\u4e86.\u4e0d\u8981\u6309\u5176\u4ed6\u952e\n",
                "\u6211\u4eb2\u7231\u7684\u52c7\u58eb.\u662f\u6309\u5de6\u8f6f\u952e\u54e6..\u522b\u6309\u9519\n",
                "\u82f1\u96c4~\u662f\u6309\u53f3\u8f6f\u952e\u54e6..\u522b\u6309\u9519\n",
                "\u6309\u5de6\u8f6f\u952e\u5c31\u53ef\u4ee5\u914d\u7f6e\u836f\u6c34\u4e86\n",
                "\u4e0a\u3001\u4e0b\u952e\u63a7\u5236\u9009\u6846\u7684\u79fb\u52a8,\u6309\u5de6\u8f6f\u952e\u5c31\u53ef\u4ee5\u628a\u9009\u6846\u4e2d\u7684\u88c5\u5907\u7ed9\u88c5\u5907\u4e0a\u4e86\n",
                "\u4e0a\u3001\u4e0b\u952e\u9009\u62e9\u6280\u80fd,\u5de6\u3001\u53f3\u952e\u9009\u62e9\u8981\u88c5\u5907\u5230\u5feb\u6377\u680f\u7684\u4f4d\u7f6e,\u6309\u5de6\u8f6f\u4ef6\u88c5\u914d.\u522b\u6309\u9519\u4e86\u54e6\n"
        }
    };

    /**
     * Long texts picked by openScreen: 0 and 1 feed the two story pages that scroll up and end
     * (the one using 1 ignores the back key), 2 the help page, 3 the about page.
     */
    private final String[] helpTexts = {
            "\u4eba\u7c7b\u5bf9\u9b54\u5e7b\u6c34\u6676\u4e25\u91cd\u4f9d\u8d56\u5bfc\u81f4\u7684\u8fc7\u91cf\u5f00\u91c7\uff0c\u7ec8\u4e8e\u6709\u4e00\u5929\uff0c\u9b54\u754c\u548c\u5730\u9762\u4e16\u754c\u7684\u901a\u9053\u4e0d\u614e\u88ab\u6253\u901a\uff0c\u9b54\u65cf\u5927\u91cf\u6d8c\u51fa\u5730\u9762\u5e76\u63a7\u5236\u4e86\u6240\u6709\u9b54\u6cd5\u6c34\u6676\u7684\u91c7\u96c6\u3002\n\n\u5927\u9646\u5c45\u6c11\u7684\u751f\u6d3b\u9677\u5165\u524d\u6240\u672a\u6709\u7684\u56f0\u5883\uff0c\u8fd9\u65f6\u62e5\u6709\u5723\u6218\u58eb\u795e\u5723\u8840\u7edf\u7684\u4f60\u633a\u8eab\u800c\u51fa\u51fb\u9000\u4e86\u68a6\u9b47\u5973\u5996\u3002\u4f46\u662f\uff0c\u9b54\u65cf\u7684\u5b9e\u529b\u5e76\u6ca1\u6709\u53d7\u5230\u91cd\u521b\uff0c\u9b54\u65cf\u6b63\u915d\u917f\u7740\u65b0\u4e00\u8f6e\u7684\u8fdb\u653b\uff0c\u90aa\u6076\u7684\u9b54\u738b\u7ec8\u4e8e\u73b0\u8eab\u4e86\uff01\n\n\u9b54\u5e7b\u5927\u9646\u6b63\u9762\u4e34\u524d\u6240\u672a\u6709\u7684\u5371\u673a\uff0c\u4f5c\u4e3a\u9b54\u5e7b\u52c7\u58eb\u7684\u4f60\u5fc5\u987b\u518d\u6b21\u963b\u6b62\u4ed6\u4eec\uff0c\u4e00\u573a\u4eba\u7c7b\u4e0e\u9b54\u65cf\u7684\u4e16\u7eaa\u4e4b\u6218\u5373\u5c06\u5c55\u5f00\u2026\u2026\n",
            "\u8fc7\u5ea6\u7684\u5f00\u91c7\u9b54\u5e7b\u6c34\u6676\u8ba9\u9b54\u5e7b\u5927\u9646\u9b54\u65cf\u91cd\u73b0\uff0c\u6c11\u4e0d\u804a\u751f\uff0c\u5728\u7ecf\u8fc7\u8270\u82e6\u7684\u6218\u4e89\u540e\uff0c\u9b54\u5e7b\u5927\u9646\u6062\u590d\u4e86\u4ee5\u5f80\u7684\u548c\u5e73\u3002\n\n\u5728\u8fd9\u6b21\u6218\u4e89\u4e2d\u4eba\u7c7b\u867d\u7136\u53d6\u5f97\u4e86\u6700\u7ec8\u7684\u80dc\u5229\uff0c\u4f46\u662f\u635f\u4f24\u60e8\u91cd\u2026\u2026\n\n\u9b54\u5e7b\u52c7\u58eb\u5219\u6210\u4e86\u9b54\u5e7b\u5927\u9646\u7684\u65b0\u9886\u8896\uff0c\u9996\u8981\u4efb\u52a1\u662f\u5e26\u9886\u9b54\u5e7b\u5927\u9646\u7684\u4eba\u6c11\u91cd\u5efa\u5bb6\u56ed\u3001\u6062\u590d\u9b54\u5e7b\u5927\u9646\u7684\u7e41\u534e\u3002\n\n\u5f85\u7eed\u2026\u2026",
            "\u6e38\u620f\u4ecb\u7ecd\uff1a\n\u8fd9\u662f\u4e00\u6b3e\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f\uff0c\u6e38\u620f\u5145\u5206\u7a81\u51fa\u4e86\u6218\u6597\u7b56\u7565\u6027\u7684\u4e50\u8da3\u548c\u57f9\u517b\u4e3b\u89d2\u6210\u957f\u6240\u5e26\u6765\u6ee1\u8db3\u611f\u3002\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n\u5de6\u8f6f\u952e\u8868\u793a\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u8868\u793a\u53d6\u6d88\u3002\n1-6\u6570\u5b57\u952e\u5bf9\u5e945\u79cd\u6280\u80fd\u548c\u8840\u74f6\u7684\u4f7f\u7528\uff0c\u6280\u80fd\u4e0e\u6570\u5b57\u952e\u7684\u5bf9\u5e94\u5173\u7cfb\u53ef\u4ee5\u7531\u73a9\u5bb6\u559c\u597d\u6765\u8bbe\u5b9a\uff0c\u8bbe\u5b9a\u65b9\u6cd5\u662f\u5728\u53f3\u8f6f\u952e\u7684\u6280\u80fd\u83dc\u5355\u91cc\u4e0a\u4e0b\u9009\u62e9\u8981\u914d\u7f6e\u7684\u6280\u80fd\uff0c\u5de6\u53f3\u9009\u62e9\u8981\u914d\u7f6e\u5230\u7684\u4f4d\u7f6e\u3002\u6700\u5f00\u59cb\u53ea\u6709\u4e00\u4e2a\u6280\u80fd\uff0c\u9ed8\u8ba4\u5bf9\u5e94\u6570\u5b57\u952e1\uff0c\u6218\u6597\u4e2d\u6210\u529f\u51fb\u4e2d\u654c\u4eba\u53ef\u83b7\u5f97\u6012\u503c\uff0c\u6012\u503c\u51b3\u5b9a\u6280\u80fd\u7684\u91ca\u653e\u3002\n\u6b66\u5668\u9632\u5177\u88c5\u5907\u65b9\u6cd5:\u9009\u62e9\u8981\u88c5\u5907\u5bf9\u8c61\u7136\u540e\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\u5373\u53ef\u3002\n\u5bfc\u5e08\u5904\u5b66\u6280\u80fd\uff0c\u5546\u4eba\u5904\u51fa\u552e\u751f\u547d\u836f\u6c34\u548c\u6b66\u5668\u9632\u5177\uff0c\u94c1\u5320\u5904\u53ef\u4ee5\u5347\u7ea7\u548c\u6253\u9020\u88c5\u5907\uff0c\u4e70\u4e86\u836f\u6c34\u8bb0\u5f97\u914d\u7f6e\u5230\u5feb\u6377\u680f6\u4e2d\uff0c\u914d\u7f6e\u65b9\u6cd5\u540c\u6280\u80fd\u914d\u7f6e\uff0c\u5728\u751f\u547d\u544a\u6025\u65f6\u6309\u6570\u5b57\u952e6\u5c31\u53ef\u4ee5\u52a0\u8840\uff0c\u52a0\u8840\u662f\u5c11\u91cf\u6301\u7eed\u6027\u7684\uff0c\u4e0d\u8981\u5230\u6700\u5371\u9669\u624d\u559d\uff0c\u5426\u5219\u4ecd\u53ef\u80fd\u7136\u6b7b\u4ea1\u3002\n\u5347\u7ea7\u7269\u54c1\u4ecb\u7ecd\uff1a\n  1.\u9b54\u5e7b\u77f3\u662f\u7528\u6765\u5347\u7ea7\u6b66\u5668\u548c\u88c5\u5907\u7b49\u7ea7\uff0c\u6700\u9ad8\u53ef\u4ee5\u5347\u7ea7\u5230+4; \n  2.\u5723\u7535\u77f3\u3001\u5723\u5149\u77f3\u3001\u751f\u547d\u77f3\u3001\u6012\u6c14\u77f3\u8fd9\u56db\u79cd\u5b9d\u77f3\u53ef\u4ee5\u589e\u52a0\u6b66\u5668\u548c\u88c5\u5907\u7684\u9644\u52a0\u5c5e\u6027\uff0c\u4f46\u4e0d\u80fd\u589e\u52a0\u6b66\u5668\u548c\u88c5\u5907\u7684\u7b49\u7ea7; \n  3.\u5723\u706b\uff08\u51b0\uff09\u73e0\u53ef\u4ee5\u589e\u52a0\u6b66\u5668\u7684\u7279\u6b8a\u653b\u51fb\u5c5e\u6027\uff0c\u6297\u706b\uff08\u51b0\uff09\u73e0\u53ef\u4ee5\u589e\u52a0\u88c5\u5907\u7684\u7279\u6b8a\u9632\u5fa1\u5c5e\u6027\u3002\n\u9576\u56db\u79cd\u9644\u52a0\u5b9d\u77f3\u7684\u6761\u4ef6\uff1a\n  1.\u88ab\u9576\u7269\u54c1\u5fc5\u987b+1\u6216\u4ee5\u4e0a\uff0c\n  2.+1\u7684\u7269\u54c1\u80fd\u9576\u5b9d\u77f31\u4e2a\uff0c+2\u80fd\u9576\u5b9d\u77f32\u4e2a\uff0c\u4e00\u4ef6\u7269\u54c1\u6700\u591a\u53ef\u4ee5\u95764\u4e2a\uff0c\u73a9\u5bb6\u53ef\u4ee5\u968f\u610f\u7ec4\u5408\u51fa\u6781\u54c1\u88c5\u5907\uff01\n",
            "\n  \u300a\u9b54\u5e7b\u4f20\u8bf4II\u300bV2.0\n\n  \u793a\u4f8b\u5de5\u4f5c\u5ba4\u8363\u8a89\u51fa\u54c1\n  \u76d1\u5236\uff1a\u5f20\u4e09\n  \u7b56\u5212\uff1a\u674e\u56db\n  \u7a0b\u5e8f\uff1a\u8d75\u516d\u3001\u5b59\u4e03\n  \u7f8e\u672f\uff1a\u5468\u516b\u3001\u5434\u4e5d\n\n"
    };

    /**
     * One hint per teleport row, picked by selRow in refreshInfoText; lastIndex 3 on the teleport
     * page keeps the index within these four.
     */
    private final String[] travelHints = {
            "\u504f\u8fdc\u7684\u6751\u5e84\uff0c\u4ee5\u94f8\u9020\u8fc7\u4f17\u591a\u540d\u5251\u800c\u8457\u79f0\uff0c\u5bf9\u9b54\u5e7b\u5927\u9646\u6b66\u5668\u7684\u53d1\u5c55\u6709\u7740\u5de8\u5927\u7684\u63a8\u8fdb\u4f5c\u7528\u3002\n",
            "\u4f20\u8bf4\u9b54\u5e7b\u5927\u9646\u751f\u547d\u7684\u8d77\u6e90\u5730\uff0c\u5b55\u80b2\u4e86\u5927\u9646\u7684\u4e00\u5207\u751f\u547d\uff0c\u4e5f\u662f\u9b54\u5e7b\u5927\u9646\u6700\u7e41\u534e\u7684\u6751\u5e84\u3002\n",
            "\u9b54\u5e7b\u6c34\u6676\u7684\u76db\u4ea7\u5730\uff0c\u4e5f\u662f\u8854\u63a5\u5927\u9646\u4e0e\u5730\u72f1\u7684\u91cd\u8981\u5730\u5e26\uff0c\u8574\u85cf\u7740\u795e\u79d8\u7684\u8272\u5f69\u3002 \n",
            "\u6709\u7740\u60a0\u4e45\u7684\u5386\u53f2\uff0c\u957f\u8001\u7684\u5c45\u4f4f\u5730\uff0c\u4e5f\u662f\u4f60\u7684\u51fa\u751f\u4e4b\u5730\u3002\n"
    };
    
    /**
     * Paints the page named by screen; the dialogue and map pages advance their blink counters
     * while drawing, so each call counts as one frame.
     */
    public void paintScreen(Graphics g)
    {
        // The dialogue page draws only its bottom strip and portrait, leaving whatever was painted
        // above it in place.
        if(screen.equals("\u4ea4\u8c08"))
        {
            drawDialogue(g);
        } else
        if(screen.equals("\u5f00\u573a") || screen.equals("\u7ed3\u675f") || screen.equals("\u5173\u4e8e"))
        {
            // Story and about pages fill the whole panel and place their lines from scrollOffset.
            drawStoryText(g);
        } else
        if(screen.equals("\u5e2e\u52a9"))
        {
            drawHelpPage(g);
        } else
        {
            // Remaining pages share a black background, a yellow frame and the back label anchored
            // at the bottom-right corner (0x20 | 8 is BOTTOM | RIGHT).
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xfff200);
            g.drawRect(0, 0, width - 1, height - 1);
            g.drawString("\u8FD4\u56DE", width - 4, height - 4, 0x20 | 8);
            // The map test stands apart from the chain below, so the map page matches none of
            // those branches and still gets the message overlay.
            if(screen.equals("\u5730\u56fe"))
            {
				drawMap(g);
            }
            if(screen.equals("\u72B6\u6001"))
            {
				drawStatusPage(g);
            } else
            if(screen.equals("\u6280\u80FD") || screen.equals("\u5B66\u4E60"))
            {
				drawSkillPage(g);
            } else
            if(screen.equals("\u7269\u54C1") || screen.equals("\u4E70") || screen.equals("\u5356"))
            {
				drawInventoryPage(g);
            } else
            if(screen.equals("\u6253\u9020"))
            {
				drawEquipPage(g);
            } else
            if(screen.equals("\u4F20\u9001"))
            {
				drawTeleportPage(g);
            } else
            if(screen.equals("\u4EFB\u52A1"))
            {
				drawQuestPage(g);
            }
            // Codes come from the actions: 0 to 2 straight from addItem's result on the buy list
            // (2 also from a refused equip swap), 3 too low a level to equip, 4 too little gold, 5
            // equipped, 6 shortcut set, 7 sold, and 8, 9 and 10 from addUpgradeResult.
            String msg = "";
            switch(messageCode)
            {
            case 0:
                msg = "\u8D2D\u4E70\u6210\u529F";
                break;

            case 1:
                msg = "\u7269\u54C1\u5DF2\u6EE1";
                break;

            case 2:
                msg = "\u7269\u54C1\u680F\u5DF2\u6EE1";
                break;

            case 3:
                msg = "\u65E0\u6CD5\u88C5\u5907";
                break;

            case 4:
                msg = "\u91D1\u94B1\u4E0D\u8DB3";
                break;

            case 5:
                msg = "\u88C5\u5907\u6210\u529F";
                break;

            case 6:
                msg = "\u88C5\u914D\u6210\u529F";
                break;

            case 7:
                msg = "\u5DF2\u552E\u51FA";
                break;

            case 8:
                msg = "\u5347\u7EA7\u6210\u529F";
                break;

            case 9:
                msg = "\u5347\u7EA7\u5931\u8D25";
                break;

            case 10:
                msg = "\u65E0\u6CD5\u5347\u7EA7";
                break;
            }
            // The clip is reset because the page draws above can leave a smaller one; the text
            // sits centred 12 px left of the middle, 3 px above the bottom.
            if(messageCode != -1)
            {
                g.setClip(0, 0, width, height);
                g.setColor(0xff0000);
                g.drawString(msg, width / 2 - 12, height - 3, 0x20 | 4);
            }
        }
    }

    /**
     * Builds the panel for the page named by screen with the images it draws from. The page setup
     * runs last, after font is set, because text pages wrap with font.stringWidth and size their
     * scroll with font.getHeight.
     */
    public GameMenuPanel(GameState game, String screen, Image portrait, Image itemIcons, Image digits, Image iconSheet)
    {
    	super("PANEL",3,"PANEL",176,208,4641,false);
        this.screen = "";
        selRow = 0;
        selCol = 0;
        rowScroll = 0;
        colScroll = 0;
        // 64 is also the value tick resets to; on the story pages it places the first line at the
        // panel's bottom edge.
        scrollOffset = 64;
        blinkPhase = 0;
        messageTimer = 0;
        // Starting capacity; wrapText replaces the array when the text is longer.
        lineSpans = new int[50];
        text = null;
        lineCount = 0;
        questPending = false;
        messageCode = -1;
        this.game = game;
        this.portrait = portrait;
        this.itemIcons = itemIcons;
        this.digits = digits;
        this.iconSheet = iconSheet;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        openScreen(screen);
    }

    /**
     * Drops the references to the game state, page and images; afterwards screen is null, so
     * paintScreen, handleKey and tick throw if called.
     */
    public void releaseResources()
    {
        game = null;
        screen = null;
        menuItems = null;
        iconSheet = null;
        itemIcons = null;
        portrait = null;
        itemIcons = null;
        digits = null;
    }

    /**
     * Applies one key to the current page. Returns 0 to stay open, 1 to close the panel, and 1000
     * plus a map index after a paid teleport. Negative codes are the device's raw key codes, while
     * Canvas.UP, DOWN, LEFT and RIGHT are game actions, which are positive and do not collide with
     * them.
     */
    public int handleKey(int key, int action)
    {
        if(screen.equals("\u4EA4\u8C08"))
        {
            // Any key pages the dialogue: selRow moves by 2 here and by 1 more through the DOWN
            // case below, so three new lines show. Example: with 7 lines, the first key moves 0 to
            // 3, the second 3 to 6, and the third finds 8 >= 6 and closes.
            selRow += 2;
            if(selRow >= lastIndex - 1)
            {
                // A dialogue that started a quest opens the quest page on its last key instead of
                // closing; selRow and rowScroll are zeroed so the quest text starts at its top.
                if(questPending)
                {
                    selRow = 0;
                    rowScroll = 0;
                    openScreen("\u4EFB\u52A1");
                    questPending = false;
                    refresh(true,1);
                    return 0;
                }
                key = -7;
            } else
            {
                key = Canvas.DOWN;
            }
        } else
        if(screen.equals("\u5173\u4E8E"))
        {
            // The about page closes on any key.
            key = -7;
        }
        if(!screen.equals("\u5F00\u573A") && !screen.equals("\u7ED3\u675F"))
        {
            // Restarts the info text scroll on each key; the two story pages keep their position.
            scrollOffset = width / 2;
        }
        switch(key)
        {
        // Back closes the panel except on the story page loaded from helpTexts[1], where the key
        // does nothing and tick ends the page when its scroll runs out.
        case -7: // back
            if(!screen.equals("\u7ED3\u675F"))
            {
                return 1;
            }
            break;

        // Canvas.UP and raw code -1 act alike: one row up, not below 0, the view follows, and the
        // info text is rebuilt for the new row.
        case Canvas.UP:
            if(--selRow < 0)
            {
                selRow = 0;
            }
            if(selRow < rowScroll)
            {
                rowScroll = selRow;
            }
			refreshInfoText();
            break;

        case -1: // Up arrow
            if(--selRow < 0)
            {
                selRow = 0;
            }
            if(selRow < rowScroll)
            {
                rowScroll = selRow;
            }
			refreshInfoText();
            break;

        case -4: // Right
        case Canvas.RIGHT:
            // One column right, up to scrollMax; when the cursor passes the window of visibleRows
            // + 1 columns, colScroll follows.
            if(++selCol > scrollMax)
            {
                selCol = scrollMax;
            }
            if(selCol > colScroll + visibleRows)
            {
                colScroll = selCol - visibleRows;
            }
            // Each tab shows a different quest slot, so its text is rebuilt.
            if(screen.equals("\u4EFB\u52A1"))
            {
				setupQuestList();
            }
            break;

        case -3: // left
        case Canvas.LEFT:
            // Left mirrors right: stops at 0 and pulls colScroll back with the cursor.
            if(--selCol < 0)
            {
                selCol = 0;
            }
            if(selCol < colScroll)
            {
                colScroll = selCol;
            }
            if(screen.equals("\u4EFB\u52A1"))
            {
                setupQuestList();
            }
            break;

        case -2: // down
        case Canvas.DOWN:
            // One row down, up to lastIndex; a negative lastIndex (an empty list gives -1) pins
            // selRow at 0.
            if(++selRow > lastIndex)
            {
                selRow = lastIndex > 0 ? lastIndex : 0;
            }
            // Keeps the cursor within rowScroll to rowScroll + visibleRows by scrolling the view
            // down.
            if(selRow > rowScroll + visibleRows)
            {
                rowScroll = selRow - visibleRows;
            }
			refreshInfoText();
            break;

        case -5: // select
        case -6: // select
            // Skill page: binds a learned skill (row 6 excluded) to the chosen cell, storing the
            // key code of numeric key selCol + 1 in the high half and the skill row in the low
            // half. Example: selCol 2 with skill row 4 gives 51 << 16 | 4.
            if(screen.equals("\u6280\u80FD") && selRow != 6 && game.defs[selRow].level > 0)
            {
                game.shortcuts[selCol] = (selCol + Canvas.KEY_NUM1) << 16 | selRow;
                // Clears the same skill from the other four cells, so a skill sits in at most one
                // of cells 0 to 4.
                for(int k = 0; k < 5; k++)
                {
                    if((game.shortcuts[k] & 0xffff) == selRow && k != selCol)
                    {
                        game.shortcuts[k] = 0;
                    }
                }

                break;
            }
            if(screen.equals("\u5B66\u4E60"))
            {
                // Row 3 is not learned here; tryFinishQuest calls learn on defs[3] when quest 3 is
                // finished.
                if(selRow != 3)
                {
                    game.defs[selRow].learn(game);
                }
				refreshInfoText();
                break;
            }
            if(screen.equals("\u7269\u54C1"))
            {
                useInventoryItem();
                break;
            }
            // Sell list: menuItems is game.inventory here, so selRow indexes the same row.
            if(screen.equals("\u5356"))
            {
                if((game.inventory[selRow][0] & 0xffff) != 0)
                {
                    // Pays the sell price of the id in the high half, then lowers the count in the
                    // low half by one; at zero the row is removed and the list and text rebuilt.
                    game.gold += game.defs[0].getSellPrice(game.inventory[selRow][0] >> 16);
                    game.inventory[selRow][0]--;
                    if((game.inventory[selRow][0] & 0xffff) == 0)
                    {
                        game.removeItem(game.inventory[selRow][0] >> 16, selRow);
                        refreshMenuItems();
						refreshInfoText();
                    }
                    messageCode = 7;
                }
                break;
            }
            if(screen.equals("\u4E70"))
            {
                // Buy list: needs gold for the price of the selected id; addItem's result doubles
                // as the message code, and gold is taken only when it is 0.
                if(game.gold >= game.defs[0].getPrice(menuItems[selRow][0] >> 16))
                {
                    messageCode = game.addItem(menuItems[selRow]);
                    if(messageCode == 0)
                    {
                        game.gold -= game.defs[0].getPrice(menuItems[selRow][0] >> 16);
                    }
                } else
                {
                    messageCode = 4;
                }
                break;
            }
            if(screen.equals("\u4F20\u9001"))
            {
                // Teleport needs the destination's low half in mapFlags to be nonzero, its map
                // index in the high half to differ from the current map, and level * 10 gold.
                // Example: at level 12 the trip costs 120, and a destination with map index 5
                // returns 1005.
                if((MapScreen.mapFlags[selRow] & 0xffff) != 0 && MapScreen.mapFlags[selRow] >> 16 != GameState.mapScreen.mapIndex && game.gold >= game.level * 10)
                {
                    game.gold -= game.level * 10;
                    return 1000 + (MapScreen.mapFlags[selRow] >> 16);
                } else
                {
                    break;
                }
            }
            if(screen.equals("\u6253\u9020"))
            {
                // Upgrade page: applies material menuItems[selCol] to equipment row selRow when a
                // unit of the material is left and the row holds a piece.
                if((menuItems[selCol][0] & 0xffff) > 0 && game.equipment[selRow][0] != 0)
                {
                    int result = addUpgradeResult(menuItems[selCol][0] >> 16);
                    // Result 2 means the material does not apply, so no unit is used. The
                    // decrement reaches the inventory itself, since refreshMenuItems fills
                    // menuItems with references to the inventory rows.
                    if(result != 2)
                    {
                        menuItems[selCol][0]--;
                    }
                    if((menuItems[selCol][0] & 0xffff) == 0)
                    {
                        game.removeItem(menuItems[selCol][0] >> 16, 0);
                    }
                    refreshMenuItems();
					refreshInfoText();
                    // Rebuilding the list leaves the material count - 1 in lastIndex, which
                    // becomes the column limit, and lastIndex goes back to 2 for the three
                    // equipment rows, as openScreen sets them.
                    scrollMax = lastIndex > 0 ? lastIndex : 0;
                    lastIndex = 2;
                }
                break;
            }
            if(screen.equals("\u4EFB\u52A1"))
            {
                // Only quests with ids above 11 can be dropped; drawQuestPage shows its drop label
                // under the same test.
                if(QuestState.questSlots[selCol * 5] >> 16 > 11)
                {
                    for(int k = selCol * 5; k < selCol * 5 + 5; k++)
                    {
                        QuestState.questSlots[k] = 0;
                    }

                    // Moves each later slot up by one and zeroes the one it came from, keeping
                    // active slots at the front of the three.
                    for(int row = selCol; row < 2; row++)
                    {
                        for(int k = 0; k < 5; k++)
                        {
                            QuestState.questSlots[row * 5 + k] = QuestState.questSlots[(row + 1) * 5 + k];
                            QuestState.questSlots[(row + 1) * 5 + k] = 0;
                        }

                    }

                    // Reopening recounts the active slots and returns to the first tab.
                    openScreen("\u4EFB\u52A1");
                }
            }
            break;
        }
        // Each key that does not return early ends with a redraw request.
        refresh(true,1);
        return 0;
    }

    /**
     * Draws up to rows wrapped lines starting at line selected, one font height apart, from (x1,
     * y1). A line whose span falls outside text has its exception printed and is skipped, and the
     * rest still draw.
     */
    private void drawTextLines(Graphics g, int x1, int y1, int rows, int selected)
    {
        for(int row = selected; row < selected + rows && row < lineCount; row++)
        {
            try
            {
                // The end index works because + binds before &: (length + span) & 0xffff drops the
                // length half and leaves start + length. Example: span 10 | 5 << 16 = 327690 gives
                // (5 + 327690) & 0xffff = 15, as long as start plus length stays under 65536.
                g.drawString(text.toString().substring(lineSpans[row] & 0xffff, (lineSpans[row] >> 16) + lineSpans[row] & 0xffff), x1, y1 + (row - selected) * font.getHeight(), 0x10 | 4);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Frames a w by h box at (x1, y1) with 17-px tiles from iconSheet: hCount tiles along the top
     * and bottom, vCount down each side, then the four corners over the edge ends. Ends with the
     * clip set back to the whole panel.
     */
    private void drawBorderCorners(Graphics g, int x1, int y1, int w, int h, int hCount, int vCount)
    {
        int size = 17;
        g.setColor(0xff9a32);
        // hSide 0 draws the top and left edges, hSide 1 the bottom and right, moved by h - 5 or w
        // - 5.
        for(int hSide = 0; hSide < 2; hSide++)
        {
            for(int i = 0; i < hCount; i++)
            {
                int cornerX1 = x1 + i * size + 10;
                // With y1 = 1 and h = 189, as each call in this class passes, the top row sits at
                // y -6 and the bottom row at 178.
                int cornerY1 = (y1 - 8) + (h - 5) * hSide + y1;
                g.setClip(cornerX1, cornerY1, size, size);
                // Cell 4 of the sheet is the horizontal edge tile and cell 5 the vertical one; the
                // corners below use cells 0, 1, 3 and 2, clockwise from top-left.
                g.drawImage(iconSheet, cornerX1 - size * 4, cornerY1, 0x10 | 4);
            }

            for(int i = 0; i < vCount; i++)
            {
                int cornerX2 = (x1 - 7) + (w - 5) * hSide + x1;
                int cornerY2 = i * size + 10 + y1;
                g.setClip(cornerX2, cornerY2, size, size);
                g.drawImage(iconSheet, cornerX2 - size * 5, cornerY2, 0x10 | 4);
            }

        }

        g.setClip(x1, y1, size, size);
        g.drawImage(iconSheet, x1, y1, 4 | 0x10);
        int x2 = x1 + w - size;
        g.setClip(x2, y1, size, size);
        g.drawImage(iconSheet, x2 - size, y1, 4 | 0x10);
        int y2 = y1 + h - size;
        g.setClip(x2, y2, size, size);
        g.drawImage(iconSheet, x2 - size * 3, y2, 4 | 0x10);
        g.setClip(x1, y2, size, size);
        g.drawImage(iconSheet, x1 - size * 2, y2, 4 | 0x10);
        g.setClip(0, 0, width, height);
    }

    /**
     * Draws the skill shortcut bar at (x, y): five 24-px cells 25 px apart for shortcuts 0 to 4, a
     * sixth cell at x + 125 for shortcut 5, and a digit label for each shortcut. It is static and
     * takes its images as arguments, reading no panel fields; with alwaysDraw it first paints its
     * own framed strip along the bottom of a fixed 176 by 208 area.
     */
    public static void drawEquipBar(Graphics g, int x, int y, GameState game, Image itemIcons, Image digits, Image iconSheet, boolean alwaysDraw)
    {
        int vx = 176;
        int vy = 208;
        g.setClip(0, 0, vx, vy);
        // The strip spans y 174 to 207, with 6-px corner pieces cut from iconSheet at x 187 and
        // dark and gold frame lines.
        if(alwaysDraw)
        {
            g.setColor(0x6dcff6);
            g.fillRect(0, 175, 176, 33);
            g.setClip(0, 174, 6, 6);
            g.drawImage(iconSheet, -187, 174, 0x10 | 4);
            g.setClip(vx - 6, 174, 6, 6);
            g.drawImage(iconSheet, (vx - 12) - 187, 174, 0x10 | 4);
            g.setClip(0, vy - 6, 6, 6);
            g.drawImage(iconSheet, -187, vy - 12, 0x10 | 4);
            g.setClip(vx - 6, vy - 6, 6, 6);
            g.drawImage(iconSheet, (vx - 12) - 187, vy - 12, 0x10 | 4);
            g.setClip(0, 0, vx, vy);
            g.setColor(0);
            g.drawLine(5, 174, 172, 174);
            g.drawLine(5, 207, 172, 207);
            g.drawLine(5, 205, 172, 205);
            g.drawLine(5, 176, 172, 176);
            g.drawLine(5, 179, 172, 179);
            g.drawLine(0, 180, 0, 202);
            g.drawLine(2, 180, 2, 202);
            g.drawLine(175, 180, 175, 202);
            g.drawLine(173, 180, 173, 202);
            g.setColor(0xffcc00);
            g.drawLine(5, 175, 172, 175);
            g.drawLine(5, 206, 172, 206);
            g.drawLine(1, 180, 1, 202);
            g.drawLine(174, 180, 174, 202);
        }
        for(int i = 0; i < 5; i++)
        {
            if(game.shortcuts[i] != 0)
            {
                // The low half of a shortcut is the skill row; skill icons start at index 15 of
                // itemIcons, so skill row 2 shows icon 17.
                int index = game.shortcuts[i] & 0xffff;
                index += 15;
                g.setClip(x + i * 24 + i, y, 24, 24);
                g.drawImage(itemIcons, (x + i * 24) - index * 24 + i, y, 0x10 | 4);
                continue;
            }
            // An empty cell gets a brown outline and a yellow fill.
            g.setClip(0, 0, vx, vy);
            g.setColor(0x603913);
            g.drawRect(x + i * 24 + i, y, 23, 23);
            g.setColor(0xffff00);
            g.fillRect(x + i * 24 + i + 1, y + 1, 22, 22);
        }

        g.setClip(x + 120 + 5, y, 24, 24);
        // The sixth cell shows itemIcons cell 0 whenever shortcut 5 is set, whatever id it holds,
        // and a blue fill when empty.
        if(game.shortcuts[5] != 0)
        {
            g.drawImage(itemIcons, x + 120 + 5, y, 0x10 | 4);
        } else
        {
            g.setColor(0x603913);
            g.drawRect(x + 120 + 5, y, 23, 23);
            g.setColor(0x0099ff);
            g.fillRect(x + 120 + 6, y + 1, 22, 22);
        }
        for(int i = 0; i < game.shortcuts.length; i++)
        {
            // Each label is a 5 by 7 black box at x 25 * i + 15 with one digit clipped into it.
            g.setClip(25 * i + 15, y, 5, 7);
            g.setColor(0);
            g.fillRect(25 * i + 15, y, 5, 7);
            g.setClip(25 * i + 16, y + 1, 3, 5);
            // Each digit is 3 px wide; label i shows cell i + 1.
            g.drawImage(digits, (25 * i + 16) - (i + 1) * 3, y + 1, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, vx, vy);
    }

    /**
     * Draws the 50-px dialogue strip at the bottom: up to three wrapped lines from selRow, a
     * blinking page marker and the portrait at the left edge.
     */
    private void drawDialogue(Graphics g)
    {
        int stripHeight = 50;
        g.setClip(0, height - stripHeight, width, stripHeight);
        g.setColor(0x1a1364);
        g.fillRect(0, height - stripHeight, width, stripHeight);
        g.setColor(0xffff00);
        g.drawRect(0, height - stripHeight, width - 1, stripHeight - 1);
        try
        {
            g.setColor(0xffffff);
            int j = 0;
            // Lines start at x 26 to clear the portrait and are spaced font height + 1 apart, with
            // the block of three centred vertically in the strip.
            for(; j < 3 && selRow + j < lastIndex; j++)
            {
                g.drawString(text.toString().substring(lineSpans[selRow + j] & 0xffff, (lineSpans[selRow + j] >> 16) + lineSpans[selRow + j] & 0xffff), 26, height - stripHeight + ((stripHeight - 3 * font.getHeight()) + 2) / 2 + j * (font.getHeight() + 1), 0x10 | 4);
            }

            // animCounter counts paints; the marker shows while it is 5 to 11 and the counter
            // restarts after 11, so it is visible on 7 paints out of 11.
            animCounter++;
            if(animCounter >= 5)
            {
                g.setColor(0xff00);
                // Start angle -360 with arc -180 sweeps clockwise from 3 o'clock through 6
                // o'clock, filling the lower half of a 7 by 6 ellipse near the bottom-right
                // corner.
                g.fillArc(width - 12, height - 8, 7, 6, -360, -180);
                if(animCounter > 10)
                {
                    animCounter = 0;
                }
            }
			// The portrait is clipped to a 27-px column and shifted left by selCol pixels, the
			// direction value given to openDialogue, so that value decides which part of the image
			// falls in the column.
			g.setClip(-2, height - stripHeight-1,27,stripHeight-2);
			g.drawImage((Image) picture,-3-selCol,height-stripHeight/2,Graphics.LEFT|Graphics.VCENTER);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns what a quest giver says when the quest with this id is finished (tryFinishQuest
     * result 2); ids without a case give an empty string.
     */
    private String getDialogLine(int index)
    {
        String line = "";
        switch(index)
        {
        case 0:
            line = "";
            break;

        case 1:
            line = "\n";
            break;

        case 2:
            line = "\u4e0d\u9519\uff0c\u4f60\u7684\u786e\u5c31\u662f\u6211\u4eec\u8981\u627e\u7684\u4f20\u8bf4\u4e2d\u7684\u52c7\u58eb\uff0c\u5728\u5bfc\u5e08\u90a3\u91cc\u53ef\u4ee5\u5b66\u5230\u6280\u80fd\n";
            break;

        case 3:
            line = "\u5f88\u597d\uff01\u4f60\u5df2\u7ecf\u5b66\u4f1a\u4e86\u5524\u7075\u6280\u80fd\uff0c\u53ea\u8981\u62e5\u6709\u53ec\u5524\u77f3\uff0c\u5c31\u53ef\u4ee5\u53ec\u5524\u76f8\u5e94\u7b49\u7ea7\u7684\u602a\u7269\u4e86\uff0c\u53ec\u5524\u77f3\u53ef\u4ee5\u6253\u602a\u7269\u83b7\u5f97\uff0c\u53ec\u5524\u8fc7\u6765\u7684\u602a\u7269\u662f\u6709\u751f\u547d\u503c\u7684\uff0c\u5207\u6362\u573a\u666f\u4e5f\u4f1a\u6d88\u5931\u3002\u5728\u4ee5\u540e\u7684\u5347\u7ea7\u8fc7\u7a0b\u4e2d\u6162\u6162\u4f53\u4f1a\u5427\uff01\u9f99\u6f6d\u51fa\u73b0\u7d27\u6025\u72b6\u51b5\uff0c\u4f60\u5feb\u8d76\u53bb\u770b\u4e0b\uff01\n";
            break;

        case 4:
            line = "\u9b54\u65cf\u5df2\u7ecf\u88ab\u51fb\u9000\u4e86\uff0c\u8c22\u8c22\u4f60,\u957f\u8001\u5728\u6218\u795e\u6751\u7b49\u4f60\n";
            break;

        case 5:
            line = "\u628a\u836f\u7ed9\u6211\u5427\uff0c\u6211\u73b0\u5728\u5c31\u8fdb\u53bb\u66ff\u5979\u7597\u4f24\u3002\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u7b49\u4e00\u4e0b\u518d\u627e\u6211\u5427.\n";
            break;

        case 6:
            line = "\u9b54\u65cf\u6d3e\u4e86\u6697\u9ed1\u8005\u6765\u6740\u6211\uff0c\u4f60\u662f\u4e0d\u662f\u88ab\u9b54\u65cf\u7684\u4eba\u5229\u7528\u5566\uff1f\u56de\u53bb\u95ee\u4e0b\u738b\u5a46\u5427\uff01\n";
            break;

        case 7:
            line = "\u505a\u7684\u597d\uff0c\u5e74\u8f7b\u4eba\uff01\u4f60\u5e2e\u4e86\u5927\u5fd9\u4e86\uff01\u563f\u563f\uff01\u4f60\u5df2\u7ecf\u6ca1\u6709\u5229\u7528\u4ef7\u503c\u4e86\uff01\n";
            break;

        case 8:
            line = "\u6211\u77e5\u9053\u4e86\uff0c\u6211\u4eec\u4f1a\u6309\u7167\u65cf\u957f\u7684\u610f\u601d\u53bb\u505a\uff0c\u4e00\u5b9a\u4f1a\u5b88\u597d\u52c7\u8005\u5927\u9646\u7684\uff01\u6211\u4f1a\u901a\u77e5\u5176\u4ed6\u7684\u6751\u5e84\uff0c\u653e\u5fc3\u5427\uff01\u65cf\u957f\u8fd8\u8ba9\u4f60\u5077\u5077\u6f5c\u5165\u9b3c\u715e\u5730\u72f1\u6d88\u706d\u9b54\u738b\uff0c\u9b54\u738b\u4e00\u6b7b\u9b54\u65cf\u5c31\u5927\u4e71\uff0c\u6211\u4eec\u5c31\u53ef\u4ee5\u53cd\u51fb\u4e86\uff01\n";
            break;

        case 9:
            line = "\u901a\u8fc7\u9b3c\u51a2\u8c37\uff0c\u9700\u8981\u6709\u9b54\u5492\uff0c\u9b54\u5492\u5c31\u5728\u6211\u8eab\u4e0a\uff0c\u6211\u73b0\u5728\u5c31\u62ff\u51fa\u6765\u544a\u8bc9\u4f60\u2026\u2026\n";
            break;

        case 10:
            line = "\u4f60\u53ef\u4ee5\u901a\u8fc7\u4e86\n";
            break;

        case 11:
            line = "\n";
            break;

        case 12:
            line = "\u975e\u5e38\u611f\u8c22\u4f60\uff0c\u6211\u9a6c\u4e0a\u5c31\u56de\u53bb\u89c1\u6211\u7684\u5144\u957f\n";
            break;

        case 13:
            line = "\u4e0d\u9519\uff0c\u8fd9\u662f\u9b54\u5e7b\u6c34\u6676\uff0c\u4ee5\u540e\u53ef\u80fd\u4f1a\u5bf9\u4f60\u6709\u7528\u7684\n";
            break;

        case 14:
            line = "\u5f88\u597d\uff01\u4f60\u5c31\u662f\u9b54\u5e7b\u5927\u9646\u771f\u6b63\u7684\u52c7\u8005\uff0c\u8fd9\u628a\u5251\u5c31\u9001\u7ed9\u4f60\u4e86\uff01\u4ee5\u540e\u9b54\u5e7b\u5927\u9646\u7684\u548c\u5e73\u5c31\u9760\u4f60\u4e86\uff01\n";
            break;

        case 15:
            line = "\u6253\u9020\u5b8c\u6210\uff0c\u795e\u517d\u5957\u88c5\u5df2\u7ecf\u5b58\u653e\u5728\u4f60\u7269\u54c1\u680f\u4e2d\n";
            break;

        default:
        	break;
        }
        return line;
    }

    /**
     * Returns the tab title for a quest id as stored in the high half of a quest slot; 0, an empty
     * slot, and ids without a case give an empty string.
     */
    private String getQuestTitle(int index)
    {
        String name = "";
        switch(index)
        {
        case 0:
            name = "";
            break;

        case 1:
            name = "\u89c1\u738b\u5a46";
            break;

        case 2:
            name = "\u65b0\u624b\u4efb\u52a1";
            break;

        case 3:
            name = "\u5b66\u4e60\u5524\u7075";
            break;

        case 4:
            name = "\u89e3\u56f4";
            break;

        case 5:
            name = "\u89e3\u6551\u5b59\u5973";
            break;

        case 6:
            name = "\u6740\u6076\u9f99";
            break;

        case 7:
            name = "\u8d28\u95ee\u957f\u8001";
            break;

        case 8:
            name = "\u62a5\u4fe1 ";
            break;

        case 9:
            name = "\u8be2\u95ee\u738b\u5a46";
            break;

        case 10:
            name = "\u6df1\u5165\u9b3c\u715e";
            break;

        case 11:
            name = "\u6700\u540e\u51b3\u6597";
            break;

        case 12:
            name = "\u9001\u4fe1";
            break;

        case 13:
            name = "\u9001\u6c34\u6676";
            break;

        case 14:
            name = "\u795e\u517d\u5251";
            break;

        case 15:
            name = "\u795e\u517d\u5957\u88c5";
            break;

        default:
            break;
        }
        return name;
    }

    /**
     * Returns the requirement, hint and reward text for a quest id, which setupQuestList wraps for
     * the quest page; 0 and unknown ids give an empty string.
     */
    private String getQuestDesc(int index)
    {
        String desc = "";
        switch(index)
        {
        case 0:
            desc = "";
            break;

        case 1:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u89c1\u738b\u5a46\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u548c\u738b\u5a46\u8bf4\u8bdd\n\n\u4efb\u52a1\u5956\u52b1\uff1a50\u91d1\u5e01 ,150\u7ecf\u9a8c   \n";
            break;

        case 2:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u5e7d\u60a0\u8c3710\u4e2a1\u7ea7\u8840\u5ae1\u866b \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u57ce\u5916\u5c31\u6709\u8bb8\u591a\u8840\u5ae1\u866b\u602a\u5728\u5f98\u5f8a \n\n\u4efb\u52a1\u5956\u52b1\uff1a100\u91d1\u5e01 ,300\u7ecf\u9a8c ,\u9b54\u5e7b\u77f3 , \u6012\u6c14\u77f3\n";
            break;

        case 3:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u5524\u7075\u96ea\u5c71\u768410\u7ea7\u5b88\u62a4\u8005\u83b7\u5f97\u6280\u80fd\u77f3\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u5524\u7075\u96ea\u5c71\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a 150\u91d1\u5e01\uff0c500\u7ecf\u9a8c,\u53ec\u5524\u77f3,\u8725\u8734\u7532+2\n\n";
            break;

        case 4:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a \u6740\u6781\u5730\u51b0\u5ddd\u768410\u53ea22\u7ea7\u7075\u7ffc\u86c7 \u548c10\u53ea24\u7ea7\u7075\u7ffc\u86c7\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u6781\u5730\u51b0\u5ddd\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a1000\u91d1\u5e01\uff0c2000\u7ecf\u9a8c,\u5e1d\u738b\u5251+4,\u53ec\u5524\u77f3\n\n";
            break;

        case 5:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a \u6740\u6b7b\u4ea1\u6c99\u6f2037\u7ea7\u725b\u5934\u602a\u83b7\u5f9710\u4e2a\u725b\u89d2\n \u6740\u7075\u9e6b\u5927\u573040\u7ea7\u6bd2\u7075\u6cd5\u5e08\u83b7\u5f9710\u4e2a\u95fd\u4e39\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u6b7b\u4ea1\u6c99\u6f20\u548c\u7075\u9e6b\u5927\u5730\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a 3000\u7ecf\u9a8c,\u661f\u6708\u5957\u88c5+4\n";
            break;

        case 6:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u6b7b\u9b3c\u51a2\u8c37\u7684\u6076\u9f99\n \n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u9b3c\u51a2\u8c37\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a 4000\u7ecf\u9a8c  1000\u91d1\u5e01\n";
            break;

        case 7:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a \u56de\u6218\u795e\u6751\u8d28\u95ee\u957f\u8001\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u6218\u795e\u6751\u7684\u4f4d\u7f6e\u3002\n\n";
            break;

        case 8:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a \u9001\u4fe1\u7ed9\u52c7\u8005\u5927\u9646\u6751\u6c11\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u52c7\u8005\u5927\u9646\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a 800\u91d1\u5e01\uff0c5000\u7ecf\u9a8c ,\u4f20\u8bf4\u7532+4 \n";
            break;

        case 9:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u9b3c\u51a2\u8c37\u6709\u708e\u9f99\u770b\u5b88\u7740\uff0c\u53bb\u738b\u5a46\u90a3\u91cc\u7684\u5230\u9b54\u5492 \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u4ee5\u627e\u5230\u540d\u5251\u5e84\u7684\u4f4d\u7f6e\n\n\u4efb\u52a1\u5956\u52b1\uff1a8000\u7ecf\u9a8c,\u4f20\u8bf4\u5251+4\n";
            break;

        case 10:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u89e3\u5f00\u708e\u9f99\u9b54\u5492\uff0c\u8fdb\u5165\u9b3c\u715e\u5730\u72f1 \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u4ee5\u627e\u5230\u9b3c\u8c37\u4f4d\u7f6e\n\n\u4efb\u52a1\u5956\u52b1\uff1a 8000\u7ecf\u9a8c, \u6297\u706b\u77f3, \u6297\u51b0\u77f3";
            break;

        case 11:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u6b7b\u9b54\u738b \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u9b54\u738b\u5728\u9b3c\u715e\u5730\u72f1\u6df1\u5904\n\n";
            break;

        case 12:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u9001\u4fe1\u7ed9\u6751\u6c11\u7684\u5f1f\u5f1f \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u6309\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u4ee5\u627e\u5230\u9f99\u6f6d\u7684\u4f4d\u7f6e\n\n\u4efb\u52a1\u5956\u52b1\uff1a200\u91d1\u5e01,\u9ed1\u91d1\u5957\u88c5+4\n";
            break;

        case 13:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6536\u96c6\u9b54\u5e7b\u77f3\u3001\u5723\u7535\u77f3\u5404\u4e24\u4e2a \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u9b54\u5e7b\u5927\u9646\u7684\u4efb\u4f55\u602a\u7269\u90fd\u53ef\u80fd\u6389\u8fd9\u4e9b\u5b9d\u77f3\n\n\u4efb\u52a1\u5956\u52b1\uff1a\u9b54\u5e7b\u6c34\u6676\n";
            break;

        case 14:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u795e\u5723\u5730\u5e26\u768448\u7ea7\u6bd2\u7075\u6cd5\u5e08\u83b7\u5f9710\u4e2a\u795e\u5723\u4e4b\u77f3 \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a48\u7ea7\u6bd2\u7075\u6cd5\u5e08\u8eab\u4e0a\u643a\u5e26\u7740\n\n\u4efb\u52a1\u5956\u52b1\uff1a\u795e\u517d\u5251,6000\u7ecf\u9a8c\n";
            break;

        case 15:
            desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u6b7b\u4ea1\u6c99\u6f2045\u7075\u7ffc\u86c7\u83b7\u5f9710\u4e2a\u7075\u7ffc\u86c7\u76ae\uff0c\n \u6740\u6b7b\u4ea1\u6c99\u6f2046\u8840\u7329\u4eba\u83b7\u5f9710\u4e2a\u8840\u7329\u76ae \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a45\u7ea7\u7075\u7ffc\u86c7,46\u7ea7\u8840\u7329\u4eba\n\n\u4efb\u52a1\u5956\u52b1\uff1a\u795e\u517d\u5957\u88c5,10000\u7ecf\u9a8c\n";
            break;

        default:
            break;
        }
        return desc;
    }

    /**
     * Works out what NPC npcId says and updates quest state as a side effect: it picks the NPC's
     * first quest entry not yet done, then either starts that quest in an empty slot, checks it
     * for completion through tryFinishQuest, or falls back to a greeting. Starting a quest also
     * sets questPending.
     */
    public String getNpcDialogue(int npcId)
    {
        String reply = "\u4f60\u597d\uff01\u89c1\u5230\u4f60\u771f\u9ad8\u5174\uff01\n";
        int questId = 0;
        int step = 0;
        // Records vary in length, so the loop steps by entry count + 1. Example: the first header
        // 3801094 is 58 << 16 | 6, so NPC 58 owns the next six entries and the next header is at
        // index 7.
        for(int record = 0; record < dialogTable.length; record += (dialogTable[record] & 0xffff) + 1)
        {
	            if(npcId == dialogTable[record] >> 16)
	            {
	                // Takes the first entry whose quest is not done; when every quest is done the
	                // loop runs out with the last entry chosen, which the done check below answers
	                // with the repeat greeting.
	                for(int entry = record + 1; entry <= record + (dialogTable[record] & 0xffff); entry++)
	                {
	                    questId = dialogTable[entry] >> 16;
	                    step = dialogTable[entry] & 0xffff;
	                    if(QuestState.questDone[(dialogTable[entry] >> 16) - 1] == 0)
	                    {
	                        break;
	                    }
	                }
	
	                break;
	            }
        }
        // questId stays 0 only when npcId has no record, giving the default greeting.
        if(questId == 0)
        {
            return reply;
        }
        int i=0;
        
        // Visits the three quest slots in order, five ints each, starting at i * 5.
        while(i<3)
        {
        	int slot = i * 5;
        	if(QuestState.questDone[questId - 1] == 1)
        	{
        	    reply = "\u554a,\u52c7\u58eb,\u53c8\u89c1\u5230\u4f60\u771f\u9ad8\u5174\n";
        	    break;
        	}
        	// Slot holds a different quest or none: a new quest can start only in an empty slot
        	// and only on an entry whose step is 1; otherwise the next slot is tried, and the
        	// greeting set here stands if no slot matches.
        	if(QuestState.questSlots[slot] >> 16 != questId)
        	{
        	    if(QuestState.questSlots[slot] == 0 && step == 1)
        	    {
        	        // Quest q needs quest q - 1 done, whose flag is questDone[q - 2]. For quest 1
        	        // the index clamps to 0, its own flag, so it starts only because 1 is in
        	        // questsWithoutPrerequisite; the other listed quests start without a predecessor.
        	        int prevQuest = questId - 2 >= 0 ? questId - 2 : 0;
        	        int withoutPrerequisite=0;
        	        for(int k=0;k<questsWithoutPrerequisite.length;k++)
    	            {
        	        	if(questsWithoutPrerequisite[k]==questId)
        	            {
    	            	   withoutPrerequisite=1;
    	            	   break;
        	            }
    	            }
	        	    if(QuestState.questDone[prevQuest] == 1||withoutPrerequisite!=0)
	        	    {
	        	        // The slot takes the quest id with the type from questTable column 0, then
	        	        // columns 1 to 4; slot + 4 is then overwritten with 1 in place of the
	        	        // copied reward packing.
	        	        QuestState.questSlots[slot] = questId << 16 | questTable[questId - 1][0];
	        	        for(int k = slot + 1; k < 5 + slot; k++)
	        	        {
	        	            QuestState.questSlots[k] = questTable[questId - 1][k - slot];
	        	        }
	
	        	        QuestState.questSlots[slot + 4] = 1;
	        	        reply = dialogues[questId - 1][step - 1];
	        	        // Tells handleKey to open the quest page when this dialogue ends.
	        	        questPending = true;
	        	        return reply;
	        	    }
	        	    reply = "\u554a,\u52c7\u58eb,\u89c1\u5230\u4f60\u771f\u9ad8\u5174\n";
        	    }
        	    i++;
        	    continue;
            }
            // The quest is active in this slot: tryFinishQuest gets the packed quest and step, and
            // its result code picks the reply.
            int result = tryFinishQuest(questId << 16 | step, slot);
            switch(result)
            {
            case 0:
                reply = "\u6211\u7684\u5fc3\u6b63\u5728\u5fd9\u7740\u5462\uff0c\u8bf7\u6682\u65f6\u4e0d\u8981\u6253\u6270\u6211\u7684\u5fc3\n";
                break;

            case 1:
                // Result 1 (not finished): slot + 4 was set to 1 when the quest started, so a
                // step-1 talk gets one reply and a later step the other.
                if(QuestState.questSlots[slot + 4] == step)
                {
                    reply = "\u62dc\u6258\u4f60\u7684\u4e8b\u60c5\u5b8c\u6210\u5f97\u600e\u6837\u4e86,\u52c7\u58eb?\n";
                } else
                {
                    reply = "\u554a,\u4f60\u770b\u4e0a\u53bb\u76f8\u5f53\u5fd9\u5462\uff0c\u7b49\u4f60\u5fd9\u5b8c\u540e\u662f\u5426\u53ef\u4ee5\u6765\u6211\u8fd9\u91cc\u4e5f\u5e2e\u6211\u4e00\u4e0b\u5462\uff1f\u6211\u4e25\u91cd\u8981\u6c42\u4f60\u6765\u5e2e\u4e00\u4e0b\u6211\uff0c\u611f\u8c22~\n";
                }
                break;

            case 2:
                // Result 2: the rewards are paid and the slot freed, so the quest's closing line
                // is shown.
                reply = getDialogLine(questId);
                break;

            case 3:
                reply = "\u4f60\u8eab\u4e0a\u7684\u7269\u54c1\u592a\u591a\u4e86,\u8bf7\u6e05\u7406\u4e00\u4e0b\u3002\n";
                break;

            case 4:
                // Result 4: a type-3 quest moved on to this step, whose text comes from dialogues.
                reply = dialogues[questId - 1][step - 1];
                break;

            default:
                break;
            }
            break;
        }
        return reply;
    }

    /**
     * Loads the dialogue page's text and portrait. With textOnly set, id is an NPC id passed to
     * getNpcDialogue, which may change quest state; otherwise id packs quest << 16 | line and the
     * text is read straight from dialogues. The text is wrapped with a 36-px margin and its line
     * count becomes lastIndex for paging.
     */
    protected void openDialogue(int id, Image face, int direction, boolean textOnly)
    {
        try
        {
            if(textOnly)
            {
                text = new StringBuffer(getNpcDialogue(id));
            } else
            {
                // Here the low half is a zero-based index, unlike the step - 1 used by
                // getNpcDialogue. Example: 15 << 16 | 3 reads dialogues[14][3].
                text = new StringBuffer(dialogues[(id >> 16) - 1][id & 0xffff]);
            }
            wrapText(36);
            lastIndex = lineCount;
            picture = face;
            // direction is kept in selCol, which drawDialogue uses as the portrait's left shift;
            // the dialogue keys never move selCol.
            selCol = direction;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Tests the quest in the slot starting at slotIndex against a talk at step questStep & 0xffff,
     * and on success hands out the rewards and frees the slot. questStep is the packed quest << 16
     * | step value.
     */
    private int tryFinishQuest(int questStep, int slotIndex)
    {
        // Stays 0 when the slot's type is not 1, 2 or 3, which getNpcDialogue answers with its
        // result-0 reply.
        int resultCode = 0;
        // Ids of the required items matched for a type-2 quest, taken out of the inventory only
        // once the quest completes.
        int oldItems[] = {
                -1, -1
        };
        // Type 1: slot + 1 and slot + 2 hold target << 16 | count left; the quest is done once
        // both counts are 0 and the talk is for this quest, at any step. An unused target, 0,
        // counts as done. Example: quest 2 starts with 65546, target 1 with 10 left.
        if((QuestState.questSlots[slotIndex] & 0xffff) == 1)
		{
		    if(QuestState.questSlots[slotIndex] >> 16 == questStep >> 16 && (QuestState.questSlots[slotIndex + 1] & 0xffff) <= 0 && (QuestState.questSlots[slotIndex + 2] & 0xffff) <= 0)
		    {
		        resultCode = 2;
		    } else
		    {
		        resultCode = 1;
		    }
		} else
		if((QuestState.questSlots[slotIndex] & 0xffff) == 2)
		{
		    // Type 2: slot + 1 and slot + 2 hold item id << 16 | amount needed, each matched
		    // against the first inventory row with that id and at least that amount; a zero entry
		    // is skipped. Completes only on step 1. Example: questTable row 3 has 32899073, item
		    // 502, amount 1.
		    int matched = 0;
		    int count = 0;
		    // count ends as the number of the last nonzero requirement, so a quest needing only
		    // the item in slot + 1 needs matched == 1.
		    for(int itemIndex = 1; itemIndex <= 2; itemIndex++)
		    {
		        if(QuestState.questSlots[itemIndex + slotIndex] != 0)
		        {
		            count = itemIndex;
		        }
		        // The scan stops at the first inventory row whose element 0 is 0, and does not run
		        // at all for a requirement of 0.
		        for(int slotScan = 0; slotScan < game.inventory.length && (QuestState.questSlots[itemIndex + slotIndex] != 0 && game.inventory[slotScan][0] != 0); slotScan++)
		        {
		            if(QuestState.questSlots[itemIndex + slotIndex] >> 16 == game.inventory[slotScan][0] >> 16 && (QuestState.questSlots[itemIndex + slotIndex] & 0xffff) <= (game.inventory[slotScan][0] & 0xffff))
		            {
		                oldItems[itemIndex - 1] = QuestState.questSlots[itemIndex + slotIndex] >> 16;
		                matched++;
		                break;
		            }
		        }

		    }

		    if(matched == count && QuestState.questSlots[slotIndex] >> 16 == questStep >> 16 && (questStep & 0xffff) == 1)
		    {
		        resultCode = 2;
		    } else
		    {
		        resultCode = 1;
		    }
		} else
		if((QuestState.questSlots[slotIndex] & 0xffff) == 3)
		{
		    // Type 3: a chain of talks. slot + 1 holds the last step reached (1 at start, from
		    // questTable column 1), and the talk must be the next step. Reaching the step in
		    // questTable column 2 finishes the quest; an earlier step is recorded and returns 4.
		    // Example: column 2 is 2, so the step-2 talk right after the quest starts finishes it.
		    if(QuestState.questSlots[slotIndex] >> 16 == questStep >> 16 && QuestState.questSlots[slotIndex + 1] == (questStep & 0xffff) - 1)
		    {
		        if((questStep & 0xffff) == questTable[(questStep >> 16) - 1][2])
		        {
		            resultCode = 2;
		        } else
		        {
		            // Records the step reached so only the next step's talk moves the chain on.
		            QuestState.questSlots[slotIndex + 1] = questStep & 0xffff;
		            resultCode = 4;
		        }
		    } else
		    {
		        resultCode = 1;
		    }
		}
        // Every reward read below finds its questTable row through questSlots[slotIndex], so all of
        // it must run before the slot is cleared at the end.
        if(resultCode == 2)
        {
            // The inventory and message as they were, put back when the second reward does not
            // fit, so the first is not handed out again at the next talk.
            int savedInventory[][] = new int[game.inventory.length][7];
            // Copies the first seven ints of each inventory row, one new array per row.
            for(int i = 0; i < savedInventory.length; i++)
            {
                System.arraycopy(game.inventory[i], 0, savedInventory[i], 0, 7);
            }
            String savedMessage = game.message;
            // First reward id, the high half of questTable column 5.
            if(questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][5] >> 16 != 0)
            {
                // New item row: element 0 is id << 16 | count 1, and elements 1 to 6 start at 0.
                int newItem[] = {
                        questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][5] >> 16 << 16 | 1, 0, 0, 0, 0, 0, 0
                };
                // Ids 201 to 399 get 1 in element 2 and ids 101 to 199 get 1 in element 1, the
                // same fields addUpgradeResult sets with materials 404-405 and 402-403.
                if(newItem[0] >> 16 > 200 && newItem[0] >> 16 < 400)
                {
                    newItem[2] = 1;
                } else
                if(newItem[0] >> 16 > 100 && newItem[0] >> 16 < 200)
                {
                    newItem[1] = 1;
                }
                // Two random picks from elements 3 to 6 each add 1, so one element may end at 2;
                // abs(nextInt() % 4) is 0 to 3.
                for(int j = 0; j < 2; j++)
                {
                    newItem[Math.abs(GameState.random.nextInt() % 4) + 3]++;
                }

                // Ids 146, 246 and 346 are replaced by a fixed row with 2 in each of elements 3 to
                // 6 and nothing in elements 1 and 2.
                if(newItem[0] >> 16 == 246 || newItem[0] >> 16 == 346 || newItem[0] >> 16 == 146)
                {
                    newItem = new int[] {
                            newItem[0] >> 16 << 16 | 1, 0, 0, 2, 2, 2, 2
                    };
                }
                // A first reward that is refused returns 3 before any gold, experience or slot
                // change, so the quest stays active for the next talk.
                if(game.addItem(newItem) != 0)
                {
                    return 3;
                }
                // Appends the reward's name from defs[0] to game.message.
                game.message = (new StringBuffer()).append(game.message).append("  \u83B7\u5F97: ").append(game.defs[0].getItemName(questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][5] >> 16)).toString();
            }
            // Second reward id, the low half of column 5, built the same way as the first.
            if((questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][5] & 0xffff) != 0)
            {
                int newItem[] = {
                        (questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][5] & 0xffff) << 16 | 1, 0, 0, 0, 0, 0, 0
                };
                if(newItem[0] >> 16 > 200 && newItem[0] >> 16 < 400)
                {
                    newItem[2] = 1;
                } else
                if(newItem[0] >> 16 > 100 && newItem[0] >> 16 < 200)
                {
                    newItem[1] = 1;
                }
                for(int j = 0; j < 2; j++)
                {
                    newItem[Math.abs(GameState.random.nextInt() % 4) + 3]++;
                }

                if(newItem[0] >> 16 == 246 || newItem[0] >> 16 == 346 || newItem[0] >> 16 == 146)
                {
                    newItem = new int[] {
                            newItem[0] >> 16 << 16 | 1, 0, 0, 2, 2, 2, 2
                    };
                }
                if(game.addItem(newItem) != 0)
                {
                    game.inventory = savedInventory;
                    game.message = savedMessage;
                    return 3;
                }
                game.message = (new StringBuffer()).append(game.message).append("  \u83B7\u5F97: ").append(game.defs[0].getItemName(questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][5] & 0xffff)).toString();
            }
            // Column 4 packs gold << 16 | experience. Example: 3276950 gives 50 gold and 150
            // experience.
            game.gold += questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][4] >> 16;
            game.message = (new StringBuffer()).append(game.message).append("  \u83B7\u5F97\u91D1\u94B1: ").append(questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][4] >> 16).toString();

            game.exp += questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][4] & 0xffff;
            game.message = (new StringBuffer()).append(game.message).append("  \u83B7\u5F97\u7ECF\u9A8C: ").append(questTable[(QuestState.questSlots[slotIndex] >> 16) - 1][4] & 0xffff).toString();

            // refreshStats runs after experience is added, and again below when quest 5 sets exp
            // to getExpNeeded().
            game.refreshStats();
            if(QuestState.questSlots[slotIndex] >> 16 == 5)
            {
                game.exp = game.getExpNeeded();
                game.refreshStats();
            }
            // Finishing quest 3 learns skill row 3, the row the learn page will not learn on
            // select.
            if(QuestState.questSlots[slotIndex] >> 16 == 3)
            {
                game.defs[3].learn(game);
            }
            // Matched type-2 items are removed only now, after the rewards are in place.
            for(int i = 1; i >= 0; i--)
            {
                if(oldItems[i] != -1)
                {
                    game.removeItem(oldItems[i], 0);
                }
            }

            // Marks the quest done at index quest id - 1 before the slot that names it is cleared.
            QuestState.questDone[(QuestState.questSlots[slotIndex] >> 16) - 1] = 1;
            for(int k = slotIndex; k < slotIndex + 5; k++)
            {
                QuestState.questSlots[k] = 0;
            }

            // Closes the gap the same way handleKey's drop does, moving later slots up by one.
            for(int row = slotIndex / 5; row < 2; row++)
            {
                for(int k = 0; k < 5; k++)
                {
                    QuestState.questSlots[row * 5 + k] = QuestState.questSlots[(row + 1) * 5 + k];
                    QuestState.questSlots[(row + 1) * 5 + k] = 0;
                }

            }

        }
        return resultCode;
    }

    /**
     * Acts on the selected item list row when selCol is 0: ids 100 to 399 are equipped into slot
     * id / 100 - 1 and ids below 100 are bound to shortcut 5; other ids do nothing. The list and
     * info text are rebuilt afterwards.
     */
    private void useInventoryItem()
    {
        if(game.inventory[selRow][0] == 0)
        {
            return;
        }
        int category = (game.inventory[selRow][0] >> 16) / 100;
        if(selCol == 0)
        {
            switch(category)
            {
            case 1:
            case 2:
            case 3:
                // Equipping needs game.level at least the item's level from defs[0]; otherwise
                // message 3 and nothing changes.
                if(game.level < game.defs[0].getItemLevel(game.inventory[selRow][0] >> 16))
                {
                    messageCode = 3;
                    break;
                }
                int result = 0;
                // A piece already in the slot goes back into the inventory first; if addItem
                // returns nonzero the new piece is not equipped and message 2 is set.
                if(game.equipment[category - 1][0] != 0)
                {
                    result = game.addItem(game.equipment[category - 1]);
                }
                if(result == 0)
                {
                    // Copies the whole row, id and count plus the attribute fields, into the
                    // equipment slot, then removes the item from the inventory by id and row.
                    System.arraycopy(game.inventory[selRow], 0, game.equipment[category - 1], 0, game.equipment[0].length);
                    game.removeItem(game.inventory[selRow][0] >> 16, selRow);
                    messageCode = 5;
                } else
                {
                    messageCode = 2;
                }
                break;
            // Ids below 100.
            case 0:
                // The key code of numeric key 6 for slot 5; the low half is the item id.
                game.shortcuts[5] = Canvas.KEY_NUM6 << 16 | (game.inventory[selRow][0] >> 16);
                messageCode = 6;
                break;
            }
        }
        refreshMenuItems();
		refreshInfoText();
    }

    /**
     * Splits text into lines that fit width - margin pixels and records them in lineSpans,
     * restarting lineCount at 0. Needs font and width set. lineSpans grows to the text's length, since every
     * line holds at least one character; any exception is caught and ends wrapping with the lines
     * found so far.
     */
    public void wrapText(int margin)
    {
        int lineStart = 0;
        int breakHere = 0;
        int ch = 0;
        lineCount = 0;
        try
        {
            if(lineSpans.length < text.length())
            {
                lineSpans = new int[text.length()];
            }
            for(; ch < text.length() && text != null; ch++)
            {
                // A newline is overwritten with a space and ends the line right after it, so the
                // space is the line's last character.
                if(text.charAt(ch) == '\n')
                {
                    text.setCharAt(ch, ' ');
                    breakHere = 1;
                } else
                if(lineStart != ch && font.stringWidth(text.toString().substring(lineStart, ch)) >= width - margin)
                {
                    // Reached when the text from lineStart up to, but not including, ch is at
                    // least width - margin pixels wide (the right margin), so wrapText(36) on a
                    // 176-px panel breaks at 140 px. ch-- ends the line before ch, and the loop's
                    // ch++ then re-examines ch as the first character of the next line. Because
                    // lineStart == ch at that point, a single over-wide character is still taken
                    // and never yields empty lines.
                    breakHere = 1;
                    ch--;
                }
                if(breakHere != 0)
                {
                    // Packs lineStart in the low half and the length through ch in the high half.
                    // Example: a break at ch 9 from lineStart 0 stores 0 | 10 << 16 = 655360, and
                    // the next line starts at 10.
                    lineSpans[lineCount++] = lineStart | ch - lineStart + 1 << 16;
                    lineStart = ch + 1;
                    breakHere = 0;
                }
            }
            // The text after the last break is the last line.
            if(lineStart < text.length())
            {
                lineSpans[lineCount++] = lineStart | text.length() - lineStart << 16;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Advances one frame: moves scrollOffset 3 px toward the page's text extent, flips blinkPhase,
     * ages the message and asks for a redraw. Returns 1 once a story page has scrolled through,
     * otherwise 0.
     */
    public int tick()
    {
        int i = 0;
        int result = 0;
        if(screen.equals("\u7269\u54C1") || screen.equals("\u5356") || screen.equals("\u4E70"))
        {
            // The extent is 10 px per wrapped line on the item lists, when the selected row holds
            // an item, and on the upgrade page.
            if(menuItems[selRow][0] >> 16 != 0)
            {
                i = lineCount * 10;
            }
        } else
        if(screen.equals("\u6280\u80FD") || screen.equals("\u5B66\u4E60"))
        {
            // On the skill pages the extent is the pixel width of the selected skill's
            // description.
            i = font.stringWidth(game.defs[selRow].getDescription());
        } else
        if(screen.equals("\u6253\u9020"))
        {
            i = lineCount * 10;
        } else
        if(screen.equals("\u5F00\u573A") || screen.equals("\u7ED3\u675F"))
        {
            // Story text starts just below the panel when scrollOffset is 64 and has left the top
            // once scrollOffset exceeds its height plus the panel width. Lines are font height + 2
            // apart, as drawStoryText draws them. Example: 30 lines of a 12-px font on a 176-px
            // panel end at 420 + 176 + 88 = 684.
            i = (font.getHeight() + 2) * lineCount + width;
        } else
        if(screen.equals("\u5173\u4E8E"))
        {
            // The about page does not scroll, so tick returns before touching scrollOffset, the
            // blink, the message or the redraw.
            return result;
        }
        // Half the panel width is added to the extent on every scrolling page.
        i += width / 2;
        if(scrollOffset < i)
        {
            scrollOffset += 3;
        } else
        {
            // Past the extent the scroll starts over at 64; on the two story pages this means the
            // text has gone by, and returning 1 ends them.
            scrollOffset = 64;
            if(screen.equals("\u5F00\u573A") || screen.equals("\u7ED3\u675F"))
            {
                return 1;
            }
        }
        blinkPhase = blinkPhase != 0 ? 0 : 1;
        // A message lasts 10 ticks: the timer counts only while one is set, and on the tenth tick
        // both are cleared.
        if(messageCode != -1)
        {
            messageTimer++;
        }
        if(messageTimer >= 10)
        {
            messageCode = -1;
            messageTimer = 0;
        }
        refresh(true,1);
        return result;
    }

    /**
     * Rebuilds text for the skill or item under the cursor and wraps it; other screens keep their
     * text. margin is the wrapText margin: 76 where text sits beside the icon column, 36 on the
     * teleport screen.
     */
    private void refreshInfoText()
    {
        String info = null;
        // 76 leaves room for the icon column beside the text.
        int margin = 76;
        
		if(screen.equals("\u6280\u80FD") || screen.equals("\u5B66\u4E60"))
		{
		    // Skill text: the bracketed name, its level, a newline and the description.
		    info = (new StringBuffer()).append("[").append(game.defs[selRow].getName()).append("]").append("  \u7B49\u7EA7 ").append(game.defs[selRow].level).append("\n").append(game.defs[selRow].getDescription()).toString();
		    margin = 76;
		} else
		if(screen.equals("\u7269\u54C1") || screen.equals("\u4E70") || screen.equals("\u5356"))
		{
		    String price = "";
		    if(screen.equals("\u4E70"))
		    {
		        // Buy and sell first show the page name, a price label and the buy or sell price
		        // of the selected id.
		        price = (new StringBuffer()).append(price).append(screen).append("\u4EF7:").append(game.defs[0].getPrice(menuItems[selRow][0] >> 16)).toString();
		    } else
		    if(screen.equals("\u5356"))
		    {
		        price = (new StringBuffer()).append(price).append(screen).append("\u4EF7:").append(game.defs[0].getSellPrice(menuItems[selRow][0] >> 16)).toString();
		    }
		    // Then the item name, its description and the info defs[0] derives from the whole row.
		    info = (new StringBuffer()).append(price).append("\n").append(game.defs[0].getItemName(menuItems[selRow][0] >> 16)).append("\n").append(game.defs[0].getItemDesc(menuItems[selRow][0] >> 16)).append("\n").append(game.defs[0].getItemInfo(menuItems[selRow])).toString();
		    margin = 76;
		} else
		if(screen.equals("\u6253\u9020"))
		{
		    // The upgrade page describes the equipped piece in row selRow and keeps the 76-px
		    // margin.
		    info = (new StringBuffer()).append(game.defs[0].getItemName(game.equipment[selRow][0] >> 16)).append("\n").append(game.defs[0].getItemDesc(game.equipment[selRow][0] >> 16)).append("\n").append(game.defs[0].getItemInfo(game.equipment[selRow])).toString();
		} else
		if(screen.equals("\u4F20\u9001"))
		{
		    // selRow picks the hint, so hints follow the teleport row order.
		    info = travelHints[selRow];
		    margin = 36;
		}
		if(info != null)
		{
		    text = new StringBuffer(info);
		    wrapText(margin);
		}
    }

    /**
     * Fills text with the description of the quest in tab selCol, plus the remaining targets of a
     * type-1 quest, wraps it with a 48-px margin and sets how far selRow may scroll.
     */
    private void setupQuestList()
    {
        int slot = selCol * 5;
        // The high half of slot selCol * 5 is the quest id; an empty tab gives empty text.
        String desc = getQuestDesc(QuestState.questSlots[slot] >> 16);
        if((QuestState.questSlots[slot] & 0xffff) == 1)
        {
            desc = (new StringBuffer()).append(desc).append("\n \u8FD8\u5269\u4E0B: \n").toString();
            for(int counter = 1; counter <= 2; counter++)
            {
                if(QuestState.questSlots[slot + counter] != 0)
                {
                    if(counter == 1)
                    {
                        // The first target's level is the high half of slot + 3 and the second's
                        // the low half; each line gives level, unit, the monster name from
                        // GameState.monsterNames and the count left. Example: quest 2 stores 65536
                        // there, level 1 for target 1.
                        desc = (new StringBuffer()).append(desc).append(QuestState.questSlots[slot + 3] >> 16).toString();
                    } else
                    {
                        desc = (new StringBuffer()).append(desc).append(QuestState.questSlots[slot + 3] & 0xffff).toString();
                    }
                    desc = (new StringBuffer()).append(desc).append("\u7EA7").append(GameState.monsterNames[QuestState.questSlots[slot + counter] >> 16]).append((QuestState.questSlots[slot + counter] & 0xffff) > 0 ? QuestState.questSlots[slot + counter] & 0xffff : 0).append(" \u53EA\n").toString();
                }
            }
        }
        text = new StringBuffer(desc);
        wrapText(48);
        // selRow may scroll until the last (height - 155) / font height lines are shown. Example:
        // 20 lines of a 12-px font on a 208-px-high panel give 53 / 12 = 4 and lastIndex 16.
        lastIndex = lineCount - (height - 155) / font.getHeight();
        int steps = lastIndex > 0 ? lastIndex : 1;
        listHeight = 128;
        animCounter = listHeight / steps;
    }

    /**
     * Switches to page and sets up its limits, list and text, so the page is ready to draw once
     * this returns. Within this class it is called by the constructor, by handleKey after a
     * dialogue that started a quest, and after a quest is dropped.
     */
    public void openScreen(String page)
    {
        screen = page;
        if(screen.equals("\u6280\u80FD") || screen.equals("\u5B66\u4E60"))
        {
            listHeight = 75;
            animCounter = listHeight / (game.defs.length - 2);
            // Seven skill rows (0 to 6) with four in view, and five shortcut columns (0 to 4).
            lastIndex = 6;
            visibleRows = 3;
            scrollMax = 4;
			refreshInfoText();
        } else
        if(screen.equals("\u72B6\u6001"))
        {
            // Two tabs, 0 and 1.
            scrollMax = 1;
        } else
        if(screen.equals("\u7269\u54C1") || screen.equals("\u4E70") || screen.equals("\u5356"))
        {
			refreshMenuItems();
            // Five rows in view; lastIndex comes from refreshMenuItems.
            visibleRows = 4;
			refreshInfoText();
        } else
        if(screen.equals("\u6253\u9020"))
        {
			refreshMenuItems();
            visibleRows = 2;
            // Columns choose the material, 0 to count - 1, and rows the three equipment pieces.
            scrollMax = lastIndex > 0 ? lastIndex : 0;
            lastIndex = 2;
			refreshInfoText();
        } else
        if(screen.equals("\u4F20\u9001"))
        {
            listHeight = 60;
            animCounter = listHeight / (MapScreen.mapFlags.length - 2);
            // Rows 0 to 3 for the four destinations drawTeleportPage lists, and no columns; the
            // first hint is loaded.
            lastIndex = 3;
            visibleRows = 2;
            scrollMax = 0;
            text = new StringBuffer(travelHints[0]);
            wrapText(36);
        } else
        {
            if(screen.equals("\u4EFB\u52A1"))
            {
                // Starts at -1 so it ends as the index of the last active slot: two active slots
                // give 1.
                int questCount = -1;
                for(int i = 0; i < 3; i++)
                {
                    if(QuestState.questSlots[i * 5] != 0)
                    {
                        questCount++;
                    }
                }

                visibleRows = 1;
                // Tabs up to the last active quest, two visible.
                scrollMax = questCount > 0 ? questCount : 0;
                // The first tab is shown.
                selCol = 0;
                setupQuestList();
                return;
            }
            if(screen.equals("\u5730\u56FE"))
            {
                // Scroll limits in 3-px steps: 70 rows and 55 columns.
                lastIndex = 70;
                scrollMax = 55;
                // Starts the scroll from the current map's region; the two simulated keys add 1 to
                // each, capped at the limits. Example: map 9 at (60, 105) gives 20 and 35, then 21
                // and 36, and drawMap puts that region's top-left at (1, 1); a region at x 165 or
                // more stops at column 55.
                selCol = mapRegions[GameState.mapScreen.mapIndex][0] / 3;
                selRow = mapRegions[GameState.mapScreen.mapIndex][1] / 3;
                handleKey(-2, 0);
                handleKey(-4, 0);
            } else
            if(screen.equals("\u5F00\u573A"))
            {
                // Story pages wrap with a 24-px margin and scroll from the scrollOffset they find.
                text = new StringBuffer(helpTexts[0]);
                wrapText(24);
            } else
            if(screen.equals("\u7ED3\u675F"))
            {
                text = new StringBuffer(helpTexts[1]);
                wrapText(24);
            } else
            if(screen.equals("\u5173\u4E8E"))
            {
                text = new StringBuffer(helpTexts[3]);
                wrapText(24);
                scrollOffset = height + 50;
            } else
            if(screen.equals("\u5E2E\u52A9"))
            {
                text = new StringBuffer(helpTexts[2]);
                // The help body is helpTexts[2] followed by extra lines appended here before
                // wrapping.
                text.append("\n\u5BA2\u670D\u7535\u8BDD\uFF1A0000-00000000\n\u5BA2\u670DEmail\uFF1Aservice@support.example\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\n  ");
                wrapText(24);
                // selRow may scroll until the last screenful shows; (height - 40) / font height
                // lines fit between the title and footer bars.
                lastIndex = lineCount - (height - 40) / font.getHeight();
            }
        }
    }

    /**
     * Rebuilds menuItems for the list pages and sets lastIndex to the number of leading filled
     * rows minus 1.
     */
    private void refreshMenuItems()
    {
        int count = 0;
        // Moves the cursor and the view up one row each, not below 0.
        selRow = selRow - 1 >= 0 ? selRow - 1 : 0;
        rowScroll = rowScroll - 1 >= 0 ? rowScroll - 1 : 0;
        listHeight = 75;
        if(screen.equals("\u4E70"))
        {
            // Buy list: a fresh row per shop id with count 1 and no attributes.
            menuItems = new int[shopItemIds.length][7];
            for(int i = 0; i < menuItems.length; i++)
            {
                menuItems[i][0] = (shopItemIds[i] << 16 | 1);
            }

        } else
        if(screen.equals("\u6253\u9020"))
        {
            int index = 0;
            // Upgrade page: up to nine rows holding ids 401 to 499, shared with the inventory
            // rather than copied, so changing them changes the inventory.
            menuItems = new int[9][7];
            for(int i = 0; i < game.inventory.length; i++)
            {
                if(game.inventory[i][0] >> 16 > 400 && game.inventory[i][0] >> 16 < 500)
                {
                    menuItems[index] = game.inventory[i];
                    index++;
                }
            }

        } else
        {
            // The item and sell lists show game.inventory itself.
            menuItems = game.inventory;
        }
        // Counts rows up to the first whose element 0 is 0.
        for(int i = 0; i < menuItems.length && menuItems[i][0] != 0; i++)
        {
            count++;
        }

        // An empty list gives -1, which handleKey's down case treats as 0.
        lastIndex = count - 1;
        if(count > 3)
        {
            animCounter = listHeight / (count - 3);
        } else
        {
            animCounter = listHeight;
        }
    }

    /**
     * Draws the status page: a framed box, the portrait, and either tab 0 (bonus percentages plus
     * level, hp, exp, attack and defence) or tab 1 (the three equipped pieces and their summed
     * attribute fields), then the two tab headers.
     */
    private void drawStatusPage(Graphics g)
    {
        drawBorderCorners(g, 1, 1, 174, 189, 9, 10);
        int boxX = 10;
        int boxY = 32;
        g.setColor(0xdadada);
        g.drawRect(boxX, boxY, 156, 149);
        g.setColor(0x3d3d3d);
        g.fillRect(boxX + 1, boxY + 1, 154, 147);
        // A raised frame for the portrait: light lines top-left and dark lines bottom-right, drawn
        // twice, the second time one pixel in.
        int borderX = 20;
        int borderY = 53;
        g.setColor(0xfeffbb);
        g.drawLine(borderX, borderY, borderX + 39, borderY);
        g.drawLine(borderX, borderY, borderX, borderY + 52);
        g.setColor(0xffae00);
        g.drawLine(borderX + 39, borderY, borderX + 39, borderY + 53);
        g.drawLine(borderX, borderY + 52, borderX + 39, borderY + 52);
        g.setColor(0);
        borderX++;
        borderY++;
        g.drawLine(borderX, borderY, borderX + 37, borderY);
        g.drawLine(borderX, borderY, borderX, borderY + 48);
        g.setColor(0x522600);
        g.drawLine(borderX + 39, borderY, borderX + 39, borderY + 50);
        g.drawLine(borderX, borderY + 50, borderX + 39, borderY + 50);
        g.setColor(0x9a6600);
        g.drawRect(borderX + 1, borderY + 1, 35, 48);
        g.setColor(0xfff200);
        g.fillRect(borderX + 2, borderY + 2, 34, 47);
        g.setClip(borderX + 8, borderY + 14, 24, 28);
        g.drawImage(portrait, borderX + 8, borderY + 14, 4 | 0x10);
        int statSpacing = 15;
        if(selCol == 0)
        {
            g.setClip(0, 0, width, height);
            int statX = 75;
            int statY = 56;
            int attackBonus = 0;
            g.setColor(0xff00);
            // With the first piece equipped and all three ids in the same group of five, ((id - 1)
            // % 100) / 5, attack gets 30. Example: 106, 206 and 306 all give group 1.
            if(game.equipment[0][0] != 0 && ((game.equipment[0][0] >> 16) - 1) % 100 / 5 == ((game.equipment[1][0] >> 16) - 1) % 100 / 5 && ((game.equipment[2][0] >> 16) - 1) % 100 / 5 == ((game.equipment[0][0] >> 16) - 1) % 100 / 5)
            {
                attackBonus = 30;
            }
            g.drawString((new StringBuffer()).append("\u9644\u52A0\u653B\u51FB:").append(attackBonus).append("%").toString(), statX, statY, 0x10 | 4);
            int defenseBonus = 0;
            // Pieces 1 and 2 in the same group give 30 defence.
            if(game.equipment[1][0] != 0 && ((game.equipment[1][0] >> 16) - 1) % 100 / 5 == ((game.equipment[2][0] >> 16) - 1) % 100 / 5)
            {
                defenseBonus = 30;
            }
            g.drawString((new StringBuffer()).append("\u9644\u52A0\u9632\u5FA1:").append(defenseBonus).append("%").toString(), statX, statY + statSpacing, 0x10 | 4);
            // Element 1 of the first piece chooses between the two attack lines; the value is the
            // piece's level (id - 1) % 5 times 5, so id 110 shows 20.
            if(game.equipment[0][1] == 1)
            {
                g.drawString((new StringBuffer()).append("\u706B\u653B\u51FB:").append(((game.equipment[0][0] >> 16) - 1) % 5 * 5).append("%").toString(), statX, statY + statSpacing * 2, 0x10 | 4);
            } else
            if(game.equipment[0][1] == 2)
            {
                g.drawString((new StringBuffer()).append("\u51B0\u653B\u51FB:").append(((game.equipment[0][0] >> 16) - 1) % 5 * 5).append("%").toString(), statX, statY + statSpacing * 2, 0x10 | 4);
            }
            // Element 2 of pieces 1 and 2 selects the resist lines; the value is level times 2,
            // and piece 2 overrides piece 1 when both match.
            int fireResist = 0;
            if(game.equipment[1][2] == 1)
            {
                fireResist = ((game.equipment[1][0] >> 16) - 1) % 5 * 2;
            }
            if(game.equipment[2][2] == 1)
            {
                fireResist = ((game.equipment[2][0] >> 16) - 1) % 5 * 2;
            }
            if(fireResist != 0)
            {
                g.drawString((new StringBuffer()).append("\u6297\u706B\u653B\u51FB:").append(fireResist).append("%").toString(), statX, statY + statSpacing * 3, 0x10 | 4);
            }
            int iceResist = 0;
            if(game.equipment[1][2] == 2)
            {
                iceResist = ((game.equipment[1][0] >> 16) - 1) % 5 * 2;
            }
            if(game.equipment[2][2] == 2)
            {
                iceResist = ((game.equipment[2][0] >> 16) - 1) % 5 * 2;
            }
            if(iceResist != 0)
            {
                g.drawString((new StringBuffer()).append("\u6297\u51B0\u653B\u51FB:").append(iceResist).append("%").toString(), statX, statY + statSpacing * 4, 0x10 | 4);
            }
            int charX = 20;
            int charY = 131;
            g.setColor(0xff00);
            g.drawString((new StringBuffer()).append("\u7B49\u7EA7: ").append(game.level).toString(), charX, charY, 0x10 | 4);
            g.drawString((new StringBuffer()).append("\u751F\u547D: ").append(game.hp).append("/").append(game.getMaxHp()).toString(), charX, charY + statSpacing, 0x10 | 4);
            g.drawString((new StringBuffer()).append("\u7ECF\u9A8C: ").append(game.exp).append("/").append(game.getExpNeeded()).toString(), charX, charY + statSpacing * 2, 0x10 | 4);
            g.drawString((new StringBuffer()).append("\u653B\u51FB: ").append(game.getAttack()).append(" - ").append(game.getAttackMax()).toString(), charX + 74, charY + statSpacing * 0, 0x10 | 4);
            g.drawString((new StringBuffer()).append("\u9632\u5FA1: ").append(game.getDefense()).toString(), charX + 74, charY + statSpacing * 1, 0x10 | 4);
        } else
        {
            // Tab 1: icons 1 to 3 with the name of each equipped piece, 26 px apart.
            int equipX = 72;
            int equipY = 39;
            int rowHeight = 24;
            g.setColor(0x0fffff);
            for(int i = 0; i < 3; i++)
            {
                g.setClip(equipX, equipY + i * rowHeight + i * 2, rowHeight, rowHeight);
                g.drawImage(itemIcons, equipX - (i + 1) * rowHeight, equipY + i * rowHeight + i * 2, 0x10 | 4);
                g.setClip(0, 0, width, height);
                g.drawString(game.defs[0].getItemName(game.equipment[i][0] >> 16), equipX + 28, equipY + i * rowHeight + i * 2 + 5, 0x10 | 4);
            }

            int attrX = 20;
            int attrY = 121;
            g.setColor(0xff00);
            String labels[] = {
                    "\u95EA\u907F\u7387:", "\u81F4\u547D\u4E00\u51FB\u7387:", "\u9644\u52A0\u751F\u547D:", "\u6012\u6C14\u589E\u52A0:"
            };
            // Each of the four lines sums attribute field i + 3 over the three equipped pieces.
            for(int i = 0; i < 4; i++)
            {
                int total = game.equipment[0][i + 3] + game.equipment[1][i + 3] + game.equipment[2][i + 3];
                g.drawString((new StringBuffer()).append(labels[i]).append(" ").append(total).append("%").toString(), attrX, attrY + statSpacing * i, 0x10 | 4);
            }

        }
        g.setClip(0, 0, width, height);
        int tabX = 17;
        int tabY = 10;
        g.setColor(0xdadada);
        // The selected tab's box sits 43 px per tab from x 17.
        g.drawRect(tabX + selCol * 43, tabY, 43, 22);
        g.setColor(0x3d3d3d);
        g.fillRect(tabX + 1 + selCol * 43, tabY + 1, 42, 23);
        for(int i = 0; i < 2; i++)
        {
            String tabName = i != 0 ? "\u88C5\u5907" : "\u72B6\u6001";
            g.setClip(tabX - 7 + i * 96, tabY + 5, 5, 12);
            // i = 0 is drawn mirrored, i = 1 unflipped.
            DirectUtils.getDirectGraphics(g).drawImage(iconSheet, tabX - 7 + i * 96 - 204 * i - (1 - i) * 12, tabY, 0x10 | 4, DirectGraphics.FLIP_HORIZONTAL * (1 - i));
            g.setClip(0, 0, width, height);
            g.setColor(0xff00);
            g.drawString(tabName, tabX + 5 + 44 * i, tabY + 5, 0x10 | 4);
        }
    }

    /**
     * Draws the help page: a title bar with a one-pixel shadow, the wrapped text from selRow in
     * the body, a striped scroll bar with a 30-px thumb, and a back label in the footer.
     */
    private void drawHelpPage(Graphics g)
    {
        g.setClip(0, 0, width, height);
        int fontHeight = font.getHeight();
        g.setColor(0xd6d3d6);
        g.fillRect(0, 0, width, 20);
        g.setColor(0);
        g.drawString("\u7528\u6237\u6307\u5357", width / 2 + 1, 11 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.setColor(255);
        g.drawString("\u7528\u6237\u6307\u5357", width / 2, 10 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        g.fillRect(0, height - 20, width, 20);
        g.setColor(0);
        g.drawString("\u8FD4\u56DE", width - 4, height - (20 - fontHeight) / 2, 0x20 | 8);
        g.setColor(0xefebef);
        g.fillRect(0, 20, width, height - 40);
        g.setColor(0);
        int visibleLines = (height - 40) / font.getHeight();
        // Draws one line fewer than fit in the body.
        for(int j = selRow; j < selRow + visibleLines - 1 && j < lineCount; j++)
        {
            try
            {
                g.drawString(text.toString().substring(lineSpans[j] & 0xffff, (lineSpans[j] >> 16) + lineSpans[j] & 0xffff), 0, 20 + (j - selRow) * font.getHeight(), 0x10 | 4);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        int scrollBarWidth = width / 20;
        int scrollBarY = 20;
        int scrollBarHeight = height - 40;
        g.setColor(0);
        g.fillRect(width - width / 20, scrollBarY, scrollBarWidth, scrollBarHeight);
        g.setColor(0xff6500);
        for(int j = scrollBarY; j < height - 20; j += 2)
        {
            g.drawLine(width - scrollBarWidth, j, width, j);
        }

        g.setColor(0xff0000);
        // The thumb is drawn only when the text is longer than the body, which also keeps the
        // division below off zero.
        int totalLines = lineCount - (height - 40) / font.getHeight();
        if(totalLines > 0)
        {
            // The thumb top moves from 20 to 20 + bar height - 30 as selRow goes from 0 to the
            // last scroll row. Example: a 168-px bar and 26 scroll rows, selRow 13 gives 13 * 138
            // / 26 = 69, so y 89.
            g.fillRect(width - scrollBarWidth, selRow * (scrollBarHeight - 30) / totalLines + scrollBarY, scrollBarWidth, 30);
        }
    }

    /**
     * Draws the item, buy and sell lists: counters for the owned count of the selected id and for
     * gold, a marker comparing the selected piece with the equipped one, five rows of icons from
     * rowScroll with the cursor box, and the selected item's wrapped text.
     */
    private void drawInventoryPage(Graphics g)
    {
        drawBorderCorners(g, 1, 1, 174, 189, 9, 10);
        int coinX = 23;
        int coinY = 13;
        g.setClip(coinX, coinY, 17, 17);
        g.drawImage(iconSheet, coinX - 102, coinY, 0x10 | 4);
        g.setClip(coinX + 45, coinY, 17, 17);
        g.drawImage(iconSheet, (coinX + 45) - 119, coinY, 0x10 | 4);
        g.setClip(0, 0, width, height);
        // On the buy list the selected row is a shop row, so the count shown is looked up by id in
        // the inventory; 0 when none is owned.
        int itemCount = 0;
        for(int k = 0; k < game.inventory.length; k++)
        {
            if(menuItems[selRow][0] >> 16 == game.inventory[k][0] >> 16)
            {
                itemCount = game.inventory[k][0] & 0xffff;
                break;
            }
        }

        g.drawString((new StringBuffer()).append("").append(itemCount).toString(), coinX + 22, coinY + 4, 0x10 | 4);
        g.drawString((new StringBuffer()).append("").append(game.gold).toString(), coinX + 67, coinY + 4, 0x10 | 4);
        int compareIcon = 0;
        // For a piece whose id lies strictly between (j + 1) * 100 and (j + 2) * 100 it compares
        // with equipped slot j: cell 9 when the equipped id is higher, 8 when lower or the slot is
        // empty, 10 when equal.
        for(int j = 0; j < 3; j++)
        {
            if(menuItems[selRow][0] >> 16 <= (j + 1) * 100 || menuItems[selRow][0] >> 16 >= (j + 2) * 100)
            {
                continue;
            }
            if(game.equipment[j][0] != 0)
            {
                if(game.equipment[j][0] >> 16 > menuItems[selRow][0] >> 16)
                {
                    compareIcon = 9;
                } else
                if(game.equipment[j][0] >> 16 < menuItems[selRow][0] >> 16)
                {
                    compareIcon = 8;
                } else
                {
                    compareIcon = 10;
                }
            } else
            {
                compareIcon = 8;
            }
            g.setColor(0);
            g.setClip(coinX + 120, coinY, 17, 17);
            g.fillRect(coinX + 120, coinY, 17, 17);
            g.drawImage(iconSheet, (coinX + 120) - compareIcon * 17, coinY, 0x10 | 4);
        }

        g.setClip(0, 0, width, height);
        int listX = 43;
        int listY = 39;
        g.setColor(0xdadada);
        g.drawRect(listX, listY, 123, 135);
        // Cursor box 27 px per row below the top of the list, a 3-px gap plus a 24-px icon.
        g.drawRect(listX - 30, listY + (selRow - rowScroll) * 3 + 24 * Math.abs(selRow - rowScroll), 31, 27);
        g.setColor(0x3d3d3d);
        g.fillRect(listX + 1, listY + 1, 121, 134);
        g.fillRect((listX - 30) + 1, (listY + 1 + (selRow - rowScroll) * 3) + 24 * Math.abs(selRow - rowScroll), 30, 26);
        int arrowX = 20;
        int arrowY = 31;
        for(int k = 0; k < 2; k++)
        {
            g.setClip(arrowX, arrowY + k * 145, 12, 5);
            // The lower arrow is the upper one flipped.
            DirectUtils.getDirectGraphics(g).drawImage(iconSheet, arrowX - 204, arrowY + k * 133, 0x10 | 4, DirectGraphics.FLIP_VERTICAL * k);
        }

        int iconX = 14;
        int iconY = 41;
        // Icon per row by the itemIcons layout; rows whose element 0 is 0 draw nothing.
        for(int k = 0; k < 5; k++)
        {
            int iconIndex = 0;
            if(menuItems[k + rowScroll][0] != 0)
            {
                if(menuItems[k + rowScroll][0] >> 16 > 400 && menuItems[k + rowScroll][0] >> 16 < 500)
                {
                    iconIndex = menuItems[k + rowScroll][0] >> 16;
                    iconIndex = iconIndex % 100 + 3;
                } else
                if(menuItems[k + rowScroll][0] >> 16 > 500)
                {
                    if(menuItems[k + rowScroll][0] >> 16 == 501)
                    {
                        iconIndex = 13;
                    } else
                    {
                        iconIndex = 14;
                    }
                } else
                {
                    iconIndex = menuItems[k + rowScroll][0] >> 16;
                    iconIndex /= 100;
                }
                g.setClip(iconX, iconY + k * 24 + k * 3, 24, 24);
                g.drawImage(itemIcons, iconX - iconIndex * 24, iconY + k * 24 + k * 3, 0x10 | 4);
            }
        }

        g.setColor(0xff00);
        g.drawLine(8, 116, width - 8, 116);
        g.drawRect(1 + selCol * 75, height - 18, 27, 17);
        int infoX = 50;
        int infoY = 44;
        if(menuItems[selRow][0] >> 16 != 0)
        {
            g.setColor(0xffffff);
            g.setClip(infoX, infoY, 115, 130);
            // More than eight lines scroll: they are drawn from y infoY + 114 - scrollOffset, so
            // at the 88 set after a key they start 26 px down and rise 3 px per tick.
            if(lineCount > 8)
            {
                drawTextLines(g, infoX, (infoY - scrollOffset) + 114, 15, 0);
            } else
            {
                drawTextLines(g, infoX, infoY, 8, 0);
            }
            g.setClip(0, 0, width, height);
        }
        g.setColor(0xffff00);
        // The action label on the item list depends on the id: ids 101 to 400 get one label and
        // ids below 100 another; the buy and sell lists show the page name.
        if(screen.equals("\u7269\u54C1"))
        {
            if(menuItems[selRow][0] != 0 && menuItems[selRow][0] >> 16 > 100 && menuItems[selRow][0] >> 16 <= 400)
            {
                g.drawString("\u88C5\u5907", 3, height - 3, 4 | 0x20);
            } else
            if(menuItems[selRow][0] >> 16 < 100)
            {
                g.drawString("\u88C5\u914D", 3, height - 3, 4 | 0x20);
            }
        } else
        {
            g.drawString(screen, 3, height - 3, 4 | 0x20);
        }
    }

    /**
     * Draws the quest page: the wrapped quest text from selRow, scroll arrows, two tab headers for
     * slots colScroll and colScroll + 1 titled by quest id, and a drop label for quests above 11.
     */
    private void drawQuestPage(Graphics g)
    {
        drawBorderCorners(g, 1, 1, 174, 189, 9, 10);
        int boxX = 10;
        int boxY = 32;
        g.setColor(0xdadada);
        g.drawRect(boxX, boxY, 156, 149);
        g.setColor(0x3d3d3d);
        g.fillRect(boxX + 1, boxY + 1, 154, 147);
        g.setColor(0xff00);
        g.setClip(0, 0, width, height);
        // Nine lines from selRow, the quest text's scroll position.
        drawTextLines(g, 19, 40, 9, selRow);
        int arrowX = 151;
        int arrowY = 166;
        for(int i = 0; i < 2; i++)
        {
            g.setClip(arrowX, arrowY + i * 8, 12, 5);
            DirectUtils.getDirectGraphics(g).drawImage(iconSheet, arrowX - 204, arrowY + i * -4, 0x10 | 4, DirectGraphics.FLIP_VERTICAL * i);
        }

        g.setClip(0, 0, width, height);
        int tabX = 17;
        int tabY = 10;
        g.setColor(0xdadada);
        // The selected tab's box sits at its place among the two shown, 63 px per tab.
        g.drawRect(tabX + Math.abs(selCol - colScroll) * 63, tabY, 63, 22);
        g.setColor(0x3d3d3d);
        g.fillRect(tabX + 1 + Math.abs(selCol - colScroll) * 63, tabY + 1, 62, 23);
        for(int i = 0; i < 2; i++)
        {
            // Slot (i + colScroll) * 5 holds the quest id in its high half; an empty slot gives an
            // empty title.
            String tabName = getQuestTitle(QuestState.questSlots[(i + colScroll) * 5] >> 16);
            g.setClip(tabX - 7 + i * 146, tabY + 5, 5, 12);
            DirectUtils.getDirectGraphics(g).drawImage(iconSheet, tabX - 7 + i * 146 - 204 * i - (1 - i) * 12, tabY, 0x10 | 4, DirectGraphics.FLIP_HORIZONTAL * (1 - i));
            g.setColor(0xff00);
            g.setClip(0, 0, width, height);
            g.drawString(tabName, tabX + 5 + 63 * i, tabY + 5, 0x10 | 4);
        }

        g.setClip(0, 0, width, height);
        if(QuestState.questSlots[selCol * 5] >> 16 > 11)
        {
            g.drawString("\u653E\u5F03", 4, height - 4, 0x20 | 4);
        }
    }

    /**
     * Draws the skill and learn pages: on the skill page the shortcut bar with a blinking box on
     * the chosen cell, on the learn page the level, points and gold the selected skill needs; then
     * four skill icons from rowScroll, the cursor box, the info text in white or grey, and the
     * skill point total.
     */
    private void drawSkillPage(Graphics g)
    {
        drawBorderCorners(g, 1, 1, 174, 189, 9, 10);
        int x1 = 13;
        int y1 = 13;
        g.setClip(0, 0, width, height);
        if(screen.equals("\u6280\u80FD"))
        {
            drawEquipBar(g, x1, y1, game, itemIcons, digits, iconSheet, false);
            g.setColor(0xfeffbb);
            // blinkPhase flips each tick, so the box shows every other tick.
            if(blinkPhase == 1)
            {
                g.drawRect((x1 + selCol * 24 + selCol) - 1, y1 - 1, 24, 24);
                g.drawRect(x1 + selCol * 24 + selCol, y1, 23, 23);
            }
        } else
        if(screen.equals("\u5B66\u4E60"))
        {
            g.setColor(0xffff00);
            // Requirements show only while the skill is below maxLevel; at maxLevel a single line
            // replaces them.
            if(game.defs[selRow].level < game.defs[selRow].maxLevel)
            {
                g.drawString((new StringBuffer()).append("\u9700\u8981\u7B49\u7EA7 : ").append(game.defs[selRow].getRequiredLevel()).toString(), x1 + 2, y1, 0x10 | 4);
                g.drawString((new StringBuffer()).append("\u9700\u8981\u6280\u80FD\u70B9 : ").append(game.defs[selRow].getRequiredPoints()).toString(), x1 + 2, y1 + 15, 0x10 | 4);
                g.drawString((new StringBuffer()).append("").append(game.gold).toString(), x1 + 102, y1, 0x10 | 4);
                g.setClip(x1 + 85, y1 - 4, 17, 17);
                g.drawImage(iconSheet, (x1 + 85) - 119, y1 - 4, 0x10 | 4);
                g.setClip(0, 0, width, height);
            } else
            {
                g.drawString("\u6280\u80FD\u65E0\u6CD5\u518D\u63D0\u5347\uFF01", x1 + 2, y1, 0x10 | 4);
            }
        }
        int arrowY = 49;
        int arrowX = 22;
        for(int i = 0; i < 2; i++)
        {
            g.setClip(arrowX, arrowY + i * 119, 12, 5);
            DirectUtils.getDirectGraphics(g).drawImage(iconSheet, arrowX - 204, arrowY + i * 107, 0x10 | 4, DirectGraphics.FLIP_VERTICAL * i);
        }

        g.setClip(0, 0, width, height);
        int listX = 44;
        int listY = 55;
        g.setColor(0xdadada);
        g.drawRect(listX, listY, 123, 108);
        // Cursor box 27 px per row from the list top.
        g.drawRect(listX - 30, listY + (selRow - rowScroll) * 3 + 24 * Math.abs(selRow - rowScroll), 31, 27);
        g.setColor(0x3d3d3d);
        g.fillRect(listX + 1, listY + 1, 121, 106);
        g.fillRect((listX - 30) + 1, (listY + 1 + (selRow - rowScroll) * 3) + 24 * Math.abs(selRow - rowScroll), 30, 26);
        int iconX = 16;
        int iconY = 57;
        for(int i = 0; i < 4; i++)
        {
            // Skill icons start at index 15 of itemIcons, one per skill row.
            int iconIndex = 15 + rowScroll + i;
            g.setClip(iconX, iconY + i * 24 + i * 3, 24, 24);
            g.drawImage(itemIcons, iconX - iconIndex * 24, iconY + i * 24 + i * 3, 0x10 | 4);
            g.setClip(0, 0, width, height);
        }

        g.setClip(0, 0, width, height);
        int btnX = 4;
        g.setColor(0xffffff);
        // The learn label needs the same level and point test that greys the text below.
        if(screen.equals("\u5B66\u4E60"))
        {
            if(game.level >= game.defs[selRow].getRequiredLevel() && game.skillPoints >= game.defs[selRow].getRequiredPoints())
            {
                g.drawString("\u5B66\u4E60", btnX, height - 4, 0x20 | 4);
            }
        } else
        {
            g.drawString("\u786E\u5B9A", btnX, height - 4, 0x20 | 4);
        }
        int textX = 56;
        int textY = 65;
        if(screen.equals("\u6280\u80FD"))
        {
            // Grey marks a skill not yet learned on the skill page, or one whose requirements are
            // not met on the learn page.
            if(game.defs[selRow].level != 0)
            {
                g.setColor(0xffffff);
            } else
            {
                g.setColor(0x818181);
            }
        } else
        if(screen.equals("\u5B66\u4E60"))
        {
            if(game.level >= game.defs[selRow].getRequiredLevel() && game.skillPoints >= game.defs[selRow].getRequiredPoints())
            {
                g.setColor(0xffffff);
            } else
            {
                g.setColor(0x818181);
            }
        }
        g.setClip(0, 0, width, height);
        drawTextLines(g, textX, textY, 10, 0);
        g.setColor(0xff00);
        int pointsX = 79;
        int pointsY = 169;
        g.drawString((new StringBuffer()).append("\u6280\u80FD\u70B9\u6570:").append(game.skillPoints).toString(), pointsX, pointsY, 0x10 | 4);
    }

    /**
     * Draws the world map: each region filled by colour group, outlined and labelled, all shifted
     * by the 3-px scroll in selCol and selRow, with a blue marker for the player in the current
     * region and blinking red arcs at the four edges.
     */
    private void drawMap(Graphics g)
    {
	    g.setClip(4, 4, width - 8, height - 23);
	    for(int i = 0; i < mapRegions.length; i++)
	    {
	        // Region index groups choose the fill colour.
	        if(i == 0 || i == 1 || i == 2 || i == 8 || i == 12 || i == 13)
	        {
	            g.setColor(0x67cb33);
	        } else
	        if(i == 4 || i == 6 || i == 7 || i == 14)
	        {
	            g.setColor(0x99cdff);
	        } else
	        if(i == 3 || i == 9 || i == 15)
	        {
	            g.setColor(0xffcc00);
	        } else
	        {
	            g.setColor(0x998675);
	        }
	        g.fillRect(mapRegions[i][0] + 4 - selCol * 3, mapRegions[i][1] + 4 - selRow * 3, mapRegions[i][2], mapRegions[i][3]);
	        if(GameState.mapScreen.mapIndex == i)
	        {
	            g.setColor(255);
	            // Each 24-px unit of the player position is 3 map pixels, so playerX 240 puts the
	            // 6-px marker 30 px into the region, offset by +3 rather than the region's +4.
	            g.fillRect(mapRegions[i][0] + 3 - selCol * 3 + game.playerX / 24 * 3, mapRegions[i][1] + 3 - selRow * 3 + game.playerY / 24 * 3, 6, 6);
	        }
	        g.setColor(0);
	        g.drawRect(mapRegions[i][0] + 4 - selCol * 3, mapRegions[i][1] + 4 - selRow * 3, mapRegions[i][2] - 1, mapRegions[i][3] - 1);
	        // Regions 0 and 10 take a three-character label and region 6 a two-character one,
	        // stacked vertically about the centre; the rest use MapScreen.mapNames centred.
	        if(i == 0)
	        {
	            g.drawString("\u540D", mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - selCol * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selRow * 3 - 15, 1 | 0x10);
	            g.drawString("\u5251", mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - selCol * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selRow * 3 - 15 + 15, 1 | 0x10);
	            g.drawString("\u5E84", mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - selCol * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selRow * 3 - 15 + 15 + 15, 1 | 0x10);
	        } else
	        if(i == 6)
	        {
	            g.drawString("\u9F99", mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - selCol * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selRow * 3 - 15, 1 | 0x10);
	            g.drawString("\u6F6D", mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - selCol * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selRow * 3 + 15, 1 | 0x10);
	        } else
	        if(i == 10)
	        {
	            g.drawString("\u9B3C", mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - selCol * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selRow * 3 - 15, 1 | 0x10);
	            g.drawString("\u51A2", mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - selCol * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selRow * 3 - 15 + 15, 1 | 0x10);
	            g.drawString("\u8C37", mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - selCol * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selRow * 3 - 15 + 15 + 15, 1 | 0x10);
	        } else
	        {
	            g.drawString(MapScreen.mapNames[i], mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - selCol * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selRow * 3, 1 | 0x10);
	        }
	    }
	    // The arcs show while the counter is 3 to 7 and it restarts after 7, so they blink on 5
	    // paints of 7.
	    animCounter++;
	    if(animCounter >= 3)
	    {
	        g.setColor(0xff0000);
	        g.setClip(0, 0, width, 6);
	        g.fillArc(35, -60, 120, 120, 240, 60);
	        g.setClip(0, height - 6, width, 6);
	        g.fillArc(35, 147, 120, 120, 60, 60);
	        g.setClip(0, 0, 6, height);
	        g.fillArc(-60, 44, 120, 120, 330, 60);
	        g.setClip(width - 5, 0, 6, height);
	        g.fillArc(115, 44, 120, 120, 150, 60);
	        if(animCounter > 6)
	        {
	            animCounter = 0;
	        }
	    }
    }

    /**
     * Draws the story and about pages: black background and each wrapped line at x 12, line i at
     * height + 64 - scrollOffset + i * (font height + 2), so raising scrollOffset moves the text
     * up.
     */
    private void drawStoryText(Graphics g)
    {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xfff200);
        for(int i = 0; i < lineSpans.length && i < lineCount; i++)
        {
            try
            {
                g.drawString(text.toString().substring(lineSpans[i] & 0xffff, (lineSpans[i] >> 16) + lineSpans[i] & 0xffff), 12, (-1 * scrollOffset + height + 64) + i * (font.getHeight() + 2), 0x10 | 4);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Draws the teleport page: the price, four destination names taken through MapScreen.mapFlags,
     * the cursor box, the hint for the selected row and the confirm label.
     */
    private void drawTeleportPage(Graphics g)
    {
        drawBorderCorners(g, 1, 1, 174, 189, 9, 10);
        int costX = 21;
        int costY = 15;
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString((new StringBuffer()).append("\u9700\u8981\u91D1\u94B1 : ").append(game.level * 10).toString(), costX + 0, costY + 0, 0x10 | 4);
        int mapX = 22;
        int mapY = 39;
        for(int i = 0; i < 4; i++)
        {
            g.setClip(0, 0, width, height);
            // White when select would teleport, by the same three tests handleKey makes.
            if((MapScreen.mapFlags[i] & 0xffff) != 0 && MapScreen.mapFlags[i] >> 16 != GameState.mapScreen.mapIndex && game.gold >= game.level * 10)
            {
                g.setColor(0xffffff);
            } else
            {
                g.setColor(0x818181);
            }
            g.drawString(MapScreen.mapNames[MapScreen.mapFlags[i] >> 16], mapX + 0, mapY + i * 18 + 2 + 0, 0x10 | 4);
        }

        g.setColor(0xffff00);
        // Cursor box 18 px per row, the spacing of the names.
        g.drawRect(mapX - 4, (mapY - 2) + 18 * Math.abs(selRow), width - mapX - 11, 18);
        g.setColor(0xff00);
        g.drawLine(8, 114, width - 8, 114);
        g.setClip(0, 0, width, height);
        int detailX = 10;
        int detailY = 116;
        drawTextLines(g, detailX, detailY, 7, 0);
        int actionX = 4;
        // The label tests the destination flag and the current map but not gold.
        if((MapScreen.mapFlags[selRow] & 0xffff) != 0 && MapScreen.mapFlags[selRow] >> 16 != GameState.mapScreen.mapIndex)
        {
            g.drawString("\u786E\u5B9A", actionX, height - 4, 0x20 | 4);
        }
    }

    /**
     * Draws the upgrade page: the three equipment rows with the cursor on selRow, the selected
     * piece's text scrolling by scrollOffset, and the chosen material's icon, name, count and
     * description.
     */
    private void drawEquipPage(Graphics g)
    {
        drawBorderCorners(g, 1, 1, 174, 189, 9, 10);
        g.setClip(0, 0, width, height);
        int listX = 43;
        int listY = 15;
        g.setColor(0xdadada);
        g.drawRect(listX, listY, 123, 81);
        // Cursor box 27 px per equipment row; this page does not scroll its rows.
        g.drawRect(listX - 30, listY + selRow * 3 + 24 * Math.abs(selRow), 31, 27);
        g.setColor(0x3d3d3d);
        g.fillRect(listX + 1, listY + 1, 121, 80);
        g.fillRect((listX - 30) + 1, (listY + 1 + selRow * 3) + 24 * Math.abs(selRow), 30, 26);
        int arrowX = 21;
        int arrowY = 8;
        for(int i = 0; i < 2; i++)
        {
            g.setClip(arrowX, arrowY + i * 90, 12, 5);
            DirectUtils.getDirectGraphics(g).drawImage(iconSheet, arrowX - 204, arrowY + i * 78, 0x10 | 4, DirectGraphics.FLIP_VERTICAL * i);
        }

        int iconX = 14;
        int iconY = 16;
        for(int i = 0; i < 3; i++)
        {
            g.setClip(iconX, iconY + i * 24 + i * 3, 24, 24);
            g.drawImage(itemIcons, iconX - (i + 1) * 24, iconY + i * 24 + i * 3, 0x10 | 4);
        }

        g.setColor(0xffffff);
        // Empty equipment rows show no text.
        if(game.equipment[selRow][0] != 0)
        {
            g.setClip(iconX + 37, iconY + 4, 115, 75);
            // Lines start 90 px below the box top less scrollOffset, so at the 88 set after a key
            // the first line is 2 px below the clip top, then they rise 3 px per tick inside the
            // 115 by 75 clip.
            drawTextLines(g, iconX + 37, (iconY + 4 - scrollOffset) + 90, 15, 0);
            g.setClip(0, 0, width, height);
        }
        int textX = 17;
        int textY = 116;
        for(int i = 0; i < 2; i++)
        {
            g.setClip(textX - 7 + i * 40, textY + 5, 5, 12);
            DirectUtils.getDirectGraphics(g).drawImage(iconSheet, textX - 7 + i * 40 - 204 * i - (1 - i) * 12, textY, 0x10 | 4, DirectGraphics.FLIP_HORIZONTAL * (1 - i));
        }

        int materialX = textX + 4;
        int materialY = textY - 3;
        g.setClip(materialX, materialY, 24, 24);
        // Material icons are id - 400 + 3, the same cell the item list uses for ids 401 to 409 (id
        // % 100 + 3).
        g.drawImage(itemIcons, materialX - ((menuItems[selCol][0] >> 16) - 400 + 3) * 24, materialY, 0x10 | 4);
        g.setClip(0, 0, width, height);
        g.drawString((new StringBuffer()).append(game.defs[0].getItemName(menuItems[selCol][0] >> 16)).append("  ").append(menuItems[selCol][0] & 0xffff).toString(), textX + 53, textY, 0x10 | 4);
        g.drawString(game.defs[0].getItemDesc(menuItems[selCol][0] >> 16), textX, textY + 24, 0x10 | 4);
        int lineX = 8;
        int lineY = 106;
        g.setColor(0xff00);
        g.drawLine(lineX, lineY, lineX + 160, lineY);
        g.drawString("\u4F7F\u7528", 4, height - 4, 0x20 | 4);
    }

    /**
     * Applies one unit of material upgradeItemId to equipment row selRow and sets messageCode.
     * Returns 1 on success, 0 when the roll failed, and 2 when the material does not apply, in
     * which case handleKey keeps the unit.
     */
    private int addUpgradeResult(int upgradeItemId)
    {
        messageCode = 9;
        int resultCode = -1;
        int rand = GameState.random.nextInt();
        // The piece's level is (id - 1) % 5, 0 to 4. A roll of 0 to 99 above 70 - level * 10
        // fails, so 71 rolls in 100 succeed at level 0 and 41 at level 3.
        if(Math.abs(rand % 100) > 70 - ((game.equipment[selRow][0] >> 16) - 1) % 5 * 10)
        {
            resultCode = 0;
        }
        System.out.println((new StringBuffer()).append("upgrade").append(upgradeItemId).toString());
        // 401 raises the id by one, the next level, keeping the count half; from level 4 it does
        // not apply. Example: 106 becomes 107.
        if(upgradeItemId == 401)
        {
            if(((game.equipment[selRow][0] >> 16) - 1) % 5 < 4)
            {
                if(resultCode != 0)
                {
                    game.equipment[selRow][0] = ((game.equipment[selRow][0] >> 16) + 1 << 16) | (game.equipment[selRow][0] & 0xffff);
                    resultCode = 1;
                    messageCode = 8;
                } else
                {
                    messageCode = 9;
                }
            } else
            {
                resultCode = 2;
                messageCode = 10;
            }
        } else
        if(upgradeItemId >= 402 && upgradeItemId <= 403)
        {
            // 402 and 403 set element 1 to 1 or 2 on ids 101 to 199 whose element 1 is still 0.
            if(game.equipment[selRow][1] == 0 && game.equipment[selRow][0] >> 16 > 100 && game.equipment[selRow][0] >> 16 < 200)
            {
                if(resultCode != 0)
                {
                    game.equipment[selRow][1] = upgradeItemId - 401;
                    resultCode = 1;
                    messageCode = 8;
                } else
                {
                    messageCode = 9;
                }
            } else
            {
                resultCode = 2;
                messageCode = 10;
            }
        } else
        if(upgradeItemId >= 404 && upgradeItemId <= 405)
        {
            // 404 and 405 set element 2 to 1 or 2 on ids 201 to 399 whose element 2 is still 0.
            if(game.equipment[selRow][2] == 0 && game.equipment[selRow][0] >> 16 > 200 && game.equipment[selRow][0] >> 16 < 400)
            {
                if(resultCode != 0)
                {
                    game.equipment[selRow][2] = upgradeItemId - 403;
                    resultCode = 1;
                    messageCode = 8;
                } else
                {
                    messageCode = 9;
                }
            } else
            {
                resultCode = 2;
                messageCode = 10;
            }
        } else
        if(upgradeItemId >= 406 && upgradeItemId <= 409)
        {
            int sum = 0;
            for(int i = 3; i < 7; i++)
            {
                sum += game.equipment[selRow][i];
            }

            // 406 to 409 add 1 to elements 3 to 6 while the total in those four is below the
            // piece's level, so a level-2 piece takes two.
            if(sum < ((game.equipment[selRow][0] >> 16) - 1) % 5)
            {
                if(resultCode != 0)
                {
                    game.equipment[selRow][upgradeItemId - 403]++;
                    resultCode = 1;
                    messageCode = 8;
                } else
                {
                    messageCode = 9;
                }
            } else
            {
                resultCode = 2;
                messageCode = 10;
            }
        }
        return resultCode;
    }
}
