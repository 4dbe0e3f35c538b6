/*
 * Drives the party menus from the map by simulated key presses and reads the game's private fields
 * through Phone to check each screen, its page state and the hero data behind it. Each test gets
 * the map from ShopTest.onMap, replaces the bag with setBag, and edits the shared party in
 * GameCanvas.gameData directly. Each test ends by backing out to the map screen (3) so the next
 * one starts there. Inside the bag screen, page 1 is the grid, 4 a hint, 5 the compare panel and 6
 * the hero picker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** The party menus from the map: hero status (9), equipment (13), bag (12), formations (28). */
public class PartyTest {
  /**
   * Indexes into Role.currentStats; the tests also use index 0 as the level checked against an
   * item's rank and index 8 as defence.
   */
  private static final int ATTACK = 7, HP = 3, MAX_HP = 4;

  private static Role hero(int index) {
    return (Role) GameCanvas.gameData.characters.elementAt(index);
  }

  /** From the map: hero status, then the equipment list of the hero shown (key 0 switches hero). */
  private static void openEquipment(GameCanvas g, int heroIndex) {
    // Key 0 steps cursorIndex through the party and wraps, so the loop only ends if heroIndex is
    // below the party size.
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(9, g.currentScreen);
    while (Phone.getInt(g, "cursorIndex") != heroIndex) {
      Phone.press('0');
    }
    Phone.press(Phone.RIGHT);
    assertEquals(13, g.currentScreen);
  }

  /** Equipment list: the bag's equipment grid from a slot, the first piece, its action 装备. */
  private static void chooseToWear(GameCanvas g) {
    // FIRE on a slot opens the bag at its grid (page 1), FIRE picks the first piece, DOWN moves
    // the action cursor to index 1 and FIRE runs that action; the page it lands on decides what
    // the caller sees next.
    Phone.press(Phone.FIRE);
    assertEquals(12, g.currentScreen);
    assertEquals(1, Phone.getInt(g, "page"));
    Phone.press(Phone.FIRE);
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.getInt(g, "subIndex"));
    Phone.press(Phone.FIRE);
  }

  private static void setBag(int... typeIdCount) {
    // Clearing first makes the counts exact; the varargs are read as type, id, count triples, so a
    // length not a multiple of 3 overruns the array.
    GameCanvas.gameData.items.removeAllElements();
    for (int k = 0; k < typeIdCount.length; k += 3) {
      GameCanvas.gameData.addItem(typeIdCount[k], typeIdCount[k + 1], typeIdCount[k + 2]);
    }
  }

  @Test
  public void statusEquipmentItemAndFormationScreens() {
    GameCanvas g = ShopTest.onMap();
    short sword = GameData.getEquipIdByName("初级长剑"), potion = GameData.getGoodsIdByName("金创药");
    setBag(1, sword, 1, 2, potion, 1);
    Role lingyun = hero(1);
    // HP 40 leaves room for the potion's heal to show in the check further down.
    lingyun.currentStats[HP] = 40;                             // hurt

    // hero status; key 0 cycles through the party and back to the first hero
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(9, g.currentScreen);
    ShopTest.assertPainted();
    int party = GameCanvas.gameData.characters.size();
    assertTrue(party > 1);
    // With four heroes the cursor reads 1, 2, 3, then 0, ending back on the first hero.
    for (int k = 1; k <= party; k++) {
      Phone.press('0');
      assertEquals(k % party, Phone.getInt(g, "cursorIndex"));
    }
    // heroStats holds the shown values: index 3 is HP, index 2 attack.
    assertEquals(hero(0).currentStats[HP], ((int[]) Phone.get(g, "heroStats"))[3]);

    // equipment list of the first hero: wear the sword and see the attack shown rise
    Phone.press(Phone.RIGHT);
    assertEquals(13, g.currentScreen);
    ShopTest.assertPainted();
    Role first = hero(0);
    int attack = first.currentStats[ATTACK];
    assertEquals(attack, ((int[]) Phone.get(g, "heroStats"))[2]);
    chooseToWear(g);
    assertEquals("compare panel", 5, Phone.getInt(g, "page"));
    ShopTest.assertPainted();
    Phone.press(Phone.FIRE);
    assertEquals(sword, first.equips[0].id);
    // The sword adds 5 to attack, and the worn piece leaves the bag, so its count drops to 0.
    assertEquals(attack + 5, first.currentStats[ATTACK]);
    assertEquals(0, ShopTest.count(1, sword));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(13, g.currentScreen);
    assertEquals(attack + 5, ((int[]) Phone.get(g, "heroStats"))[2]);
    assertEquals("初级长剑", ((Vector) Phone.get(g, "itemList")).elementAt(0));
    // The second hero (k 1) wears nothing yet, so its first slot reads 未装备.
    for (int k = 1; k <= party; k++) {                          // key 0 here too: the next hero's slots
      Phone.press('0');
      assertEquals(k % party, Phone.getInt(g, "cursorIndex"));
      assertEquals(hero(k % party).currentStats[ATTACK], ((int[]) Phone.get(g, "heroStats"))[2]);
      if (k == 1) {
        assertEquals("未装备", ((Vector) Phone.get(g, "itemList")).elementAt(0));
      }
    }

    // the bag's goods tab: use the 金创药 on the hurt hero through the hero picker
    Phone.press(Phone.RIGHT);
    assertEquals(12, g.currentScreen);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);                                   // 使用
    assertEquals("hero picker", 6, Phone.getInt(g, "page"));
    ShopTest.assertPainted();
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.getInt(g, "charIndex"));
    Phone.press(Phone.FIRE);
    assertEquals("使用", ShopTest.messageText(g));
    ShopTest.closeMessage(g);
    // Worked: 40 + 100 = 140, capped at the hero's max HP.
    assertEquals(Math.min(40 + 100, lingyun.currentStats[MAX_HP]), lingyun.currentStats[HP]);
    assertEquals(0, ShopTest.count(2, potion));

    // With no potion left there is nothing to act on, so the screen drops back to the grid.
    assertEquals("the last one used: back to the grid", 1, Phone.getInt(g, "page"));

    // formations: the next one, then back to the map
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.RIGHT);
    assertEquals(28, g.currentScreen);
    ShopTest.assertPainted();
    assertEquals(GameCanvas.gameData.tactics.elementAt(0), Phone.get(g, "barrayName"));
    Phone.press(Phone.DOWN);
    assertEquals(GameCanvas.gameData.tactics.elementAt(1), Phone.get(g, "barrayName"));
    // The preview's id must match the formation looked up by the selected name.
    assertEquals(GameData.getPositionIdByName((String) GameCanvas.gameData.tactics.elementAt(1)),
        ((PositionData) Phone.get(g, "barrayView")).id);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, g.currentScreen);
  }

  @Test
  public void aPieceTheHeroMayNotWearIsRefused() {
    GameCanvas g = ShopTest.onMap();
    short robe = GameData.getEquipIdByName("初级布衣");            // needs level 2
    setBag(1, robe, 1);
    Role second = hero(1);
    // The robe's rank is above the hero's level, which is what makes the refusal hint appear.
    assertTrue(second.currentStats[0] < new EquipData(robe).rank);
    int defence = second.currentStats[8];
    openEquipment(g, 1);
    chooseToWear(g);
    assertEquals("hint", 4, Phone.getInt(g, "page"));
    ShopTest.assertPainted();
    assertEquals("等级不足，此装备该人不能使用", Phone.get(g, "hintText"));
    assertNull(second.equips[1]);
    assertEquals(defence, second.currentStats[8]);
    assertEquals(1, ShopTest.count(1, robe));
    // Three backs unwind the hint, the bag and the equipment list to the map.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, g.currentScreen);
  }

  @Test
  public void wearingAnotherWeaponPutsTheWornOneBackInTheBag() {
    GameCanvas g = ShopTest.onMap();
    short basic = GameData.getEquipIdByName("初级长剑"), next = GameData.getEquipIdByName("中级长剑");
    setBag(1, basic, 1);
    Role third = hero(2);
    openEquipment(g, 2);
    chooseToWear(g);
    Phone.press(Phone.FIRE);
    assertEquals(basic, third.equips[0].id);
    int attack = third.currentStats[ATTACK];
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(13, g.currentScreen);

    GameCanvas.gameData.addItem(1, next, 1);
    chooseToWear(g);
    Phone.press(Phone.FIRE);
    assertEquals(next, third.equips[0].id);
    // The attack read earlier already held the first sword's +5, so swapping it for the +10 one
    // gives attack - 5 + 10.
    assertEquals(attack - 5 + 10, third.currentStats[ATTACK]);
    assertEquals(1, ShopTest.count(1, basic));
    assertEquals(0, ShopTest.count(1, next));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, g.currentScreen);
  }

  @Test
  public void aFallenHeroCannotTakeAHealingItem() {
    GameCanvas g = ShopTest.onMap();
    short potion = GameData.getGoodsIdByName("金创药");
    setBag(2, potion, 1);
    Role fallen = hero(3);
    fallen.currentStats[HP] = 0;
    ShopTest.openBag(g);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    // Three DOWN presses move the picker from hero 0 to hero 3, the fallen one.
    for (int k = 0; k < 3; k++) {
      Phone.press(Phone.DOWN);
    }
    assertSame(fallen, hero(Phone.getInt(g, "charIndex")));
    Phone.press(Phone.FIRE);
    assertEquals("此人物已死亡，无法使用", ShopTest.messageText(g));
    ShopTest.closeMessage(g);
    assertEquals(0, fallen.currentStats[HP]);
    assertEquals(1, ShopTest.count(2, potion));
    // HP is restored because the party is shared with the other tests.
    fallen.currentStats[HP] = fallen.currentStats[MAX_HP];
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, g.currentScreen);
  }
}
