import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Top-level Canvas for the game.
 * Manages the game loop, rendering, input, and scene transitions.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;

    public MIDlet midlet;

    private static long frameCount;

    public static Vector entities = new Vector();

    public Vector effects = new Vector();

    /**
     * These are MIDP's system face, plain style and small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    /**
     * This is the width of one CJK ideograph. Name scrolling uses it as the step for every
     * character, so it assumes all characters have this width.
     */
    private static int charWidth = font.stringWidth("\u4e00");

    private static int ticks = 0;
    private static int keysTappedMask = 0;

    public static GameData gameData;

    protected static Camera camera;

    Controller keybd;

    public boolean battleWon;

    public byte mode;
    public byte mode2;
    public Animation dialog;
    private boolean finished = false;
    private Image arrowImage;
    public int menuIndex = 0;
    public boolean dirty = false;
    private int pageStart = 0;
    private boolean loading;
    private boolean failed = false;
    public boolean busy;
    private int animFrame;
    public static int pressCount;
    public FightScreen assets;

    private Image menuBarImage;
    private Image menuBackImage;
    private String[] menuItems2;
    private int menuSelection;
    private int cursor;
    private Vector itemList;
    private Vector itemNames;
    private Image backgroundImage;
    private Image[] tBarImages;
    private Image[] equipImages;
    private Image[] barrayImages;
    private Image[] listImages;
    private Image[] numImages;
    private Image[] buttonImages;
    private Image eBarImage;

    private int page;
    private int cursorIndex;
    int charIndex;
    private int[] equipSlots;

    /** Cursor sprite animation: frame sizes and source positions */
    private final int[] frameSizes;
    private final int[] frameSrcX;
    private final int[] frameSrcY;
    private int frameTick;
    private int frameIndex2;
    private int listScroll;
    private int arrowPhase;

    private String barrayName;
    private BattleArray barrayView;
    private String[] lines2;
    private int dialogWidth;
    private int dialogHeight;
    private boolean dialogVisible;
    private int dialogType2;
    private boolean yesSelected;
    private int dialogTicks;
    private int dialogLine;

    private String[] choiceLines;
    private String[] promptLines;
    private int choiceHeight;
    private int choiceY;
    private boolean choiceVisible;
    private int choiceSelection;
    public int lastScreenId;
    private int topBarIndex;
    private boolean redraw;
    private boolean saveSucceeded;
    private int taskTimer;
    private boolean autoBattle;
    public Scene scene;
    private boolean fightMode;
    private int[] heroStats;
    private int formationSize;
    Image bgImage;

    // ==================== List menu ====================

    private void drawListMenu(Graphics g) {
        g.drawImage(equipImages[0], 32, 82, 0);
        g.drawImage(equipImages[1], 32, 199, 0);
        g.setFont(font);
        g.setColor(16774062);

        String selectedItem = (String) itemList.elementAt(cursor);
        for (int i = 0; i < equipSlots.length; i++) {
            selectedItem = (String) itemList.elementAt(i);
            if (selectedItem != null) {
                g.setClip(0, 0, 240, 320);
                if (itemNames.elementAt(i) != null) {
                    g.drawImage((Image) itemNames.elementAt(i), 111, 94 + i * 25, 0);
                }
                // Scrolled text is clipped to the 72x105 name box. The clip is reset to the full
                // screen at the top of each row so the name image is not clipped.
                g.setClip(131, 94, 72, 105);
                if (i == cursor) {
                    // Scroll long names of the selected entry
                    if (selectedItem.length() - 4 > 0) {
                        listScroll += 2;
                        if (listScroll >= charWidth * (selectedItem.length() - 4)) {
                            listScroll = charWidth * (selectedItem.length() - 4);
                        }
                    }
                    g.drawString(selectedItem, 131 - listScroll, 94 + i * 25, 0);
                } else {
                    g.drawString(selectedItem, 131, 94 + i * 25, 0);
                }
            }
        }

        if (selectedItem != null) {
            // frameIndex2 picks both the offset and the source rectangle. frameSrcX and frameSrcY
            // must be at least as long as frameSizes, because the index wraps on
            // frameSizes.length.
            GraphicsUtil.drawRegion(g, arrowImage, 108 + frameIndex2, 91 + cursor * 25 + frameIndex2, frameSrcX[frameIndex2], frameSrcY[frameIndex2], frameSizes[frameIndex2], frameSizes[frameIndex2], 0);
        }

        // Each formation size picks a different source x in the background sheet. Any value
        // outside 1..4 draws no portrait.
        switch (formationSize) {
        case 1:
            GraphicsUtil.drawRegion(g, backgroundImage, 36, 85, 18, 0, 63, 109, 0);
            break;
        case 2:
            GraphicsUtil.drawRegion(g, backgroundImage, 36, 85, 4, 0, 63, 109, 0);
            break;
        case 3:
            GraphicsUtil.drawRegion(g, backgroundImage, 36, 85, 9, 0, 63, 109, 0);
            break;
        case 4:
            GraphicsUtil.drawRegion(g, backgroundImage, 36, 85, 15, 0, 63, 109, 0);
            break;
        }

        drawNumber(g, heroStats[0], 105, 212, 1);
        drawNumber(g, heroStats[1], 105, 229, 1);
        drawNumber(g, heroStats[2], 194, 212, 1);
        drawNumber(g, heroStats[3], 194, 229, 1);

        // The hint blinks: it is drawn only when animFrame % 4 is 3, which happens at 3 and 7 in
        // the 0..10 cycle.
        if (animFrame % 4 > 2) {
            GraphicsUtil.drawOutlinedString(g, "\u63090\u952e\u5207\u6362\u89d2\u8272", 120, 247, 17, 16711680, 16777215);
        }
    }

    private void updateMainMenu() {
        frameTick++;
        // The cursor sprite advances one frame every 5 ticks. frameTick is reset on wrap so the
        // cycle restarts cleanly.
        if (frameTick % 5 == 0) {
            frameIndex2++;
            if (frameIndex2 >= frameSizes.length) {
                frameIndex2 = 0;
                frameTick = 0;
            }
        }
        animFrame++;
        // animFrame cycles through 0..10.
        if (animFrame > 10) {
            animFrame = 0;
        }
        if (isKeyTapped(524288)) {
            clearMenuImages();
            leaveShop();
            clearTopBarImages();
            setScene(3);
            System.gc();
            return;
        }
        // Each test covers a pair of key bits. Because the tests are nested negatives, only the
        // first matching pair in this order is handled in a tick.
        if (!isKeyTapped(16384) && !isKeyTapped(128)) {
            if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        // Switching hero resets scrolling and the cursor, and wraps past the last
                        // entry back to 0.
                        if (isKeyTapped(2)) {
                            listScroll = 0;
                            cursorIndex++;
                            if (cursorIndex >= menuItems2.length) {
                                cursorIndex = 0;
                            }
                            refreshEquipList();
                            formationSize = loadHero(cursorIndex);
                            cursor = 0;
                            return;
                        }
                        if ((isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) &&
                            cursor >= 0 && cursor <= 3) {
                            lastScreenId = 13;
                            clearMenuImages();
                            leaveShop();
                            clearTopBarImages();
                            System.gc();
                            enterShop(12);
                        }
                    } else {
                        listScroll = 0;
                        cursor++;
                        if (cursor >= equipSlots.length) {
                            cursor = 0;
                            return;
                        }
                    }
                } else {
                    listScroll = 0;
                    cursor--;
                    if (cursor < 0) {
                        cursor = equipSlots.length - 1;
                        return;
                    }
                }
            } else {
                clearMenuImages();
                leaveShop();
                loadHeroMenu();
            }
        } else {
            clearMenuImages();
            leaveShop();
            enterShop(3);
        }
    }

    /** Free list menu images */
    private void clearMenuImages() {
        // Dropping the references lets the images be collected; callers follow up with
        // System.gc().
        equipImages = null;
        numImages = null;
        arrowImage = null;
    }

    /**
     * The outline is made by drawing the character offset by 1 pixel in four directions, then
     * drawing the fill colour on top.
     */
    private static void drawOutlinedChar(Graphics g, char ch, int x, int y, int anchor, int outlineColor, int fillColor) {
        g.setColor(outlineColor);
        g.drawChar(ch, x - 1, y, 0);
        g.drawChar(ch, x + 1, y, 0);
        g.drawChar(ch, x, y - 1, 0);
        g.drawChar(ch, x, y + 1, 0);
        g.setColor(fillColor);
        g.drawChar(ch, x, y, 0);
    }

    /** Detail panel (array details) */
    private void drawDetailPanel(Graphics g) {
        g.setFont(font);
        g.drawImage(barrayImages[0], 32, 82, 0);
        g.drawImage(barrayImages[1], 99, 82, 0);
        g.drawImage(barrayImages[2], 32, 197, 0);
        g.drawImage(barrayImages[3], 32, 221, 0);
        g.drawImage(barrayImages[4], 35, 102, 0);

        GraphicsUtil.drawRegion(g, barrayImages[5], 39, 87 - arrowPhase, 0, 0, 21, 12, 0);
        GraphicsUtil.drawRegion(g, barrayImages[5], 39, 180 + arrowPhase, 0, 12, 21, 12, 0);

        g.setColor(16432428);
        g.drawString("\u7cbe\u5143\uff1a" + gameData.resources[2], 120, 247, 17);

        String arrayName;
        String arrayType;

        // Names containing this substring are shown whole with no prefix. All other names are
        // split into a two-character type and the rest. Those names need at least 2 characters,
        // otherwise substring or charAt(1) throws.
        if (barrayName.indexOf("\u957f\u86c7\u9635") >= 0) {
            arrayName = barrayName;
            arrayType = "";
        } else {
            arrayName = barrayName.substring(2);
            arrayType = barrayName.substring(0, 2);
        }

        int lineHeight = fontHeight + 4;

        for (int c2 = 0; c2 < arrayName.length(); ++c2) {
            drawOutlinedChar(g, arrayName.charAt(c2), 40, 105 + c2 * lineHeight, 0, 16777215, 0);
        }

        // For the whole-name case arrayName equals barrayName, so the two prefix characters are
        // drawn only when a prefix was split off.
        if (arrayName.indexOf("\u957f\u86c7\u9635") < 0) {
            drawOutlinedChar(g, arrayType.charAt(0), 71, 105, 0, 16777215, 16711680);
            drawOutlinedChar(g, arrayType.charAt(1), 71, lineHeight + 105, 0, 16777215, 16711680);
        }

        // The outer loop steps x by 31 per column and the inner loop steps y by 27 per row.
        for (int row = 0; row < barrayView.columns; ++row) {
            for (int col = 0; col < barrayView.rows; ++col) {
                GraphicsUtil.drawRegion(g, barrayImages[6], 112 + row * 31, 103 + col * 27, 62, 0, 18, 18, 0);
            }
        }

        // Slot indices are column-major: slot / rows is the column and slot % rows is the row.
        // With 3 rows, slot 7 is column 2, row 1, drawn at x 174, y 114. Markers sit 16 pixels
        // above the grid cells (87 versus 103).
        GraphicsUtil.drawRegion(g, barrayImages[6], 112 + barrayView.slots[0] / barrayView.rows * 31, 87 + barrayView.slots[0] % barrayView.rows * 27, 43, 0, 19, 18, 0);
        GraphicsUtil.drawRegion(g, barrayImages[6], 114 + barrayView.slots[1] / barrayView.rows * 31, 87 + barrayView.slots[1] % barrayView.rows * 27, 15, 0, 14, 18, 0);
        GraphicsUtil.drawRegion(g, barrayImages[6], 114 + barrayView.slots[2] / barrayView.rows * 31, 87 + barrayView.slots[2] % barrayView.rows * 27, 29, 0, 14, 18, 0);
        GraphicsUtil.drawRegion(g, barrayImages[6], 113 + barrayView.slots[3] / barrayView.rows * 31, 87 + barrayView.slots[3] % barrayView.rows * 27, 0, 0, 15, 18, 0);

        g.setColor(0);
        String skillData = TextUtil.skillName(barrayView.skills[0]);

        if (barrayName.equals("\u957f\u86c7\u9635") || barrayName.indexOf("\u864e\u9635") >= 0 || barrayName.indexOf("\u4e7e\u5764\u9635") >= 0) {
            g.drawString("\u7fa4\u653b\u7279\u6280:" + skillData, 120, 197, 17);
        } else if (barrayName.indexOf("\u718a\u9635") >= 0 || barrayName.indexOf("\u9e70\u9635") >= 0 || barrayName.indexOf("\u96c1\u9635") >= 0) {
            g.drawString("\u5355\u653b\u7279\u6280:" + skillData, 120, 197, 17);
        }

        String advancedDesc = "";

        if (!barrayName.equals("\u957f\u86c7\u9635") && barrayName.indexOf("\u9ad8\u7ea7") < 0) {
            advancedDesc = barrayName + "\uff1a\u5347\u7ea7\u9700\u8981100\u7cbe\u5143\uff0c";
        }

        drawScrollingText(g, 0, advancedDesc + barrayView.description, 32, 221, barrayImages[3].getWidth(), barrayImages[3].getHeight());
    }

    private void updateDetailInput() {
        ++arrowPhase;
        // arrowPhase runs 0..3 and pushes the up arrow up and the down arrow down by that many
        // pixels.
        if (arrowPhase > 3) {
            arrowPhase = 0;
        }

        if (isKeyTapped(524288)) {
            barrayImages = null;
            leaveShop();
            clearTopBarImages();
            // When this screen was entered from screen 17, escape returns there and then sets
            // lastScreenId to 28.
            if (lastScreenId == 17) {
                setScene(lastScreenId);
                lastScreenId = 28;
            } else {
                setScene(3);
            }
            System.gc();
            return;
        }
        if (!isKeyTapped(16384) && !isKeyTapped(128)) {
            if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                if (isKeyTapped(2048) || isKeyTapped(8)) {
                    listScroll = 0;
                    menuSelection--;
                    if (menuSelection < 0) {
                        // Wrapping uses size() - 1, so battleArrays must not be empty, otherwise
                        // elementAt receives -1.
                        menuSelection = gameData.battleArrays.size() - 1;
                    }
                    barrayName = (String) gameData.battleArrays.elementAt(menuSelection);
                    barrayView = new BattleArray(TextUtil.arrayData(barrayName));
                    return;
                }
                if (isKeyTapped(4096) || isKeyTapped(512)) {
                    listScroll = 0;
                    ++menuSelection;
                    if (menuSelection >= gameData.battleArrays.size()) {
                        menuSelection = 0;
                    }
                    barrayName = (String) gameData.battleArrays.elementAt(menuSelection);
                    barrayView = new BattleArray(TextUtil.arrayData(barrayName));
                    return;
                }
                if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                    if (lastScreenId == 17) {
                        // When entered from screen 17, confirm applies the chosen array to the
                        // fight instead of upgrading it.
                        FightScreen.instance.setBattleArray(barrayView.id);
                        barrayImages = null;
                        leaveShop();
                        clearTopBarImages();
                        setScene(lastScreenId);
                        lastScreenId = 28;
                        System.gc();
                        return;
                    }
                    // An upgradeId of 0 means there is no upgrade. The cost is checked before it
                    // is deducted, so this path never drives resources[2] below 0.
                    if (barrayView.upgradeId != 0) {
                        if (gameData.resources[2] >= 100) {
                            gameData.resources[2] -= 100;
                            gameData.addBattleArray(TextUtil.arrayName(barrayView.upgradeId), true);
                            showMessage(barrayName + "已升级，消耗100精元", 3);
                            // The entry at the same index is reread so the view reflects the list
                            // after addBattleArray.
                            barrayName = (String) gameData.battleArrays.elementAt(menuSelection);
                            barrayView = new BattleArray(TextUtil.arrayData(barrayName));
                            return;
                        }
                        showMessage("\u7cbe\u5143\u4e0d\u8db3", 1);
                        return;
                    }
                    if (barrayName.indexOf("\u957f\u86c7\u9635") >= 0) {
                        showMessage("\u8fd9\u4e2a\u9635\u6cd5\u6ca1\u6709\u9ad8\u7b49\u7ea7", 1);
                        return;
                    }
                    showMessage("\u9ad8\u7ea7\u9635\u6cd5无法升级", 1);
                }
            } else if (lastScreenId != 17) {
                barrayImages = null;
                leaveShop();
                clearTopBarImages();
                System.gc();
                enterShop(3);
            }
        } else if (lastScreenId != 17) {
            barrayImages = null;
            leaveShop();
            clearTopBarImages();
            System.gc();
            openSystemMenu();
        }
    }

    /** Main menu list */
    private void drawMenuList(Graphics g) {
        g.drawImage(menuBackImage, 120, 82, 17);
        // Each entry's slice of the sheet is the sheet height divided by the item count, with 7
        // extra pixels between rows. A 100-pixel sheet with 5 items gives 20-pixel slices on a
        // 27-pixel pitch.
        int itemHeight = listImages[0].getHeight() / menuItems2.length + 7;

        // Shift binds more loosely than minus, so this is (240 - width) / 2, which centres the
        // sheet on the 240-pixel-wide screen. A 200-pixel sheet gives 20.
        int listX = 240 - listImages[0].getWidth() >> 1;
        // Same precedence rule: the whole list block is centred on the 320-pixel height and then
        // moved down 12 pixels. For example, 5 items with a 27-pixel pitch give (320 - 135) / 2 +
        // 12 = 104.
        int listY = (320 - itemHeight * menuItems2.length >> 1) + 12;
        int barX = 240 - menuBarImage.getWidth() >> 1;
        int rowHeight = listImages[0].getHeight() / menuItems2.length;

        for (int i = 0; i < menuItems2.length; i++) {
            // The selected row is skipped here so that it can be drawn after the highlight bar, on
            // top of it.
            if (i != menuSelection) {
                GraphicsUtil.drawRegion(g, listImages[0], listX, itemHeight * i + listY, 0, i * rowHeight, listImages[0].getWidth(), rowHeight, 0);
            }
        }

        g.drawImage(menuBarImage, barX, itemHeight * menuSelection + listY - 4, 0);

        // itemHeight - 7 equals rowHeight, so the highlighted slice lines up with the plain
        // slices. The width comes from listImages[0], so both sheets are expected to have the same
        // layout.
        GraphicsUtil.drawRegion(g, listImages[1], listX, itemHeight * menuSelection + listY, 0, menuSelection * (itemHeight - 7), listImages[0].getWidth(), itemHeight - 7, 0);
        g.drawImage(arrowImage, barX, itemHeight * menuSelection + listY, 24);
    }

    private void updateOptionMenu() {
        if (battleWon) {
            onBattleWon();
            return;
        }
        if (saveSucceeded) {
            // After a successful save, input is held back for about 20 ticks before the save flags
            // clear.
            if (taskTimer++ > 20) {
                taskTimer = 0;
                redraw = false;
                saveSucceeded = false;
            }
        }
        // This is checked again because the block above may have just cleared the flag, which lets
        // input through on this tick.
        if (saveSucceeded) {
            return;
        }
        if (isKeyTapped(524288)) {
            clearOptionImages();
            leaveShop();
            clearTopBarImages();
            setScene(3);
            System.gc();
        } else if (!isKeyTapped(16384) && !isKeyTapped(128)) {
            if (!isKeyTapped(8192) && !isKeyTapped(32)) {
                if (!isKeyTapped(2048) && !isKeyTapped(8)) {
                    if (!isKeyTapped(4096) && !isKeyTapped(512)) {
                        if (isKeyTapped(262144) || isKeyTapped(32768) || isKeyTapped(64)) {
                            switch (menuSelection) {
                            case 0:
                                clearOptionImages();
                                leaveShop();
                                clearTopBarImages();
                                setScene(3);
                                System.gc();
                                return;
                            case 1:
                                showMenu(3);
                                return;
                            case 2:
                                // When mode2 > 0, redraw stays true from startBattle. That blocks
                                // a second save while the first save's state is still showing.
                                if (mode2 > 0) {
                                    if (saveSucceeded) {
                                        redraw = false;
                                        saveSucceeded = false;
                                        taskTimer = 0;
                                        return;
                                    }
                                    if (!redraw) {
                                        startBattle(1);
                                        return;
                                    }
                                } else {
                                    openPanel(2, 5);
                                }
                                return;
                            case 3:
                                // Loading is allowed only if a "hero" record exists.
                                if (!GraphicsUtil.recordExists("hero")) {
                                    showMessage("没有存档", 3);
                                    return;
                                }
                                // Images are released and the flags are set before the loader
                                // thread starts, so the thread sees the new state.
                                releaseImages();
                                failed = true;
                                loading = false;
                                autoBattle = false;
                                fightMode = true;
                                setScene(8);
                                new AutoBattleThread(this).start();
                                return;
                            case 4:
                                lastScreenId = 27;
                                setScene(5);
                                return;
                            case 5:
                                // The help file is read as a single UTF string. On IOException the
                                // screen stays as it is.
                                DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/help.bin"));
                                try {
                                    setTextPages(dataIn.readUTF(), 27, "\u5e2e\u52a9");
                                } catch (IOException e1) {
                                }
                                return;
                            case 6:
                                clearOptionImages();
                                leaveShop();
                                clearTopBarImages();
                                System.gc();
                                resetCounters();
                                showMainMenu(true);
                                return;
                            }
                        }
                        return;
                    } else {
                        menuSelection++;
                        if (menuSelection >= menuItems2.length) {
                            menuSelection = 0;
                            return;
                        }
                    }
                } else {
                    --menuSelection;
                    if (menuSelection < 0) {
                        menuSelection = menuItems2.length - 1;
                        return;
                    }
                }
            } else {
                clearOptionImages();
                leaveShop();
                openBarracks();
            }
        } else {
            clearOptionImages();
            leaveShop();
            loadHeroMenu();
        }
    }

    private void clearOptionImages() {
        menuBarImage = null;
        menuBackImage = null;
        arrowImage = null;
        listImages = null;
    }

    public final void showMessage(String message, int type) {
        lines2 = null;
        pageStart = 0;
        dialogTicks = 0;
        dialogLine = 0;
        this.dialogType2 = type;
        // Opening a message resets paging and wraps the text to 162 pixels.
        lines2 = GraphicsUtil.wrapText(font, message, 162);
        dialogWidth = 83;
        dialogHeight = 22;
        yesSelected = true;
        dialogVisible = true;
    }

    private void drawMessage(Graphics g) {
        int panelX = 240 - dialogWidth >> 1;
        int panelY = 320 - dialogHeight >> 1;
        drawFrame(g, panelX, panelY, dialogWidth, dialogHeight, 0);

        // For the first 6 dialog ticks only the frame is drawn.
        if (dialogTicks < 6) return;

        int textX = panelX + 8;
        int textY = panelY + 5;
        // At most two wrapped lines are shown, starting at pageStart.
        int endIdx = pageStart + 2;
        int lineStart = pageStart;

        for (int i = 0; lineStart < endIdx && lineStart < lines2.length; i++) {
            GraphicsUtil.drawOutlinedString(g, lines2[pageStart + i], textX, textY + i * fontHeight, 0, 16777215, 4330753);
            lineStart++;
        }

        // Type 2 is a two-option prompt: the selected option is drawn white and the other grey.
        if (dialogType2 == 2) {
            // Yes/No prompt
            if (!yesSelected) {
                g.setColor(11184810);
                g.drawString("\u662f", 100, textY + fontHeight, 17);
                g.setColor(16777215);
                g.drawString("\u5426", 140, textY + fontHeight, 17);
            } else {
                g.setColor(16777215);
                g.drawString("\u662f", 100, textY + fontHeight, 17);
                g.setColor(11184810);
                g.drawString("\u5426", 140, textY + fontHeight, 17);
            }
        }
    }

    public final void showChoice(String prompt, String options) {
        promptLines = GraphicsUtil.wrapText(font, prompt, 200);
        choiceLines = GraphicsUtil.wrapText(font, options, 200);
        // Height is the total line count times fontHeight plus 15 pixels of padding, anchored to
        // the bottom of the screen. One prompt line and 3 options at a 12-pixel font give 63, so y
        // is 257.
        choiceHeight = (choiceLines.length + promptLines.length) * fontHeight + 15;
        choiceY = 320 - choiceHeight;
        choiceVisible = true;
        choiceSelection = 0;
    }

    private void drawChoice(Graphics g) {
        drawFrame(g, 0, choiceY, 240, choiceHeight, 0);
        g.setColor(255, 255, 255);

        int lineY = choiceY;
        int textX = 20;
        int i = 0;

        while (i < promptLines.length) {
            g.drawString(promptLines[i], textX, lineY + 8 + i * fontHeight, 0);
            i++;
        }

        i = 0;
        while (i < choiceLines.length) {
            if (i != choiceSelection) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(16771590);
            }
            g.drawString(choiceLines[i], textX, lineY + 8 + (i + promptLines.length) * fontHeight, 0);
            i++;
        }
    }

    private void drawTopBar(Graphics g) {
        // Tabs are not drawn for screen 17. The clip limits the second image to the single
        // 35-pixel tab at topBarIndex, so only that tab shows highlighted.
        if (lastScreenId != 17) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(tBarImages[0], 32, 61, 0);
            g.setClip(32 + topBarIndex * 35, 61, 35, 21);
            g.drawImage(tBarImages[1], 32, 61, 0);
        }

        g.setClip(0, 0, 240, 320);
        g.drawImage(eBarImage, 32, 246, 0);

        switch (menuIndex) {
            case 9:
                // topBarIndex is set after the tabs have already been drawn, so a change first
                // shows on the next frame.
                topBarIndex = 0;
                drawPair(g, null, buttonImages[6], 1);
                break;
            case 12:
                topBarIndex = 2;
                switch (page) {
                    case 0:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 1:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 2:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 3:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 4:
                        drawPair(g, null, buttonImages[6], 1);
                        break;
                    case 5:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    case 6:
                        drawPair(g, buttonImages[0], buttonImages[6], 1);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                topBarIndex = 1;
                drawPair(g, buttonImages[3], buttonImages[6], 1);
                break;
            case 27:
                topBarIndex = 4;
                drawPair(g, buttonImages[0], buttonImages[6], 1);
                break;
            case 28:
                topBarIndex = 3;
                if (lastScreenId == 17) {
                    drawPair(g, buttonImages[0], buttonImages[6], 1);
                } else {
                    drawPair(g, buttonImages[5], buttonImages[6], 1);
                }
                break;
            default:
                break;
        }
    }

    private void clearTopBarImages() {
        tBarImages = null;
        eBarImage = null;
        buttonImages = null;
    }

    public final void startBattle(int battleId) {
        // redraw is set and the screen repainted synchronously so the saving state is visible
        // before the blocking writes.
        redraw = true;
        repaint();
        serviceRepaints();
        try {
            gameData.save(1);
            camera.save(1);
            GraphicsUtil.saveRecord(FaceLoader.npcData, "npc", 1);
            GraphicsUtil.saveRecord(MenuText.taskData, "task", 1);
            // Success is flagged only when all four saves complete. A failure part-way does not
            // undo the earlier writes.
            saveSucceeded = true;
        } catch (Exception e) {
            saveSucceeded = false;
            e.printStackTrace();
        }
    }

    public final void markFinished() {
        finished = true;
    }
}
