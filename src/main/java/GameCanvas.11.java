import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
	public MIDlet midlet;
	private static long frameCount;
	private static boolean hasPendingTasks = false;

	public static Vector entities = new Vector();
	public Vector items = new Vector();
	public Vector effects = new Vector();
	private Vector hints = new Vector();
	private boolean quitRequested = false;

	public abstract void updateScene();

	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();

	/**
	 * Width of one full-width CJK glyph. It is the per-character step for typed text and the
	 * column width for vertical text.
	 */
	private static int charWidth = font.stringWidth("一");

	private static int keysTappedMask = 0;

	private Image[] barImages;

	public static GameData gameData;
	protected static Camera camera;

    Controller camera2;

	public byte formationLevel;
	public byte mode2;

	public int phase;

	public Animation backdrop2;

	public Animation dialog;

	public Animation cursor3;

	public boolean busy2 = false;

	private Image bgImage2;

	private Image endBackImage;

	private Image digitsImage;
	private Image frameImage;
	private Image arrowImage;
	private Image[] bgBands;

	private int scrollY = 0;

	int dialogMode = 1;

	private int dialogIndex = 0;

	private int bottomY;

	private Animation bannerSprite;
	private Animation leafAnim;
	private Animation leafAnim2;

	private int bannerFrame;

	private int muningAnimFrame;

	private int leafAnimY;

	public int menuIndex = 0;

	private boolean awaitingInput;

	private int charsPerLine;

	public static int actorIndex = 0;

	public boolean dialogActive;

	private int animFrame;

	private String[] dialogLines2;

	public FightScreen assets;

	private String[] menuItems2;

	private Image backgroundImage;

	private Image[] stateImages;

	private Image[] numImages;

	private int cursorIndex;

	private int[] cachedIds;

	public int lastScreenId;

	private int dialogIndex2;

	private boolean fadeFinished;

	private boolean effectForward;

	private int curtainHeight;

	private int fadeAction;

	private boolean autoBattle;

	public Scene scene;

	private String[] lines3;

	private DrawItem[] orderedSprites;

	private Vector frontSprites;
	private Vector backSprites;

	private int actorDrawLimit;

	private int[] heroStats;

	private int formationSize;

	private int textMode;

	private int textOffset;

	private int textEnd;

	private int textBase;

	private Animation textAnim;

	private long textStartTime;

    protected int[] pendingArgs;

	public boolean finished;

	int dialogType;

	public ResourceReader audio;

    /**
     * Works in two halves. While a line is on screen it waits for the dialog to close and then
     * advances dialogMode; otherwise it shows the line for the current dialogMode. Battles 52 and
     * 6 have multi-step scripts, and any other battle has only step 0.
     */
    private void stepScript() {
        if (awaitingInput) {
            updateDialog();
            if (!awaitingInput) {
                if (assets.battleId == 52) {
                    switch (dialogMode) {
                        case 0:
                            dialogMode = 1;
                            break;
                        case 1:
                            dialogMode = 2;
                            break;
                        case 2:
                            assets.setFormation(TextUtil.lookup("初级虎阵"));
                            showMessage("阵法变更为虎阵", 3);
                            dialogMode = 3;
                            break;
                        case 3:
                            assets.selection = 4;
                            assets.setArrayOffset(assets.selection);
                            assets.state = 0;
                            dialogMode = 4;
                            break;
                        case 5:
                            assets.resetTurn();
                            dialogActive = false;
                            showMessage("亲自操作战斗", 3);
                            break;
                    }
                } else if (assets.battleId == 6) {
                    // A formationLevel of zero or below runs the long script through step 7;
                    // otherwise there are only three steps.
                    if (formationLevel <= 0) {
                        switch (dialogMode) {
                            case 0:
                                dialogMode = 1;
                                break;
                            case 1:
                                dialogMode = 2;
                                break;
                            case 2:
                                dialogMode = 3;
                                break;
                            case 3:
                                // Step 8 has no case in either half, so the script idles until
                                // enterBattle sets a new step.
                                dialogMode = 8;
                                setStep(7, 0);
                                assets.state = 14;
                                break;
                            case 4:
                                dialogMode = 5;
                                break;
                            case 5:
                                dialogMode = 6;
                                break;
                            case 6:
                                dialogMode = 8;
                                assets.resetTurn();
                                dialogActive = false;
                                break;
                            case 7:
                                assets.state = 10;
                                dialogActive = false;
                                break;
                        }
                    } else {
                        switch (dialogMode) {
                            case 0:
                                dialogMode = 1;
                                break;
                            case 1:
                                dialogMode = 2;
                                break;
                            case 2:
                                dialogMode = 8;
                                assets.resetTurn();
                                dialogActive = false;
                                break;
                        }
                    }
                } else if (dialogMode == 0) {
                    assets.state = 10;
                    dialogActive = false;
                }
            }
        } else {
            if (assets.battleId == 52) {
                switch (dialogMode) {
                    case 0:
                        showDialog(dialogLines2[0], true);
                        break;
                    case 1:
                        showDialog(dialogLines2[1], true);
                        break;
                    case 2:
                        showDialog(dialogLines2[2], true);
                        break;
                    case 3:
                        showDialog(dialogLines2[3], true);
                        break;
                    // Step 5 shows the fifth line, dialogLines2[4]. Step 4 has no case in this
                    // battle.
                    case 5:
                        showDialog(dialogLines2[4], true);
                        break;
                }
            } else if (assets.battleId == 6) {
                switch (dialogMode) {
                    case 0:
                        showDialog(dialogLines2[0], true);
                        break;
                    case 1:
                        showDialog(dialogLines2[1], true);
                        break;
                    case 2:
                        showDialog(dialogLines2[2], true);
                        break;
                    case 3:
                        showDialog(dialogLines2[3], true);
                        break;
                    case 4:
                        showDialog(dialogLines2[4], true);
                        break;
                    case 5:
                        showDialog(dialogLines2[5], true);
                        break;
                    case 6:
                        showDialog(dialogLines2[6], true);
                        break;
                    case 7:
                        showDialog(dialogLines2[7], true);
                        break;
                }
            } else if (dialogMode == 0) {
                showDialog(dialogLines2[0], true);
            }
        }
    }

    private void enterBattle() {
        if (assets.battleId == 6) {
            // The first entry into battle 6 only queues step 4 without opening the dialog. Later
            // entries open it at step 7, and dialogIndex records that the first entry happened.
            if (dialogIndex == 0) {
                dialogIndex = 1;
                dialogMode = 4;
            } else {
                dialogActive = true;
                assets.state = 11;
                dialogMode = 7;
            }
        } else {
            dialogActive = true;
            assets.state = 11;
            dialogMode = 0;
        }
    }

    public final void resetScene() {
        // Lists and every cache are emptied and collected before the ending images load, so memory
        // is freed first. endBackImage is loaded once and kept.
        entities.removeAllElements();
        items.removeAllElements();
        effects.removeAllElements();
        hints.removeAllElements();
        ResourceCache.cache.clear();
        Animation.imageCache.clear();
        Animation.dataCache.clear();
        camera.reset();
        System.gc();
        if (endBackImage == null) {
            endBackImage = GraphicsUtil.loadImage("/other/endback.png");
        }
        bannerSprite = new Animation("end.bin");
        bannerFrame = 298;
        leafAnim = new Animation("muning.bin");
        muningAnimFrame = 9;
        leafAnim2 = new Animation("leaf.bin");
        leafAnimY = 301;
        scrollY = 0;
        bottomY = 248;
        dialogIndex2 = 0;
        releaseMusic();
        scene = new Scene("0");
        setScene(31);
        if (scene != null) {
            scene.start();
        }
    }

    private void resetFade(int mode) {
        // Starts closing from fully open. With fadeAction 3, updateFade starts the auto battle
        // when the bars meet.
        effectForward = false;
        curtainHeight = 0;
        fadeFinished = false;
        fadeAction = 3;
    }

    /**
     * The curtain moves 13 px per call. Either direction takes 14 calls: 13 steps overshoot to 169
     * or to -9, and the next call marks it finished.
     */
    private final void updateFade() {
        if (effectForward) {
            if (curtainHeight <= 0) {
                fadeFinished = true;
                clearKeys();
                if (scene != null) {
                    scene.start();
                }
            } else {
                curtainHeight -= 13;
            }
        } else if (curtainHeight >= 160) {
            fadeFinished = true;
            clearKeys();
        } else {
            curtainHeight += 13;
        }
        // Once the bars have met, fadeAction picks what follows. 2 returns to the main menu, and 3
        // starts the auto battle on its own thread.
        if (fadeFinished && !effectForward) {
            if (fadeAction == 2) {
                showMainMenu(true);
            } else if (fadeAction == 3) {
                autoBattle = true;
                setScene(8);
                new AutoBattleThread(this).start();
            }
        }
    }

    // Black bars closing in from the top and bottom edges.
    private void drawFadeBars(Graphics graphics) {
        graphics.setGrayScale(0);
        // Each bar is curtainHeight tall on a 240x320 screen, so at 160 they meet and cover it.
        // The clip is reset so an earlier clip cannot cut the bars.
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, curtainHeight);
        graphics.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
    }

    private void releaseImages() {
        // Dropping the references lets the following System.gc reclaim the images.
        bgImage2 = null;
        digitsImage = null;
        frameImage = null;
        arrowImage = null;
        bgBands = null;
        barImages = null;
        releaseMusic();
        System.gc();
    }

    private void drawLayer(Graphics graphics, int layer) {
        // Layer numbers come from sortSprites. Nothing is drawn while busy2 is set.
        if (busy2) {
            return;
        }
        for (int index = 0; index < items.size(); index++) {
            ResourceCache sprite;
            if ((sprite = (ResourceCache) items.elementAt(index)).layer == layer) {
                sprite.draw(graphics);
            }
        }
    }

    // Sorts depth-sorted actors by their Y and assigns each item the layer it is drawn in.
    private void sortSprites() {
        synchronized (entities) {
            // With no entities this returns before touching items, so item layers keep their last
            // values.
            if ((actorDrawLimit = entities.size()) == 0) {
                return;
            }
            for (int index = 0; index < actorDrawLimit; index++) {
                Actor actor;
                if ((actor = (Actor) entities.elementAt(index)).depthSorted) {
                    frontSprites.addElement(actor);
                } else {
                    backSprites.addElement(actor);
                }
            }
            actorDrawLimit = frontSprites.size();
            orderedSprites = new DrawItem[actorDrawLimit];
            frontSprites.copyInto(orderedSprites);
            // Exchange sort, quadratic and not stable, so actors with equal sortY may change order
            // between calls.
            for (int index = 0; index < orderedSprites.length - 1; index++) {
                for (int next = index + 1; next < orderedSprites.length; next++) {
                    if (orderedSprites[index].sortY > orderedSprites[next].sortY) {
                        DrawItem swap = orderedSprites[index];
                        orderedSprites[index] = orderedSprites[next];
                        orderedSprites[next] = swap;
                    }
                }
            }
            // Rebuilds the list as the depth-sorted actors in ascending sortY, followed by the
            // other actors in their old order. The lock keeps other holders of it from seeing the
            // list half filled.
            entities.removeAllElements();
            for (int index = 0; index < orderedSprites.length; index++) {
                int rank = orderedSprites[index].sortY;
                int next = index + 1;
                GameCanvas self = this;
                // Each item ends with a layer equal to the number of sorted actors whose sortY is
                // below its baseY, because later, larger ranks overwrite earlier ones. With actors
                // at 10, 20 and 30, an item at baseY 25 gets layer 2, and one at 5 gets layer 0
                // from the first pass.
                for (int k = 0; k < self.items.size(); k++) {
                    ResourceCache sprite;
                    if ((sprite = (ResourceCache) self.items.elementAt(k)).baseY > rank) {
                        sprite.layer = next;
                    } else if (next == 1) {
                        sprite.layer = next - 1;
                    }
                }
                entities.addElement(orderedSprites[index]);
            }
            for (int index = 0; index < backSprites.size(); index++) {
                entities.addElement(backSprites.elementAt(index));
            }
            frontSprites.removeAllElements();
            backSprites.removeAllElements();
            orderedSprites = null;
            return;
        }
    }

    /**
     * heroStats[i] holds the hero's stat for cachedIds[i], mapped through statKeys and slotOf.
     * Returns heroId, and ids other than 1 to 4 leave backgroundImage null.
     */
    private int loadHero(int heroIndex) {
        heroStats = new int[cachedIds.length];
        HeroData hero = (HeroData) gameData.heroes.elementAt(heroIndex);
        for (int i = 0; i < cachedIds.length; i++) {
            int slot = HeroData.slotOf(HeroData.statKeys[cachedIds[i]]);
            heroStats[i] = hero.stats[slot];
        }
        backgroundImage = null;
        switch (hero.heroId) {
            case 1:
                backgroundImage = GraphicsUtil.loadImage("/npc/hero1.png");
                break;
            case 2:
                backgroundImage = GraphicsUtil.loadImage("/npc/lingyun.png");
                break;
            case 3:
                backgroundImage = GraphicsUtil.loadImage("/npc/muning.png");
                break;
            case 4:
                backgroundImage = GraphicsUtil.loadImage("/npc/qinger.png");
                break;
        }
        return hero.heroId;
    }

    public final void loadHeroMenu() {
        animFrame = 0;
        loadBars();
        // Loaded only once, then kept until releaseHeroImages.
        if (stateImages == null) {
            stateImages = new Image[4];
            for (int i = 0; i < stateImages.length; i++) {
                stateImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/state").append(i).append(".png").toString());
            }
        }
        if (numImages == null) {
            numImages = new Image[2];
            for (int i = 0; i < numImages.length; i++) {
                numImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/num").append(i).append(".png").toString());
            }
        }
        menuItems2 = new String[gameData.heroes.size()];
        for (int i = 0; i < menuItems2.length; i++) {
            menuItems2[i] = ((HeroData) gameData.heroes.elementAt(i)).name;
        }
        // ids[1] keeps the array default 0, so heroStats[1] reads statKeys[0].
        int[] ids = new int[7];
        ids[0] = 11;
        ids[2] = 1;
        ids[3] = 3;
        ids[4] = 5;
        ids[5] = 7;
        ids[6] = 8;
        cachedIds = ids;
        // menuIndex 3 always opens on the first hero; otherwise the last cursor position is kept.
        if (menuIndex == 3) {
            cursorIndex = 0;
        }
        formationSize = loadHero(cursorIndex);
        setScene(9);
    }

    private void drawHeroMenu(Graphics graphics) {
        graphics.drawImage(stateImages[0], 32, 82, 0);
        graphics.drawImage(stateImages[1], 32, 112, 0);
        graphics.drawImage(stateImages[2], 105, 112, 0);
        graphics.drawImage(stateImages[3], 32, 217, 0);
        // formationSize holds the heroId returned by loadHero. Only hero 1 also shows a title and
        // heroStats[0].
        switch (formationSize) {
            case 1:
                GraphicsUtil.drawRegion(graphics, backgroundImage, 36, 114, 18, 0, 64, 100, 0);
                // stats[3] is 1-based: the value 1 picks titles[0].
                GraphicsUtil.drawString(graphics, TextUtil.titles[gameData.stats[3] - 1], 85, 89, 0, 0, 16098127);
                drawNumber(graphics, heroStats[0], 194, 94, 0);
                break;
            case 2:
                GraphicsUtil.drawRegion(graphics, backgroundImage, 36, 114, 4, 0, 64, 100, 0);
                break;
            case 3:
                GraphicsUtil.drawRegion(graphics, backgroundImage, 36, 114, 9, 0, 64, 100, 0);
                break;
            case 4:
                GraphicsUtil.drawRegion(graphics, backgroundImage, 36, 114, 15, 0, 64, 100, 0);
                break;
        }
        graphics.setFont(font);
        // heroStats[1] to heroStats[6] are drawn as six rows 17 px apart, from y 118 to 203.
        for (int i = 0; i < 6; i++) {
            drawNumber(graphics, heroStats[i + 1], 186, 118 + i * 17, 1);
        }
        drawNumber(graphics, gameData.stats[2], 95, 230, 0);
        drawNumber(graphics, gameData.stats[0], 188, 230, 0);
        // animFrame % 4 > 2 holds only at 3, so the hint shows one frame in four. Anchor 17 is
        // HCENTER|TOP, with red text on white.
        if (animFrame % 4 > 2) {
            GraphicsUtil.drawString(graphics, "按0键切换角色", 120, 247, 17, 16711680, 16777215);
        }
    }

    private void releaseHeroImages() {
        stateImages = null;
        numImages = null;
    }

    /**
     * Mode 0 types the text out one character per update. Modes 1 and 2 open the curtain and show
     * an animation (mode 2 adds vertical text), then close it and return to screenId.
     */
    public final void showText(String text, int screenId, int mode, String imageName) {
        lastScreenId = screenId;
        this.textMode = mode;
        switch (this.textMode) {
            case 0: {
                lines3 = GraphicsUtil.wrapText(font, text, 210);
                textOffset = 0;
                textEnd = text.length();
                int height;
                // Text shorter than the screen is centred vertically. Taller text starts at the
                // top, and updateText scrolls it.
                if ((height = lines3.length * fontHeight) <= 320) {
                    textBase = (320 - height) / 2;
                } else {
                    textBase = 0;
                }
                // charsPerLine counts the full-width characters that fit in 210 px, for example 17
                // with a 12-px glyph. drawText reveals each line by that count.
                charsPerLine = 210 / charWidth;
                textAnim = null;
                break;
            }
            case 1: {
                lines3 = null;
                textAnim = new Animation(imageName);
                effectForward = true;
                curtainHeight = 160;
                fadeFinished = false;
                break;
            }
            case 2: {
                lines3 = GraphicsUtil.wrapText(font, text, 240);
                textAnim = new Animation(imageName);
                int height;
                // Columns are charWidth wide. If all fit in 240 px they are centred and revealed
                // right to left until textOffset reaches 0. Otherwise textOffset runs from 240
                // down to the negative 240 - height, scrolling the text.
                if ((height = lines3.length * charWidth) <= 240) {
                    textBase = 240 - (240 - height) / 2 - charWidth;
                    textOffset = textBase + charWidth;
                    textEnd = 0;
                    effectForward = true;
                    curtainHeight = 160;
                    fadeFinished = false;
                    break;
                }
                textBase = 240 - charWidth;
                textOffset = 240;
                textEnd = 240 - height;
                effectForward = true;
                curtainHeight = 160;
                fadeFinished = false;
                break;
            }
        }
        setScene(10);
    }

    private void drawText(Graphics graphics) {
        clearScreen(0, graphics);
        switch (textMode) {
            case 0:
                graphics.setClip(0, 0, 240, 320);
                for (int line = 0; line < lines3.length; line++) {
                    // With charsPerLine 17 and textOffset 40, lines 0 and 1 are full, line 2 is
                    // clipped to 6 * charWidth px, and later lines are hidden.
                    int visibleLines = textOffset / charsPerLine;
                    int clipWidth;
                    if (line < visibleLines) {
                        clipWidth = 240;
                    } else if (line == visibleLines) {
                        clipWidth = textOffset % charsPerLine * charWidth;
                    } else {
                        clipWidth = 0;
                    }
                    graphics.setClip(15, textBase + line * fontHeight, clipWidth, fontHeight);
                    GraphicsUtil.drawString(graphics, lines3[line], 15, textBase + line * fontHeight, 0, 0, 16777215);
                }
                return;
            case 1:
                graphics.setClip(0, 40, 240, 240);
                if (textAnim != null) {
                    textAnim.draw(153, graphics, 120, 160);
                }
                if (!fadeFinished) {
                    drawFadeBars(graphics);
                    return;
                }
                break;
            case 2:
                graphics.setClip(0, 40, 240, 240);
                if (textAnim != null) {
                    textAnim.draw(152, graphics, 120, 160);
                }
                // Vertical text, one character per row, columns running right to left.
                if (textEnd >= 0) {
                    graphics.setClip(textOffset, 0, 240 - textOffset, 320);
                    for (int line = 0; line < lines3.length; line++) {
                        for (int col = 0; col < lines3[line].length(); col++) {
                            GraphicsUtil.drawString(graphics, lines3[line].substring(col, col + 1), textBase - line * charWidth, 40 + col * fontHeight, 0, 0, 16777215);
                        }
                    }
                } else if (textOffset >= 0) {
                    graphics.setClip(textOffset, 0, 240 - textOffset, 320);
                    for (int line = 0; line < lines3.length; line++) {
                        for (int col = 0; col < lines3[line].length(); col++) {
                            GraphicsUtil.drawString(graphics, lines3[line].substring(col, col + 1), textBase - line * charWidth, 40 + col * fontHeight, 0, 0, 16777215);
                        }
                    }
                } else {
                    graphics.setClip(textOffset, 0, 240 - textOffset, 320);
                    for (int line = 0; line < lines3.length; line++) {
                        for (int col = 0; col < lines3[line].length(); col++) {
                            GraphicsUtil.drawString(graphics, lines3[line].substring(col, col + 1), textBase + textOffset - line * charWidth, 40 + col * fontHeight, 0, 0, 16777215);
                        }
                    }
                }
                if (!fadeFinished) {
                    drawFadeBars(graphics);
                }
                break;
        }
    }

    private void updateText() {
        switch (textMode) {
            case 0:
                if (textOffset < textEnd) {
                    textOffset++;
                    // When the line being typed would pass y 320, all lines move up by one line.
                    if (textOffset / charsPerLine * fontHeight + textBase > 320) {
                        textBase -= fontHeight;
                        return;
                    }
                    break;
                }
                // Keys are accepted only after the whole text is shown.
                if (anyKeyHeld()) {
                    clearKeys();
                    setScene(lastScreenId);
                    camera2.active = false;
                    textAnim = null;
                    System.gc();
                    return;
                }
                break;
            case 1:
                textAnim.update(153, -1);
                if (!fadeFinished) {
                    if (effectForward) {
                        if (curtainHeight <= 0) {
                            fadeFinished = true;
                            clearKeys();
                            return;
                        }
                        curtainHeight -= 13;
                        return;
                    }
                    if (curtainHeight >= 160) {
                        fadeFinished = true;
                        clearKeys();
                        setScene(lastScreenId);
                        camera2.active = false;
                        textAnim = null;
                        System.gc();
                        return;
                    }
                    curtainHeight += 13;
                    return;
                }
                // In mode 1 a key starts the closing curtain, and the finished close returns to
                // lastScreenId.
                if (anyKeyHeld()) {
                    clearKeys();
                    effectForward = false;
                    curtainHeight = 0;
                    fadeFinished = false;
                    return;
                }
                break;
            case 2:
                textAnim.update(152, -1);
                if (!fadeFinished) {
                    if (effectForward) {
                        if (curtainHeight <= 0) {
                            fadeFinished = true;
                            clearKeys();
                            return;
                        }
                        curtainHeight -= 13;
                        return;
                    }
                    if (curtainHeight >= 160) {
                        fadeFinished = true;
                        clearKeys();
                        setScene(lastScreenId);
                        camera2.active = false;
                        textAnim = null;
                        System.gc();
                        return;
                    }
                    curtainHeight += 13;
                    return;
                }
                // The comparison uses the value before the decrement. The close starts on the
                // update where textOffset was already at textEnd, leaving it one lower.
                if (textOffset-- <= textEnd) {
                    effectForward = false;
                    curtainHeight = 0;
                    fadeFinished = false;
                }
                break;
        }
    }

    public void drawOverlay(Graphics graphics) {
    }

    public final void showTitle(String text, int screenId) {
        lastScreenId = screenId;
        lines3 = GraphicsUtil.wrapText(font, text, 210);
        // Shift binds looser than minus, so this is (320 - height) / 2 and centres the text
        // vertically.
        textOffset = 320 - lines3.length * fontHeight >> 1;
        textStartTime = System.currentTimeMillis();
        setScene(11);
    }

    private void drawTitle(Graphics graphics) {
        clearScreen(0, graphics);
        graphics.setColor(16777215);
        for (int line = 0; line < lines3.length; line++) {
            // Anchor 65 is HCENTER|BASELINE, so x is the centre and y the baseline of each line.
            graphics.drawString(lines3[line], 120, textOffset + line * fontHeight, 65);
        }
    }

    public final synchronized void queueEvent(int kind, int x, int y, int arg1, int arg2, int arg3) {
        // Tile coordinates are stored as pixels (tile * tileSize). pendingArgs holds kind, x, y,
        // then the three extra arguments.
        pendingArgs = new int[]{kind, x * camera.tileSize, y * camera.tileSize, arg1, arg2, arg3};
        releaseMusic();
        resetFade(3);
    }

    public final void placeSprite(String name, int x, int y, int state) {
        // Coordinates outside the map, an unknown name or no matching sprite leave everything
        // unchanged. Only the first sprite of that type is moved.
        if (x >= 0 && y >= 0 && x < camera.mapWidth && y < camera.mapHeight) {
            int faceId;
            if ((faceId = FaceLoader.indexOf(name)) >= 0 && faceId < FaceLoader.templates.length) {
                int pos = 0;
                while (pos < entities.size()) {
                    FaceLoader sprite;
                    if (!(entities.elementAt(pos) instanceof FaceLoader) || (sprite = (FaceLoader) entities.elementAt(pos)).typeId != faceId) {
                        pos++;
                        continue;
                    }
                    // Only sprites with passMode 0 block tiles. Their old cells are released
                    // before the move and the new ones blocked after it, so the saved values
                    // belong to each position.
                    if (sprite.passMode == 0) {
                        markSpriteTiles(false, sprite);
                    }
                    sprite.placeAt(x, y, state);
                    if (sprite.passMode == 0) {
                        markSpriteTiles(true, sprite);
                        return;
                    }
                    break;
                }
            }
        }
    }

    public final void setSpriteText(String name, String text) {
        int faceId;
        if ((faceId = FaceLoader.indexOf(name)) >= 0 && faceId < FaceLoader.templates.length) {
            for (int i = 0; i < entities.size(); i++) {
                FaceLoader sprite;
                if (entities.elementAt(i) instanceof FaceLoader && (sprite = (FaceLoader) entities.elementAt(i)).typeId == faceId) {
                    // The sprite's tiles are restored before it receives the text and status 1.
                    markSpriteTiles(false, sprite);
                    sprite.script = text;
                    sprite.status = 1;
                    return;
                }
            }
        }
    }

    /**
     * Same bounds check and first-match rule as placeSprite, but the blocked tiles are not updated
     * here.
     */
    public static void setSpritePosition(String name, int x, int y) {
        if (x >= 0 && y >= 0 && x < camera.mapWidth && y < camera.mapHeight) {
            int faceId;
            if ((faceId = FaceLoader.indexOf(name)) >= 0 && faceId < FaceLoader.templates.length) {
                for (int index = 0; index < entities.size(); index++) {
                    FaceLoader sprite;
                    if (entities.elementAt(index) instanceof FaceLoader && (sprite = (FaceLoader) entities.elementAt(index)).typeId == faceId) {
                        sprite.setPosition(x, y);
                        return;
                    }
                }
            }
        }
    }

    public final void removeSprite(String name) {
        int faceId;
        if ((faceId = FaceLoader.indexOf(name)) >= 0 && faceId < FaceLoader.templates.length) {
            for (int index = 0; index < entities.size(); index++) {
                FaceLoader sprite;
                if (entities.elementAt(index) instanceof FaceLoader && (sprite = (FaceLoader) entities.elementAt(index)).typeId == faceId) {
                    // Tiles are restored before the sprite leaves the list, since afterwards
                    // nothing holds its saved values.
                    markSpriteTiles(false, sprite);
                    FaceLoader removed = sprite;
                    entities.removeElement(removed);
                    actorIndex--;
                    removed.resource = null;
                    return;
                }
            }
        }
    }

    // Marks the grid cells under the sprite as blocked (saving their old values), or restores them.
    public static void markSpriteTiles(boolean occupy, FaceLoader sprite) {
        // Cells are walked row-major over a cellsPerTile-square block starting at the sprite's
        // tile. With cellsPerTile 2, index 3 is one row down and one column right.
        for (int index = 0; index < sprite.savedTiles.length; index++) {
            int row = sprite.tileRow() * camera.cellsPerTile + index / camera.cellsPerTile;
            int col;
            // Stops at the first cell outside the grid, so the remaining cells are neither blocked
            // nor restored.
            if ((col = sprite.tileCol() * camera.cellsPerTile + index % camera.cellsPerTile) < 0 || col >= camera.gridCols || row < 0 || row >= camera.gridRows) {
                return;
            }
            // The old value is saved before it is overwritten. A release restores whatever the
            // last occupy saved, so each release must pair with an occupy at the same tiles.
            if (occupy) {
                sprite.savedTiles[index] = camera.blockMap[row][col];
                camera.blockMap[row][col] = 1;
            } else {
                camera.blockMap[row][col] = sprite.savedTiles[index];
            }
        }
    }
}
