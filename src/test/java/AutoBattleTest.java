import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Strategy mode (key 0 on the map, GameCanvas.toggleStrategy): encounters are settled by
 * FightScreen.settleAuto instead of a battle. It opens with the purchase 自动打怪 (slot 2) or, unpaid,
 * late in the story (事件 34) at 100 money a battle. The tests share one emulator, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AutoBattleTest {

  /** Clicks through the settlement box and its level-up messages until the map is back. */
  static Vector settle(GameCanvas game) {
    Vector messages = new Vector();
    long end = System.currentTimeMillis() + 30000;
    while (game.currentScreen == 17) {
      assertTrue("settlement stuck", System.currentTimeMillis() < end);
      String text = BattleTest.message(game);
      if (!text.isEmpty() && !messages.contains(text)) {
        messages.addElement(text);
      }
      if (!text.isEmpty() && (Integer) Phone.get(game, "messageType") != 1) {
        Phone.sleep(50);
      } else if (!text.isEmpty() || FightScreen.resultPending) {
        Phone.press(Phone.FIRE);
      } else {
        Phone.sleep(50);
      }
    }
    return messages;
  }

  static int settledExp() {
    assertTrue(FightScreen.resultLines[0].startsWith("获得经验:"));
    return Integer.parseInt(FightScreen.resultLines[0].substring("获得经验:".length()));
  }

  @Test
  public void a_lockedUnpaid_lateInTheStoryEachBattleCosts100() {
    GameCanvas game = BattleTest.onMap4();
    assertEquals(0, game.attackKeyCount);
    // unpaid and early in the story: key 0 does nothing
    Phone.press('0');
    assertFalse(BattleTest.flag(game, "dialogVisible"));
    assertFalse(game.busy);
    // test set-up: story progress (事件) 34, 150 money
    GameCanvas.gameData.stats[1] = 34;
    GameCanvas.gameData.stats[0] = 150;
    Phone.press('0');
    assertEquals("开启战略后打怪变得轻松", BattleTest.message(game));
    BattleTest.closeMessage(game);
    assertTrue(game.busy);
    BattleTest.walkIntoMonster(game);
    assertNull("no battle screen", game.assets);
    assertTrue(BattleTest.flag(game, "finjureMode"));
    assertEquals(50, GameCanvas.gameData.stats[0]);
    Vector messages = settle(game);
    assertEquals("金钱减少100", messages.elementAt(0));
    // under 100 money the mode switches itself off
    assertEquals("金钱不足，战略已关闭", BattleTest.message(game));
    assertFalse(game.busy);
    assertEquals(2, ((Role) GameCanvas.gameData.characters.elementAt(0)).currentStats[0]);
  }

  @Test
  public void b_boughtStrategySettlesEncounters_key0SwitchesBackToManual() {
    GameCanvas game = BattleTest.onMap4();
    ResourceReader billing = game.audio;
    game.audio = new ResourceReader(null, "/game.png") {
      public boolean tryBuy(int slot, int cost, int step, boolean wait) {
        return true; // test only: the billing stand-in answers paid
      }
    };
    try {
      // the map's purchase list (right soft key), row 2 自动打怪
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue(game.battleWon);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.DOWN);
      assertEquals(2, Phone.getInt(game, "choiceSelection"));
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
      assertTrue(Phone.waitFor(() -> game.attackKeyCount == 1 && !BattleTest.flag(game, "dialogVisible"), 10000));
      assertTrue("bought: strategy on", game.busy);
    } finally {
      game.audio = billing;
    }
    Role hero = (Role) GameCanvas.gameData.characters.elementAt(0);
    int level = hero.currentStats[0];
    int exp = hero.currentStats[1];
    int money = GameCanvas.gameData.stats[0];
    BattleTest.walkIntoMonster(game);
    assertNull(game.assets);
    assertTrue(BattleTest.flag(game, "finjureMode"));
    // finjure.bin set 296 plays, then the settlement box (drawSettlement) shows the rewards
    assertTrue("settlement box", Phone.waitFor(() -> FightScreen.resultPending && FightScreen.resultKind == -1, 15000));
    int gained = settledExp(); // each hero's share
    Vector messages = settle(game);
    assertEquals(3, game.currentScreen);
    // bought: nothing charged; the exp is given, the level-ups announced
    assertEquals(money, GameCanvas.gameData.stats[0]);
    int needed = level * 40; // Role levels of the data: (level - 1) * 40 for each level
    if (exp + gained >= needed) {
      assertEquals(Arrays.asList("张龙扬升级了！", "灵云升级了！", "老板娘升级了！", "道士升级了！"), messages);
      assertEquals(level + 1, hero.currentStats[0]);
      assertEquals(exp + gained - needed, hero.currentStats[1]);
    } else {
      assertEquals(exp + gained, hero.currentStats[1]);
    }
    assertTrue(game.busy);
    // key 0 again: 是否关闭战略 -> yes; the next encounter is a battle
    Phone.press('0');
    assertEquals("是否关闭战略", BattleTest.message(game));
    BattleTest.closeMessage(game);
    assertFalse(game.busy);
    BattleTest.walkIntoMonster(game);
    assertNotNull("a manual battle", game.assets);
    assertFalse(BattleTest.flag(game, "finjureMode"));
    BattleTest.play(game, () -> game.currentScreen == 3, 120000);
  }
}
