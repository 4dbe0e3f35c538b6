import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Vector entities;
    public Vector items = new Vector();
    public Vector effects = new Vector();
    public static final Font font;
    /** 字体行高 */
    public static final int fontHeight;
    /** 游戏数据对象 */
    public static GameData gameData;
    protected static Camera camera;
    Controller camera2;
    public byte mode;
    public byte mode2;
    public int phase;
    public boolean dialogActive;
    public FightScreen assets;
    private String[] menuItems2;
    private int menuSelection;
    private Image backgroundImage;
    private int[] cachedIds;
    private final int[] frameSizes;
    private final int[] frameSrcX;
    private final int[] frameSrcY;
    private int frameTick;
    private int frameIndex2;
    private int listScroll;
    public int lastScreenId;
    private int selectedIndex;
    /** 滚动条顶部 */
    private int scrollTop;
    private String detailText;
    private short[] slots;
    private Image[] boxImages;
    private Image[] slotImages;
    private int selectedSlot;
    private int countdown;
    private int originX;
    private int originY;
    private int[] slotCoords;
    private boolean rewardShown;
    private int[] heroStats;
    Image overlayImage;
    int pendingCount;
    protected int[] pendingArgs;
    public boolean busy;
    /**
     * In mode 0 only skills containing the school's marker string are offered. In mode 1 every
     * other skill is offered except the currently equipped one. options is appended to and never
     * cleared here, so the caller must leave it empty, and at least one entry must be added,
     * otherwise elementAt(0) below throws.
     */
    public final void filterMenuItems(int n) {
        HeroData heroData = (HeroData)gameData.heroes.elementAt(assets.heroIndex);
        for (int i = 0; i < heroData.skillNames.size(); ++i) {
            String s = (String)heroData.skillNames.elementAt(i);
            switch (heroData.school) {
                case 1:
                case 5: {
                    switch (assets.mode) {
                        case 0: {
                            if (s.indexOf("\u4e07\u5251\u7a7f\u5fc3") >= 0) {
                                assets.options.addElement(s);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (assets.currentSkill != null) {
                                if (s.equals(TextUtil.skillName(assets.currentSkill.ids[0])) || s.indexOf("\u4e07\u5251\u7a7f\u5fc3") >= 0) break;
                                assets.options.addElement(s);
                                break;
                            }
                            if (s.indexOf("\u4e07\u5251\u7a7f\u5fc3") >= 0) break;
                            assets.options.addElement(s);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (assets.mode) {
                        case 0: {
                            if (s.indexOf("\u79cb\u98ce\u843d\u53f6\u65a9") >= 0) {
                                assets.options.addElement(s);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (assets.currentSkill != null) {
                                if (s.equals(TextUtil.skillName(assets.currentSkill.ids[0])) || s.indexOf("\u79cb\u98ce\u843d\u53f6\u65a9") >= 0) break;
                                assets.options.addElement(s);
                                break;
                            }
                            if (s.indexOf("\u79cb\u98ce\u843d\u53f6\u65a9") >= 0) break;
                            assets.options.addElement(s);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    switch (assets.mode) {
                        case 0: {
                            if (s.indexOf("\u56de\u9b42\u5927\u6cd5") >= 0) {
                                assets.options.addElement(s);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (assets.currentSkill != null) {
                                if (s.equals(TextUtil.skillName(assets.currentSkill.ids[0])) || s.indexOf("\u56de\u9b42\u5927\u6cd5") >= 0) break;
                                assets.options.addElement(s);
                                break;
                            }
                            if (s.indexOf("\u56de\u9b42\u5927\u6cd5") >= 0) break;
                            assets.options.addElement(s);
                            break;
                        }
                    }
                    break;
                }
                case 4:
                case 6: {
                    switch (assets.mode) {
                        case 0: {
                            if (s.indexOf("\u5185\u529f\u5fc3\u6cd5") >= 0) {
                                assets.options.addElement(s);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (assets.currentSkill != null) {
                                if (s.equals(TextUtil.skillName(assets.currentSkill.ids[0])) || s.indexOf("\u5185\u529f\u5fc3\u6cd5") >= 0) break;
                                assets.options.addElement(s);
                                break;
                            }
                            if (s.indexOf("\u5185\u529f\u5fc3\u6cd5") >= 0) break;
                            assets.options.addElement(s);
                            break;
                        }
                    }
                    break;
                }
            }
        }
        this.selectedIndex = 0;
        this.scrollTop = 0;
        this.listScroll = 0;
        // Screen 17 is the return target, and it is also what lets the extra confirm key in
        // handleKeys act.
        this.lastScreenId = 17;
        String s2 = (String)assets.options.elementAt(this.selectedIndex);
        this.detailText = new SkillData(TextUtil.skillId(s2)).description;
        this.setScene(16);
    }
    private void paintMenu2(final Graphics graphics) {
        drawFrame(graphics, 32, 56, 176, 208, 0);
        graphics.setColor(5906435);
        graphics.drawLine(35, 175, 205, 175);
        graphics.setColor(15122792);
        graphics.drawLine(35, 176, 205, 176);
        graphics.setColor(5906435);
        graphics.drawLine(35, 177, 205, 177);
        graphics.setFont(GameCanvas.font);
        graphics.setColor(5579264);
        drawPair(graphics, this.assets.caption[0], this.assets.caption[1], 0);
        for (int i = 0; i < this.assets.options.size(); ++i) {
            if (i == this.selectedIndex) {
                graphics.setColor(13574656);
            }
            else {
                graphics.setColor(5579264);
            }
            // The clip is reset on each row, so rows outside the 5-row window starting at y = 64
            // are cut off. Row y is 64 plus (i minus scrollTop) times fontHeight; for example, i =
            // 3 with scrollTop = 0 lands at 64 + 3 * fontHeight.
            graphics.setClip(32, 64, 176, GameCanvas.fontHeight * 5);
            graphics.drawString((String)this.assets.options.elementAt(i), 40, 64 + i * GameCanvas.fontHeight - this.scrollTop * GameCanvas.fontHeight, 0);
        }
        this.drawScrollingText(graphics, 5579264, this.detailText, 32, 180, 176, GameCanvas.fontHeight * 3);
    }
    private void handleKeys() {
        // While a dialog is open, only the confirm keys act. The list cannot be moved or
        // cancelled.
        if (this.dialogActive) {
            if (isKeyTapped(32768) || isKeyTapped(64)) {
                this.assets.selectOption((String)this.assets.options.elementAt(this.selectedIndex));
                // The options list is shared and is emptied on every exit, so the next
                // filterMenuItems call starts clean.
                this.assets.options.removeAllElements();
                this.setScene(this.lastScreenId);
                // Memory is requested back right after the list is dropped.
                System.gc();
            }
            return;
        }
        if (isKeyTapped(524288)) {
            this.assets.options.removeAllElements();
            this.setScene(this.lastScreenId);
            System.gc();
            return;
        }
        // Selection wraps at both ends. The list window is 5 rows tall, so indices 0 to 4 show
        // from the top, and any later index scrolls the window by one row.
        if (isKeyTapped(2048) || isKeyTapped(8)) {
            --this.selectedIndex;
            this.listScroll = 0;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.assets.options.size() - 1;
            }
            if (this.selectedIndex <= 4) {
                this.scrollTop = 0;
            }
            else {
                this.scrollTop = 1;
            }
            final String s = (String)this.assets.options.elementAt(this.selectedIndex);
            this.detailText = new SkillData(TextUtil.skillId(s)).description;
        }
        else if (isKeyTapped(4096) || isKeyTapped(512)) {
            ++this.selectedIndex;
            this.listScroll = 0;
            if (this.selectedIndex >= this.assets.options.size()) {
                this.selectedIndex = 0;
            }
            if (this.selectedIndex <= 4) {
                this.scrollTop = 0;
            }
            else {
                this.scrollTop = 1;
            }
            final String s = (String)this.assets.options.elementAt(this.selectedIndex);
            this.detailText = new SkillData(TextUtil.skillId(s)).description;
        }
        else if ((this.lastScreenId == 17 && isKeyTapped(262144)) || isKeyTapped(32768) || isKeyTapped(64)) {
            this.assets.selectOption((String)this.assets.options.elementAt(this.selectedIndex));
            this.assets.options.removeAllElements();
            this.setScene(this.lastScreenId);
            System.gc();
        }
    }
    private void assignSlots(int category) {
        if (category == 1) {
            short[] array2 = null;
            if (this.heroStats[0] >= 1 && this.heroStats[0] < 5) {
                array2 = new short[] { 4, 7, 40, 43, 73, 148, 151, 184, 187, 229, 232, 265, 268, 307, 310, 313, 343, 346, 349 };
            }
            else if (this.heroStats[0] >= 5 && this.heroStats[0] < 10) {
                array2 = new short[] { 7, 10, 43, 46, 73, 76, 151, 154, 187, 190, 232, 235, 268, 271, 313, 316, 349, 352 };
            }
            else if (this.heroStats[0] >= 10 && this.heroStats[0] < 15) {
                array2 = new short[] { 10, 13, 46, 49, 76, 109, 154, 157, 190, 193, 235, 238, 271, 274, 316, 319, 352, 355 };
            }
            else if (this.heroStats[0] >= 15 && this.heroStats[0] < 20) {
                array2 = new short[] { 13, 16, 49, 52, 79, 109, 112, 157, 190, 193, 196, 238, 241, 274, 277, 319, 322, 355, 358 };
            }
            else if (this.heroStats[0] >= 20 && this.heroStats[0] < 25) {
                array2 = new short[] { 16, 19, 52, 55, 79, 82, 112, 115, 160, 163, 196, 199, 241, 244, 277, 280, 322, 325, 358, 361 };
            }
            else if (this.heroStats[0] >= 25 && this.heroStats[0] < 30) {
                array2 = new short[] { 19, 55, 82, 85, 115, 118, 163, 199, 202, 244, 280, 283, 325, 361, 364 };
            }
            else if (this.heroStats[0] >= 30 && this.heroStats[0] < 35) {
                array2 = new short[] { 22, 58, 85, 88, 91, 118, 121, 124, 166, 202, 205, 247, 283, 286, 328, 364, 367 };
            }
            else if (this.heroStats[0] >= 35 && this.heroStats[0] < 40) {
                array2 = new short[] { 22, 58, 88, 91, 121, 124, 127, 130, 166, 205, 208, 247, 286, 289, 328, 367, 370 };
            }
            else if (this.heroStats[0] >= 40 && this.heroStats[0] < 45) {
                array2 = new short[] { 25, 61, 94, 97, 127, 130, 133, 169, 208, 211, 250, 289, 292, 331, 370, 373 };
            }
            else if (this.heroStats[0] >= 45) {
                array2 = new short[] { 25, 61, 94, 97, 100, 127, 130, 133, 136, 169, 208, 211, 214, 250, 289, 292, 295, 331, 370, 373, 376 };
            }
            // 随机放入6件装备、6件道具，再放一件特殊道具，其余空格填充默认道具
            int j = 0;
            while (true) {
                final int n = GraphicsUtil.random(0, this.slots.length / 2 - 1);
                // The slots array holds one pair per slot: a type at the even index (0 empty, 1
                // equipment, 2 item) and an id at the odd index. This loop retries random slots
                // until it finds an empty one, so it depends on every slot being 0 on entry; a
                // board left partly filled can leave it unable to place all six.
                if (this.slots[n << 1] == 0) {
                    final short n2 = array2[GraphicsUtil.random(0, array2.length - 1)];
                    this.slots[n << 1] = 1;
                    this.slots[(n << 1) + 1] = n2;
                    this.slotImages[n] = TextUtil.equipImage(n2);
                    if (++j >= 6) {
                        int k = 0;
                        final short[] array3 = { 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 14 };
                        while (true) {
                            final int n3 = GraphicsUtil.random(0, this.slots.length / 2 - 1);
                            if (this.slots[n3 << 1] == 0) {
                                final short n4 = array3[GraphicsUtil.random(0, array3.length - 1)];
                                this.slots[n3 << 1] = 2;
                                this.slots[(n3 << 1) + 1] = n4;
                                this.slotImages[n3] = TextUtil.itemImage(n4);
                                // After 6 equipment and 6 item slots are filled, 4 of the 16 slots
                                // remain. The first empty one gets item 18 or 19, and the last 3
                                // get item 22, so every slot ends non-empty.
                                if (++k >= 6) {
                                    int n5 = 0;
                                    while (n5 < this.slots.length / 2) {
                                        if (this.slots[n5 << 1] != 0) {
                                            ++n5;
                                            continue;
                                        }
                                        final short n6 = (short)GraphicsUtil.random(18, 19);
                                        this.slots[n5 << 1] = 2;
                                        this.slots[(n5 << 1) + 1] = n6;
                                        this.slotImages[n5] = TextUtil.itemImage(n6);
                                        break;
                                    }
                                    for (int n7 = 0; n7 < this.slots.length / 2; ++n7) {
                                        if (this.slots[n7 << 1] == 0) {
                                            this.slots[n7 << 1] = 2;
                                            this.slots[(n7 << 1) + 1] = 22;
                                            this.slotImages[n7] = TextUtil.itemImage((short)22);
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        short[] array4 = null;
        if (this.heroStats[0] == 1) {
            array4 = new short[] { 1, 8 };
        }
        else if (this.heroStats[0] > 1 && this.heroStats[0] < 10) {
            array4 = new short[] { 1, 2, 8, 9 };
        }
        else if (this.heroStats[0] >= 10 && this.heroStats[0] < 20) {
            array4 = new short[] { 1, 2, 3, 8, 9, 10 };
        }
        else if (this.heroStats[0] >= 20) {
            array4 = new short[] { 1, 2, 3, 4, 8, 9, 10, 11, 14 };
        }
        // For any category other than 1, slots is a single pair used differently: index 0 is an
        // item id and index 1 is a count from 2 to 3, added as type 2.
        this.slots[0] = array4[GraphicsUtil.random(0, array4.length - 1)];
        this.slots[1] = (short)GraphicsUtil.random(2, 3);
        GameCanvas.gameData.addItem(2, this.slots[0], this.slots[1]);
    }
    public static void dispatchToActive() {
        // Only the first active FaceLoader in entity order is activated.
        for (int i = 0; i < GameCanvas.entities.size(); ++i) {
            if (GameCanvas.entities.elementAt(i) instanceof FaceLoader) {
                final FaceLoader faceLoader = (FaceLoader)GameCanvas.entities.elementAt(i);
                if (faceLoader.active) {
                    faceLoader.activate();
                    break;
                }
            }
        }
    }
    private static void clearPendingState() {
        for (int i = 0; i < GameCanvas.entities.size(); ++i) {
            if (GameCanvas.entities.elementAt(i) instanceof FaceLoader) {
                final FaceLoader faceLoader = (FaceLoader)GameCanvas.entities.elementAt(i);
                final Actor faceLoader2 = faceLoader;
                // Only the first FaceLoader with state 4 and status 2 is reset to status 0, and
                // the search stops there.
                if (faceLoader.state == 4 && faceLoader2.status == 2) {
                    faceLoader2.status = 0;
                    break;
                }
            }
        }
    }
    public final void enterScreen(int n) {
        if (n == 1) {
            // The slots length is fixed by the first entry after a release: 32 shorts (16 pairs)
            // for the board, 2 for a single reward. Both paths rely on releaseResources having
            // nulled it so that the right size is allocated.
            if (this.slots == null) {
                this.slots = new short[32];
            }
            this.slotImages = new Image[16];
            if (this.boxImages == null) {
                this.boxImages = new Image[7];
                for (int i = 0; i < this.boxImages.length; ++i) {
                    // The last entry is loaded from a different file than box0 to box5. The array
                    // is kept across entries until releaseResources nulls it, while slotImages is
                    // rebuilt on every entry.
                    if (i == this.boxImages.length - 1) {
                        this.boxImages[i] = GraphicsUtil.loadImage("/other/goods4.png");
                    }
                    else {
                        this.boxImages[i] = GraphicsUtil.loadImage("/other/box" + i + ".png");
                    }
                }
            }
            this.originX = 40;
            this.originY = 56;
            final int[] array = new int[5];
            final int[] array2 = new int[5];
            for (int j = 0; j < 5; ++j) {
                // Slot spacing comes from the frame image size plus a 4 pixel gap. For example,
                // with a 24 pixel wide frame, column 2 sits at x = 40 + 16 + 28 * 2 + 4 = 116.
                array[j] = this.originX + 16 + (this.boxImages[2].getWidth() + 4) * j + 4;
                array2[j] = this.originY + 16 + (this.boxImages[2].getHeight() + 4) * j + 2;
            }
            // Sixteen positions go clockwise around a 5 by 5 ring: top row left to right (5),
            // right column down (4), bottom row right to left (4), left column up (3).
            // Incrementing selectedSlot therefore walks the cursor clockwise, and the order must
            // stay matched to the 16 slot pairs in slots.
            this.slotCoords = new int[] { array[0], array2[0], array[1], array2[0], array[2], array2[0], array[3], array2[0], array[4], array2[0], array[4], array2[1], array[4], array2[2], array[4], array2[3], array[4], array2[4], array[3], array2[4], array[2], array2[4], array[1], array2[4], array[0], array2[4], array[0], array2[3], array[0], array2[2], array[0], array2[1] };
            this.cachedIds = new int[1];
            this.menuItems2 = new String[] { "\u5f00\u542f\u5b9d\u7bb1", "\u518d\u6765\u4e00\u6b21" };
            this.menuSelection = 0;
            this.rewardShown = false;
            this.countdown = -1;
            this.loadHero(0);
            this.assignSlots(n);
            this.selectedSlot = GraphicsUtil.random(0, 15);
            this.setScene(29);
            this.backgroundImage = null;
            System.gc();
            return;
        }
        if (this.slots == null) {
            this.slots = new short[2];
        }
        this.cachedIds = new int[1];
        this.loadHero(0);
        this.assignSlots(n);
        // The message is built from the count and the item name stored by assignSlots in slots[1]
        // and slots[0].
        String string = "";
        string = String.valueOf(string) + "\u83b7\u5f97";
        string = String.valueOf(string) + (String.valueOf(this.slots[1]) + "\u4e2a");
        string = String.valueOf(string) + TextUtil.itemName(this.slots[0]);
        this.showMessage(string, 3);
        this.releaseResources();
        this.backgroundImage = null;
        System.gc();
    }
    /**
     * Every per-screen array is dropped, so the next enterScreen reallocates slots at the size its
     * category needs.
     */
    private void releaseResources() {
        this.slots = null;
        this.cachedIds = null;
        this.heroStats = null;
        this.slotImages = null;
        this.boxImages = null;
        this.slotCoords = null;
        this.menuItems2 = null;
    }
    private void paintBoard(final Graphics graphics) {
        // n is half the border tile width. The board is 10n square (two corners plus eight edge
        // tiles per side), and the option panel sits below it from 10n to 12n.
        final int n = this.boxImages[0].getWidth() >> 1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(2301462);
        graphics.fillRect(this.originX + n, this.originY + n, n << 3, n << 3);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX, this.originY, 0, 0, n, n << 1, 0);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX, this.originY + (n << 3), 0, 0, n, n << 1, 1);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * 9, this.originY, 0, 0, n, n << 1, 2);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * 9, this.originY + (n << 3), 0, 0, n, n << 1, 3);
        for (int i = 1; i < 9; ++i) {
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * i, this.originY, 0, n, n, n, 5);
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * i, this.originY + n * 9, 0, n, n, n, 6);
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX, this.originY + n * i, 0, n, n, n, 0);
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * 9, this.originY + n * i, 0, n, n, n, 3);
        }
        graphics.fillRect(this.originX + (n << 1), this.originY + n * 10, n * 6, n << 1);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n, this.originY + n * 10, 0, n, n, n, 1);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + (n << 3), this.originY + n * 10, 0, n, n, n, 2);
        for (int i = 1; i < 7; ++i) {
            GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n * (i + 1), this.originY + n * 12, 0, n, n, n, 6);
        }
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + n, this.originY + n * 11, 0, 0, n, n << 1, 1);
        GraphicsUtil.drawRegion(graphics, this.boxImages[0], this.originX + (n << 3), this.originY + n * 11, 0, 0, n, n << 1, 3);
        final int n2 = this.boxImages[3].getHeight() / 2;
        // The selector image moves by one option row (half the option strip height plus 4) per
        // menuSelection step.
        graphics.drawImage(this.boxImages[4], this.originX + (n << 1) + 15, this.originY + n * 10 + 4 - 2 + this.menuSelection * (n2 + 4), 0);
        for (int j = 0; j < this.menuItems2.length; ++j) {
            GraphicsUtil.drawRegion(graphics, this.boxImages[3], this.originX + (n << 1) + 21, this.originY + n * 10 + 4 + j * (n2 + 4), 0, j * n2, this.boxImages[3].getWidth(), n2, 0);
        }
        graphics.drawImage(this.boxImages[5], 240 - this.boxImages[5].getWidth(), 320 - this.boxImages[5].getHeight(), 0);
        graphics.drawImage(this.boxImages[1], this.originX + n + this.boxImages[2].getWidth() + 8 + 4, this.originY + n + this.boxImages[2].getHeight() + 6 + 4, 0);
        if (this.rewardShown) {
            graphics.drawImage(this.slotImages[this.selectedSlot], this.originX + n + this.boxImages[2].getWidth() + 8 + 4 + 23, this.originY + n + this.boxImages[2].getHeight() + 6 + 4 + 23, 0);
        }
        // Item icons are drawn before the slot frames so the frames overlap the icon edges. Icons
        // are inset by 2 pixels.
        for (int k = 0; k < this.slots.length / 2; ++k) {
            graphics.drawImage(this.slotImages[k], this.slotCoords[k << 1] + 2, this.slotCoords[(k << 1) + 1] + 2, 0);
        }
        for (int l = 0; l < this.slots.length / 2; ++l) {
            graphics.drawImage(this.boxImages[2], this.slotCoords[l << 1], this.slotCoords[(l << 1) + 1], 0);
        }
        // The highlight is drawn offset by -1 plus the frame index, so each larger frame grows
        // outward by one pixel around the slot frame.
        GraphicsUtil.drawRegion(graphics, this.boxImages[6], this.slotCoords[this.selectedSlot << 1] - 1 + this.frameIndex2, this.slotCoords[(this.selectedSlot << 1) + 1] - 1 + this.frameIndex2, this.frameSrcX[this.frameIndex2], this.frameSrcY[this.frameIndex2], this.frameSizes[this.frameIndex2], this.frameSizes[this.frameIndex2], 0);
    }
    private void tickSlots() {
        ++this.frameTick;
        // The highlight frame advances once every 5 ticks and wraps after the last entry of
        // frameSizes. frameTick is reset on the wrap, so the modulo restarts cleanly.
        if (this.frameTick % 5 == 0) {
            ++this.frameIndex2;
            if (this.frameIndex2 >= this.frameSizes.length) {
                this.frameIndex2 = 0;
                this.frameTick = 0;
            }
        }
        // A positive countdown is a spin in progress. Each tick moves the cursor one slot
        // clockwise, so a spin of 30 to 50 ticks decides which slot wins. When it reaches 0, the
        // pair under the cursor is granted with its own type and count 1. countdown is then reset
        // to -1, which means idle.
        if (this.countdown > 0) {
            ++this.selectedSlot;
            if (this.selectedSlot >= this.slots.length / 2) {
                this.selectedSlot = 0;
            }
            --this.countdown;
            if (this.countdown <= 0) {
                this.rewardShown = true;
                // Moving the menu cursor to the second option means the next confirm reshuffles
                // the board rather than spinning the one already revealed.
                this.menuSelection = 1;
                GameCanvas.gameData.addItem(this.slots[this.selectedSlot << 1], this.slots[(this.selectedSlot << 1) + 1], 1);
                this.countdown = -1;
                if (this.slots[this.selectedSlot << 1] == 1) {
                    String a = "\u60a8\u5f97\u5230\u4e86" + TextUtil.equipName(this.slots[(this.selectedSlot << 1) + 1]) + "\uff0c\u8017\u8d39\u4e00\u628a\u91d1\u94a5\u5319";
                    this.showMessage(a, 1);
                }
                else {
                    String a = "\u60a8\u5f97\u5230\u4e86" + TextUtil.itemName(this.slots[(this.selectedSlot << 1) + 1]) + "\uff0c\u8017\u8d39\u4e00\u628a\u91d1\u94a5\u5319";
                    this.showMessage(a, 1);
                }
            }
        }
        if (isKeyTapped(524288)) {
            // Leaving is blocked while a spin is running, so the reward step above always
            // completes before resources are released.
            if (this.countdown != -1) {
                return;
            }
            this.releaseResources();
            clearPendingState();
            this.setScene(3);
            System.gc();
        }
        else if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
            final short b = TextUtil.itemId("\u91d1\u94a5\u5319");
            final int a2;
            if ((a2 = GameCanvas.gameData.getItemCount(2, b)) > 0) {
                switch (this.menuSelection) {
                    case 0: {
                        if (this.countdown != -1) {
                            return;
                        }
                        if (!this.rewardShown) {
                            this.countdown = GraphicsUtil.random(30, 50);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (this.countdown != -1) {
                            return;
                        }
                        if (this.rewardShown) {
                            this.rewardShown = false;
                            // Clearing every pair is required before assignSlots, because its
                            // placement loops only accept empty slots and would never finish on a
                            // full board.
                            for (int i = 0; i < this.slots.length; ++i) {
                                this.slots[i] = 0;
                            }
                            this.selectedSlot = GraphicsUtil.random(0, 15);
                            this.assignSlots(1);
                            this.countdown = GraphicsUtil.random(30, 50);
                            break;
                        }
                        break;
                    }
                }
                // This runs whenever the key count is positive and no earlier return was taken,
                // regardless of which menu branch ran.
                GameCanvas.gameData.removeItem(2, b, 1);
            }
            else {
                if (this.countdown != -1) {
                    return;
                }
                this.showNotice(8, 0);
            }
        }
    }
    static {
        GameCanvas.entities = new Vector();
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
        // fontHeight is read once from this font and is used for all list row spacing.
        font = Font.getFont(0, 0, 8);
        fontHeight = GameCanvas.font.getHeight();
    }
}
