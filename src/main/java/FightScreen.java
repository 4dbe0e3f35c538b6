import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗画面
public final class FightScreen {

    /**
     * Assigned first thing in the constructor, so it names the most recently built battle even
     * while that constructor is still running.
     */
    static FightScreen instance;

    // 敌方
    Unit[] enemies;
    // 我方英雄
    Unit[] heroes;

    // 战斗奖励
    private int rewardMoney;
    /**
     * These totals grow in addRewards each time an enemy's hp reaches zero, and only showVictory
     * pays them out. Experience is already doubled per enemy when GameCanvas.instance.mode is
     * above zero.
     */
    private int rewardExp;
    private int rewardEssence;
    private int rewardReputation;
    /**
     * Holds the last rollDrops result for this battle. It is null when nothing dropped, {kind, id}
     * for one drop, or {-1, equipment id, item id} when both kinds dropped.
     */
    private int[] drops;

    /**
     * Chosen from five backgrounds by the camera's map id in the constructor, and drawn at y 20
     * before any unit, so it sits under the scene.
     */
    private Image background;
    /**
     * One portrait per hero, in the same order as heroes and GameCanvas.gameData.characters.
     * loadHeroes loads each one from the role id.
     */
    private Image[] heroFaces;
    /**
     * The menu and panel images are all loaded in the constructor and dropped by releaseImages.
     * fightWord is the picture centered in the main menu, and selectWord is a strip of tab labels
     * that paint cuts into equal cells.
     */
    private Image fightWord;
    private Image hpBar;
    private Image sideBar;
    private Image otherBar;
    private Image headBack;
    private Image selectWord;
    private Image arrow;
    /**
     * The formation picture, loaded by setBattleArray and nulled by clearBattleArray. paint draws
     * its left half every frame and its right half only on some frames, so that half blinks.
     */
    private Image battleArrayImage;

    Image[] buttons;

    /**
     * The canvas is 240 by 320 pixels: a top strip of topHeight (20), a scene of sceneHeight (240)
     * below it, and the hero panel after that. Both values are fixed in the constructor.
     */
    private final int sceneHeight;
    private final int topHeight;

    /**
     * Only the array's length is read: paint divides selectWord's width by it to cut one label
     * cell per tab, and menuCursor picks the cell.
     */
    private final String[] tabNames = {"特", "技", "攻", "阵", "群", "物", "商"};

    // 特技效果动画
    private Animation mainEffect, hitEffect;
    /**
     * Played and drawn at the acting hero's position. useSkill clears it at the start and sets it
     * again only for the few skills that carry a second effect.
     */
    private Animation secondEffect;
    // 受伤动画
    Animation injureAnim;
    /**
     * Frame-set ids passed with each Animation to play, draw and isDone. useSkill and runEnemyTurn
     * set them together with the animations they belong to.
     */
    private int mainEffectId, hitEffectId, secondEffectId;
    // 受伤动画编号
    int injureId;
    /**
     * The enemy whose turn it is. runEnemyTurn walks it from 0 to enemies.length, which ends the
     * round.
     */
    private int enemyIndex;
    /**
     * The enemy highlighted while a target is chosen in state 1, and the one hit by single-target
     * hero skills. cycleEnemy moves it and skips enemies whose hp is zero or less.
     */
    private int enemyCursor;

    // 战斗状态
    /*  0:主菜单  1:选择敌方目标  2:我方普通攻击  3:敌方普通攻击  4:我方特技
        5:战斗结算  7:敌方特技  8:切换角色/选择我方目标  9:移向敌方  10:等待敌方行动
        12:选择物品目标  13:过场效果  15:复活提示  16:放弃复活确认  */
    public int state = 13;
    /**
     * The tab index, 0–6, laid out by setTabPosition.
     */
    int menuCursor;
    // 结算文字
    static String[] resultLines;
    /**
     * The message text for the hero that showLevelUp or showAutoLevelUp picked. update shows it
     * while resultKind is 0 to 3.
     */
    static String levelUpText;
    /**
     * These are static so that the battle's result box and the static settleAuto box share one
     * position. Both computations center the box on the 240 by 320 screen.
     */
    private static int resultX, resultY;
    /**
     * Decides what confirm does in state 5 while the reward box is up: true walks through the
     * level-up messages, false opens menu 3.
     */
    boolean won = true;
    // 关卡 id
    public int battleId;

    // 敌方站位
    private final int[] enemySlots = {
            50, 130, 40, 170, 30, 210, 90, 130, 80, 170, 70, 210
    };
    // 全屏特技时我方站位
    private final int[] wideSlots = {
            150, 170, 170, 170, 190, 170, 210, 170
    };
    // 我方阵型站位
    private final int[] formationA = {170, 120, 175, 152, 180, 184, 185, 216};
    /**
     * Each formation table holds four x, y pairs, one per hero slot 0 to 3, and layoutHeroes reads
     * pair i at index i << 1. formationA also places teams of one or two heroes.
     */
    private final int[] formationB = {155, 120, 165, 216, 180, 152, 190, 184};
    private final int[] formationC = {155, 152, 165, 184, 180, 120, 190, 216};
    private final int[] formationD = {150, 130, 160, 170, 170, 210, 195, 170};

    /**
     * Names of skills offered beside each hero's own skills. This class only adds and removes the
     * current formation's group-attack name, and it checks for a duplicate before every add.
     */
    Vector skillChoices;
    /**
     * The hero whose turn it is. State 8 advances it, wrapping to 0, while heroSwitching is set.
     */
    int heroIndex;
    /**
     * The hero slot picked by pickTarget for an enemy attack, or picked by the player for an ally
     * skill in state 8 or for an item in state 12.
     */
    int targetIndex;
    /**
     * Null means no formation: heroes use the plain layout, no formation image is drawn, and the
     * formation and group-attack tabs refuse to open.
     */
    PositionData battleArray;
    /**
     * Set by group attacks; update advances arraySlide while it is true.
     */
    private boolean arraySliding = false;
    /**
     * Counts 0 to 3 in the target-choosing states and is added to the arrow's x, so the arrow
     * shifts right by up to 3 pixels and then snaps back.
     */
    private int frameTick;
    /**
     * Runs 0 to 100 while a formation is set. paint shows the right half of the formation image
     * only when this value is a multiple of 3, which is one frame in three.
     */
    private int flickerTick;
    /**
     * Subtracted from the formation image's x, so the image slides left 4 pixels per frame during
     * a group attack until update resets it.
     */
    private int arraySlide;
    /**
     * selectX and selectY place the blinking tab label inside the centered menu image.
     * moveDirection is 1 while a hero walks up toward its target in state 9, 2 while it walks
     * down, and 0 once it is level with the target.
     */
    private int selectX, selectY, moveDirection;
    /**
     * The number of living heroes, counted afresh each frame in update, but only when formations
     * are unlocked.
     */
    private int aliveCount = 0;
    // 暴击/闪避
    private boolean critical, evaded;
    /**
     * When true, the next state-8 frame moves heroIndex on to the next hero. nextHero and the end
     * of a round set it, and it is cleared once a living hero is reached or a revive succeeds.
     */
    private boolean heroSwitching = false;
    // 0: 选择我方目标
    private int targetMode;
    /**
     * Tracks the result phase. It is -1 while the reward box is up, 0 to 3 for the hero whose
     * level-up message is showing, 4 once no level-ups are left, and -2 after settleAuto.
     */
    static int resultKind;
    /**
     * A frame counter. State 3 ends an enemy attack after 12 frames, and state 10 waits until it
     * passes 12 before the next enemy acts.
     */
    private int waitTicks;
    /**
     * Wraps from 200 back to 0. The main menu blinks the tab label with it, and state 4 flashes
     * the scene white on odd values.
     */
    private int animTicks;
    // 人数不足提示剩余帧数
    private int warningTicks;
    // 使用中的物品
    GoodsItem pendingItem;
    // 背包中的复活物品
    private short[] reviveEntry;
    // 复活物品 id
    short reviveItemId;
    /**
     * The lines of the revive prompt or of the give-up question. States 15 and 16 show them in a
     * full-width box pinned to the bottom edge.
     */
    private String[] dialogLines;
    private int dialogY;
    private int dialogHeight;
    // 已选定特技
    private boolean skillPrepared;
    /**
     * Where the main skill effect is drawn: the chosen enemy or hero, the screen center for skills
     * on all enemies, or a casting enemy's target.
     */
    private int effectX, effectY;
    // 选中的特技
    private SkillData pendingSkill;

    // 结算框宽高
    private int resultWidth = 0;
    /**
     * The reward box size. resultWidth starts at 0, and showVictory or showDefeat grows it to the
     * widest line plus a 20-pixel margin.
     */
    private int resultHeight;
    // 英雄升级标记
    private static boolean[] levelUpFlags;
    /**
     * Cleared by settleAuto; nothing in this class sets it.
     */
    static boolean resultPending;
    // 扫荡结算框宽高
    static int settleWidth, settleHeight;

    /**
     * Builds the whole battle before the first frame: enemies, heroes, formation, background and
     * UI images. The screen starts in state 13, the transition effect, unless the first hero is
     * already dead, in which case the revive prompt (state 15) takes over at once.
     */
    public FightScreen(int stageId) {
        instance = this;
        // 加载敌我双方
        buildEnemies(stageId);
        loadHeroes();
        injureAnim = new Animation("finjure.bin");
        skillChoices = new Vector();
        if (heroes.length >= 3) {
            // battleId is set inside buildEnemies, so the enemies must be built before this check.
            // Battle 52 always starts with the array named here. Otherwise, a team with formations
            // unlocked reuses the id in GameCanvas.pressCount, or the default array when that id
            // is 0. Teams without formations are placed by layoutHeroes.
            if (battleId == 52) {
                setBattleArray(GameData.getPositionIdByName("初级雁阵"));
            } else if (GameCanvas.instance.formationLevel > 0) {
                if (GameCanvas.pressCount == 0) {
                    setBattleArray(GameData.getPositionIdByName("长蛇阵"));
                } else {
                    setBattleArray(GameCanvas.pressCount);
                }
            } else {
                layoutHeroes();
            }
        } else {
            // The shared array id is a static that outlives this battle. Clearing it for teams of
            // fewer than three means update's reapply test, which needs a nonzero id, never turns
            // a formation on here.
            GameCanvas.pressCount = 0;
        }
        // 按地图加载战场背景
        switch (GameCanvas.camera.mapId) {
            // Map ids fall into five groups, each with its own background image. A map id that
            // appears in none of the groups leaves background null.
            case 2:
            case 3:
            case 7:
            case 16:
            case 20:
            case 27:
            case 101:
            case 102:
            case 103:
                background = GraphicsUtil.loadImage("/fight/back0.png");
                break;
            case 4:
            case 9:
            case 15:
            case 18:
            case 19:
                background = GraphicsUtil.loadImage("/fight/back1.png");
                break;
            case 5:
            case 6:
            case 12:
            case 17:
            case 21:
            case 22:
            case 23:
            case 24:
                background = GraphicsUtil.loadImage("/fight/back2.png");
                break;
            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
                background = GraphicsUtil.loadImage("/fight/back3.png");
                break;
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 104:
            case 105:
                background = GraphicsUtil.loadImage("/fight/back4.png");
                break;
        }
        // Two button images, held for the whole battle and dropped by releaseImages.
        buttons = new Image[2];
        buttons[0] = GraphicsUtil.loadImage("/other/button0.png");
        buttons[1] = GraphicsUtil.loadImage("/other/button6.png");
        // 初始化
        fightWord = GraphicsUtil.loadImage("/fight/fightword.png");
        hpBar = GraphicsUtil.loadImage("/fight/hp.png");
        sideBar = GraphicsUtil.loadImage("/fight/side.png");
        otherBar = GraphicsUtil.loadImage("/fight/other.png");
        headBack = GraphicsUtil.loadImage("/fight/headback.png");
        selectWord = GraphicsUtil.loadImage("/fight/selectword.png");
        arrow = GraphicsUtil.loadImage("/fight/arrow.png");
        // The final sizes are assigned here, and paint derives every bar and panel position from
        // them.
        topHeight = 20;
        sceneHeight = 240;
        // The main menu opens on tab 2, the normal attack. State 8 sets the cursor back to tab 2
        // each time a hero's menu opens.
        menuCursor = 2;
        selectX = 56;
        selectY = 37;
        waitTicks = 0;
        // Copies the starting state 13 into targetMode, so the ally-target mode (0) stays off
        // until useSkill turns it on.
        targetMode = state;
        heroIndex = 0;
        // 当前英雄已阵亡时提示复活
        if (heroes[heroIndex].hp <= 0) {
            promptRevive();
        }
    }

    // 生成敌方队伍
    private void buildEnemies(int stageId) {
        // battleId starts as the stage id. Only the default branch, which builds the line-up from
        // Walker2.buildSequence, replaces it with the first member's id, and rollDrops and
        // targetableCount later read that value.
        battleId = stageId;
        int[] array;
        // Six stages put a single enemy whose id equals the stage id on the field. Five more
        // stages use fixed line-ups: 6 gives {7, 8, 6}, 14 gives {14, 13}, 30 gives {30, 29, 28},
        // 35 gives {35, 53, 54} and 52 gives {51, 52, 51, 51}.
        if (stageId != 20 && stageId != 24 && stageId != 39 && stageId != 44 && stageId != 49 && stageId != 50) {
            if (stageId == 6) {
                array = new int[3];
                array[0] = 7;
                array[1] = 8;
                array[2] = stageId;
            } else if (stageId == 14) {
                array = new int[2];
                array[0] = stageId;
                array[1] = stageId - 1;
            } else if (stageId == 30) {
                array = new int[3];
                array[0] = stageId;
                array[1] = stageId - 1;
                array[2] = stageId - 2;
            } else if (stageId == 35) {
                array = new int[3];
                array[0] = stageId;
                array[1] = stageId + 18;
                array[2] = stageId + 19;
            } else if (stageId == 52) {
                array = new int[4];
                array[0] = stageId - 1;
                array[1] = stageId;
                array[2] = stageId - 1;
                array[3] = stageId - 1;
            } else {
                // 其他关卡按关卡成员生成
                array = Walker2.buildSequence();
                battleId = array[0];
            }
        } else {
            array = new int[1];
            array[0] = stageId;
        }
        enemies = new Unit[array.length];
        for (int i = 0; i < enemies.length; i++) {
            int enemyId = array[i];
            Unit fighter = new Unit();
            EnemyData enemyData = new EnemyData((short) enemyId);
            // For these ids, only the first 3 or 4 characters of the data name are shown in
            // battle.
            switch (enemyId) {
                case 6:
                case 13:
                case 14:
                case 28:
                case 29:
                case 30:
                    fighter.name = enemyData.name.substring(0, 3);
                    break;
                case 35:
                case 53:
                case 54:
                    fighter.name = enemyData.name.substring(0, 4);
                    break;
                default:
                    fighter.name = enemyData.name;
            }
            // 按敌方类型加载动画
            fighter.typeId = enemyId;
            if (fighter.typeId != -1) {
                // Several enemy ids share one animation file. An id that is missing from this
                // switch gets no animation.
                switch (fighter.typeId) {
                    case 1:
                    case 3:
                    case 21:
                    case 51:
                        fighter.animation = new Animation("fdaobingA.bin");
                        break;
                    case 2:
                    case 4:
                    case 8:
                    case 22:
                    case 26:
                        fighter.animation = new Animation("fqiangbing.bin");
                        break;
                    case 5:
                    case 23:
                    case 27:
                    case 52:
                        fighter.animation = new Animation("fjinjia.bin");
                        break;
                    case 6:
                    case 13:
                    case 28:
                        fighter.animation = new Animation("fwangziC.bin");
                        break;
                    case 7:
                    case 9:
                    case 25:
                        fighter.animation = new Animation("fdaobingB.bin");
                        break;
                    case 10:
                    case 15:
                        fighter.animation = new Animation("fcaokou.bin");
                        break;
                    case 11:
                    case 18:
                        fighter.animation = new Animation("fliukou.bin");
                        break;
                    case 12:
                    case 19:
                        fighter.animation = new Animation("fsztoumu.bin");
                        break;
                    case 14:
                    case 29:
                        fighter.animation = new Animation("fwangziB.bin");
                        break;
                    case 16:
                        fighter.animation = new Animation("fsznv.bin");
                        break;
                    case 17:
                        fighter.animation = new Animation("fszjunshi.bin");
                        break;
                    case 20:
                        fighter.animation = new Animation("fsdaiwang.bin");
                        break;
                    case 24:
                        fighter.animation = new Animation("fyuchun.bin");
                        break;
                    case 30:
                        fighter.animation = new Animation("fwangziA.bin");
                        break;
                    case 31:
                        fighter.animation = new Animation("fmdizi.bin");
                        break;
                    case 32:
                        fighter.animation = new Animation("fmxintu.bin");
                        break;
                    case 33:
                        fighter.animation = new Animation("fmshizhe.bin");
                        break;
                    case 34:
                        fighter.animation = new Animation("fmtangzhu.bin");
                        break;
                    case 35:
                        fighter.animation = new Animation("fmteshiA.bin");
                        break;
                    case 36:
                    case 45:
                        fighter.animation = new Animation("fqingshe.bin");
                        break;
                    case 37:
                    case 46:
                        fighter.animation = new Animation("fheishe.bin");
                        break;
                    case 38:
                    case 48:
                        fighter.animation = new Animation("fshuangshe.bin");
                        break;
                    case 39:
                    case 47:
                        fighter.animation = new Animation("fbaimang.bin");
                        break;
                    case 40:
                    case 55:
                        fighter.animation = new Animation("fweidui.bin");
                        break;
                    case 41:
                    case 56:
                        fighter.animation = new Animation("fhufa.bin");
                        break;
                    case 42:
                    case 57:
                        fighter.animation = new Animation("fkulou.bin");
                        break;
                    case 43:
                    case 58:
                        fighter.animation = new Animation("fshenming.bin");
                        break;
                    case 44:
                        fighter.animation = new Animation("fshengmu.bin");
                        break;
                    case 49:
                        fighter.animation = new Animation("fqinwang.bin");
                        break;
                    case 50:
                        fighter.animation = new Animation("fjiaozhu.bin");
                        break;
                    case 53:
                        fighter.animation = new Animation("fmteshiB.bin");
                        break;
                    case 54:
                        fighter.animation = new Animation("fmteshiC.bin");
                        break;
                }
            }
            // Enemy stats come from EnemyData.stats: index 4 is hp, 0 attack, 1 defense and 11
            // critRate.
            fighter.hp = enemyData.stats[4];
            // Enemies always start at full health. Attack and defense start at their base values,
            // and runEnemyTurn puts attack back to base before each action.
            fighter.maxHp = fighter.hp;
            fighter.baseAttack = enemyData.stats[0];
            fighter.attack = fighter.baseAttack;
            fighter.baseDefense = enemyData.stats[1];
            fighter.defense = fighter.baseDefense;
            fighter.critRate = enemyData.stats[11];
            // buffType 0 means no status. The other values this class gives enemies are 1 for
            // damage over time, 2 for confusion and 3 for a lost turn.
            fighter.buffType = 0;
            // 传递特技
            fighter.skillIds = new short[enemyData.skillIds.length];
            fighter.skillIds = enemyData.skillIds;
            fighter.skillChances = new byte[enemyData.skillChances.length];
            fighter.skillChances = enemyData.skillChances;
            // 设置角色位置
            // 一人
            if (enemies.length == 1) {
                // A lone enemy stands in the middle slot, pair 1 at (40, 170).
                fighter.homeX = enemySlots[2];
                fighter.homeY = enemySlots[3];
            // 两人或三人
            } else if (enemies.length == 2 || enemies.length == 3) {
                // Index i * 4 reads every second pair, so two or three enemies spread over the
                // front top, front bottom and back middle: i = 0 reads index 0 (50, 130), i = 1
                // reads index 4 (30, 210), and i = 2 reads index 8 (80, 170).
                fighter.homeX = enemySlots[i << 2];
                fighter.homeY = enemySlots[(i << 2) + 1];
            // 四人
            } else if (enemies.length == 4) {
                if (i >= 0 && i <= 1) {
                    fighter.homeX = enemySlots[i << 2];
                    fighter.homeY = enemySlots[(i << 2) + 1];
                } else {
                    // The first two of four enemies take pairs 0 and 2 as above. For the last two,
                    // j = 2i - 1 picks pairs 3 and 5: i = 2 gives j = 3, index 6 (90, 130), and i
                    // = 3 gives j = 5, index 10 (70, 210).
                    int j = i + (i - 1);
                    fighter.homeX = enemySlots[j << 1];
                    fighter.homeY = enemySlots[(j << 1) + 1];
                }
            // 五人
            } else if (enemies.length == 5) {
                // Five enemies take pairs 0 to 3 in order, and the fifth takes the last pair, (70,
                // 210), so pair 4 stays empty.
                if (i >= 0 && i <= 3) {
                    fighter.homeX = enemySlots[i << 1];
                    fighter.homeY = enemySlots[(i << 1) + 1];
                } else {
                    fighter.homeX = enemySlots[enemySlots.length - 2];
                    fighter.homeY = enemySlots[enemySlots.length - 1];
                }
            // 六人
            } else if (enemies.length == 6) {
                // Six enemies fill all six pairs in order, at index i * 2.
                fighter.homeX = enemySlots[i << 1];
                fighter.homeY = enemySlots[(i << 1) + 1];
            }
            // Animations move posX and posY, and the turn code puts each unit back by copying its
            // home spot again, so homeX and homeY are the fixed place.
            fighter.posX = fighter.homeX;
            fighter.posY = fighter.homeY;
            // 保存敌方角色
            enemies[i] = fighter;
        }
    }

    // 加载自己队伍英雄/头像
    private void loadHeroes() {
        // Heroes are built in character-list order, so heroes[i], heroFaces[i] and characters
        // element i always stand for the same character throughout this class.
        int heroCount = GameCanvas.gameData.characters.size();
        heroFaces = new Image[heroCount];
        heroes = new Unit[heroCount];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new Unit();
            Role hero = (Role) GameCanvas.gameData.characters.elementAt(i);
            heroes[i].name = hero.roleName;
            // 按英雄名称加载动画
            heroes[i].typeId = -1;
            if (heroes[i].typeId == -1) {
                // The animation is picked by the role id that GameData returns for the hero's
                // name. A name that maps to an id outside 1 to 6 gets no animation.
                switch (GameData.getRoleIdByName(heroes[i].name)) {
                    case 1:
                        heroes[i].animation = new Animation("flong.bin");
                        break;
                    case 2:
                        heroes[i].animation = new Animation("fling.bin");
                        break;
                    case 3:
                        heroes[i].animation = new Animation("fning.bin");
                        break;
                    case 4:
                        heroes[i].animation = new Animation("fqing.bin");
                        break;
                    case 5:
                        heroes[i].animation = new Animation("fllady.bin");
                        break;
                    case 6:
                        heroes[i].animation = new Animation("fdshi.bin");
                        break;
                }
            }
            // 一人
            if (heroes.length == 1) {
                // One hero stands at formationA pair 1 (175, 152). Teams of three or four are
                // placed later, because the constructor always reaches layoutHeroes for them,
                // either directly or through setBattleArray.
                heroes[i].homeX = formationA[2];
                heroes[i].homeY = formationA[3];
            // 两人
            } else if (heroes.length == 2) {
                // Shift binds looser than +, so the index is (i + 1) * 2: hero 0 takes pair 1
                // (175, 152) and hero 1 takes pair 2 (180, 184).
                heroes[i].homeX = formationA[i + 1 << 1];
                heroes[i].homeY = formationA[(i + 1 << 1) + 1];
            }
            heroes[i].posX = heroes[i].homeX;
            heroes[i].posY = heroes[i].homeY;
            // 血/法/怒
            heroes[i].hp = hero.currentStats[3];
            heroes[i].maxHp = hero.currentStats[4];
            heroes[i].mp = hero.currentStats[5];
            heroes[i].maxMp = hero.currentStats[6];
            heroes[i].rage = hero.currentStats[12];
            heroes[i].maxRage = hero.currentStats[13];
            heroes[i].baseAttack = hero.currentStats[7];
            heroes[i].attack = heroes[i].baseAttack;
            heroes[i].baseDefense = hero.currentStats[8];
            heroes[i].defense = heroes[i].baseDefense;
            heroes[i].critRate = hero.currentStats[14];
            // Stat 14 (critRate) is used as the chance to land a double-damage hit, and stat 16
            // (evadeRate) as the chance to evade enemy attacks.
            heroes[i].evadeRate = hero.currentStats[16];
            // Sets the starting state from hp, so a hero who enters with 0 hp is already in the
            // dead state 3.
            updateFighterState(heroes[i]);
            // Each portrait is found by role id, as /fight/hero<id>.png.
            heroFaces[i] = GraphicsUtil.loadImage(new StringBuffer("/fight/hero")
                    .append(hero.roleId)
                    .append(".png")
                    .toString());
        }
    }

    // 重置自己队伍英雄布局
    private void layoutHeroes() {
        // Recomputes every hero's home spot for the team size and the current formation, then
        // snaps the drawn position onto it. The snap also cancels any mid-attack offset.
        for (int i = 0; i < heroes.length; i++) {
            // 一人
            if (heroes.length == 1) {
                heroes[i].homeX = formationA[2];
                heroes[i].homeY = formationA[3];
            // 两人
            } else if (heroes.length == 2) {
                heroes[i].homeX = formationA[i + 1 << 1];
                heroes[i].homeY = formationA[(i + 1 << 1) + 1];
            // 三人或四人
            } else if (heroes.length == 3 || heroes.length == 4) {
                // The formation id picks the table: 1 to 7 use A, 8 to 10 use B, 11 to 13 use C
                // and 14 to 16 use D. Any other id keeps the previous home spots.
                if (battleArray != null) {
                    switch (battleArray.id) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            heroes[i].homeX = formationA[i << 1];
                            heroes[i].homeY = formationA[(i << 1) + 1];
                            break;
                        case 8:
                        case 9:
                        case 10:
                            heroes[i].homeX = formationB[i << 1];
                            heroes[i].homeY = formationB[(i << 1) + 1];
                            break;
                        case 11:
                        case 12:
                        case 13:
                            heroes[i].homeX = formationC[i << 1];
                            heroes[i].homeY = formationC[(i << 1) + 1];
                            break;
                        case 14:
                        case 15:
                        case 16:
                            heroes[i].homeX = formationD[i << 1];
                            heroes[i].homeY = formationD[(i << 1) + 1];
                            break;
                    }
                } else {
                    // Without a formation, three or four heroes use formationA in slot order.
                    heroes[i].homeX = formationA[i << 1];
                    heroes[i].homeY = formationA[(i << 1) + 1];
                }
            }
            heroes[i].posX = heroes[i].homeX;
            heroes[i].posY = heroes[i].homeY;
        }
    }

    // 菜单选项文字位置
    protected final void setTabPosition(int i) {
        // Moves the blinking label to tab i. Tabs 0 to 4 form a row at y 36, with x rising by 21
        // from 13; tab 5 sits above the middle tab at y 12 and tab 6 below it at y 61. All offsets
        // are relative to the centered menu image.
        switch (i) {
            case 0:
                selectX = 13;
                selectY = 36;
                break;
            case 1:
                selectX = 34;
                selectY = 36;
                break;
            case 2:
                selectX = 55;
                selectY = 36;
                break;
            case 3:
                selectX = 76;
                selectY = 36;
                break;
            case 4:
                selectX = 97;
                selectY = 36;
                break;
            case 5:
                // 上
                selectX = 55;
                selectY = 12;
                break;
            case 6:
                // 下
                selectX = 55;
                selectY = 61;
                break;
        }
    }

    public final void paint(Graphics graphics) {
        // 上下边条
        graphics.setClip(0, 0, 240, topHeight);
        graphics.drawImage(sideBar, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(sideBar, 0, sceneHeight, 0);
        graphics.drawImage(background, 0, topHeight, 0);
        // 下菜单条
        graphics.drawImage(otherBar, 240 - otherBar.getWidth(), topHeight + sceneHeight, 36);
        // The result state draws only the reward box and the optional win menu, then returns, so
        // neither the hero panel nor the units are drawn over the box.
        if (state == 5) {
            if (resultKind == -1) {
                GameCanvas.instance.drawFrame(graphics, resultX, resultY, resultWidth, resultHeight, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                for (int i = 0; i < resultLines.length; i++) {
                    // Anchor 17 is top plus horizontal center, so each line is centered on x 120,
                    // one font height apart, below a 10-pixel margin.
                    graphics.drawString(resultLines[i], 120, resultY + 10 + GameCanvas.fontHeight * i, 17);
                }
            }
            // The win menu is painted over the box whenever GameCanvas reports a won battle.
            if (GameCanvas.instance.battleWon) {
                GameCanvas.instance.drawMenu(graphics);
            }
            return;
        } else if (state == 13) {
            // In state 13 the transition effect is the only thing drawn.
            GameCanvas.instance.paintEffect(graphics);
            return;
        }
        // 阵法图
        if (battleArray != null) {
            // 每 3 帧闪烁
            if (battleArray.name.substring(2).equals("乾坤阵")) {
                // The one formation whose name, from its third character on, matches this string
                // is drawn at (100, 110); all others are drawn at (110, 95). Both are shifted left
                // by arraySlide, and only the image's left half is drawn steadily.
                GraphicsUtil.drawRegion(graphics, battleArrayImage, 100 - arraySlide, 110, 0, 0,
                        battleArrayImage.getWidth() >> 1, battleArrayImage.getHeight(), 0);
                if (flickerTick % 3 == 0) {
                    GraphicsUtil.drawRegion(graphics, battleArrayImage, 100 - arraySlide, 110, battleArrayImage.getWidth() >> 1, 0,
                            battleArrayImage.getWidth() >> 1, battleArrayImage.getHeight(), 0);
                }
            } else {
                GraphicsUtil.drawRegion(graphics, battleArrayImage, 110 - arraySlide, 95, 0, 0,
                        battleArrayImage.getWidth() >> 1, battleArrayImage.getHeight(), 0);
                if (flickerTick % 3 == 0) {
                    GraphicsUtil.drawRegion(graphics, battleArrayImage, 110 - arraySlide, 95,
                            battleArrayImage.getWidth() >> 1, 0, battleArrayImage.getWidth() >> 1,
                            battleArrayImage.getHeight(), 0);
                }
            }
        }
        // 头像与状态条
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                // Hero columns are 57 pixels apart, starting at x 11, and each portrait is drawn
                // over its backing square.
                graphics.drawImage(headBack, 11 + i * 57, topHeight + sceneHeight + 3, 0);
                graphics.drawImage(heroFaces[i], 11 + i * 57, topHeight + sceneHeight + 3, 0);
                // 生命/内力/怒气
                graphics.setClip(18 + i * 57, topHeight + sceneHeight + 34, hpBar.getWidth(), 6);
                graphics.drawImage(hpBar, 17 + i * 57, topHeight + sceneHeight + 34, 0);
                // The hp fill shows image rows 7 to 10, because the clip starts at +35 and the
                // image top is at +28. With a 50-pixel bar and 30 of 120 hp, the width is 48 * 30
                // / 120 = 12.
                graphics.setClip(18 + i * 57, topHeight + sceneHeight + 35, (hpBar.getWidth() - 2) * heroes[i].hp / heroes[i].maxHp, 4);
                graphics.drawImage(hpBar, 17 + i * 57, topHeight + sceneHeight + 28, 0);
                GameCanvas.instance.drawNumber(graphics, heroes[i].hp, 49 + i * 57, topHeight + sceneHeight + 33, 1);
                graphics.setClip(18 + i * 57, topHeight + sceneHeight + 42, hpBar.getWidth(), 6);
                graphics.drawImage(hpBar, 17 + i * 57, topHeight + sceneHeight + 42, 0);
                // The mp fill shows image rows 12 to 15: the clip starts at +43 and the image top
                // is at +31.
                graphics.setClip(18 + i * 57, topHeight + sceneHeight + 43, (hpBar.getWidth() - 2) * heroes[i].mp / heroes[i].maxMp, 4);
                graphics.drawImage(hpBar, 17 + i * 57, topHeight + sceneHeight + 31, 0);
                GameCanvas.instance.drawNumber(graphics, heroes[i].mp, 49 + i * 57, topHeight + sceneHeight + 41, 1);
                graphics.setClip(18 + i * 57, topHeight + sceneHeight + 50, hpBar.getWidth(), 6);
                graphics.drawImage(hpBar, 17 + i * 57, topHeight + sceneHeight + 50, 0);
                // The rage fill shows image rows 17 to 20: the clip starts at +51 and the image
                // top is at +34.
                graphics.setClip(18 + i * 57, topHeight + sceneHeight + 51, (hpBar.getWidth() - 2) * heroes[i].rage / heroes[i].maxRage, 4);
                graphics.drawImage(hpBar, 17 + i * 57, topHeight + sceneHeight + 34, 0);
                GameCanvas.instance.drawNumber(graphics, heroes[i].rage, 49 + i * 57, topHeight + sceneHeight + 49, 1);
                // The full clip is restored so that the next column and the scene are not cut off.
                graphics.setClip(0, 0, 240, 320);
            }
        }
        // 敌方攻击时先画我方
        if (state == 3) {
            // During an enemy attack the enemy has moved next to its target, so heroes are drawn
            // first and the attacker lands on top. In every other state enemies are drawn first.
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].draw(graphics);
            }
            for (int j = 0; j < enemies.length; j++) {
                enemies[j].draw(graphics);
            }
        } else {
            for (int j = 0; j < enemies.length; j++) {
                enemies[j].draw(graphics);
            }
            for (int i = 0; i < heroes.length; i++) {
                // 慕凝攻击时在目标身上画受伤动画
                if (heroes[i].name.equals("慕凝") && heroes[i].target != null) {
                    injureAnim.draw(injureId, graphics, heroes[i].target.posX, heroes[i].target.posY);
                }
                heroes[i].draw(graphics);
            }
        }
        // 选择物品目标
        if (12 == state) {
            // The arrow sits 30 pixels left of and above the chosen hero's position, and it bobs
            // with frameTick.
            GraphicsUtil.drawRegion(graphics, arrow, heroes[targetIndex].posX - 30 + frameTick,
                    heroes[targetIndex].posY - 30, 0, 0, arrow.getWidth(), arrow.getHeight(), 6);
            for (int i = 0; i < heroes.length; i++) {
                // 生命变化
                if (heroes[i].pendingDamage != 0) {
                    GameCanvas.instance.drawNumber(graphics, heroes[i].pendingDamage, heroes[i].posX,
                            heroes[i].posY - heroes[i].bubbleTicks - 45, 3);
                }
                // 内力回复
                if (heroes[i].pendingMp != 0) {
                    GameCanvas.instance.drawNumber(graphics, heroes[i].pendingMp, heroes[i].posX,
                            heroes[i].posY - heroes[i].bubbleTicks - 45, 3);
                }
                // 怒气回复
                if (heroes[i].pendingRage != 0) {
                    GameCanvas.instance.drawNumber(graphics, heroes[i].pendingRage, heroes[i].posX,
                            heroes[i].posY - heroes[i].bubbleTicks - 45, 3);
                }
            }
        // 选择我方目标/当前角色
        } else if (8 == state) {
            // In targetMode 0 the arrow points at the hero being chosen for a skill. Otherwise it
            // marks the hero whose turn it is.
            if (targetMode == 0) {
                GraphicsUtil.drawRegion(graphics, arrow, heroes[targetIndex].posX - 30 + frameTick,
                        heroes[targetIndex].posY - 30, 0, 0, arrow.getWidth(), arrow.getHeight(), 6);
            } else {
                GraphicsUtil.drawRegion(graphics, arrow, heroes[heroIndex].posX - 30 + frameTick,
                        heroes[heroIndex].posY - 30, 0, 0, arrow.getWidth(), arrow.getHeight(), 6);
            }
        // 主菜单
        } else if (state == 0) {
            // x and y hold the free space around the menu image, and halving them centers the
            // image.
            int x = 240 - fightWord.getWidth();
            int y = 320 - fightWord.getHeight();
            // The width of one tab label cell: the label strip is split into as many cells as
            // there are tab names.
            int width = selectWord.getWidth() / tabNames.length;
            graphics.drawImage(fightWord, x >> 1, y >> 1, 0);
            // 闪烁选中项
            if (animTicks % 5 == 0 || animTicks % 5 == 1) {
                // The label shows on two of every five animTicks values (remainder 0 or 1). It is
                // cut from cell menuCursor of the strip and placed at selectX, selectY.
                GraphicsUtil.drawRegion(graphics, selectWord, (x >> 1) + selectX,
                        (y >> 1) + selectY, menuCursor * width, 0, width,
                        selectWord.getHeight(), 0);
            }
        // 选择敌方目标
        } else if (1 == state) {
            // The chosen enemy's name is written at the top left, just below the top strip, and
            // the arrow sits 15 pixels right of the enemy.
            int y = topHeight + 5;
            GraphicsUtil.drawOutlinedString(graphics, enemies[enemyCursor].name, 5, y, 0, 0, 0xFFFFFF);
            GraphicsUtil.drawRegion(graphics, arrow, enemies[enemyCursor].posX + 15 + frameTick,
                    enemies[enemyCursor].posY - 30, 0, 0, arrow.getWidth(), arrow.getHeight(), 5);
        } else if (state == 4) {
            // For types 2, 3 and 4 the main effect is drawn at effectX, effectY. For type 5 it
            // repeats on every living hero instead.
            switch (pendingSkill.targetType) {
                // 单体敌方
                case 2:
                    if (mainEffect != null) {
                        mainEffect.draw(mainEffectId, graphics, effectX, effectY);
                    }
                    if (hitEffect != null) {
                        hitEffect.draw(hitEffectId, graphics, heroes[heroIndex].target.posX,
                                heroes[heroIndex].target.posY);
                    }
                    if (secondEffect != null) {
                        secondEffect.draw(secondEffectId, graphics, heroes[heroIndex].posX, heroes[heroIndex].posY);
                    }
                    // Damage on an enemy is drawn 18 pixels right and 65 pixels up. bubbleTicks is
                    // added here, while hero numbers subtract it, so the two kinds move in
                    // opposite directions.
                    if (heroes[heroIndex].target.pendingDamage != 0) {
                        GameCanvas.instance.drawNumber(graphics, heroes[heroIndex].target.pendingDamage,
                                heroes[heroIndex].target.posX + 18,
                                heroes[heroIndex].target.posY + heroes[heroIndex].target.bubbleTicks - 65, 2);
                    }
                    // A nonzero pendingDamage on the acting hero is its life-steal heal, drawn
                    // over the hero.
                    if (heroes[heroIndex].pendingDamage != 0) {
                        GameCanvas.instance.drawNumber(graphics, heroes[heroIndex].pendingDamage,
                                heroes[heroIndex].posX,
                                heroes[heroIndex].posY - heroes[heroIndex].bubbleTicks - 45, 3);
                    }
                    // These skill ids flash the scene white on odd animTicks values when they are
                    // aimed at one enemy. The list under type 3 does the same for skills that hit
                    // all enemies.
                    switch (pendingSkill.id) {
                        case 77:
                        case 78:
                        case 79:
                        case 83:
                        case 84:
                        case 85:
                            // 隔帧闪白
                            if (animTicks % 2 == 1) {
                                graphics.setColor(0xFFFFFF);
                                graphics.fillRect(0, topHeight, 240, sceneHeight);
                            }
                            break;
                    }
                    break;
                // 全体敌方
                case 3:
                    if (mainEffect != null) {
                        mainEffect.draw(mainEffectId, graphics, effectX, effectY);
                    }
                    // Only living enemies get the hit effect and a damage number.
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hp > 0) {
                            if (hitEffect != null) {
                                hitEffect.draw(hitEffectId, graphics, enemies[i].posX, enemies[i].posY);
                            }
                            if (enemies[i].pendingDamage != 0) {
                                GameCanvas.instance.drawNumber(graphics, enemies[i].pendingDamage,
                                        enemies[i].posX + 18, enemies[i].posY + enemies[i].bubbleTicks - 65, 2);
                            }
                        }
                    }
                    if (secondEffect != null) {
                        secondEffect.draw(secondEffectId, graphics, heroes[heroIndex].posX, heroes[heroIndex].posY);
                    }
                    switch (pendingSkill.id) {
                        case 16:
                        case 17:
                        case 18:
                        case 34:
                        case 35:
                        case 36:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                        case 80:
                        case 81:
                        case 82:
                        case 86:
                        case 87:
                        case 88:
                            if (animTicks % 2 == 1) {
                                graphics.setColor(0xFFFFFF);
                                graphics.fillRect(0, topHeight, 240, sceneHeight);
                            }
                            break;
                    }
                    break;
                // 单体我方
                case 4:
                    // For a skill on one ally, the heal, mp and rage numbers are drawn at the hero
                    // chosen in state 8.
                    if (mainEffect != null) {
                        mainEffect.draw(mainEffectId, graphics, effectX, effectY);
                    }
                    if (heroes[targetIndex].pendingDamage != 0) {
                        GameCanvas.instance.drawNumber(graphics, heroes[targetIndex].pendingDamage, heroes[targetIndex].posX,
                                heroes[targetIndex].posY - heroes[targetIndex].bubbleTicks - 45, 3);
                    }
                    if (heroes[targetIndex].pendingMp != 0) {
                        GameCanvas.instance.drawNumber(graphics, heroes[targetIndex].pendingMp, heroes[targetIndex].posX,
                                heroes[targetIndex].posY - heroes[targetIndex].bubbleTicks - 45, 3);
                    }
                    if (heroes[targetIndex].pendingRage != 0) {
                        GameCanvas.instance.drawNumber(graphics, heroes[targetIndex].pendingRage, heroes[targetIndex].posX,
                                heroes[targetIndex].posY - heroes[targetIndex].bubbleTicks - 45, 3);
                    }
                    break;
                // 全体我方
                case 5:
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].hp > 0) {
                            // 特效
                            if (mainEffect != null) {
                                mainEffect.draw(mainEffectId, graphics, heroes[i].posX, heroes[i].posY);
                            }
                            // 生命变化
                            if (heroes[i].pendingDamage != 0) {
                                GameCanvas.instance.drawNumber(graphics, heroes[i].pendingDamage, heroes[i].posX,
                                        heroes[i].posY - heroes[i].bubbleTicks - 45, 3);
                            }
                            // 内力回复
                            if (heroes[i].pendingMp != 0) {
                                GameCanvas.instance.drawNumber(graphics, heroes[i].pendingMp, heroes[i].posX,
                                        heroes[i].posY - heroes[i].bubbleTicks - 45, 3);
                            }
                            // 怒气回复
                            if (heroes[i].pendingRage != 0) {
                                GameCanvas.instance.drawNumber(graphics, heroes[i].pendingRage, heroes[i].posX,
                                        heroes[i].posY - heroes[i].bubbleTicks - 45, 3);
                            }
                        }
                    }
                    break;
            }
        // 敌方特技
        } else if (state == 7) {
            // Enemy skills use only the main effect. A pendingDamage of zero, which is what an
            // evade produces, is drawn as the miss word instead of a number.
            if (pendingSkill.targetType == 2) {
                mainEffect.draw(mainEffectId, graphics, effectX, effectY);
                if (enemies[enemyIndex].target.pendingDamage != 0) {
                    GameCanvas.instance.drawNumber(graphics, enemies[enemyIndex].target.pendingDamage,
                            enemies[enemyIndex].target.posX,
                            enemies[enemyIndex].target.posY + enemies[enemyIndex].target.bubbleTicks - 55, 2);
                } else {
                    graphics.setFont(GameCanvas.font);
                    GraphicsUtil.drawOutlinedString(graphics, "失误",
                            enemies[enemyIndex].target.homeX,
                            enemies[enemyIndex].target.homeY + enemies[enemyIndex].target.bubbleTicks - 55,
                            17, 0, 0xFFFFFF);
                }
            } else if (pendingSkill.targetType == 3) {
                // For skills on all heroes, the miss word shows only on living heroes.
                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].hp > 0) {
                        mainEffect.draw(mainEffectId, graphics, heroes[i].posX, heroes[i].posY);
                    }
                    if (heroes[i].pendingDamage != 0) {
                        GameCanvas.instance.drawNumber(graphics, heroes[i].pendingDamage, heroes[i].posX,
                                heroes[i].posY + heroes[i].bubbleTicks - 55, 2);
                    } else if (heroes[i].hp > 0) {
                        graphics.setFont(GameCanvas.font);
                        GraphicsUtil.drawOutlinedString(graphics, "失误", heroes[i].homeX,
                                heroes[i].homeY + heroes[i].bubbleTicks - 55,
                                17, 0, 0xFFFFFF);
                    }
                }
            }
        // 我方普通攻击
        } else if (state == 2) {
            // The damage number is drawn even when it is zero. The acting hero's own number is the
            // heal from weapon life steal.
            if (heroes[heroIndex].target != null) {
                GameCanvas.instance.drawNumber(graphics, heroes[heroIndex].target.pendingDamage,
                        heroes[heroIndex].target.posX + 18,
                        heroes[heroIndex].target.posY + heroes[heroIndex].target.bubbleTicks - 65, 2);
                if (heroes[heroIndex].pendingDamage != 0) {
                    GameCanvas.instance.drawNumber(graphics, heroes[heroIndex].pendingDamage,
                            heroes[heroIndex].posX,
                            heroes[heroIndex].posY - heroes[heroIndex].bubbleTicks - 45, 3);
                }
            }
        // 敌方普通攻击
        } else if (state == 3) {
            // Same display as for enemy skills, either the number or the miss word for zero, but
            // the word is anchored with 20 (top plus left) at the hero's home spot.
            if (enemies[enemyIndex].target.pendingDamage != 0) {
                GameCanvas.instance.drawNumber(graphics, enemies[enemyIndex].target.pendingDamage,
                        enemies[enemyIndex].target.posX,
                        enemies[enemyIndex].target.posY + enemies[enemyIndex].target.bubbleTicks - 55, 2);
            } else {
                graphics.setFont(GameCanvas.font);
                GraphicsUtil.drawOutlinedString(graphics, "失误", enemies[enemyIndex].target.homeX,
                        enemies[enemyIndex].target.homeY + enemies[enemyIndex].target.bubbleTicks - 55,
                        20, 0, 0xFFFFFF);
            }
        // 复活对话框
        } else if (state == 15 || state == 16) {
            // A full-width box at dialogY, with one text line per row and the yes/no pair below
            // the text.
            GameCanvas.instance.drawFrame(graphics, 0, dialogY, 240, dialogHeight, 0);
            graphics.setFont(GameCanvas.font);
            graphics.setColor(0xFFFFFF);
            for (int i = 0; i < dialogLines.length; i++) {
                graphics.drawString(dialogLines[i], 10, dialogY + 10 + i * GameCanvas.fontHeight, 20);
            }
            GameCanvas.drawPair(graphics, "是", "否", 0);
        }
        // 人数不足无法使用阵法
        if (warningTicks > 0) {
            String[] lines = GraphicsUtil.wrapText(GameCanvas.font, "战队人数不足三人，无法使用阵法", 160);
            int width = 0;
            for (int i = 0; i < lines.length; i++) {
                int sw = GameCanvas.font.stringWidth(lines[i]);
                if (sw > width) {
                    width = sw;
                }
            }
            width += 16;
            int height = lines.length * GameCanvas.fontHeight + 16;
            int x = (240 - width) >> 1;
            int y = (320 - height) >> 1;
            GameCanvas.instance.drawFrame(graphics, x, y, width, height, 0);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(GameCanvas.font);
            for (int i = 0; i < lines.length; i++) {
                graphics.drawString(lines[i], x + 8, y + 8 + i * GameCanvas.font.getHeight(), 20);
            }
        }
        // Painted last, so the win menu covers the scene.
        if (GameCanvas.instance.battleWon) {
            GameCanvas.instance.drawMenu(graphics);
        }
    }

    /**
     * Advances the battle by one frame. Music, the win menu, the formation slide, the
     * too-few-heroes warning and the formation auto-toggle run first. Then the result and
     * transition states return early, all units animate, and the switch handles the current
     * state's keys or animation step.
     */
    public final void update() {
        // Plays or stops the music according to the volume level phase, except during the result
        // state.
        if (GameCanvas.instance.scene != null && state != 5) {
            if (GameCanvas.instance.phase > 0) {
                GameCanvas.instance.scene.play();
            } else {
                GameCanvas.instance.scene.stop();
            }
        }
        // While the win menu is up, it takes every key and nothing else in the battle moves.
        if (GameCanvas.instance.battleWon) {
            GameCanvas.instance.handleMenuKeys();
            return;
        }
        // 阵法图移入
        if (arraySliding) {
            // The slide ends on the frame where arraySlide passes 100: it reaches 104 on the 26th
            // frame, snaps back to 0, and layoutHeroes returns the heroes to their formation
            // spots.
            arraySlide += 4;
            if (arraySlide > 100) {
                arraySlide = 0;
                arraySliding = false;
                layoutHeroes();
            }
        }
        // 人数不足提示
        if (warningTicks > 0) {
            // The warning freezes the battle: each frame ends here until the 45-frame count runs
            // out.
            warningTicks--;
            return;
        }
        // 按存活人数自动启用/取消阵法
        if (GameCanvas.instance.formationLevel > 0 && heroes != null) {
            aliveCount = 0;
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].hp > 0) {
                    aliveCount++;
                }
            }
            // Only teams of three or more with a remembered array id are affected. When fewer than
            // three heroes are alive while a formation is set, the formation is cleared and the
            // warning shows. When three are alive again with no formation, the remembered id is
            // applied again; this works because clearBattleArray leaves GameCanvas.pressCount
            // unchanged.
            if (heroes.length >= 3 && GameCanvas.pressCount != 0) {
                if (aliveCount >= 3 || battleArray == null) {
                    if (aliveCount >= 3 && battleArray == null) {
                        setBattleArray(GameCanvas.pressCount);
                    }
                } else {
                    warningTicks = 45;
                    clearBattleArray();
                }
            }
        }
        // 战斗结算
        if (state == 5) {
            // Level-up messages run one hero at a time. While resultKind is 0 to 3, the picked
            // hero's message is shown through showMessage; 4 starts a random transition effect
            // between 0 and 6 and moves to state 13.
            switch (resultKind) {
                case 0:
                case 1:
                case 2:
                case 3:
                    GameCanvas.instance.showMessage(levelUpText, 1);
                    break;
                case 4:
                    GameCanvas.instance.setEffect(GraphicsUtil.randomInt(0, 6), false);
                    state = 13;
                    break;
            }
            // 确定
            if (GameCanvas.isKeyTapped(32768) || GameCanvas.isKeyTapped(64)) {
                // On a win, confirm while the reward box is up calls showLevelUp to pick the first
                // leveled hero. On a loss, it opens menu 3. Any other resultKind value ignores the
                // key here.
                if (won) {
                    if (resultKind == -1) {
                        showLevelUp();
                        return;
                    }
                } else if (resultKind == -1) {
                    GameCanvas.instance.openMenu(3, 0);
                }
            }
            return;
        } else if (state == 13) {
            GameCanvas.instance.updateEffect();
            return;
        }
        // 动画更新
        if (enemies != null) {
            // Each unit animates once per frame. The state check stops the frame at once if the
            // battle reached its result during these updates.
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].update();
                if (state == 5) {
                    return;
                }
            }
        }
        if (heroes != null) {
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].update();
            }
        }
        if (state == 5) {
            return;
        }
        if (battleArray != null) {
            flickerTick++;
            if (flickerTick > 100) {
                flickerTick = 0;
            }
        }
        switch (state) {
            case 0:
                animTicks++;
                if (animTicks > 200) {
                    animTicks = 0;
                }
                // While a dialog is active the tab keys are ignored, and only confirm reacts.
                if (GameCanvas.instance.dialogActive) {
                    // 确定
                    if (GameCanvas.isKeyTapped(32768) || GameCanvas.isKeyTapped(64)) {
                        // Confirming while a dialog is up adds the current array's group-skill
                        // name to skillChoices at most once, then opens menu 17. battleArray must be
                        // set here.
                        boolean added = false;
                        SkillData skillData = new SkillData(this.battleArray.skillIds[0]);
                        String skill = skillData.name;
                        if (this.skillChoices.size() != 0) {
                            for (int i = 0; i < this.skillChoices.size(); i++) {
                                String name = (String) this.skillChoices.elementAt(i);
                                if (name.equals(skill)) {
                                    added = true;
                                    break;
                                }
                            }
                        }
                        if (!added) {
                            this.skillChoices.addElement(skill);
                        }
                        GameCanvas.instance.lastScreenId = 17;
                        GameCanvas.instance.openSkillList(17);
                        return;
                    }
                } else {
                    // Keys 16384 or 128 move one tab to the right along the row, 0, 1, 2, 3, 4 and
                    // back to 0. From the upper or lower tab they land on 3.
                    if (GameCanvas.isKeyTapped(16384) || GameCanvas.isKeyTapped(128)) {
                        switch (menuCursor) {
                            case 0:
                                menuCursor = 1;
                                setTabPosition(menuCursor);
                                break;
                            case 1:
                                menuCursor = 2;
                                setTabPosition(menuCursor);
                                break;
                            case 2:
                            case 5:
                            case 6:
                                menuCursor = 3;
                                setTabPosition(menuCursor);
                                break;
                            case 3:
                                menuCursor = 4;
                                setTabPosition(menuCursor);
                                break;
                            case 4:
                                menuCursor = 0;
                                setTabPosition(menuCursor);
                                break;
                        }
                    } else if (GameCanvas.isKeyTapped(8192) || GameCanvas.isKeyTapped(32)) {
                        // Keys 8192 or 32 move one tab to the left, with 4 coming after 0. From
                        // tab 5 or 6 they land on 1.
                        switch (menuCursor) {
                            case 0:
                                menuCursor = 4;
                                setTabPosition(menuCursor);
                                break;
                            case 1:
                                menuCursor = 0;
                                setTabPosition(menuCursor);
                                break;
                            case 2:
                            case 5:
                            case 6:
                                menuCursor = 1;
                                setTabPosition(menuCursor);
                                break;
                            case 3:
                                menuCursor = 2;
                                setTabPosition(menuCursor);
                                break;
                            case 4:
                                menuCursor = 3;
                                setTabPosition(menuCursor);
                                break;
                        }
                    } else if (GameCanvas.isKeyTapped(2048) || GameCanvas.isKeyTapped(8)) {
                        // Keys 2048 or 8 go from any row tab to the upper tab 5, from 5 to the
                        // lower tab 6, and from 6 back to the middle tab 2.
                        switch (menuCursor) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                menuCursor = 5;
                                setTabPosition(menuCursor);
                                break;
                            case 6:
                                menuCursor = 2;
                                setTabPosition(menuCursor);
                                break;
                            case 5:
                                menuCursor = 6;
                                setTabPosition(menuCursor);
                                break;
                        }
                    } else if (GameCanvas.isKeyTapped(4096) || GameCanvas.isKeyTapped(512)) {
                        // Keys 4096 or 512 run the opposite way: from the row to 6, from 6 to 5,
                        // and from 5 to 2.
                        switch (menuCursor) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                menuCursor = 6;
                                setTabPosition(menuCursor);
                                break;
                            case 6:
                                menuCursor = 5;
                                setTabPosition(menuCursor);
                                break;
                            case 5:
                                menuCursor = 2;
                                setTabPosition(menuCursor);
                                break;
                        }
                    // 确定
                    } else if (GameCanvas.isKeyTapped(32768) || GameCanvas.isKeyTapped(64)) {
                        // Tabs 0 and 1 both open the same skill list screen, 17, and remember 17
                        // as the screen to return to.
                        if (menuCursor == 0) {
                            GameCanvas.instance.lastScreenId = 17;
                            GameCanvas.instance.openSkillList(17);
                        } else if (menuCursor == 1) {
                            GameCanvas.instance.lastScreenId = 17;
                            GameCanvas.instance.openSkillList(17);
                        } else if (menuCursor == 2) {
                            // 普通攻击
                            state = 1;
                            skillPrepared = false;
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i].hp > 0) {
                                    enemyCursor = i;
                                    return;
                                }
                            }
                        } else if (menuCursor == 3) {
                            // The formation screen needs the hero whose name contains the listed
                            // name, at least three heroes, and a formation already in place.
                            if (heroes[heroIndex].name.indexOf("张龙扬") < 0) {
                                GameCanvas.instance.showMessage("只有龙扬可以选阵", 1);
                                return;
                            }
                            if (heroes.length < 3) {
                                GameCanvas.instance.showMessage("战斗人数超过3人阵法系统才能开启", 1);
                                return;
                            }
                            if (battleArray == null) {
                                GameCanvas.instance.showMessage("战斗人数超过3人阵法系统才能开启", 1);
                                return;
                            }
                            GameCanvas.instance.lastScreenId = 17;
                            GameCanvas.instance.openBarracks();
                        } else if (menuCursor == 4) {
                            if (heroes[heroIndex].name.indexOf("张龙扬") < 0) {
                                GameCanvas.instance.showMessage("只有龙扬可以发动群攻", 1);
                                return;
                            }
                            if (heroes.length < 3) {
                                GameCanvas.instance.showMessage("战斗人数超过3人才能发动群攻", 1);
                                return;
                            }
                            if (battleArray == null) {
                                GameCanvas.instance.showMessage("摆阵后才能发动群攻", 1);
                                return;
                            }
                            // 所有人怒气不少于 30 才能群攻
                            int count = 0;
                            // Collects the names of heroes with less than 30 rage. The test i <=
                            // count holds only when every earlier hero had enough rage, so only
                            // the first short name is written without a separator. With rage {40,
                            // 10, 5}, the second and third names are listed, joined by the
                            // separator.
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < heroes.length; i++) {
                                if (heroes[i].rage >= 30) {
                                    count++;
                                } else if (i <= count) {
                                    buffer.append(heroes[i].name);
                                } else {
                                    buffer.append("、");
                                    buffer.append(heroes[i].name);
                                }
                            }
                            // Every hero, dead ones included, needs at least 30 rage. The
                            // formation's group skill is then offered in the skill list, and
                            // updateSkill later takes its rage cost from every hero.
                            if (count == heroes.length) {
                                boolean added = false;
                                SkillData skillData = new SkillData(this.battleArray.skillIds[0]);
                                String skill = skillData.name;
                                if (this.skillChoices.size() != 0) {
                                    for (int i = 0; i < this.skillChoices.size(); i++) {
                                        String name = (String) this.skillChoices.elementAt(i);
                                        if (name.equals(skill)) {
                                            added = true;
                                            break;
                                        }
                                    }
                                }
                                if (!added) {
                                    this.skillChoices.addElement(skill);
                                }
                                GameCanvas.instance.lastScreenId = 17;
                                GameCanvas.instance.openSkillList(17);
                            } else {
                                buffer.append("怒气不足无法使用群攻击");
                                GameCanvas.instance.showMessage(buffer.toString(), 1);
                            }
                        } else if (menuCursor == 5) {
                            // Tab 5 opens the shop, with screen 17 to return to; tab 6 opens the
                            // goods menu.
                            GameCanvas.instance.lastScreenId = 17;
                            GameCanvas.instance.enterShop(17);
                        } else if (menuCursor == 6) {
                            GameCanvas.instance.openGoodsMenu(17);
                        }
                    // 返回
                    } else if (GameCanvas.isKeyTapped(524288)) {
                        // Back returns to state 8, where the arrow marks the acting hero.
                        state = 8;
                    }
                }
                return;
            // 选择敌方目标
            case 1:
                frameTick++;
                if (frameTick > 3) {
                    frameTick = 0;
                }
                // Keys 4096/512 and 2048/8 move the cursor forward or back, passing over enemies
                // whose hp is zero or less.
                if (GameCanvas.isKeyTapped(4096) || GameCanvas.isKeyTapped(512)) {
                    cycleEnemy(1);
                } else if (GameCanvas.isKeyTapped(2048) || GameCanvas.isKeyTapped(8)) {
                    cycleEnemy(-1);
                // 返回主菜单
                } else if (GameCanvas.isKeyTapped(524288)) {
                    // Backing out of enemy targeting drops the prepared skill, as in state 8.
                    pendingSkill = null;
                    skillPrepared = false;
                    animTicks = 0;
                    state = 0;
                // 确定且目标存活
                } else if ((GameCanvas.isKeyTapped(32768) || GameCanvas.isKeyTapped(64)) && enemies[enemyCursor].hp > 0) {
                    // Both units are set to their acting and targeted states (the enemy to state
                    // 1) before the damage is worked out. The damage is stored on the target and
                    // only subtracted when the animation ends.
                    heroes[heroIndex].actionDone = false;
                    heroes[heroIndex].target = enemies[enemyCursor];
                    enemies[enemyCursor].state = 1;
                    enemies[enemyCursor].actionDone = false;
                    // 暴击判定
                    int random = GraphicsUtil.randomInt(0, 99);
                    // critRate is the attacker's percent chance of a critical. A roll below it
                    // doubles the damage in calcDamage.
                    if (random < heroes[heroIndex].critRate) {
                        critical = true;
                    } else {
                        critical = false;
                    }
                    // skillPrepared comes from useSkill. The prepared skill must also target a
                    // single enemy for its damage to be set here.
                    if (skillPrepared) {
                        // 特技目标是单体敌方
                        if (pendingSkill.targetType == 2) {
                            // Mode 0 skips the evade check, so hero attacks always land. Inside
                            // calcDamage the skill's first effect scales the hit.
                            heroes[heroIndex].target.pendingDamage = calcDamage(heroes[heroIndex].target, heroes[heroIndex], 0);
                            switch (pendingSkill.id) {
                                // 吸血类特技
                                case 13:
                                case 14:
                                case 15:
                                case 61:
                                case 62:
                                case 63:
                                    // The life-steal heal is the skill's second effect as a
                                    // percent of the damage: 80 damage at 25 gives 20. The heal
                                    // stays on the hero until updateSkill adds it to hp.
                                    heroes[heroIndex].pendingDamage = heroes[heroIndex].target.pendingDamage * pendingSkill.effects[1].value / 100;
                                    heroes[heroIndex].bubbleTicks = 20;
                                    break;
                                case 77:
                                case 78:
                                case 79:
                                case 83:
                                case 84:
                                case 85:
                                    // These group attacks start the formation slide here, when
                                    // their single target is confirmed. updateSkill resolves them
                                    // once arraySlide reaches 100.
                                    arraySliding = true;
                                    break;
                            }
                        }
                        // The skill runs in state 4, with its effect centered on the chosen enemy.
                        heroes[heroIndex].state = 4;
                        effectX = enemies[enemyCursor].posX;
                        effectY = enemies[enemyCursor].posY;
                        state = 4;
                    } else {
                        // A plain attack: the damage is worked out without evasion, and the hero's
                        // movement depends on which hero is attacking.
                        heroes[heroIndex].target.pendingDamage = calcDamage(heroes[heroIndex].target, heroes[heroIndex], 0);
                        // 装备吸血
                        Role hero = (Role) GameCanvas.gameData.characters.elementAt(heroIndex);
                        // If the first equipment slot's first modifier has value mode 1 and
                        // attribute 4, its value is a life-steal percent of the damage dealt.
                        if (hero.equips[0] != null && hero.equips[0].modifiers.length != 0
                                && hero.equips[0].modifiers[0].valueMode == 1 && hero.equips[0].modifiers[0].attribute == 4) {
                            heroes[heroIndex].pendingDamage = heroes[heroIndex].target.pendingDamage * hero.equips[0].modifiers[0].value / 100;
                            heroes[heroIndex].bubbleTicks = 20;
                        }
                        // Heroes not named in this first test jump straight into position. Two of
                        // them stand 30 or 40 pixels right of the enemy, and one stays in its own
                        // column, shifted 30 pixels left, at the enemy's height. The three named
                        // heroes walk there first, in state 9.
                        if (!heroes[heroIndex].name.equals("张龙扬") && !heroes[heroIndex].name.equals("灵云")
                                && !heroes[heroIndex].name.equals("晴儿")) {
                            if (heroes[heroIndex].name.equals("老板娘")) {
                                heroes[heroIndex].state = 2;
                                state = 2;
                                heroes[heroIndex].posY = enemies[enemyCursor].homeY;
                                heroes[heroIndex].posX = enemies[enemyCursor].homeX + 30;
                            } else if (heroes[heroIndex].name.equals("道士")) {
                                heroes[heroIndex].state = 2;
                                state = 2;
                                heroes[heroIndex].posY = enemies[enemyCursor].homeY;
                                heroes[heroIndex].posX = enemies[enemyCursor].homeX + 40;
                            } else if (heroes[heroIndex].name.equals("慕凝")) {
                                heroes[heroIndex].state = 2;
                                state = 2;
                                heroes[heroIndex].posY = enemies[enemyCursor].homeY;
                                heroes[heroIndex].posX = heroes[heroIndex].posX - 30;
                            }
                        } else {
                            // 近战角色先移到目标身前
                            heroes[heroIndex].state = 6;
                            state = 9;
                            // The direction is 1 when the hero stands below the enemy and must
                            // move up to a smaller y, 2 when the hero stands above, and 0 when the
                            // two are already level.
                            if (heroes[heroIndex].posY > enemies[enemyCursor].homeY) {
                                moveDirection = 1;
                            } else if (heroes[heroIndex].posY < enemies[enemyCursor].homeY) {
                                moveDirection = 2;
                            } else {
                                moveDirection = 0;
                                heroes[heroIndex].posY = enemies[enemyCursor].homeY;
                            }
                        }
                        heroes[heroIndex].target.state = 1;
                    }
                }
                // Keeps the cursor inside the enemy array; cycleEnemy already wraps it on its own.
                if (enemyCursor < 0) {
                    enemyCursor = enemies.length - 1;
                    return;
                }
                if (enemyCursor == enemies.length) {
                    enemyCursor = 0;
                    return;
                }
                return;
            // 我方普通攻击
            case 2:
                updateAttack();
                return;
            // 敌方普通攻击
            case 3:
                // An enemy attack lasts until actionDone is set, which takes 12 frames of
                // waitTicks.
                if (enemyIndex < enemies.length && !enemies[enemyIndex].actionDone) {
                    // 混乱时攻击同伴
                    if (enemies[enemyIndex].buffType == 2) {
                        // A confused enemy plays no animation. After 12 frames, its damage lands
                        // on the fellow enemy chosen in runEnemyTurn, and if that hit is a
                        // knock-out it is recorded directly here.
                        waitTicks++;
                        if (waitTicks >= 12) {
                            enemies[enemyIndex].actionDone = true;
                            waitTicks = 0;
                        }
                        if (enemies[enemyIndex].state == 2 && enemies[enemyIndex].actionDone) {
                            enemies[enemyIndex].state = 0;
                            enemies[enemyIndex].posX = enemies[enemyIndex].homeX;
                            enemies[enemyIndex].posY = enemies[enemyIndex].homeY;
                            enemies[enemyIndex].target.state = 0;
                            enemies[enemyIndex].target.actionDone = false;
                            enemies[enemyIndex].target.hp -= enemies[enemyIndex].target.pendingDamage;
                            enemies[enemyIndex].target.pendingDamage = 0;
                            if (enemies[enemyIndex].target.hp <= 0) {
                                enemies[enemyIndex].target.state = 3;
                                enemies[enemyIndex].target.hp = 0;
                            }
                            enemies[enemyIndex].target = null;
                            // The victim may have been the last living enemy, so victory is
                            // checked before the next enemy's turn.
                            if (allDead()) {
                                showVictory();
                                return;
                            }
                            enemyIndex++;
                            state = 10;
                            return;
                        }
                        return;
                    }
                    // Loops the attack animation (-1) while the 12 frames run out.
                    enemies[enemyIndex].animation.play(enemies[enemyIndex].animId, -1);
                    waitTicks++;
                    if (waitTicks >= 12) {
                        enemies[enemyIndex].actionDone = true;
                        waitTicks = 0;
                    }
                    // The target is pushed 10 pixels right, or 15 pixels when it evaded.
                    if (!evaded) {
                        enemies[enemyIndex].target.posX = enemies[enemyIndex].target.homeX + 10;
                    } else {
                        enemies[enemyIndex].target.posX = enemies[enemyIndex].target.homeX + 15;
                    }
                    if (enemies[enemyIndex].state == 2 && enemies[enemyIndex].actionDone) {
                        enemies[enemyIndex].state = 0;
                        enemies[enemyIndex].posX = enemies[enemyIndex].homeX;
                        enemies[enemyIndex].posY = enemies[enemyIndex].homeY;
                        enemies[enemyIndex].target.state = 0;
                        enemies[enemyIndex].target.actionDone = false;
                        // The damage lands only now. updateFighterState clamps hp at 0 and sets
                        // the dead state, or state 5 for low health.
                        enemies[enemyIndex].target.hp -= enemies[enemyIndex].target.pendingDamage;
                        updateFighterState(enemies[enemyIndex].target);
                        enemies[enemyIndex].target.posX = enemies[enemyIndex].target.homeX;
                        enemies[enemyIndex].target.pendingDamage = 0;
                        enemies[enemyIndex].target = null;
                        boolean allHeroesDead = true;
                        // The defeat check only looks at heroes that enemies can target. Without
                        // formations and outside battle 52, that is the first two heroes, so a
                        // third or fourth hero still standing does not keep the battle going.
                        for (int i = 0; i < targetableCount(); i++) {
                            if (heroes[i].hp > 0) {
                                allHeroesDead = false;
                                break;
                            }
                        }
                        if (allHeroesDead) {
                            showDefeat();
                            return;
                        }
                        // Hands over to state 10, which waits before the next enemy acts, and
                        // clears evaded before that enemy's own roll.
                        enemyIndex++;
                        state = 10;
                        evaded = false;
                        return;
                    }
                }
                return;
            // 我方特技
            case 4:
                updateSkill();
                return;
            // 敌方特技
            case 7:
                // Plays the enemy skill's effect once while the targets are pushed 10 pixels
                // right, or 15 after an evade. evaded holds the last roll made in runEnemyTurn,
                // which for skills on all heroes is the last living hero's roll.
                if (mainEffect != null) {
                    mainEffect.play(mainEffectId, 1);
                    if (!evaded) {
                        if (pendingSkill.targetType == 2) {
                            enemies[enemyIndex].target.posX = enemies[enemyIndex].target.homeX + 10;
                        } else if (pendingSkill.targetType == 3) {
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].posX = heroes[i].homeX + 10;
                            }
                        }
                    } else if (pendingSkill.targetType == 2) {
                        enemies[enemyIndex].target.posX = enemies[enemyIndex].target.homeX + 15;
                    } else if (pendingSkill.targetType == 3) {
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i].posX = heroes[i].homeX + 15;
                        }
                    }
                    // When the effect is done, the damage lands: on the one target for type 2, or
                    // on every living targetable hero for type 3. Defeat is then checked.
                    if (mainEffect.isDone(mainEffectId)) {
                        mainEffectId = 0;
                        enemies[enemyIndex].state = 0;
                        enemies[enemyIndex].posX = enemies[enemyIndex].homeX;
                        enemies[enemyIndex].posY = enemies[enemyIndex].homeY;
                        if (pendingSkill.targetType == 2) {
                            enemies[enemyIndex].target.state = 0;
                            enemies[enemyIndex].target.actionDone = false;
                            enemies[enemyIndex].target.hp -= enemies[enemyIndex].target.pendingDamage;
                            updateFighterState(enemies[enemyIndex].target);
                            enemies[enemyIndex].target.posX = enemies[enemyIndex].target.homeX;
                            enemies[enemyIndex].target.pendingDamage = 0;
                            enemies[enemyIndex].target = null;
                        } else if (pendingSkill.targetType == 3) {
                            for (int i = 0; i < targetableCount(); i++) {
                                if (heroes[i].hp > 0) {
                                    heroes[i].state = 0;
                                    heroes[i].actionDone = false;
                                    heroes[i].hp -= heroes[i].pendingDamage;
                                    updateFighterState(heroes[i]);
                                    heroes[i].posX = heroes[i].homeX;
                                    heroes[i].pendingDamage = 0;
                                }
                            }
                            enemies[enemyIndex].target = null;
                        }
                        boolean allHeroesDead = true;
                        for (int i = 0; i < targetableCount(); i++) {
                            if (heroes[i].hp > 0) {
                                allHeroesDead = false;
                                break;
                            }
                        }
                        if (allHeroesDead) {
                            showDefeat();
                            return;
                        }
                        // pendingSkill is cleared so that the next plain attack's calcDamage is
                        // not scaled by this skill.
                        pendingSkill = null;
                        enemyIndex++;
                        state = 10;
                        evaded = false;
                        return;
                    }
                }
                return;
            // 切换角色/选择我方目标
            case 8:
                frameTick++;
                if (frameTick > 3) {
                    frameTick = 0;
                }
                // targetMode 0 means an ally is being chosen for a skill. Back cancels the skill
                // and returns to the menu, keys 4096/512 and 2048/8 step through all heroes
                // including dead ones, and confirm checks the skill against the target.
                if (targetMode == 0) {
                    if (GameCanvas.isKeyTapped(524288)) {
                        pendingSkill = null;
                        skillPrepared = false;
                        targetMode = -1;
                        state = 0;
                        return;
                    }
                    if (!GameCanvas.isKeyTapped(4096) && !GameCanvas.isKeyTapped(512)) {
                        if (!GameCanvas.isKeyTapped(2048) && !GameCanvas.isKeyTapped(8)) {
                            if (!GameCanvas.isKeyTapped(32768) && !GameCanvas.isKeyTapped(64)) {
                                return;
                            }
                            targetMode = -1;
                            // Skills 52 to 54 only work on a dead hero (state 3), and skills 31 to
                            // 33 and 58 to 60 only on a living one. A refusal returns to the menu
                            // with targetMode already turned off.
                            if (pendingSkill.id >= 52 && pendingSkill.id <= 54) {
                                if (heroes[targetIndex].state != 3) {
                                    GameCanvas.instance.showMessage("该技能无法用于生者", 1);
                                    state = 0;
                                    return;
                                }
                            }
                            if (heroes[targetIndex].state == 3 && (pendingSkill.id >= 31 && pendingSkill.id <= 33
                                    || pendingSkill.id >= 58 && pendingSkill.id <= 60)) {
                                GameCanvas.instance.showMessage("该技能对死者无效", 1);
                                state = 0;
                                return;
                            }
                            // The caster goes back home and takes its skill state 4, and the
                            // effect is drawn on the chosen hero.
                            heroes[heroIndex].posX = heroes[heroIndex].homeX;
                            heroes[heroIndex].posY = heroes[heroIndex].homeY;
                            heroes[heroIndex].state = 4;
                            heroes[heroIndex].actionDone = false;
                            heroes[heroIndex].target = heroes[targetIndex];
                            effectX = heroes[targetIndex].posX;
                            effectY = heroes[targetIndex].posY;
                            if (pendingSkill.targetType == 4) {
                                switch (pendingSkill.id) {
                                    case 31:
                                    case 32:
                                    case 33:
                                    case 58:
                                    case 59:
                                    case 60:
                                        // The heal or revive amount is a percent of the target's
                                        // max hp: 500 max hp at 30 gives 150, which updateSkill
                                        // adds to hp.
                                        heroes[targetIndex].pendingDamage = heroes[targetIndex].maxHp * pendingSkill.effects[0].value / 100;
                                        break;
                                    case 52:
                                    case 53:
                                    case 54:
                                        heroes[targetIndex].pendingDamage = heroes[targetIndex].maxHp * pendingSkill.effects[0].value / 100;
                                        break;
                                    default:
                                        break;
                                }
                                // Starts the floating number on the target.
                                heroes[targetIndex].bubbleTicks = 20;
                            }
                            state = 4;
                            return;
                        }
                        targetIndex--;
                        if (targetIndex < 0) {
                            targetIndex = heroes.length - 1;
                        }
                        return;
                    }
                    targetIndex++;
                    if (targetIndex >= heroes.length) {
                        targetIndex = 0;
                    }
                    return;
                }
                // After a hero's turn, heroIndex moves to the next slot, wrapping to 0. A dead
                // hero brings up the revive prompt, which either comes back here with the same
                // hero revived or, if refused, moves on through nextHero.
                if (heroSwitching) {
                    heroIndex++;
                    if (heroIndex >= heroes.length) {
                        heroIndex = 0;
                    }
                    if (heroes[heroIndex].hp <= 0) {
                        promptRevive();
                    } else {
                        heroSwitching = false;
                    }
                } else if (GameCanvas.instance.formationLevel <= 0 && battleId != 52 && heroIndex >= 2) {
                    GameCanvas.instance.openMenu(7, 0);
                    state = 14;
                }
                // Confirm opens the main menu for the hero under the arrow, but never for a dead
                // one.
                if (!GameCanvas.isKeyTapped(32768) && !GameCanvas.isKeyTapped(64)) {
                    return;
                }
                if (heroes[heroIndex].hp <= 0) {
                    return;
                }
                menuCursor = 2;
                setTabPosition(menuCursor);
                animTicks = 0;
                state = 0;
                return;
            // 移向敌方
            case 9:
                // The hero moves 10 pixels per frame vertically until level with the enemy, and 10
                // pixels left until it is 30 pixels right of the enemy's home. Starting at x 170
                // against an enemy at 50, that takes 9 frames to reach x 80. State 2 starts once
                // both coordinates match.
                if (moveDirection == 1) {
                    heroes[heroIndex].posY -= 10;
                    if (heroes[heroIndex].posY <= enemies[enemyCursor].homeY) {
                        heroes[heroIndex].posY = enemies[enemyCursor].homeY;
                        moveDirection = 0;
                    }
                } else if (moveDirection == 2) {
                    heroes[heroIndex].posY += 10;
                    if (heroes[heroIndex].posY >= enemies[enemyCursor].homeY) {
                        heroes[heroIndex].posY = enemies[enemyCursor].homeY;
                        moveDirection = 0;
                    }
                }
                heroes[heroIndex].posX -= 10;
                if (heroes[heroIndex].posX <= enemies[enemyCursor].homeX + 30) {
                    heroes[heroIndex].posX = enemies[enemyCursor].homeX + 30;
                }
                if (heroes[heroIndex].posX == enemies[enemyCursor].homeX + 30
                        && heroes[heroIndex].posY == enemies[enemyCursor].homeY) {
                    heroes[heroIndex].state = 2;
                    state = 2;
                    return;
                }
                return;
            // 等待敌方行动
            case 10:
                // Each enemy waits 13 frames, because the counter must pass 12 before runEnemyTurn
                // runs.
                waitTicks++;
                if (waitTicks > 12) {
                    runEnemyTurn();
                    waitTicks = 0;
                    return;
                }
                return;
            // 选择物品目标
            case 12:
                frameTick++;
                if (frameTick > 3) {
                    frameTick = 0;
                }
                // Back drops the item and returns to the shop screen.
                if (GameCanvas.isKeyTapped(524288)) {
                    pendingItem = null;
                    System.gc();
                    state = 0;
                    GameCanvas.instance.lastScreenId = 17;
                    GameCanvas.instance.enterShop(17);
                    return;
                }
                if (!GameCanvas.isKeyTapped(4096) && !GameCanvas.isKeyTapped(512)) {
                    if (!GameCanvas.isKeyTapped(2048) && !GameCanvas.isKeyTapped(8)) {
                        if (!GameCanvas.isKeyTapped(32768) && !GameCanvas.isKeyTapped(64)) {
                            return;
                        }
                        // The revive item, recognised by its name, works only on a dead hero, and
                        // every other item works only on a living one.
                        if (heroes[targetIndex].hp <= 0 && pendingItem.name.indexOf("老君丹") < 0) {
                            GameCanvas.instance.showMessage("此人物已死亡，无法使用", 3);
                            pendingItem = null;
                            System.gc();
                            state = 0;
                            return;
                        }
                        if (heroes[targetIndex].hp > 0 && pendingItem.name.indexOf("老君丹") >= 0) {
                            GameCanvas.instance.showMessage("该物品无法用于生者", 3);
                            pendingItem = null;
                            System.gc();
                            state = 0;
                            return;
                        }
                        // The item's own code applies its effect; here, only the target's state is
                        // refreshed from its hp.
                        pendingItem.useInBattle();
                        updateFighterState(heroes[targetIndex]);
                        pendingItem = null;
                        System.gc();
                        return;
                    }
                    targetIndex--;
                    if (targetIndex < 0) {
                        targetIndex = heroes.length - 1;
                    }
                    return;
                }
                targetIndex++;
                if (targetIndex >= heroes.length) {
                    targetIndex = 0;
                }
                return;
            // 复活提示
            case 15:
                // Keys 262144, 32768 and 64 accept the revive, and back switches to the give-up
                // question.
                if (!GameCanvas.isKeyTapped(262144) && !GameCanvas.isKeyTapped(32768) && !GameCanvas.isKeyTapped(64)) {
                    if (GameCanvas.isKeyTapped(524288)) {
                        reviveEntry = null;
                        pendingItem = null;
                        System.gc();
                        promptGiveUp();
                    }
                    return;
                }
                // 背包中有复活物品则直接使用，否则花钱购买
                if (reviveEntry != null) {
                    // An owned revive item is used first, removing one from the bag by its kind
                    // and id. Otherwise one is bought with the stats[0] money, if that covers the
                    // price.
                    pendingItem = new GoodsItem(reviveEntry[1]);
                    GameCanvas.gameData.removeItem(reviveEntry[0], reviveEntry[1], 1);
                    applyReviveItem();
                    return;
                }
                pendingItem = new GoodsItem(reviveItemId);
                if (GameCanvas.gameData.stats[0] >= pendingItem.price) {
                    GameCanvas.gameData.stats[0] -= pendingItem.price;
                    applyReviveItem();
                    return;
                }
                // If there is not enough money, the prompt stays open.
                pendingItem = null;
                System.gc();
                GameCanvas.instance.showMessage("金钱不足", 3);
                return;
            // 放弃复活确认
            case 16:
                // Accepting the give-up leaves the hero dead and passes the turn on; back returns
                // to the revive prompt.
                if (!GameCanvas.isKeyTapped(262144) && !GameCanvas.isKeyTapped(32768) && !GameCanvas.isKeyTapped(64)) {
                    if (GameCanvas.isKeyTapped(524288)) {
                        promptRevive();
                    }
                    return;
                }
                reviveEntry = null;
                dialogLines = null;
                System.gc();
                nextHero();
                return;
            default:
                break;
        }
    }

    /**
     * Reports one leveled hero per call and clears that hero's flag, so repeated calls walk
     * through them in order. When none are left, resultKind becomes 4, and update then starts the
     * transition.
     */
    public final void showLevelUp() {
        boolean leveled = false;
        for (int i = 0; i < levelUpFlags.length; i++) {
            // The assignment inside the condition records whether the loop found a set flag.
            if (leveled = levelUpFlags[i]) {
                resultKind = i;
                levelUpText = new StringBuffer(String.valueOf(heroes[i].name)).append("升级了！").toString();
                levelUpFlags[i] = false;
                break;
            }
        }
        if (!leveled) {
            resultKind = 4;
        }
    }

    // 我方普通攻击动画与结算
    private void updateAttack() {
        // Plays the hero's attack once. When it ends, this applies the stored damage and any life
        // steal, rolls the weapon's status, collects rewards for a kill, and ends the turn.
        if (!heroes[heroIndex].actionDone) {
            // One hero, matched by name, also plays the wound animation, which paint draws on the
            // target.
            if (heroes[heroIndex].name.equals("慕凝")) {
                injureAnim.play(injureId, 1);
            }
            heroes[heroIndex].animation.play(heroes[heroIndex].animId, 1);
            if (heroes[heroIndex].animation.isDone(heroes[heroIndex].animId)) {
                heroes[heroIndex].actionDone = true;
            }
            // The target is pushed 10 pixels left while the attack plays.
            heroes[heroIndex].target.posX = heroes[heroIndex].target.homeX - 10;
            if (heroes[heroIndex].state == 2 && heroes[heroIndex].actionDone) {
                heroes[heroIndex].posX = heroes[heroIndex].homeX;
                heroes[heroIndex].posY = heroes[heroIndex].homeY;
                heroes[heroIndex].target.state = 0;
                heroes[heroIndex].target.actionDone = false;
                // enemyIndex is set to 0 so the coming enemy phase begins with the first enemy.
                enemyIndex = 0;
                heroes[heroIndex].target.hp -= heroes[heroIndex].target.pendingDamage;
                heroes[heroIndex].target.posX = heroes[heroIndex].target.homeX;
                // Any weapon life steal is added here and capped at max hp.
                heroes[heroIndex].hp += heroes[heroIndex].pendingDamage;
                if (heroes[heroIndex].hp >= heroes[heroIndex].maxHp) {
                    heroes[heroIndex].hp = heroes[heroIndex].maxHp;
                }
                // Refreshing the state after the heal can lift the hero out of state 5.
                updateFighterState(heroes[heroIndex]);
                heroes[heroIndex].pendingDamage = 0;
                // The role is found by name so its equipment can be read.
                Role heroData = null;
                for (int i = 0; i < GameCanvas.gameData.characters.size(); i++) {
                    if (heroes[heroIndex].name.equals(((Role) GameCanvas.gameData.characters.elementAt(i)).roleName)) {
                        heroData = (Role) GameCanvas.gameData.characters.elementAt(i);
                        break;
                    }
                }
                // 装备附带的异常状态
                if (heroData.equips[0] != null && heroData.equips[0].statusIds.length != 0) {
                    // The weapon status uses the first status id, its percent chance and its
                    // number of turns. Enemies whose data level is 1 are never affected.
                    short statusId = heroData.equips[0].statusIds[0];
                    byte chance = heroData.equips[0].statusChances[0];
                    byte turns = heroData.equips[0].statusTurns[0];
                    int random = GraphicsUtil.randomInt(0, 99);
                    StateData status = new StateData(statusId);
                    EnemyData enemyData = new EnemyData((short) heroes[heroIndex].target.typeId);
                    if (enemyData.level != 1) {
                        // Status kind 1 sets buffType 3, which runEnemyTurn treats as a lost turn.
                        // Kind 3 sets buffType 1, which runEnemyTurn ticks as damage over time.
                        // The same buff type again adds turns; a different one replaces the count.
                        switch (status.kind) {
                            case 1:
                                if (random < chance) {
                                    if (heroes[heroIndex].target.buffType == 3) {
                                        heroes[heroIndex].target.buffTurns += turns;
                                    } else {
                                        heroes[heroIndex].target.buffTurns = turns;
                                        // In mode 0, values[4] is a flat damage amount. Otherwise
                                        // it is a percent of this hit: 60 damage at 50 gives 30.
                                        if (status.mode == 0) {
                                            heroes[heroIndex].target.dotDamage = status.values[4];
                                        } else {
                                            heroes[heroIndex].target.dotDamage = heroes[heroIndex].target.pendingDamage * status.values[4] / 100;
                                        }
                                    }
                                    heroes[heroIndex].target.buffType = 3;
                                    heroes[heroIndex].target.effectId = 271;
                                }
                                break;
                            case 3:
                                if (random < chance) {
                                    if (heroes[heroIndex].target.buffType == 1) {
                                        heroes[heroIndex].target.buffTurns += turns;
                                    } else {
                                        heroes[heroIndex].target.buffTurns = turns;
                                    }
                                    heroes[heroIndex].target.buffType = 1;
                                    heroes[heroIndex].target.effectId = 244;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // A kill sets the dead state and adds that enemy type's rewards.
                if (heroes[heroIndex].target.hp <= 0) {
                    heroes[heroIndex].target.state = 3;
                    addRewards(heroes[heroIndex].target.typeId);
                    heroes[heroIndex].target.hp = 0;
                }
                // Victory ends the battle at once; otherwise the turn passes on.
                if (allDead()) {
                    showVictory();
                    return;
                }
                nextHero();
            }
        }
    }

    // 我方特技动画与结算
    private void updateSkill() {
        // Runs a hero skill in state 4. Skills that carry only a hit effect are group attacks and
        // resolve when the hit effect ends and the slide reads 100. All other skills resolve when
        // the main effect ends: they pay the cost, apply damage, heals, buffs or statuses, and end
        // the turn.
        animTicks++;
        if (animTicks > 200) {
            animTicks = 0;
        }
        // The second effect plays at the caster, alongside the others.
        if (secondEffect != null) {
            secondEffect.play(secondEffectId, 1);
        }
        if (hitEffect != null) {
            hitEffect.play(hitEffectId, 1);
            // Only the group attacks set a hit effect with neither a main nor a second effect, so
            // this branch handles them alone.
            if (mainEffect == null && secondEffect == null) {
                if (pendingSkill.targetType == 3) {
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i].posX = enemies[i].homeX - 10;
                    }
                } else if (pendingSkill.targetType == 2) {
                    enemies[enemyCursor].posX = enemies[enemyCursor].homeX - 10;
                }
                if (hitEffect.isDone(hitEffectId)) {
                    animTicks = 0;
                    hitEffectId = 0;
                    // Group attacks that carry only a hit effect resolve on the single frame where
                    // arraySlide equals 100. update adds 4 to arraySlide before this code
                    // runs, so it reads 100 on the 25th frame after arraySliding is set (25 × 4 = 100)
                    // and goes back to 0 on the next frame. Until that frame, a finished hit
                    // effect simply waits here.
                    if (arraySlide == 100) {
                        enemyIndex = 0;
                        // Category 1 skills with a rage cost take it from every hero, which
                        // matches the 30-rage check on the group tab.
                        if (pendingSkill.category == 1 && pendingSkill.costTypes[0] == 2 && pendingSkill.costStats[0] == 7) {
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].rage -= pendingSkill.costValues[0];
                            }
                        }
                        heroes[heroIndex].posX = heroes[heroIndex].homeX;
                        heroes[heroIndex].posY = heroes[heroIndex].homeY;
                        updateFighterState(heroes[heroIndex]);
                        if (pendingSkill.targetType == 3) {
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i].hp > 0) {
                                    enemies[i].state = 0;
                                    enemies[i].actionDone = false;
                                    enemies[i].hp -= enemies[i].pendingDamage;
                                    enemies[i].posX = enemies[i].homeX;
                                    if (enemies[i].hp <= 0) {
                                        enemies[i].hp = 0;
                                        enemies[i].state = 3;
                                        addRewards(enemies[i].typeId);
                                    }
                                }
                            }
                        } else if (pendingSkill.targetType == 2 && enemies[enemyCursor].hp > 0) {
                            enemies[enemyCursor].state = 0;
                            enemies[enemyCursor].actionDone = false;
                            enemies[enemyCursor].hp -= enemies[enemyCursor].pendingDamage;
                            enemies[enemyCursor].posX = enemies[enemyCursor].homeX;
                            if (enemies[enemyCursor].hp <= 0) {
                                enemies[enemyCursor].hp = 0;
                                enemies[enemyCursor].state = 3;
                                addRewards(enemies[enemyCursor].typeId);
                            }
                        }
                        // During an active dialog, this sets cutscene step 5 and ends the frame
                        // before the victory check.
                        if (GameCanvas.instance.dialogActive) {
                            GameCanvas.instance.cutsceneStep = 5;
                            return;
                        }
                        if (allDead()) {
                            showVictory();
                        } else {
                            pendingSkill = null;
                            nextHero();
                        }
                    }
                }
            }
        }
        // The main effect plays once while the targets are nudged 10 pixels left.
        if (mainEffect != null) {
            mainEffect.play(mainEffectId, 1);
            if (pendingSkill.targetType == 2) {
                heroes[heroIndex].target.posX = heroes[heroIndex].target.homeX - 10;
            } else if (pendingSkill.targetType == 3) {
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i].posX = enemies[i].homeX - 10;
                }
            }
            if (mainEffect.isDone(mainEffectId)) {
                animTicks = 0;
                enemyIndex = 0;
                // 扣除特技消耗
                if (pendingSkill.category == 1) {
                    if (pendingSkill.costTypes[0] == 2 && pendingSkill.costStats[0] == 7) {
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i].rage -= pendingSkill.costValues[0];
                        }
                    }
                } else if (pendingSkill.costTypes[0] == 1) {
                    // Cost type 1 is money taken from stats[0]. Type 2 is hp (stat 4), mp (6) or
                    // rage (7): flat in mode 0, otherwise a percent of the maximum, so 200 max mp
                    // at 15 costs 30.
                    GameCanvas.gameData.stats[0] -= pendingSkill.costValues[0];
                } else if (pendingSkill.costTypes[0] == 2) {
                    if (pendingSkill.costModes[0] == 0) {
                        if (pendingSkill.costStats[0] == 4) {
                            heroes[heroIndex].hp -= pendingSkill.costValues[0];
                        }
                        if (pendingSkill.costStats[0] == 6) {
                            heroes[heroIndex].mp -= pendingSkill.costValues[0];
                        }
                        if (pendingSkill.costStats[0] == 7) {
                            heroes[heroIndex].rage -= pendingSkill.costValues[0];
                        }
                    } else if (pendingSkill.costStats[0] == 4) {
                        heroes[heroIndex].hp -= heroes[heroIndex].maxHp * pendingSkill.costValues[0] / 100;
                    } else if (pendingSkill.costStats[0] == 6) {
                        heroes[heroIndex].mp -= heroes[heroIndex].maxMp * pendingSkill.costValues[0] / 100;
                    } else if (pendingSkill.costStats[0] == 7) {
                        heroes[heroIndex].rage -= heroes[heroIndex].maxRage * pendingSkill.costValues[0] / 100;
                    }
                }
                heroes[heroIndex].posX = heroes[heroIndex].homeX;
                heroes[heroIndex].posY = heroes[heroIndex].homeY;
                // The caster's state is refreshed after an hp cost.
                updateFighterState(heroes[heroIndex]);
                if (pendingSkill.targetType == 2) {
                    int random;
                    EnemyData enemyData;
                    // A status is rolled only when the skill carries one, and the && chain means
                    // the roll and the enemy data lookup happen only as far as needed. Enemies
                    // whose data level is 1 are immune.
                    if (pendingSkill.statusIds.length != 0 && (random = GraphicsUtil.randomInt(0, 99)) < pendingSkill.statusChances[0]
                            && (enemyData = new EnemyData((short) heroes[heroIndex].target.typeId)).level != 1) {
                        // Status 1 makes the enemy lose turns (buffType 3). Statuses 3 and 14 deal
                        // damage each round (buffType 1), with dotDamage set only when newly
                        // applied. Status 4 confuses the enemy (buffType 2).
                        switch (pendingSkill.statusIds[0]) {
                            case 1:
                                if (heroes[heroIndex].target.buffType == 3) {
                                    heroes[heroIndex].target.buffTurns += pendingSkill.statusTurns[0];
                                } else {
                                    heroes[heroIndex].target.buffTurns = pendingSkill.statusTurns[0];
                                }
                                heroes[heroIndex].target.buffType = 3;
                                heroes[heroIndex].target.effectId = 271;
                                break;
                            case 3:
                            case 14:
                                if (heroes[heroIndex].target.buffType == 1) {
                                    heroes[heroIndex].target.buffTurns += pendingSkill.statusTurns[0];
                                } else {
                                    heroes[heroIndex].target.buffTurns = pendingSkill.statusTurns[0];
                                    StateData status = new StateData(pendingSkill.statusIds[0]);
                                    if (status.mode == 0) {
                                        heroes[heroIndex].target.dotDamage = status.values[4];
                                    } else {
                                        heroes[heroIndex].target.dotDamage = heroes[heroIndex].target.pendingDamage * status.values[4] / 100;
                                    }
                                }
                                heroes[heroIndex].target.buffType = 1;
                                heroes[heroIndex].target.effectId = 244;
                                break;
                            case 4:
                                if (heroes[heroIndex].target.buffType == 2) {
                                    heroes[heroIndex].target.buffTurns += pendingSkill.statusTurns[0];
                                } else {
                                    heroes[heroIndex].target.buffTurns = pendingSkill.statusTurns[0];
                                }
                                heroes[heroIndex].target.buffType = 2;
                                heroes[heroIndex].target.effectId = 247;
                                break;
                            default:
                                break;
                        }
                    }
                    heroes[heroIndex].target.state = 0;
                    heroes[heroIndex].target.actionDone = false;
                    // The damage lands on the single target now.
                    heroes[heroIndex].target.hp -= heroes[heroIndex].target.pendingDamage;
                    heroes[heroIndex].target.posX = heroes[heroIndex].target.homeX;
                    // Life-steal skills add the hero's stored heal, which was set when the target
                    // was confirmed, capped at max hp.
                    switch (pendingSkill.id) {
                        // 吸血类特技
                        case 13:
                        case 14:
                        case 15:
                        case 61:
                        case 62:
                        case 63:
                            heroes[heroIndex].bubbleTicks = 20;
                            heroes[heroIndex].hp += heroes[heroIndex].pendingDamage;
                            if (heroes[heroIndex].hp >= heroes[heroIndex].maxHp) {
                                heroes[heroIndex].hp = heroes[heroIndex].maxHp;
                            }
                            updateFighterState(heroes[heroIndex]);
                            heroes[heroIndex].pendingDamage = 0;
                            break;
                        default:
                            break;
                    }
                    // A kill pays the enemy's rewards here.
                    if (heroes[heroIndex].target.hp <= 0) {
                        heroes[heroIndex].target.hp = 0;
                        heroes[heroIndex].target.state = 3;
                        addRewards(heroes[heroIndex].target.typeId);
                    }
                } else if (pendingSkill.targetType == 3) {
                    // Every living enemy takes its own stored damage, and dead enemies are
                    // skipped.
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hp > 0) {
                            enemies[i].state = 0;
                            enemies[i].actionDone = false;
                            enemies[i].hp -= enemies[i].pendingDamage;
                            enemies[i].posX = enemies[i].homeX;
                            if (enemies[i].hp <= 0) {
                                enemies[i].hp = 0;
                                enemies[i].state = 3;
                                addRewards(enemies[i].typeId);
                            }
                        }
                    }
                } else if (pendingSkill.targetType == 4) {
                    // Statuses 5 to 7 on one ally raise current defense by values[1] percent, but
                    // only on a new application: 80 at 25 becomes 100. They also put attack back
                    // to base, replacing any attack buff.
                    if (pendingSkill.statusIds.length != 0) {
                        if (pendingSkill.statusIds[0] == 5 || pendingSkill.statusIds[0] == 6 || pendingSkill.statusIds[0] == 7) {
                            if (heroes[targetIndex].buffType == 5) {
                                heroes[targetIndex].buffTurns += pendingSkill.statusTurns[0];
                            } else {
                                heroes[targetIndex].buffTurns = pendingSkill.statusTurns[0];
                                StateData status = new StateData(pendingSkill.statusIds[0]);
                                heroes[targetIndex].defense += heroes[targetIndex].defense * status.values[1] / 100;
                            }
                            heroes[targetIndex].buffType = 5;
                            heroes[targetIndex].effectId = 297;
                            heroes[targetIndex].attack = heroes[targetIndex].baseAttack;
                        }
                    } else {
                        // Without a status, the skill heals: 31 to 33 and 58 to 60 cap the result
                        // at max hp, while 52 to 54 add the amount with no cap check.
                        switch (pendingSkill.id) {
                            case 31:
                            case 32:
                            case 33:
                            case 58:
                            case 59:
                            case 60:
                                heroes[targetIndex].hp += heroes[targetIndex].pendingDamage;
                                if (heroes[targetIndex].hp >= heroes[targetIndex].maxHp) {
                                    heroes[targetIndex].hp = heroes[targetIndex].maxHp;
                                }
                                updateFighterState(heroes[targetIndex]);
                                heroes[targetIndex].pendingDamage = 0;
                                break;
                            case 52:
                            case 53:
                            case 54:
                                heroes[targetIndex].hp += heroes[targetIndex].pendingDamage;
                                updateFighterState(heroes[targetIndex]);
                                heroes[targetIndex].pendingDamage = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else if (pendingSkill.targetType == 5) {
                    if (pendingSkill.statusIds.length != 0) {
                        // Status 2 clears statuses 1 to 3 and heals. Statuses 8 to 10 raise attack
                        // by values[0] percent (buffType 4), and 11 to 13 raise defense by
                        // values[1] percent (buffType 5). Repeating the same buff only adds turns.
                        switch (pendingSkill.statusIds[0]) {
                            case 2:
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].hp > 0) {
                                        if (heroes[i].buffType >= 1 && heroes[i].buffType <= 3) {
                                            heroes[i].buffTurns = 0;
                                            heroes[i].buffType = 0;
                                        }
                                        heroes[i].hp += heroes[i].pendingDamage;
                                        if (heroes[i].hp >= heroes[i].maxHp) {
                                            heroes[i].hp = heroes[i].maxHp;
                                        }
                                        updateFighterState(heroes[i]);
                                        heroes[i].pendingDamage = 0;
                                    }
                                }
                                break;
                            case 8:
                            case 9:
                            case 10:
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].hp > 0) {
                                        if (heroes[i].buffType == 4) {
                                            heroes[i].buffTurns += pendingSkill.statusTurns[0];
                                        } else {
                                            heroes[i].buffTurns = pendingSkill.statusTurns[0];
                                            StateData status = new StateData(pendingSkill.statusIds[0]);
                                            heroes[i].attack += heroes[i].attack * status.values[0] / 100;
                                        }
                                        heroes[i].buffType = 4;
                                        heroes[i].effectId = 296;
                                        // An attack buff puts defense back to base, so only one of
                                        // the two stats is raised at a time.
                                        heroes[i].defense = heroes[i].baseDefense;
                                    }
                                }
                                break;
                            case 11:
                            case 12:
                            case 13:
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].hp > 0) {
                                        if (heroes[i].buffType == 5) {
                                            heroes[i].buffTurns += pendingSkill.statusTurns[0];
                                        } else {
                                            heroes[i].buffTurns = pendingSkill.statusTurns[0];
                                            StateData status = new StateData(pendingSkill.statusIds[0]);
                                            heroes[i].defense += heroes[i].defense * status.values[1] / 100;
                                        }
                                        heroes[i].buffType = 5;
                                        heroes[i].effectId = 297;
                                        heroes[i].attack = heroes[i].baseAttack;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Without a status: 22 to 24 add rage, 55 to 57 heal, and 70 to 72 restore
                        // mp, each capped at the maximum and only for living heroes.
                        switch (pendingSkill.id) {
                            case 22:
                            case 23:
                            case 24:
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].hp > 0) {
                                        heroes[i].rage += heroes[i].pendingRage;
                                        if (heroes[i].rage >= heroes[i].maxRage) {
                                            heroes[i].rage = heroes[i].maxRage;
                                        }
                                        heroes[i].pendingRage = 0;
                                    }
                                }
                                break;
                            case 55:
                            case 56:
                            case 57:
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].hp > 0) {
                                        heroes[i].hp += heroes[i].pendingDamage;
                                        if (heroes[i].hp >= heroes[i].maxHp) {
                                            heroes[i].hp = heroes[i].maxHp;
                                        }
                                        updateFighterState(heroes[i]);
                                        heroes[i].pendingDamage = 0;
                                    }
                                }
                                break;
                            case 70:
                            case 71:
                            case 72:
                                for (int i = 0; i < heroes.length; i++) {
                                    if (heroes[i].hp > 0) {
                                        heroes[i].mp += heroes[i].pendingMp;
                                        if (heroes[i].mp >= heroes[i].maxMp) {
                                            heroes[i].mp = heroes[i].maxMp;
                                        }
                                        heroes[i].pendingMp = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // A skill can kill the last enemy, so victory is checked before the turn passes.
                if (allDead()) {
                    showVictory();
                    return;
                }
                // 护体特效播完才进入下一位
                if (pendingSkill.name.indexOf("金钟罩") >= 0) {
                    // The shield effect plays through injureAnim under the unit's effectId. The
                    // turn waits until that effect finishes and then clears the id.
                    if (!injureAnim.isDone(heroes[targetIndex].effectId)) {
                        return;
                    }
                    heroes[targetIndex].effectId = 0;
                } else if (pendingSkill.name.indexOf("金刚护体") >= 0
                        || pendingSkill.name.indexOf("武神护体") >= 0) {
                    // For the shields on all heroes, only hero 0's effect is watched, and then
                    // every hero's id is cleared.
                    if (!injureAnim.isDone(heroes[0].effectId)) {
                        return;
                    }
                    for (int i = 0; i < heroes.length; i++) {
                        heroes[i].effectId = 0;
                    }
                }
                pendingSkill = null;
                nextHero();
            }
        }
    }

    // 按生命值更新角色状态
    private static void updateFighterState(Unit fighter) {
        // Sets the state from hp: 3 for dead, with hp clamped to 0; 5 for under 30 percent; 0
        // otherwise. The threshold uses integer math, maxHp / 10 * 3, so 125 max hp gives 36: 35
        // hp is state 5 and 36 is state 0.
        if (fighter.hp <= 0) {
            fighter.hp = 0;
            fighter.state = 3;
            return;
        }
        if (fighter.hp > 0 && fighter.hp < fighter.maxHp / 10 * 3) {
            fighter.state = 5;
            return;
        }
        if (fighter.hp >= fighter.maxHp / 10 * 3) {
            fighter.state = 0;
        }
    }

    // mode 为 1 时闪避生效
    private int calcDamage(Unit target, Unit attacker, int mode) {
        // Starts the floating number (bubbleTicks 20) and returns the hit: attack * 20 / defense,
        // then the current skill's first effect as a percent (valueMode 1) or a flat bonus,
        // doubled on a critical and set to zero by an evade in mode 1. 50 attack against 40
        // defense gives 25, 37 at 150 percent, and 74 if critical.
        target.bubbleTicks = 20;
        int damage = attacker.attack * 20 / target.defense;
        // pendingSkill must be null for a plain attack, otherwise its effect scales that attack
        // too.
        if (pendingSkill != null) {
            if (pendingSkill.effects[0].valueMode == 1) {
                damage = damage * pendingSkill.effects[0].value / 100;
            } else {
                damage += pendingSkill.effects[0].value;
            }
        }
        if (critical) {
            damage <<= 1;
        }
        if (mode == 1 && evaded) {
            damage = 0;
        }
        return damage;
    }

    /**
     * Applies formation arrayId. It clears any old formation, removes the old group-skill name,
     * remembers the id in the static GameCanvas.pressCount, loads the image, lays out the heroes
     * again, and adds the per-slot attack and defense bonuses.
     */
    public final void setBattleArray(int arrayId) {
        // An array in place is cleared first, so the new bonus is not added on top of its bonus.
        if (battleArray != null) {
            clearBattleArray();
        }
        // 移除旧阵法的群攻特技
        if (GameCanvas.pressCount != 0) {
            // The previous formation's group skill is looked up from the remembered id and removed
            // from skillChoices.
            String skill = new SkillData(new PositionData((short) GameCanvas.pressCount).skillIds[0]).name;
            for (int i = 0; i < skillChoices.size(); i++) {
                String name = (String) skillChoices.elementAt(i);
                if (name.equals(skill)) {
                    skillChoices.removeElementAt(i);
                    break;
                }
            }
        }
        // pressCount outlives this battle, so the next FightScreen and the reapply step in update
        // both reuse this formation.
        GameCanvas.pressCount = arrayId;
        battleArray = new PositionData((short) arrayId);
        // Ids 1 to 16 share six images. Any other id keeps whatever image was already there.
        switch (arrayId) {
            case 1:
                battleArrayImage = GraphicsUtil.loadImage("/fight/battlearray0.png");
                break;
            case 2:
            case 3:
            case 4:
                battleArrayImage = GraphicsUtil.loadImage("/fight/battlearray1.png");
                break;
            case 5:
            case 6:
            case 7:
                battleArrayImage = GraphicsUtil.loadImage("/fight/battlearray2.png");
                break;
            case 8:
            case 9:
            case 10:
                battleArrayImage = GraphicsUtil.loadImage("/fight/battlearray3.png");
                break;
            case 11:
            case 12:
            case 13:
                battleArrayImage = GraphicsUtil.loadImage("/fight/battlearray4.png");
                break;
            case 14:
            case 15:
            case 16:
                battleArrayImage = GraphicsUtil.loadImage("/fight/battlearray5.png");
                break;
            default:
                break;
        }
        // The heroes are laid out before the bonuses are added; the bonuses depend only on slot
        // index i.
        layoutHeroes();
        // 阵法加成攻防
        for (int i = 0; i < heroes.length; i++) {
            // Bonuses are added to the current attack and defense, not to base. Applying one array
            // on top of another would compound (a 20% bonus twice turns 100 attack into 144), so
            // the top clears the old array first; clearBattleArray resets both stats to base.
            // statBonus needs one row per hero.
            heroes[i].attack += heroes[i].attack * battleArray.statBonuses[i][0] / 100;
            heroes[i].defense += heroes[i].defense * battleArray.statBonuses[i][1] / 100;
        }
        // No announcement is shown in battle 52 or while the screen is in its transition state,
        // which covers every call made from the constructor.
        if (battleId != 52 && state != 13) {
            GameCanvas.instance.showMessage(new StringBuffer("全队使用").append(battleArray.name).append("进攻").toString(), 3);
        }
    }

    /**
     * Removes the formation. Its group-skill name leaves skillChoices, the image and data are
     * dropped, the heroes return to the plain layout, and attack and defense go back to base,
     * which also undoes any attack or defense buff. GameCanvas.pressCount is left unchanged.
     */
    public final void clearBattleArray() {
        if (skillChoices.size() != 0) {
            // battleArray is read here, so when skillChoices is not empty this must run while a
            // formation is still set.
            String skill = new SkillData(battleArray.skillIds[0]).name;
            for (int i = 0; i < skillChoices.size(); i++) {
                String name = (String) skillChoices.elementAt(i);
                if (name.equals(skill)) {
                    skillChoices.removeElementAt(i);
                    break;
                }
            }
        }
        battleArrayImage = null;
        battleArray = null;
        System.gc();
        layoutHeroes();
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].attack = heroes[i].baseAttack;
            heroes[i].defense = heroes[i].baseDefense;
        }
    }

    // 跳到下一个存活的敌方
    private void cycleEnemy(int step) {
        // Steps the cursor with wrap-around and repeats the step past dead enemies. With three
        // enemies, cursor 2, step 1 and enemy 0 dead, the cursor goes to 0 and then to 1. At least
        // one enemy must be alive.
        enemyCursor += step;
        if (enemyCursor < 0) {
            enemyCursor = enemies.length - 1;
        } else if (enemyCursor >= enemies.length) {
            enemyCursor = 0;
        }
        if (enemies[enemyCursor].hp <= 0) {
            cycleEnemy(step);
        }
    }

    /**
     * Opens the revive dialog for the current hero. It finds the revive item's id by name, looks
     * for a bag entry {2, id, ...}, and words the question as use or buy depending on whether one
     * is owned.
     */
    private void promptRevive() {
        reviveItemId = GameData.getGoodsIdByName("老君丹");
        reviveEntry = null;
        pendingItem = null;
        dialogLines = null;
        for (int i = 0; i < GameCanvas.gameData.items.size(); i++) {
            short[] entry = (short[]) GameCanvas.gameData.items.elementAt(i);
            // Bag entries are short arrays holding the kind first and the id second. Kind 2 is the
            // same item kind that showVictory passes to addItem for consumable drops.
            if (entry[0] == 2 && entry[1] == reviveItemId) {
                reviveEntry = entry;
                break;
            }
        }
        if (reviveEntry != null) {
            dialogLines = GraphicsUtil.wrapText(GameCanvas.font, "是否使用老君丹，复活队友", 220);
        } else {
            dialogLines = GraphicsUtil.wrapText(GameCanvas.font, "是否购买老君丹，可立即使队员复活", 220);
        }
        // One extra row makes room for the yes/no pair. With two lines and a 16-pixel font, the
        // box is 68 pixels high at y 252, touching the bottom edge.
        dialogHeight = (dialogLines.length + 1) * GameCanvas.fontHeight + 20;
        dialogY = 320 - dialogHeight;
        state = 15;
    }

    /**
     * Uses pendingItem on the current hero. Effect kind 4 restores hp, flat when effectPercent is
     * 0 or otherwise a percent of max hp, capped; any other kind changes nothing. The dialog then
     * closes into state 8 with heroSwitching off, so the revived hero keeps the turn.
     */
    public final void applyReviveItem() {
        switch (pendingItem.effectKinds[0]) {
            case 4:
                if (pendingItem.effectPercent[0] == 0) {
                    heroes[heroIndex].hp += pendingItem.effectValues[0];
                } else {
                    heroes[heroIndex].hp += heroes[heroIndex].maxHp * pendingItem.effectValues[0] / 100;
                }
                if (heroes[heroIndex].hp >= heroes[heroIndex].maxHp) {
                    heroes[heroIndex].hp = heroes[heroIndex].maxHp;
                }
                break;
            default:
                break;
        }
        // Once hp is above 0, refreshing the state lifts the hero out of the dead state.
        updateFighterState(heroes[heroIndex]);
        pendingItem = null;
        reviveItemId = 0;
        System.gc();
        heroSwitching = false;
        state = 8;
    }

    /**
     * Builds the give-up question, which names the current hero twice, and shows it in state 16
     * with the same box sizing as promptRevive.
     */
    public final void promptGiveUp() {
        dialogLines = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append("哎，如果你这么做，");
        buffer.append(heroes[heroIndex].name);
        buffer.append("的灵魂都不得安息，你确定不要救活");
        buffer.append(heroes[heroIndex].name);
        buffer.append("吗？");
        dialogLines = GraphicsUtil.wrapText(GameCanvas.font, buffer.toString(), 220);
        dialogHeight = (dialogLines.length + 1) * GameCanvas.fontHeight + 20;
        dialogY = 320 - dialogHeight;
        state = 16;
    }

    /**
     * Fills every hero's hp, mp and rage, refreshes each hero's state, and restarts the turn at
     * hero 0.
     */
    public final void restoreAll() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].hp = heroes[i].maxHp;
            heroes[i].mp = heroes[i].maxMp;
            heroes[i].rage = heroes[i].maxRage;
            updateFighterState(heroes[i]);
        }
        resetTurn();
    }

    /**
     * Hero 0 gets the turn, and state 8 waits for confirm before opening the menu.
     */
    public final void resetTurn() {
        heroSwitching = false;
        heroIndex = 0;
        state = 8;
    }

    // 轮到下一位英雄，最后一位行动后轮到敌方
    protected final void nextHero() {
        // After the last hero, the enemy phase starts (state 10), and enemies with buffType 1 get
        // dotVisible and bubbleTicks 20 set.
        if (heroIndex == heroes.length - 1) {
            state = 10;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].buffType == 1) {
                    enemies[i].dotVisible = true;
                    enemies[i].bubbleTicks = 20;
                }
            }
            return;
        }
        // Otherwise, state 8 moves heroIndex to the next slot on its next frame.
        heroSwitching = true;
        state = 8;
    }

    // 选定敌方要攻击的英雄，已阵亡则顺延
    private void pickTarget(int index) {
        // Wraps index into the targetable range and moves past dead heroes. With two targetable
        // heroes and hero 1 dead, index 1 becomes 2 and wraps to 0. At least one targetable hero
        // must be alive.
        targetIndex = index;
        if (targetIndex >= targetableCount()) {
            targetIndex = 0;
        }
        if (heroes[targetIndex].hp <= 0) {
            index = targetIndex + 1;
            pickTarget(index);
        }
    }

    // 可被敌方攻击的英雄人数
    private int targetableCount() {
        // In battle 52, or once formations are unlocked, enemies can target the whole team.
        // Otherwise they target only the first two heroes, or the only one if the team has one.
        if (battleId == 52) {
            return heroes.length;
        }
        if (GameCanvas.instance.formationLevel > 0) {
            return heroes.length;
        }
        return Math.min(2, heroes.length);
    }

    // 敌方行动
    private void runEnemyTurn() {
        // Takes one enemy's action, or closes the round once enemyIndex has passed the last enemy.
        // Dead enemies and enemies that lose their turn are passed over by recursion within the
        // same frame. A living enemy attacks a fellow enemy when confused, casts a skill (state
        // 7), or attacks a hero (state 3).
        if (enemyIndex >= enemies.length) {
            // 回合结束，结算状态
            for (int i = 0; i < heroes.length; i++) {
                // At the end of a round, each living hero gains 5 rage up to the maximum and
                // counts its buff turns down. At zero turns the buff ends and its stat returns to
                // base. Dead heroes lose every buff.
                heroes[i].actionDone = false;
                if (heroes[i].hp > 0) {
                    heroes[i].rage += 5;
                    if (heroes[i].rage >= heroes[i].maxRage) {
                        heroes[i].rage = heroes[i].maxRage;
                    }
                    if (heroes[i].buffTurns > 0) {
                        heroes[i].buffTurns--;
                    } else {
                        if (heroes[i].buffType == 4) {
                            heroes[i].attack = heroes[i].baseAttack;
                        } else if (heroes[i].buffType == 5) {
                            heroes[i].defense = heroes[i].baseDefense;
                        }
                        heroes[i].buffType = 0;
                    }
                } else {
                    heroes[i].buffTurns = 0;
                    heroes[i].buffType = 0;
                    heroes[i].attack = heroes[i].baseAttack;
                    heroes[i].defense = heroes[i].baseDefense;
                }
            }
            // Enemies count their status turns down. Each counted turn of buffType 1 deals
            // dotDamage, and a kill pays rewards. At zero turns the status ends.
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].buffTurns > 0) {
                    enemies[i].buffTurns--;
                    if (enemies[i].buffType == 1 && enemies[i].hp > 0) {
                        enemies[i].hp -= enemies[i].dotDamage;
                        if (enemies[i].hp <= 0) {
                            enemies[i].hp = 0;
                            enemies[i].state = 3;
                            addRewards(enemies[i].typeId);
                        }
                    }
                } else {
                    enemies[i].buffType = 0;
                }
                enemies[i].actionDone = false;
            }
            // Damage over time can finish the last enemy, so victory is checked before the heroes
            // act.
            if (allDead()) {
                showVictory();
                return;
            }
            // heroIndex is set to the last hero so that state 8's switching step wraps it around
            // to hero 0, who acts first.
            heroIndex = heroes.length - 1;
            targetIndex = 0;
            enemyIndex = 0;
            heroSwitching = true;
            state = 8;
            return;
        }
        // buffType 3 costs the enemy its turn.
        if (enemies[enemyIndex].hp > 0 && enemies[enemyIndex].buffType != 3) {
            // 混乱时随机攻击另一个存活的同伴
            if (enemies[enemyIndex].buffType == 2) {
                // The candidates list every living enemy's index, with -1 for the dead. An enemy
                // with nobody else alive skips its turn.
                int alive = 0;
                int[] candidates = new int[enemies.length];
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].hp > 0) {
                        alive++;
                        candidates[i] = i;
                    } else {
                        candidates[i] = -1;
                    }
                }
                if (alive <= 1) {
                    enemyIndex++;
                    runEnemyTurn();
                    return;
                }
                int pick;
                // Draws again until the pick is a living enemy other than the attacker. With {0,
                // -1, 2} and attacker 0, only index 2 is accepted.
                do {
                    pick = GraphicsUtil.randomInt(0, candidates.length - 1);
                } while (candidates[pick] == -1 || candidates[pick] == enemyIndex);
                int victim = candidates[pick];
                // The attacker stands 30 pixels left of its victim, its attack is reset to base,
                // and the hit is worked out without evasion.
                enemies[enemyIndex].posX = enemies[victim].homeX - 30;
                enemies[enemyIndex].posY = enemies[victim].homeY;
                enemies[enemyIndex].state = 2;
                enemies[enemyIndex].target = enemies[victim];
                enemies[enemyIndex].actionDone = false;
                enemies[victim].state = 1;
                enemies[victim].actionDone = false;
                enemies[enemyIndex].attack = enemies[enemyIndex].baseAttack;
                int random = GraphicsUtil.randomInt(0, 99);
                if (random < enemies[enemyIndex].critRate) {
                    critical = true;
                } else {
                    critical = false;
                }
                enemies[enemyIndex].target.pendingDamage = calcDamage(enemies[enemyIndex].target, enemies[enemyIndex], 0);
                state = 3;
                return;
            }
            // The target is cleared after each action, so a new one is chosen every turn.
            if (enemies[enemyIndex].target == null) {
                // 按阵型选择攻击目标
                int roll = GraphicsUtil.randomInt(0, 99);
                if (battleArray != null) {
                    // Target odds depend on the formation. Ids 1 to 7, and 14 to 16 with three
                    // heroes, spread attacks evenly: rolls 0 to 32, 33 to 65 and 66 to 99 for
                    // three heroes, quarters for four. pickTarget then moves past dead heroes.
                    switch (battleArray.id) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            if (heroes.length == 3) {
                                if (roll >= 0 && roll <= 32) {
                                    pickTarget(0);
                                    break;
                                }
                                if (roll > 32 && roll <= 65) {
                                    pickTarget(1);
                                    break;
                                }
                                pickTarget(2);
                                break;
                            }
                            if (heroes.length == 4) {
                                if (roll >= 0 && roll <= 24) {
                                    pickTarget(0);
                                    break;
                                }
                                if (roll > 24 && roll <= 49) {
                                    pickTarget(1);
                                    break;
                                }
                                if (roll > 49 && roll <= 74) {
                                    pickTarget(2);
                                    break;
                                }
                                pickTarget(3);
                            }
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            // Ids 8 to 13 send 70 percent of attacks to the front pair, split
                            // evenly by a second roll from 0 to 9. The other 30 percent go to hero
                            // 2, or for four heroes are split between heroes 2 and 3.
                            if (heroes.length == 3) {
                                int half = GraphicsUtil.randomInt(0, 9);
                                if (roll >= 0 && roll <= 69) {
                                    if (half >= 0 && half <= 4) {
                                        pickTarget(0);
                                        break;
                                    }
                                    pickTarget(1);
                                    break;
                                }
                                pickTarget(2);
                                break;
                            }
                            if (heroes.length == 4) {
                                int half = GraphicsUtil.randomInt(0, 9);
                                if (roll >= 0 && roll <= 69) {
                                    if (half >= 0 && half <= 4) {
                                        pickTarget(0);
                                        break;
                                    }
                                    pickTarget(1);
                                    break;
                                }
                                if (half >= 0 && half <= 4) {
                                    pickTarget(2);
                                    break;
                                }
                                pickTarget(3);
                            }
                            break;
                        case 14:
                        case 15:
                        case 16:
                            if (heroes.length == 3) {
                                if (roll >= 0 && roll <= 32) {
                                    pickTarget(0);
                                    break;
                                }
                                if (roll > 32 && roll <= 65) {
                                    pickTarget(1);
                                    break;
                                }
                                pickTarget(2);
                                break;
                            }
                            if (heroes.length == 4) {
                                // Ids 14 to 16 with four heroes: while hero 1 lives, attacks go in
                                // thirds to heroes 0, 1 and 2 and never to hero 3. Once hero 1
                                // falls, 70 percent are split between heroes 0 and 2 and 30
                                // percent go to hero 3.
                                if (heroes[1].hp > 0) {
                                    if (roll >= 0 && roll <= 32) {
                                        pickTarget(0);
                                        break;
                                    }
                                    if (roll > 32 && roll <= 65) {
                                        pickTarget(1);
                                        break;
                                    }
                                    pickTarget(2);
                                    break;
                                }
                                int half = GraphicsUtil.randomInt(0, 9);
                                if (roll >= 0 && roll <= 69) {
                                    if (half >= 0 && half <= 4) {
                                        pickTarget(0);
                                        break;
                                    }
                                    pickTarget(2);
                                    break;
                                }
                                pickTarget(3);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (heroes.length == 1) {
                    // Without a formation every hero is equally likely: halves for two heroes,
                    // thirds (0 to 32, 33 to 65, 66 to 99) for three, quarters for four.
                    pickTarget(0);
                } else if (heroes.length == 2) {
                    if (roll >= 0 && roll <= 49) {
                        pickTarget(0);
                    } else {
                        pickTarget(1);
                    }
                } else if (heroes.length == 3) {
                    if (roll >= 0 && roll <= 32) {
                        pickTarget(0);
                    } else if (roll > 32 && roll <= 65) {
                        pickTarget(1);
                    } else {
                        pickTarget(2);
                    }
                } else if (heroes.length == 4) {
                    if (roll >= 0 && roll <= 24) {
                        pickTarget(0);
                    } else if (roll > 24 && roll <= 49) {
                        pickTarget(1);
                    } else if (roll > 49 && roll <= 74) {
                        pickTarget(2);
                    } else {
                        pickTarget(3);
                    }
                }
            }
            // The enemy jumps 30 pixels left of its target's home, and both units get their
            // attacker and target states (2 and 1).
            enemies[enemyIndex].posX = heroes[targetIndex].homeX - 30;
            enemies[enemyIndex].posY = heroes[targetIndex].homeY;
            enemies[enemyIndex].state = 2;
            enemies[enemyIndex].target = heroes[targetIndex];
            enemies[enemyIndex].actionDone = false;
            heroes[targetIndex].state = 1;
            heroes[targetIndex].actionDone = false;
            // Attack goes back to base before each action, and a fresh critical roll uses the
            // enemy's critRate.
            enemies[enemyIndex].attack = enemies[enemyIndex].baseAttack;
            int random = GraphicsUtil.randomInt(0, 99);
            if (random < enemies[enemyIndex].critRate) {
                critical = true;
            } else {
                critical = false;
            }
            // 按特技概率决定是否施放特技
            int skillRoll = GraphicsUtil.randomInt(0, 99);
            int skillCount = enemies[enemyIndex].skillIds.length;
            Unit enemy = enemies[enemyIndex];
            // mainEffect is reset, so an enemy that does not cast keeps no effect from an earlier
            // action.
            mainEffect = null;
            String secondSkillEffect = null;
            String thirdSkillEffect = null;
            int secondSkillEffectId = 0;
            int thirdSkillEffectId = 0;
            // Enemy types missing from this switch never cast. skillChances hold percent chances
            // that add up in turn. With {30, 20}, rolls 0–29 cast skill 0, 30–49 cast skill 1, and
            // 50–99 fall back to a normal attack. A type with a second or third skill needs
            // secondSkillEffect or thirdSkillEffect set here; only 44, 49 and 50 set them.
            selectSkill: {
                String firstSkillEffect;
                int firstSkillEffectId;
                switch (enemy.typeId) {
                    case 5:
                    case 13:
                    case 29:
                    case 41:
                        firstSkillEffect = "mguihuo.bin";
                        firstSkillEffectId = 256;
                        break;
                    case 6:
                    case 28:
                        firstSkillEffect = "mluoshi.bin";
                        firstSkillEffectId = 262;
                        break;
                    case 9:
                    case 38:
                        firstSkillEffect = "mshandian.bin";
                        firstSkillEffectId = 259;
                        break;
                    case 12:
                    case 24:
                    case 27:
                    case 48:
                        firstSkillEffect = "mymgh.bin";
                        firstSkillEffectId = 263;
                        break;
                    case 14:
                        firstSkillEffect = "mleihuo.bin";
                        firstSkillEffectId = 255;
                        break;
                    case 17:
                    case 34:
                        firstSkillEffect = "mdlts.bin";
                        firstSkillEffectId = 260;
                        break;
                    case 19:
                    case 20:
                    case 30:
                        firstSkillEffect = "msbdl.bin";
                        firstSkillEffectId = 264;
                        break;
                    case 35:
                    case 53:
                    case 54:
                        firstSkillEffect = "mdlts.bin";
                        firstSkillEffectId = 260;
                        break;
                    case 39:
                    case 47:
                        firstSkillEffect = "mduwu.bin";
                        firstSkillEffectId = 258;
                        break;
                    case 44:
                        firstSkillEffect = "mymgh.bin";
                        secondSkillEffect = "msbdl.bin";
                        firstSkillEffectId = 263;
                        secondSkillEffectId = 264;
                        break;
                    case 49:
                        firstSkillEffect = "mduwu.bin";
                        secondSkillEffect = "mleihuo.bin";
                        firstSkillEffectId = 258;
                        secondSkillEffectId = 255;
                        break;
                    case 50:
                        firstSkillEffect = "msbdl.bin";
                        secondSkillEffect = "mdlts.bin";
                        thirdSkillEffect = "mshandian.bin";
                        firstSkillEffectId = 264;
                        secondSkillEffectId = 260;
                        thirdSkillEffectId = 259;
                        break;
                    case 52:
                        firstSkillEffect = "mshandian.bin";
                        firstSkillEffectId = 259;
                        break;
                    default:
                        skillPrepared = false;
                        break selectSkill;
                }
                if (skillCount == 1) {
                    if (skillRoll < enemy.skillChances[0]) {
                        pendingSkill = new SkillData(enemy.skillIds[0]);
                        mainEffect = new Animation(firstSkillEffect);
                        mainEffectId = firstSkillEffectId;
                        skillPrepared = true;
                    } else {
                        skillPrepared = false;
                    }
                } else if (skillCount == 2) {
                    if (skillRoll < enemy.skillChances[0]) {
                        pendingSkill = new SkillData(enemy.skillIds[0]);
                        mainEffect = new Animation(firstSkillEffect);
                        mainEffectId = firstSkillEffectId;
                        skillPrepared = true;
                    } else if (skillRoll >= enemy.skillChances[0] && skillRoll < enemy.skillChances[0] + enemy.skillChances[1]) {
                        pendingSkill = new SkillData(enemy.skillIds[1]);
                        mainEffect = new Animation(secondSkillEffect);
                        mainEffectId = secondSkillEffectId;
                        skillPrepared = true;
                    } else {
                        skillPrepared = false;
                    }
                } else if (skillCount == 3) {
                    if (skillRoll < enemy.skillChances[0]) {
                        pendingSkill = new SkillData(enemy.skillIds[0]);
                        mainEffect = new Animation(firstSkillEffect);
                        mainEffectId = firstSkillEffectId;
                        skillPrepared = true;
                    } else if (skillRoll >= enemy.skillChances[0] && skillRoll < enemy.skillChances[0] + enemy.skillChances[1]) {
                        pendingSkill = new SkillData(enemy.skillIds[1]);
                        mainEffect = new Animation(secondSkillEffect);
                        mainEffectId = secondSkillEffectId;
                        skillPrepared = true;
                    } else if (skillRoll >= enemy.skillChances[0] + enemy.skillChances[1]
                            && skillRoll < enemy.skillChances[0] + enemy.skillChances[1] + enemy.skillChances[2]) {
                        pendingSkill = new SkillData(enemy.skillIds[2]);
                        mainEffect = new Animation(thirdSkillEffect);
                        mainEffectId = thirdSkillEffectId;
                        skillPrepared = true;
                    } else {
                        skillPrepared = false;
                    }
                }
            }
            // A cast goes to state 7, with the enemy at home in its skill state 4. For a type-2
            // skill the effect is centered on the target.
            if (skillPrepared) {
                if (pendingSkill.targetType == 2) {
                    // The target's evadeRate is its chance to evade. calcDamage reads evaded
                    // straight away in mode 1, so for area skills each living hero rolls its own
                    // dodge.
                    int dodge = GraphicsUtil.randomInt(0, 99);
                    if (dodge < enemies[enemyIndex].target.evadeRate) {
                        evaded = true;
                    } else {
                        evaded = false;
                    }
                    enemies[enemyIndex].target.pendingDamage = calcDamage(enemies[enemyIndex].target, enemies[enemyIndex], 1);
                    effectX = enemies[enemyIndex].target.posX;
                    effectY = enemies[enemyIndex].target.posY;
                } else if (pendingSkill.targetType == 3) {
                    // For skills on all heroes, each living hero is set to the targeted state and
                    // gets its own damage.
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].hp > 0) {
                            int dodge = GraphicsUtil.randomInt(0, 99);
                            if (dodge < heroes[i].evadeRate) {
                                evaded = true;
                            } else {
                                evaded = false;
                            }
                            heroes[i].pendingDamage = calcDamage(heroes[i], enemies[enemyIndex], 1);
                            heroes[i].state = 1;
                            heroes[i].actionDone = false;
                        }
                    }
                }
                enemies[enemyIndex].posX = enemies[enemyIndex].homeX;
                enemies[enemyIndex].posY = enemies[enemyIndex].homeY;
                enemies[enemyIndex].state = 4;
                state = 7;
                return;
            }
            // A plain attack rolls one dodge for its target, and state 3 then plays it.
            int dodge = GraphicsUtil.randomInt(0, 99);
            if (dodge < enemies[enemyIndex].target.evadeRate) {
                evaded = true;
            } else {
                evaded = false;
            }
            enemies[enemyIndex].target.pendingDamage = calcDamage(enemies[enemyIndex].target, enemies[enemyIndex], 1);
            state = 3;
            return;
        }
        // A dead enemy, or one that loses its turn, passes straight to the next enemy within the
        // same frame.
        enemyIndex++;
        runEnemyTurn();
    }

    // 敌方是否全灭
    private boolean allDead() {
        // Returns whether every enemy is down, and on the way sets each downed enemy to hp 0, the
        // dead state 3 and no status. An empty enemy list counts as all dead.
        boolean dead = true;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].hp <= 0) {
                enemies[i].state = 3;
                enemies[i].hp = 0;
                enemies[i].buffType = 0;
            } else {
                dead = false;
            }
        }
        return dead;
    }

    /**
     * Prepares a hero skill chosen by name. It checks the cost against money or the hero's hp, mp
     * or rage, picks the animations, stores the amounts in advance, and moves to the state that
     * chooses or runs the target. The cost itself is paid later, in updateSkill.
     */
    public final void useSkill(String skillName) {
        boolean affordable = false;
        String shortage = null;
        // All three effects are cleared, so only the ones this skill sets get played and drawn.
        secondEffect = null;
        hitEffect = null;
        mainEffect = null;
        pendingSkill = null;
        pendingSkill = new SkillData(GameData.getSkillIdByName(skillName));
        // 检查消耗
        if (pendingSkill.costTypes[0] == 1) {
            // Type 1 costs money. Type 2 costs hp (stat 4), mp (6) or rage (7): flat in mode 0,
            // otherwise a percent of the maximum, so 10 percent of 300 max rage needs 30 rage.
            if (GameCanvas.gameData.stats[0] >= pendingSkill.costValues[0]) {
                affordable = true;
            } else {
                shortage = "金钱不足";
            }
        } else if (pendingSkill.costTypes[0] == 2) {
            if (pendingSkill.costModes[0] == 0) {
                if (pendingSkill.costStats[0] == 4) {
                    if (heroes[heroIndex].hp >= pendingSkill.costValues[0]) {
                        affordable = true;
                    } else {
                        shortage = "生命不足";
                    }
                } else if (pendingSkill.costStats[0] == 6) {
                    if (heroes[heroIndex].mp >= pendingSkill.costValues[0]) {
                        affordable = true;
                    } else {
                        shortage = "内力不足";
                    }
                } else if (pendingSkill.costStats[0] == 7) {
                    if (heroes[heroIndex].rage >= pendingSkill.costValues[0]) {
                        affordable = true;
                    } else {
                        shortage = "怒气不足";
                    }
                }
            } else {
                if (pendingSkill.costStats[0] == 4) {
                    int cost = heroes[heroIndex].maxHp * pendingSkill.costValues[0] / 100;
                    if (heroes[heroIndex].hp >= cost) {
                        affordable = true;
                    } else {
                        shortage = "生命不足";
                    }
                } else if (pendingSkill.costStats[0] == 6) {
                    int cost = heroes[heroIndex].maxMp * pendingSkill.costValues[0] / 100;
                    if (heroes[heroIndex].mp >= cost) {
                        affordable = true;
                    } else {
                        shortage = "内力不足";
                    }
                } else if (pendingSkill.costStats[0] == 7) {
                    int cost = heroes[heroIndex].maxRage * pendingSkill.costValues[0] / 100;
                    if (heroes[heroIndex].rage >= cost) {
                        affordable = true;
                    } else {
                        shortage = "怒气不足";
                    }
                }
            }
        }
        // Leftover pendingDamage on every hero is cleared before this skill sets new values.
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].pendingDamage = 0;
        }
        if (affordable) {
            // 加载特技动画
            loadEffects: {
                // break loadEffects skips the shared effect below. The plain break in cases 31 to
                // 33, 46 to 48 and 55 to 57 only leaves the switch, so those skills get the shared
                // mfxls.bin effect with id 241.
                switch (pendingSkill.id) {
                    case 1:
                    case 2:
                    case 3:
                        mainEffect = new Animation("mtgjq.bin");
                        mainEffectId = 232;
                        break loadEffects;
                    case 4:
                    case 5:
                    case 6:
                        mainEffect = new Animation("mwsjq.bin");
                        mainEffectId = 231;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 250;
                        break loadEffects;
                    case 7:
                    case 8:
                    case 9:
                        mainEffect = new Animation("mlphs.bin");
                        mainEffectId = 233;
                        break loadEffects;
                    case 10:
                    case 11:
                    case 12:
                        mainEffect = new Animation("mjght.bin");
                        mainEffectId = 234;
                        break loadEffects;
                    case 13:
                    case 14:
                    case 15:
                        mainEffect = new Animation("mxxdf1.bin");
                        mainEffectId = 235;
                        secondEffect = new Animation("mxxdf2.bin");
                        secondEffectId = 236;
                        break loadEffects;
                    case 16:
                    case 17:
                    case 18:
                        mainEffect = new Animation("mwjcx.bin");
                        mainEffectId = 237;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 272;
                        break loadEffects;
                    case 19:
                    case 20:
                    case 21:
                        mainEffect = new Animation("mjxfh.bin");
                        mainEffectId = 238;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 254;
                        break loadEffects;
                    case 22:
                    case 23:
                    case 24:
                        // Rage gains are stored in advance for every living hero and added in
                        // updateSkill.
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].hp > 0) {
                                heroes[i].pendingRage = pendingSkill.effects[0].value;
                            }
                        }
                        mainEffect = new Animation("mnhzs.bin");
                        mainEffectId = 239;
                        break loadEffects;
                    case 25:
                    case 26:
                    case 27:
                        mainEffect = new Animation("mlyqg.bin");
                        mainEffectId = 274;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 254;
                        break loadEffects;
                    case 28:
                    case 29:
                    case 30:
                    case 58:
                    case 59:
                    case 60:
                        mainEffect = new Animation("mwsht.bin");
                        mainEffectId = 240;
                        break loadEffects;
                    case 31:
                    case 32:
                    case 33:
                        break;
                    case 34:
                    case 35:
                    case 36:
                        mainEffect = new Animation("mqflyz.bin");
                        mainEffectId = 242;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 254;
                        break loadEffects;
                    case 37:
                    case 38:
                    case 39:
                        mainEffect = new Animation("mwdz.bin");
                        mainEffectId = 243;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 250;
                        break loadEffects;
                    case 40:
                    case 41:
                    case 42:
                        mainEffect = new Animation("mshiha.bin");
                        mainEffectId = 245;
                        break loadEffects;
                    case 43:
                    case 44:
                    case 45:
                        mainEffect = new Animation("mhunluan.bin");
                        mainEffectId = 246;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 254;
                        break loadEffects;
                    case 46:
                    case 47:
                    case 48:
                    case 55:
                    case 56:
                    case 57:
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].hp > 0) {
                                heroes[i].pendingDamage = heroes[i].maxHp * pendingSkill.effects[0].value / 100;
                            }
                        }
                        break;
                    case 49:
                    case 50:
                    case 51:
                        // The caster's own pending hp is set to the skill's cost value as a
                        // percent of max hp.
                        heroes[heroIndex].pendingDamage = heroes[heroIndex].maxHp * pendingSkill.costValues[0] / 100;
                        mainEffect = new Animation("msheshen1.bin");
                        mainEffectId = 249;
                        secondEffect = new Animation("msheshen2.bin");
                        secondEffectId = 248;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 250;
                        break loadEffects;
                    case 52:
                    case 53:
                    case 54:
                        mainEffect = new Animation("mhhdf.bin");
                        mainEffectId = 251;
                        break loadEffects;
                    case 61:
                    case 62:
                    case 63:
                        mainEffect = new Animation("mshixue.bin");
                        mainEffectId = 252;
                        secondEffect = new Animation("mxxdf2.bin");
                        secondEffectId = 236;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 273;
                        break loadEffects;
                    case 64:
                    case 65:
                    case 66:
                        mainEffect = new Animation("mjght.bin");
                        mainEffectId = 234;
                        break loadEffects;
                    case 67:
                    case 68:
                    case 69:
                        mainEffect = new Animation("mqkyz.bin");
                        mainEffectId = 253;
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 254;
                        break loadEffects;
                    case 70:
                    case 71:
                    case 72:
                        for (int i = 0; i < heroes.length; i++) {
                            if (heroes[i].hp > 0) {
                                heroes[i].pendingMp = heroes[i].maxMp * pendingSkill.effects[0].value / 100;
                            }
                        }
                        mainEffect = new Animation("mxxdf2.bin");
                        mainEffectId = 236;
                        break loadEffects;
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 80:
                    case 81:
                    case 82:
                    case 86:
                    case 87:
                    case 88:
                        // These ids start the formation slide and fall through to the shared
                        // group-attack setup. Ids 77 to 79 and 83 to 85 start the slide later,
                        // when their target is confirmed in state 1.
                        arraySliding = true;
                    case 77:
                    case 78:
                    case 79:
                    case 83:
                    case 84:
                    case 85:
                        // 群攻：我方排成一列
                        hitEffect = new Animation("minjure.bin");
                        hitEffectId = 250;
                        // During the group attack, the team lines up along y 170 from x 150 in
                        // 20-pixel steps. layoutHeroes puts everyone back when the slide ends.
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i].posX = wideSlots[i << 1];
                            heroes[i].posY = wideSlots[(i << 1) + 1];
                        }
                        break loadEffects;
                    default:
                        break loadEffects;
                }
                mainEffect = new Animation("mfxls.bin");
                mainEffectId = 241;
            }
            // The next state depends on the target type. Type 2 picks an enemy in state 1. Type 3
            // works out the damage at once on all living enemies, with one shared critical roll.
            // Type 4 picks an ally in state 8. Type 5 runs on the whole team in state 4.
            switch (pendingSkill.targetType) {
                case 2:
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].hp > 0) {
                            enemyCursor = i;
                            break;
                        }
                    }
                    animTicks = 0;
                    state = 1;
                    break;
                case 3:
                    {
                        int random = GraphicsUtil.randomInt(0, 99);
                        if (random < heroes[heroIndex].critRate) {
                            critical = true;
                        } else {
                            critical = false;
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].hp > 0) {
                                enemies[i].state = 1;
                                enemies[i].pendingDamage = calcDamage(enemies[i], heroes[heroIndex], 0);
                            }
                        }
                        animTicks = 0;
                        state = 4;
                        // Effects on all enemies are centered on the screen, at (120, 160).
                        effectX = 120;
                        effectY = 160;
                        break;
                    }
                case 4:
                    targetMode = 0;
                    state = 8;
                    break;
                case 5:
                    {
                        // The caster takes its skill state, and every hero's number starts
                        // floating.
                        heroes[heroIndex].state = 4;
                        for (int i = 0; i < heroes.length; i++) {
                            heroes[i].bubbleTicks = 20;
                        }
                        state = 4;
                        break;
                    }
                default:
                    break;
            }
            // Marks the skill as ready, so that confirm in state 1 takes the skill path.
            skillPrepared = true;
            return;
        }
        // If the cost is not covered, the skill is dropped, the menu returns, and the message
        // names the missing hp, mp, rage or money.
        if (shortage != null) {
            pendingSkill = null;
            state = 0;
            skillPrepared = false;
            GameCanvas.instance.showMessage(shortage, 1);
        }
    }

    // 随机掉落装备
    private static int randomEquipDrop(int stageId) {
        // Picks one equipment id at random from the pool for the stage's range. Every stage that
        // rollDrops can reward falls in one of these ranges.
        int[] pool = null;
        if (stageId >= 1 && stageId <= 5) {
            pool = new int[]{4, 7, 40, 43, 73, 148, 151, 184, 187, 229, 232, 265, 268, 307, 310, 313, 343, 346, 349};
        } else if (stageId == 6) {
            pool = new int[]{7, 10, 13, 43, 46, 49, 73, 76, 109, 151, 154, 157, 187, 190, 193, 232, 235, 238, 268, 271,
                    274, 313, 316, 319, 349, 352, 355};
        } else if (stageId >= 7 && stageId <= 14) {
            pool = new int[]{10, 13, 16, 46, 49, 52, 76, 79, 109, 112, 154, 157, 160, 190, 193, 196, 235, 238, 241, 271,
                    274, 277, 316, 319, 322, 352, 355, 358};
        } else if (stageId >= 15 && stageId <= 23) {
            pool = new int[]{16, 19, 52, 55, 79, 82, 85, 112, 115, 118, 160, 163, 196, 199, 202, 241, 244, 277, 280, 283,
                    322, 325, 358, 361, 364};
        } else if (stageId >= 24 && stageId <= 49 || stageId == 53 || stageId == 54) {
            pool = new int[]{22, 58, 85, 88, 91, 118, 121, 124, 166, 202, 205, 247, 283, 286, 328, 364, 367};
        }
        return pool[GraphicsUtil.randomInt(0, pool.length - 1)];
    }

    // 随机掉落道具
    private static int randomItemDrop(int stageId) {
        // The same for consumable items. The stages that get the 50 percent roll use the last
        // pool, except 6 and 44, which an earlier range catches first.
        int[] pool = null;
        if (stageId >= 1 && stageId <= 6) {
            pool = new int[]{1, 8, 22};
        } else if (stageId >= 7 && stageId <= 12) {
            pool = new int[]{1, 2, 8, 9, 22};
        } else if (stageId >= 15 && stageId <= 19 || stageId >= 21 && stageId <= 23) {
            pool = new int[]{1, 2, 3, 8, 9, 10, 22};
        } else if (stageId >= 25 && stageId <= 27 || stageId >= 31 && stageId <= 34 || stageId >= 36 && stageId <= 38
                || stageId >= 40 && stageId <= 48) {
            pool = new int[]{1, 2, 3, 4, 8, 9, 10, 11, 14, 18};
        } else if (stageId == 13 || stageId == 14 || stageId == 20 || stageId == 24 || stageId == 28 || stageId == 29
                || stageId == 30 || stageId == 39 || stageId == 44 || stageId == 49 || stageId == 35 || stageId == 53
                || stageId == 54) {
            pool = new int[]{4, 5, 6, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        }
        return pool[GraphicsUtil.randomInt(0, pool.length - 1)];
    }

    // 掉落结果：{类型, id}，或 {-1, 装备 id, 道具 id}
    private static int[] rollDrops(int stageId) {
        // Regular stages drop something 5 percent of the time, split evenly between equipment and
        // items by a roll from 0 to 9.
        int chance = GraphicsUtil.randomInt(0, 99);
        int[] drop = null;
        if (stageId >= 1 && stageId <= 5 || stageId >= 7 && stageId <= 12 || stageId >= 15 && stageId <= 19
                || stageId >= 21 && stageId <= 23 || stageId >= 25 && stageId <= 27 || stageId >= 31 && stageId <= 34
                || stageId >= 36 && stageId <= 38 || stageId >= 40 && stageId <= 48) {
            if (chance < 5) {
                drop = new int[2];
                int kind = GraphicsUtil.randomInt(0, 9);
                if (kind <= 4) {
                    drop[0] = 1;
                    drop[1] = randomEquipDrop(stageId);
                } else {
                    drop[0] = 2;
                    drop[1] = randomItemDrop(stageId);
                }
            }
        } else if ((stageId == 6 || stageId == 13 || stageId == 14 || stageId == 20 || stageId == 24 || stageId == 28
                || stageId == 29 || stageId == 30 || stageId == 39 || stageId == 44 || stageId == 49 || stageId == 35
                || stageId == 53 || stageId == 54) && chance < 50) {
            // The other listed stages drop something 50 percent of the time: rolls 0 to 32 give
            // equipment, 33 to 65 an item, and 66 to 99 both, in the three-element form.
            int kind = GraphicsUtil.randomInt(0, 99);
            if (kind <= 32) {
                drop = new int[2];
                drop[0] = 1;
                drop[1] = randomEquipDrop(stageId);
            } else if (kind > 32 && kind <= 65) {
                drop = new int[2];
                drop[0] = 2;
                drop[1] = randomItemDrop(stageId);
            } else {
                drop = new int[3];
                drop[0] = -1;
                drop[1] = randomEquipDrop(stageId);
                drop[2] = randomItemDrop(stageId);
            }
        }
        // Null means nothing dropped, which is always the result for a stage outside both lists.
        return drop;
    }

    // 累计击败敌人的奖励
    private void addRewards(int typeId) {
        // Adds one defeated enemy's rewards. The data lists reward kinds beside their amounts: 0
        // experience, 1 money, 3 essence and 4 reputation. A later entry of the same kind replaces
        // an earlier one.
        EnemyData enemyData = new EnemyData((short) typeId);
        short exp = 0;
        short money = 0;
        short essence = 0;
        short reputation = 0;
        for (int i = 0; i < enemyData.dropKind.length; i++) {
            switch (enemyData.dropKind[i]) {
                case 0:
                    exp = enemyData.dropAmounts[i];
                    break;
                case 1:
                    money = enemyData.dropAmounts[i];
                    break;
                case 3:
                    essence = enemyData.dropAmounts[i];
                    break;
                case 4:
                    reputation = enemyData.dropAmounts[i];
                    break;
                default:
                    break;
            }
        }
        // Experience is doubled when the game mode is above 0, so 15 becomes 30.
        if (GameCanvas.instance.mode > 0) {
            rewardExp += exp << 1;
        } else {
            rewardExp += exp;
        }
        rewardMoney += money;
        rewardEssence += essence;
        rewardReputation += reputation;
    }

    /**
     * won false tells update that confirm leaves the battle instead of showing
     * level-ups.
     */
    private void showDefeat() {
        won = false;
        resultLines = new String[]{"全员死亡"};
        // The box is the widest line plus 20, centered. 240 - resultWidth >> 1 parses as (240 -
        // resultWidth) >> 1, so a 64-pixel line gives a width of 84 at x 78.
        for (int i = 0; i < resultLines.length; i++) {
            int sw = GameCanvas.font.stringWidth(resultLines[i]);
            if (sw > resultWidth) {
                resultWidth = sw;
            }
        }
        resultWidth += 20;
        resultX = 240 - resultWidth >> 1;
        resultHeight = resultLines.length * GameCanvas.fontHeight + 20;
        resultY = 320 - resultHeight >> 1;
        state = 5;
        resultKind = -1;
        // Fresh all-false flags mean no level-up messages follow a loss.
        levelUpFlags = new boolean[heroes.length];
    }

    /**
     * Pays out the battle. It splits the experience, adds money, essence and reputation with 99999
     * caps, rolls and adds a drop, builds the reward lines, and saves the hp, mp and rage of
     * heroes who did not level up.
     */
    private void showVictory() {
        won = true;
        Vector vector = new Vector();
        vector.addElement("胜利!");
        levelUpFlags = new boolean[heroes.length];
        if (rewardExp != 0) {
            // Experience is divided over the whole team, dead heroes included, but only living
            // heroes receive it: 100 across three heroes gives 33 each.
            vector.addElement(new StringBuffer("获得经验:").append(rewardExp / heroes.length).toString());
            for (int i = 0; i < levelUpFlags.length; i++) {
                if (heroes[i].hp > 0) {
                    // gainExp returns whether the hero leveled, and that result drives the
                    // level-up messages.
                    levelUpFlags[i] = ((Role) GameCanvas.gameData.characters.elementAt(i)).gainExp(rewardExp / heroes.length);
                }
            }
        }
        if (rewardMoney != 0) {
            vector.addElement(new StringBuffer("获得金钱:").append(rewardMoney).toString());
            GameCanvas.gameData.stats[0] += rewardMoney;
            if (GameCanvas.gameData.stats[0] > 99999) {
                GameCanvas.gameData.stats[0] = 99999;
            }
        }
        if (rewardEssence != 0) {
            vector.addElement(new StringBuffer("获得精元:").append(rewardEssence).toString());
            GameCanvas.gameData.stats[2] += rewardEssence;
            if (GameCanvas.gameData.stats[2] > 99999) {
                GameCanvas.gameData.stats[2] = 99999;
            }
        }
        // Reputation goes to the first character's stat 11, and updateLevel runs before the 99999
        // cap is applied.
        if (rewardReputation != 0) {
            vector.addElement(new StringBuffer("获得声望:").append(rewardReputation).toString());
            ((Role) GameCanvas.gameData.characters.elementAt(0)).currentStats[11] += rewardReputation;
            GameCanvas.gameData.updateLevel();
            if (((Role) GameCanvas.gameData.characters.elementAt(0)).currentStats[11] > 99999) {
                ((Role) GameCanvas.gameData.characters.elementAt(0)).currentStats[11] = 99999;
            }
        }
        // Drops use battleId, which for generated line-ups is the first member's id.
        drops = rollDrops(battleId);
        if (drops != null) {
            if (drops.length == 2) {
                GameCanvas.gameData.addItem(drops[0], drops[1], 1);
                if (drops[0] == 1) {
                    vector.addElement(new StringBuffer("获得装备:").append(new EquipData((short) drops[1]).name)
                            .toString());
                } else if (drops[0] == 2) {
                    vector.addElement(new StringBuffer("获得道具:").append(new GoodsItem((short) drops[1]).name)
                            .toString());
                }
            } else if (drops.length == 3) {
                if (drops[0] == -1) {
                    GameCanvas.gameData.addItem(1, drops[1], 1);
                    GameCanvas.gameData.addItem(2, drops[2], 1);
                    vector.addElement(new StringBuffer("获得装备:").append(new EquipData((short) drops[1]).name)
                            .toString());
                    vector.addElement(new StringBuffer("获得道具:").append(new GoodsItem((short) drops[2]).name)
                            .toString());
                } else {
                    GameCanvas.gameData.addItem(drops[0], drops[1], 1);
                    if (drops[0] == 1) {
                        vector.addElement(new StringBuffer("获得装备:").append(new EquipData((short) drops[1]).name)
                                .toString());
                    } else if (drops[0] == 2) {
                        vector.addElement(new StringBuffer("获得道具:").append(new GoodsItem((short) drops[1]).name)
                                .toString());
                    }
                }
            }
        }
        // The box is sized and centered the same way as in showDefeat.
        resultLines = new String[vector.size()];
        vector.copyInto(resultLines);
        for (int i = 0; i < resultLines.length; i++) {
            int sw = GameCanvas.font.stringWidth(resultLines[i]);
            if (sw > resultWidth) {
                resultWidth = sw;
            }
        }
        resultWidth += 20;
        resultX = 240 - resultWidth >> 1;
        resultHeight = resultLines.length * GameCanvas.fontHeight + 20;
        resultY = 320 - resultHeight >> 1;
        state = 5;
        resultKind = -1;
        // 未升级的英雄保存战后状态
        for (int i = 0; i < heroes.length; i++) {
            // Heroes who leveled, and everyone in battle 52, keep their stored stats. Everyone
            // else carries this battle's hp, mp and rage into the next one.
            if (!levelUpFlags[i] && battleId != 52) {
                Role hero = (Role) GameCanvas.gameData.characters.elementAt(i);
                hero.currentStats[3] = heroes[i].hp;
                hero.currentStats[5] = heroes[i].mp;
                hero.currentStats[12] = heroes[i].rage;
            }
        }
    }

    // 不进入战斗直接结算关卡奖励
    public static void settleAuto() {
        // Pays a stage's rewards without fighting. It sums the same Walker2 line-up, doubling
        // experience when mode is above 0 and ignoring money entries. It splits experience by team
        // size among heroes whose stored hp is above 0, adds essence and reputation with caps, and
        // rolls one drop for the first member.
        resultPending = false;
        Vector vector = new Vector();
        int[] members = Walker2.buildSequence();
        int exp = 0;
        int essence = 0;
        int reputation = 0;
        for (int i = 0; i < members.length; i++) {
            EnemyData enemyData = new EnemyData((short) members[i]);
            for (int j = 0; j < enemyData.dropKind.length; j++) {
                switch (enemyData.dropKind[j]) {
                    case 0:
                        if (GameCanvas.instance.mode > 0) {
                            exp += enemyData.dropAmounts[j] << 1;
                            break;
                        }
                        exp += enemyData.dropAmounts[j];
                        break;
                    case 3:
                        essence += enemyData.dropAmounts[j];
                        break;
                    case 4:
                        reputation += enemyData.dropAmounts[j];
                        break;
                    default:
                        break;
                }
            }
        }
        int size = GameCanvas.gameData.characters.size();
        levelUpFlags = new boolean[size];
        // The experience line is shown even when it is zero, unlike in showVictory.
        vector.addElement(new StringBuffer("获得经验:").append(exp / size).toString());
        for (int i = 0; i < levelUpFlags.length; i++) {
            Role hero = (Role) GameCanvas.gameData.characters.elementAt(i);
            if (hero.currentStats[3] > 0) {
                levelUpFlags[i] = hero.gainExp(exp / size);
            }
        }
        vector.addElement(new StringBuffer("获得精元:").append(essence).toString());
        GameCanvas.gameData.stats[2] += essence;
        if (GameCanvas.gameData.stats[2] > 99999) {
            GameCanvas.gameData.stats[2] = 99999;
        }
        vector.addElement(new StringBuffer("获得声望:").append(reputation).toString());
        ((Role) GameCanvas.gameData.characters.elementAt(0)).currentStats[11] += reputation;
        GameCanvas.gameData.updateLevel();
        if (((Role) GameCanvas.gameData.characters.elementAt(0)).currentStats[11] > 99999) {
            ((Role) GameCanvas.gameData.characters.elementAt(0)).currentStats[11] = 99999;
        }
        // rollDrops is given the first member's id as the stage id, just as battleId holds it in a
        // real battle.
        int[] rewards = rollDrops(members[0]);
        if (rewards != null) {
            if (rewards.length == 2) {
                GameCanvas.gameData.addItem(rewards[0], rewards[1], 1);
                if (rewards[0] == 1) {
                    vector.addElement(new StringBuffer("获得装备:").append(new EquipData((short) rewards[1]).name)
                            .toString());
                } else if (rewards[0] == 2) {
                    vector.addElement(new StringBuffer("获得道具:").append(new GoodsItem((short) rewards[1]).name)
                            .toString());
                }
            } else if (rewards.length == 3) {
                if (rewards[0] == -1) {
                    GameCanvas.gameData.addItem(1, rewards[1], 1);
                    GameCanvas.gameData.addItem(2, rewards[2], 1);
                    vector.addElement(new StringBuffer("获得装备:").append(new EquipData((short) rewards[1]).name)
                            .toString());
                    vector.addElement(new StringBuffer("获得道具:").append(new GoodsItem((short) rewards[2]).name)
                            .toString());
                } else {
                    GameCanvas.gameData.addItem(rewards[0], rewards[1], 1);
                    if (rewards[0] == 1) {
                        vector.addElement(new StringBuffer("获得装备:").append(new EquipData((short) rewards[1]).name)
                                .toString());
                    } else if (rewards[0] == 2) {
                        vector.addElement(new StringBuffer("获得道具:").append(new GoodsItem((short) rewards[1]).name)
                                .toString());
                    }
                }
            }
        }
        resultLines = new String[vector.size()];
        vector.copyInto(resultLines);
        for (int i = 0; i < resultLines.length; i++) {
            int sw = GameCanvas.font.stringWidth(resultLines[i]);
            // settleWidth grows to at least the widest line before the 20-pixel margin is added.
            if (sw > settleWidth) {
                settleWidth = sw;
            }
        }
        settleWidth += 20;
        resultX = 240 - settleWidth >> 1;
        settleHeight = resultLines.length * GameCanvas.fontHeight + 20;
        resultY = 320 - settleHeight >> 1;
        // -2 marks the rewards as settled without a battle. showAutoLevelUp then moves resultKind
        // on to a hero index, or to 4.
        resultKind = -2;
    }

    /**
     * Draws the settleAuto box from the static fields, with each line centered on x 120 as paint
     * does for the battle's own box.
     */
    public static void drawSettlement(Graphics graphics) {
        GameCanvas.instance.drawFrame(graphics, resultX, resultY, settleWidth, settleHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < resultLines.length; i++) {
            graphics.drawString(resultLines[i], 120, resultY + 10 + GameCanvas.fontHeight * i, 17);
        }
    }

    /**
     * Works like showLevelUp, but takes names from gameData.characters, since no fighters exist here.
     */
    public static void showAutoLevelUp() {
        boolean leveled = false;
        for (int i = 0; i < levelUpFlags.length; i++) {
            if (leveled = levelUpFlags[i]) {
                resultKind = i;
                levelUpText = new StringBuffer(String.valueOf(((Role) GameCanvas.gameData.characters.elementAt(i)).roleName))
                        .append("升级了！")
                        .toString();
                levelUpFlags[i] = false;
                break;
            }
        }
        if (!leveled) {
            resultKind = 4;
        }
    }

    /**
     * Drops the image references and asks for a garbage collection. paint draws from these fields,
     * so it must not run after this call.
     */
    public final void releaseImages() {
        background = null;
        heroFaces = null;
        fightWord = null;
        buttons = null;
        hpBar = null;
        sideBar = null;
        otherBar = null;
        headBack = null;
        selectWord = null;
        arrow = null;
        battleArrayImage = null;
        System.gc();
    }
}
