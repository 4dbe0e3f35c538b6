import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle (FightScreen, screen 17): an encounter won with a skill, an item and attacks; then the
 * rules the battle rests on. The tests share one emulator and run in name order; each starts a
 * battle of its own from map 4 (the defeat ends at the main menu, so the next one starts a new game).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

  // ------------------------------------------------------------------ helpers (AutoBattleTest uses them too)

  /** Starts the game if needed, plays a new game from the main menu if needed, and goes to map 4. */
  static GameCanvas onMap4() {
    GameCanvas game = Phone.startGame();
    assertTrue("started", Phone.waitFor(() -> game.currentScreen == 1 || game.currentScreen == 2 || game.currentScreen == 3 || game.currentScreen == 17, 30000));
    if (game.currentScreen == 1) {
      Phone.press(Phone.SOFT_LEFT);
    }
    if (game.currentScreen == 17) { // a battle left by a failed test
      play(game, () -> game.currentScreen != 17, 120000);
    }
    if (game.currentScreen != 3) {
      assertTrue("main menu", Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 2, 60000));
      assertTrue(Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));
      assertTrue("new game", Phone.pressUntil(Phone.FIRE,
          () -> game.currentScreen == 3 && game.controller.registers[10] == 1 && flag(game, "fadeFinished"), 60000));
    }
    assertTrue("the story's camera pan done", Phone.waitFor(() -> !flag(game, "moveRequested"), 20000));
    // the exit of map 2 (PlotTrigger) changes the map with this call
    game.switchMap(4, 2, 20, 6, 28, 3);
    assertTrue("map 4", Phone.waitFor(() -> flag(game, "fadeFinished") && GameCanvas.camera.mapId == 4
        && game.currentScreen == 3 && GameCanvas.gameData.getTileX() == 6 && game.controller.registers[10] == 1 && !flag(game, "moveRequested"), 20000));
    Phone.sleep(500);
    // test set-up: a rested party (an earlier test's battle may have left a hero fallen)
    for (int i = 0; i < GameCanvas.gameData.characters.size(); i++) {
      Role role = (Role) GameCanvas.gameData.characters.elementAt(i);
      role.currentStats[3] = role.currentStats[4];
      role.currentStats[5] = role.currentStats[6];
      role.currentStats[12] = role.currentStats[13];
    }
    return game;
  }

  static boolean flag(Object owner, String name) {
    return ((Boolean) Phone.get(owner, name)).booleanValue();
  }

  /** The message box's text (showMessage), or "" when none is open. */
  static String message(GameCanvas game) {
    String[] lines = (String[]) Phone.get(game, "messageLines");
    return flag(game, "dialogVisible") && lines != null ? String.join("", lines) : "";
  }

  /** Confirms the open message box once it has opened (it takes 6 frames). */
  static void closeMessage(GameCanvas game) {
    assertTrue(Phone.waitFor(() -> Phone.getInt(game, "messageTicks") >= 6, 3000));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> !flag(game, "dialogVisible"), 3000));
  }

  /**
   * Walks into the nearest wandering monster of map 4 (they start at tiles (12,20), (18,12), (10,6) and
   * roam): to its column first, then along it, as a contact while facing left does nothing.
   */
  static void walkIntoMonster(GameCanvas game) {
    long end = System.currentTimeMillis() + 30000;
    while (game.currentScreen == 3 && System.currentTimeMillis() < end) {
      GameProgress hero = GameCanvas.gameData;
      Walker2 monster = null;
      for (Object entity : GameCanvas.entities.toArray()) {
        if (entity instanceof Walker2 && (monster == null || distance((Walker2) entity, hero) < distance(monster, hero))) {
          monster = (Walker2) entity;
        }
      }
      int dx = monster.getTileX() - hero.getTileX();
      int key = dx != 0 ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (monster.getTileY() > hero.getTileY() ? Phone.DOWN : Phone.UP);
      game.keyPressed(key);
      Phone.sleep(100);
      game.keyReleased(key);
    }
    assertEquals("an encounter", 17, game.currentScreen);
  }

  static int distance(Walker2 monster, GameProgress hero) {
    return Math.abs(monster.getTileX() - hero.getTileX()) + Math.abs(monster.getTileY() - hero.getTileY());
  }

  /** Waits until the current hero may be given an order (state 8, the hero switch done). */
  static void turn(GameCanvas game) {
    FightScreen f = game.assets;
    assertTrue("a hero's turn", Phone.waitFor(() -> f.state == 8 && !flag(f, "heroSwitching") && !flag(game, "dialogVisible"), 20000));
    Phone.sleep(250);
  }

  /** Plays on as a player until done holds: attack, close messages, decline purchases, give up revives. */
  static void play(GameCanvas game, Phone.Condition done, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!done.holds()) {
      assertTrue("stuck at screen " + game.currentScreen, System.currentTimeMillis() < end);
      FightScreen f = game.assets;
      if (flag(game, "dialogVisible")) {
        if ((Integer) Phone.get(game, "messageType") == 1) {
          Phone.press(Phone.FIRE);
        } else {
          Phone.sleep(50);
        }
      } else if (game.battleWon) {
        Phone.press(Phone.SOFT_RIGHT);
      } else if (f == null || game.currentScreen != 17) {
        Phone.sleep(50);
      } else if (f.state == 8) {
        Phone.sleep(250);
        if (f.state == 8 && !flag(f, "heroSwitching") && !game.battleWon && !done.holds()) {
          Phone.press(Phone.FIRE);
        }
      } else if (f.state == 0 || f.state == 1 || f.state == 5 || f.state == 11 || f.state == 16) {
        Phone.press(Phone.FIRE);
      } else if (f.state == 15) {
        Phone.press(Phone.SOFT_RIGHT);
      } else {
        Phone.sleep(50);
      }
    }
  }

  static int reward(int enemyId, int kind) {
    EnemyData data = new EnemyData((short) enemyId);
    for (int i = 0; i < data.dropKind.length; i++) {
      if (data.dropKind[i] == kind) {
        return data.dropAmounts[i];
      }
    }
    return 0;
  }

  static short goods(String name) {
    return GameData.getGoodsIdByName(name);
  }

  /** In the bag (screen 12), moves the cursor onto the named item. */
  static void pickItem(GameCanvas game, String name) {
    for (int i = 0; i < 10 && !name.equals(((GoodsItem) Phone.get(game, "itemInfo")).name); i++) {
      Phone.press(Phone.RIGHT);
    }
    assertEquals(name, ((GoodsItem) Phone.get(game, "itemInfo")).name);
  }

  // ------------------------------------------------------------------ the job

  /** The run's first battle lost: the revive-all offer fails unpaid, and the battle closes to the main menu. */
  @Test
  public void a0_firstBattleLost_reviveAllOfferFails_mainMenu() {
    GameCanvas game = onMap4();
    ((Role) GameCanvas.gameData.characters.elementAt(0)).currentStats[3] = 0;
    ((Role) GameCanvas.gameData.characters.elementAt(1)).currentStats[3] = 1;
    game.enterBattle(0, 1);
    FightScreen f = game.assets;
    play(game, () -> f.state == 5, 60000);
    assertEquals("全员死亡", FightScreen.resultLines[0]);
    Phone.press(Phone.FIRE);
    assertTrue("the revive-all offer", game.battleWon);
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> message(game).startsWith("购买"), 10000));
    assertTrue(Phone.waitFor(() -> "购买失败".equals(message(game)), 5000));
    closeMessage(game);
    assertTrue("main menu", Phone.waitFor(() -> game.currentScreen == 2, 10000));
    assertNull(game.assets);
  }

  @Test
  public void a_encounterWonWithSkillItemAndAttacks() {
    GameCanvas game = onMap4();
    int money = GameCanvas.gameData.stats[0];
    walkIntoMonster(game);
    FightScreen f = game.assets;
    SoundPlayer fightMusic = game.scene;
    assertEquals("the transition runs first", 13, f.state);
    turn(game);
    // enemies from EnemyData (map 4: the last two are always 枪兵 and 山贼), the party from Role
    assertEquals(3, f.enemies.length);
    for (Unit enemy : f.enemies) {
      EnemyData data = new EnemyData((short) enemy.typeId);
      assertEquals(data.name, enemy.name);
      assertEquals(data.stats[4], enemy.hp);
    }
    assertEquals("枪兵", f.enemies[1].name);
    assertEquals(4, f.heroes.length);
    Role hero = (Role) GameCanvas.gameData.characters.elementAt(0);
    assertEquals(hero.roleName, f.heroes[0].name);
    assertEquals(hero.currentStats[4], f.heroes[0].maxHp);

    // 张龙扬: 技 -> the skill list (screen 16) -> 初级天罡剑气 on the 枪兵: 10 内力, 150 %, poison
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertEquals(16, game.currentScreen);
    assertEquals(Arrays.asList("初级天罡剑气"), f.skillChoices);
    Phone.press(Phone.FIRE);
    assertEquals(1, f.state);
    Phone.press(Phone.DOWN);
    Unit spear = f.enemies[1];
    int damage = f.heroes[0].attack * 20 / spear.defense * 150 / 100;
    Phone.press(Phone.FIRE);
    turn(game);
    assertEquals(1, f.heroIndex);
    assertEquals(f.heroes[0].maxMp - 10, f.heroes[0].mp);
    boolean poisoned = spear.hp > 0; // else a critical (double damage) killed it
    if (poisoned) {
      assertEquals(70 - damage, spear.hp);
      assertEquals("poisoned", 1, spear.buffType);
      assertEquals(10, spear.dotDamage);
    }

    // 灵云: 商 buys a 金创药 (screen 30), 物 (screen 12) uses it on 张龙扬
    Phone.press(Phone.FIRE);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(30, game.currentScreen);
    Phone.press(Phone.FIRE);
    assertTrue(message(game).startsWith("您购买了1个金创药"));
    closeMessage(game);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(17, game.currentScreen);
    assertEquals(money - 30, GameCanvas.gameData.stats[0]);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(12, game.currentScreen);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals(17, game.currentScreen);
    assertEquals("choosing the item's target", 12, f.state);
    Phone.press(Phone.FIRE);
    assertEquals(0, GameCanvas.gameData.findItemCount(2, goods("金创药")));

    // attack on until the enemies fall; the result box lists the rewards
    play(game, () -> f.state == 5, 120000);
    // the rewards of every enemy: the 枪兵 left with 10 hp, if not struck down, dies of the poison
    // at the round's end (FightScreen.runEnemyTurn), and that gives its reward too
    int exp = 0;
    int gold = 0;
    for (Unit enemy : f.enemies) {
      exp += reward(enemy.typeId, 0);
      gold += reward(enemy.typeId, 1);
    }
    assertEquals("胜利!", FightScreen.resultLines[0]);
    assertEquals("获得经验:" + exp / 4, FightScreen.resultLines[1]);
    assertEquals("获得金钱:" + gold, FightScreen.resultLines[2]);
    // then a level-up message for each hero standing (Role.gainExp), then the map with its music
    Vector standing = new Vector();
    for (Unit u : f.heroes) {
      if (u.hp > 0) {
        standing.addElement(u.name + "升级了！");
      }
    }
    boolean fell = f.heroes[0].hp <= 0;
    Vector messages = new Vector();
    while (game.currentScreen == 17) {
      if (!message(game).isEmpty() && !messages.contains(message(game))) {
        messages.addElement(message(game));
      }
      Phone.press(Phone.FIRE);
    }
    assertEquals(standing, messages);
    assertTrue(standing.contains("老板娘升级了！"));
    assertTrue(Phone.waitFor(() -> game.currentScreen == 3 && game.assets == null, 5000));
    assertEquals(money - 30 + gold, GameCanvas.gameData.stats[0]);
    if (!fell) { // (a fallen hero gains nothing)
      assertEquals(2, hero.currentStats[0]);
      assertEquals(exp / 4 - 40, hero.currentStats[1]);
    }
    assertNotNull(game.scene);
    assertTrue("the map's music again", game.scene != fightMusic);
  }

  // ------------------------------------------------------------------ rules

  /** The script battle (ScriptInterpreter op 37 calls enterBattle(enemy, -1)): 强盗头目 with 强盗喽啰. */
  @Test
  public void b_skillRefusedWithoutMp_poisonTicks_enemiesCastSkills() {
    GameCanvas game = onMap4();
    game.enterBattle(14, -1);
    FightScreen f = game.assets;
    assertEquals("强盗头", f.enemies[0].name);
    assertEquals("强盗喽", f.enemies[1].name);
    turn(game);
    // too little 内力: the code's refusal, nothing spent, the menu again
    f.heroes[0].mp = 5;
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("内力不足", message(game));
    assertEquals(0, f.state);
    assertEquals(5, f.heroes[0].mp);
    assertEquals(120, f.enemies[0].hp);
    closeMessage(game);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // 灵云 poisons the 强盗头目: StateData 3 (kind 3, values[4] = 10 a round, 3 rounds)
    turn(game);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Unit boss = f.enemies[0];
    assertTrue(Phone.waitFor(() -> boss.buffType == 1, 10000));
    assertEquals(10, boss.dotDamage);
    assertEquals(3, new StateData((short) 3).kind);
    // both sides stand long enough to watch the enemies' turns (test set-up)
    for (Unit u : f.enemies) {
      u.hp = 5000;
    }
    for (Unit u : f.heroes) {
      u.hp = u.maxHp = 5000;
    }
    boolean cast = false;
    boolean ticked = false;
    for (int round = 0; round < 12 && !(cast && ticked); round++) {
      play(game, () -> f.state == 10, 60000);
      int before = boss.hp;
      int turns = boss.buffTurns;
      while (f.state != 8) {
        if (f.state == 7) { // an enemy casts its skill (EnemyData skills, FightScreen's effects)
          int caster = Phone.getInt(f, "enemyIndex");
          Unit target = f.enemies[caster].target;
          int hp = target.hp;
          int base = f.enemies[caster].attack * 20 / target.defense * 150 / 100;
          assertTrue(Phone.waitFor(() -> f.state != 7, 10000));
          int lost = hp - target.hp;
          assertTrue("skill damage " + lost + " of " + base, lost == 0 || lost == base || lost == 2 * base);
          cast = true;
        }
        Phone.sleep(20);
      }
      if (turns > 0) {
        assertEquals("poison at the round's end", before - 10, boss.hp);
        ticked = true;
      }
    }
    assertTrue("an enemy cast its skill", cast);
    assertTrue(ticked);
    for (Unit u : f.enemies) {
      u.hp = 1;
    }
    play(game, () -> game.currentScreen == 3, 60000);
  }

  @Test
  public void c_itemHealsUpToTheCap_revivePillNotOnTheLiving() {
    GameCanvas game = onMap4();
    GameCanvas.gameData.addItem(2, goods("金创药"), 1);
    GameCanvas.gameData.addItem(2, goods("老君丹"), 1);
    game.enterBattle(0, 1);
    FightScreen f = game.assets;
    turn(game);
    f.heroes[0].hp = 30;
    Phone.press(Phone.FIRE);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    pickItem(game, "金创药");
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("30 + 100, capped", f.heroes[0].maxHp, f.heroes[0].hp);
    assertEquals(0, GameCanvas.gameData.findItemCount(2, goods("金创药")));
    turn(game);
    assertEquals(1, f.heroIndex);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    pickItem(game, "老君丹");
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals("该物品无法用于生者", message(game));
    assertEquals(0, f.state);
    assertEquals(1, GameCanvas.gameData.findItemCount(2, goods("老君丹")));
    closeMessage(game);
    Phone.press(Phone.DOWN); // back on 攻
    play(game, () -> game.currentScreen == 3, 120000);
  }

  @Test
  public void d_fallenHeroRevivePrompt_pillOrGiveUp_defeatToMainMenu() {
    GameCanvas game = onMap4();
    Role longyang = (Role) GameCanvas.gameData.characters.elementAt(0);
    longyang.currentStats[3] = 0; // fell in an earlier battle (showVictory keeps hp 0)
    GameCanvas.gameData.removeItem(2, goods("老君丹"), 99);
    GameCanvas.gameData.addItem(2, goods("老君丹"), 1);
    game.enterBattle(0, 1);
    FightScreen f = game.assets;
    assertEquals("the revive prompt", 15, f.state);
    assertEquals("是否使用老君丹，复活队友", String.join("", (String[]) Phone.get(f, "dialogLines")));
    Phone.press(Phone.FIRE);
    assertEquals("50 hp from the pill", 50, f.heroes[0].hp);
    assertEquals(0, GameCanvas.gameData.findItemCount(2, goods("老君丹")));
    assertEquals(8, f.state);
    assertEquals(0, f.heroIndex);
    // 张龙扬 falls again (set while 灵云 has the turn, so the enemies only strike 灵云): no pill
    // left, so next round the prompt offers to buy one
    play(game, () -> f.heroIndex == 1, 60000);
    turn(game);
    f.heroes[0].hp = 0;
    play(game, () -> f.state == 15, 60000);
    assertEquals("是否购买老君丹，可立即使队员复活", String.join("", (String[]) Phone.get(f, "dialogLines")));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(16, f.state);
    assertTrue(String.join("", (String[]) Phone.get(f, "dialogLines")).contains("你确定不要救活张龙扬吗"));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals("back to the prompt", 15, f.state);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.FIRE);
    assertEquals("given up: 灵云's turn", 1, f.heroIndex);
    assertEquals(0, f.heroes[0].hp);
    // 灵云 falls too: 全员死亡, then (revive-all purchase declined) the main menu
    f.heroes[1].hp = 1;
    play(game, () -> f.state == 5, 60000);
    assertEquals("全员死亡", FightScreen.resultLines[0]);
    Phone.press(Phone.FIRE);
    assertTrue(game.battleWon);
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue("main menu", Phone.waitFor(() -> game.currentScreen == 2, 10000));
    assertNull(game.assets);
  }

  /**
   * A skill backed out of at the enemy choice leaves the normal attack that follows plain; a skill
   * priced in percent of the maximum 内力 pays that share.
   */
  @Test
  public void d2_cancelledSkillLeavesNormalAttackPlain_percentCostPaid() {
    GameCanvas game = onMap4();
    game.enterBattle(0, 1);
    FightScreen f = game.assets;
    for (Unit u : f.enemies) {
      u.hp = 500; // test set-up: the enemies outlast the round
    }
    turn(game);
    // 张龙扬: 技 -> 初级天罡剑气 (150 %), back out of the enemy choice, then 攻
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals(1, f.state);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(0, f.state);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertEquals(1, f.state);
    Unit target = f.enemies[Phone.getInt(f, "enemyCursor")];
    int base = f.heroes[0].attack * 20 / target.defense;
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> f.heroIndex == 1, 20000));
    turn(game);
    int lost = 500 - target.hp;
    assertTrue("normal attack damage " + lost + " of " + base, lost == base || lost == 2 * base);
    // 灵云: her skill priced at 20 % of her maximum 内力 (test set-up: the data prices every skill flat)
    int mp = f.heroes[1].mp;
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals(1, f.state);
    SkillData skill = (SkillData) Phone.get(f, "pendingSkill");
    skill.costModes[0] = 1;
    skill.costValues[0] = 20;
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> f.heroIndex == 2, 20000));
    assertEquals(mp - f.heroes[1].maxMp * 20 / 100, f.heroes[1].mp);
    for (Unit u : f.enemies) {
      u.hp = 1;
    }
    play(game, () -> game.currentScreen == 3, 120000);
  }

  /** Formations are a paid feature (purchase slot 7, offered when the third hero's turn comes). */
  @Test
  public void e_formationAndGroupAttackOnceBought() {
    GameCanvas game = onMap4();
    ResourceReader billing = game.audio;
    game.audio = new ResourceReader(null, "/game.png") {
      public boolean tryBuy(int slot, int cost, int step, boolean wait) {
        return true; // test only: the billing stand-in answers paid
      }
    };
    try {
      game.enterBattle(0, 1);
      FightScreen f = game.assets;
      for (Unit u : f.enemies) {
        u.hp = 500; // test set-up: the enemies outlast two rounds
      }
      turn(game);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      assertEquals("阵 without formations", "战斗人数超过3人阵法系统才能开启", message(game));
      closeMessage(game);
      Phone.press(Phone.LEFT);
      play(game, () -> f.state == 14, 60000);
      assertEquals(2, f.heroIndex);
      assertEquals(7, Phone.getInt(game, "screenKind"));
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.waitFor(() -> game.formationLevel == 1, 5000));
      play(game, () -> f.battleArray != null && f.state == 8, 20000);
      assertEquals("长蛇阵", f.battleArray.name);
      // the next round 张龙扬 changes to 初级虎阵 (+20 % attack) and leads the group attack
      play(game, () -> f.state == 8 && f.heroIndex == 0 && !flag(f, "heroSwitching"), 60000);
      turn(game);
      int attack = f.heroes[0].baseAttack;
      Phone.press(Phone.FIRE);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      assertEquals(28, game.currentScreen);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals("初级虎阵", f.battleArray.name);
      assertEquals(attack + attack * 20 / 100, f.heroes[0].attack);
      assertEquals("全队使用初级虎阵进攻", message(game));
      assertTrue(Phone.waitFor(() -> !flag(game, "dialogVisible"), 5000));
      // 初级虎阵 chosen again replaces the array's bonus instead of adding to it
      Phone.press(Phone.FIRE);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals("初级虎阵", f.battleArray.name);
      assertEquals(attack + attack * 20 / 100, f.heroes[0].attack);
      assertTrue(Phone.waitFor(() -> !flag(game, "dialogVisible"), 5000));
      int[] rage = new int[4];
      for (int i = 0; i < 4; i++) {
        rage[i] = f.heroes[i].rage;
      }
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      assertEquals(Arrays.asList("初级合击"), f.skillChoices);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.waitFor(() -> f.state != 4, 20000));
      for (int i = 0; i < 4; i++) {
        assertEquals("30 怒气 from every hero", rage[i] - 30, f.heroes[i].rage);
      }
      for (Unit u : f.enemies) {
        u.hp = Math.min(u.hp, 1);
      }
      play(game, () -> game.currentScreen == 3, 120000);
    } finally {
      game.audio = billing;
    }
  }

  /** The role files' growth table ends at the top level (10): a win that reaches it ends the battle as any other. */
  @Test
  public void f_aWinReachesTheTopLevel() {
    GameCanvas game = onMap4();
    Role hero = (Role) GameCanvas.gameData.characters.elementAt(0);
    hero.setLevel(9);
    hero.currentStats[1] = 1000000; // test set-up: more than enough experience for level 10
    game.enterBattle(0, 1);
    FightScreen f = game.assets;
    for (Unit u : f.enemies) {
      u.hp = 1;
    }
    play(game, () -> game.currentScreen == 3, 60000);
    assertEquals(10, hero.currentStats[0]);
  }
}
