import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas游戏 
 * 
 */
public abstract class GameCanvas extends Canvas implements Runnable {

	/** 当前使用的Canvas实例 */
	public static GameCanvas instance;
	public MIDlet midlet;
	private static long frameCount;
	private static boolean hasPendingTasks = false;
	public static Vector entities = new Vector();
	public Vector items = new Vector();
	public Vector effects = new Vector();
	private Vector pendingList = new Vector();
	private boolean quitRequested = false;
	private boolean active = true;

	/** 菜单字体 */
	public static final Font font = Font.getFont(0, 0, 8);

	/** 菜单字体高度 */
	public static final int fontHeight = font.getHeight();

	private static  int charWidth = font.stringWidth("一");
	private static  int ticks = 0;
	private static int keysPressedMask = 0;
	private static int drawTicks = 0;
	private static int keysTappedMask = 0;
	private static int animTick = 0;
	private static int fadeSpeed = 2;
	private static int titleY = 0x1e;
	private Image[] barImages;
	public static GameData gameData;
	protected static Camera camera;
	Controller controller;
	private boolean introPending = true;

	/** 菜单是否显示 */
	public boolean battleWon;
	public byte formationLevel;
	public byte mode;
	public byte attackKeyCount;
	public byte mode2;

	private int screenKind = 0;
	private String[] textLines;
	private int panelHeight;
	private int panelY;
	private int lineHeight;
	public int selectedValue;
	private String decodedText;
	private Image backgroundImage;
	private Image overlayImage;
	public Animation titleSprite;
	public Animation menuSprite;
	public Animation cursorSprite;
	public Animation iconSprite;
	public Animation hudSprite;
	public Animation effectSprite;
	public int spriteFrame;
	public boolean ready = false;
	public boolean started = false;
	private boolean introShown = false;
	private boolean introDone = false;
	private boolean waitingInput = false;

	/** 菜单名字 */
	private String[] menuNames;

	/** 游戏标题 */
	private String appTitle;

	/** 游戏简介文字 */
	private String sceneText;

	private String title;
	private Image anyKeyHint;
	private Image bannerImage;
	private Image backImage;
	private Image bgImage2;
	private Image endBackImage;
	private Image digitsImage;
	private Image frameImage;
	private Image arrowImage;
	private Image[] effectSheet;
	private Image[] bgBands;
	private Image[] mainImages;
	private int digitsX;
	private int digitsY;
	private int sceneOffsetX = 0;
	private int sceneOffsetY = 0;
	private int layerY1 = 0;
	private int layerY2 = 0;
	private int layerY3 = 0;
	private int blinkTick = 0;
	private int blinkCount = 0;
	private int blinkTick2 = 0;
	private int blinkCount2 = 0;
	private int frameIndex = 0;
	private int flashPhase = 0;
	private int fadeStep = 0;
	private int fadeDelay = 0;
	private int fadeAlpha = 0;
	private int offsetY;
	private int[] scratchInts;
	private boolean skipIntro = false;
	private int scrollY = 0;
	int stage = 1;
	private int textX = 0;
	private int textOffsetY = 0;
	private int[] lineLengths;
	private String[] lines;
	private char[][] lineChars;
	private int wrapWidth;
	private int textY;
	private int bottomY;
	private boolean needRedraw;
	private final String[] introLines = {"\u5728\u8fd9\u5bc2\u9759\u7684\u9ece\u660e\uff0c", "\u9ed1\u4e91\u5bc6\u5e03\uff0c",
			"\u9e70\u51fb\u957f\u7a7a\uff0c",
			"\u7a7a\u6c14\u4e2d\u5f25\u6f2b\u7740\u6b7b\u4ea1\u7684\u6c14\u606f\uff0c",
			"\u4ee4\u4eba\u7a92\u606f\u2026\u2026"};
	private int introLineIndex;
	private int introCharIndex;
	private int introTimer;
	private int introX;
	private int introY;
	private int introAlpha;
	private boolean introFinished;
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
	public int menuIndex = 0;
	public int scrollX = 0;
	public boolean dirty = false;
	private boolean canSkip;
	private Image leftPanel;
	private Image leftFigure;
	private Image loadingTop;
	private Image loadingBottom;
	private String errorMessage;
	private boolean helpVisible;
	private int helpIndex;
	private String[] helpLabels;
	private int helpScroll = 0;
	private int helpPage;
	private String[] dialogLines;
	private String speakerName;
	private boolean awaitingInput;
	private Image dialogImage;
	private int dialogY;
	private int faceId;
	private boolean dialogFlag = false;
	private int textProgress;
	private int charsPerLine;
	private int textLength;
	private final int[] shakeOffsets = {-1, -2, 1, 2, -1, -2, 1, 2};
	private int shakeIndex = 0;
	private boolean shaking;
	public boolean paused;
	private boolean screenLocked;
	private int shakeX;
	private int shakeY;
	private boolean flashOn;
	private boolean flashEnabled = false;
	private final String[] strengthNames = {"\u65e0", "\u5f31", "\u4e2d", "\u5f3a"};
	public static int worldIndex = 0;
	public static int areaIndex = 0;
	private boolean mapLoaded = false;
	private int mapTick = 0;
	private Image mapImage;
	private int[] mapData;
	private int mapWidth;
	private boolean mapDirty;
	private Image miniMapImage;
	private int miniMapScale;
	private Popup popup;
	public boolean inBattle;
	public boolean inDialog;
	private boolean menuOpen;
	private int menuCursor;
	private String[] menuItems;
	public static int currentMap;
	private int menuTop;
	private boolean menuChanged;
	public FightScreen fightScreen;
	private Image menuBackground;
	private Image menuCursorImage;
	private int menuCount;
	private String[] optionNames;
	private int optionIndex;
	private int optionTop;
	private Vector messageQueue;
	private Vector eventQueue;
	private int messageTimer;
	private int eventTimer;
	private Image shadowImage;
	private Image[] heroFrames;
	private Image[] enemyFrames;
	private Image[] skillFrames;
	private Image[] itemIcons;
	private Image[] statusIcons;
	private Image[] numberImages;
	private Image[] faceImages;
	private Image[] weaponImages;
	private Image battleBackground;
	private int battleState;
	private int battleTurn;
	private int battleTimer;
	private int battleCursor;
	int targetIndex;
	private int actionIndex;
	private int[] damageValues;
	private int[] damageTimers;
	private String battleMessage;
	private int battleMessageTimer;
	private final int[] turnOrder;
	private final int[] enemyPositionsX;
	private final int[] enemyPositionsY;
	private int rewardExp;
	private int rewardMoney;
	private short[] rewardItems;
	private Layer mapLayer;
	private Layer objectLayer;
	private Sound sound;
	private String musicName;
	private int musicId;
	private int volume;
	private String tipText;
	private Scene scene;
	private String[] tipLines;
	private int tipIndex;
	private int tipTimer;
	private boolean tipVisible;
	private int saveSlot;
	private boolean saving;
	private int saveProgress;
	private int saveTimer;
	private String[] saveNames;
	private String[] saveInfos;
	private int shopIndex;
	private int shopTop;
	private boolean shopOpen;
	private int choiceSelection;
	public int shopMode;
	private String shopTitle;
	private int itemIndex;
	private int itemTop;
	private int itemCount;
	private String itemDescription;
	private short[] itemIds;
	private Image[] itemImages;
	private Image[] equipImages;
	private int equipIndex;
	private int equipTop;
	private int equipCount;
	private int equipSlot;
	private int[] equipStats;
	private boolean equipChanged;
	private boolean skillOpen;
	private boolean skillChanged;
	private int skillIndex;
	private boolean questOpen;
	private boolean questChanged;
	private int questIndex;
	private int questTop;
	private boolean statusOpen;
	private boolean statusChanged;
	private int statusIndex;
	private int statusPage;
	private boolean teamOpen;
	public Player player;
	private boolean teamChanged;
	private long lastKeyTime;
	private String[] teamNames;
	private int teamIndex;
	private int teamTop;
	private Slot[] slots;
	private Vector pendingEvents;
	private Vector finishedEvents;
	private int eventIndex;
	private int[] eventParams;
	private int eventX;
	private int eventY;
	private int eventWidth;
	private int eventHeight;
	private int eventType;
	private Animation eventSprite;
	Image hudImage;
	Image hudImageAlt;
	int hudFrame;
	private long textStartTime;
	protected int[] hiddenSlots;
	public boolean showingHud;
	public boolean finished;
	private Image cornerImage;
	private Image cornerImageAlt;
	private Animation cursor2Sprite;
	int lastTick;
	private int dialogX;
	private int dialogY2;
	private int dialogPosX;
	private int dialogPosY;
	private boolean dialogOpen2;
	private int dialogDelay;
	private int dialogFrames;
	private int savedX;
	private int savedY;
	private boolean moveRequested;
	private int moveMode;
	private int targetX;
	private int targetY;
	private int stepX;
	private int stepY;
	public ResourceReader reader;
	private byte[] prices;
	private byte[] counts;
	private int cursor2;
	private int sendTotal;
	private static  int  gcTimer = 0;
	private Image loadingImage;
	private int loadProgress;

	/**
	 * 读取 /bm.bin 中按位取反存储的文本
	 */
	private void loadDecodedText() {
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bm.bin"));
		try {
			// The layout is a short byte count followed by that many bytes, each stored bitwise
			// inverted. The ~ restores each byte before the String is built with the platform
			// default encoding.
			byte[] bytes = new byte[stream.readShort()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) ~stream.readByte();
			}
			decodedText = new String(bytes);
		} catch (IOException e) {
			// On a read error decodedText keeps whatever value it had, and that value is what gets
			// printed below.
			e.printStackTrace();
		}
		System.out.println(new StringBuffer().append(decodedText).toString());
	}

	/**
	 * 保存
	 */
	public final synchronized void saveData() {
		// Sixteen bytes in fixed order: counts[0] to counts[11], then formationLevel, mode,
		// attackKeyCount and mode2. counts must hold at least 12 entries, and reordering changes
		// the stored layout.
		GraphicsUtil.saveRecord(new byte[] { counts[0], counts[1], counts[2],
				counts[3], counts[4], counts[5], counts[6], counts[7],
				counts[8], counts[9], counts[10], counts[11], formationLevel,
				mode, attackKeyCount, mode2 }, "sms", 1);

	}

	/**
	 * 打开菜单
	 * @param menudata
	 * @param index
	 */
	public final void openMenu(int menudata, int index) {
		// Dropping the previous lines and title first means a failed read leaves title null rather
		// than stale.
		clearMenu();
		screenKind = menudata;
		choiceSelection = index;

		DataInputStream stream = new DataInputStream(getClass()
				.getResourceAsStream("/" + appTitle));

		try {
			title = stream.readUTF();
			stream.close();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
		// Cases 2 to 8 read their description from a resource named in menuNames. Case 2 uses the
		// passed index; the others use fixed entries 6, 8, 9, 10, 7 and 11. Each case passes the
		// same number to wrapText or buildSmsText and later to SmsSender.
		switch (screenKind) {
		case 1:
			// The '|' separated string lists the purchasable options, wrapped to 220 pixels.
			// choiceSelection counts rows of this list and also indexes counts and prices.
			textLines = GraphicsUtil
					.wrapLines(
							font,"连升10级|双倍经验|自动打怪|"+"金钱加6万|"+"精元加1万|"+"即时存盘", 220);
			break;
		case 2:
			DataInputStream astream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[index])));
			try {
				sceneText = astream.readUTF();
				astream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A gcTimer of 0 means the description page; any other value means the confirmation
			// page built by buildSmsText. The field is static, so every GameCanvas shares this
			// flag.
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, index);
			} else {
				buildSmsText(index);
			}
			break;
		case 3:
			DataInputStream bstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[6])));
			try {
				sceneText = bstream.readUTF();
				bstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 6);
			} else {
				buildSmsText(6);
			}
			break;
		case 4:
			DataInputStream cstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[8])));
			try {
				sceneText = cstream.readUTF();
				cstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 8);
			} else {
				buildSmsText(8);
			}
			break;
		case 5:
			DataInputStream dstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[9])));
			try {
				sceneText = dstream.readUTF();
				dstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 9);
			} else {
				buildSmsText(9);
			}
			break;
		case 6:
			DataInputStream estream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[10])));
			try {
				sceneText = estream.readUTF();
				estream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 10);
			} else {
				buildSmsText(10);
			}
			break;
		case 7:
			DataInputStream fstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[7])));
			try {
				sceneText = fstream.readUTF();
				fstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 7);
			} else {
				buildSmsText(7);
			}
			break;
		case 8:
			DataInputStream xstream = new DataInputStream(
					getClass().getResourceAsStream(
							("/" + this.menuNames[11])));
			try {
				sceneText = xstream.readUTF();
				xstream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (gcTimer == 0) {
				textLines = wrapText(sceneText, 220, 11);
			} else {
				buildSmsText(11);
			}
			break;
		}
		// Rows are never shorter than 16 pixels, even with a smaller font.
		if (fontHeight < 16) {
			lineHeight = 16;
		} else {
			lineHeight = fontHeight;
		}
		// The panel holds one spare line beyond the text, plus 10 pixels. For example, 6 lines at
		// height 16 give 7 * 16 + 10 = 122, so panelY = 320 - 122 = 198 and the panel ends at the
		// bottom of the 320-pixel screen.
		panelHeight = (textLines.length  + 1) * lineHeight + 10;//文本框高度
		panelY = 320 - panelHeight;//文本框 坐标
		// battleWon doubles as the flag that the menu is showing; the back handlers clear it
		// together with clearMenu.
		battleWon = true;
	}

	/**
	 * 清理菜单
	 */
	private void clearMenu() {
		textLines = null;
		title = null;
	}

	/**
	 * 绘制菜单
	 * @param g
	 */
	public final void drawMenu(Graphics g) {

		// The clip is reset to the whole 240x320 screen before the bottom panel is drawn.
		g.setClip(0, 0, 240, 320);
		drawFrame(g, 0, panelY, 240, panelHeight, 0x000000);
		switch (screenKind) {
		case 1:
			//字体绘制
			for (int i = 0; i < textLines.length; i++) {
				// Only the selected row gets the outlined style; the other rows are plain white.
				if (i == choiceSelection)//边框
					GraphicsUtil.drawOutlinedText(g, textLines[i], 120, panelY + i * lineHeight + 5,Graphics.TOP|Graphics.HCENTER, 0xFFFFFF,0x421501 );
				else {
					g.setColor(0xFFFFFF);
					g.drawString(textLines[i], 120, panelY + i * lineHeight + 5, Graphics.TOP|Graphics.HCENTER);
				}
			}
			break;
		default:
			for (int i = 0; i < textLines.length; i++) {
				GraphicsUtil.drawOutlinedText(g, textLines[i], 10, panelY + i * lineHeight + 5, 0, 0xFFFFFF,0x421501 );
			}
			break;
		}
		g.setColor(0xFFFFFF);
		// The description page offers "下一页"; the option list and the confirmation page offer "确定".
		if (gcTimer == 0 && screenKind != 1) {
			drawSoftKeys(g, "下一页", "返回",0);
		} else {
			drawSoftKeys(g, "确定", "返回",0);
		}

	}

	/**
	 * 处理菜单按键
	 */
	public final void handleMenuKeys() {
		switch (screenKind) {
		case 1:
			// Down keys; the selection wraps from the last row to the first.
			if (isKeyTapped(0x1000)|| isKeyTapped(0x200)) {
				choiceSelection++;
				if (choiceSelection > textLines.length - 1)
					choiceSelection = 0;
				return;
			} else if (isKeyTapped(0x800)
					|| isKeyTapped(0x8)) {
				// Up keys; the selection wraps from the first row to the last.
				choiceSelection--;
				if (choiceSelection < 0)
					choiceSelection = textLines.length - 1;
				return;
			} else if (isKeyTapped(0x80000)) {
				// Back closes the list without a purchase.
				battleWon = false;
				clearMenu();
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				int index=choiceSelection;
				gcTimer=0;
				// The second argument to prepare is true only when counts for this option is zero
				// or less.
				if (counts[index]>0) {
					reader.prepare(prices[index], false);
				}else {
					reader.prepare(prices[index], true);
				}
				cursor2 = 0;
				sendTotal = reader.getTotal();
				boolean flag=false;
				// A price of zero or less means the option is already enabled. The reader has
				// still been prepared with that price above.
				if (prices[index]>0) {
					flag=false;
				}else {
					flag=true;
				}
				if (flag) {
					showMessage("该功能已开启", 1);
					return;
				}
				if (choiceSelection == 0) {
					// Option 0 is refused once every hero has levels[0] at or above maxLevel. With
					// an empty hero list the loop never runs, so it is refused as well.
					boolean isAllMax = true;
					for (int i = 0; i < gameData.heroes.size(); i++) {
						HeroData p = (HeroData) gameData.heroes.elementAt(i);
						if (p.levels[0] < p.maxLevel) {
							isAllMax = false;
							break;
						}
					}
					if (isAllMax == false) {
						openMenu(2, choiceSelection);
					} else {
						battleWon = false;
						clearMenu();
						showMessage("已达到最高等级", 1);
					}
				} else {
					openMenu(2, choiceSelection);
				}
				return;
			}
			break;
		case 2:
			// Back resets gcTimer, so the next opening of a purchase screen starts on the
			// description page again.
			if (isKeyTapped(0x80000)) {
				openMenu(1, 0);
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				// While waitingInput is set, every confirm press on these screens is ignored, so
				// at most one SmsSender is started per wait.
				if (waitingInput)
					return;

				// Confirming is two-step. With gcTimer at 0 the first press only raises it and
				// reopens this screen, which then builds the SMS text instead of the description.
				// The second press starts SmsSender. Cases 3 to 8 repeat the same pattern.
				if (gcTimer == 0) {
					gcTimer++;
					openMenu(2, choiceSelection);
					return;
				}
				// The index here is the option chosen on screen 1; the other screens pass fixed
				// numbers.
				SmsSender send = new SmsSender(this, choiceSelection);
				send.start();
				waitingInput = true;
				return;
			}
			break;
		case 3:
			if (isKeyTapped(0x80000)) {
				// Each back path closes the menu and then runs the follow-up for its screen. This
				// one sets FightScreen.nextScreen to 4; the others disable the controller, call
				// promptNoRevive or call enterBattle.
				battleWon = false;
				clearMenu();
				FightScreen.nextScreen=4;
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput)
					return;
				if (gcTimer == 0) {
					gcTimer++;
					openMenu(3, choiceSelection);
					return;
				}
				waitingInput = true;
				SmsSender send = new SmsSender(this, 6);
				send.start();
				return;
			}
			break;
		case 4:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				controller.enabled = false;
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput)
					return;

				if (gcTimer == 0) {
					gcTimer++;
					openMenu(4, choiceSelection);
					return;
				}
				waitingInput = true;

				SmsSender send = new SmsSender(this, 8);
				send.start();
				return;
			}
			break;
		case 5:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				controller.enabled = false;
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput) {
					return;
				}
				if (gcTimer == 0) {
					gcTimer++;
					openMenu(5, choiceSelection);
					return;
				}
				waitingInput = true;
				SmsSender send = new SmsSender(this, 9);
				send.start();

				return;
			}
			break;
		case 6:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				fightScreen.promptNoRevive();
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput)
					return;

				if (gcTimer == 0) {
					gcTimer++;
					openMenu(6, choiceSelection);
					return;
				}
				waitingInput = true;
				SmsSender send = new SmsSender(this, 10);
				send.start();
				return;
			}
			break;
		case 7:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				enterBattle();
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {

				if (waitingInput)
					return;

				if (gcTimer == 0) {
					gcTimer++;
					openMenu(7, choiceSelection);
					return;
				}
				waitingInput = true;
				SmsSender send = new SmsSender(this, 7);
				send.start();
				return;
			}
			break;
		case 8:
			if (isKeyTapped(0x80000)) {
				battleWon = false;
				clearMenu();
				gcTimer = 0;
				return;
			} else if (isKeyTapped(0x8000)
					|| isKeyTapped(0x40000)) {
				if (waitingInput)
					return;

				if (gcTimer == 0) {
					gcTimer++;
					openMenu(8, choiceSelection);
					return;
				}
				waitingInput = true;

				SmsSender send = new SmsSender(this, 11);
				send.start();
				return;
			}
			break;
		}
	}

	/**
	 * 按 '|' 分割字符串
	 * 
	 * @param m
	 *            内容
	 * @return 分割后的字符串数组
	 */
	private static String[] splitItems(String m) {
		// A '|' ends the current item and is never copied. "a||b" gives "a", "" and "b". A
		// trailing '|' yields a trailing empty item, and empty input yields one empty string, so
		// the result is never an empty array.
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m.length(); i++) {
			if (m.charAt(i) == '|') {
				v.addElement(sb.toString());
				String tt = sb.toString();
				sb.delete(0, tt.length());
			}

			if (m.charAt(i) != '|') {
				sb.append(m.charAt(i));
			}
		}
		v.addElement(sb.toString());
		String[] str = new String[v.size()];
		v.copyInto(str);
		return str;
	}

}
