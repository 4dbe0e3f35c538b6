import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Vector globalItems = new Vector();
    public Vector items = new Vector();
    public static final Font font;
    /**
     * The assignment to font inside this initializer runs before charWidth's initializer below,
     * which reads font; static fields initialise in text order. The arguments select the system
     * face, plain style and small size.
     */
    public static final int fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
    private static int charWidth = GameCanvas.font.stringWidth("\u4e00");
    public static GameData gameData;
    protected static Camera camera;
    CameraView camera2;
    public byte mode;
    public GameObject currentObject;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean locked = false;

    private int pageIndex;
    private String[] menuItems2;
    private int menuSelection;
    private int cursor;
    private Vector itemList;
    private Vector itemNames;
    private Image backgroundImage;
    private Image[] goodsImages;
    private Image[] numImages;
    private Image[] buttonImages;
    private Image eBarImage;
    private int page;
    private int subIndex;
    private int shopTab;
    private int cursorIndex;
    int charIndex;
    private int mainMenuIndex;
    private int[] cachedIds;
    private String hintText;
    private int actionMode;

    // cursor animation frames: size and source position in the sheet
    private final int[] frameSizes;

    private final int[] frameSrcX;

    private final int[] frameSrcY;

    private int frameTick;

    private int frameIndex2;

    private short[] selectedItem;
    private EquipData equipInfo;
    private EquipData compareEquip;
    private ConsumableData itemInfo;
    private String categoryName;
    private int listScroll;

    public int lastScreenId;

    private int[] heroStats;

    Image bgImage;

    /**
     * This draws the same tab menu and 7x4 grid as drawShop, plus the money line and button pair,
     * but without stack counts or overlays.
     */
    private void drawShopBase(Graphics g) {
        g.drawImage(this.goodsImages[0], 32, 82, 0);
        g.drawImage(this.goodsImages[1], 32, 186, 0);
        g.drawImage(this.eBarImage, 32, 246, 0);
        g.setFont(font);
        g.setColor(16432428);
        g.drawString("金钱：" + gameData.currencies[0] + "", 120, 247, 17);

        drawPair(g, this.buttonImages[0], this.buttonImages[6], 1);

        if (page == 0) {
            int menuX = (240 - this.goodsImages[6].getWidth() / 2) / 2;
            int menuY = 100;
            int itemHeight = this.goodsImages[6].getHeight() / 2 + 18;

            GfxUtil.drawRegion(g, this.goodsImages[6], menuX, menuY + menuSelection * itemHeight, menuSelection * (this.goodsImages[6].getWidth() / 2),
                    this.goodsImages[6].getHeight() / 2, this.goodsImages[6].getWidth() / 2, this.goodsImages[6].getHeight() / 2,
                    0);

            int i2 = 0;
            while (i2 < 2) {
                if (i2 != menuSelection) {
                    GfxUtil.drawRegion(g, this.goodsImages[6], menuX, menuY + i2 * itemHeight, i2 * (this.goodsImages[6].getWidth() / 2), 0,
                                    this.goodsImages[6].getWidth() / 2, this.goodsImages[6].getHeight() / 2, 0);
                }
                i2++;
            }
        } else {
            // isSelected holds the cursor's row, not a flag; it positions the scroll thumb.
            int isSelected = cursor / 7;
            int i3 = cursor % 7 * 23;
            // The grid has 7 columns, 23 px cells and 4 visible rows (28 per page). For cursor 30
            // on pageIndex 1: column 2 gives x 46, row 4 gives y 4*23-4*23 = 0.
            int i4 = cursor / 7 * 23 - (this.pageIndex << 2) * 23;
            g.drawImage(this.goodsImages[2], 193, 86, 0);
            g.setClip(32, 86, 176, 96);
            int i2 = 0;
            while (i2 < 7) {
                for (int i5 = 0; i5 < 4; ++i5) {
                    g.drawImage(this.goodsImages[3], 35 + i2 * 23, 91 + i5 * 23, 0);
                }
                ++i2;
            }
            // Up to 28 items, the thumb track is split into 3 steps; otherwise into size/7 rows.
            // For 56 items, row 7 gives 98+7*72/8-5 = 156 (integer division).
            int i6 = this.itemList.size() > 28 ? this.itemList.size() / 7 : 3;
            g.drawImage(this.goodsImages[5], 194, 98 + isSelected * 72 / i6 - 5, 0);
            i2 = this.pageIndex * 28;
            // The loop ends at the page's end or the list's end, whichever comes first.
            while (i2 < ((this.pageIndex + 1) * 28 < this.itemList.size() ? (this.pageIndex + 1) * 28 : this.itemList.size())) {
                Image image;
                // itemNames holds icons parallel to itemList, so both vectors must be filled and
                // cleared together to keep indices aligned.
                if ((image = (Image) this.itemNames.elementAt(i2)) != null) {
                    g.drawImage(image, 36 + i2 % 7 * 23, 92 + i2 / 7 * 23 - (this.pageIndex << 2) * 23, 0);
                }
                ++i2;
            }
            // The frame index is also added to the position, so each animation frame is offset by
            // one more pixel. frameSrcX, frameSrcY and frameSizes must have the same length.
            GfxUtil.drawRegion(g, this.goodsImages[4], i3 + 33 + this.frameIndex2, i4 + 89 + this.frameIndex2, this.frameSrcX[this.frameIndex2], this.frameSrcY[this.frameIndex2],
                            this.frameSizes[this.frameIndex2], this.frameSizes[this.frameIndex2], 0);
            if (this.categoryName != null) {
                drawScrollingText(g, 16777215, this.categoryName, 32, 186, 176, this.goodsImages[1].getHeight());
            }
        }
    }

    private void handleShopInput() {
        ++this.frameTick;
        // The cursor animation advances one frame every 5 calls. It wraps at frameSizes.length and
        // resets the tick so the count cannot grow without bound.
        if (this.frameTick % 5 == 0) {
            ++this.frameIndex2;
            if (this.frameIndex2 >= this.frameSizes.length) {
                this.frameIndex2 = 0;
                this.frameTick = 0;
            }
        }
        if (this.page == 0) {
            if (isKeyTapped(524288)) {
                this.clearTopBarImages();
                this.clearShopData();
                this.setScene(3);
                camera2.enabled = false;
                // This asks the VM to reclaim the images dropped just above before the next scene
                // loads its own.
                System.gc();
                return;
            }
            // The first keys step the selection up and the next ones step it down, each wrapping
            // around menuItems2.length. Confirm opens the grid for category menuSelection+1.
            if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                    if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                        this.page = 1;
                        this.cursor = 0;
                        this.pageIndex = 0;
                        this.loadCategoryList(this.menuSelection + 1);
                        this.loadItem(this.menuSelection, 1);
                        return;
                    }
                } else {
                    ++this.menuSelection;
                    if (this.menuSelection >= this.menuItems2.length) {
                        this.menuSelection = 0;
                        return;
                    }
                }
            } else {
                --this.menuSelection;
                if (this.menuSelection < 0) {
                    this.menuSelection = this.menuItems2.length - 1;
                    return;
                }
            }
        } else {
            if (isKeyTapped(524288)) {
                // When the shop was entered from screen 17, back leaves the shop for that screen
                // and resets lastScreenId to -1. Otherwise back only returns to the category page.
                if (this.lastScreenId == 17) {
                    this.clearTopBarImages();
                    this.clearShopData();
                    this.setScene(this.lastScreenId);
                    this.lastScreenId = -1;
                    System.gc();
                    return;
                }
                this.page = 0;
                return;
            }
            if (isKeyTapped(8192) || isKeyTapped(32)) {
                this.listScroll = 0;
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
                // Stepping left from the first slot of a page lands on index 27 of the previous
                // page, so the page index follows.
                if (this.cursor % 28 == 27) {
                    --this.pageIndex;
                    if (this.pageIndex < 0) {
                        this.pageIndex = 0;
                    }
                }
                this.loadItem(this.menuSelection, 1);
                return;
            }
            if (isKeyTapped(16384) || isKeyTapped(128)) {
                this.listScroll = 0;
                ++this.cursor;
                // The cursor is clamped to the last item. With an empty list this leaves cursor at
                // -1.
                if (this.cursor >= this.itemList.size()) {
                    this.cursor = this.itemList.size() - 1;
                }
                // Landing on a multiple of 28 means the cursor entered a new page. The page index
                // is capped at size/28.
                if (this.cursor % 28 == 0) {
                    ++this.pageIndex;
                    if (this.pageIndex > this.itemList.size() / 28) {
                        this.pageIndex = this.itemList.size() / 28;
                    }
                }
                this.loadItem(this.menuSelection, 1);
                return;
            }
            if (isKeyTapped(2048) || isKeyTapped(8)) {
                this.listScroll = 0;
                this.cursor -= 7;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
                // Moving up a row into a page's last row (21..27) means it crossed back onto the
                // previous page.
                if (this.cursor % 28 >= 21 && this.cursor % 28 <= 27) {
                    --this.pageIndex;
                    if (this.pageIndex < 0) {
                        this.pageIndex = 0;
                    }
                }
                this.loadItem(this.menuSelection, 1);
                return;
            }
            if (isKeyTapped(4096) || isKeyTapped(512)) {
                this.listScroll = 0;
                this.cursor += 7;
                if (this.cursor >= this.itemList.size()) {
                    this.cursor = this.itemList.size() - 1;
                }
                // Moving down into a page's first row (0..6) means it crossed onto the next page.
                if (this.cursor % 28 >= 0 && this.cursor % 28 <= 6) {
                    ++this.pageIndex;
                    if (this.pageIndex > this.itemList.size() / 28) {
                        this.pageIndex = this.itemList.size() / 28;
                    }
                }
                this.loadItem(this.menuSelection, 1);
                return;
            }
            // Confirm buys one unit if currencies[0] covers the price. From screen 17 it is always
            // type 2; otherwise tab 0 buys equipment (type 1) and other tabs buy type 2.
            if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                if (this.lastScreenId == 17) {
                    if (gameData.currencies[0] >= this.itemInfo.price) {
                        this.buyItem(2, this.itemInfo.id, 1);
                        return;
                    }
                    showMessage("金币不够", 1);
                    return;
                } else {
                    if (this.menuSelection == 0) {
                        if (gameData.currencies[0] >= this.equipInfo.price) {
                            this.buyItem(1, this.equipInfo.id, 1);
                            return;
                        }
                        showMessage("金币不够", 1);
                        return;
                    }
                    if (gameData.currencies[0] >= this.itemInfo.price) {
                        this.buyItem(2, this.itemInfo.id, 1);
                        return;
                    }
                    showMessage("金币不够", 1);
                    return;
                }
            }
        }
    }

    /**
     * This drops only the list data and goods images; leaveShop clears the rest of the shop state.
     */
    private void clearShopData() {
        this.selectedItem = (null);
        this.equipInfo = (null);
        this.itemInfo = (null);
        this.categoryName = (null);
        this.goodsImages = (null);
        this.itemList = (null);
        this.itemNames = (null);
    }

    private void loadShopGoods(int category) {
        this.itemList.removeAllElements();
        this.itemNames.removeAllElements();
        this.categoryName = null;
        int i = 0;
        while (i < gameData.inventory.size()) {
            short[] itemData;
            // Only entries of the requested type are listed. The chest looked up by name is
            // excluded when its type is 2. Row layout: [0] type, [1] id, [2] count.
            if (((itemData = (short[]) gameData.inventory.elementAt(i))[1] != ItemDb.idByName("金匣")
                            || itemData[0] != 2)
                            && itemData[0] == category) {
                int remaining = itemData[2];
                // Equipment is listed one piece per slot, with each copy given a count of 1.
                if (category == 1) {
                    // equipment is listed one piece per slot
                    if (itemData[2] > 1) {
                        short[] duplicate;
                        (duplicate = new short[itemData.length])[0] = itemData[0];
                        duplicate[1] = itemData[1];
                        duplicate[2] = 1;
                        for (int j = 0; j < itemData[2]; ++j) {
                            this.itemList.addElement(duplicate);
                            this.itemNames.addElement(ItemDb.equipIcon(itemData[1]));
                        }
                    } else {
                        this.itemList.addElement(itemData);
                        this.itemNames.addElement(ItemDb.equipIcon(itemData[1]));
                    }
                } else {
                    // other goods are stacked up to 9 per slot
                    while (remaining > 9) {
                        short[] duplicate;
                        (duplicate = new short[itemData.length])[0] = itemData[0];
                        duplicate[1] = itemData[1];
                        duplicate[2] = 9;
                        this.itemList.addElement(duplicate);
                        remaining -= 9;
                        this.itemNames.addElement(ItemDb.itemIcon(itemData[1]));
                    }
                    short[] remainder;
                    (remainder = new short[itemData.length])[0] = itemData[0];
                    remainder[1] = itemData[1];
                    remainder[2] = (short) remaining;
                    this.itemList.addElement(remainder);
                    this.itemNames.addElement(ItemDb.itemIcon(itemData[1]));
                }
            }
            ++i;
        }
    }

    public final void enterShop(int i) {
        loadBars();
        // Images load only when absent, so re-entering after a screen-17 exit reuses the digit
        // strips.
        if (this.numImages == null) {
            this.numImages = new Image[2];
            int j = 0;
            while (j < this.numImages.length) {
                this.numImages[j] = GfxUtil.loadImage("/other/num" + j + ".png");
                ++j;
            }
        }
        if (this.goodsImages == null) {
            this.goodsImages = new Image[7];
            int i2 = 0;
            while (i2 < this.goodsImages.length) {
                this.goodsImages[i2] = GfxUtil.loadImage("/other/goods" + i2 + ".png");
                ++i2;
            }
        }
        // The shop's party picker (page 6) lists these names in party order; charIndex indexes
        // both.
        this.menuItems2 = new String[gameData.party.size()];
        int i2 = 0;
        while (i2 < this.menuItems2.length) {
            this.menuItems2[i2] = ((HeroData) gameData.party.elementAt(i2)).name;
            ++i2;
        }
        this.shopTab = 0;
        this.cursor = 0;
        this.pageIndex = 0;
        this.subIndex = 0;
        this.actionMode = 0;
        this.listScroll = 0;
        this.itemList = new Vector();
        this.itemNames = new Vector();
        // Coming from screen 13, the shop opens straight on the equipment grid (type 1).
        if (this.lastScreenId == 13) {
            this.shopTab = 0;
            this.page = 1;
            this.loadShopGoods(1);
            this.loadItem(this.shopTab, 0);
        } else {
            this.page = 0;
        }
        // This runs after the screen-13 branch, so entry 17 wins and opens the type 2 grid with
        // shopTab 1.
        if (i == 17) {
            this.shopTab = 1;
            this.page = 1;
            this.loadShopGoods(this.shopTab + 1);
            this.loadItem(this.shopTab, 0);
        }
        this.mainMenuIndex = i;
        // The scene switches only after lists and images are ready, since drawShop reads them.
        this.setScene(12);
    }

    private void leaveShop() {
        // numImages stays loaded when returning to screen 17; every other exit drops it with the
        // rest of the shop data.
        if (this.lastScreenId != 17) {
            this.numImages = (null);
        }
        this.backgroundImage = (null);
        this.cachedIds = null;
        this.menuItems2 = null;
        this.heroStats = null;
        this.hintText = null;
        this.itemList = (null);
        this.itemNames = (null);
        this.goodsImages = (null);
        this.categoryName = (null);
        this.selectedItem = (null);
        this.equipInfo = (null);
        this.compareEquip = (null);
        this.itemInfo = null;
    }

    public final void drawNumber(Graphics g, int value, int x, int y, int digitIndex) {
        g.setClip(0, 0, 240, 320);
        int digitCount = 0;
        int remaining = value;
        int i2 = 0;
        int digitWidth = 0;
        int digitHeight = 0;
        switch (digitIndex) {
            case 0: {
                digitWidth = 7;
                digitHeight = 10;
                break;
            }
            case 1: {
                digitWidth = 7;
                digitHeight = 7;
                break;
            }
            case 2:
            case 3: {
                digitWidth = 12;
                digitHeight = 12;
            }
        }
        // digits are drawn right to left, each clipped out of the digit strip
        do {
            final int digit = remaining % 10;
            remaining /= 10;
            g.setClip(x - i2 * digitWidth, y, digitWidth, digitHeight);
            g.drawImage(this.numImages[digitIndex], x - i2 * digitWidth - digit * digitWidth, y, 0);
            ++i2;
        } while (remaining > 0);
        // The clip is left at the full screen, so a caller that had set its own clip must set it
        // again after this call.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Only String and Image are drawn; null and any other type are ignored.
     */
    private static void drawObjectAt(Graphics g, Object obj, int i2, int i3) {
        if (obj != null) {
            if (obj instanceof String) {
                g.drawString(obj.toString(), i2, i3, 0);
                return;
            }
            if (obj instanceof Image) {
                g.drawImage((Image) obj, i2, i3, 0);
            }
        }
    }

    private void drawShop(Graphics g) {
        g.drawImage(this.goodsImages[0], 32, 82, 0);
        g.drawImage(this.goodsImages[1], 32, 186, 0);
        if (this.page == 0) {
            // The tab sheet has two columns, one per tab; the top half is the normal look and the
            // bottom half the selected look. menuX centres one half-width column on the 240 px
            // screen.
            int menuX = (240 - this.goodsImages[6].getWidth() / 2) / 2;
            int n3 = 100;
            int itemHeight = this.goodsImages[6].getHeight() / 2 + 18;

            GfxUtil.drawRegion(g, this.goodsImages[6], menuX, n3 + this.shopTab * itemHeight, this.shopTab * (this.goodsImages[6].getWidth() / 2), this.goodsImages[6].getHeight() / 2, this.goodsImages[6].getWidth() / 2, this.goodsImages[6].getHeight() / 2, 0);
            int i2 = 0;
            while (i2 < 2) {
                if (i2 != this.shopTab) {
                    GfxUtil.drawRegion(g, this.goodsImages[6], menuX, n3 + i2 * itemHeight, i2 * (this.goodsImages[6].getWidth() / 2), 0, this.goodsImages[6].getWidth() / 2, this.goodsImages[6].getHeight() / 2, 0);
                }
                ++i2;
            }
        } else {
            int isSelected = this.cursor / 7;
            int n3 = this.cursor % 7 * 23;
            int n4 = this.cursor / 7 * 23 - (this.pageIndex << 2) * 23;
            g.drawImage(this.goodsImages[2], 193, 86, 0);
            g.setClip(32, 86, 176, 96);
            int i2 = 0;
            while (i2 < 7) {
                for (int i3 = 0; i3 < 4; ++i3) {
                    g.drawImage(this.goodsImages[3], 35 + i2 * 23, 91 + i3 * 23, 0);
                }
                ++i2;
            }
            g.setFont(font);
            final int scrollRows = (this.itemList.size() > 28) ? (this.itemList.size() / 7) : 3;
            g.drawImage(this.goodsImages[5], 194, 98 + isSelected * 72 / scrollRows - 5, 0);
            i2 = this.pageIndex * 28;
            while (i2 < ((this.pageIndex + 1) * 28 < this.itemList.size() ? (this.pageIndex + 1) * 28 : this.itemList.size())) {
                final short[] array = (short[]) this.itemList.elementAt(i2);
                Image image;
                if ((image = (Image) this.itemNames.elementAt(i2)) != null) {
                    g.drawImage(image, 36 + i2 % 7 * 23, 92 + i2 / 7 * 23 - (this.pageIndex << 2) * 23, 0);
                    // The stack count is drawn with the small digit strip at each icon's lower
                    // right.
                    this.drawNumber(g, array[2], 46 + i2 % 7 * 23, 102 + i2 / 7 * 23 - (this.pageIndex << 2) * 23, 1);
                }
                ++i2;
            }
            GfxUtil.drawRegion(g, this.goodsImages[4], n3 + 33 + this.frameIndex2, n4 + 89 + this.frameIndex2, this.frameSrcX[this.frameIndex2], this.frameSrcY[this.frameIndex2], this.frameSizes[this.frameIndex2], this.frameSizes[this.frameIndex2], 0);
            if (this.page != 4 && this.categoryName != null) {
                drawScrollingText(g, 16777215, this.categoryName, 32, 186, 176, this.goodsImages[1].getHeight());
            }
            // Pages 2 to 6 are overlays drawn on top of the grid: an option popup, a two-option
            // popup, a hint line, a forge or compare panel, and the party picker.
            switch (this.page) {
                case 2: {
                    drawFrame(g, n3 + 33 + 11, n4 + 89 + 11, 50, 70, 0);
                    for (int i3 = 0; i3 < 3; ++i3) {
                        drawObjectAt(g, this.buttonImages[i3 + 2], n3 + 50 + 11, n4 + 98 + 11 + i3 * 19);
                    }
                    g.drawImage(this.goodsImages[5], n3 + 38 + 11, n4 + 99 + 11 + this.subIndex * 19, 0);
                    break;
                }
                case 3: {
                    drawFrame(g, n3 + 33 + 11, n4 + 89 + 11, 50, 50, 0);
                    drawObjectAt(g, this.buttonImages[1], n3 + 50 + 11, n4 + 98 + 11);
                    drawObjectAt(g, this.buttonImages[4], n3 + 50 + 11, n4 + 98 + 11 + 18);
                    g.drawImage(this.goodsImages[5], n3 + 38 + 11, n4 + 99 + 11 + this.subIndex * 18, 0);
                    break;
                }
                case 4: {
                    g.setClip(32, 186, 176, this.goodsImages[1].getHeight());
                    g.setFont(font);
                    // Text as wide as the 176 px panel is wrapped to 170 px, leaving a 3 px margin
                    // on each side.
                    if (font.stringWidth(this.hintText) >= 176) {
                        final String[] splitText = GfxUtil.wrapText(font, this.hintText, 176 - 6);
                        int i3 = 0;
                        while (i3 < splitText.length) {
                            GfxUtil.drawOutlined(g, splitText[i3], 120, 186 + 4 + i3 * GameCanvas.fontHeight, 17, 16711680, 16777215);
                            ++i3;
                        }
                        break;
                    }
                    GfxUtil.drawOutlined(g, this.hintText, 120, 186 + 14, 17, 16711680, 16777215);
                    break;
                }
                case 5: {
                    if (this.subIndex == 0) {
                        // The forge panel is drawn only for equipment with a nonzero forgeLevel;
                        // otherwise page 5 shows nothing here.
                        if (this.equipInfo.forgeLevel != 0) {
                            // The panel is 8 characters wide plus 10, with 8 lines and is centred
                            // on the screen. With charWidth 12 and fontHeight 14 it is 106 by 172
                            // px at top 74.
                            final int n6 = (GameCanvas.charWidth << 3) + 10;
                            final int n7 = 0 + GameCanvas.fontHeight + 5;
                            final int n8 = 240 - n6 >> 1;
                            final int height = 320 - (n7 * 8 + 20) >> 1;
                            drawFrame(g, n8, height, n6, n7 * 8 + 20, 0);
                            GfxUtil.drawOutlined(g, "装备锻造", 120, height + 10, 17, 0, 12851226);
                            GfxUtil.drawOutlined(g, this.equipInfo.name, 120, height + 10 + n7, 17, 0, 186935);
                            GfxUtil.drawOutlined(g, this.equipInfo.name.substring(0, 2) + "-->" + this.compareEquip.name.substring(0, 2), 120, height + 10 + n7 * 2, 17, 0, 166874);
                            GfxUtil.drawOutlined(g, "攻击增加:" + (this.compareEquip.stats[0] - this.equipInfo.stats[0]), 120, height + 10 + n7 * 3, 17, 0, 12851226);
                            GfxUtil.drawOutlined(g, "防御增加:" + (this.compareEquip.stats[1] - this.equipInfo.stats[1]), 120, height + 10 + n7 * 4, 17, 0, 186935);
                            GfxUtil.drawOutlined(g, "生命增加:" + (this.compareEquip.stats[4] - this.equipInfo.stats[4]), 120, height + 10 + n7 * 5, 17, 0, 166874);
                            GfxUtil.drawOutlined(g, "内力增加:" + (this.compareEquip.stats[6] - this.equipInfo.stats[6]), 120, height + 10 + n7 * 6, 17, 0, 187096);
                            // The cost shown is the last forgeCosts entry.
                            GfxUtil.drawOutlined(g, "消耗精元:" + this.equipInfo.forgeCosts[this.equipInfo.forgeCosts.length - 1], 120, height + 10 + n7 * 7, 17, 0, 14287365);
                            break;
                        }
                    } else if (this.subIndex == 1) {
                        HeroData sprite = null;
                        // The hero compared is cursorIndex when the shop came from screen 13, and
                        // charIndex otherwise.
                        if (this.lastScreenId == 13) {
                            sprite = (HeroData) gameData.party.elementAt(this.cursorIndex);
                        } else {
                            sprite = (HeroData) gameData.party.elementAt(this.charIndex);
                        }
                        final int n6 = (GameCanvas.charWidth << 3) + 10;
                        final int n8 = (240 - n6) / 2;
                        final int n9 = 94;
                        drawFrame(g, n8, n9, n6, 4 * (GameCanvas.fontHeight + 8) + 40, 0);
                        // stat changes against the piece currently worn in that slot
                        int compareIndex = ItemDb.slotOf(this.equipInfo.slotType);
                        int attack = 0;
                        if (sprite.equipment[compareIndex] == null) {
                            attack = this.equipInfo.stats[0];
                        } else {
                            attack = this.equipInfo.stats[0] - sprite.equipment[compareIndex].stats[0];
                        }
                        if (attack < 0) {
                            GfxUtil.drawOutlined(g, "攻击减少" + attack, 120, 114, 17, 0, 12851226);
                        } else if (attack >= 0) {
                            GfxUtil.drawOutlined(g, "攻击增加" + attack, 120, 114, 17, 0, 12851226);
                        }
                        int defense = 0;
                        if (sprite.equipment[compareIndex] == null) {
                            defense = this.equipInfo.stats[1];
                        } else {
                            defense = this.equipInfo.stats[1] - sprite.equipment[compareIndex].stats[1];
                        }
                        if (defense < 0) {
                            GfxUtil.drawOutlined(g, "防御减少" + defense, 120, 114 + (GameCanvas.fontHeight + 8), 17, 0, 186935);
                        } else if (defense >= 0) {
                            GfxUtil.drawOutlined(g, "防御增加" + defense, 120, 114 + (GameCanvas.fontHeight + 8), 17, 0, 186935);
                        }
                        int hp = 0;
                        if (sprite.equipment[compareIndex] == null) {
                            hp = this.equipInfo.stats[4];
                        } else {
                            hp = this.equipInfo.stats[4] - sprite.equipment[compareIndex].stats[4];
                        }
                        if (hp < 0) {
                            GfxUtil.drawOutlined(g, "生命减少" + hp, 120, 114 + 2 * (GameCanvas.fontHeight + 8), 17, 0, 166874);
                        } else if (hp >= 0) {
                            GfxUtil.drawOutlined(g, "生命增加" + hp, 120, 114 + 2 * (GameCanvas.fontHeight + 8), 17, 0, 166874);
                        }
                        int mp = 0;
                        if (sprite.equipment[compareIndex] == null) {
                            mp = this.equipInfo.stats[6];
                        } else {
                            mp = this.equipInfo.stats[6] - sprite.equipment[compareIndex].stats[6];
                        }
                        if (mp < 0) {
                            GfxUtil.drawOutlined(g, "内力减少" + mp, 120, 114 + 3 * (GameCanvas.fontHeight + 8), 17, 0, 187096);
                            break;
                        } else if (mp >= 0) {
                            GfxUtil.drawOutlined(g, "内力增加" + mp, 120, 114 + 3 * (GameCanvas.fontHeight + 8), 17, 0, 187096);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    final int n9 = (GameCanvas.charWidth << 2) + 20;
                    // The height fits one row of fontHeight+3 per party member plus 9 px padding.
                    // charIndex is drawn in the highlight colour.
                    final int n10 = 0 + this.menuItems2.length * (GameCanvas.fontHeight + 3) + 9;
                    drawFrame(g, (240 - n9) / 2, 100, n9, n10, 0);
                    int i3 = 0;
                    while (i3 < this.menuItems2.length) {
                        if (i3 == this.charIndex) {
                            GfxUtil.drawOutlined(g, this.menuItems2[i3], 120, 100 + 6 + i3 * (GameCanvas.fontHeight + 3), 17, 0, 1048575);
                        } else {
                            GfxUtil.drawOutlined(g, this.menuItems2[i3], 120, 100 + 6 + i3 * (GameCanvas.fontHeight + 3), 17, 0, 13594667);
                        }
                        ++i3;
                    }
                    break;
                }
            }
        }
    }

}
