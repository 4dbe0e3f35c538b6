import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public MIDlet midlet;
    public static Vector sharedList = new Vector<>();
    public static final Font font;
    /**
     * font is assigned inside fontHeight's initializer, which is how the static final font gets
     * its value. Face 0, style 0, size 8 are the MIDP system face, plain style and small size.
     */
    public static final int fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
    private static int tickCounter = 0;
    public static GameData gameData;
    public SceneData sceneData;
    public boolean loading = false;
    public boolean paused = false;
    public boolean soundOn;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public boolean keyLocked;
    public boolean repaintNeeded;
    public GameAssets assets;
    private int pageIndex;
    private String[] menuItems2;
    private int cursor;
    private Vector itemList;
    private Vector itemNames;
    private int page;
    private int subIndex;
    /**
     * 0 is the equipment tab and 1 the items tab; the left and right keys wrap between them.
     */
    private int shopTab;
    private int cursorIndex;
    int charIndex;
    private int mainMenuIndex;
    private int[] equipSlots;
    private String hintText;
    /**
     * 2 for the equipment path, 3 for the item path, 0 after leaving the hero picker.
     */
    private int actionMode;
    private final int[] frameSizes;
    private int frameTick;
    private int frameIndex2;
    private short[] selectedItem;
    private EquipData equipInfo;
    private EquipData compareEquip;
    private ConsumableData itemInfo;
    private String categoryName;
    private int listScroll;
    public int lastScreenId;
    Image bufferImage;

    //在裁剪区域内循环向上滚动显示文本
    private void drawScrollingText(Graphics graphics, int color, String text, int x, int y, int width, int height) {
        // listScroll advances on every call, so the scroll speed is one pixel per frame in which
        // this is drawn.
        graphics.setClip(32, y, width, height);
        graphics.setColor(color);
        String[] lines = GraphicsUtil.wrapLines(font, text, width - 10);
        ++listScroll;
        // The text restarts only after it has fully passed the top of the box. With height 100, 5
        // lines and a font height of 16, that takes 180 calls.
        if (listScroll > height + lines.length * GameCanvas.fontHeight) {
            listScroll = 0;
        }

        for (int i = 0; i < lines.length; ++i) {
            // Lines start at y + height, just below the clip, and move up one pixel per call. The
            // clip x is fixed at 32 and does not follow the x argument.
            graphics.drawString(lines[i], (240 - width + 10) / 2, y + height + i * GameCanvas.fontHeight - listScroll, 0);
        }

    }

    /**
     * Builds the equipment text into categoryName. A comma goes before each stat only when an
     * earlier stat was printed, and the fixed comma after the level or title already separates the
     * first stat.
     */
    private void buildEquipDescription() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(equipInfo.name);
        buffer.append("：");
        buffer.append("价格");
        buffer.append(equipInfo.price);
        buffer.append("，");
        buffer.append("需要等级");
        buffer.append(equipInfo.level);
        buffer.append("，");
        if (equipInfo.category != 0) {
            buffer.append("需要称号：");
            buffer.append(TextUtil.categories[equipInfo.category - 1]);
            buffer.append("，");
        }

        if (equipInfo.stats[0] != 0) {
            buffer.append("攻击加 ");
            buffer.append(equipInfo.stats[0]);
        }

        if (equipInfo.stats[1] != 0) {
            if (equipInfo.stats[0] != 0) {
                buffer.append("，");
            }

            buffer.append("防御加");
            buffer.append(equipInfo.stats[1]);
        }

        if (equipInfo.stats[4] != 0) {
            if (equipInfo.stats[0] != 0 || equipInfo.stats[1] != 0) {
                buffer.append("，");
            }

            buffer.append("生命加");
            buffer.append(equipInfo.stats[4]);
        }

        if (equipInfo.stats[6] != 0) {
            if (equipInfo.stats[0] != 0 || equipInfo.stats[1] != 0 || equipInfo.stats[4] != 0) {
                buffer.append("，");
            }

            buffer.append("内力加");
            buffer.append(equipInfo.stats[6]);
        }

        if (equipInfo.stats[8] != 0) {
            if (equipInfo.stats[0] != 0 || equipInfo.stats[1] != 0 || equipInfo.stats[4] != 0 || equipInfo.stats[6] != 0) {
                buffer.append("，");
            }

            buffer.append("暴击率加");
            buffer.append(equipInfo.stats[8]);
        }

        if (equipInfo.stats[10] != 0) {
            if (equipInfo.stats[0] != 0 || equipInfo.stats[1] != 0 || equipInfo.stats[4] != 0 || equipInfo.stats[6] != 0 || equipInfo.stats[8] != 0) {
                buffer.append("，");
            }

            buffer.append("闪避加");
            buffer.append(equipInfo.stats[10]);
        }

        // Only the first skill is described, and only kinds 1 and 3 add text; any other kind adds
        // nothing.
        if (equipInfo.skillIds.length != 0) {
            BuffData buff = new BuffData(equipInfo.skillIds[0]);
            switch (buff.kind) {
                case 1:
                    buffer.append("，");
                    buffer.append(equipInfo.chances[0]);
                    buffer.append("%几率使目标石化，持续");
                    buffer.append(equipInfo.durations[0]);
                    buffer.append("回合");
                    break;
                case 3:
                    buffer.append("，");
                    buffer.append(equipInfo.chances[0]);
                    buffer.append("%几率出现");
                    buffer.append(buff.values[4]);
                    buffer.append("点中毒伤害，持续");
                    buffer.append(equipInfo.durations[0]);
                    buffer.append("回合");
            }
        }

        // Only the first leech effect is shown, and only when its mode is 1 and its type is 4.
        if (equipInfo.leechEffects.length != 0 && equipInfo.leechEffects[0].mode == 1 && equipInfo.leechEffects[0].type == 4) {
            buffer.append("，附带");
            buffer.append(equipInfo.leechEffects[0].percent);
            buffer.append("%吸血效果");
        }

        int userCount = 0;
        HeroData hero = null;

        for (int i = 0; i < gameData.heroList.size(); ++i) {
            hero = (HeroData) gameData.heroList.elementAt(i);
            if (hero.rule.allows(equipInfo.id)) {
                // The first matching hero follows the user label, and each later one follows a
                // list separator, giving "name1、name2".
                if (userCount == 0) {
                    buffer.append("，使用者：");
                    buffer.append(hero.heroName);
                }

                ++userCount;

                if (userCount > 1) {
                    buffer.append("、");
                    buffer.append(hero.heroName);
                }
            }
        }

        categoryName = buffer.toString();
    }

    /**
     * Only element 0 of each array is read; a null array skips that part. The golden key shows
     * only its name and description.
     */
    private void buildItemDescription() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(itemInfo.itemName);
        buffer.append("：");
        if (!itemInfo.itemName.equals("金钥匙")) {
            buffer.append("价格");
            buffer.append(itemInfo.price);
            buffer.append("，");
            if (itemInfo.durationType != null) {
                switch (itemInfo.durationType[0]) {
                    case 0:
                        buffer.append("永久提升");
                        break;
                    case 1:
                        buffer.append("恢复");
                }
            }

            if (itemInfo.statType != null) {
                switch (itemInfo.statType[0]) {
                    case 4:
                        buffer.append("生命");
                        break;
                    case 5:
                        buffer.append("声望");
                        break;
                    case 6:
                        buffer.append("内力");
                        break;
                    case 7:
                        buffer.append("怒气");
                }
            }

            if (itemInfo.amount != null) {
                buffer.append(itemInfo.amount[0]);
            }

            if (itemInfo.unit != null) {
                switch (itemInfo.unit[0]) {
                    case 0:
                        buffer.append("点");
                        break;
                    case 1:
                        buffer.append("%");
                }
            }

            if (itemInfo.itemName.equals("老君丹")) {
                StringBuffer extra = new StringBuffer("，");
                extra.append(itemInfo.description);
                buffer.append(extra.toString());
            }
        } else {
            buffer.append(itemInfo.description);
        }

        categoryName = buffer.toString();
    }

    /**
     * source 0 means itemList holds short[] entries with the id at index 1; any other source means
     * Integer ids. kind 0 builds equipment data, anything else consumable data. An out-of-range
     * cursor or a null list keeps the previous selection and text.
     */
    private void loadItem(int kind, int source) {
        if (this.itemList != null && this.cursor >= 0 && this.cursor < this.itemList.size()) {
            if (source == 0) {
                this.selectedItem = (short[]) this.itemList.elementAt(this.cursor);
                if (kind == 0) {
                    this.equipInfo = new EquipData(this.selectedItem[1]);
                    this.buildEquipDescription();
                } else {
                    this.itemInfo = new ConsumableData(this.selectedItem[1]);
                    this.buildItemDescription();
                }
            } else {
                short itemId = ((Integer) this.itemList.elementAt(this.cursor)).shortValue();
                if (kind == 0) {
                    this.equipInfo = new EquipData(itemId);
                    this.buildEquipDescription();
                } else {
                    this.itemInfo = new ConsumableData(itemId);
                    this.buildItemDescription();
                }
            }

        }
    }

    private void handleInput() {

        if (page != 0) {
            // The animation frame advances every 5 ticks on every page except the shop front (page
            // 0), and wraps to frame 0 after the last size.
            ++frameTick;
            if (frameTick % 5 == 0) {
                ++frameIndex2;
                if (frameIndex2 >= frameSizes.length) {
                    frameIndex2 = 0;
                    frameTick = 0;
                }
            }
        }
        // page is a small state machine: 0 shop front, 1 goods list, 2 equipment actions, 3 item
        // actions, 4 hint, 5 compare, 6 hero picker. Each pair of key masks is accepted as
        // alternatives for the same action.
        switch (page) {
            case 0: //店铺
                if (isKeyTapped(524288)) {
                    leaveShop();
                    clearTopBarImages();
                    setScene(mainMenuIndex);
                    System.gc();
                } else if (!isKeyTapped(16384) && !isKeyTapped(128)) {
                    if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                        if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                            if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                                if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                                    // The goods category is shopTab + 1, so tab 0 loads category 1
                                    // (equipment) and tab 1 loads category 2 (items). Equipment
                                    // paths below load category 1 directly.
                                    loadShopGoods(shopTab + 1);
                                    cursor = 0;
                                    pageIndex = 0;
                                    page = 1;
                                    loadItem(shopTab, 0);
                                }
                            } else {
                                ++shopTab;
                                if (shopTab > 1) {
                                    shopTab = 0;
                                }
                            }
                        } else {
                            --shopTab;
                            if (shopTab < 0) {
                                shopTab = 1;
                            }
                        }
                    } else {
                        leaveShop();
                        openEquipMenu();
                    }
                } else {
                    leaveShop();
                    openBarracks();
                }
                break;
            case 1: //交易页面
                if (isKeyTapped(524288)) {
                    // lastScreenId 13 and 17 mean the shop was opened from another screen. Backing
                    // out sends the player there, with lastScreenId rewritten to 12 or 3. Any
                    // other value just returns to the shop front.
                    if (lastScreenId == 13) { //判断是是等于13/17
                        lastScreenId = 12;
                        leaveShop();
                        clearTopBarImages();
                        System.gc();
                        openEquipMenu();
                    } else if (lastScreenId == 17) {
                        leaveShop();
                        clearTopBarImages();
                        lastScreenId = 3;
                        setScene(mainMenuIndex);
                        System.gc();
                    } else {
                        page = 0;
                    }
                } else if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                    if (!isKeyTapped(16384) && !isKeyTapped(128)) {
                        if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                            if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                                if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                                    // An empty list ignores confirm and movement entirely, and
                                    // returns before listScroll is reset.
                                    if (itemList.size() == 0) {
                                        return;
                                    }
                                    listScroll = 0;
                                    subIndex = 0;
                                    if (shopTab == 0) {
                                        page = 2;
                                        actionMode = 2;
                                        //装备
                                    } else {
                                        page = 3;
                                        actionMode = 3;
                                        //道具

                                    }
                                }
                            } else {
                                if (itemList.size() == 0) {
                                    return;
                                }
                                listScroll = 0;
                                cursor += 7;
                                if (cursor >= itemList.size()) {
                                    cursor = itemList.size() - 1;
                                }

                                // Paging assumes a grid of 7 per row and 28 per page. A down move
                                // that lands in the first row of a page turns the page: cursor 25
                                // + 7 = 32, 32 % 28 = 4, so pageIndex rises.
                                if (cursor % 28 >= 0 && cursor % 28 <= 6) {
                                    ++pageIndex;
                                    // The last page index is size / 28. With 30 items that is 1,
                                    // so pageIndex stays in 0..1.
                                    if (pageIndex > itemList.size() / 28) {
                                        pageIndex = itemList.size() / 28;
                                    }
                                }

                                loadItem(shopTab, 0);
                            }
                        } else {
                            if (itemList.size() == 0) {
                                return;
                            }
                            listScroll = 0;
                            cursor -= 7;
                            if (cursor < 0) {
                                cursor = 0;
                            }

                            // An up move that lands in the last row (21..27) of a page turns back
                            // one page. pageIndex is floored at 0.
                            if (cursor % 28 >= 21 && cursor % 28 <= 27) {
                                --pageIndex;
                                if (pageIndex < 0) {
                                    pageIndex = 0;
                                }
                            }

                            loadItem(shopTab, 0);
                        }
                    } else {
                        if (itemList.size() == 0) {
                            return;
                        }
                        listScroll = 0;
                        ++cursor;
                        if (cursor >= itemList.size()) {
                            cursor = itemList.size() - 1;
                        }

                        // A right move that lands on a multiple of 28 (the first cell of a new
                        // page) advances the page.
                        if (cursor % 28 == 0) {
                            ++pageIndex;
                            if (pageIndex > itemList.size() / 28) {
                                pageIndex = itemList.size() / 28;
                            }
                        }

                        loadItem(shopTab, 0);
                    }
                } else {
                    if (itemList.size() == 0) {
                        return;
                    }
                    listScroll = 0;
                    --cursor;
                    if (cursor < 0) {
                        cursor = 0;
                    }

                    // A left move that lands on cell 27 of a page goes back one page. At cursor 0
                    // the clamp keeps cursor at 0, and 0 % 28 is not 27, so the page is unchanged.
                    if (cursor % 28 == 27) {
                        --pageIndex;
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        }
                    }

                    loadItem(shopTab, 0);
                }
                break;


            case 2: //装备：强化，装备，出售
                if (isKeyTapped(524288)) {
                    subIndex = 0;
                    page = 1;
                } else if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                            switch (subIndex) {
                                case 0:
                                    // An upgradeId of 0 means the equipment has no next tier.
                                    if (equipInfo.upgradeId != 0) {
                                        page = 5;
                                        compareEquip = new EquipData(equipInfo.upgradeId);
                                    } else {
                                        showMessage("高级装备无法升级", 3);
                                    }
                                    break;
                                case 1:
                                    // With lastScreenId 13 the hero is already fixed by
                                    // cursorIndex, so the check runs here. Otherwise the hero
                                    // picker (page 6) chooses one.
                                    if (lastScreenId == 13) {
                                        HeroData hero = (HeroData) gameData.heroList.elementAt(cursorIndex);
                                        switch (hero.checkEquip(selectedItem[1])) {
                                            case 0:
                                                page = 5; //比较页
                                                return;
                                            case 1:
                                                hintText = "该装备不适合此人物";
                                                page = 4;
                                                return;
                                            case 2:
                                                hintText = "等级不足，此装备该人不能使用";
                                                page = 4;
                                                return;
                                            case 3:
                                                hintText = "未达到称号";
                                                page = 4;
                                                return;
                                            case 4:
                                                hintText = "属性不足";
                                                page = 4;
                                            // Result 4 falls through into default, which also
                                            // returns. Any result outside 0..4 returns without
                                            // changing the page.
                                            default:
                                                return;
                                        }
                                    }

                                    page = 6;
                                    break;
                                case 2:
                                    // The entry is removed from both parallel vectors at the same
                                    // index before selling, keeping itemList and itemNames the
                                    // same length.
                                    itemList.removeElementAt(cursor);
                                    itemNames.removeElementAt(cursor);
                                    categoryName = null;
                                    sellItem(selectedItem[0], selectedItem[1], selectedItem[2]);
                                    // After a sale the cursor goes back to the first entry of page
                                    // 1, because the old index may now be past the end.
                                    resetCursor();
                                    loadShopGoods(1);
                                    loadItem(shopTab, 0);
                                    showMessage("已卖出", 3);
                            }
                        }
                    } else {
                        ++subIndex;
                        if (subIndex > 2) {
                            subIndex = 0;
                        }
                    }
                } else {
                    --subIndex;
                    if (subIndex < 0) {
                        subIndex = 2;
                    }
                }
                break;


            case 3://道具商店页面
                if (isKeyTapped(524288)) {
                    subIndex = 0;
                    page = 1;
                } else if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                            switch (subIndex) {
                                case 0:
                                    // The golden key can never be used from this page; confirm on
                                    // it does nothing.
                                    if (selectedItem[1] != TextUtil.getId("金钥匙")) {
                                        if (lastScreenId == 17) {
                                            // In battle (lastScreenId 17), these four items are
                                            // refused. Any other item is handed over through
                                            // assets.pendingItem with nextScreen 12, and the shop
                                            // is closed.
                                            if (selectedItem[1] == TextUtil.getId("绿林贴") || selectedItem[1] == TextUtil.getId("江湖贴") ||
                                                    selectedItem[1] == TextUtil.getId("盟主令") || selectedItem[1] == TextUtil.getId("江湖宝典")) {
                                                showMessage("该物品战斗中无法使用", 3);
                                            } else {
                                                assets.pendingItem = itemInfo; //战斗中交易中心界面可以是用的道具
                                                assets.nextScreen = 12;
                                                leaveShop();
                                                clearTopBarImages();
                                                lastScreenId = 3;
                                                setScene(mainMenuIndex);
                                                System.gc();
                                            }
                                        } else {
                                            page = 6;
                                        }
                                    } else {
                                        return;
                                    }
                                    break;
                                case 1:
                                    itemList.removeElementAt(cursor);
                                    itemNames.removeElementAt(cursor);
                                    categoryName = null;
                                    sellItem(selectedItem[0], selectedItem[1], selectedItem[2]);
                                    resetCursor();
                                    loadShopGoods(shopTab + 1);
                                    loadItem(shopTab, 0);
                                    showMessage("已卖出", 3);
                            }
                        }
                    } else {
                        ++subIndex;
                        if (subIndex > 1) {
                            subIndex = 0;
                        }
                    }
                } else {
                    --subIndex;
                    if (subIndex < 0) {
                        subIndex = 1;
                    }
                }
                break;
            case 4: //提示信息
                // Only the back key leaves the hint page; confirm keys are consumed without a page
                // change.
                if (isKeyTapped(524288)) {
                    page = 1;
                } else if (!isKeyTapped(262144) && !isKeyTapped(32768)) {
                    return;
                }
                break;
            case 5: //比较页
                if (isKeyTapped(524288)) {
                    page = 1;
                    break;
                } else if (!isKeyTapped(262144) && !isKeyTapped(32768) && !isKeyTapped(64)) {
                    break;
                }
                // Page 5 does not track which action led here: subIndex is kept from page 2, so 0
                // means the upgrade path and 1 the equip path. Resetting subIndex before entering
                // page 5 would change which branch runs.
                switch (subIndex) {
                    case 0:
                        // The upgrade price is the last element of costs, compared against
                        // resources[2]; the same element is then subtracted, so the balance never
                        // goes below zero here.
                        if (gameData.resources[2] >= equipInfo.costs[equipInfo.costs.length - 1]) {
                            gameData.resources[2] -= equipInfo.costs[equipInfo.costs.length - 1];
                            int i = 0;
                            for (; i < itemList.size(); i++) {
                                short[] entry = (short[]) itemList.elementAt(i);
                                // The entry is matched on both its first and second fields, and
                                // only the first match is upgraded. It is changed in place, so the
                                // list element and the inventory stay in step through the
                                // remove/add pair.
                                if (entry[0] == selectedItem[0] && entry[1] == selectedItem[1]) {
                                    gameData.removeItem(1, entry[1], 1);
                                    entry[1] = equipInfo.upgradeId;
                                    gameData.addItem(1, entry[1], 1);
                                    resetCursor();
                                    loadShopGoods(1);
                                    loadItem(shopTab, 0);
                                    break;
                                }
                            }
                            showMessage("锻造成功", 3);
                        } else {
                            showMessage("精元不足", 1);
                        }
                        break;
                    case 1:
                        if (lastScreenId == 13) {
                            ((HeroData) gameData.heroList.elementAt(cursorIndex)).equip(selectedItem[1]);
                        } else {
                            ((HeroData) gameData.heroList.elementAt(charIndex)).equip(selectedItem[1]);
                        }

                        resetCursor();
                        loadShopGoods(1);
                        loadItem(shopTab, 0);
                }
                break;
            case 6:
                // Backing out of the hero picker clears charIndex, subIndex and actionMode so the
                // next visit starts fresh.
                if (isKeyTapped(524288)) {
                    charIndex = 0;
                    subIndex = 0;
                    actionMode = 0;
                    page = 1;
                } else if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                            HeroData hero = (HeroData) gameData.heroList.elementAt(charIndex);
                            // actionMode 2 means equipment: a hero that passes checkEquip goes to
                            // the compare page, where subIndex 1 equips it. Other modes fall
                            // through to item use.
                            if (actionMode == 2) {
                                switch (hero.checkEquip(selectedItem[1])) {
                                    case 0:
                                        page = 5;
                                        return;
                                    case 1:
                                        page = 4;
                                        hintText = "该装备不适合此人物";
                                        return;
                                    case 2:
                                        page = 4;
                                        hintText = "等级不足，此装备该人不能使用";
                                        return;
                                    case 3:
                                        page = 4;
                                        hintText = "未达到称号";
                                        return;
                                    case 4:
                                        page = 4;
                                        hintText = "属性不足";
                                    default:
                                        return;
                                }
                            }

                            // These four items may only be used by a hero whose name contains the
                            // given text. The break leaves the page without consuming anything.
                            if (hero.heroName.indexOf("龙扬") < 0 && (selectedItem[1] == TextUtil.getId("绿林贴") || selectedItem[1] == TextUtil.getId("江湖贴") || selectedItem[1] == TextUtil.getId("盟主令") || selectedItem[1] == TextUtil.getId("江湖宝典"))) {
                                showMessage("此物品为龙扬专属道具", 3);
                                break;
                            }

                            if (hero.useItem(selectedItem[1])) {
                                // A return of 0 resets the cursor before the list is reloaded, so
                                // the cursor is not left on a removed entry.
                                if (gameData.consumeItem(2, selectedItem[1]) == 0) {
                                    resetCursor();
                                }

                                // Using one of the four special items also saves the inventory.
                                if (selectedItem[1] == TextUtil.getId("绿林贴") || selectedItem[1] == TextUtil.getId("江湖贴") || selectedItem[1] == TextUtil.getId("盟主令") || selectedItem[1] == TextUtil.getId("江湖宝典"))
                                    gameData.saveInventory();
                                loadShopGoods(shopTab + 1);
                                loadItem(shopTab, 0);
                                showMessage("使用", 1);
                            }
                        }
                        break;
                    } else {
                        ++charIndex;
                        // charIndex cycles over menuItems2, wrapping at both ends.
                        if (charIndex >= menuItems2.length) {
                            charIndex = 0;
                        }
                        break;
                    }
                } else {
                    --charIndex;
                    if (charIndex < 0) {
                        charIndex = menuItems2.length - 1;
                    }
                }
        }

    }

    /**
     * Returns to the goods list with cursor, page and sub-menu at their first positions.
     */
    private void resetCursor() {
        pageIndex = 0;
        cursor = 0;
        subIndex = 0;
        page = 1;
    }

    /**
     * The list always gets one row per equipment slot. An empty slot adds the String placeholder
     * and a null name, so these entries are not all short[].
     */
    private void refreshEquipList() {
        itemList.removeAllElements();
        itemNames.removeAllElements();
        HeroData hero = (HeroData) gameData.heroList.elementAt(cursorIndex);

        for (int i = 0; i < equipSlots.length; ++i) {
            if (hero.equips[i] != null) {
                itemList.addElement(hero.equips[i].data);
                itemNames.addElement(TextUtil.getId(hero.equips[i].nameKey));
            } else {
                itemList.addElement("未装备");
                itemNames.addElement(null);
            }
        }

    }


}
