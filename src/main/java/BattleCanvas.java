/*
 * Runs a turn-based battle scene: the constructor turns fixed or random enemy lists and the saved
 * party into BattleUnit objects, places them on screen, and applies a formation when at least
 * three members fight. Each frame, update() advances a state machine held in state, and paint()
 * draws what that state needs. The states cover the menu, target choice, the dash and normal
 * attack, skills, enemy turns, revive dialogs and the result panel. Members act one by one through
 * nextTurn(); after the last member, advanceBattle() runs each enemy in turn and then closes the
 * round. Damage is computed ahead into hpChange by calcDamage(), which reads the shared critical,
 * evaded and currentSkill fields, and is subtracted only when the matching animation ends. The
 * static settleAuto(), paintLoot() and showAutoLevelUp() grant and show rewards without a fight,
 * through the same static messages, levelUpFlags and resultState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏战斗场景
 */
public final class BattleCanvas {

	/**
	 * Set by the constructor and cleared by release(), so static code elsewhere can reach the
	 * battle that is running.
	 */
	static BattleCanvas instance;
	
	// 敌方单位
	BattleUnit[] enemies;

	// 我方单位
	BattleUnit[] party;
	
	// 战斗奖励
	private int rewardMoney;
	/**
	 * Experience, money, spirit and reputation build up across kills through rewardFor() and are
	 * paid out once in showVictory(); experience is doubled when Game.screen.expBonus is positive.
	 */
	private int rewardExp;
	private int rewardSpirit;
	private int rewardReputation;
	/**
	 * Result of rollDrops(): null when nothing drops, {type, id} for one drop, or {-1, equipment
	 * id, item id} when both drop.
	 */
	private int[] drops;

	private Image backImage;
	private Image fightWordImage;
	private Image selectWordImage;
	/**
	 * Loaded by setFormation() for the chosen formation id and set to null by dismissFormation();
	 * paint() draws it only while formation is non-null.
	 */
	private Image formationImage;
	
	/**
	 * Height of the battle area below the 15-pixel header; the status cards start at y = 15 + 150
	 * = 165 on the 176x208 screen size that is hard-coded across this class.
	 */
	private final int panelHeight = 150;
	private final int headerHeight = 15;
	
	// 菜单项文字，仅用其个数切分菜单图片
	private final String[] tabNames = { 
			"\u7279",
			"\u6280",
			"\u653b",
			"\u9635",
			"\u7fa4",
			"\u7269", 
			"\u5546"				
	};
	
	/**
	 * mainEffect is the skill's main animation, attackEffect a hit animation on the targets and
	 * extraEffect one drawn on the caster; useSkill() sets them to null before choosing new ones,
	 * so a null field means that layer is not used.
	 */
	private Animation mainEffect;
	private Animation attackEffect;
	private Animation extraEffect;
	Animation hitEffect;
	
	/**
	 * Animation ids handed to play(), draw() and isDone() for the matching Animation; useSkill()
	 * and advanceBattle() choose them per skill, and they are set back to 0 once the animation has
	 * finished.
	 */
	private int mainEffectId;
	private int attackEffectId;
	private int extraEffectId;
	int hitEffectId;
	
	// 当前行动的敌人
	private int actorIndex;

	/**
	 * The battle starts in state 13, where update() only ticks Game.screen and paint() only draws
	 * its menu; the constructor changes it only when the first member is down, by opening the
	 * revive question (state 15).
	 */
	public int state = 13;

	/**
	 * Index 0..6 into the menu: it picks the highlighted frame of selectWordImage and, through
	 * setCursor(), where that frame is drawn.
	 */
	int menuIndex;
	/**
	 * Enemy targeted by the current member; executeSkill() also uses it as the single enemy target
	 * of a skill.
	 */
	private int enemyCursor;

	/**
	 * Lines of the centred result panel, shared by paint() in state 5 and by the static
	 * paintLoot().
	 */
	static String[] messages;
	/**
	 * Built by showLevelUp() or showAutoLevelUp() for one member; update() shows it while
	 * resultState is 0 to 3.
	 */
	static String levelUpMessage;
	/**
	 * Top-left corner of the result panel, centred on the 176x208 screen by the code that fills
	 * messages.
	 */
	private static int messageX;
	private static int messageY;
	/**
	 * Chosen by showVictory() or showDefeat(); in state 5 it decides whether the confirm keys go
	 * on to level-ups or to scene 3.
	 */
	boolean won = true;
	
	/**
	 * For scripted fights this is the argument; for random encounters buildEnemies() replaces it
	 * with the first enemy's id. It selects the drop table, and the value 52 enables the fixed
	 * formation and the full-party rules.
	 */
	public int battleId;
	
	/**
	 * Six (x, y) slots for enemies, two columns of three; pair k sits at [2k] and [2k+1], and
	 * buildEnemies() chooses pairs by enemy count.
	 */
	private final int[] enemySlotCoords = {
		45, 75,
		35, 115,
		25, 155, 
		80, 75,
		70, 115, 
		60, 155	
	};
	
	/**
	 * A row of four slots at y 108, spaced 15 pixels apart; useSkill() moves members here for the
	 * group skills 73 to 88.
	 */
	private final int[] rowSlotCoords = {
		101,108,		
		116,108,		
		131,108,		
		146,108,		
	};
	
	/**
	 * Default party slots along a diagonal; one member uses pair 1, two members use pairs 1 and 2,
	 * and three or four use pairs from 0 when no formation changes them.
	 */
	private final int[] partySlotCoords = {
		116, 70, 
		126, 95,
		136, 120,
		146, 145
	};
	
	/**
	 * Slots for formation ids 8 to 10; formationSlotsB serves ids 11 to 13 and formationSlotsC ids
	 * 14 to 16, each indexed by party slot like partySlotCoords.
	 */
	private final int[] formationSlotsA = {
		111, 70,
		121, 145,
		131, 95,
		141, 120		
	};
	
	private final int[] formationSlotsB = {
		111, 95,
		121, 120,
		131, 70,
		141, 145		
	};
	
	private final int[] formationSlotsC = {
		111, 75,
		121, 115,
		131, 155,
		146, 115		
	};
	
	/**
	 * Member whose turn it is. nextTurn() compares it with party.length - 1 to decide whether the
	 * enemies move next.
	 */
	int selectedPartyIndex;
	
	/**
	 * Party index targeted by an enemy attack (through selectTarget()), an ally skill chosen in
	 * state 8, or an item in state 12.
	 */
	int selectedTargetIndex;
	
	/**
	 * Cycles 0..3 and is added to the arrow's x, so the target arrow shakes by a few pixels.
	 */
	private int blinkTick;
	
	/**
	 * Offset of the highlighted tab from the top-left of the centred fightWordImage, set by
	 * setCursor().
	 */
	private int selectX;
	private int selectY;
	/**
	 * Vertical part of the dash in state 9: 1 moves up by 10 pixels a frame, 2 moves down, 0 means
	 * the member is already on the target's row.
	 */
	private int moveDirection;
	
	private int aliveCount = 0;
	/**
	 * Rolled against the attacker's critRate before each damage calculation; calcDamage() doubles
	 * the damage while it is true.
	 */
	private boolean critical;
	/**
	 * Dodge roll of the party member being hit. calcDamage() zeroes enemy-attack damage when it is
	 * true, and states 3 and 7 push the target back 15 pixels instead of 10.
	 */
	private boolean evaded;
	/**
	 * Set by nextTurn(); on the next state-8 frame the selection moves one member forward, and the
	 * flag stays set while that member is down and the revive question is shown.
	 */
	private boolean selectingNext = false;
	/**
	 * When 0, state 8 picks an ally as a skill target (set by useSkill() for target type 4); any
	 * other value means state 8 picks the member who acts next.
	 */
	private int targetMode;
	
	/**
	 * -1 shows the result panel, 0 to 3 is the member whose level-up message is shown, 4 leaves
	 * the battle, and settleAuto() sets -2.
	 */
	static int resultState;
	
	/**
	 * Counts frames: after 12 frames in state 3 the enemy's attack is marked done, and after 13
	 * frames in state 10 advanceBattle() runs.
	 */
	private int frameCounter;

	/**
	 * Wraps after 200. Its value mod 5 makes the menu tab blink, and odd values make flashing
	 * skills cover the field in white.
	 */
	private int animTick;
	/**
	 * Set to 45 when a formation breaks; while it is positive update() only counts it down, which
	 * pauses the battle, and paint() shows the warning popup.
	 */
	private int popupTimer;
	
	/**
	 * Item being used, from state 12 or the revive flow; it is set to null after use or cancel,
	 * and the garbage collector is then requested.
	 */
	Item usingItem;
	/**
	 * Inventory entry found by showReviveQuestion() whose [0] is 2 and [1] is reviveItemId; null
	 * means the party owns none and the item must be bought.
	 */
	private short[] reviveItem;
	short reviveItemId;
	
	/**
	 * Wrapped to 156 pixels; dialogHeight and dialogY place the box on the bottom edge with one
	 * extra line for the yes/no choice.
	 */
	private String[] dialogLines;
	private int dialogY;
	private int dialogHeight;
	
	/**
	 * Set by useSkill() when an affordable skill was chosen, so that confirming in state 1 takes
	 * the skill path. advanceBattle() reuses it to say whether the acting enemy uses a skill.
	 */
	private boolean skillReady;
	
	// Set once a skill's costs and effects are applied, so the frames that wait for a guard skill's
	// status animation do not apply them again.
	private boolean skillApplied;
	
	/**
	 * Where mainEffect is drawn: the chosen enemy or ally for single-target skills, or the field
	 * centre (88, 104) for skills that hit every enemy.
	 */
	private int effectX;
	private int effectY;
	
	/**
	 * Skill being used by a member or an enemy. calcDamage() applies its first effect to any
	 * damage computed while it is non-null.
	 */
	private Skill currentSkill;
	
	/**
	 * Starts at 0 for each battle; showDefeat() and showVictory() widen it to the widest message
	 * line and then add 20 pixels of padding.
	 */
	private int messageWidth = 0;
	private int messageHeight;
	/**
	 * One flag per member, true when gainExp() reported a level gain; showLevelUp() and
	 * showAutoLevelUp() clear one flag per call.
	 */
	private static boolean[] levelUpFlags;
	static boolean lootPending;
	/**
	 * Panel size for paintLoot(), kept static because settleAuto() is static and has no battle
	 * instance.
	 */
	private static int lootWidth;
	private static int lootHeight;
	
	/**
	 * Order matters here: buildEnemies() sets battleId, buildParty() fills party, and only then
	 * can the formation code read both. skillChoices must also exist before setFormation()
	 * searches it.
	 */
	public BattleCanvas(int battleId) {
		
		instance = this;
		
		buildEnemies(battleId);
		
		buildParty();
		
		// Shared by one member's normal-attack effect and by the guard skills' status animations,
		// which executeSkill() waits on.
		hitEffect = new Animation("finjure.bin");
		
		skillChoices = new Vector();
		
		// Formations need at least three members. Battle 52 always uses one named formation;
		// otherwise an unlocked system restores the saved formation or a named default, and a
		// locked one just lays out the slots.
		if (party.length >= 3) {
			if (this.battleId == 52) {
				setFormation(DataTable.getPositionIdByName("\u521d\u7ea7\u96c1\u9635"));
			} else if (Game.screen.formationUnlock > 0) {
				if (Game.formationId == 0) {
					setFormation(DataTable.getPositionIdByName("\u957f\u86c7\u9635"));
				} else {
					setFormation(Game.formationId);
				}
			} else {
				assignSlots();
			}
		} else {
			// With fewer than three members the saved formation id is cleared, so the formation
			// check in update() never sets a formation again.
			Game.formationId = 0;
		}
		
		// 按场景选择背景
		switch(Game.stage.stageId) {
		// The stage id picks one of four backgrounds; paint() also draws a second copy to its
		// right.
		case 2: 
		case 3: 
		case 7:
		case 16:
		case 20:
		case 27:
		case 101:
		case 102:
		case 103:
			backImage = Utils.loadImage("/fight/back0.png");
			break;
		case 4:
		case 9:
		case 15:
		case 18:
		case 19:				
			backImage = Utils.loadImage("/fight/back1.png");
			break;
		case 5:
		case 6:
		case 8:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 17:
		case 21:
		case 22:
		case 23:
		case 24:
			backImage = Utils.loadImage("/fight/back2.png");
			break;
		case 25:
		case 26:
		case 28:
		case 29:
		case 30:
		case 31:
		case 104:
		case 105:
			backImage = Utils.loadImage("/fight/back4.png");
			break;
		}
		
		fightWordImage = Utils.loadImage("/fight/fightword.png");
		
		selectWordImage = Utils.loadImage("/fight/selectword.png");
		
		// The menu opens on tab 2, the entry that leads to choosing an enemy target.
		menuIndex = 2;
		selectX = 56;
		selectY = 37;
		frameCounter = 0;
		// Copies the starting state 13, so targetMode is non-zero and state 8 first works in
		// member-selection mode.
		targetMode = state;
		selectedPartyIndex = 0;
		
		// When the first member is down, the revive question (state 15) opens before anything
		// else.
		if(party[selectedPartyIndex].hp<=0){
			showReviveQuestion();
		}
	}
	
	/**
	 * Fixed battle ids get hand-written enemy lists. For example, 14 gives {14, 13}, 6 gives {7,
	 * 8, 6} and 52 gives {51, 52, 51, 51}; every other id draws a random group from Encounter.
	 */
	private void buildEnemies(int battleId) {
		
		int[] enemyIds;
		
		this.battleId = battleId;
		
		if(battleId == 20 || battleId == 24 || 
				battleId == 39 || battleId == 44 || 
				battleId == 49 || battleId == 50 ) {
			enemyIds = new int[]{ 
				battleId 
			};
		} else if (battleId == 6) {
			enemyIds = new int[] {
					7,
					8,
					battleId
			};
		} else if (battleId == 14) {
			enemyIds = new int[]{
				battleId, 
				battleId - 1				
			};
		} else if (battleId == 30) {
			enemyIds = new int[]{
				battleId				
			};
		} else if (battleId == 35) {
			enemyIds = new int[]{
					battleId				
				};
		} else if (battleId == 52) {
			enemyIds = new int[]{
					battleId - 1,
					battleId,
					battleId - 1,
					battleId - 1	
			};
		} else {
			enemyIds = Encounter.enemyIds();
			// Random encounters take the first enemy's id as battleId, which later picks the drop
			// table in showVictory().
			this.battleId = enemyIds[0];
		}
		
		enemies = new BattleUnit[enemyIds.length];
		for (int i = 0; i < enemies.length; i++) {
			int monsterId = enemyIds[i];
			MonsterData enemyData = new MonsterData((short) monsterId);
			enemies[i] = new BattleUnit();
			// Some monster ids show only the first three or four characters of their data name.
			switch(monsterId) {
			case 6:
			case 13:
			case 14:
			case 28:
			case 29:
			case 30:
				enemies[i].name = enemyData.name.substring(0, 3);
				break;
			case 35:
			case 53:
			case 54:
				enemies[i].name = enemyData.name.substring(0, 4);
				break;
			default:
				enemies[i].name = enemyData.name;
				break;
			}
			enemies[i].monsterId = monsterId;
			
			// 敌人动画
			if (enemies[i].monsterId != -1) {
				// Monster ids without a case here get no sprite.
				switch (enemies[i].monsterId) {
				case 1:
				case 3: 
				case 21:
				case 51:
					enemies[i].sprite = new Animation("fdaobingA.bin");
					break;
				case 2:
				case 4:
				case 8:
				case 22:
				case 26:
					enemies[i].sprite = new Animation("fqiangbing.bin");
					break;
				case 5:
				case 23:
				case 27:
				case 52:
					enemies[i].sprite = new Animation("fjinjia.bin");
					break;					
				case 6:
				case 13:
				case 28:
					enemies[i].sprite = new Animation("fwangziC.bin");
					break;
				case 7:
				case 9:
				case 25:
					enemies[i].sprite = new Animation("fdaobingB.bin");
					break;					
				case 10:
				case 15:
					enemies[i].sprite = new Animation("fcaokou.bin");
					break;
				case 11:
				case 18:
					enemies[i].sprite = new Animation("fliukou.bin");
					break;
				case 12:
				case 19:
					enemies[i].sprite = new Animation("fsztoumu.bin");
					break;
				case 14:
				case 29:
					enemies[i].sprite = new Animation("fwangziB.bin");
					break;
				case 16:
					enemies[i].sprite = new Animation("fsznv.bin");
					break;
				case 17:
					enemies[i].sprite = new Animation("fszjunshi.bin");
					break;
				case 20:
					enemies[i].sprite = new Animation("fsdaiwang.bin");
					break;
				case 24:
					enemies[i].sprite = new Animation("fyuchun.bin");
					break;
				case 30:
					enemies[i].sprite = new Animation("fwangziA.bin");
					break;
				case 31:
					enemies[i].sprite = new Animation("fmdizi.bin");
					break;
				case 32:
					enemies[i].sprite = new Animation("fmxintu.bin");
					break;
				case 33:
					enemies[i].sprite = new Animation("fmshizhe.bin");
					break;
				case 34:
					enemies[i].sprite = new Animation("fmtangzhu.bin");
					break;
				case 35:
					enemies[i].sprite = new Animation("fmteshiA.bin");
					break;
				case 36:
				case 45:
					enemies[i].sprite = new Animation("fqingshe.bin");
					break;
				case 37:
				case 46:
					enemies[i].sprite = new Animation("fheishe.bin");
					break;
				case 38:
				case 48:
					enemies[i].sprite = new Animation("fshuangshe.bin");
					break;
				case 39:
				case 47:
					enemies[i].sprite = new Animation("fbaimang.bin");
					break;
				case 40:
				case 55:
					enemies[i].sprite = new Animation("fweidui.bin");
					break;
				case 41:
				case 56:
					enemies[i].sprite = new Animation("fhufa.bin");
					break;
				case 42:
				case 57:
					enemies[i].sprite = new Animation("fkulou.bin");
					break;
				case 43:
				case 58:
					enemies[i].sprite = new Animation("fshenming.bin");
					break;
				case 44:
					enemies[i].sprite = new Animation("fshengmu.bin");
					break;
				case 49:
					enemies[i].sprite = new Animation("fqinwang.bin");
					break;
				case 50:
					enemies[i].sprite = new Animation("fjiaozhu.bin");
					break;
				case 53:
					enemies[i].sprite = new Animation("fmteshiB.bin");
					break;
				case 54:
					enemies[i].sprite = new Animation("fmteshiC.bin");
					break;
				}
			}
			
			// 敌人属性
			enemies[i].hp = enemyData.stats[4];
			enemies[i].maxHp = enemies[i].hp;
			enemies[i].baseAttack = enemyData.stats[0];
			enemies[i].attack = enemies[i].baseAttack;
			enemies[i].baseDefense = enemyData.stats[1];
			enemies[i].defense = enemies[i].baseDefense;
			enemies[i].critRate = enemyData.stats[11];
			enemies[i].status = 0;
			// Each new array is replaced straight away, so the unit refers to the MonsterData
			// skill arrays themselves.
			enemies[i].skillIds = new short[enemyData.skillIds.length];
			enemies[i].skillIds = enemyData.skillIds;
			enemies[i].skillRates = new byte[enemyData.skillRates.length];
			enemies[i].skillRates = enemyData.skillRates;
			
			// 敌人站位
			if (enemies.length == 1) {
				enemies[i].homeX = enemySlotCoords[2];
				enemies[i].homeY = enemySlotCoords[3];
			} else if (enemies.length == 2 || enemies.length == 3) {
				// i << 2 is pair 2i, so two or three enemies use pairs 0, 2 and 4: (45, 75), (25,
				// 155), (70, 115).
				enemies[i].homeX = enemySlotCoords[i << 2];
				enemies[i].homeY = enemySlotCoords[(i << 2) + 1];
			} else if (enemies.length == 4) {
				if (i >= 0 && i <= 1) {
					enemies[i].homeX = enemySlotCoords[i << 2];
					enemies[i].homeY = enemySlotCoords[(i << 2) + 1];
				} else {
					// + binds tighter than <<, so the index is (2i - 1) * 2: i = 2 gives [6], the
					// slot (80, 75), and i = 3 gives [10], the slot (60, 155).
					enemies[i].homeX = enemySlotCoords[i + (i - 1) << 1];
					enemies[i].homeY = enemySlotCoords[(i + (i -1) << 1) + 1];
				}
			} else if (enemies.length == 5) {
				// With five enemies the first four take pairs 0 to 3 and the fifth takes the last
				// pair (60, 155).
				if (i >= 0 && i <= 3) {
					enemies[i].homeX = enemySlotCoords[i << 1];
					enemies[i].homeY = enemySlotCoords[(i << 1) + 1];
				} else {
					enemies[i].homeX = enemySlotCoords[enemySlotCoords.length - 2];
					enemies[i].homeY = enemySlotCoords[enemySlotCoords.length - 1];
				}
			} else if (enemies.length == 6) {
				enemies[i].homeX = enemySlotCoords[i << 1];
				enemies[i].homeY = enemySlotCoords[(i << 1) + 1];
			}	
			// Each unit starts at its home slot; attacks move x and y, and the code puts them back
			// to home afterwards.
			enemies[i].x = enemies[i].homeX;
			enemies[i].y = enemies[i].homeY;
		}
	}
	
	/**
	 * Builds one BattleUnit per saved character in the same order, so party[i] and
	 * Game.progress.characters element i refer to the same member.
	 */
	private void buildParty() {
		party = new BattleUnit[Game.progress.characters.size()];
		for (int i = 0; i < party.length; i++) {
			party[i] = new BattleUnit();
			
			Role player;
			player = (Role) Game.progress.characters.elementAt(i);
			party[i].name = player.name;
			// monsterId -1 marks a party member; drawValueChange() and the reward code tell the
			// two sides apart by it.
			party[i].monsterId = -1;

			if (party[i].monsterId == -1) {
				// The sprite comes from the role id looked up by name; ids outside 1 to 6 get
				// none.
				switch (DataTable.getRoleIdByName(party[i].name)) {
				case 1:
					party[i].sprite = new Animation("flong.bin");
					break;
				case 2:
					party[i].sprite = new Animation("fling.bin");
					break;
				case 3:
					party[i].sprite = new Animation("fning.bin");
					break;
				case 4:
					party[i].sprite = new Animation("fqing.bin");
					break;
				case 5:
					party[i].sprite = new Animation("fllady.bin");
					break;
				case 6:
					party[i].sprite = new Animation("fdshi.bin");
					break;
				}
			}
			
			// Only parties of one or two are placed here; larger parties are placed by
			// setFormation() or assignSlots() from the constructor.
			if (party.length == 1) {
				party[i].homeX = partySlotCoords[2];
				party[i].homeY = partySlotCoords[3];
			} else if (party.length == 2) {
				party[i].homeX = partySlotCoords[(i + 1) << 1];
				party[i].homeY = partySlotCoords[((i + 1) << 1) + 1];
			}			
			
			party[i].x = party[i].homeX;
			party[i].y = party[i].homeY;

			// Role stats map as: [3] hp, [4] maxHp, [5] mp, [6] maxMp, [12] rage, [13] maxRage,
			// [7] attack, [8] defense, [14] crit rate and [16] dodge rate.
			party[i].hp = player.stats[3];
			party[i].maxHp = player.stats[4];
			party[i].mp = player.stats[5];
			party[i].maxMp = player.stats[6];
			party[i].rage = player.stats[12];
			party[i].maxRage = player.stats[13];

			party[i].baseAttack = player.stats[7];
			party[i].baseDefense = player.stats[8];
			party[i].attack = party[i].baseAttack;
			party[i].defense = party[i].baseDefense;
			party[i].critRate = player.stats[14];
			party[i].dodgeRate = player.stats[16];

			// Sets the starting pose from hp, so a member already at 0 hp shows as fallen.
			updateUnitState(party[i]);
		}
	}

	/**
	 * 按人数与阵法安排我方站位
	 */
	private void assignSlots() {
		// Also moves every member's x and y back to home, which cancels any shift left over from
		// an attack or a group-skill row.
		for (int i = 0; i < party.length; i++) {
			
			if (party.length == 1) {
				party[i].homeX = partySlotCoords[2];
				party[i].homeY = partySlotCoords[3];
			} else if (party.length == 2) {
				party[i].homeX = partySlotCoords[(i + 1) << 1];
				party[i].homeY = partySlotCoords[((i + 1) << 1) + 1];
			} else if (party.length == 3 || party.length == 4) {
				
				// Formation ids 1 to 7 keep the default line, 8 to 10 use slots A, 11 to 13 slots
				// B and 14 to 16 slots C; any other id leaves the home slot unchanged.
				if (formation != null) {
					switch (formation.id) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						party[i].homeX = partySlotCoords[i << 1];
						party[i].homeY = partySlotCoords[(i << 1) + 1];		
						break;					
					case 8:
					case 9:
					case 10:
						party[i].homeX = formationSlotsA[i << 1];
						party[i].homeY = formationSlotsA[(i << 1) + 1];	
						break;					
					case 11:
					case 12:
					case 13:
						party[i].homeX = formationSlotsB[i << 1];
						party[i].homeY = formationSlotsB[(i << 1) + 1];	
						break;					
					case 14:
					case 15:
					case 16:
						party[i].homeX = formationSlotsC[i << 1];
						party[i].homeY = formationSlotsC[(i << 1) + 1];	
						break;
					}
					
				} else {
					// With no formation, three or four members stand on the default diagonal slots
					// in party order.
					party[i].homeX = partySlotCoords[i << 1];
					party[i].homeY = partySlotCoords[(i << 1) + 1];
				}
			}

			// x and y follow the home slot that was just set.
			party[i].x = party[i].homeX;
			party[i].y = party[i].homeY;
		}
	}
	
	/**
	 * 绘制单个角色的详细状态栏
	 */
	private void drawUnitPanel(Graphics g, int selected) {
		
		// Draws the wide status panel for one member: a name card and three 105-pixel bars for hp,
		// mp and rage, each with its number at x 150.
		g.setColor(15060644);
		g.fillRect(8, headerHeight + panelHeight, 39, 42);
	
		g.setFont(Game.font);
		g.setColor(150004);
		// Names that contain one fixed string drop their first character, and names that contain
		// another keep only two characters, so they fit the 39-pixel card.
		if (party[selected].name.indexOf("\u9f99\u626c") >= 0) {
			g.drawString(party[selected].name.substring(1),
					9, headerHeight + panelHeight, 0);			
		} else if (party[selected].name.indexOf("\u8001\u677f") >= 0) {
			g.drawString(party[selected].name.substring(0, 2),
					9, headerHeight + panelHeight, 0);			
		} else {
			g.drawString(party[selected].name,
					9, headerHeight + panelHeight, 0);
		}
		
		for (int i = 0; i < 3; i++) {
			g.setColor(7430490);
			g.fillRect(55, headerHeight + panelHeight + 2 + i * 13, 105, 11);
			
			g.setColor(4529154);
			g.drawRect(55, headerHeight + panelHeight + 2 + i * 13, 105, 11);
		}
		
		// 生命
		g.setClip(56, headerHeight + panelHeight + 3, 
				103 * party[selected].hp / party[selected].maxHp, 9);
		// The gradient is always drawn 103 pixels wide; the clip set just before trims it to 103 *
		// hp / maxHp, so hp 50 of 200 shows 25 pixels. maxHp, maxMp and maxRage must not be 0,
		// since integer division by zero throws.
		Utils.drawColorGradient(g, 16713216, 16249094, 56, headerHeight + panelHeight + 3, 103, 9, true);
		
		// 内力
		g.setClip(56, headerHeight + panelHeight + 3 + 13, 103 * party[selected].mp
				/ party[selected].maxMp, 9);
		Utils.drawColorGradient(g, 6911, 522958, 56, headerHeight + panelHeight + 3 + 13, 103, 9, true);

		// 怒气
		g.setClip(56, headerHeight + panelHeight + 3 + 26, 103 * party[selected].rage
				/ party[selected].maxRage, 9);
		Utils.drawColorGradient(g, 4456489, 16706036, 56, headerHeight + panelHeight + 3 + 26, 103, 9, true);

		// The numbers are drawn after the last clip, so they share the rage bar's clip; only the
		// hp number sits inside its own row.
		Game.screen.drawNumber(g, party[selected].hp, 
				150, headerHeight + panelHeight + 5, 1);
		Game.screen.drawNumber(g, party[selected].mp, 
				150, headerHeight + panelHeight + 5 + 13, 1);
		Game.screen.drawNumber(g, party[selected].rage, 
				150, headerHeight + panelHeight + 5 + 26, 1);
	}
	
	/**
	 * 设置菜单光标位置
	 */
	protected final void setCursor(int index) {
		// Tabs 0 to 4 sit in a row at y 36, 21 pixels apart; 5 and 6 sit above and below tab 2's
		// column. The menu therefore forms a cross around tab 2.
		switch(index) {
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
			selectX = 55;
			selectY = 12;
			break;
		case 6:
			selectX = 55;
			selectY = 61;
			break;
		}
	}
	
	/**
	 * Type 0 draws a 15x12 triangle pointing right, with its tip at x + 15; any other type points
	 * left.
	 */
	private static void drawArrow(Graphics g, int x, int y, int arrowType) {
		if (arrowType == 0) {
			g.setColor(1670118);
			g.fillTriangle(x, y, x + 15, y + 6, x, y + 12);
		} else {
			g.setColor(1670118);
			g.fillTriangle(x + 15, y, x, y + 6, x + 15, y + 12);
		}
	}

	/**
	 * 绘制单位的数值变化
	 */
	private void drawValueChange(Graphics g, BattleUnit unit, int type, boolean hit) {
		// Party members can show an hp, mp or rage change chosen by type. When hit is true the
		// number is drawn lower with style 2, otherwise higher with style 3. Enemies show only hp
		// changes, 18 pixels to the right.
		if (unit.monsterId == -1) {
			if (type == 0) {
				if (unit.hpChange != 0) {
					if (hit) {
						Game.screen.drawNumber(g, unit.hpChange, unit.x, 
								unit.y + unit.numberOffset - 55, 2);
					} else {
						Game.screen.drawNumber(g, unit.hpChange, unit.x, 
								unit.y - unit.numberOffset - 45, 3);
					}
				} else if (state == 3 || state == 7) {
					// A member with no hp change during an enemy attack (states 3 and 7) gets a
					// fixed text at its home slot, because an evaded hit has hpChange 0.
					g.setFont(Game.font);
					Utils.drawOutlinedString(g, "\u5931\u8bef", unit.homeX, 
							unit.homeY + unit.numberOffset - 55, 17, 
									0, 16777215);
				}				
			} else if (type == 1) {
				if (unit.mpChange != 0) {
					if (hit) {
						Game.screen.drawNumber(g, unit.mpChange, unit.x, 
								unit.y + unit.numberOffset - 55, 2);
					} else {
						Game.screen.drawNumber(g, unit.mpChange, unit.x, 
								unit.y - unit.numberOffset - 45, 3);
					}					
				}
			} else if (type == 2) {
				if (unit.rageChange != 0) {
					if (hit) {
						Game.screen.drawNumber(g, unit.rageChange, unit.x, 
								unit.y + unit.numberOffset - 55, 2);
					} else {
						Game.screen.drawNumber(g, unit.rageChange, unit.x, 
								unit.y - unit.numberOffset - 45, 3);
					}					
				}
			}
		} else {
			if (unit.hpChange != 0) {			
				Game.screen.drawNumber(g, unit.hpChange, unit.x + 18, 
						unit.y + unit.numberOffset - 65, 2);
			}
		}
	}

	/**
	 * Draws the fixed frame, then returns early in states 5 and 13; otherwise it draws the
	 * formation image, the status bar, the units and the overlay for the current state.
	 */
	public final void paint(Graphics g) {
		
		// The second copy uses transform 2 and starts at the first image's width, so a narrow
		// background still covers the 176-pixel screen.
		g.drawImage(backImage, 0, headerHeight, 0);
		Utils.drawImageTransformed(g, backImage, backImage.getWidth(), headerHeight, 
				0, 0, backImage.getWidth(), backImage.getHeight(), 2);
		
		// The header strip and the footer behind the status cards are filled first, so the cards
		// drawn later sit on top.
		g.setColor(12357708);
		g.fillRect(0, 0, 176, headerHeight);
		g.fillRect(0, headerHeight + panelHeight - 1, 
				176, 208 - headerHeight - panelHeight + 1);
		g.setColor(5246721);
		g.drawRect(0, 0, 175, headerHeight - 1);
		g.drawRect(0, headerHeight + panelHeight - 1, 175, 208 - headerHeight - panelHeight);
	
		// The result screen draws only the message panel (while resultState is -1) and the
		// overlay, with no units.
		if (state == 5) {
			
			if (resultState == -1) {
				
				Game.screen.drawPanel(g, messageX, messageY, 
						messageWidth, messageHeight, 0);
				
				g.setClip(0, 0, 176, 208);
				g.setColor(16777215);
				for (int i = 0; i < messages.length; i++) {
					g.drawString(messages[i],
							88, messageY + 10 + Game.lineHeight * i, 
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			
			if (Game.screen.overlayOpen) {
				Game.screen.drawOverlay(g);
			}
			
			return;
		} else if (state == 13) {
			// State 13 hands the whole screen to Game.screen's menu.
			Game.screen.drawMenu(g);
			return;
		}
		
		// The formation picture slides left by transitionOffset during group skills. The picture
		// for one named formation is drawn at a different spot.
		if (formation != null) {
			if (formation.name.substring(2).equals("\u4e7e\u5764\u9635")) {
				g.drawImage(formationImage, 78 - transitionOffset, 72, 0);
			} else {
				g.drawImage(formationImage, 88 - transitionOffset, 57, 0);	
			}
		}
		
		// 底部状态栏
		if (state != 8 && state != 0) {
			// States 0 and 8 show the wide panel for the acting member and state 12 for the item
			// target; every other state shows one small card per member, 40 pixels apart.
			if (state == 12) {
				drawUnitPanel(g, selectedTargetIndex);
			} else if (party != null) {
				for (int i = 0; i < party.length; i++) {
					
					g.setColor(15060644);
					g.fillRect(8 + i * 40, headerHeight + panelHeight, 39, 42);
				
					g.setFont(Game.font);
					g.setColor(150004);
					if (party[i].name.indexOf("\u9f99\u626c") >= 0) {
						g.drawString(party[i].name.substring(1),
								9 + i * 40, headerHeight + panelHeight, 0);			
					} else if (party[i].name.indexOf("\u8001\u677f") >= 0) {
						g.drawString(party[i].name.substring(0, 2),
								9 + i * 40, headerHeight + panelHeight, 0);			
					} else {
						g.drawString(party[i].name,
								9 + i * 40, headerHeight + panelHeight, 0);
					}
					
					g.setColor(7430490);
					g.fillRect(13 + i * 40, headerHeight + panelHeight + 24, 30, 4);
					g.setColor(4529154);
					g.drawRect(13 + i * 40, headerHeight + panelHeight + 24, 30, 4);
					g.setColor(16722944);
					// Bar widths scale to 29 pixels: hp 120 of 240 gives 14.
					g.fillRect(14 + i * 40, headerHeight + panelHeight + 25, 
							29 * party[i].hp / party[i].maxHp, 3);
					
					g.setColor(7430490);
					g.fillRect(13 + i * 40, headerHeight + panelHeight + 30, 30, 4);
					g.setColor(4529154);
					g.drawRect(13 + i * 40, headerHeight + panelHeight + 30, 30, 4);
					g.setColor(85491);
					g.fillRect(14 + i * 40, headerHeight + panelHeight + 31, 
							29 * party[i].mp / party[i].maxMp, 3);
					
					g.setColor(7430490);
					g.fillRect(13 + i * 40, headerHeight + panelHeight + 36, 30, 4);
					g.setColor(4529154);
					g.drawRect(13 + i * 40, headerHeight + panelHeight + 36, 30, 4);
					g.setColor(7012408);
					g.fillRect(14 + i * 40, headerHeight + panelHeight + 37, 
							29 * party[i].rage / party[i].maxRage, 3);
					
					// Resets the clip after each card so later drawing covers the whole screen.
					g.setClip(0, 0, 176, 208);
				}
			}
		} else {
			drawUnitPanel(g, selectedPartyIndex);
		}
		
		// During an enemy attack (state 3) the party is drawn first so the attacker appears over
		// its target; in the other states enemies go first.
		if (state == 3) {
			for (int i = 0; i < party.length; i++) {
				party[i].paint(g);
			}
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].paint(g);
			}		
		} else {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].paint(g);
			}
			for (int i = 0; i < party.length; i++) {
				// One named member's normal attack draws hitEffect on its target, to match the
				// play() in executeAttack().
				if (party[i].name.equals("\u6155\u51dd") && party[i].target != null) {
					hitEffect.draw(hitEffectId, 
							g, party[i].target.x, 
							party[i].target.y);
				}
				party[i].paint(g);
			}
		}
		
		// Item targeting shows the arrow on the chosen member and any pending change numbers for
		// the whole party.
		if (12 == state) {
			
			drawArrow(g, party[selectedTargetIndex].x - 30 + blinkTick,
					party[selectedTargetIndex].y - 30, 0);
			
			for (int i = 0; i < party.length; i++) {
				drawValueChange(g, party[i], 0, false);
				drawValueChange(g, party[i],	1, false);
				drawValueChange(g, party[i], 2, false);				
			}
		} else if (8 == state) {
			// In ally-skill mode the arrow marks the chosen target, otherwise the member who is
			// about to act.
			if (targetMode == 0) {
				drawArrow(g, party[selectedTargetIndex].x - 30 + blinkTick,
						party[selectedTargetIndex].y - 30, 0);
			} else {
				drawArrow(g, party[selectedPartyIndex].x - 30 + blinkTick,
						party[selectedPartyIndex].y - 30, 0);
			}
		} else if (state == 0) {
			
			// Centres fightWordImage. selectWordImage is a strip cut into one frame per entry of
			// tabNames, and menuIndex picks the frame drawn at the cursor.
			int width = 176 - fightWordImage.getWidth();
			int height = 208 - fightWordImage.getHeight();
			int frameWidth = selectWordImage.getWidth()
					/ tabNames.length;
			
			g.drawImage(fightWordImage, width >> 1, height >> 1, 0);
			// The tab is drawn on 2 of every 5 ticks, which makes it blink.
			if (animTick % 5 == 0 || animTick % 5 == 1) {
			
				Utils.drawImageTransformed(g, selectWordImage, 
						(width >> 1) + selectX, 
						(height >> 1) + selectY, 
						menuIndex * frameWidth, 0, frameWidth, 
						selectWordImage.getHeight(), 0);
			}
		} else if (1 == state) {
			
			// Shows the targeted enemy's name in the header and a left-pointing arrow to its
			// right.
			int y = headerHeight;
			
			Utils.drawOutlinedString(g, enemies[enemyCursor].name, 
					5, y, 0, 0, 16777215);
				
			drawArrow(g, enemies[enemyCursor].x + 15 + blinkTick,
					enemies[enemyCursor].y - 30, 1);
			
		} else if (state == 4) {
			// Target type 2 is one enemy, 3 is every enemy, 4 is one ally and 5 is every ally;
			// each draws its effects where the damage or healing lands.
			switch(currentSkill.targetType) {
			case 2:
				
				if (mainEffect != null) {
					mainEffect.draw(mainEffectId, g, effectX, effectY);
				}
				
				if (attackEffect != null) {
					attackEffect.draw(attackEffectId, 
							g, party[selectedPartyIndex].target.x, 
							party[selectedPartyIndex].target.y);
				}
				
				if (extraEffect != null) {
					extraEffect.draw(extraEffectId, 
							g, party[selectedPartyIndex].x,  
							party[selectedPartyIndex].y);
				}	
				
				drawValueChange(g, party[selectedPartyIndex].target, 0, true);
				drawValueChange(g, party[selectedPartyIndex], 0, false);
				
				// 闪屏
				switch(currentSkill.id) {
				case 77:
				case 78:
				case 79:
				case 83:
				case 84:
				case 85:
					if (animTick % 2 == 1) {
						g.setColor(16777215);
						g.fillRect(0, headerHeight, 176, panelHeight);
					}				
					break;
				}
				
				break;
				
			case 3:
				
				if (mainEffect != null) {
					mainEffect.draw(mainEffectId, g, effectX, effectY);
				}
				
				// Only living enemies get the hit animation and a damage number.
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].hp > 0) {
						if (attackEffect != null) {			
							attackEffect.draw(attackEffectId,
									g, enemies[i].x, enemies[i].y);
						}
						
						drawValueChange(g, enemies[i], 0, true);
					}
				}
				
				if (extraEffect != null) {
					extraEffect.draw(extraEffectId, 
							g, party[selectedPartyIndex].x,  
							party[selectedPartyIndex].y);
				}
				
				// 闪屏
				switch(currentSkill.id) {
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
					if (animTick % 2 == 1) {
						g.setColor(16777215);
						g.fillRect(0, headerHeight, 176, panelHeight);
					}				
					break;
				}
				
				break;
				
			case 4:
				
				if (mainEffect != null) {
					mainEffect.draw(mainEffectId, g, effectX, effectY);
				}
				
				// Ally skills show the target's hp, mp and rage changes, whichever are non-zero.
				drawValueChange(g, party[selectedTargetIndex], 0, false);
				drawValueChange(g, party[selectedTargetIndex], 1, false);
				drawValueChange(g, party[selectedTargetIndex], 2, false);	
				
				break;
			case 5:
				// Every living member gets the main effect and its own change numbers.
				for (int i = 0; i < party.length; i++) {
					if (party[i].hp > 0) {
						
						if (mainEffect != null) {
							mainEffect.draw(mainEffectId, g, party[i].x, party[i].y);	
						}	
						
						drawValueChange(g, party[i], 0, false);
						drawValueChange(g, party[i], 1, false);
						drawValueChange(g, party[i], 2, false);	
					}
				}
				break;
			}
			
		} else if (state == 7) {
			// An enemy skill shows its effect on one target or on each living member, with the
			// damage numbers set up by advanceBattle().
			if (currentSkill.targetType == 2) {
				
				mainEffect.draw(mainEffectId, g, effectX, effectY);
				
				drawValueChange(g, enemies[actorIndex].target, 0, true);
			} else if (currentSkill.targetType == 3) {
				for (int i = 0; i < party.length; i++) {
					// Fallen members take no damage, so they get no number and no miss text.
					if (party[i].hp > 0) {
						mainEffect.draw(mainEffectId, g, party[i].x, party[i].y);	
						drawValueChange(g, party[i], 0, true);	
					}
				}
			}
		} else if (state == 2) {
			
			// After a normal attack the target's damage and the attacker's life-drain heal are
			// shown, if a target is set.
			if (party[selectedPartyIndex].target != null) {
				drawValueChange(g, party[selectedPartyIndex].target, 0, true);
				drawValueChange(g, party[selectedPartyIndex], 0, false);
			}
			
		} else if (state == 3) {
			// Never reached, since state 3 is handled by the branch near the top of this chain.
			drawValueChange(g, enemies[actorIndex].target, 0, true);
		} else if (state == 15 || state == 16) {
			
			// The revive question (15) and the give-up prompt (16) share a bottom dialog box with
			// a yes/no choice.
			Game.screen.drawPanel(g, 0, dialogY, 176, dialogHeight, 0);
			
			g.setFont(Game.font);
			g.setColor(16777215);
			for (int i = 0; i < dialogLines.length; i++) {
				g.drawString(dialogLines[i], 10, 
						dialogY + 10 + i * Game.lineHeight, 
						Graphics.LEFT | Graphics.TOP);
			}
			
			Game.drawChoice(g, "\u662f", "\u5426", 0);
		}
		
		// 人数不足提示
		if (popupTimer > 0) {
			// The warning is wrapped again on every frame while popupTimer runs; the box is sized
			// to the widest line plus 16 pixels and centred.
			String[] lines = Utils.wrapText(Game.font, 
					"\u6218\u961f\u4eba\u6570\u4e0d\u8db3\u4e09\u4eba\uff0c\u65e0\u6cd5\u4f7f\u7528\u9635\u6cd5", 160);
			int popupWidth = 0;
			for (int i = 0; i < lines.length; i++) {
				int lineWidth = Game.font.stringWidth(lines[i]);
				if (lineWidth > popupWidth) {
					popupWidth = lineWidth;
				}
			}
			popupWidth += 16;
			int popupHeight = lines.length * Game.lineHeight + 16;
			int popupX = (176 - popupWidth) >> 1;
			int popupY = (208 - popupHeight) >> 1;
			Game.screen.drawPanel(g, popupX, popupY, popupWidth, popupHeight, 0);
			g.setColor(16777215);
			g.setFont(Game.font);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], popupX + 8, 
						popupY + 8 + i * Game.font.getHeight(), 
						Graphics.LEFT | Graphics.TOP);
			}
		}
		
		if (Game.screen.overlayOpen) {
			Game.screen.drawOverlay(g);
		}
	}
	
	// 阵法图片滑入的偏移
	private int transitionOffset;
	
	/**
	 * Syncs music, lets an open overlay take a whole frame, advances the formation slide, pauses
	 * for the popup, keeps the formation in step with living members, then runs the current state.
	 */
	public final void update() {
		
		// Music follows Game.screen.musicState on every frame, except on the result screen.
		if(Game.screen.music != null && state != 5) {
			if(Game.screen.musicState > 0) {
				Game.screen.music.play();	
			} else {
				Game.screen.music.stop();
			}
		}
		
		// An open overlay is closed and nothing else runs this frame, so a single frame shows it.
		if (Game.screen.overlayOpen) {
			Game.screen.closeOverlay();
			return;
		}
		
		// The slide moves 4 pixels a frame. transitionOffset holds exactly 100 for one frame (the
		// 25th step) before it is reset, and executeSkill() applies group damage on that frame.
		if (transitioning) {
			transitionOffset += 4;
			if (transitionOffset > 100) {
				transitionOffset = 0;
				transitioning = false;
				assignSlots();
			}
		}
		
		// While the popup counts down the battle stands still.
		if (popupTimer > 0) {
			popupTimer--;
			return;
		}
		
		// 存活人数不足三人时撤阵，恢复后重新布阵
		if(Game.screen.formationUnlock > 0 && party != null) {
			// aliveCount is counted again on every frame from hp.
			aliveCount = 0;
			for (int i = 0; i < party.length; i++) {
				if (party[i].hp > 0) {
					++aliveCount;
				}
			}
			
			// With a saved formation, dropping below three living members breaks it and starts the
			// popup; getting back to three or more, for example after a revive, sets it again.
			if (party.length >= 3) {
				if (Game.formationId != 0) {
					if (aliveCount < 3 && formation != null) {
						popupTimer = 45;
						
						dismissFormation();
					} else if (aliveCount >= 3 && formation == null) {
						setFormation(Game.formationId);
					}
				}
			}
		}

		// resultState 0 to 3 keeps showing that member's level-up text. At 4 the game moves to a
		// random scene from 2 to 6 and the battle returns to state 13.
		if (state == 5) {
			switch(resultState) {
			case 0:
			case 1:
			case 2:
			case 3:	
				Game.screen.showText(levelUpMessage, 1);
				break;
			case 4:
				Game.screen.setSceneSilent(Utils.randomInt(2, 6), false);
				state = 13;
				break;
			}
			
			// Keys 32768 or 64 on the main panel go on to level-ups after a win or to scene 3
			// after a loss.
			if (Game.keyHeld(32768) || Game.keyHeld(64)) {
				if (won) {
					if (resultState == -1) {
						showLevelUp();
						return;
					}
				} else {
					if (resultState == -1) {
						Game.screen.setScene(3, 0);
					}
				}
			}
			
			return;
		} else if (state == 13) {
			Game.screen.tick();
			return;
		}
		
		// State is checked again after each enemy update and after the party updates, so once the
		// battle ends nothing else in this frame runs.
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i].update();
				if (state == 5) {
					return; 
				}
			}
		}
		if(BattleCanvas.this.party != null) {
			for (int i = 0; i < BattleCanvas.this.party.length; i++) {
				BattleCanvas.this.party[i].update();
			}
		}
		
		if (state == 5) {
			return;
		}
		
		switch(state) {

		// 主菜单
		case 0:
			// Drives the blinking tab drawn by paint().
			animTick++;
			if (animTick > 200) {
				animTick = 0;
			}
			
			// While Game.screen.shopOpen is set, confirming only registers the formation's first
			// skill name and opens scene 17.
			if (Game.screen.shopOpen) {
				if (Game.keyHeld(32768) 
						|| Game.keyHeld(64)) {
					boolean found = false;
					// The formation's first skill name is stored once in skillChoices, so it is
					// never duplicated.
					String name = new Skill(formation.skillIds[0]).name;
					if (skillChoices.size() != 0) {
						for (int i = 0; i < skillChoices.size(); i++) {
							String choice = (String) skillChoices.elementAt(i);
							if (choice.equals(name)) {
								found = true;
								break;
							}
						}
					}
					if (!found) {
						skillChoices.addElement(name);
					}	
					Game.screen.pendingScene = 17;
					Game.screen.enterScene(17);
				}
			} else {
			
				// Keys 16384 or 128 step right through tabs 0 to 4 and wrap; from tab 5 or 6 they
				// go to tab 3.
				if (Game.keyHeld(16384) || Game.keyHeld(128)) {
					switch(menuIndex) {
					case 0:
						menuIndex = 1;
						setCursor(menuIndex);
						break;
					case 1:
						menuIndex = 2;
						setCursor(menuIndex);
						break;
					case 2:
					case 5:
					case 6:
						menuIndex = 3;
						setCursor(menuIndex);
						break;
					case 3:
						menuIndex = 4;
						setCursor(menuIndex);
						break;
					case 4:
						menuIndex = 0;
						setCursor(menuIndex);
						break;
					}
				} else if (Game.keyHeld(8192) || Game.keyHeld(32)) {
					// Keys 8192 or 32 step the other way; from tab 5 or 6 they go to tab 1.
					switch(menuIndex) {
					case 0:
						menuIndex = 4;
						setCursor(menuIndex);
						break;
					case 1:
						menuIndex = 0;
						setCursor(menuIndex);
						break;
					case 2:
					case 5:
					case 6:
						menuIndex = 1;
						setCursor(menuIndex);
						break;
					case 3:
						menuIndex = 2;
						setCursor(menuIndex);
						break;
					case 4:
						menuIndex = 3;
						setCursor(menuIndex);
						break;
					}
				} else if (Game.keyHeld(2048) || Game.keyHeld(8)) {
					// Keys 2048 or 8 go from the row to tab 5, then to 6, then back to 2; keys
					// 4096 or 512 run the same loop the other way.
					switch(menuIndex) {
					case 0: 
					case 1:
					case 2:
					case 3: 
					case 4:
						menuIndex = 5;
						setCursor(menuIndex);
						break;
					case 5:
						menuIndex = 6;
						setCursor(menuIndex);
						break;
					case 6:
						menuIndex = 2;
						setCursor(menuIndex);
						break;
					}
				} else if (Game.keyHeld(4096) || Game.keyHeld(512)) {
					switch(menuIndex) {
					case 0: 
					case 1:
					case 2:
					case 3: 
					case 4:
						menuIndex = 6;
						setCursor(menuIndex);
						break;
					case 5:
						menuIndex = 2;
						setCursor(menuIndex);
						break;
					case 6:
						menuIndex = 5;
						setCursor(menuIndex);
						break;
					}
				} else if (Game.keyHeld(32768)
						|| Game.keyHeld(64)) {
					// Tabs 0 and 1 open scene 17. Tab 2 starts choosing a target on the first
					// living enemy, with skillReady cleared so a normal attack follows.
					if (menuIndex == 0) {
						Game.screen.pendingScene = 17;
						Game.screen.enterScene(17);
					} else if (menuIndex == 1) {
						Game.screen.pendingScene = 17;
						Game.screen.enterScene(17);
					} else if (menuIndex == 2) {
						state = 1;
						skillReady = false;
						
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemyCursor = i;
								break;
							}
						}
					} else if (menuIndex == 3) {
						// The formation tab works only for one named member, with at least three
						// fighters and a formation active; only the message text differs between
						// the failure cases.
						if (party[selectedPartyIndex].name.indexOf("\u5f20\u9f99\u626c") < 0) {
							Game.screen.showText("\u53ea\u6709\u9f99\u626c\u53ef\u4ee5\u9009\u9635", 1);
						} else if (party.length < 3) {
							Game.screen.showText("\u6218\u6597\u4eba\u6570\u8d85\u8fc73\u4eba\u9635\u6cd5\u7cfb\u7edf\u624d\u80fd\u5f00\u542f", 1);
						} else if(formation == null) {
							Game.screen.showText("\u6218\u6597\u4eba\u6570\u8d85\u8fc73\u4eba\u9635\u6cd5\u7cfb\u7edf\u624d\u80fd\u5f00\u542f", 1);
						} else {
							Game.screen.pendingScene = 17;
							Game.screen.openResult();
						}
						
					} else if (menuIndex == 4) {
						// The group attack has the same three checks as the formation tab, and it
						// also needs every member to have at least 30 rage.
						if (party[selectedPartyIndex].name.indexOf("\u5f20\u9f99\u626c") < 0) {
							Game.screen.showText("\u53ea\u6709\u9f99\u626c\u53ef\u4ee5\u53d1\u52a8\u7fa4\u653b", 1);
						} else if (party.length < 3) {
							Game.screen.showText("\u6218\u6597\u4eba\u6570\u8d85\u8fc73\u4eba\u624d\u80fd\u53d1\u52a8\u7fa4\u653b", 1);
						} else if(formation == null) {
							Game.screen.showText("\u6446\u9635\u540e\u624d\u80fd\u53d1\u52a8\u7fa4\u653b", 1);
						} else {
							
							// 群攻需要全员怒气达到30
							int count = 0;
							// Collects the names of members short of rage. The separator is left
							// out while i <= count, which holds only when every earlier member had
							// enough. With rage {40, 10, 20}: member 1 is added plainly, and
							// member 2 is added after a separator.
							StringBuffer names = new StringBuffer();
							for (int i = 0; i < party.length; i++) {
								if (party[i].rage >= 30) {
									++count;
								} else {
									if (i <= count) {
										names.append(party[i].name);
									} else {
										names.append("\u3001")
									 	.append(party[i].name);	
									}
								}
							}
							
							// Only a full count lets the formation's skill name join skillChoices,
							// once, before scene 17 opens.
							if (count == party.length) {
								
								boolean found = false;
								String name = new Skill(formation.skillIds[0]).name;
								if (skillChoices.size() != 0) {
									for (int i = 0; i < skillChoices.size(); i++) {
										String choice = (String) skillChoices.elementAt(i);
										if (choice.equals(name)) {
											found = true;
											break;
										}
									}
								}
								if (!found) {
									skillChoices.addElement(name);
								}	
								
								Game.screen.pendingScene = 17;
								Game.screen.enterScene(17);
							} else {
								names.append("\u6012\u6c14\u4e0d\u8db3\u65e0\u6cd5\u4f7f\u7528\u7fa4\u653b\u51fb");
								Game.screen.showText(names.toString(), 1);	
							}							
						}
					} else if (menuIndex == 5) {			
						// Tab 5 opens scene 17 with changeScene() and tab 6 with switchScene().
						Game.screen.pendingScene = 17;
						Game.screen.changeScene(17);
					} else if (menuIndex == 6) {	
						Game.screen.switchScene(17);
					} 
				} else if (Game.keyHeld(524288)) {
					// Key 524288 goes back to choosing the acting member.
					state = 8;
				}
			}
			break;
				
			// 选择攻击目标
			case 1: 
				
				// Keys 4096 or 512 move to the next living enemy and 2048 or 8 to the previous
				// one, through moveTarget().
				blinkTick++;
				if (blinkTick > 3) {
					blinkTick = 0;
				}
				
				if (Game.keyHeld(4096) || Game.keyHeld(512)) {
					moveTarget(1);
				} else if (Game.keyHeld(2048) || Game.keyHeld(8)) { 
					moveTarget(-1);
				} else if (Game.keyHeld(524288)) {
					// Backing out drops a chosen skill, as state 8 does, so it cannot change a
					// later normal attack or enemy attack in calcDamage.
					currentSkill = null;
					skillReady = false;
					animTick = 0;
					state = 0;
				} else if (Game.keyHeld(32768) || Game.keyHeld(64)) {
					// Confirming on a dead enemy does nothing; a living one becomes the target and
					// is set to its being-hit action.
					if (enemies[enemyCursor].hp > 0) {
					
						party[selectedPartyIndex].actionDone = false;
						party[selectedPartyIndex].target = enemies[enemyCursor];
						
						enemies[enemyCursor].action = 1;
						enemies[enemyCursor].actionDone = false;
					
						// A single crit roll covers this whole action, normal attack or skill.
						int random = Utils.randomInt(0, 99);
						if (random < party[selectedPartyIndex].critRate) { 
							critical = true;
						} else {
							critical = false;
						}
						
						// The damage is worked out now and stored in the target's hpChange; it is
						// subtracted only when the attack animation ends in executeAttack().
						if (!skillReady) {
							party[selectedPartyIndex].target.hpChange = 
								calcDamage(party[selectedPartyIndex].target, 
										party[selectedPartyIndex], 0);
							// The weapon slot's first effect, when it has kind 1 and attribute 4,
							// heals the attacker by a share of the damage: 40 damage at value 25
							// heals 10. The role is taken by index, so this relies on party order
							// matching the saved characters.
							Role role = (Role) Game.progress.characters.elementAt(selectedPartyIndex);
							if (role.equipment[0] != null
									&& role.equipment[0].effects.length != 0
									&& role.equipment[0].effects[0].kind == 1 
									&& role.equipment[0].effects[0].attribute == 4) {
								party[selectedPartyIndex].hpChange = 
										party[selectedPartyIndex].target.hpChange 
										* role.equipment[0].effects[0].value / 100;
								party[selectedPartyIndex].numberOffset = 20;
							}
							
							// Three named members dash to the target in state 9 and set
							// moveDirection from the vertical gap. Two others jump next to the
							// target and attack at once, and one more only steps 30 pixels left
							// onto the target's row.
							if (party[selectedPartyIndex].name.equals("\u5f20\u9f99\u626c")
									|| party[selectedPartyIndex].name.equals("\u7075\u4e91")
									|| party[selectedPartyIndex].name.equals("\u6674\u513f")) {
								party[selectedPartyIndex].action = 6;
								state = 9;
								if (party[selectedPartyIndex].y > enemies[enemyCursor].homeY) {
									moveDirection = 1;
								} else if (party[selectedPartyIndex].y < enemies[enemyCursor].homeY) {
									moveDirection = 2;
								} else {
									moveDirection = 0;
									party[selectedPartyIndex].y = enemies[enemyCursor].homeY;
								}
							} else if (party[selectedPartyIndex].name.equals("\u8001\u677f\u5a18")) {
								party[selectedPartyIndex].action = 2;
								state = 2;
								party[selectedPartyIndex].y = enemies[enemyCursor].homeY;
								party[selectedPartyIndex].x = enemies[enemyCursor].homeX + 30;
							} else if (party[selectedPartyIndex].name.equals("\u9053\u58eb")) {
								party[selectedPartyIndex].action = 2;
								state = 2;
								party[selectedPartyIndex].y = enemies[enemyCursor].homeY;
								party[selectedPartyIndex].x = enemies[enemyCursor].homeX + 40;
							} else if (party[selectedPartyIndex].name.equals("\u6155\u51dd")) {
								party[selectedPartyIndex].action = 2;
								state = 2;
								party[selectedPartyIndex].y = enemies[enemyCursor].homeY;
								party[selectedPartyIndex].x -= 30;
							}
							// Normal attacks reach this line before the skill path, so the target
							// shows its being-hit action during the dash.
							party[selectedPartyIndex].target.action = 1;
						} else {
							// Only single-enemy skills compute damage here; group skills did so in
							// useSkill(). Skills 13 to 15 and 61 to 63 heal the caster by
							// effects[1] percent of the damage, and 77 to 79 and 83 to 85 start
							// the formation slide.
							if (currentSkill.targetType == 2) {
								party[selectedPartyIndex].target.hpChange = 
									calcDamage(party[selectedPartyIndex].target, 
											party[selectedPartyIndex], 0);
								switch(currentSkill.id) {
								case 13:
								case 14: 
								case 15:
								case 61:
								case 62: 
								case 63:
									party[selectedPartyIndex].hpChange = 
											party[selectedPartyIndex].target.hpChange 
											* currentSkill.effects[1].value / 100;
									party[selectedPartyIndex].numberOffset = 20;
									break;
								case 77:
								case 78:
								case 79:
								case 83:
								case 84:
								case 85:
									transitioning = true;
									break;					
								}
							}
							// The member plays its skill action, effects are drawn at the chosen
							// enemy, and executeSkill() runs from the next frame.
							party[selectedPartyIndex].action = 4;
							effectX = enemies[enemyCursor].x;
							effectY = enemies[enemyCursor].y;
							state = 4;
						}
					}
				}
				
				// Keeps enemyCursor inside the array after the key handling above.
				if (enemyCursor < 0) {
					enemyCursor = enemies.length - 1;
				} else if (enemyCursor == enemies.length) {
					enemyCursor = 0;
				}
				break;
					
			// 我方普通攻击
			case 2: 
				executeAttack();
				break;
				
			// 敌方普通攻击
			case 3: 
				// Only runs while actorIndex names an enemy whose attack is not yet done; state 10
				// follows each finished attack.
				if (actorIndex < enemies.length) {
					if (!enemies[actorIndex].actionDone) {
						// A confused enemy (status 2) hits another enemy. After 12 frames the
						// damage is applied, a kill sets the dying action, and defeating the last
						// enemy ends the battle as a win.
						if (enemies[actorIndex].status == 2) {
							// 混乱中攻击同伴
							frameCounter++;
							if (frameCounter >= 12) {
								enemies[actorIndex].actionDone = true;
								frameCounter = 0;
							}
							if (enemies[actorIndex].action == 2 && enemies[actorIndex].actionDone) {
								enemies[actorIndex].action = 0;
								enemies[actorIndex].x = enemies[actorIndex].homeX;
								enemies[actorIndex].y = enemies[actorIndex].homeY;
					
								enemies[actorIndex].target.action = 0;
								enemies[actorIndex].target.actionDone = false;
								
								enemies[actorIndex].target.hp -= enemies[actorIndex].target.hpChange;
								enemies[actorIndex].target.hpChange = 0;
								
								if (enemies[actorIndex].target.hp <= 0) {
									enemies[actorIndex].target.action = 3;
									enemies[actorIndex].target.hp = 0;
								} 
								enemies[actorIndex].target = null;
							
								if (allDead()) {
									showVictory();
									return;
								}
								
								actorIndex++;
								state = 10;
							}
						} else {
							
							// The attacker's animation loops (-1), so the attack ends by frame
							// count rather than by animation end.
							enemies[actorIndex].sprite.play(
									enemies[actorIndex].animId, -1);
							
							frameCounter++;
							if (frameCounter >= 12) {
								enemies[actorIndex].actionDone = true;
								frameCounter = 0;
							}	
							// The target is pushed back 10 pixels when hit, or 15 when it dodged.
							if (!evaded) {
								enemies[actorIndex].target.x = enemies[actorIndex].target.homeX + 10;
							} else {
								enemies[actorIndex].target.x = enemies[actorIndex].target.homeX + 15;
							}
							
							if (enemies[actorIndex].action == 2 && enemies[actorIndex].actionDone) {
								enemies[actorIndex].action = 0; 
								enemies[actorIndex].x = enemies[actorIndex].homeX;
								enemies[actorIndex].y = enemies[actorIndex].homeY;
								
								enemies[actorIndex].target.action = 0;
								enemies[actorIndex].target.actionDone = false;
								// The stored damage is subtracted and updateUnitState() sets the
								// target's pose, which marks a fallen member.
								enemies[actorIndex].target.hp -= enemies[actorIndex].target.hpChange;
								updateUnitState(enemies[actorIndex].target);
								enemies[actorIndex].target.x = enemies[actorIndex].target.homeX;
								enemies[actorIndex].target.hpChange = 0;
								enemies[actorIndex].target = null;
															
								// Only the first activeCount() members count for defeat; when all
								// of them are down the battle is lost.
								boolean allDead = true;
								for (int i = 0; i < activeCount(); i++) {
									if (party[i].hp > 0) {
										allDead = false;
										break;
									}
								}
								
								if (allDead) {
									showDefeat();
									return;
								}
								
					 			// Hands over to the next enemy after the pause in state 10; evaded
					 			// is cleared so the next attack starts fresh.
					 			actorIndex++;
								state = 10;
								
								evaded = false;
							}
						}
					}
					
				}
				break;
				
			// 我方技能
			case 4:		
				executeSkill();			
				break;

			// 敌方技能
			case 7: 
			
				// Waits for the enemy skill animation, keeping the targets pushed back while it
				// plays.
				if (mainEffect != null) {
					mainEffect.play(mainEffectId, 1);
					
					if (!evaded) {
						if (currentSkill.targetType == 2) {
							enemies[actorIndex].target.x = enemies[actorIndex].target.homeX + 10;
						} else if (currentSkill.targetType == 3) {
							for (int i = 0; i < party.length; i++) {
								party[i].x = party[i].homeX + 10;
							}
						}
					} else {
						if (currentSkill.targetType == 2) {
							enemies[actorIndex].target.x = enemies[actorIndex].target.homeX + 15;
						} else if (currentSkill.targetType == 3) {
							for (int i = 0; i < party.length; i++) {
								party[i].x = party[i].homeX + 15;
							}
						}
					}
							
					// When the animation ends the enemy goes home and the stored damage lands on
					// its single target or on each living member among the first activeCount().
					if (mainEffect.isDone(mainEffectId)) {
						mainEffectId = 0;
				
						enemies[actorIndex].action = 0;
						enemies[actorIndex].x = enemies[actorIndex].homeX;
						enemies[actorIndex].y = enemies[actorIndex].homeY;

						if (currentSkill.targetType == 2) {
							enemies[actorIndex].target.action = 0;
							enemies[actorIndex].target.actionDone = false;
							enemies[actorIndex].target.hp -= enemies[actorIndex].target.hpChange;
							updateUnitState(enemies[actorIndex].target);
							enemies[actorIndex].target.x = enemies[actorIndex].target.homeX;
							enemies[actorIndex].target.hpChange = 0;
							enemies[actorIndex].target = null;
						} else if (currentSkill.targetType == 3) {
							for (int i = 0; i < activeCount(); i++) {
								if (party[i].hp > 0) {
									party[i].action = 0;
									party[i].actionDone = false;
									party[i].hp -= party[i].hpChange;
									updateUnitState(party[i]);
									party[i].x = party[i].homeX;
									party[i].hpChange = 0;
								}
							}	
							enemies[actorIndex].target = null;
						}
						
						boolean allDead = true;
						for (int i = 0; i < activeCount(); i++) {
							if (party[i].hp > 0) {
								allDead = false;
								break;
							}
						}
				
						if (allDead) {
							showDefeat();
							return;
						}
								
			 			// currentSkill is cleared before the next enemy so calcDamage() no longer
			 			// applies this skill.
			 			currentSkill = null;
						actorIndex++;
						state = 10;
						
						evaded = false;
					}
				}
				break;
				
			// 选择我方行动角色或技能目标
			case 8:
				
				// Ally-skill targeting: keys 4096 or 512 move forward and 2048 or 8 move back,
				// wrapping over the whole party; key 524288 cancels the skill and returns to the
				// menu.
				blinkTick++;
				if (blinkTick > 3) { 
					blinkTick = 0;
				}
				if (targetMode == 0) {
					if (Game.keyHeld(524288)) {
						currentSkill = null;
						skillReady = false;
						targetMode = -1;
						state = 0;
					} else if (Game.keyHeld(4096) || Game.keyHeld(512)) {
						selectedTargetIndex++;
						if (selectedTargetIndex >= party.length) {
							selectedTargetIndex = 0;
						}
					} else if (Game.keyHeld(2048) || Game.keyHeld(8)) {
						selectedTargetIndex--;
						if (selectedTargetIndex < 0) {
							selectedTargetIndex = party.length - 1;
						}
					} else if (Game.keyHeld(32768) 
							|| Game.keyHeld(64)) {
						
						// Leaving ally-target mode first means that an early return below drops
						// back to the menu in member-selection mode.
						targetMode = -1;
						
						// Skills 52 to 54 only work on a fallen member (action 3); skills 31 to 33
						// and 58 to 60 refuse one.
						if ((currentSkill.id >= 52) && 
								(currentSkill.id <= 54)) {
							if(party[selectedTargetIndex].action != 3) {
								Game.screen.showText("\u8be5\u6280\u80fd\u65e0\u6cd5\u7528\u4e8e\u751f\u8005", 1);
								state = 0;
								return;
							}															
						}
						
						if(party[selectedTargetIndex].action == 3 && 
								((currentSkill.id >= 31 && currentSkill.id <= 33)
								|| (currentSkill.id >= 58 && currentSkill.id <= 60))) {
							Game.screen.showText("\u8be5\u6280\u80fd\u5bf9\u6b7b\u8005\u65e0\u6548", 1);
							state = 0;
							return;
						}
						
						// The caster stays at home for ally skills.
						party[selectedPartyIndex].x = party[selectedPartyIndex].homeX;
						party[selectedPartyIndex].y = party[selectedPartyIndex].homeY;
					
						party[selectedPartyIndex].action = 4;
						party[selectedPartyIndex].actionDone = false;		
						party[selectedPartyIndex].target = party[selectedTargetIndex];
						
						effectX = party[selectedTargetIndex].x;
						effectY = party[selectedTargetIndex].y;
						
						if (currentSkill.targetType == 4) {
							switch(currentSkill.id) {
							case 31:
							case 32: 
							case 33:
							case 58:
							case 59: 
							case 60:
								// The planned healing is a percentage of the target's maxHp: maxHp
								// 300 at value 30 heals 90. executeSkill() adds it when the
								// animation ends.
								party[selectedTargetIndex].hpChange = 
										party[selectedTargetIndex].maxHp 
										* currentSkill.effects[0].value / 100;
								break;
							case 52:
							case 53: 
							case 54:
								party[selectedTargetIndex].hpChange = 
										party[selectedTargetIndex].maxHp 
										* currentSkill.effects[0].value / 100;
								break;
							}
							party[selectedTargetIndex].numberOffset = 20;
						}
						state = 4;
					}
				
				} else {
		
					// Moves to the next member, wrapping to 0. A fallen member opens the revive
					// question instead, and selectingNext stays set until a living member is
					// reached.
					if (selectingNext) {
						selectedPartyIndex++;
						if (selectedPartyIndex >= party.length) {
							selectedPartyIndex = 0;
						}
						
						if (party[selectedPartyIndex].hp <= 0) {
							showReviveQuestion();
						} else {
							selectingNext = false;
						}
					} else if(Game.screen.formationUnlock <= 0
							&& battleId != 52
							&& selectedPartyIndex >= 2) {
						// While formations are locked, and outside battle 52, reaching the third
						// member leaves through scene 7 and sets state 14, which has no case here.
						Game.screen.setScene(7, 0);
						state = 14;
					}			
					
					// Only a living member can open the menu; it opens on tab 2 with a fresh blink
					// cycle.
					if (Game.keyHeld(32768) || Game.keyHeld(64)) {
						if (party[selectedPartyIndex].hp <= 0) {
							return;
						}
						menuIndex = 2;
						setCursor(menuIndex);
						animTick = 0;
						state = 0;
					}
				}
				break;
					
			// 冲向目标
			case 9: 
				
				// The member closes the vertical gap in steps of 10 pixels, clamped on the enemy's
				// row.
				if (moveDirection == 1) {
					party[selectedPartyIndex].y -= 10;
					if (party[selectedPartyIndex].y <= enemies[enemyCursor].homeY) {
						party[selectedPartyIndex].y = enemies[enemyCursor].homeY;
						moveDirection = 0;	
					}
				} else if (moveDirection == 2) {
					party[selectedPartyIndex].y += 10;
					if (party[selectedPartyIndex].y >= enemies[enemyCursor].homeY) {
						party[selectedPartyIndex].y = enemies[enemyCursor].homeY;
						moveDirection = 0;	
					}
				}
				
				// At the same time it moves left 10 pixels a frame until it stands 30 pixels right
				// of the enemy's home.
				party[selectedPartyIndex].x -= 10;
				if (party[selectedPartyIndex].x <= enemies[enemyCursor].homeX + 30) {
					party[selectedPartyIndex].x = enemies[enemyCursor].homeX + 30;
				}
				
				// Arriving on both axes starts the attack animation in state 2.
				if (party[selectedPartyIndex].x == enemies[enemyCursor].homeX + 30 &&
						party[selectedPartyIndex].y == enemies[enemyCursor].homeY) {
					party[selectedPartyIndex].action = 2;
					state = 2;
				}
				break;
				
			// 敌方回合间隔
			case 10: 
				// A pause of 13 frames between enemy actions before advanceBattle() runs again.
				frameCounter++;
				if (frameCounter > 12) {
					advanceBattle();
					frameCounter = 0;
				}
				break;

			// 选择物品使用对象
			case 12: 
				
				blinkTick++;
				if (blinkTick > 3) {
					blinkTick = 0;
				}
				
				// Cancelling drops the item and reopens scene 17.
				if (Game.keyHeld(524288)) {
					usingItem = null;
					System.gc();
					state = 0;
					Game.screen.pendingScene = 17;
					Game.screen.changeScene(17);
				} else if (Game.keyHeld(4096) || Game.keyHeld(512)) {
					selectedTargetIndex++;
					if (selectedTargetIndex >= party.length) {
						selectedTargetIndex = 0;
					}
				} else if (Game.keyHeld(2048) || Game.keyHeld(8)) {
					selectedTargetIndex--;
					if (selectedTargetIndex < 0) {
						selectedTargetIndex = party.length - 1;
					}
				} else if (Game.keyHeld(32768) 
						|| Game.keyHeld(64)) {
					
					// Only the revive item works on a fallen member, and it cannot be used on a
					// living one; either misuse drops the item and returns to the menu.
					if (party[selectedTargetIndex].hp <= 0 && 
							(usingItem.name.indexOf("\u8001\u541b\u4e39") < 0)) {
						Game.screen.showText("\u6b64\u4eba\u7269\u5df2\u6b7b\u4ea1\uff0c\u65e0\u6cd5\u4f7f\u7528", 3);
						usingItem = null;
						System.gc();
						state = 0;
						return;
					}
					
					if (party[selectedTargetIndex].hp > 0 && 
							(usingItem.name.indexOf("\u8001\u541b\u4e39") >= 0)) {
						Game.screen.showText("\u8be5\u7269\u54c1\u65e0\u6cd5\u7528\u4e8e\u751f\u8005", 3);
						usingItem = null;
						System.gc();
						state = 0;
						return;
					}
					
					// The item applies its effect, the target's pose is refreshed from its new hp,
					// and this case leaves state unchanged.
					usingItem.use();
					
					updateUnitState(party[selectedTargetIndex]);
					usingItem = null;
					System.gc();					
				}
				break;
			
			// 询问是否复活
			case 15:
				
				// Keys 262144, 32768 or 64 accept. An owned revive item is removed from the
				// inventory and used; otherwise one is bought when money in stats[0] covers its
				// price.
				if (Game.keyHeld(262144)
						|| Game.keyHeld(32768)
						|| Game.keyHeld(64)) {
					
					if (reviveItem != null) {
						usingItem = new Item(reviveItem[1]);
						
						Game.progress.removeItem(
								reviveItem[0], reviveItem[1], 1);
						applyItem();
					} else {
						
						// reviveItemId was set by showReviveQuestion() from the item's name.
						usingItem = new Item(reviveItemId);
						
						if (Game.progress.stats[0] >= usingItem.price) {
							Game.progress.stats[0] -= usingItem.price;
							applyItem();
						} else {
							usingItem = null;
							System.gc();
							Game.screen.showText("\u91d1\u94b1\u4e0d\u8db3", 3);
						}
					}
				} else if (Game.keyHeld(524288)) {
					// Refusing clears the revive data and asks for confirmation in state 16.
					reviveItem = null;
					usingItem = null;
					System.gc();
					promptGiveUp();
				}
				break;
			
			// 确认放弃复活
			case 16:			
				// Confirming the refusal skips the fallen member through nextTurn(); key 524288
				// goes back to the question.
				if (Game.keyHeld(262144)
						|| Game.keyHeld(32768)
						|| Game.keyHeld(64)) {
					
					reviveItem = null;
					dialogLines = null;
					System.gc();
					nextTurn();
				} else if (Game.keyHeld(524288)) {
					showReviveQuestion();
				}
				
				break;
			}
	}
	
	/** 
	 * 依次显示升级的角色
	 */
	public final void showLevelUp() {
		// Each call takes the first member still flagged, sets resultState to its index with a
		// message, and clears the flag; with flags {false, true, true} three calls give 1, 2, then
		// 4, meaning no more.
		boolean levelUp = false;
		for (int i = 0; i < levelUpFlags.length; i++) {
			levelUp = levelUpFlags[i];
			if (levelUp) {
				resultState = i;
				levelUpMessage = new StringBuffer()
					.append(party[i].name)
					.append("\u5347\u7ea7\u4e86\uff01")
					.toString();
				levelUpFlags[i] = false;
				break;
			}
		}
		
		if (!levelUp) {
			resultState = 4;
		}
	}
	
	/**
	 * Plays the attack once; when the animation ends it applies the stored damage and life drain,
	 * may inflict the weapon's status, hands out rewards for a kill, and moves to the next member
	 * or ends the battle.
	 */
	private void executeAttack() {
		if (!party[selectedPartyIndex].actionDone) {
			// One named member also plays hitEffect, which paint() draws on the target.
			if (party[selectedPartyIndex].name.equals("\u6155\u51dd")) {
				hitEffect.play(hitEffectId, 1);
			}
			party[selectedPartyIndex].sprite
					.play(party[selectedPartyIndex].animId, 1);
			if (party[selectedPartyIndex].sprite
					.isDone(party[selectedPartyIndex].animId)) {
				party[selectedPartyIndex].actionDone = true;
			}
			// Holds the target 10 pixels back while it is being hit.
			party[selectedPartyIndex].target.x = party[selectedPartyIndex].target.homeX - 10;
			
			if (party[selectedPartyIndex].action == 2
					&& party[selectedPartyIndex].actionDone) {
				party[selectedPartyIndex].x = party[selectedPartyIndex].homeX;
				party[selectedPartyIndex].y = party[selectedPartyIndex].homeY;

				party[selectedPartyIndex].target.action = 0;
				party[selectedPartyIndex].target.actionDone = false;

				actorIndex = 0;
				
				// The stored damage is applied once, here, after the animation.
				party[selectedPartyIndex].target.hp -= party[selectedPartyIndex].target.hpChange;
				party[selectedPartyIndex].target.x = party[selectedPartyIndex].target.homeX;

				// 吸血
				party[selectedPartyIndex].hp += party[selectedPartyIndex].hpChange;
				// The attacker's hpChange holds the life-drain heal set when the target was
				// confirmed; hp is capped at maxHp.
				if (party[selectedPartyIndex].hp >= party[selectedPartyIndex].maxHp) {
					party[selectedPartyIndex].hp = party[selectedPartyIndex].maxHp;
				}
				updateUnitState(party[selectedPartyIndex]);
				party[selectedPartyIndex].hpChange = 0;
				
				// The role is found by name this time, to read its weapon's status effect.
				Role role = null;
				for (int i = 0; i < Game.progress.characters.size(); i++) {
					if (party[selectedPartyIndex].name.equals(
							((Role) Game.progress.characters.
									elementAt(i)).name)) {
						role = (Role) Game.progress.characters.
								elementAt(i);
						break;
					}
				}
				// 装备附带的异常状态
				if (role.equipment[0] != null) {
					// The weapon's first status entry gives the status id, chance and turns. One
					// roll from 0 to 99 under the chance applies it, and enemies of category 1
					// never receive it.
					if (role.equipment[0].statusIds.length != 0) {
						short statusId = role.equipment[0].statusIds[0];
						byte chance = role.equipment[0].statusRates[0];
						byte duration = role.equipment[0].statusTurns[0];
						int random = Utils.randomInt(0, 99);
	
						StatusEffect status = new StatusEffect((short) statusId);
						
						MonsterData enemyData = new MonsterData(
								(short) party[selectedPartyIndex].target.monsterId);
						// StatusEffect kind 1 gives status 3 with damage per turn; kind 3 gives
						// status 1. Hitting again with the same status adds turns instead of
						// resetting them.
						if (enemyData.category != 1) {
							switch (status.kind) {
							case 1:
								if (random < chance) {
									if (party[selectedPartyIndex].target.status == 3) {
										party[selectedPartyIndex].target.statusTurns += duration;
									} else {
										party[selectedPartyIndex].target.statusTurns = duration;
										// valueMode 0 uses values[4] as a flat amount; otherwise
										// it is a percentage of this hit's damage, which is still
										// in hpChange: 80 damage at 10 gives 8.
										if (status.valueMode == 0) {
											party[selectedPartyIndex].target.dotDamage = 
													status.values[4];
										} else {
											party[selectedPartyIndex].target.dotDamage = 
													party[selectedPartyIndex].target.hpChange 
													* status.values[4] / 100;
										}
									}
									party[selectedPartyIndex].target.status = 3;
									party[selectedPartyIndex].target.statusAnimId = 271;
								}
								break;
							case 3:
								if (random < chance) { 
									if (party[selectedPartyIndex].target.status == 1) {
										party[selectedPartyIndex].target.statusTurns += duration;
									} else {
										party[selectedPartyIndex].target.statusTurns = duration;
									}
									party[selectedPartyIndex].target.status = 1;
									party[selectedPartyIndex].target.statusAnimId = 244;
								}
								break;
							}
						}	
					}
				}
				
				// A kill sets the dying action and adds that monster's rewards.
				if (party[selectedPartyIndex].target.hp <= 0) {
					party[selectedPartyIndex].target.action = 3;
					rewardFor(party[selectedPartyIndex].target.monsterId);
					party[selectedPartyIndex].target.hp = 0;
				} 
				
				// allDead() also normalises every dead enemy; the battle is won when none is left
				// standing.
				if (allDead()) {
					showVictory();
					return;
				}
										
				nextTurn();	
			}
		}
	}
	
	/**
	 * Drives a member's skill. Skills with only an attackEffect resolve on the formation-slide
	 * frame; skills with a mainEffect resolve once when it ends and may then wait for a guard
	 * status animation.
	 */
	private void executeSkill() {
		animTick++;
		if (animTick > 200) {
			animTick = 0;
		}
		
		// The caster's extra animation plays alongside the main one.
		if (extraEffect != null) {
			extraEffect.play(extraEffectId, 1);
		}
		
		if (attackEffect != null) {
			attackEffect.play(attackEffectId, 1);
			
			// This path covers skills set up with only attackEffect, the formation group skills 73
			// to 88.
			if (mainEffect == null && extraEffect == null) {
				if (currentSkill.targetType == 3) {
					for (int i = 0; i < enemies.length; i++) {
						enemies[i].x = enemies[i].homeX - 10;
					}
				} else if (currentSkill.targetType == 2) {
					enemies[enemyCursor].x = enemies[enemyCursor].homeX - 10;
				}
				
				// Results wait for both the hit animation and the frame on which the formation
				// slide reaches 100.
				if (attackEffect.isDone(attackEffectId)) {
					animTick = 0;
					attackEffectId = 0;
					
					if (transitionOffset == 100) {
						actorIndex = 0;
						
						// Group formation skills with this cost take the rage cost from every
						// member, not just the caster.
						if (currentSkill.costScope == 1 && currentSkill.costKind[0] == 2
								&& currentSkill.costStat[0] == 7) {
							for (int i = 0; i < party.length; i++) {
								party[i].rage -= currentSkill.costAmount[0];
							}
						}
					
						party[selectedPartyIndex].x = party[selectedPartyIndex].homeX;
						party[selectedPartyIndex].y = party[selectedPartyIndex].homeY;
						updateUnitState(party[selectedPartyIndex]);
						
						// Stored damage lands on every living enemy, or on the chosen enemy for
						// the single-target versions, with rewards for each kill.
						if (currentSkill.targetType == 3) {	
							for (int i = 0; i < enemies.length; i++) {
								if (enemies[i].hp > 0) {
									enemies[i].action = 0;
									enemies[i].actionDone = false;
									
									enemies[i].hp -= enemies[i].hpChange;
									enemies[i].x = enemies[i].homeX;
									if (enemies[i].hp <= 0) {
										enemies[i].hp = 0;
										enemies[i].action = 3;
										rewardFor(enemies[i].monsterId);
									}
								}
							}
						} else if (currentSkill.targetType == 2 && enemies[enemyCursor].hp > 0) {
							enemies[enemyCursor].action = 0;
							enemies[enemyCursor].actionDone = false;
	
							enemies[enemyCursor].hp -= enemies[enemyCursor].hpChange;
							enemies[enemyCursor].x = enemies[enemyCursor].homeX;
							if (enemies[enemyCursor].hp <= 0) {
								enemies[enemyCursor].hp = 0;
								enemies[enemyCursor].action = 3;
								rewardFor(enemies[enemyCursor].monsterId);
							}
						}
						
						// With Game.screen.shopOpen set, the skill ends here by setting exitCode
						// 5, and no turn change follows.
						if(Game.screen.shopOpen) {
							Game.screen.exitCode = 5;
							return;
						}
						
						if (allDead()) {
							showVictory();
						} else {
							attackEffect = null;
							currentSkill = null;
							nextTurn();
						}
					}
				}
			}
		}
					
		// Skills with a main animation play it and push their targets back until it ends.
		if (mainEffect != null) {
			
			mainEffect.play(mainEffectId, 1);
			
			if (currentSkill.targetType == 2) {
				party[selectedPartyIndex].target.x = party[selectedPartyIndex].target.homeX - 10;
			} else if (currentSkill.targetType == 3) {	
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].x = enemies[i].homeX - 10;
				}
			}
			
			if (mainEffect.isDone(mainEffectId)) {

				animTick = 0;
				actorIndex = 0;
				
				// Costs: scope 1 takes rage from all members; kind 1 takes money; kind 2 takes hp
				// (stat 4), mp (6) or rage (7) from the caster, either flat (mode 0) or as a
				// percentage of the maximum, so maxMp 200 at 15 costs 30.
				if (!skillApplied) {
					// 扣除技能消耗
					if (currentSkill.costScope == 1) {
						if (currentSkill.costKind[0] == 2 && currentSkill.costStat[0] == 7) { 
							for (int i = 0; i < party.length; i++) {
								party[i].rage -= currentSkill.costAmount[0];
							}
						}
					} else if (currentSkill.costKind[0] == 1) {
						Game.progress.stats[0] -= currentSkill.costAmount[0];
					} else if (currentSkill.costKind[0] == 2) {
						if (currentSkill.costMode[0] == 0) {
							if (currentSkill.costStat[0] == 4) {
								party[selectedPartyIndex].hp -= currentSkill.costAmount[0];
							}
							if (currentSkill.costStat[0] == 6) {
								party[selectedPartyIndex].mp -= currentSkill.costAmount[0];
							}
							if (currentSkill.costStat[0] == 7) {
								party[selectedPartyIndex].rage -= currentSkill.costAmount[0];
							}
						} else {
							if (currentSkill.costStat[0] == 4) {
								party[selectedPartyIndex].hp -= party[selectedPartyIndex].maxHp * 
									currentSkill.costAmount[0] / 100;
							}
							if (currentSkill.costStat[0] == 6) {
								party[selectedPartyIndex].mp -= party[selectedPartyIndex].maxMp * 
									currentSkill.costAmount[0] / 100;
							}
							if (currentSkill.costStat[0] == 7) {
								party[selectedPartyIndex].rage -= party[selectedPartyIndex].maxRage * 
									currentSkill.costAmount[0] / 100;
							}
						}
					}
				
					// The caster goes home and its pose is refreshed, since paying the hp cost can
					// leave it low.
					party[selectedPartyIndex].x = party[selectedPartyIndex].homeX;
					party[selectedPartyIndex].y = party[selectedPartyIndex].homeY;
					updateUnitState(party[selectedPartyIndex]);
				
					if (currentSkill.targetType == 2) {
					
						// One roll decides the status. Category-1 enemies are immune. Id 1 gives
						// status 3; ids 3 and 14 give status 1 with damage per turn; id 4 gives
						// status 2, the confusion handled in advanceBattle(). A status that is
						// already present gets extra turns.
						if (currentSkill.statusIds.length != 0) {
							int random = Utils.randomInt(0, 99);
							if (random < currentSkill.statusRates[0]) {
								MonsterData enemyData = new MonsterData(
										(short) party[selectedPartyIndex].target.monsterId); 
								if (enemyData.category != 1) {
									switch (currentSkill.statusIds[0]) {
									case 1:
										if (party[selectedPartyIndex].target.status == 3) {
											party[selectedPartyIndex].target.statusTurns 
												+= currentSkill.statusTurns[0];
										} else {
											party[selectedPartyIndex].target.statusTurns = currentSkill.statusTurns[0];
										}
										party[selectedPartyIndex].target.status = 3;
										party[selectedPartyIndex].target.statusAnimId = 271;
										break;
									case 3:
									case 14:
										if (party[selectedPartyIndex].target.status == 1) {
											party[selectedPartyIndex].target.statusTurns += currentSkill.statusTurns[0];
										} else {
											party[selectedPartyIndex].target.statusTurns = currentSkill.statusTurns[0];
											StatusEffect status = 
												new StatusEffect(currentSkill.statusIds[0]);
											if (status.valueMode == 0) {
												party[selectedPartyIndex].target.dotDamage = status.values[4];
											} else {
												party[selectedPartyIndex].target.dotDamage = 
													party[selectedPartyIndex].target.hpChange * status.values[4] / 100;
											}
										}
										party[selectedPartyIndex].target.status = 1;
										party[selectedPartyIndex].target.statusAnimId = 244;
										break;
									case 4:
										if (party[selectedPartyIndex].target.status == 2) {
											party[selectedPartyIndex].target.statusTurns += currentSkill.statusTurns[0];
										} else {
											party[selectedPartyIndex].target.statusTurns = currentSkill.statusTurns[0];
										}
										party[selectedPartyIndex].target.status = 2;
										party[selectedPartyIndex].target.statusAnimId = 247;
										break;
									}
								}
							}
						}
					
						// The stored damage lands and the target goes back to its home slot.
						party[selectedPartyIndex].target.action = 0;
						party[selectedPartyIndex].target.actionDone = false;
						party[selectedPartyIndex].target.hp -= party[selectedPartyIndex].target.hpChange;
						party[selectedPartyIndex].target.x = party[selectedPartyIndex].target.homeX;
				
						// 吸血类技能
						switch(currentSkill.id) {
						case 13:
						case 14:
						case 15:
						case 61:
						case 62:
						case 63:
							party[selectedPartyIndex].numberOffset = 20;
							party[selectedPartyIndex].hp += party[selectedPartyIndex].hpChange;
							if (party[selectedPartyIndex].hp >= party[selectedPartyIndex].maxHp) {
								party[selectedPartyIndex].hp = party[selectedPartyIndex].maxHp;
							}
							updateUnitState(party[selectedPartyIndex]);
							party[selectedPartyIndex].hpChange = 0;
							break;
						}
					
						if (party[selectedPartyIndex].target.hp <= 0) {						
							party[selectedPartyIndex].target.hp = 0;
							party[selectedPartyIndex].target.action = 3;
							rewardFor(party[selectedPartyIndex].target.monsterId);
						}
					} else if (currentSkill.targetType == 3) {				
						// Group skills apply each living enemy's stored damage.
						for (int i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								enemies[i].action = 0;
								enemies[i].actionDone = false;
							
								enemies[i].hp -= enemies[i].hpChange;
								enemies[i].x = enemies[i].homeX;							
								if (enemies[i].hp <= 0) {
									enemies[i].hp = 0;
									enemies[i].action = 3;
									rewardFor(enemies[i].monsterId);
								}
							}
						}
					} else if (currentSkill.targetType == 4) {
						// Status 5 to 7 skills raise the target's defense by values[1] percent
						// only when it did not already have status 5, so repeats add turns but no
						// more defense. Attack is reset to base because a member holds one buff at
						// a time.
						if (currentSkill.statusIds.length != 0) {
							if (currentSkill.statusIds[0] == 5 || currentSkill.statusIds[0] == 6 || 
									currentSkill.statusIds[0] == 7) {
								if (party[selectedTargetIndex].status == 5) {
									party[selectedTargetIndex].statusTurns += currentSkill.statusTurns[0];
								} else {
									party[selectedTargetIndex].statusTurns = currentSkill.statusTurns[0];
									StatusEffect status = new StatusEffect(currentSkill.statusIds[0]);
									party[selectedTargetIndex].defense += party[selectedTargetIndex].defense * status.values[1] / 100;
								}
								party[selectedTargetIndex].status = 5;
								party[selectedTargetIndex].statusAnimId = 297;
								party[selectedTargetIndex].attack = party[selectedTargetIndex].baseAttack;
							}
						} else {
							// Heals 31 to 33 and 58 to 60 are capped at maxHp.
							switch(currentSkill.id) {
							case 31:
							case 32: 
							case 33:
							case 58:
							case 59: 
							case 60:
								party[selectedTargetIndex].hp += party[selectedTargetIndex].hpChange;
								if (party[selectedTargetIndex].hp >= party[selectedTargetIndex].maxHp) {
									party[selectedTargetIndex].hp = party[selectedTargetIndex].maxHp;
								}
								updateUnitState(party[selectedTargetIndex]);
								party[selectedTargetIndex].hpChange = 0;
								break;
							// Revives 52 to 54 add the planned hp to a fallen member, and
							// updateUnitState() lifts it out of the fallen pose.
							case 52:
							case 53: 
							case 54:
								party[selectedTargetIndex].hp += party[selectedTargetIndex].hpChange;
								updateUnitState(party[selectedTargetIndex]);
								party[selectedTargetIndex].hpChange = 0;
								break;
							}
						}
					} else if (currentSkill.targetType == 5) {
						// Status 2 clears statuses 1 to 3 and heals. Statuses 8 to 10 raise attack
						// (status 4) and reset defense. Statuses 11 to 13 raise defense (status 5)
						// and reset attack. Each applies to living members only.
						if (currentSkill.statusIds.length != 0) {
							switch(currentSkill.statusIds[0]) {
					
							case 2:
								for (int i = 0; i < party.length; i++) {
									if (party[i].hp > 0) { 
										if (party[i].status >= 1 
												&& party[i].status <= 3) {
											party[i].statusTurns = 0;
											party[i].status = 0;
										}
										party[i].hp += party[i].hpChange;
										if (party[i].hp >= party[i].maxHp) {
											party[i].hp = party[i].maxHp;
										}	
										updateUnitState(party[i]);
										party[i].hpChange = 0;
									}
								}							
								break;
							case 8:
							case 9:
							case 10:
								for (int i = 0; i < party.length; i++) {
									if (party[i].hp > 0) {
										if (party[i].status == 4) {
											party[i].statusTurns += currentSkill.statusTurns[0];
										} else {
											party[i].statusTurns = currentSkill.statusTurns[0];
											StatusEffect status = new StatusEffect(currentSkill.statusIds[0]);
											party[i].attack += party[i].attack 
														* status.values[0] / 100;
										}
										party[i].status = 4;
										party[i].statusAnimId = 296;
										party[i].defense = party[i].baseDefense;
									}
								}
								break;
							case 11:
							case 12:
							case 13:
								for (int i = 0; i < party.length; i++) {
									if (party[i].hp > 0) {
										if (party[i].status == 5) {
											party[i].statusTurns += currentSkill.statusTurns[0];
										} else {
											party[i].statusTurns = currentSkill.statusTurns[0];
											StatusEffect status = new StatusEffect(currentSkill.statusIds[0]);
											party[i].defense += party[i].defense 
														* status.values[1] / 100;
										}
										party[i].status = 5;
										party[i].statusAnimId = 297;
										party[i].attack = party[i].baseAttack;
									}
								}
								break;
							}
						} else {
							// Without a status, 22 to 24 add rage, 55 to 57 add hp and 70 to 72
							// add mp, using the per-member amounts set in useSkill() and capped at
							// each maximum.
							switch(currentSkill.id) {
							case 22:
							case 23:
							case 24:
								for (int i = 0; i < party.length; i++) {
									if (party[i].hp > 0) {
										party[i].rage += party[i].rageChange;
										if (party[i].rage >= party[i].maxRage) {
											party[i].rage = party[i].maxRage;
										}
										party[i].rageChange = 0;
									}
								}
								break;
							case 55:
							case 56: 
							case 57:
								for (int i = 0; i < party.length; i++) {
									if (party[i].hp > 0) {
										party[i].hp += party[i].hpChange;
										if (party[i].hp >= party[i].maxHp) {
											party[i].hp = party[i].maxHp;
										}	
										updateUnitState(party[i]);
										party[i].hpChange = 0;
									}
								}
								break;
							case 70:
							case 71: 
							case 72:
								for (int i = 0; i < party.length; i++) {
									if (party[i].hp > 0) {
										party[i].mp += party[i].mpChange;
										if (party[i].mp >= party[i].maxMp) {
											party[i].mp = party[i].maxMp;
										}
										party[i].mpChange = 0;
									}
								}
								break;
							}
						}
					} 
					// Blocks the section above from running again on the frames spent waiting
					// below.
					skillApplied = true;
				}
				
				if (allDead()) {
					showVictory();
					return;
				}
		
				// 护体类技能等待状态动画播完
				if (currentSkill.name.indexOf("\u91d1\u949f\u7f69") >= 0) {
					// The single guard skill waits on its target's status animation; the group
					// guard skills wait on party[0]'s and then clear every member's.
					if (!hitEffect.isDone(
							party[selectedTargetIndex].statusAnimId)) {
						return;
					} else {
						party[selectedTargetIndex].statusAnimId = 0;
					}
				} else if (currentSkill.name.indexOf("\u91d1\u521a\u62a4\u4f53") >= 0 || 
						currentSkill.name.indexOf("\u6b66\u795e\u62a4\u4f53") >= 0) {
					if (!hitEffect.isDone(
							party[0].statusAnimId)) {
						return;
					} else {
						for (int i = 0; i < party.length; i++) {
							party[i].statusAnimId = 0;
						}
					}
				}
				
				// After the waits the skill is finished and the next member or the enemies act.
				attackEffect = null;
				currentSkill = null;
				nextTurn();	
			}
		}
	}

	/**
	 * 根据生命值更新单位状态
	 */
	private static void updateUnitState(BattleUnit unit) {
		if (unit.hp <= 0) {
			unit.hp = 0;
			unit.action = 3;
		} else if (unit.hp > 0 && unit.hp < unit.maxHp / 10 * 3) {
			// Below 30% of maxHp, computed as maxHp / 10 * 3, the unit takes pose 5: maxHp 95
			// gives 27, so hp 26 is low and hp 27 is normal.
			unit.action = 5;
		} else if (unit.hp >= unit.maxHp / 10 * 3) {
			unit.action = 0;
		}
	}
	
	/**
	 * 计算伤害
	 * @param defender 受击方
	 * @param attacker 攻击方
	 * @param type 0: 我方攻击 1: 敌方攻击
	 */
	private int calcDamage(BattleUnit defender, BattleUnit attacker, int type)	{
		// Pushes the damage number 20 pixels from its base position.
		defender.numberOffset = 20;
		// Base damage is attack * 20 / defense: attack 60 against defense 40 gives 30.
		// defender.defense must not be 0, since integer division by zero throws.
		int damage = attacker.attack * 20 / defender.defense;
		if (currentSkill != null) {
			// A skill in use changes any damage: mode 1 scales it by a percentage (value 150 turns
			// 30 into 45), other modes add value.
			if (currentSkill.effects[0].valueMode == 1) {
				damage = damage * currentSkill.effects[0].value / 100;
			} else {
				damage += currentSkill.effects[0].value;
			}
		}
		
		// A critical hit doubles the damage, after the skill change.
		if (critical) { 
			damage <<= 1;
		}
		
		// 闪避
		if (type == 1 && evaded) { 
			// This branch only applies to enemy attacks (type 1) when the dodge roll set evaded.
			// The hit lands as 0.
			damage *= 0;
		}
		return damage;
	}

	/**
	 * Active formation, or null when none is set or it was dismissed; assignSlots(),
	 * setFormation() and dismissFormation() all depend on it.
	 */
	Formation formation;
	
	/**
	 * Starts the formation-image slide that update() advances; group skills set it.
	 */
	private boolean transitioning = false;
	
	// 已登记的阵法技能名
	Vector skillChoices;	

	/**
	 * Replaces the formation: it removes the old one's skill name from skillChoices, stores the
	 * new id in Game.formationId, loads its image, moves members to its slots, and applies its
	 * stat bonuses.
	 */
	public final void setFormation(int id) {
		
		// Before switching, the old formation's skill name is removed from skillChoices.
		if(Game.formationId != 0) {
			String name = new Skill(new Formation(
					(short) Game.formationId).skillIds[0]).name;
			for (int i = 0; i < skillChoices.size(); i++) {
				String choice = (String) skillChoices.elementAt(i);
				if (choice.equals(name)) {
					skillChoices.removeElementAt(i);
					break;
				}
			}
		}
		
		// The id is saved in Game.formationId so update() can set the formation again after it
		// breaks.
		Game.formationId = id;
		
		formation = new Formation((short) id);
		
		// Formation ids share images in groups of three, except id 1, which has its own; other ids
		// load no image.
		switch(id) {
		case 1:
			formationImage = Utils.loadImage("/fight/battlearray0.png");
			break;
		case 2:
		case 3:
		case 4:
			formationImage = Utils.loadImage("/fight/battlearray1.png");
			break;
		case 5:
		case 6:
		case 7:			
			formationImage = Utils.loadImage("/fight/battlearray2.png"); 
			break;
		case 8:
		case 9:		
		case 10:
			formationImage = Utils.loadImage("/fight/battlearray3.png");
			break;
		case 11:
		case 12:		
		case 13:
			formationImage = Utils.loadImage("/fight/battlearray4.png");
			break;
		case 14:
		case 15:
		case 16:
			formationImage = Utils.loadImage("/fight/battlearray5.png");
			break;
		}
		
		assignSlots();
		
		// 阵法加成
		for (int i = 0; i < party.length; i++) {
			// Bonuses are percentages of the base attack and defence, indexed by party slot, so a
			// formation set over another does not stack on its bonus.
			// Attack 100 with bonus 20 becomes 120. dismissFormation restores the base values.
			party[i].attack = party[i].baseAttack;
			party[i].defense = party[i].baseDefense;
			// formation.bonuses[i] holds attack [0] and defense [1] percentages for party slot i.
			party[i].attack += party[i].attack * formation.bonuses[i][0] / 100;
			party[i].defense += party[i].defense * formation.bonuses[i][1] / 100;
		}
		
		// The announcement is skipped in battle 52 and during construction, when state is still
		// 13.
		if (battleId != 52) {
			if (state != 13) {
				Game.screen.showText(new StringBuffer("\u5168\u961f\u4f7f\u7528")
						.append(formation.name)
						.append("\u8fdb\u653b")
						.toString(), 3);
			}
		}
	}
	
	/**
	 * Undoes setFormation(): it removes the formation's skill name, frees the image, returns
	 * members to the default slots and resets attack and defense to base, which also cancels buffs
	 * from status 4 and 5.
	 */
	public final void dismissFormation() {
		if (skillChoices.size() != 0) {
			String name = new Skill(formation.skillIds[0]).name;
			for (int i = 0; i < skillChoices.size(); i++) {
				String choice = (String) skillChoices.elementAt(i);
				if (choice.equals(name)) {
					skillChoices.removeElementAt(i);
					break;
				}
			}
		}		
		
		formationImage = null;
		
		formation = null;
		
		System.gc();
		
		assignSlots();
		
		for (int i = 0; i < party.length; i++) {
			party[i].attack = party[i].baseAttack;
			party[i].defense = party[i].baseDefense;
		}
	}
	
	/**
	 * 移动敌方目标光标，跳过已死亡的敌人
	 */
	private void moveTarget(int direction) {
		// Moves one step with wrap-around and keeps stepping while the enemy there is dead: with
		// three enemies, cursor 2 and direction +1 gives 0, or 1 when enemy 0 is dead.
		enemyCursor += direction;
		if (enemyCursor < 0) {
			enemyCursor = enemies.length - 1;
		} else if (enemyCursor >= enemies.length) {
			enemyCursor = 0;	
		}
		if (enemies[enemyCursor].hp <= 0) {
			moveTarget(direction);
		}
	}
	
	/**
	 * Looks up the revive item, searches the inventory for it (entries with [0] == 2), and words
	 * the question by whether one is owned.
	 */
	private void showReviveQuestion() {
		reviveItemId =  
				DataTable.getGoodsIdByName("\u8001\u541b\u4e39");
		reviveItem = null;
		usingItem = null;
		dialogLines = null;
		
		for (int i = 0; i < Game.progress.items.size(); i++) {
			short[] item = (short[]) Game.progress.items.elementAt(i);
			if (item[0] == 2 && item[1] == reviveItemId) {
				reviveItem = item;
				break;
			}
		}
		
		if (reviveItem != null) {
			dialogLines = Utils.wrapText(Game.font, 
					"\u662f\u5426\u4f7f\u7528\u8001\u541b\u4e39\uff0c\u590d\u6d3b\u961f\u53cb", 156);
		} else {
			dialogLines = Utils.wrapText(Game.font, 
					"\u662f\u5426\u8d2d\u4e70\u8001\u541b\u4e39\uff0c\u53ef\u7acb\u5373\u4f7f\u961f\u5458\u590d\u6d3b", 156);
		}
		
		// One extra line is reserved for the yes/no choice: 2 lines at a lineHeight of 14 gives 62
		// pixels, placed at y 146.
		dialogHeight = (dialogLines.length + 1)
				* Game.lineHeight + 20;
		dialogY = 208 - dialogHeight;
		state = 15;
	}
	
	/**
	 * Applies the revive or heal item to the current member. Only effect stat 4 (hp) is handled: a
	 * flat amount in mode 0, otherwise a percentage of maxHp, capped at maxHp.
	 */
	public final void applyItem() {
		switch(usingItem.effectStat[0]) { 
		case 4:
			if (usingItem.effectMode[0] == 0) {
				 party[selectedPartyIndex].hp += 
						 usingItem.effectAmount[0];
			} else {
				 party[selectedPartyIndex].hp += 
						 party[selectedPartyIndex].maxHp 
						 	* usingItem.effectAmount[0] / 100;
			}
			if (party[selectedPartyIndex].hp >= 
					party[selectedPartyIndex].maxHp) {
				party[selectedPartyIndex].hp = 
						party[selectedPartyIndex].maxHp;
			}
			break;
		}
		
		// Refreshes the pose so a revived member is no longer drawn as fallen.
		updateUnitState(party[selectedPartyIndex]);
		
		usingItem = null;
		reviveItemId = 0;
		System.gc();
		
		// Returns to member selection with selectingNext cleared, so the same member, now alive,
		// can open the menu.
		selectingNext = false;
		state = 8;
	}
	
	/**
	 * Builds the give-up confirmation with the member's name appearing twice, then switches to
	 * state 16.
	 */
	public final void promptGiveUp() {
		
		dialogLines = null;
		
		StringBuffer sb = new StringBuffer();
		sb.append("\u54ce\uff0c\u5982\u679c\u4f60\u8fd9\u4e48\u505a\uff0c");
		sb.append(party[selectedPartyIndex].name);
		sb.append("\u7684\u7075\u9b42\u90fd\u4e0d\u5f97\u5b89\u606f\uff0c\u4f60\u786e\u5b9a\u4e0d\u8981\u6551\u6d3b");
		sb.append(party[selectedPartyIndex].name);
		sb.append("\u5417\uff1f");
		dialogLines = Utils.wrapText(Game.font, 
				sb.toString(), 156);
		dialogHeight = (dialogLines.length + 1)
				* Game.lineHeight + 20;
		dialogY = 208 - dialogHeight;
		state = 16;
	}
	
	/**
	 * Refills hp, mp and rage for every member and restarts member selection from member 0.
	 */
	public final void restoreAll() {
		for (int i = 0; i < party.length; i++) {
			party[i].hp = party[i].maxHp;
			party[i].mp = party[i].maxMp;
			party[i].rage = party[i].maxRage;
			
			updateUnitState(party[i]);
		}
		
		resetToMenu();
	}
	
	public final void resetToMenu() {
		selectingNext = false;
		selectedPartyIndex = 0;
		state = 8;
	}
	
	/**
	 * 下一个角色行动，最后一人行动完后轮到敌方
	 */
	protected final void nextTurn() {
		// After the last member the enemy phase begins (state 10), and enemies with status 1 are
		// flagged to show their per-turn damage number.
		if (selectedPartyIndex == party.length - 1) {
			state = 10;

			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].status == 1) {
					enemies[i].showDot = true;
					enemies[i].numberOffset = 20;
				}
			}
		} else {
			// Otherwise state 8 moves to the next member on its next frame.
			selectingNext = true;
			state = 8;
		}
	}
	
	/**
	 * 选定敌人攻击的我方目标，跳过已死亡的角色
	 */
	private void selectTarget(int index) {
		// Wraps indexes past activeCount() to 0 and moves on while the member there is down: with
		// activeCount() 2, index 3 becomes 0, and a fallen member 0 gives 1.
		selectedTargetIndex = index;
		if (selectedTargetIndex >= activeCount()) {
			selectedTargetIndex = 0;
		}
		if (party[selectedTargetIndex].hp <= 0) {
			index = selectedTargetIndex + 1;
			selectTarget(index);	
		}	
	}
	
	/**
	 * 参战人数
	 */
	private int activeCount() {
		// Battle 52 or an unlocked formation system lets the whole party fight; otherwise only the
		// first two members are counted for enemy targeting and defeat.
		if (battleId == 52) {
			return party.length;
		}
		if (Game.screen.formationUnlock > 0) {
			return party.length;
		} else {
			return 2;
		}
	}
	
	/**
	 * 敌方回合推进
	 */
	private void advanceBattle() {
		
		// 全部敌人行动完毕，结算回合
		if (actorIndex >= enemies.length) {
			// After the last enemy the round closes: living members gain 5 rage up to the maximum
			// and their statuses count down. An expired status 4 or 5 gives back base attack or
			// defense, and fallen members lose every status.
			for (int i = 0; i < party.length; i++) {
				party[i].actionDone = false; 
				
				if (party[i].hp > 0) {
					party[i].rage += 5;
					if (party[i].rage >= party[i].maxRage) {
						party[i].rage = party[i].maxRage;
					}
					if (party[i].statusTurns > 0) {
						party[i].statusTurns--;
					} else {
						if (party[i].status == 4) {
							party[i].attack = party[i].baseAttack;
						} else if (party[i].status == 5) {
							party[i].defense = party[i].baseDefense;
						} 
						party[i].status = 0;
					}
				} else {
					party[i].statusTurns = 0;
					party[i].status = 0;
					party[i].attack = party[i].baseAttack;
					party[i].defense = party[i].baseDefense;
				}
			}
			
			// Enemy statuses count down; while turns remain, status 1 deals dotDamage, which can
			// kill and grant rewards. When they run out the status clears.
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].statusTurns > 0) {
					enemies[i].statusTurns--;
					if (enemies[i].status == 1) {
						enemies[i].hp -= enemies[i].dotDamage;
						if (enemies[i].hp <= 0) {
							enemies[i].hp = 0;
							enemies[i].action = 3;
							rewardFor(enemies[i].monsterId);
						}
					}
				} else {
					enemies[i].status = 0;
				}
				enemies[i].actionDone = false; 
			}
			
			if (allDead()) {
				showVictory();
				return;
			}
			
			// Setting the last member with selectingNext makes state 8 wrap to member 0 on its
			// next frame, which starts the new round.
			selectedPartyIndex = party.length - 1;
			selectedTargetIndex = 0;
			actorIndex = 0;
			selectingNext = true;
			state = 8;
		} else {
			
			// Dead enemies and those with status 3 skip their turn; the next enemy is tried at
			// once through recursion.
			if (enemies[actorIndex].hp > 0 && 
					enemies[actorIndex].status != 3) { 
				if (enemies[actorIndex].status == 2) {
					// 混乱：随机攻击另一个存活的敌人
					int alive = 0;
					// Marks living enemies by index and dead ones with -1; the draw below repeats
					// until it hits a living enemy other than the actor.
					int[] candidates = new int[enemies.length];
					for (int i = 0; i < enemies.length; i++) {
						if (enemies[i].hp > 0) {
							++alive;
							candidates[i] = i;
						} else {
							candidates[i] = -1;
						}
					}
					
					// A confused enemy with no other living enemy to hit just passes its turn.
					if (alive <= 1) {
						++actorIndex;
						advanceBattle();
						return;
					}
					
					int pick;
					do {
						pick = Utils.randomInt(0, candidates.length - 1);
					} while (candidates[pick] == -1 || candidates[pick] == actorIndex);
					int victim = candidates[pick];
					
					// Moves next to the victim and rolls a crit; the damage uses type 0, so
					// dodging does not apply to this hit.
					enemies[actorIndex].x = enemies[victim].homeX - 30;
					enemies[actorIndex].y = enemies[victim].homeY;
					enemies[actorIndex].action = 2;
					enemies[actorIndex].target = enemies[victim];
					enemies[actorIndex].actionDone = false;
											
					enemies[victim].action = 1;
					enemies[victim].actionDone = false;
					
					enemies[actorIndex].attack = enemies[actorIndex].baseAttack;
				
					int random = Utils.randomInt(0, 99);
					if (random < enemies[actorIndex].critRate) {
						critical = true;
					} else {
						critical = false;
					}	
					
					enemies[actorIndex].target.hpChange = 
							calcDamage(enemies[actorIndex].target, 
									enemies[actorIndex], 0);
					
					state = 3;
				} else {
				
					// 选择攻击目标
					if (enemies[actorIndex].target == null) {
						// Picks the party target with a roll from 0 to 99; selectTarget() moves
						// past fallen members.
						int random = Utils.randomInt(0, 99);
						if (formation != null) {
							// Formations 1 to 7 split evenly, a third each for three members or a
							// quarter each for four.
							switch(formation.id) {
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
								if (party.length == 3) {
									if (random >= 0 && random <= 32) {
										selectTarget(0);
									} else if (random > 32 && random <= 65) {
										selectTarget(1);
									} else {
										selectTarget(2);
									}
								} else if (party.length == 4) {
									if (random >= 0 && random <= 24) {
										selectTarget(0);
									} else if (random > 24 && random <= 49) {
										selectTarget(1);
									} else if (random > 49 && random <= 74) {
										selectTarget(2);
									} else {
										selectTarget(3);
									}
								}
								break;
							// Formations 8 to 13 send 70% of attacks to members 0 and 1, split by
							// a second roll from 0 to 9, and 30% to the others. With three members
							// that is 35/35/30.
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
								if (party.length == 3) {
									int subRandom = Utils.randomInt(0, 9);
									if (random >= 0 && random <= 69) {
										if (subRandom >= 0 && subRandom <= 4) {
											selectTarget(0);
										} else {
											selectTarget(1);
										}	
									} else {
										selectTarget(2);	
									}
								} else if (party.length == 4) {
									int subRandom = Utils.randomInt(0, 9);
									if (random >= 0 && random <= 69) {
										if (subRandom >= 0 && subRandom <= 4) {
											selectTarget(0);
										} else {
											selectTarget(1);
										}	
									} else {
										if (subRandom >= 0 && subRandom <= 4) {
											selectTarget(2);	
										} else {
											selectTarget(3);
										}
									}
								}
								break;
							// Formations 14 to 16 with four members never target member 3 while
							// member 1 lives. After member 1 falls, 70% goes to members 0 and 2,
							// split evenly, and 30% to member 3.
							case 14:
							case 15:
							case 16:
								if (party.length == 3) {
									if (random >= 0 && random <= 32) {
										selectTarget(0);
									} else if (random > 32 && random <= 65) {
										selectTarget(1);
									} else {
										selectTarget(2);
									}
								} else if (party.length == 4) {
									if (party[1].hp > 0) {
										if (random >= 0 && random <= 32) {
											selectTarget(0);
										} else if (random > 32 && random <= 65) {
											selectTarget(1);
										} else {
											selectTarget(2);
										}
									} else {
										int subRandom = Utils.randomInt(0, 9);
										if (random >= 0 && random <= 69) {
											if (subRandom >= 0 && subRandom <= 4) {
												selectTarget(0);
											} else {
												selectTarget(2);	
											}
										} else {
											selectTarget(3);
										}
									}
									
								}
								break;
							}
						} else {
							// Without a formation the split is even over one to four members.
							if (party.length == 1) {
								selectTarget(0);
							} else if (party.length == 2) {
								if (random >= 0 && random <= 49) {
									selectTarget(0);
								} else {
									selectTarget(1);
								}
							} else if (party.length == 3) {
								if (random >= 0 && random <= 32) {
									selectTarget(0);
								} else if (random > 32 && random <= 65) {
									selectTarget(1);
								} else {
									selectTarget(2);
								}
							} else if (party.length == 4) {
								if (random >= 0 && random <= 24) {
									selectTarget(0);
								} else if (random > 24 && random <= 49) {
									selectTarget(1);
								} else if (random > 49 && random <= 74) {
									selectTarget(2);
								} else {
									selectTarget(3);
								}
							}
						}
					}
					
					// The enemy stands 30 pixels left of its target's home slot and both sides
					// take their attack poses.
					enemies[actorIndex].x = party[selectedTargetIndex].homeX - 30;
					enemies[actorIndex].y = party[selectedTargetIndex].homeY;
					enemies[actorIndex].action = 2;
					enemies[actorIndex].target = party[selectedTargetIndex];
					enemies[actorIndex].actionDone = false;
					
					party[selectedTargetIndex].action = 1;
					party[selectedTargetIndex].actionDone = false;
					
					enemies[actorIndex].attack = enemies[actorIndex].baseAttack;
					
					int critRoll = Utils.randomInt(0, 99);
					if (critRoll < enemies[actorIndex].critRate) {
						critical = true;
					} else {
						critical = false;
					}
					
					// 按概率决定敌人是否使用技能
					int random = Utils.randomInt(0, 99);
					// Monster ids with a case get up to three skill animations; any other id never
					// uses a skill.
					int skillCount = enemies[actorIndex].skillIds.length;
					BattleUnit actor = enemies[actorIndex];
					mainEffect = null;
					String secondSkill = null;
					String thirdSkill = null;
					int secondSelected = 0;
					int thirdSelected = 0;
					skillSwitch: {
						String skill;
						int selected;
						switch (actor.monsterId) {
						case 5:
						case 13:
						case 29:
						case 41:
							skill = "mguihuo.bin";
							selected = 256;
							break;
						case 6:
						case 28: 
							skill = "mluoshi.bin";
							selected = 262;
							break;
						case 9:
						case 38:
							skill = "mshandian.bin";
							selected = 259;
							break;
						case 12:
						case 24:
						case 27: 
						case 48:
							skill = "mymgh.bin";
							selected = 263; 
							break;
						case 14:
							skill = "mleihuo.bin";
							selected = 255; 
							break;
						case 17:
						case 34:
							skill = "mdlts.bin";
							selected = 260;
							break;
						case 19:
						case 20:
							skill = "msbdl.bin";
							selected = 264; 
							break;
						case 30:
							skill = "mymgh.bin";
							secondSkill = "msbdl.bin";
							selected = 263; 
							secondSelected = 264; 
							break;
						case 35:
							skill = "mdlts.bin";
							selected = 260;
							secondSkill = "mshandian.bin";
							secondSelected = 259;
							break;
						case 39:
						case 47: 
							skill = "mduwu.bin";
							selected = 258; 
							break;		
						case 44:
							skill = "mymgh.bin";
							secondSkill = "msbdl.bin";
							selected = 263; 
							secondSelected = 264; 
							break;
						case 49:
							skill = "mduwu.bin";
							secondSkill = "mleihuo.bin";
							selected = 258; 
							secondSelected = 255; 
							break;
						case 50:
							skill = "msbdl.bin";
							secondSkill = "mdlts.bin";
							thirdSkill = "mshandian.bin";
							selected = 264; 
							secondSelected = 260; 
							thirdSelected = 259; 
							break;		
						case 52:
							skill = "mshandian.bin";
							selected = 259; 
							break;
						case 53:
						case 54:
							skill = "mdlts.bin";
							selected = 260;
							break;
						default:
							skillReady = false;
							break skillSwitch;
						}
						
						// skillRates act as stacked ranges on one roll: rates {30, 20} send 0 to
						// 29 to the first skill, 30 to 49 to the second, and 50 to 99 to a normal
						// attack.
						if (skillCount == 1) {
							if (random < actor.skillRates[0]) {
								currentSkill = new Skill(actor.skillIds[0]);
								mainEffect = new Animation(skill);
								mainEffectId = selected;
								skillReady = true;
							} else {
								skillReady = false;		
							}
						} else if (skillCount == 2) {
							if (random < actor.skillRates[0]) {
								currentSkill = new Skill(actor.skillIds[0]);
								mainEffect = new Animation(skill);
								mainEffectId = selected;
								skillReady = true;
							} else if (random >= actor.skillRates[0] 
							    && random < actor.skillRates[0] + actor.skillRates[1]) {
								currentSkill = new Skill(actor.skillIds[1]);
								mainEffect = new Animation(secondSkill);
								mainEffectId = secondSelected;
								skillReady = true;
							} else {
								skillReady = false;
							}
						} else if (skillCount == 3) {
							if (random < actor.skillRates[0]) {
								currentSkill = new Skill(actor.skillIds[0]);
								mainEffect = new Animation(skill);
								mainEffectId = selected;
								skillReady = true;
							} else if (random >= actor.skillRates[0]
							     && random < actor.skillRates[0] + actor.skillRates[1]) {
								currentSkill = new Skill(actor.skillIds[1]);
								mainEffect = new Animation(secondSkill);
								mainEffectId = secondSelected;
								skillReady = true;
							} else if (random >= actor.skillRates[0] + actor.skillRates[1]
							     && random < actor.skillRates[0] + actor.skillRates[1] + actor.skillRates[2]) {
								currentSkill = new Skill(actor.skillIds[2]);
								mainEffect = new Animation(thirdSkill);
								mainEffectId = thirdSelected;
								skillReady = true;
							} else {
								skillReady = false;
							}
						}
					}

					// Dodge is rolled per target before damage, so calcDamage sees the evaded
					// flag of this target. For a group skill the flag left afterwards is the last
					// living member's roll.
					if (skillReady) {
						// A single-target skill rolls one dodge and stores its damage, and the
						// effect is drawn at the target.
						if (currentSkill.targetType == 2) {
							int dodgeRoll = Utils.randomInt(0, 99);
							if (dodgeRoll < enemies[actorIndex].target.dodgeRate) {
								evaded = true;
							} else {
								evaded = false;	
							}
							
							enemies[actorIndex].target.hpChange = 
									calcDamage(enemies[actorIndex].target, 
											enemies[actorIndex], 1);
							effectX = enemies[actorIndex].target.x;
							effectY = enemies[actorIndex].target.y;
						} else if (currentSkill.targetType == 3) {
							// A group skill rolls dodge and computes damage for each living member
							// and puts each into its being-hit pose.
							for (int i = 0; i < party.length; i++) {
								if (party[i].hp > 0) {
									int dodgeRoll = Utils.randomInt(0, 99);
									if (dodgeRoll < party[i].dodgeRate) {
										evaded = true;
									} else {
										evaded = false;	
									}
									
									party[i].hpChange = 
											calcDamage(party[i], 
													enemies[actorIndex], 1);
									party[i].action = 1;
									party[i].actionDone = false;
								}
							}
						}
						// Casting enemies stay home; state 7 plays the effect and applies the
						// damage.
						enemies[actorIndex].x = enemies[actorIndex].homeX;
						enemies[actorIndex].y = enemies[actorIndex].homeY;
						enemies[actorIndex].action = 4;
						
						state = 7;
					} else {
						
						// A normal attack rolls dodge, stores the damage and runs in state 3.
						int dodgeRoll = Utils.randomInt(0, 99);
						if (dodgeRoll < enemies[actorIndex].target.dodgeRate) {
							evaded = true;
						} else {
							evaded = false;	
						}
						
						enemies[actorIndex].target.hpChange = 
							calcDamage(enemies[actorIndex].target, 
									enemies[actorIndex], 1);
						state = 3;
					}
				}
			} else {
				actorIndex++;
				advanceBattle();
			}
		}
	}
		
	/** 
	 * 敌人是否全部死亡
	 */
	private boolean allDead() {
		// Also sets every dead enemy to action 3, hp 0 and no status, so the caller can rely on
		// that state.
		boolean allDead = true;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].hp <= 0) {
				enemies[i].action = 3;
				enemies[i].hp = 0;
				enemies[i].status = 0;
			} else {
				allDead = false;
			}
		}
		return allDead;
	}
	
	/**
	 * 使用技能
	 */
	public final void useSkill(String skill) {
		
		// Prepares the named skill for the current member. It checks the cost, picks animations
		// and pre-computes amounts by skill id, then routes to target choice or straight to
		// execution by target type.
		boolean affordable = false;
		
		String shortage = null;
		
		// Clearing the three effects and skillApplied stops leftovers from the previous skill from
		// playing or blocking this one.
		extraEffect = null;
		
		attackEffect = null;
		
		mainEffect = null;
		
		skillApplied = false;
		
		currentSkill = null; 
		currentSkill = new Skill(DataTable.getSkillIdByName(skill));
		
		// 检查消耗
		if (currentSkill.costKind[0] == 1) {
			// Money costs (kind 1) compare against Game.progress.stats[0]; kind 2 compares the
			// caster's hp, mp or rage against a flat or percentage cost. Scope-1 group costs are
			// still checked against the caster alone.
			if (Game.progress.stats[0] >= currentSkill.costAmount[0]) {
				affordable = true;
			} else {
				shortage = "\u91d1\u94b1\u4e0d\u8db3";
			}
		} else if (currentSkill.costKind[0] == 2) {
			if (currentSkill.costMode[0] == 0) {
				if (currentSkill.costStat[0] == 4) {
					if (party[selectedPartyIndex].hp >= currentSkill.costAmount[0]) {
						affordable = true;
					} else {
						shortage = "\u751f\u547d\u4e0d\u8db3";
					}
				} else if (currentSkill.costStat[0] == 6) {
					if (party[selectedPartyIndex].mp >= currentSkill.costAmount[0]) {
						affordable = true;
					} else {
						shortage = "\u5185\u529b\u4e0d\u8db3";
					}
				} else if (currentSkill.costStat[0] == 7) {
					if (party[selectedPartyIndex].rage >= currentSkill.costAmount[0]) {
						affordable = true;
					} else {
						shortage = "\u6012\u6c14\u4e0d\u8db3";
					}
				}
			} else {
				// Percentage costs use the maximum: maxRage 100 at 30 needs 30 rage.
				if (currentSkill.costStat[0] == 4) {
					int cost = party[selectedPartyIndex].maxHp * 
							currentSkill.costAmount[0] / 100;
					if (party[selectedPartyIndex].hp >= cost) {
						affordable = true;
					} else {
						shortage = "\u751f\u547d\u4e0d\u8db3";
					}			
				} else if (currentSkill.costStat[0] == 6) {
					int cost = party[selectedPartyIndex].maxMp * 
							currentSkill.costAmount[0] / 100;
					if (party[selectedPartyIndex].mp >= cost) {
						affordable = true;
					} else {
						shortage = "\u5185\u529b\u4e0d\u8db3";
					}			
				} else if (currentSkill.costStat[0] == 7) {
					int cost = party[selectedPartyIndex].maxRage * 
							currentSkill.costAmount[0] / 100;
					if (party[selectedPartyIndex].rage >= cost) {
						affordable = true;
					} else {
						shortage = "\u6012\u6c14\u4e0d\u8db3";
					}			
				}
			}
		}
		
		// Clears old hp changes on the party so stale numbers are neither drawn nor applied.
		for (int i = 0; i < party.length; i++) {
			party[i].hpChange = 0;
		}
		
		// When the cost kind is neither 1 nor 2, affordable and shortage both stay unset and the
		// method returns without changing state.
		if (affordable) {
			// 技能特效；未单独指定的技能落到默认特效
			effectSetup: {
				// break effectSetup skips the default animation; a plain break (skills 31 to 33,
				// 46 to 48 and 55 to 57) leaves only the switch and so gets the default effect
				// below. Unlisted ids get no main effect.
				switch(currentSkill.id) {
				case 1:
				case 2:
				case 3:
					mainEffect = new Animation("mtgjq.bin");
					mainEffectId = 232;
					break effectSetup;
				case 4:
				case 5:
				case 6:
					mainEffect = new Animation("mwsjq.bin");
					mainEffectId = 231;
					attackEffect = new Animation("minjure.bin");
					attackEffectId = 250;
					break effectSetup;
				case 7:
				case 8:
				case 9:
					mainEffect = new Animation("mlphs.bin");
					mainEffectId = 233;
					break effectSetup;
				case 10:
				case 11:
				case 12:
					mainEffect = new Animation("mjght.bin");
					mainEffectId = 234;
					break effectSetup;
				case 13:
				case 14: 
				case 15:
					mainEffect = new Animation("mxxdf1.bin");
					mainEffectId = 235;
					extraEffect = new Animation("mxxdf2.bin");
					extraEffectId = 236;
					break effectSetup;
				case 16:
				case 17:
				case 18:
					mainEffect = new Animation("mwjcx.bin");
					mainEffectId = 237;
					break effectSetup;
				case 19:
				case 20:
				case 21:
					mainEffect = new Animation("mjxfh.bin");
					mainEffectId = 238;
					attackEffect = new Animation("minjure.bin");
					attackEffectId = 254;
					break effectSetup;
				case 22:
				case 23:
				case 24:
					// Rage skills plan the same gain for every living member, which executeSkill()
					// adds later.
					for (int i = 0; i < party.length; i++) {
						if (party[i].hp > 0) {
							party[i].rageChange = currentSkill.effects[0].value;
						}
					}
					mainEffect = new Animation("mnhzs.bin");
					mainEffectId = 239;
					break effectSetup;
				case 25:
				case 26:
				case 27:
					mainEffect = new Animation("mlyqg.bin");
					mainEffectId = 274;
					attackEffect = new Animation("minjure.bin");
					attackEffectId = 254;
					break effectSetup;
				case 28:
				case 29: 
				case 30:
				case 58:
				case 59: 
				case 60:
					mainEffect = new Animation("mwsht.bin");
					mainEffectId = 240;
					break effectSetup;
				case 31:
				case 32: 
				case 33:
					break;
				case 34:
				case 35:
				case 36:
					mainEffect = new Animation("mqflyz.bin");
					mainEffectId = 242;
					break effectSetup;
				case 37:
				case 38:
				case 39:
					mainEffect = new Animation("mwdz.bin");
					mainEffectId = 243;
					attackEffect = new Animation("minjure.bin");
					attackEffectId = 250;
					break effectSetup;
				case 40:
				case 41:
				case 42:
					mainEffect = new Animation("mshiha.bin");
					mainEffectId = 245;
					break effectSetup;
				case 43:
				case 44:
				case 45:
					mainEffect = new Animation("mhunluan.bin");
					mainEffectId = 246;
					attackEffect = new Animation("minjure.bin");
					attackEffectId = 254;
					break effectSetup;
				case 46:
				case 47:
				case 48:
				case 55:
				case 56: 
				case 57:
					// Group heals plan a percentage of each living member's maxHp: maxHp 250 at 20
					// heals 50.
					for (int i = 0; i < party.length; i++) {
						if (party[i].hp > 0) {
							party[i].hpChange = party[i].maxHp * 
									currentSkill.effects[0].value / 100;
						}
					}
					break;
				case 49:
				case 50: 
				case 51:
					// Skills 49 to 51 put an hp amount into the caster's hpChange equal to
					// costAmount percent of its maxHp.
					party[selectedPartyIndex].hpChange = 
							(party[selectedPartyIndex].maxHp * currentSkill.costAmount[0] / 100);
					mainEffect = new Animation("msheshen1.bin");
					mainEffectId = 249;
					break effectSetup;
				case 52:
				case 53: 
				case 54:
					mainEffect = new Animation("mhhdf.bin");
					mainEffectId = 251;
					break effectSetup;
				case 61:
				case 62:
				case 63:
					mainEffect = new Animation("mshixue.bin");
					mainEffectId = 252;
					extraEffect = new Animation("mxxdf2.bin");
					extraEffectId = 236;
					attackEffect = new Animation("minjure.bin");
					attackEffectId = 273;
					break effectSetup;
				case 64:
				case 65:
				case 66:
					mainEffect = new Animation("mjght.bin");
					mainEffectId = 234;
					break effectSetup;
				case 67:
				case 68: 
				case 69:
					mainEffect = new Animation("mqkyz.bin");
					mainEffectId = 253;
					attackEffect = new Animation("minjure.bin");
					attackEffectId = 254;
					break effectSetup;
				case 70:
				case 71: 
				case 72:
					// Mp skills plan a percentage of each living member's maxMp.
					for (int i = 0; i < party.length; i++) {
						if (party[i].hp > 0) {
							party[i].mpChange = party[i].maxMp * 
									currentSkill.effects[0].value / 100;
						}
					}
					mainEffect = new Animation("mxxdf2.bin");
					mainEffectId = 236;
					break effectSetup;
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
					// The first group of formation skills starts the image slide here and falls
					// through to share the setup below; 77 to 79 and 83 to 85 start it later, when
					// their target is confirmed.
					transitioning = true;
				case 77:
				case 78:
				case 79:
				case 83:
				case 84:
				case 85:
					attackEffect = new Animation("minjure.bin");
					attackEffectId = 250;
					
					// Formation skills line the members up on the four row slots; assignSlots()
					// returns them when the slide ends.
					for (int i =0; i < party.length; i++) {
						party[i].x = rowSlotCoords[i << 1];
						party[i].y = rowSlotCoords[(i << 1) + 1];
					}
					
					break effectSetup;
				default:
					break effectSetup;
				}
				mainEffect = new Animation("mfxls.bin");
				mainEffectId = 241;
			}
		
			switch(currentSkill.targetType) {
			case 2:
				
				// Single-enemy skills start on the first living enemy and wait for a choice in
				// state 1.
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].hp > 0) {
						enemyCursor = i;
						break;
					}
				}
				
				animTick = 0;
				state = 1;
				break;
			case 3:

				// Group attacks roll one crit for every enemy and compute each living enemy's
				// damage now, aiming the effect at the field centre.
				int random = Utils.randomInt(0, 99);
				if (random < party[selectedPartyIndex].critRate) {
					critical = true;
				} else {
					critical = false;
				}
				
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].hp > 0) {
						enemies[i].action = 1;

						enemies[i].hpChange = 
							calcDamage(enemies[i], 
									party[selectedPartyIndex], 0);
					}
				}
				
				animTick = 0;
				state = 4;
				effectX = 88;
				effectY = 104;
				break;
				
			case 4:
				
				// Ally skills choose their target in state 8 with targetMode 0.
				targetMode = 0;
				state = 8;
				
				break;
				
			case 5:
				// Whole-party skills need no target and start at once.
				party[selectedPartyIndex].action = 4;

				for (int i = 0; i < party.length; i++) {
					party[i].numberOffset = 20;
				}
				state = 4;
				break;
			}
			
			// Set for every affordable skill, so confirming in state 1 takes the skill path.
			skillReady = true;
		} else {
			// An unaffordable skill is dropped, and the shortage message is shown over the menu.
			if (shortage != null) {
				currentSkill = null;
				state = 0;
				skillReady = false;
				Game.screen.showText(shortage, 1);
			}
		}
	}

	/**
	 * 随机掉落的装备编号
	 */
	private static int rollEquipmentDrop(int monster) {
		
		// Monster id bands map to equipment id pools and one entry is drawn uniformly; ids outside
		// every band leave pool null.
		int[] pool = null;
		
		if ((monster >= 1 && monster <= 5)) {  
			pool = new int[] {
				4, 7, 40, 43, 73, 148, 151, 
				184, 187, 229, 232, 265, 268, 
				307, 310, 313, 343, 346, 349
			};
		} else if(monster == 6) {
			pool = new int[] {
				7, 10, 13, 
				43, 46, 49,
				73, 76, 109,
				151, 154, 157,
				187, 190, 193,
				232, 235, 238,
				268, 271, 274,
				313, 316, 319,
				349, 352, 355
			};
		} else if (monster >= 7 && monster <= 14) {
			pool = new int[] {
				10, 13, 16,
				46, 49, 52,
				76, 79, 109,
				112, 154, 157,
				160, 190, 193,
				196, 235, 238,
				241, 271, 274,
				277, 316, 319,
				322, 352, 355,
				358
			};
		} else if (monster >= 15 && monster <= 23) {
			pool = new int[] {
				16, 19, 52,
				55, 79, 82,
				85, 112, 115,
				118, 160, 163,
				196, 199, 202,
				241, 244, 277,
				280, 283, 322,
				325, 358, 361,
				364
			};
		} else if ((monster >= 24 && monster <= 49) 
				|| monster == 53 || monster == 54) {
			pool = new int[] {
				22, 
				58,
				85, 88, 91,
				118, 121, 124,
				166,  
				202, 205,
				247, 
				283, 286,
				328, 364,
				367
			};
		}
	
		return pool[Utils.randomInt(0, pool.length - 1)];
	}
	
	/**
	 * 随机掉落的物品编号
	 */
	private static int rollItemDrop(int monster) {
		
		// Same scheme as rollEquipmentDrop(), with item id pools.
		int[] pool = null;
		
		if ((monster >= 1 && monster <= 6)) {  
			pool = new int[] {
				1, 8, 22
			};
		} else if ((monster >= 7 && monster <= 12)) {
			pool = new int[] {
				1, 2, 8, 9, 22
			};
		} else if ((monster >= 15 && monster <= 19) 
				|| (monster >= 21 && monster <= 23)) {
			pool = new int[] {
				1, 2, 3, 8, 9, 10, 22
			};
		} else if ((monster >= 25 && monster <= 27) 
				|| (monster >= 31 && monster <= 34)
				|| (monster >= 36 && monster <= 38)
				|| (monster >= 40 && monster <= 48)) {
			pool = new int[] {
				1, 2, 3, 4, 8, 9, 10, 11, 14, 18
			};
		} else if (monster == 13 || monster == 14
				|| monster == 20 
				|| monster == 24 
				|| monster == 28 
				|| monster == 29
				|| monster == 30
				|| monster == 39
				|| monster == 44
				|| monster == 49
				|| monster == 35
				|| monster == 53 || monster == 54) {
			pool = new int[] {
				4, 5, 6, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19
			};
		}
		
		return pool[Utils.randomInt(0, pool.length - 1)];
	}
	
	/**
	 * 随机战利品
	 * @return {类型, 编号} 或 {-1, 装备, 物品}，无掉落时为 null
	 */
	private static int[] rollDrops(int monster) {
		
		// Common monsters drop with a 5% roll, then half equipment and half items. The listed
		// strong monsters drop with a 50% roll, then about a third equipment, a third items and a
		// third both; for example, a roll of 3 then 7 gives an item.
		int random = Utils.randomInt(0, 99);
		int[] drops = null; 
		
		if ((monster >= 1 && monster <= 5)
			|| (monster >= 7 && monster <= 12)
			|| (monster >= 15 && monster <= 19)
			|| (monster >= 21 && monster <= 23)
			|| (monster >= 25 && monster <= 27)
			|| (monster >= 31 && monster <= 34)
			|| (monster >= 36 && monster <= 38)
			|| (monster >= 40 && monster <= 48)) { 
			
			if (random < 5) {
				drops = new int[2];
				
				int subRandom = Utils.randomInt(0, 9);
				if (subRandom <= 4) {
					drops[0] = 1;	
					drops[1] = rollEquipmentDrop(monster);
				} else {
					drops[0] = 2;
					drops[1] = rollItemDrop(monster);
				}
			}
		} else if ((monster == 6
				|| monster == 13 || monster == 14
				|| monster == 20 
				|| monster == 24 
				|| monster == 28 
				|| monster == 29
				|| monster == 30
				|| monster == 39
				|| monster == 44
				|| monster == 49
				|| monster == 35
				|| monster == 53 || monster == 54) && random < 50) { 

			 int subRandom = Utils.randomInt(0, 99);
			 if (subRandom <= 32) {
				drops = new int[2];
				drops[0] = 1;
				drops[1] = rollEquipmentDrop(monster);
			 } else if (subRandom > 32 && subRandom <= 65) {
				drops = new int[2];
				drops[0] = 2;
				drops[1] = rollItemDrop(monster);
			 } else {
			 	drops = new int[3];
			 	drops[0] = -1;
				drops[1] = rollEquipmentDrop(monster);
				drops[2] = rollItemDrop(monster);
			 }
		}
		
		return drops;
	}

	/**
	 * 累计击败敌人的奖励
	 */
	private void rewardFor(int monster) {
		// Takes a monster's reward entries by type: 0 experience, 1 money, 3 spirit and 4
		// reputation. Within one monster, a later entry of the same type replaces an earlier one.
		MonsterData enemyData = new MonsterData((short) monster);
		short exp = 0;
		short money = 0;
		short spirit = 0;
		short reputation = 0;
		for (int i = 0; i < enemyData.rewardTypes.length; i++) {
			switch (enemyData.rewardTypes[i]) { 
			case 0:
				exp = enemyData.rewardAmounts[i];
				break;
			case 1:
				money = enemyData.rewardAmounts[i];
				break;
			case 3:
				spirit = enemyData.rewardAmounts[i];
				break;
			case 4:
				reputation = enemyData.rewardAmounts[i];
				break;
			}
		}
		
		// exp << 1 doubles it: 15 becomes 30.
		if (Game.screen.expBonus > 0) {
			rewardExp += exp << 1;
		} else {
			rewardExp += exp;
		}
		
		rewardMoney += money;
		rewardSpirit += spirit;
		rewardReputation += reputation;
	}
	
	private void showDefeat() {
		// A lost battle shows one centred line; state 5 and resultState -1 bring up the result
		// panel.
		won = false;
		messages = new String[] {
				"\u5168\u5458\u6b7b\u4ea1"
		};
		for (int i = 0; i < messages.length; i++) {
			int lineWidth = Game.font.stringWidth(
					messages[i]);
			if (lineWidth > messageWidth) {
				messageWidth = lineWidth;
			}
		}
		messageWidth += 20;
		messageX = (176 - messageWidth) >> 1;
		messageHeight = messages.length * Game.lineHeight + 20;
		messageY = (208 - messageHeight) >> 1;
		state = 5;
		resultState = -1;
	}
	
	private void showVictory() {
		
		// Pays the battle's rewards, rolls drops from battleId, builds the centred result panel
		// and saves the hp, mp and rage of members that did not level up.
		won = true;
		
		Vector infos = new Vector();
		
		infos.addElement("\u80dc\u5229!");
		// New flags for this result; members who are down keep false.
		levelUpFlags = new boolean[party.length];
		// Experience is split evenly and the remainder dropped: 100 over 3 members gives 33 each,
		// only to members still alive.
		if (rewardExp != 0) {
			infos.addElement(
					new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c:")
					.append(rewardExp / party.length)
					.toString());
		
			for (int i = 0; i < levelUpFlags.length; i++) {
				if (party[i].hp > 0) {
					levelUpFlags[i] = 
						((Role) Game.progress.characters.
								elementAt(i)).gainExp(
										rewardExp / party.length);	
				}
			}
		}
		
		if (rewardMoney != 0) {
			infos.addElement(
					new StringBuffer("\u83b7\u5f97\u91d1\u94b1:")
					.append(rewardMoney)
					.toString());
			// Money and spirit are capped at 99999.
			Game.progress.stats[0] += rewardMoney;
			if (Game.progress.stats[0] > 99999) {
				Game.progress.stats[0] = 99999;
			}
		}
		
		if (rewardSpirit != 0) {
			infos.addElement(
					new StringBuffer("\u83b7\u5f97\u7cbe\u5143:")
					.append(rewardSpirit)
					.toString());
			Game.progress.stats[2] += rewardSpirit;
			if (Game.progress.stats[2] > 99999) {
				Game.progress.stats[2] = 99999;
			}
		}
		
		if (rewardReputation != 0) {
			infos.addElement(
					new StringBuffer("\u83b7\u5f97\u58f0\u671b:")
					.append(rewardReputation)
					.toString());
			((Role) Game.progress.characters
					.elementAt(0)).stats[
						11] += rewardReputation;

			// Reputation goes to the first character's stats[11], and updateLevel() runs before
			// the cap at 99999.
			Game.progress.updateLevel();
			
			if (((Role) Game.progress.characters
					.elementAt(0)).stats[
						11] > 99999) {
				((Role) Game.progress.characters
						.elementAt(0)).stats[
							11] = 99999;
			}
		}
		
		// battleId holds the first enemy's id for random encounters, so drops follow that
		// enemy.
		drops = rollDrops(battleId);
		// One drop adds a single entry of its type; two drops add equipment (type 1) and an item
		// (type 2). Each adds a line with the drop's name.
		if (drops != null) {
			if (drops.length == 2) {
				Game.progress.addItem(drops[0], drops[1], 1);
				if (drops[0] == 1) {
					infos.addElement(new StringBuffer("\u83b7\u5f97\u88c5\u5907:")
						.append(new Equipment(
								(short) drops[1]).name)
						.toString());
				} else if (drops[0] == 2) {
					infos.addElement(new StringBuffer("\u83b7\u5f97\u9053\u5177:")
						.append(new Item(
								(short) drops[1]).name)
						.toString());	
				} 
				
			} else if (drops.length == 3) {
				if (drops[0] == -1) {
					Game.progress.addItem(1, drops[1], 1);
					Game.progress.addItem(2, drops[2], 1);
					infos.addElement(new StringBuffer("\u83b7\u5f97\u88c5\u5907:")
						.append(new Equipment(
								(short) drops[1]).name)
						.toString());
					infos.addElement(new StringBuffer("\u83b7\u5f97\u9053\u5177:")
						.append(new Item(
								(short) drops[2]).name)
						.toString());
				} else {

					Game.progress.addItem(drops[0], drops[1], 1);
					if (drops[0] == 1) {
						infos.addElement(new StringBuffer("\u83b7\u5f97\u88c5\u5907:")
							.append(new Equipment(
									(short) drops[1]).name)
							.toString());
					} else if (drops[0] == 2) {
						infos.addElement(new StringBuffer("\u83b7\u5f97\u9053\u5177:")
							.append(new Item(
									(short) drops[1]).name)
							.toString());	
					} 
					
				}
			}
		}
		
 		// The panel is sized to the widest line plus 20 and centred, and state 5 shows it.
 		messages = new String[infos.size()];
 		infos.copyInto(messages);
		for (int i = 0; i < messages.length; i++) {
			int lineWidth = Game.font.stringWidth(
					messages[i]);
			if (lineWidth > messageWidth) {
				messageWidth = lineWidth;
			}
		}
		messageWidth += 20;
		messageX = (176 - messageWidth) >> 1;
		messageHeight = messages.length * Game.lineHeight + 20;
		messageY = (208 - messageHeight) >> 1;
		state = 5;
		resultState = -1;
	
		// 未升级的角色保存战斗后的状态
		for (int i = 0; i < party.length; i++) {
			// Members that levelled up are not saved here; outside battle 52 the others keep their
			// end-of-battle hp, mp and rage.
			if (!levelUpFlags[i]) {
				if (battleId != 52) {
					Role player = (Role) Game.progress.characters
						.elementAt(i);
					player.stats[3] = party[i].hp;
					player.stats[5] = party[i].mp;
					player.stats[12] = party[i].rage;
				}
			}
		}
	}

	/**
	 * 不经战斗直接结算一组敌人的奖励
	 */
	public static void settleAuto() {
		// Grants rewards for a random enemy group without a fight, using only static fields, and
		// leaves resultState at -2 for the caller's panel.
		lootPending = false;	
		Vector infos = new Vector();
		
		// Unlike rewardFor(), this sums every reward entry of every enemy and gives no money.
		int[] enemyIds = Encounter.enemyIds();
					
		int exp = 0;
		int spirit = 0;
		int reputation = 0;
		for (int i = 0; i < enemyIds.length; i++) {
			MonsterData enemyData = new MonsterData(
					(short) enemyIds[i]);
			for (int k = 0; k < enemyData.rewardTypes.length; k++) {
				switch (enemyData.rewardTypes[k]) { 
				case 0:
					if (Game.screen.expBonus > 0) {
						exp += enemyData.rewardAmounts[k] << 1;
					} else {
						exp += enemyData.rewardAmounts[k];
					}
					break;
				case 3:
					spirit += enemyData.rewardAmounts[k];
					break;
				case 4:
					reputation += enemyData.rewardAmounts[k];
					break;
				}
			}
		}
		
		// Experience is split across all saved characters, and those with stats[3] above 0 receive
		// it.
		int size = Game.progress.characters.size();
		levelUpFlags = new boolean[size];
	
		infos.addElement(	
				new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c:")
				.append(exp / size)
				.toString());
	
		for (int i = 0; i < levelUpFlags.length; i++) {
			Role player = (Role) Game.progress.characters
					.elementAt(i);
			if (player.stats[3] > 0) {
				levelUpFlags[i] = player.gainExp(
						exp / size);	
			}
		}

		// Spirit and reputation lines are added even when the amount is 0.
		infos.addElement(	
				new StringBuffer("\u83b7\u5f97\u7cbe\u5143:")
				.append(spirit)
				.toString());
		Game.progress.stats[2] += spirit;
		if (Game.progress.stats[2] > 99999) {
			Game.progress.stats[2] = 99999;
		}
		
		infos.addElement(	
				new StringBuffer("\u83b7\u5f97\u58f0\u671b:")
				.append(reputation)
				.toString());
		((Role) Game.progress.characters
				.elementAt(0)).stats[
					11] += reputation;
		Game.progress.updateLevel();
		if (((Role) Game.progress.characters
				.elementAt(0)).stats[
					11] > 99999) {
			((Role) Game.progress.characters
					.elementAt(0)).stats[
						11] = 99999;
		}
		
		// Drops are rolled for the first enemy in the group only.
		int[] drops = rollDrops(enemyIds[0]);
		if (drops != null) {
			if (drops.length == 2) {
				Game.progress.addItem(drops[0], drops[1], 1);
				if (drops[0] == 1) {
					infos.addElement(new StringBuffer("\u83b7\u5f97\u88c5\u5907:")
						.append(new Equipment(
								(short) drops[1]).name)
						.toString());
				} else if (drops[0] == 2) {
					infos.addElement(new StringBuffer("\u83b7\u5f97\u9053\u5177:")
						.append(new Item(
								(short) drops[1]).name)
						.toString());	
				} 
			} else if (drops.length == 3) {
				if (drops[0] == -1) {
					Game.progress.addItem(1, drops[1], 1);
					Game.progress.addItem(2, drops[2], 1);
					infos.addElement(new StringBuffer("\u83b7\u5f97\u88c5\u5907:")
						.append(new Equipment(
								(short) drops[1]).name)
						.toString());
					infos.addElement(new StringBuffer("\u83b7\u5f97\u9053\u5177:")
						.append(new Item(
								(short) drops[2]).name)
						.toString());
				} else {
					Game.progress.addItem(drops[0], drops[1], 1);
					if (drops[0] == 1) {
						infos.addElement(new StringBuffer("\u83b7\u5f97\u88c5\u5907:")
							.append(new Equipment(
									(short) drops[1]).name)
							.toString());
					} else if (drops[0] == 2) {
						infos.addElement(new StringBuffer("\u83b7\u5f97\u9053\u5177:")
							.append(new Item(
									(short) drops[1]).name)
							.toString());	
					} 
				}
			}
		}
	
 		messages = new String[infos.size()];
 		infos.copyInto(messages);
	
 		lootWidth = 0;
 		lootHeight = 0;
		for (int i = 0; i < messages.length; i++) {
			int lineWidth = Game.font.stringWidth(
					messages[i]);
			if (lineWidth > lootWidth) {
				lootWidth = lineWidth;
			}
		}
		lootWidth += 20;
		// Uses the shared messageX and messageY but its own lootWidth and lootHeight, which
		// paintLoot() reads.
		messageX = (176 - lootWidth) >> 1;
		lootHeight = messages.length * Game.lineHeight + 20;
		messageY = (208 - lootHeight) >> 1;

		resultState = -2; 
	}
	
	/**
	 * Draws the panel prepared by settleAuto(), in the same layout paint() uses for the result
	 * screen.
	 */
	public static void paintLoot(Graphics g) {
		Game.screen.drawPanel(g, messageX, messageY, 
				lootWidth, lootHeight, 0);
		
		g.setClip(0, 0, 176, 208);
		g.setColor(16777215);
		for (int i = 0; i < messages.length; i++) {
			g.drawString(messages[i],
					88, messageY + 10 + Game.lineHeight * i, 
					Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	/**
	 * Works like showLevelUp() but takes names from the saved characters, since no battle party
	 * exists.
	 */
	public static void showAutoLevelUp() {
		boolean levelUp = false;
		for (int i = 0; i < levelUpFlags.length; i++) {
			levelUp = levelUpFlags[i];
			if (levelUp) {
				resultState = i;
				levelUpMessage = new StringBuffer()
					.append(((Role) Game.progress.characters
							.elementAt(i)).name)
					.append("\u5347\u7ea7\u4e86\uff01")
					.toString();
				levelUpFlags[i] = false;
				break;
			}
		}
		
		if (!levelUp) {
			resultState = 4;
		}
	}
	
	/**
	 * 释放战斗资源
	 */
	public final void release() {
		// Drops images, animations, messages, level-up flags and the static instance so they can
		// be collected after the battle.
		backImage = null;
		fightWordImage = null;
		selectWordImage = null;
		formationImage = null;
		drops = null;
		mainEffect = null;
		attackEffect = null;
		extraEffect = null;
		hitEffect = null;
		messages = null;
		instance = null;
		
		usingItem = null;
		reviveItem = null;
		dialogLines = null;
		currentSkill = null;
		levelUpFlags = null;
	}
}
