import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: runs the per-frame game loop that updates the active
// screen, handles input and paces each frame.
public abstract class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance;

	public MIDlet midlet;

	private static long frameCount = 0L;

	private static boolean hasPendingTasks = false;

	public static Vector entities = new Vector();

	public Vector items = new Vector();

	public Vector effects = new Vector();

	private Vector hints = new Vector();

	private boolean quitRequested = false;

	private boolean active = true;

	/**
	 * Besides the height, this initializer stores the small system font into font. Static
	 * initializers run in textual order, so that assignment happens before charWidth below reads
	 * font.
	 */
	public static final int fontHeight = (font = Font.getFont(
			Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL)).getHeight();

	/**
	 * Width of one full-width character. This must stay after fontHeight, whose initializer
	 * assigns font.
	 */
	private static int charWidth = GameCanvas.font.stringWidth("一");

	private static int ticks = 0;
	private static int keysPressedMask = 0;
	private static int drawTicks = 0;
	private static int keysTappedMask = 0;
	private static int animTick = 0;

	public static GameData gameData;
	protected static Camera camera;

	Controller camera2;

	private boolean introPending = true;

	public boolean popupActive;

	public byte formationLevel;

	public byte formationIndex;

	public byte attackKeyCount;

	public int phase;

	private String currentText;

	private Image dialogBar;

	private Image backdrop;

	public Animation taskTable;

	public Animation backdrop2;

	public Animation dialog;

	public Animation cursorSprite;

	public Animation cursor3;

	public Animation rockTable;

	public int heroFrame;

	public boolean flagX = false;

	public boolean busy2 = false;

	private boolean autoSaving = false;

	private boolean transitioning = false;

	private Image endBackImage;

	private Image[] effectSheetA;

	private Image[] bgBands;

	private Image[] mainImages;

	private int sceneOffsetX = 0;

	private int sceneOffsetY = 0;

	private int frameIndex = 0;

	private int flashPhase = 0;

	private int xA = 0;

	private int xB = 0;

	private int xC = 0;

	private int yA = 0;

	private int yB = 0;

	private int yC = 0;

	private int blinkTick = 0;

	private int counterA = 0;

	private int blinkTick2 = 0;

	private int counterB = 0;

	private int clipHeight;

	private int[] digitSteps;

	private boolean skipIntro = false;

	private int scrollY = 0;

	int dialogMode = 1;

	private int dialogIndex = 0;

	private int lineTicks = 0;

	private int[] lineLengths;

	private String[] lines;

	private char[][] lineChars;

	private int textY;

	private int bottomY;

	private boolean scrollActive;

	private int revealLimit;

	private int revealIndex;

	private int saveSlot;

	private int revealWidth;

	private boolean textDone;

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

	public int loadPercent = 0;

	public boolean dirty = false;

	private boolean canSkip;

	private int helpIndex;

	private String[] helpLabels;

	private int pageStart = 0;

	private boolean awaitingInput;

	private Image dialogImage;

	private int shakeIndex = 0;

	private boolean dialogOpen;

	private boolean shaking;

	private int titleTimer;

	private int titleStep;

	private boolean loading;

	private boolean failed = false;

	private final String[] difficultyNames = { "无", "弱", "中", "强" };

	public static int actorIndex = 0;

	public static int effectIndex = 0;

	private boolean showFlash = false;

	private int flashTimer = 0;

	private Image compassImage;

	private int[] shakeOffsets2;

	private int shakeIndex2;

	private AnimationState campaign;

	public boolean dialogActive;

	public boolean busy;

	private boolean finjureMode;

	private int animFrame;

	public static int sceneParam;

	public FightScreen assets;

	private String[] heroList;

	private int heroCursor;

	int storyStep;

	private String[] lines2;

	private int dialogWidth;

	private int dialogHeight;

	private boolean dialogVisible;

	private int dialogType2;

	private boolean yesSelected;

	private int dialogTicks;

	private int dialogLine;

	private String[] choiceLines;

	private boolean choiceActive;

	private int choiceSelection;

	public int lastScreenId;

	private boolean saveStarted;

	private boolean saveDone;

	private int saveTimer;

	private boolean suspended;

	private boolean exitPending;

	private int menuSubMode;

	private int endingStep;

	private boolean fadeFinished;

	private boolean dataLoaded;

	private int curtainHeight;

	private boolean autoBattle;

	public OptionScreen optionScreen;

	private boolean fightMode;

	private long messageTime;

	private String[] lines3;

	private int pageIndex3;

	private int pageCount;

	private int loadedHero;

	Image bgImage;

	Image overlayImage;

	int scrollOffset;

	private long textStartTime;

	// arguments handed to applyPendingArgs()
	protected int[] pendingArgs;

	public boolean isReady;

	public boolean isLoaded;

	private Image cornerImage;

	private Image cornerImageAlt;

	private Animation effectSprite;

	int effectType;

	private int effectAction;

	private int effectLoop;

	private int effectX;

	private int effectY;

	private boolean effectPlaying;

	private int effectPause;

	private int effectSteps;

	private boolean cameraMoving;

	private int moveCountdown;

	private int targetX;

	private int targetY;

	private int moveDirX;

	private int moveDirY;

	public Popup popup;

	private Image loadingImage;

	private int splashTimer;

	// Game loop: updates the current screen each frame and paces frames to 50 ms.
	public final void run() {
		while (!quitRequested) {
			long currentTime = System.currentTimeMillis();
			if (!suspended && active) {
				++frameCount;
				// Copy the input gathered since the last frame into animTick and keysTappedMask,
				// then clear keysPressedMask and drawTicks so the next frame collects afresh. The
				// copies must come before the clears, or this frame would see nothing.
				animTick = keysPressedMask;
				keysTappedMask = ticks;
				keysPressedMask = 0;
				drawTicks = 0;
				if (dialogVisible) {
					if (dialogTicks < 6) {
						// The dialog box grows over 6 frames: 82x20 at tick 0 and 162x50 at tick
						// 5. After that it stays at 178x56, which is the size tick 6 would give.
						dialogWidth = 82 + 16 * dialogTicks;
						dialogHeight = 20 + 6 * dialogTicks;
						dialogTicks++;
					} else {
						dialogWidth = 178;
						dialogHeight = 56;
						// Once fully open, every 20 frames (about 1 s) the text advances two
						// lines, then wraps to the start once past lines2.
						dialogLine++;
						if (dialogLine % 20 == 0) {
							pageStart += 2;
							if (pageStart >= lines2.length) {
								pageStart = 0;
							}
						}
						// Type 0 takes no input. Type 3 closes by itself. Type 1 has a single
						// confirm. Any other type is a yes/no choice toggled by either of two
						// keys.
						if (dialogType2 != 0) {
							if (dialogType2 == 3) {
								dialogTicks++;
								// dialogTicks keeps counting from 6, so a type 3 dialog closes
								// after 24 more frames, about 1.2 s.
								if (dialogTicks == 30) {
									closeDialog();
									if (menuIndex == 17) {
										if (assets != null) {
											switch (assets.mode) {
											case 14:
												if (formationLevel > 0) {
													switch (menuSubMode) {
													case 0:
														showMessage("龙扬领悟:蛇阵、虎阵、熊阵、鹰阵、雁阵的奥妙", 1);
														break;
													case 1:
														assets.setFormation(TextUtil.lookup("长蛇阵"));
														assets.mode = 8;
														dialogActive = false;
														break;
													default:
														break;
													}
												}
												break;
											case 15:
												instance.setState(6, 0);
												break;
											default:
												break;
											}
										}
									} else if (menuIndex == 3 && fightMode) {
										fightMode = false;
										resumeScreen(3);
									}
								}
							} else if (isKeyTapped(16384)) {
								yesSelected = !yesSelected;
							} else if (isKeyTapped(8192)) {
								yesSelected = !yesSelected;
							} else if (isKeyTapped(32768) || isKeyTapped(262144)) {
								if (dialogType2 == 1) {
									closeDialog();
									if (menuIndex == 17) {
										if (finjureMode) {
											if (FightScreen.status == -2) {
												FightScreen.status = -1;
											} else {
												FightScreen.next();
											}
										} else if (assets != null) {
											if (assets.mode == 5) {
												assets.confirm();
											} else if (assets.mode == 14) {
												if (formationLevel > 0) {
													menuSubMode = 1;
													showMessage("\u5728\u6218\u6597\u83dc\u5355\u4e2d\u66f4\u6362\u9635\u6cd5", 3);
												} else {
													exitBattleMenu();
												}
											} else if (assets.mode == 15) {
												assets.cancel();
											}
										}
									}
								} else if (!yesSelected) {
									closeDialog();
									switch (menuIndex) {
									case 17:
										if (assets != null) {
											exitBattleMenu();
										}
										break;
									default:
										break;
									}
								} else {
									closeDialog();
									switch (menuIndex) {
									case 3:
										busy = !busy;
										break;
									default:
										break;
									}
								}
							}
						}
					}
				} else if (choiceActive) {
					if (isKeyTapped(2048)||isKeyTapped(8)) {
						choiceSelection--;
						if (choiceSelection < 0) {
							choiceSelection = choiceLines.length - 1;
						}
					} else if (isKeyTapped(4096)||isKeyTapped(512)) {
						choiceSelection++;
						if (choiceSelection >= choiceLines.length) {
							choiceSelection = 0;
						}
					} else if (isKeyTapped(32768)||isKeyTapped(64)||isKeyTapped(262144) ) {
						// The result is stored as selection + 1, so the first line gives 1.
						camera2.vars[9] = choiceSelection + 1;
						choiceActive = false;
						camera2.busy = false;
					}
				} else {
					// Any exception from a screen update is printed and swallowed. The frame still
					// repaints and keeps its pacing, so the loop goes on.
					try {
						if (effectPlaying) {
							effectSprite.play(effectAction, effectLoop);
							// Slide left 5 px per frame. Between 125 and 115 it holds for
							// effectPause frames, then continues until x reaches -35 or less, and
							// then the script is released.
							if (effectType == 104) {
								if (effectX > 125) {
									effectX -= 5;
								} else if (effectX > 115) {
									if (effectPause > 0) {
										effectPause--;
									} else {
										effectX -= 5;
									}
								} else if (effectX > -35) {
									effectX -= 5;
								} else {
									busy2 = false;
									effectPlaying = false;
									camera2.busy = false;

								}
							} else {
								// Each step moves 16 px left and 4 px down, for effectSteps frames
								// in total.
								if (effectType == 105) {
									if (effectSteps > 0) {
										effectX -= 16;
										effectY += 4;
										effectSteps--;
									} else {
										busy2 = false;
										effectPlaying = false;
										camera2.busy = false;

									}
								} else {
									// A loop count of -1 runs until any key is held. Otherwise the
									// effect ends when its action finishes.
									if ((effectLoop == -1 && anyKeyHeld())
											|| (effectLoop != -1 && effectSprite
													.isFinished(effectAction))) {
										busy2 = false;
										effectPlaying = false;
										camera2.busy = false;

									}
								}
							}
						}

						switch (menuIndex) {
						case 0:
							// Splash lasts 50 frames (2.5 s at 50 ms per frame). Holding any key
							// jumps to the end.
							if (splashTimer < 50) {
								splashTimer++;
								if (anyKeyHeld()) {
									splashTimer = 50;
								}
								break;
							}
							finaleSprite.play(689, 1);
							if (finaleSprite.isFinished(689)) {
								loadingImage = null;
								finaleSprite = null;
								resetCounters();
								// Each image set is loaded only while still null, so coming back
								// here does not reload it.
								if (effectSheetA == null) {
									effectSheetA = new Image[3];
									for (int fi = 0; fi < effectSheetA.length; fi++) {
										effectSheetA[fi] = GraphicsUtil
												.loadImage("/other/"
														+ "girl" + fi
														+ ".png");
									}
								}
								if (bgBands == null) {
									bgBands = new Image[3];
									for (int fi = 0; fi < bgBands.length; fi++) {
										bgBands[fi] = GraphicsUtil
												.loadImage("/other/"
														+ "side" + fi
														+ ".png");
									}
								}
								if (mainImages == null) {
									mainImages = new Image[2];
									for (int fi = 0; fi < mainImages.length; fi++) {
										mainImages[fi] = GraphicsUtil
												.loadImage("/other/"
														+ "shine" + fi
														+ ".png");
									}
								}
								menuIndex = 1;
								System.gc();
							}
							break;

						case 1:
							if (introPending) {
								if (isKeyTapped(524288)) {
									releaseImages();
									introPending = false;
									phase = 0;
								} else if (isKeyTapped(262144) || isKeyTapped(32768)) {
									releaseImages();
									introPending = false;
									phase = 1;
								}
							} else {
								if (!transitioning) {
									if (loadPercent == 10) {
										transitioning = true;
										loadPercent = 0;
									}

									cornerImage = GraphicsUtil.loadImage("/other/angle0");
									cornerImageAlt = GraphicsUtil.loadImage("/other/angle1");
									dialogBar = GraphicsUtil.loadImage("/other/diabox");
									backdrop = GraphicsUtil.loadImage("/other/rightbutton.png");
									loadPercent = 2;
									repaint();

									taskTable = new Animation("task");
									backdrop2 = new Animation("face.bin");
									dialog = new Animation("monster");
									cursorSprite = new Animation("map");
									cursor3 = new Animation("tishi");
									rockTable = new Animation("rock");
									loadPercent = 3;
									repaint();

									TextUtil.init();
									loadPercent = 4;
									repaint();

									byte npcCount;
									// npc.bin layout: a count byte, then per entry the name, face
									// key, talk and script strings in that order. The count is a
									// signed byte, so at most 127 entries.
									DataInputStream mDataIs = new DataInputStream("".getClass().getResourceAsStream(
											"/npc/npc.bin"));
									try {
										FaceLoader.npcKinds = new byte[npcCount = mDataIs.readByte()];
										FaceLoader.npcNames = new String[npcCount];
										FaceLoader.npcFaceKeys = new String[npcCount];
										FaceLoader.npcTalks = new String[npcCount];
										FaceLoader.npcScripts = new String[npcCount];
										for (int i = 0; i < npcCount; i++) {
											FaceLoader.npcNames[i] = GraphicsUtil.readString(mDataIs);
											FaceLoader.npcFaceKeys[i] = GraphicsUtil.readString(mDataIs);
											FaceLoader.npcTalks[i] = GraphicsUtil.readString(mDataIs);
											FaceLoader.npcScripts[i] = GraphicsUtil.readString(mDataIs);
										}
									} catch (Exception e) {
									}

									loadPercent = 6;
									repaint();

									MenuText.init();

									loadPercent = 8;
									repaint();

									camera2 = new Controller(this);

									loadPercent = 10;
									repaint();
								} else {
									// sceneOffsetX reaches 240 in 5 frames (50, 100, 150, 200,
									// then clamped). Only then does sceneOffsetY start, then xA
									// and xB, and 12 frames after xB settles the scene changes to
									// 25.
									sceneOffsetX += 50;
									if (sceneOffsetX >= 240) {
										sceneOffsetX = 240;
									}
									if (sceneOffsetX == 240) {
										frameIndex++;
										if (frameIndex >= 2) {
											frameIndex = 0;
										}
										sceneOffsetY += 50;
										if (sceneOffsetY >= 240) {
											sceneOffsetY = 240;
										}
									}
									if (sceneOffsetY == 240) {
										flashPhase++;
										if (flashPhase > 1) {
											flashPhase = 0;
										}
										xA += 50;
										if (xA >= 52) {
											xA = 52;
											xB += 50;
											if (xB >= 240) {
												xB = 240;
											}
										}
									}
									if (xB == 240) {
										blinkTick++;
										if (blinkTick > 12) {
											setScene(25);
											blinkTick = 0;
										}
									}
								}
							}
							break;

						case 2:
							counterB++;
							if (xA >= 0) {
								// Menu input is accepted only once clipHeight reaches 114, after
								// 29 frames of 4 px each.
								clipHeight += 4;
								if (clipHeight >= 114) {
									clipHeight = 114;
								}
							}
							// Background motion starts after 5 frames. xA, xB and xC wrap at 272,
							// and counterA and blinkTick2 reset to 0 when their driver wraps.
							if (counterB > 5) {
								xA += 4;

								if (xA >= 272) {
									xA = 0;
								}
								xB += 2;
								if (xB > 0 && xB <= 15) {
									counterA -= 2;
								} else if (xB > 15 && xB <= 60) {
									counterA += 3;
								} else if (xB > 60 && xB <= 140) {
									counterA -= 2;
								} else if (xB > 140 && xB < 272) {
									counterA += 2;
								} else if (xB >= 272) {
									counterA = 0;
									xB = 0;
								}
								xC += 3;

								if (xC > 0 && xC <= 40) {
									blinkTick2 += 2;
								} else if (xC > 40 && xC <= 75) {
									blinkTick2 -= 4;
								} else if (xC > 75 && xC <= 105) {
									blinkTick2 += 4;
								} else if (xC > 105 && xC <= 272) {
									blinkTick2 -= 3;
								} else if (xC >= 272) {
									blinkTick2 = 0;
									xC = 0;
								}
							}
							if (counterB > 35) {

								yA += 3;

								if (yA >= 272) {
									yA = 0;
								}
							}
							if (clipHeight == 114) {
								if (isKeyTapped(4096) || isKeyTapped(16384) || isKeyTapped(128) || isKeyTapped(512)) {
									helpIndex++;
									if (helpIndex == helpLabels.length) {
										helpIndex = 0;
									}
								} else if (isKeyTapped(2048) || isKeyTapped(8192) || isKeyTapped(8) || isKeyTapped(32)) {
									helpIndex--;
									if (helpIndex < 0) {
										helpIndex = helpLabels.length - 1;
									}

								} else if (isKeyTapped(32768) || isKeyTapped(64)) {
									switch (helpIndex) {
									case 0:
										// failed guards against starting a second AutoBattleThread
										// on repeated taps. loading is true for the first entry
										// and false for the second.
										if (!failed) {
											releaseTitleImages();
											failed = true;
											loading = true;
											autoBattle = false;
											setScene(8);
											new AutoBattleThread(this).start();
										}
										break;
									case 1:
										if (!failed) {
											releaseTitleImages();
											failed = true;
											loading = false;
											autoBattle = false;
											// fightMode is set only when a "hero" record exists.
											if (GraphicsUtil.recordExists("hero")) {
												fightMode = true;
											}
											setScene(8);
											new AutoBattleThread(this).start();
										}
										break;
									case 2:
										setScene(5);
										break;
									case 3:
										DataInputStream dis = new DataInputStream(this
												.getClass()
												.getResourceAsStream(
														"/help.bin"));
										try {
											String helpText = dis.readUTF();
											setTextPages(helpText, 2, "帮助");
										} catch (IOException e) {
										}
										break;
									case 4:
										releaseResources();
										try {
											midlet.platformRequest(currentText);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										quitRequested = true;
										exitPending = true;
										break;
									case 5:
										quitRequested = true;
										break;
									default:
										break;
									}
								}
							}
							break;

						case 3:
							animFrame++;
							if (animFrame > 50) {
								animFrame = 0;
							}
							// Until the fade finishes, nothing else on this screen updates.
							if (!fadeFinished) {
								updateFade();
								refreshStatus();
								break;
							}
							if (fightMode) {
								showMessage("您读取了进度", 3);
							}
							// Only one of these branches runs per frame, in this order: auto-save,
							// popup, camera move, dialog input, dialog countdown, normal play,
							// curtain.
							if (autoSaving) {
								if (saveDone && saveTimer++ > 20) {
									saveTimer = 0;
									saveStarted = false;
									saveDone = false;
									autoSaving = false;
								}
								if (saveDone) {
									autoSaving = false;
									saveStarted = false;
									saveDone = false;
									saveTimer = 0;
								} else if (!saveStarted) {
									// The save starts once. It is not started again while
									// saveStarted is set, and the flags reset once saveDone is
									// reported.
									performSave(1);
								}
							} else if (popupActive) {
								updatePopup();
							} else if (cameraMoving) {
								// moveCountdown above 0 is a wait after arrival. At 0 the move
								// ends and the script is released, but the axes are still stepped
								// once more in that same frame. -1 means moving, and -2 asks for
								// release with no wait.
								if (moveCountdown > 0) {
									moveCountdown--;
								} else {
									if (moveCountdown == 0) {
										moveCountdown = -1;
										cameraMoving = false;
										camera2.busy = false;
									}
									// endTop tracks the horizontal axis and endLeft the vertical
									// one.
									boolean endTop = false;
									boolean endLeft = false;
									if (moveDirX > 0) {
										// Steps are not clamped to the target, so the view can
										// pass it by up to one step less than the step size.
										if (camera.viewX < targetX) {
											camera.viewX += moveDirX;
										} else {
											endTop = true;
										}
									} else if (moveDirX < 0) {
										if (camera.viewX > targetX) {
											camera.viewX += moveDirX;
										} else {
											endTop = true;
										}
									} else {
										endTop = true;
									}

									if (moveDirY > 0) {
										if (camera.viewY < targetY) {
											camera.viewY += moveDirY;
										} else {
											endLeft = true;
										}
									} else if (moveDirY < 0) {
										if (camera.viewY > targetY) {
											camera.viewY += moveDirY;
										} else {
											endLeft = true;
										}
									} else {
										endLeft = true;
									}
									// Both axes are done. A countdown of -2 releases on the next
									// frame. Otherwise the camera holds for 20 frames (about 1 s)
									// before releasing.
									if (endTop && endLeft) {
										if (moveCountdown == -2) {
											moveCountdown = 0;
										} else {
											moveCountdown = 20;
										}
									}
								}
							} else if (awaitingInput) {
								updateDialog();
							} else if (dialogOpen) {
								shakeIndex--;
								if (shakeIndex < 0) {
									shakeIndex = 0;
									dialogOpen = false;
									camera2.busy = false;
								}
							} else if (!shaking) {
								// The flash shown after screen 23 lasts flashTimer frames, then is
								// cleared.
								if (showFlash) {
									flashTimer--;
									if (flashTimer < 0) {
										clearFlash();
									}
								}
								checkScripts();
								flagX = false;
								actorIndex = 0;
								// entities.size() is read on every pass, so an entity added during
								// update() is also updated this frame. actorIndex is static, so
								// other code can see which entity is being updated.
								while (actorIndex < entities.size()) {
									GameObject go = ((GameObject) entities
											.elementAt(actorIndex));
									go.update();
									go.animate();
									actorIndex++;
								}

								dialog.play(299, -1);
								cursorSprite.play(305, -1);
								rockTable.play(310, -1);
								cursor3.play(306, -1);
								if (camera2.vars[5] != 0) {
									countObstacles(-1);
								}
							} else {
								// Curtain sequence: up by 5 to 50, down by 10 to 0, up by 8 to 80,
								// down, three more up-by-10-to-50 and down pairs, and finally up
								// by 20 to 160. Every step divides its target exactly, so each
								// stage ends on the target value.
								switch (titleStep) {
								case 0:
									titleTimer = 50;
									if (curtainHeight < titleTimer) {
										curtainHeight += 5;
									} else {
										titleStep = 1;
									}
									break;
								case 1:
									if (curtainHeight > 0) {
										curtainHeight -= 10;
									} else {
										titleStep = 2;
									}
									break;
								case 2:
									titleTimer = 80;
									if (curtainHeight < titleTimer) {
										curtainHeight += 8;
									} else {
										titleStep = 3;
									}
									break;
								case 3:
									if (curtainHeight > 0) {
										curtainHeight -= 10;
									} else {
										titleStep = 4;
									}
									break;
								case 4:
								case 6:
								case 8:
									titleTimer = 50;
									if (curtainHeight < titleTimer) {
										curtainHeight += 10;
									} else {
										titleStep++;
									}
									break;
								case 5:
								case 7:
								case 9:
									if (curtainHeight > 0) {
										curtainHeight -= 10;
									} else {
										titleStep++;
									}
									break;
								case 10:
									titleTimer = 160;
									if (curtainHeight < titleTimer) {
										curtainHeight += 20;
									} else {
										titleStep++;
									}
									break;
								case 11:
									dialogImage = null;
									shaking = false;
									camera2.busy = false;
									break;
								default:
									break;
								}
							}
							// A message expires 5000 ms after it was shown. -1 means no message.
							if (messageTime != -1L && System.currentTimeMillis() - messageTime >= 5000L) {
								messageTime = -1L;
							}
							camera2.update();
							refreshStatus();
							break;

						case 5:
							if (isKeyTapped(2048) || isKeyTapped(8)) {
								// phase wraps within 0..3, one per entry in difficultyNames.
								phase--;
								if (phase < 0) {
									phase = difficultyNames.length - 1;
								}
							}
							if (isKeyTapped(4096) || isKeyTapped(512)) {
								phase++;
								if (phase > difficultyNames.length - 1) {
									phase = 0;
								}
							} else if (isKeyTapped(32768) || isKeyTapped(262144)) {
								// When reached from the option screen, this returns there and
								// applies the chosen phase. Otherwise it goes to screen 2.
								if (lastScreenId == 27) {
									lastScreenId = -1;
									setScene(27);
									if (optionScreen == null) {
										createOptionScreen();
									}
									optionScreen.apply(phase);
								} else {
									setScene(2);
								}
							}
							break;
						case 6:
							if (isKeyTapped(4096) || isKeyTapped(512)) {
								pageIndex3++;
								// Pages run from 0 to pageCount inclusive.
								if (pageIndex3 >= pageCount + 1) {
									pageIndex3 = pageCount;
								}
							} else if (isKeyTapped(2048) || isKeyTapped(8)) {
								pageIndex3--;
								if (pageIndex3 <= 0) {
									pageIndex3 = 0;
								}
							} else if (isKeyTapped(32768) || isKeyTapped(64) || isKeyTapped(262144)) {
								setScene(lastScreenId);
								lines3 = null;
								pageIndex3 = 0;
								camera2.busy = false;
								System.gc();
							}
							break;
						case 8:
							if (dirty) {
								dirty = false;
								setScene(3);
								loadPercent = 0;
								// On map 7 with stats[1] equal to 10 the fade setup is skipped.
								// The map init script runs in either case.
								if (gameData.stats[1] != 10 || camera.mapId != 7) {
									setScene(3);
									dataLoaded = true;
									curtainHeight = 160;
									fadeFinished = false;
								}

								camera2.runScript("/script/mapinit.scr");
							}
							if (!dirty) {
								camera2.update();
							}
							break;
						case 9:
							animFrame++;
							if (animFrame > 10) {
								animFrame = 0;
							}
							if (isKeyTapped(524288)) {
								releasePanelImages();
								leaveShop();
								restoreMenu();
								setScene(3);
								System.gc();
								break;
							}
							if (isKeyTapped(16384) || isKeyTapped(128)) {
								releasePanelImages();
								leaveShop();
								showNextPanel();
							} else if (isKeyTapped(8192) || isKeyTapped(32)) {
								releasePanelImages();
								leaveShop();
								showPreviousPanel();
							} else if (isKeyTapped(2)) {
								heroCursor++;
								if (heroCursor >= heroList.length) {
									heroCursor = 0;
								}
								loadedHero = loadHero(heroCursor);
							}
							break;
						case 10:
							updateText();
							break;

						case 11:
							if (System.currentTimeMillis()
									- textStartTime > 3000L) {
								camera2.busy = false;
								setScene(lastScreenId);
							}
							break;
						case 12:
							handleInput();
							break;
						case 13:
							updateMainMenu();
							break;
						case 14:
						case 15:
							handleInput();
							break;
						case 16:
							handleKeys();
							break;

						case 17:
							if (finjureMode) {
								animFrame++;
								if (animFrame > 10) {
									animFrame = 0;
								}
								leafAnim.play(muningAnimFrame, 10);
								if (leafAnim.isFinished(muningAnimFrame)) {
									muningAnimFrame = 0;
									if (attackKeyCount <= 0) {
										if (FightScreen.status == -2) {
											showMessage("金钱减少100", 1);
										}
									} else {
										if (FightScreen.status == -2) {
											FightScreen.status = -1;
										}
									}
									FightScreen.settled = true;
								}

								switch (FightScreen.status) {
								case 0:
								case 1:
								case 2:
								case 3:
									showMessage(FightScreen.message, 1);
									break;
								case 4:
									leafAnim = null;
									FightScreen.resource = null;
									FightScreen.progress = 0;
									FightScreen.step = 0;
									campaign = null;
									animFrame = 0;
									System.gc();
									// With no attackKeyCount left and stats[0] below 100, the mode
									// is turned off with a message.
									if (attackKeyCount <= 0 && gameData.stats[0] < 100) {
										finjureMode = false;
										busy = false;
										showMessage("金钱不足，战略已关闭", 3);
									}
									finjureMode = false;
									setScene(3);
									break;
								default:
									break;
								}
								if (FightScreen.settled && (isKeyTapped(32768) || isKeyTapped(64))
										&& FightScreen.status == -1) {
									FightScreen.next();
								}
							} else {
								if (assets != null) {
									assets.update();
									if (dialogActive) {
										stepScript();
									}
								}
							}
							break;
						case 18:
							// One pixel per frame until the whole bgImage has scrolled past. A 320
							// px image takes 320 frames, 16 s.
							scrollOffset--;
							if (scrollOffset <= -bgImage.getHeight()) {
								setScene(lastScreenId);
								camera2.busy = false;
							}
							break;
						case 20:
							if (isKeyTapped(262144)) {
								midlet.platformRequest(currentText);
								quitRequested = true;
							} else if (isKeyTapped(524288)) {
								quitRequested = true;
							}
							break;
						case 22:
							if (!fadeFinished) {
								updateFade();
								break;
							}
							if (awaitingInput) {
								updateDialog();
								if (!awaitingInput) {
									switch (dialogMode) {
									case 3:
										dialogMode = 4;
										break;
									case 4:
										dialogMode = 5;
										showMessage("剑客默默转过身", 1);
										break;
									case 6:
										dialogMode = 7;
										break;
									case 7:
										dialogMode = 8;
										break;
									case 9:
										dialogMode = 10;
										break;
									default:
										break;
									}
								}
							} else {
								switch (dialogMode) {
								case 3:
									showDialog("黑衣人：国都亡了，留着有什么用，交出来吧！", true);
									break;
								case 4:
									showDialog("剑客：交什么？……", true);
									break;
								case 5:
									bannerFrame = 266;
									break;
								case 6:
									showDialog("剑客：既然国都亡了，你还想得到什么？", true);
									heroFrame = 275;
									heroX = 115;
									heroY = 170;
									break;
								case 7:
									showDialog("黑衣人：对于你已经结束了，对我来说却刚刚开始！！", true);
									heroFrame = 277;
									heroX = 80;
									heroY = 195;
									break;
								case 8:
									bannerFrame = 267;
									break;
								case 9:
									showDialog("\u9ed1\u8863\u4eba\uff1a\u600e\u4e48\u4e0d\u8eb2\uff0c\u653e\u5f03\u4e86\u5417\uff1f\uff01", true);
									bannerFrame = 268;
									break;
								case 10:
									bannerFrame = 269;
									campaign = bannerSprite.getState(bannerFrame);
									break;
								default:
									break;
								}
							}
							// The shake offsets cycle only from frame 21 of the campaign state
							// onward.
							if (campaign != null && campaign.frame >= 21) {
								shakeIndex2++;
								if (shakeIndex2 >= shakeOffsets2.length) {
									shakeIndex2 = 0;
								}
							}
							if (scrollActive) {
								// The scroll stops at image height minus 240. Before that, bottomY
								// first grows to 160, then scrollY advances alternately by 1 and
								// 2, which is 3 px per 2 frames.
								if (scrollY >= endBackImage.getHeight() - 240) {
									scrollY = endBackImage.getHeight() - 240;
									bottomY++;
									if (bottomY >= 230) {
										bottomY = 230;
									}
								} else if (scrollY < endBackImage.getHeight() - 240) {
									bottomY += 2;
									if (bottomY >= 160) {
										bottomY = 160;
										if (scrollY % 3 == 0) {
											scrollY++;
										} else {
											scrollY += 2;
										}
									}
								}
							}
							if (dialogMode == 1 || dialogMode == 2) {
								lineTicks++;
								// Typewriter reveal: one more character of the current line every
								// 3 frames. When a line is full, the next line starts.
								if (lineTicks % 3 == 0) {
									lineLengths[dialogIndex]++;
									if (lineLengths[dialogIndex] > lineChars[dialogIndex].length) {
										lineLengths[dialogIndex] = lineChars[dialogIndex].length;

										dialogIndex++;
										// Once the next line would reach 48 px, the text block
										// moves up one line. With a 16 px font that happens from
										// the third line on, since 3 * 16 = 48.
										if ((dialogIndex + 1) * fontHeight >= 48) {
											textY -= fontHeight;
										}
										if (dialogIndex >= (lines.length)) {
											lineTicks = 0;
											dialogIndex = 0;
											lineLengths = null;
											lines = null;
											lineChars = null;
											if (dialogMode == 2) {
												// This sleeps on the game thread, so for 2000 ms
												// nothing updates or repaints. Only then does the
												// scene move on to mode 3.
												Thread.sleep(2000L);
												dialogMode = 3;
											} else {
												dialogMode = -1;
											}
										}
									}
								}
							} else if (dialogMode == -2) {
								// reveal the text step by step
								if (revealWidth < revealLimit) {
									// saveSlot serves here as a frame counter: the reveal widens
									// by 1 every 4 frames. The last item stays fully shown and
									// textDone is set.
									saveSlot++;
									if (saveSlot % 4 == 0) {
										revealWidth++;
									}
								} else if (revealWidth >= revealLimit) {
									revealWidth = 0;
									revealIndex++;
									if (revealIndex >= menuItems.length) {
										revealIndex = menuItems.length - 1;
										revealWidth = revealLimit;
										textDone = true;
									}
								}
							}
							cloudSprite.play(300, 2);
							// The caption and the scroll start are tied to specific frames of the
							// campaign state. The scrollActive check keeps them from starting the
							// scroll phase twice.
							if (campaign.action == 2 && campaign.frame == 3) {
								if (!scrollActive) {
									wrapText("二十年前，黑木崖");

									dialogMode = 1;
								}
							} else if (campaign.action == 1 && campaign.frame == 13) {
								if (!scrollActive) {
									cloudFrame = 302;
									scrollActive = true;

									dialogMode = -2;
								}
							}

							cloudSprite.play(cloudFrame, 1);
							leafAnim2.play(leafAnimY, 1);
							if (leafAnim2.isFinished(leafAnimY)) {
								leafAnimY = 0;
							}
							if (cloudFrame == 302) {
								if (cloudSprite.isFinished(cloudFrame)) {
									cloudFrame = 303;
									leafAnimY = 301;
								}
							} else if (cloudFrame == 303) {
								if (cloudSprite.isFinished(cloudFrame)) {
									cloudFrame = 0;
									wrapText("杀气沉沉的两个高手，彼此凝视对方许久，终于，黑衣人打破了沉默");

									dialogMode = 2;
								}
							}
							backdrop2.play(heroFrame, 1);
							if (backdrop2.isFinished(heroFrame)) {
								heroFrame = 0;
							}
							switch (bannerFrame) {
							case 265:
								bannerSprite.play(bannerFrame, -1);
								break;
							case 266:
								// Banner 266 plays only in mode 5. When it finishes it holds on
								// frame 4 and the scene moves to mode 6.
								if (dialogMode == 5) {
									bannerSprite.play(bannerFrame, 1);
									if (bannerSprite.isFinished(bannerFrame)) {
										bannerSprite.setFrame(
												bannerFrame, 4);
										dialogMode = 6;
									}
								}
								break;
							case 267:
								bannerSprite.play(bannerFrame, 1);
								if (bannerSprite.isFinished(bannerFrame)) {
									dialogMode = 9;
								}
								break;
							case 268:
								bannerSprite.play(bannerFrame, -1);
								break;
							case 269:
								bannerSprite.play(bannerFrame, 1);
								if (bannerSprite.isFinished(bannerFrame)) {
									// When banner 269 finishes, these arguments are applied and
									// the scene fades to screen 3.
									pendingArgs = new int[] {
											2, 16, 0, 18, 28, 0 };
									applyPendingArgs();
									resetFade(3);
								}
								break;
							default:
								break;
							}
							break;

						case 23:
							if (anyKeyHeld()) {
								lines3 = null;
								camera2.busy = false;
								if (lastScreenId == 3) {
									compassImage = GraphicsUtil.loadImage("/other/compass.png");
									flashTimer = 60;
									showFlash = true;
								}
								setScene(lastScreenId);
							}
							break;
						case 25:
							// 第一个动画
							sceneOffsetX += 50;
							// Reaches 320 in 7 frames (300, then 350 clamped). yB then grows by 45
							// per frame to the height of effectSheetA[1], and counterA counts 13
							// frames before the next stage.
							if (sceneOffsetX >= 320) {
								sceneOffsetX = 320;
							}
							if (sceneOffsetX == 320) {
								frameIndex++;
								if (frameIndex >= 2) {
									frameIndex = 0;
								}
								sceneOffsetY += 50;
								if (sceneOffsetY >= 320) {
									sceneOffsetY = 320;
								}
							}
							if (sceneOffsetY == 320) {
								yB += 45;
								if (yB >= effectSheetA[1].getHeight()) {
									yB = effectSheetA[1].getHeight();
									counterA++;
									if (counterA > 12) {
										counterA = 13;
									}
								}
							}

							// 第二个动画
							if (counterA > 12) {
								// Reaches 510 in 11 frames. The three x values then settle
								// together on their third frame at 135, 115 and 134.
								yC += 50;
								if (yC >= 510) {
									yC = 510;
								}
							}

							if (yC == 510) {
								// 第三个动画
								xA += 50;
								if (xA >= 135) {
									xA = 135;
								}

								xC += 50;
								if (xC >= 115) {
									xC = 115;
								}

								xB += 50;
								if (xB >= 134) {
									xB = 134;
								}

							}
							if (xA == 135&&xC==115&&xB==134) {
								blinkTick2++;
								if(blinkTick2>0){
									// Reaches 119 in 12 frames. Only after that does a held key
									// move on to screen 26.
									clipHeight+=10;
									if(clipHeight>=119){
										clipHeight=119;
									}
								}
								if(clipHeight==119){
									if (anyKeyHeld()) {
										setScene(26);
										blinkTick2=0;
									}
								}
							}
							break;

						case 26:
							// During the reveal the skip key ends it early. After frame 240
							// canSkip is cleared and any held key finishes instead.
							if (canSkip) {
								blinkTick++;
								if (blinkTick >= 10) {
									blinkTick = 0;
								}
								if (isKeyTapped(524288)) {
									finishIntro(false);
									skipIntro = true;
								}
							}
							// sceneOffsetX counts frames up to 240. Each 30-frame window grows one
							// digitSteps entry by its step, up to its cap, so 8 entries take 12 s.
							sceneOffsetX++;
							if (sceneOffsetX >= 0 && sceneOffsetX < 30) {
								digitSteps[0] += 4;
								if (digitSteps[0] > 76) {
									digitSteps[0] = 76;
								}
							} else if (sceneOffsetX >= 30 && sceneOffsetX < 60) {
								digitSteps[1] += 8;
								if (digitSteps[1] > 173) {
									digitSteps[1] = 173;
								}
							} else if (sceneOffsetX >= 60 && sceneOffsetX < 90) {
								digitSteps[2] += 8;
								if (digitSteps[2] > 173) {
									digitSteps[2] = 173;
								}
							} else if (sceneOffsetX >= 90 && sceneOffsetX < 120) {
								digitSteps[3] += 2;
								if (digitSteps[3] > 28) {
									digitSteps[3] = 28;
								}
							} else if (sceneOffsetX >= 120 && sceneOffsetX < 150) {
								digitSteps[4] += 5;
								if (digitSteps[4] > 109) {
									digitSteps[4] = 109;
								}
							} else if (sceneOffsetX >= 150 && sceneOffsetX < 180) {
								digitSteps[5] += 6;
								if (digitSteps[5] > 125) {
									digitSteps[5] = 125;
								}
							} else if (sceneOffsetX >= 180 && sceneOffsetX < 210) {
								digitSteps[6] += 7;
								if (digitSteps[6] > 140) {
									digitSteps[6] = 140;
								}
							} else if (sceneOffsetX >= 210 && sceneOffsetX < 240) {
								digitSteps[7] += 3;
								if (digitSteps[7] > 92) {
									digitSteps[7] = 92;
								}
							}
							if (sceneOffsetX >= 240) {
								sceneOffsetX = 240;
								canSkip = false;
								blinkTick++;
								if (blinkTick >= 10) {
									blinkTick = 0;
								}
							}
							if (sceneOffsetX >= 240 && !skipIntro && anyKeyHeld()) {
								finishIntro(false);
								// skipIntro keeps finishIntro from running on every later frame.
								skipIntro = true;
							}
							break;
						case 27:
							updateOptionMenu();
							break;
						case 28:
							updateListScreen();
							break;
						case 29:
							if (popupActive) {
								updatePopup();
								break;
							}
							updateStatusScreen();
							break;
						case 30:
							handleShopInput();
							break;
						case 31:
							leafAnim2.play(leafAnimY, 2);
							if (awaitingInput) {
								updateDialog();
								// Closing the opening dialog moves the ending to step 1: the
								// scroll and a single banner play. When the banner finishes it
								// goes to step 2, which waits for confirm.
								if (!awaitingInput && endingStep == 0) {
									endingStep = 1;
								}
								break;
							}
							if (leafAnim2.isFinished(leafAnimY)) {
								leafAnimY = 0;
								if (endingStep == 0) {
									showDialog("\u6155\u51dd\uff1a\u9f99\u54e5\u54e5\uff0c\u4f60\u7684\u8eab\u4f53\u597d\u4e86\u5417\uff0c\u51dd\u513f\u5728\u6b64\u4e3a\u4f60\u7948\u798f\uff0c\u613f\u6211\u7684\u4e08\u592b\u548c\u513f\u5b50\u5929\u5929\u5e73\u5b89\uff0c\u8ba9\u98ce\u5c06\u6211\u7684\u795d\u798f\u5e26\u5230\u4f60\u8eab\u8fb9\u5427\u2026\u2026",
											true);
									break;
								}
								if (endingStep == 1) {
									if (scrollY >= endBackImage.getHeight() - 240) {
										scrollY = endBackImage.getHeight() - 240;
										bottomY--;
										// At the bottom of the image, bottomY shrinks to 106.
										// Before that it shrinks to 160 and then scrollY moves 2
										// px per frame.
										if (bottomY <= 106) {
											bottomY = 106;
										}
									} else if (scrollY < endBackImage.getHeight() - 240) {
										bottomY--;
										if (bottomY <= 160) {
											bottomY = 160;
											scrollY += 2;
										}
									}
									bannerSprite.play(bannerFrame, 1);
									if (bannerSprite.isFinished(bannerFrame)) {
										bannerFrame = 0;
										endingStep = 2;
									}
									break;
								}
								// Drop the ending images before finishIntro so the gc call can
								// reclaim them.
								if (endingStep == 2 && (isKeyTapped(32768) || isKeyTapped(64))) {
									endBackImage = null;
									bannerSprite = null;
									leafAnim = null;
									leafAnim2 = null;
									scrollY = 0;
									bottomY = 0;
									endingStep = 0;
									finishIntro(false);
									System.gc();
								}
							}
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				repaint();
				// Wait for the paint to finish so the frame time below includes drawing.
				serviceRepaints();

				long updateTime = System.currentTimeMillis() - currentTime;
				// Each frame takes at least 50 ms, about 20 fps. A slower frame gets no sleep, and
				// the lost time is not made up.
				if (updateTime < 50L) {
					long sleepTime = 50L - updateTime;
					try {
						Thread.sleep(sleepTime);
					} catch (Exception e) {
					}
				}
			}
		}

		boolean exitFlag = this.exitPending;
		// Reached only after quitRequested is set. The MIDlet is then told it has been destroyed.
		midlet.notifyDestroyed();
	}
}
