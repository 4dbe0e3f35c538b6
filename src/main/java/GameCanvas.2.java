import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {
    protected int[] framePositions;
	Controller controller;
	public static GameCanvas instance;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * The width of one CJK ideograph is used as the width of every glyph when text is wrapped and
	 * revealed.
	 */
	private static int zhongCharWidth = GameCanvas.font.stringWidth("\u4e00");
	private Image anyKeyHint;
	private Image frameImage;
	private Image arrowImage;
	private Image[] effectSheetA;
	private Image[] bgBands;
	private Image digitsImage;
	private Image backImage;
	private Image endBackImage;
	private Image menuBackImage;
	private Image bannerImage;
	private Image dialogImage;
	private Image dialogBar;
	private Image[] mainImages;
	private Image leftPanel;
	private Image leftFigure;
	private Image loadingTop;
	private Image loadingBottom;
	private Image loadingImage;
	private Image[] tBarImages;
	private Image eBarImage;
	private Image[] buttonImages;
	private int[] digitSteps;
	private int menuOffset;
	private String currentText;
	private int xA = 0;
	private int xB = 0;
	private int xC = 0;
	private int sceneOffsetX = 0;
	private int sceneOffsetY = 0;
	private int counterA = 0;
	private int counterB = 0;
	private int blinkTick = 0;
	private int blinkTick2 = 0;
	private int flashPhase = 0;
	private int frameIndex = 0;
	public int menuIndex;
	public Animation mainSprite;
	public Animation sideSprite;
	public Animation extraSprite;
	public boolean busy = false;
	private int saveSlot;
	private int introIndex;
	private Animation bannerSprite;
	private Animation leafAnim;
	private Animation cloudSprite;
	private Animation leafAnim2;
	private Animation finaleSprite;
	private int bannerFrame;
	private int muningAnimFrame;
	private int cloudFrame;
	private int leafAnimY;
	private int heroX;
	private int heroY;
	private String menuItems[];
	private String menuTitle;
	public int menuIndex2 = 0;   // 当前菜单索引
	public int loadPercent = 0;
	int dialogMode = 1;
	private int scrollY = 0;
	private int revealIndex;
	private int bottomY;
	public boolean loadingFinished = false;
	private boolean menuOpen;
	private int textX;
	private int textY;
	private int labelColumns;
	private boolean textDone;
	private int revealWidth;
	private boolean canSkip;
	private boolean resume;
	private int helpIndex;
	private String[] helpLabels;
	public Scene scene;
	private int pageStart = 0;
	private int textY2;
	private int nameWidth;
	private String[] dialogLines;
	private String speakerName;
	private boolean skipFrame = false;
	public boolean jumpFlag;
	private boolean waitScene;
	private boolean inBattle;
	public boolean finished;
	private int faceId;
	private boolean awaitingInput;
	private int dialogY;
	private int textProgress;
	private int charsPerLine;
	private int textLength;
	private int[] shakeOffsets2;
	public boolean overlayShown;
	private AnimationFrame campaign;
	private int[] equipSlots;
	private final int[] frameSizes;
	private final int[] frameSrcX;
	private final int[] frameSrcY;
	private int listType;
	private boolean dialogVisible;
	private int dialogTicks2;
	private boolean saveSucceeded;
	private boolean suspended;
	private boolean loaded;
	private int animFrameA;
	private boolean fadeFinished;
	private boolean flagA;
	private int fightFrame;
	private boolean fightMode;
	private long pendingMessageId;
	private Vector frontSprites;
	private Vector backSprites;
	public ResourceReader audio;
	private byte[] prices;
	private byte[] counts;
	private int loadProgress;
	public static Vector entities = new Vector();
	public Vector items = new Vector();
	public Vector effects = new Vector();
	private static int ticks = 0;
	private static int keysPressedMask = 0;
	private static int drawTicks = 0;
	private static int keysTappedMask = 0;
	private static int animTick = 0;
	private static int keyLayout = 2;
	private Image[] barImages2;
	private boolean dialogFlag;
	public static final int fontHeight = GameCanvas.font.getHeight();
	int dialogType2;
	public MIDlet midlet;

	public GameCanvas() {
		shakeOffsets2 = new int[]{0, -3, 0, 3, 0, -3, 0};
		overlayShown = false;
		waitScene = false;
		inBattle = false;
		equipSlots = new int[]{0, 2, 1, 3};
		frameSizes = new int[]{23, 21};
		frameSrcX = new int[]{0, 23};
		frameSrcY = new int[]{0, 1};
		listType = 0;
		dialogVisible = false;
		dialogTicks2 = 0;
		saveSucceeded = false;
		suspended = false;
		loaded = false;
		animFrameA = 0;
		fadeFinished = false;
		flagA = false;
		fightMode = false;
		pendingMessageId = -1L;
		fightFrame = 0;
		frontSprites = new Vector();
		backSprites = new Vector();
		framePositions = new int[]{2, 16, 0, 18, 28, 0};
		finished = false;
		jumpFlag = false;
		dialogType2 = 1;
		dialogFlag = false;
		loadProgress = 0;
		setFullScreenMode(true);
		leftPanel = GraphicsUtil.loadImage("/other/name0");
		leftFigure = GraphicsUtil.loadImage("/other/name1");
		loadingTop = GraphicsUtil.loadImage("/other/name2.png");
		loadingBottom = GraphicsUtil.loadImage("/other/name3.png");
	}

	protected final void startGame(int menuType, MIDlet midlet, int color) {
		// instance is published first, and the thread is started last, so run() sees every field
		// set.
		instance = this;

		this.midlet = midlet;
		audio = new ResourceReader(midlet, "/game.png");
		prices = audio.readAll();
		// counts is sized to match prices, one byte per entry.
		counts = new byte[prices.length];
		loadSettings();
		loadPrices();
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/config.bin"));
		try {
			String[] strs = splitFields(dis.readUTF());
			int i = 0;
			// 菜单数
			int count = Integer.parseInt(strs[i++]);
			menuItems = new String[count];
			for (i = 0; i < menuItems.length; i++) {
				menuItems[i] = strs[i + 1];
			}
			// menuTitle
			menuTitle = strs[1 + count];
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		keyLayout = 2;
		menuIndex2 = 0;

		finaleSprite = new Animation("logo.bin");
		// 加载塞那个240
		try {
			loadingImage = Image.createImage("/240.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		menuIndex2 = 0;
		new Thread(this).start();
	}

	/**
	 * loadPercent is in tens, from 0 to 10, so the label reads "N0%". The clip grows upward from y
	 * = 220 by 14 px per step, revealing the overlay images drawn at the same positions. For
	 * example, 5 gives y = 150 and height 70.
	 */
	private void drawLoading(Graphics g) {
		if (!loadingFinished) {
			g.setColor(0xffffff);
			g.drawString(loadPercent + "0%", 120, 220, 17);

			g.setClip(0, 0, 240, 320);
			g.drawImage(loadingTop, 81, 80, 0);

			g.drawImage(loadingBottom, 91, 125, 0);
			g.setClip(0, 220 - loadPercent * 14, 240, loadPercent * 14);
			g.drawImage(leftPanel, 81, 80, 0);
			g.drawImage(leftFigure, 91, 125, 0);
		}
	}

	/**
	 * ticks holds the keys currently down. It is set here and cleared in keyReleased, while the
	 * two accumulating masks keep their bits until clearKeys.
	 */
	protected final void keyPressed(int key) {
		int k = keyToMask(key);
		GameCanvas.keysPressedMask |= k;
		GameCanvas.ticks |= k;
	}

	protected final void keyReleased(int key) {
		int keyMask = GameCanvas.keyToMask(key);
		GameCanvas.drawTicks |= keyMask;
		GameCanvas.ticks &= ~keyMask;
	}

	public static final boolean isKeyTapped(int key) {
		return (GameCanvas.animTick & key) != 0x0;
	}

	public static final boolean isKeyHeld(int key) {
		return (GameCanvas.keysTappedMask & key) != 0x0;
	}

	// 检查是否有任何键处于按下状态
	private static boolean anyKeyHeld() {
		if (GameCanvas.ticks != 0) {
			return true;
		}
		return false;
	}

	public final void activateScene(int menuIndex) {
		// 释放上一个场景的资源
		switch (menuIndex2){
			case 1:
				bgBands[0] = bgBands[1] = null;
				System.gc();
				break;
			case 22:
				dialogMode = 0;
				bannerFrame = 0; muningAnimFrame = 0; cloudFrame = 0; leafAnimY = 0; heroX = 0; heroY = 0;
				bannerSprite = null; leafAnim = null; cloudSprite = null; leafAnim2 = null;
				endBackImage = null; campaign = null; System.gc();
				break;
			case 25:
				anyKeyHint = null; bannerImage = null; backImage = null;
				// bgBands is nulled here, so the menu scene reloads it through the null check in
				// loadMenuImages.
				effectSheetA = null; bgBands = null; mainImages = null; System.gc();
				break;
			case 20:
				currentText = null;
				break;
			default:
				break;
		}

		// 进入新场景
		switch (menuIndex) {
			case 25: {
				resetCounters();
				if (anyKeyHint == null) {
					anyKeyHint = GraphicsUtil.loadImage("/other/logo.png");
				}
				if (bannerImage == null) {
					bannerImage = GraphicsUtil.loadImage("/other/boy.png");
				}
				if (backImage == null) {
					backImage = GraphicsUtil.loadImage("/other/back0.png");
				}
				break;
			}
			case 22: {
				fadeFinished = true;
				if (endBackImage == null) {
					endBackImage = GraphicsUtil.loadImage("/other/back2.png");
				}
				bannerSprite = new Animation("title.bin");
				Animation animation = cloudSprite = new Animation("piantou.bin");
				int uniqueHash = 300;
				campaign = animation.getFrame(uniqueHash);
				leafAnim2 = new Animation("leaf.bin");
				bannerFrame = 265;
				bottomY = 90;
				menuOpen = false;
				dialogMode = 0;
				scrollY = 0;
				introIndex = 0;
				textY = 272;
				int n8 = 0;
				for (int k = 0; k < titleLines.length; ++k) {
					int zhongTempWidth;
					if ((zhongTempWidth = GameCanvas.font.stringWidth(titleLines[k])) > n8) {
						n8 = zhongTempWidth;
					}
				}
				// This is the width of the widest title line, measured in CJK character widths.
				labelColumns = n8 / zhongCharWidth;
				revealIndex = 0;
				saveSlot = 0;
				revealWidth = 0;
				int n9 = titleLines.length * GameCanvas.fontHeight;
				// The subtraction happens before the shift, so this is (240 - n8) / 2 and the
				// block is centred horizontally. The next line centres it vertically the same way.
				textX = 240 - n8 >> 1;
				textY2 = 320 - n9 >> 1;
				textDone = false;
				releaseMusic();
				scene = new Scene("0");
				if (scene != null) {
					scene.start();
				}
				break;
			}
			case 26: {
				resetCounters();
				loadMenuImages();
				break;
			}
			default:
				break;
		}
		// Keys are cleared after the switch, so a key still held from the previous scene does not
		// act in the new one.
		menuIndex2 = menuIndex;
		clearKeys();
	}

	private void loadBars() {
		if (tBarImages == null) {
			tBarImages = new Image[2];
			for (int i = 0; i < tBarImages.length; ++i) {
				tBarImages[i] = GraphicsUtil.loadImage("/other/tbar" + i + ".png");
			}
		}
		if (eBarImage == null) {
			eBarImage = GraphicsUtil.loadImage("/other/ebar.png");
		}
		if (buttonImages == null) {
			buttonImages = new Image[8];
			for (int i = 0; i < buttonImages.length; ++i) {
				buttonImages[i] = GraphicsUtil.loadImage("/other/button" + i + ".png");
			}
		}
	}

	private void loadMenuImages() {
		menuOffset = 0;
		if (digitSteps == null) {
			digitSteps = new int[8];
		}
		if (menuBackImage == null) {
			menuBackImage = GraphicsUtil.loadImage("/other/back1.png");
		}
		if (digitsImage == null) {
			digitsImage = GraphicsUtil.loadImage("/other/word.png");
		}
		if (frameImage == null) {
			frameImage = GraphicsUtil.loadImage("/other/leaf0.png");
		}
		if (arrowImage == null) {
			arrowImage = GraphicsUtil.loadImage("/other/arrow.png");
		}
		if (bgBands == null) {
			bgBands = new Image[2];
			for (int i = 0; i < bgBands.length; ++i) {
				bgBands[i] = GraphicsUtil.loadImage("/other/side" + i + ".png");
			}
		}
		if (barImages2 == null) {
			barImages2 = new Image[2];
			for (int i = 0; i < barImages2.length; ++i) {
				barImages2[i] = GraphicsUtil.loadImage("/other/mainmenu" + i + ".png");
			}
		}
		// Whether a "hero" record exists decides canSkip.
		canSkip = GraphicsUtil.recordExists("hero");
	}

	public static final void clearKeys() {
		GameCanvas.ticks = GameCanvas.keysPressedMask = GameCanvas.drawTicks = (GameCanvas.keysTappedMask = (GameCanvas.animTick = 0));
	}

	// 将按键码转换为按键位掩码
	private static int keyToMask(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		int n0 = 0;
		if (keyCode == 35) {
			n0 = 131072;
		} else if (keyCode == 42) {
			n0 = 65536;
		} else if (keyCode == 53) {
			n0 = 32768;
		} else if (keyCode >= 48 && keyCode <= 57) {
			// Subtraction binds tighter than the shift, so '0' gives bit 1 (value 2) and '9' gives
			// bit 10 (value 1024).
			n0 = 1 << keyCode - 47;
		} else {
			// The layouts map different device codes onto the same direction and action bits. An
			// unmapped code returns 0 and changes no state.
			switch (GameCanvas.keyLayout) {
				case 1: {
					if (keyCode == 20) {
						n0 = 32768;
						break;
					}
					if (keyCode == 22) {
						n0 = 262144;
						break;
					}
					if (keyCode == 21) {
						n0 = 524288;
						break;
					}
					if (keyCode == 1) {
						n0 = 2048;
						break;
					}
					if (keyCode == 6) {
						n0 = 4096;
						break;
					}
					if (keyCode == 2) {
						n0 = 8192;
						break;
					}
					if (keyCode == 5) {
						n0 = 16384;
						break;
					}
					break;
				}
				// Layouts 0 and 2 share one mapping.
				case 0:
				case 2: {
					if (keyCode == 5) {
						n0 = 32768;
						break;
					}
					if (keyCode == 6) {
						n0 = 262144;
						break;
					}
					if (keyCode == 7) {
						n0 = 524288;
						break;
					}
					if (keyCode == 1) {
						n0 = 2048;
						break;
					}
					if (keyCode == 2) {
						n0 = 4096;
						break;
					}
					if (keyCode == 3) {
						n0 = 8192;
						break;
					}
					if (keyCode == 4) {
						n0 = 16384;
						break;
					}
					break;
				}
			}
		}
		return n0;
	}

	private void showMainMenu(boolean show) {
		resetCounters();
		// xA is set after resetCounters so it is not zeroed again.
		xA = 240;
		loadMenuImages();
		resume = show;
		// When resuming, the highlight starts on the second entry instead of the first.
		helpIndex = resume ? 1 : 0;
		helpLabels = new String[]{"新的游戏", "载入进度", "游戏设置", "帮助说明", "退出游戏", "进入论坛",};
		menuIndex2 = 2;
		releaseMusic();
	}

	private void resetCounters() {
		blinkTick = 0;
		blinkTick2 = 0;
		flashPhase = 0;
		frameIndex = 0;
		sceneOffsetY = 0;
		counterA = 0;
		counterB = 0;
		xA = 0;
		xB = 0;
		xC = 0;
		sceneOffsetX = 0;
	}

	/**
	 * a == 1 places the pair higher, inside a panel. Anchor 40 is RIGHT|BOTTOM and 36 is
	 * LEFT|BOTTOM.
	 */
	protected static void drawPair(Graphics g, Object cmd1, Object cmd2, int a) {
		int x1, y1, x2, y2;
		if (a == 1) {
			x1 = 37;
			y1 = 264;
			x2 = 201;
			y2 = 264;
		} else {
			x1 = 8;
			y1 = 312;
			x2 = 232;
			y2 = 312;
		}
		g.setClip(0, 0, 240, 320);
		// Layout 1 swaps which command appears on the left and which on the right.
		if (GameCanvas.keyLayout == 1) {
			if (cmd1 != null) {
				if (cmd1 instanceof String) {
					g.drawString(cmd1.toString(), x2, y2, 40);
				} else if (cmd1 instanceof Image) {
					g.drawImage((Image) cmd1, x2, y2, 40);
				}
			}
			if (cmd2 != null) {
				if (cmd2 instanceof String) {
					g.drawString(cmd2.toString(), x1, y1, 36);
				} else if (cmd2 instanceof Image) {
					g.drawImage((Image) cmd2, x1, y1, 36);
				}
			}
		} else {
			if (cmd2 != null) {
				if (cmd2 instanceof String) {
					g.drawString(cmd2.toString(), x2, y2, 40);
				} else if (cmd2 instanceof Image) {
					g.drawImage((Image) cmd2, x2, y2, 40);
				}
			}
			if (cmd1 != null) {
				if (cmd1 instanceof String) {
					g.drawString(cmd1.toString(), x1, y1, 36);
				} else if (cmd1 instanceof Image) {
					g.drawImage((Image) cmd1, x1, y1, 36);
				}
			}
		}
	}

	private static void clearScreen(int color, Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	public final void showDialog(String text, boolean skippable) {
		int n0;
		// A speaker name is the text before the full-width colon. Without the colon, n0 stays -1
		// and substring(n0 + 1) takes the whole text.
		if ((n0 = text.indexOf("\uff1a")) != -1) {
			speakerName = text.substring(0, n0);
			nameWidth = GameCanvas.font.stringWidth(speakerName);
		} else {
			speakerName = null;
		}
		if (speakerName != null) {
			dialogImage = FaceLoader.loadFace(speakerName);
		} else {
			dialogImage = null;
		}
		int faceIndex;
		// The "faceId" marker must be followed by exactly one digit. The spoken text starts right
		// after that digit.
		if ((faceIndex = text.indexOf("faceId")) != -1) {
			faceId = Integer.parseInt(text.substring(faceIndex + 6, faceIndex + 7));
			dialogLines = GraphicsUtil.wrapText(GameCanvas.font, text.substring(faceIndex + 7), 220);
		} else {
			faceId = 0;
			dialogLines = GraphicsUtil.wrapText(GameCanvas.font, text.substring(n0 + 1), 220);
		}
		pageStart = 0;
		textProgress = 0;
		textLength = 0;
		for (int k = pageStart; k < pageStart + 2 && k < dialogLines.length; ++k) {
			// Each character counts two ticks, so the reveal in drawDialog advances one character
			// every second update.
			textLength += dialogLines[k].length() << 1;
		}
		charsPerLine = 220 / GameCanvas.zhongCharWidth;
		// dialogBar must already be loaded before this call, or getHeight fails.
		dialogY = 320 - dialogBar.getHeight();
		awaitingInput = true;
		skipFrame = skippable;
	}

	/**
	 * For these speakers the sheet's right column holds four expression tiles stacked vertically.
	 * n from 1 to 4 picks a tile and draws it over the base at a fixed offset. For example, n = 3
	 * shifts the source up by two tile heights. Any other n draws the base only.
	 */
	private void drawFace(Graphics g, int x, int y, int n) {
		if (speakerName.equals("龙扬")) {
			g.setClip(x, y, dialogImage.getWidth() - 33, dialogImage.getHeight());
			g.drawImage(dialogImage, x, y, 0);
			switch (n) {
				case 1:
				case 2:
				case 3:
				case 4: {
					g.setClip(x + 26, y + 27, 33, 35);
					g.drawImage(dialogImage, x + 26 - (dialogImage.getWidth() - 33), y + 27 - 35 * (n - 1), 0);
					break;
				}
			}
		} else if (speakerName.equals("灵云")) {
			g.setClip(x, y, dialogImage.getWidth() - 33, dialogImage.getHeight());
			g.drawImage(dialogImage, x, y, 0);
			switch (n) {
				case 1:
				case 2:
				case 3:
				case 4: {
					g.setClip(x + 10, y + 27, 33, 34);
					g.drawImage(dialogImage, x + 10 - (dialogImage.getWidth() - 33), y + 27 - 34 * (n - 1), 0);
					break;
				}
			}
		} else if (speakerName.equals("慕凝")) {
			g.setClip(x, y, dialogImage.getWidth() - 29, dialogImage.getHeight());
			g.drawImage(dialogImage, x, y, 0);
			switch (n) {
				case 1:
				case 2:
				case 3:
				case 4: {
					g.setClip(x + 15, y + 30, 29, 31);
					g.drawImage(dialogImage, x + 15 - (dialogImage.getWidth() - 29), y + 30 - 31 * (n - 1), 0);
					break;
				}
			}
		} else if (speakerName.equals("晴儿")) {
			g.setClip(x, y, dialogImage.getWidth() - 35, dialogImage.getHeight());
			g.drawImage(dialogImage, x, y, 0);
			switch (n) {
				case 1:
				case 2:
				case 3:
				case 4: {
					g.setClip(x + 25, y + 38, 35, 33);
					g.drawImage(dialogImage, x + 25 - (dialogImage.getWidth() - 35), y + 38 - 33 * (n - 1), 0);
					break;
				}
			}
		} else {
			g.drawImage(dialogImage, x, y, 0);
		}
		g.setClip(0, 0, 240, 320);
	}

	private final void drawDialog(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// A faceId above 4 shows the face centred with no text box, using expression faceId - 5.
		if (faceId > 4) {
			if (dialogImage != null) {
				drawFace(g, (240 - dialogImage.getWidth()) / 2, (320 - dialogImage.getHeight()) / 2, faceId - 5);
			}
			return;
		}
		if (dialogImage != null) {
			drawFace(g, 0, dialogY - dialogImage.getHeight() + 5, faceId);
		}
		g.drawImage(dialogBar, 0, dialogY, 0);
		g.setColor(16705716);
		g.setClip(0, 0, 240, 320);
		if (dialogLines != null) {
			int n4 = 0;
			for (int k = pageStart; k < pageStart + 2 && k < dialogLines.length; ++n4, ++k) {
				// 逐字显示：已显示完的行整行可见，当前行按进度裁剪
				int revealLine = (textProgress >> 1) / charsPerLine;
				int zhongtempY;
				if (n4 < revealLine) {
					zhongtempY = 240;
				} else if (n4 == revealLine) {
					// The current line is clipped to the characters revealed so far. For example,
					// with textProgress 40 and charsPerLine 18, 20 characters are shown, so line 0
					// is full and line 1 shows 2 character widths.
					zhongtempY = (textProgress >> 1) % charsPerLine * GameCanvas.zhongCharWidth;
				} else {
					zhongtempY = 0;
				}
				g.setClip(10, dialogY + n4 * GameCanvas.fontHeight + 12, zhongtempY, GameCanvas.fontHeight);
				g.drawString(dialogLines[pageStart + n4], 10, dialogY + 12 + n4 * GameCanvas.fontHeight, 0);
			}
			if (speakerName != null) {
				drawFrame(g, 240 - nameWidth - 16, dialogY - GameCanvas.fontHeight - 6, nameWidth + 16, GameCanvas.fontHeight + 6, 1);
				g.setColor(16705716);
				g.drawString(speakerName, 240 - nameWidth - 8, dialogY - GameCanvas.fontHeight - 3 + 1, 0);
			}
		}
	}

	/**
	 * A first key press completes the page. After that, a key press or 50 idle ticks turns to the
	 * next two lines. When no page is left, the dialog is released and controller.dialogActive is
	 * cleared.
	 */
	private final void updateDialog() {
		if (textProgress < textLength) {
			++textProgress;
			if (anyKeyHeld()) {
				textProgress = textLength;
				clearKeys();
				return;
			}
		} else {
			++textProgress;
			if (anyKeyHeld() || textProgress > textLength + 50) {
				textProgress = 0;
				clearKeys();
				if (pageStart + 2 < dialogLines.length) {
					pageStart += 2;
					textLength = 0;
					for (int k = pageStart; k < pageStart + 2; ++k) {
						if (k >= dialogLines.length) {
							return;
						}
						textLength += dialogLines[k].length() << 1;
					}
					return;
				}
				// A skippable dialog does not wait for input after its last page.
				awaitingInput = !skipFrame;
				dialogLines = null;
				dialogImage = null;
				System.gc();
				controller.dialogActive = false;
			}
		}
	}
}
