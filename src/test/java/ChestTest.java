import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChestTest {
  static GameCanvas game;
  static GameProgress party;
  static short key;

  @BeforeClass
  public static void newGame() {
    game = TalkTest.newGameOnMap2();
    assertTrue(Phone.pressUntil(Phone.FIRE, TalkTest::scriptDone, 5000));
    party = GameCanvas.gameData;
    key = GameData.getGoodsIdByName("金钥匙");
  }

  static boolean message() {
    return (Boolean) Phone.get(game, "dialogVisible");
  }

  static boolean popup() {
    return (Boolean) Phone.get(game, "battleWon");
  }

  static int countdown() {
    return Phone.getInt(game, "countdown");
  }

  static int bagSize() {
    int n = 0;
    for (int i = 0; i < party.items.size(); i++) {
      n += ((short[]) party.items.elementAt(i))[2];
    }
    return n;
  }

  /** At the 宝箱 (talk point 48 at tile 22,24) OK opens the board. */
  static void openChest() {
    assertTrue("按5键开启宝箱", game.chestPrompt);
    Phone.press(Phone.FIRE);
    assertTrue("board", Phone.waitFor(() -> game.currentScreen == 29, 2000));
  }

  /** OK with a key: the cursor runs round the board, stops on a prize and puts it in the bag. */
  static void spin() {
    int bag = bagSize();
    int keys = party.findItemCount(2, key);
    Phone.press(Phone.FIRE);
    assertTrue("spinning", countdown() > 0);
    assertEquals("one key used", keys - 1, party.findItemCount(2, key));
    Phone.press(Phone.SOFT_RIGHT);   // leaving waits for the prize
    assertEquals(29, game.currentScreen);
    assertTrue("prize", Phone.waitFor(ChestTest::message, 5000));
    short[] slots = (short[]) Phone.get(game, "slots");
    int at = Phone.getInt(game, "selectedSlot") << 1;
    assertTrue(party.findItemCount(slots[at], slots[at + 1]) >= 1);
    assertEquals("the prize for the key", bag, bagSize());
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> !message(), 3000));
  }

  @Test
  public void chestOpensTheBoardGivesItsPrizeForAKeyAndAsksToBuyKeysWhenNoneIsLeft() {
    party.addItem(2, key, 1);   // the 农民's key, as TalkTest earns it
    TalkTest.walk(Phone.RIGHT, () -> party.getTileX() == 22);
    TalkTest.walk(Phone.UP, () -> game.chestPrompt);
    openChest();
    assertEquals("opened", 2, TalkTest.npc("宝箱").state);
    spin();
    party.addItem(2, key, 1);
    assertEquals("再来一次", 1, Phone.getInt(game, "menuSelection"));
    spin();

    party.removeItem(2, key, party.findItemCount(2, key));   // a key the board may have given as a prize
    // no key left: the popup offers keys for sale; back closes it, back again leaves the board
    Phone.press(Phone.FIRE);
    assertTrue("popup", popup());
    Phone.press(Phone.SOFT_RIGHT);
    assertFalse(popup());
    assertEquals(29, game.currentScreen);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, game.currentScreen);
    assertEquals("closed for the next key", 0, TalkTest.npc("宝箱").state);

    // again: the board opens, without a key only the popup
    int bag = bagSize();
    openChest();
    Phone.press(Phone.FIRE);
    assertTrue(popup());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, game.currentScreen);
    assertEquals(bag, bagSize());
  }

  @Test
  public void crateGivesItsGoodsOnceAndStaysOpenedAfterTheMapIsLoadedAgain() {
    Npc crate = TalkTest.npc("木箱1");   // talk point 8 at tile 25,24
    int bag = bagSize();
    TalkTest.walk(Phone.DOWN, () -> party.getTileY() == 27);
    TalkTest.walk(Phone.RIGHT, () -> party.getTileX() == 25);
    TalkTest.walk(Phone.UP, () -> game.chestPrompt);
    Phone.press(Phone.FIRE);
    assertEquals(3, game.currentScreen);
    assertTrue("获得…", message());
    int got = bagSize() - bag;
    assertTrue(got == 2 || got == 3);
    assertEquals(2, crate.state);
    assertEquals(1, Npc.flags[crate.id]);
    assertTrue(Phone.waitFor(() -> !message(), 3000));

    Phone.press(Phone.FIRE);
    assertFalse(game.chestPrompt);
    assertFalse(message());
    assertEquals(bag + got, bagSize());

    game.switchMap(2, 8, 12, 25, 25, 0);   // map 2 again, as an exit back to it does
    assertTrue(Phone.waitFor(() -> game.currentScreen == 8, 3000));
    assertTrue(Phone.waitFor(() -> game.currentScreen == 3 && TalkTest.npc("木箱1") != null, 10000));
    assertEquals(2, TalkTest.npc("木箱1").state);
    Phone.sleep(300);
    assertFalse(game.chestPrompt);
  }
}
