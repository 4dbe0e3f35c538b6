import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Abstract base canvas that holds shared game state: a static instance, static gameData and
 * camera, and the per-screen menu and battle fields, each of which is switched in with setScene.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
   public static GameCanvas instance;
   public MIDlet midlet;
   public static Vector entities = new Vector();
   public Vector localObjects = new Vector();
   public static final Font font = Font.getFont(0, 0, 8);
   public static final int fontHeight = font.getHeight();
   /**
    * Width of one full-width CJK glyph. Dialog text is drawn one char at a time at this fixed
    * advance, so it assumes every char is that wide.
    */
   private static int charWidth = font.stringWidth("一");
   private static int sharedIndex = 0;
   private static int sharedOffset = 0;
   public static GameData gameData;
   protected static Camera camera;
   Controller controller;
   public boolean battleWon;
   public byte formationLevel;
   public byte subState;
   public byte attackKeyCount;
   public Animation cursor3;
   public boolean ready = false;
   private Image arrowImage;
   int dialogMode = 1;
   private int dialogIndex = 0;
   private int[] lineLengths;
   private String[] lines;
   private char[][] lineChars;
   private int textY;
   private Animation leafAnim;
   private int muningAnimFrame;
   private AnimationFrame campaign;
   public boolean dialogActive;
   public boolean busy;
   private boolean finjureMode;
   private int animFrame;
   private String[] dialogLines2;
   private int effectType;
   private boolean effectActive;
   public FightScreen assets;
   private Image menuBarImage;
   private Image menuBackImage;
   private int pageIndex;
   private String[] menuItems2;
   private int menuSelection;
   private int cursor;
   private Vector itemList;
   private Vector itemNames;
   private Image[] equipImages;
   private Image[] barrayImages;
   private Image[] listImages;
   private Image[] goodsImages;
   private Image[] numImages;
   private int page;
   private int subIndex;
   private int cursorIndex;
   private int[] cachedIds;
   private String categoryName;
   private int listScroll;
   private String barrayName;
   private BattleArray barrayView;
   public int lastScreenId;
   private boolean effectForward;
   private int curtainHeight;
   public Scene scene;
   private int formationSize;

   /**
    * Wraps to a 220-pixel width only while lines is null. A later call with different text keeps
    * the earlier lines, and lineChars and lineLengths keep the sizes from the first call.
    */
   private void wrapText(String text) {
      if (lines == null) {
         lines = GraphicsUtil.wrapLines(font, text, 220);
      }

      if (lineChars == null) {
         lineChars = new char[lines.length][];
      }

      if (lineLengths == null) {
         lineLengths = new int[lines.length];
      }

      for(int i = 0; i < lines.length; ++i) {
         lineChars[i] = lines[i].toCharArray();
      }

   }

   /**
    * The clip is a 240x48 band at y=272, the bottom 48 rows of the 320-pixel screen. Row r is
    * drawn at textY + r*fontHeight, showing only its first lineLengths[r] chars.
    */
   private void drawDialogText(Graphics g, int startX, int startY) {
      g.setClip(startX, 272, 240, 48);
      g.setColor(16777215);
      g.setFont(font);

      for(int row = 0; row < lineChars.length; ++row) {
         for(int col = 0; col < lineLengths[row]; ++col) {
            g.drawChar(lineChars[row][col], 0 + col * charWidth, textY + row * fontHeight, 0);
         }
      }

   }

   /**
    * While attackKeyCount is 0 or less, toggling needs stats[1] of at least 34 and stats[0] of at
    * least 100, the charge enterBattle takes per strategy battle. Too little stats[0] forces busy
    * off.
    */
   public final void toggleStrategy() {
      if (attackKeyCount <= 0) {
         if (gameData.stats[1] < 34) {
            return;
         }

         if (gameData.stats[0] < 100) {
            busy = false;
            return;
         }
      }

      if (busy) {
         showMessage("是否关闭战略", 2);
      } else {
         showMessage("开启战略后打怪变得轻松", 2);
      }

   }

   /**
    * Animation and resource caches are cleared first so the fight assets load into empty caches.
    * setEffect handles types 0 to 6.
    */
   public final void enterBattle(int battleType, int backgroundType) {
      Animation.cache.clear();
      Animation.pending.clear();
      ResourceCache.cache.clear();
      setEffect(GraphicsUtil.randomInt(0, 6), true);
      // these battles are always fought out, even with the strategy switched on
      boolean specialScenario = false;
      if (battleType == 6 || battleType == 13 || battleType == 14 || battleType == 20 || battleType == 24 || battleType == 28 || battleType == 29 || battleType == 30 || battleType == 39 || battleType == 44 || battleType == 49 || battleType == 50 || battleType == 35 || battleType == 53 || battleType == 54 || battleType == 52) {
         specialScenario = true;
      }

      finjureMode = false;
      // Strategy battle: plays finjure.bin from frame 296 and resets FightScreen instead of
      // building a new one. While attackKeyCount is 0 or less it costs 100 of stats[0], floored at
      // 0.
      if (!specialScenario && busy) {
         finjureMode = true;
         animFrame = 0;
         leafAnim = new Animation("finjure.bin");
         muningAnimFrame = 296;
         campaign = leafAnim.frameAt(muningAnimFrame);
         if (attackKeyCount <= 0) {
            gameData.stats[0] -= 100;
            if (gameData.stats[0] <= 0) {
               gameData.stats[0] = 0;
            }
         }

         FightScreen.reset();
      } else {
         // Created only when null. updateEffect clears numImages after every battle, so each
         // battle reloads all four.
         if (numImages == null) {
            numImages = new Image[4];

            for (int i = 0; i < numImages.length; ++i) {
               numImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/num").append(i).append(".png").toString());
            }
         }

         assets = new FightScreen(battleType);
         // Battles 52 and 6 open with scripted dialog. updateEffect later moves these two to fight
         // state 11 instead of 8.
         if (battleType == 52) {
            dialogActive = true;
            dialogLines2 = new String[]{"元朝军官：你们这群汉人，不好好做我们蒙古人的狗，出来造反。纯粹找死。", "老板娘：狗官，老娘也忍够了，每天看你们耀武扬威的欺负汉人，今天就来个清算。", "老板娘：龙扬，你看好了，现在我们使用的是雁阵，不过这个阵法攻击威力不够，现在变换阵型，我们用全攻的虎阵来对付他们！！", "老板娘：使用阵法后会出现对应的群攻招数，下面我们一起进攻！", "老板娘：龙扬，非常好，不过你要注意，这种阵法注重进攻，大家的防御比较弱，你以后要按照能力，随时调整战斗阵法，下面你可以选择攻击方式了，把娘平时交给你的武艺全使出来。杀死这个狗官。"};
         } else if (battleType == 6) {
            dialogMode = 0;
            dialogIndex = 0;
            dialogActive = true;
            // With formationLevel 0 or less, battle 6 plays the longer script in which the extra
            // member is refused.
            if (formationLevel <= 0) {
               dialogLines2 = new String[]{"三王子：汉人天生就是奴隶！你们不认命，就去死吧！", "龙扬：元朝天子无道，早晚会被推翻，我看是你们的死期快到了！", "慕凝：哥哥，姐姐，谢谢你们出手相救，我从小也学了些武艺，让我也加入战斗吧。", "灵云：龙扬，让这个姑娘加入战斗，正好可以施展阵法，只有我们两个是无法使用阵法的。", "龙扬：有我们两个就够了。", "灵云：哎，固执的家伙，这样战斗会变得很困难。", "慕凝：哥哥，你嫌弃我吗？", "慕凝：龙哥哥，你嫌弃我吗，为什么不让我加入"};
            } else {
               dialogLines2 = new String[]{"三王子：汉人天生就是奴隶！你们不认命，就去死吧！", "龙扬：元朝天子无道，早晚会被推翻，我看是你们的死期快到了！", "慕凝：哥哥，姐姐，谢谢你们出手相救，我从小也学了些武艺，让我也加入战斗吧。"};
            }
         } else if (formationLevel <= 0) {
            dialogMode = 0;
            dialogLines2 = new String[]{"慕凝：龙哥哥，你嫌弃我吗，为什么不让我加入"};
         }
      }

      setScene(17);
      releaseMusic();
      scene = new Scene("fight");
   }

   /**
    * Forward starts fully covered and shrinks to 0; backward starts at 0 and grows until past
    * full. Full is 160 for type 0 (half the 320 height), 120 for type 1 (half the 240 width), 20
    * for types 2 to 5 (one grid cell) and 60 for type 6 (degrees per sector, 6 x 60 = 360).
    */
   public final void setEffect(int effectType, boolean show) {
      this.effectType = effectType;
      effectActive = true;
      effectForward = show;
      switch(this.effectType) {
      case 0:
         if (effectForward) {
            curtainHeight = 160;
         } else {
            curtainHeight = 0;
         }
         break;
      case 1:
         if (effectForward) {
            curtainHeight = 120;
         } else {
            curtainHeight = 0;
         }
         break;
      case 2:
      case 3:
         if (effectForward) {
            curtainHeight = 20;
         } else {
            curtainHeight = 0;
         }
         break;
      case 4:
      case 5:
         if (effectForward) {
            curtainHeight = 20;
         } else {
            curtainHeight = 0;
         }
         break;
      case 6:
         if (effectForward) {
            curtainHeight = 60;
         } else {
            curtainHeight = 0;
         }
      }

   }

   /**
    * Advances the transition once per call. Type 0 steps by 13, so forward 160 reaches -9 after 13
    * calls. Type 1 reaches -10 after 10 calls.
    */
   public final void updateEffect() {
      if (effectForward) {
         switch(effectType) {
         case 0:
         case 1:
            curtainHeight -= 13;
            break;
         case 2:
         case 3:
            --curtainHeight;
            break;
         case 4:
         case 5:
            --curtainHeight;
            break;
         case 6:
            curtainHeight -= 3;
         }

         if (curtainHeight <= 0) {
            effectActive = false;
            if (assets.battleType == 52 || assets.battleType == 6) {
               assets.state = 11;
            } else {
               assets.state = 8;
            }
         }
      } else {
         switch(effectType) {
         case 0:
            curtainHeight += 13;
            if (curtainHeight > 160) {
               effectActive = false;
            }
            break;
         case 1:
            curtainHeight += 13;
            if (curtainHeight > 120) {
               effectActive = false;
            }
            break;
         case 2:
         case 3:
            ++curtainHeight;
            if (curtainHeight > 20) {
               effectActive = false;
            }
            break;
         case 4:
         case 5:
            ++curtainHeight;
            if (curtainHeight > 20) {
               effectActive = false;
            }
            break;
         case 6:
            curtainHeight += 3;
            if (curtainHeight > 60) {
               effectActive = false;
            }
         }

         // Teardown runs only after the closing transition ends. endBattle runs while members
         // still exist, and releaseImages runs before assets is dropped.
         if (!effectActive) {
            FightScreen fight = assets;
            instance.lastScreenId = -1;
            fight.endBattle();

            for(int i = 0; i < fight.members.length; ++i) {
               fight.members[i] = null;
            }

            fight.memberData = null;
            fight.members = null;
            System.gc();
            releaseMusic();
            boolean won = assets.won;
            GameCanvas self = this;
            controller.active = false;
            // A loss returns to the main menu. A win goes to scene 3 and starts it if updateScene
            // produced one.
            if (!won) {
               self.numImages = null;
               self.assets.releaseImages();
               self.showMainMenu(false);
            } else {
               self.numImages = null;
               self.assets.releaseImages();
               self.setScene(3);
               self.updateScene();
               if (self.scene != null) {
                  self.scene.start();
               }
            }

            self.assets = null;
            Animation.cache.clear();
            Animation.pending.clear();
            System.gc();
            System.gc();
         }
      }

   }

   /**
    * Fills black over the 240x320 screen. The 13x17 grid of 20-pixel cells spans 260x340, which
    * covers the whole screen.
    */
   public final void paintEffect(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      switch(effectType) {
      case 0:
         g.fillRect(0, 0, 240, curtainHeight);
         g.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
         break;
      case 1:
         g.fillRect(0, 0, curtainHeight, 320);
         g.fillRect(240 - curtainHeight, 0, curtainHeight, 320);
         break;
      // Squares grow from the lower-right toward each cell's upper-left corner.
      case 2:
         for(int w = 0; w < 13; ++w) {
            for(int h = 0; h < 17; ++h) {
               g.fillRect(w * 20 - curtainHeight, h * 20 - curtainHeight, curtainHeight, curtainHeight);
            }
         }

         return;
      // Squares grow from the centre of each cell.
      case 3:
         for(int w = 0; w < 13; ++w) {
            for(int h = 0; h < 17; ++h) {
               g.fillRect(10 + w * 20 - (curtainHeight >> 1), 10 + h * 20 - (curtainHeight >> 1), curtainHeight, curtainHeight);
            }
         }

         return;
      case 4:
         for(int h = 0; h < 17; ++h) {
            g.fillRect(0, h * 20, 240, curtainHeight);
         }

         return;
      case 5:
         for(int w = 0; w < 13; ++w) {
            g.fillRect(w * 20, 0, curtainHeight, 320);
         }

         return;
      // Six sectors spaced 60 degrees apart, each curtainHeight degrees wide. The 480x640 ellipse
      // is centred on (120,160) and covers the screen corners.
      case 6:
         for(int i = 0; i < 6; ++i) {
            g.fillArc(-120, -160, 480, 640, i * 60, curtainHeight);
         }
      default:
      }

   }

   private void openEquipMenu() {
      animFrame = 0;
      loadBars();
      if (equipImages == null) {
         equipImages = new Image[2];

         for(int i = 0; i < equipImages.length; ++i) {
            equipImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/equip").append(i).append(".png").toString());
         }
      }

      if (numImages == null) {
         numImages = new Image[2];

         for(int i = 0; i < numImages.length; ++i) {
            numImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/num").append(i).append(".png").toString());
         }
      }

      if (arrowImage == null) {
         arrowImage = GraphicsUtil.loadImage("/other/goods4.png");
      }

      // One entry per team member, in teamList order.
      menuItems2 = new String[gameData.teamList.size()];

      for(int i = 0; i < menuItems2.length; ++i) {
         menuItems2[i] = ((HeroData)gameData.teamList.elementAt(i)).name;
      }

      cachedIds = new int[]{3, 5, 7, 8};
      cursor = 0;
      listScroll = 0;
      itemList = new Vector();
      itemNames = new Vector();
      refreshEquipList();
      formationSize = loadHero(cursorIndex);
      setScene(13);
   }

   public final void openBarracks() {
      loadBars();
      if (barrayImages == null) {
         barrayImages = new Image[7];

         for(int i = 0; i < barrayImages.length; ++i) {
            barrayImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/barray").append(i).append(".png").toString());
         }
      }

      menuSelection = 0;
      // Opens on the first formation, so barrayNames must hold at least one entry.
      barrayName = (String)gameData.barrayNames.elementAt(menuSelection);
      barrayView = new BattleArray(TextUtil.splitLines(barrayName));
      setScene(28);
   }

   private void openSystemMenu() {
      loadBars();
      if (menuBackImage == null) {
         menuBackImage = GraphicsUtil.loadImage("/other/sysback.png");
      }

      if (menuBarImage == null) {
         menuBarImage = GraphicsUtil.loadImage("/other/sysbar.png");
      }

      if (arrowImage == null) {
         arrowImage = GraphicsUtil.loadImage("/other/sysarrow.png");
      }

      if (listImages == null) {
         listImages = new Image[2];

         for(int i = 0; i < listImages.length; ++i) {
            listImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/sysmenu").append(i).append(".png").toString());
         }
      }

      menuItems2 = new String[]{"继续游戏", "任务提示", "即时存盘", "读取进度", "声音控制", "游戏帮助", "返回主菜单"};
      menuSelection = 0;
      setScene(27);
   }

   /**
    * Goods are removed before the credit. The credit is sellPrice*count, capped at 99999.
    */
   private static void sellGoods(int type, int id, int count) {
      gameData.removeGoods(type, id, count);
      EquipData equipData = new EquipData((short)id);
      gameData.stats[0] += equipData.sellPrice * count;
      if (gameData.stats[0] > 99999) {
         gameData.stats[0] = 99999;
      }

   }

   /**
    * Adds and reports exactly one item whatever count is. The total shown is read after the add,
    * so it includes this purchase.
    */
   private void buyItem(int type, int id, int count) {
      gameData.addGoods(type, id, 1);
      StringBuffer sb = new StringBuffer();
      EquipData equipData;
      if (type == 1) {
         equipData = new EquipData((short)id);
         if (gameData.stats[0] >= equipData.price) {
            gameData.stats[0] -= equipData.price;
         }

         sb.append("您购买了");
         sb.append(1);
         sb.append("个");
         sb.append(equipData.name);
         sb.append("，现在拥有");
         sb.append(gameData.countGoods(type, id));
         sb.append("个");
         sb.append(equipData.name);
      } else {
         ConsumableData itemData2 = new ConsumableData((short)id);
         if (gameData.stats[0] >= itemData2.price) {
            gameData.stats[0] -= itemData2.price;
         }

         sb.append("您购买了");
         sb.append(1);
         sb.append("个");
         sb.append(itemData2.name);
         sb.append("，现在拥有");
         sb.append(gameData.countGoods(type, id));
         sb.append("个");
         sb.append(itemData2.name);
      }

      showMessage(sb.toString(), 1);
   }

   /**
    * Category 1 keeps only names containing the given substring. Any other category takes every
    * goods entry except the last 8.
    */
   private void loadCategoryList(int categoryIndex) {
      itemList.removeAllElements();
      itemNames.removeAllElements();
      categoryName = null;
      int i;
      if (categoryIndex == 1) {
         for(i = 0; i < TextUtil.categoryNames.length; ++i) {
            if (TextUtil.categoryNames[i].indexOf("初级") >= 0) {
               itemList.addElement(new Integer(TextUtil.categoryIds[i]));
               itemNames.addElement(TextUtil.nameOf(TextUtil.categoryIds[i]));
            }
         }
      } else {
         for(i = 0; i < TextUtil.goodsList.length - 8; ++i) {
            itemList.addElement(new Integer(TextUtil.goodsIds[i]));
            itemNames.addElement(TextUtil.labelOf(TextUtil.goodsIds[i]));
         }
      }

   }

   /**
    * Opened from scene 17 it starts on the second tab, and lastScreenId records scene 17 to go
    * back to.
    */
   public final void openGoodsMenu(int sceneId) {
      loadBars();
      if (goodsImages == null) {
         goodsImages = new Image[7];

         for(int i = 0; i < goodsImages.length; ++i) {
            goodsImages[i] = GraphicsUtil.loadImage(new StringBuffer("/other/goods").append(i).append(".png").toString());
         }
      }

      itemList = new Vector();
      itemNames = new Vector();
      menuItems2 = new String[]{"装备", "道具"};
      menuSelection = 0;
      cursor = 0;
      pageIndex = 0;
      subIndex = 0;
      page = 0;
      if (sceneId == 17) {
         menuSelection = 1;
         page = 1;
         lastScreenId = sceneId;
         loadCategoryList(menuSelection + 1);
         loadItem(menuSelection, 1);
      }

      setScene(30);
   }
}
