/*
 * Drives the paid-feature list that the right soft key opens on the map: an unpaid purchase fails
 * and changes nothing, a paid one applies its slot, and a paid instant save writes the save at
 * once and later from the system menu. Every test starts from the map shared through
 * SoundTest.onMap and leaves it settled for the next. t2 and t3 put a PaidReader into game.audio
 * and restore the game's own reader in finally. The tests read the game's private state by
 * reflection through Phone.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs t1 first; its checks that counts are all zero and that no "sms" record exists
 * hold only before t2's paid purchases write them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
  /** The billing stand-in answering paid: for these tests alone. */
  static final class PaidReader extends ResourceReader {
    PaidReader(MIDlet midlet) {
      super(midlet, "/game.png");
      readAll();
    }

    /**
     * Every request is answered as paid, whatever the slot, cost or step.
     */
    public boolean tryBuy(int slot, int cost, int step, boolean wait) {
      return true;
    }
  }

  @Test
  public void t1_thePurchaseListAsksTheStandInAndFailsUnpaid() {
    GameCanvas game = SoundTest.onMap();
    // Cloned, so the final comparison is made against the prices as they were before the attempt
    // rather than against the live array.
    byte[] prices = ((byte[]) Phone.get(game, "prices")).clone();
    int money = GameCanvas.gameData.stats[0];

    // right soft key on the map: the list of paid features
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue(game.battleWon);
    assertEquals(1, Phone.getInt(game, "screenKind"));
    assertEquals(6, lines(game).length);
    // Six entries, indices 0 to 5, and the selection starts at 0: UP wraps to 5, and four DOWNs
    // then go 0, 1, 2, 3.
    Phone.press(Phone.UP);
    assertEquals("wraps to the last", 5, selection(game));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(3, selection(game));

    // the description, filled with the price of /game.png (20 jiao)
    Phone.press(Phone.FIRE);
    assertEquals(2, Phone.getInt(game, "screenKind"));
    assertEquals("金钱加6万需要购买，信息费2元。", lines(game)[0]);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals("back to the list", 1, Phone.getInt(game, "screenKind"));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // the SMS page, its text from the stand-in's plan for that price
    Phone.press(Phone.FIRE);
    assertEquals("发送1条短信即可开启本功能，信息费2元。", lines(game)[0]);
    assertEquals("您已经发送0条短信，还需发送1条短信。", lines(game)[1]);

    // This FIRE sends the request; with the game's own reader the status "购买" shows first and
    // "购买失败" follows.
    Phone.press(Phone.FIRE);
    assertTrue("status", Phone.waitFor(() -> "购买".equals(message(game)), 2000));
    assertTrue("failure", Phone.waitFor(() -> "购买失败".equals(message(game)), 3000));
    // A failed purchase must leave money, counts, prices, the four feature fields and the "sms"
    // record exactly as they were.
    assertEquals(money, GameCanvas.gameData.stats[0]);
    assertArrayEquals(new byte[12], (byte[]) Phone.get(game, "counts"));
    assertArrayEquals(prices, (byte[]) Phone.get(game, "prices"));
    assertEquals(0, game.formationLevel + game.mode + game.attackKeyCount + game.mode2);
    assertNull("no sms record", GraphicsUtil.loadRecord("sms", 1));

    confirmMessage(game);
    assertFalse("closed", game.battleWon);
    assertTrue(SoundTest.settled(game));
  }

  @Test
  public void t2_aPaidAnswerAppliesTheSlotOnce() {
    GameCanvas game = SoundTest.onMap();
    ResourceReader unpaid = game.audio;
    // The old reader is kept, so the finally block can restore it even when an assertion fails.
    game.audio = new PaidReader((MIDlet) Phone.get(game, "midlet"));
    try {
      // 双倍经验 (slot 1) is an unlock: bought once, then refused
      buy(game, 1);
      assertEquals(1, game.mode);
      assertEquals(1, ((byte[]) Phone.get(game, "counts"))[1]);
      assertEquals(0, ((byte[]) Phone.get(game, "prices"))[1]);
      // Pins the exact bytes that buying slot 1 writes to "sms" record 1.
      assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0}, GraphicsUtil.loadRecord("sms", 1));
      Phone.press(Phone.SOFT_RIGHT);
      pick(game, 1);
      Phone.press(Phone.FIRE);
      assertEquals("该功能已开启", message(game));
      confirmMessage(game);
      assertFalse(game.battleWon);

      // 金钱加6万 (slot 3) can be bought again: its count and price start over
      int money = GameCanvas.gameData.stats[0];
      // Money is capped: with 50000 before, 50000 + 60000 becomes 99999, not 110000.
      buy(game, 3);
      assertEquals(Math.min(money + 60000, 99999), GameCanvas.gameData.stats[0]);
      assertEquals(0, ((byte[]) Phone.get(game, "counts"))[3]);
      assertEquals(20, ((byte[]) Phone.get(game, "prices"))[3]);
    } finally {
      game.audio = unpaid;
    }
  }

  @Test
  public void t3_aPaidInstantSaveSavesAtOnceAndFromTheSystemMenu() throws Exception {
    GameCanvas game = SoundTest.onMap();
    ResourceReader unpaid = game.audio;
    game.audio = new PaidReader((MIDlet) Phone.get(game, "midlet"));
    try {
      // Set just before buying, so a saved 1111 proves that the purchase itself saved.
      GameCanvas.gameData.stats[0] = 1111;
      buy(game, 5);
      assertEquals(1, game.mode2);
      assertEquals(1111, savedMoney());
    } finally {
      game.audio = unpaid;
    }
    // With the unpaid reader back, the system menu still saves without a purchase screen, since
    // mode2 is now 1.
    GameCanvas.gameData.stats[0] = 2222;
    SaveTest.toSystemMenu(game, 2);
    Phone.press(Phone.FIRE);
    assertFalse("no purchase screen", game.battleWon);
    assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(game, "saveSucceeded"), 2000));
    assertEquals(2222, savedMoney());
    assertTrue("the box clears", Phone.waitFor(() -> !(Boolean) Phone.get(game, "redraw"), 3000));
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, game.currentScreen);
  }

  /**
   * The money is the first int of "hero" record 1.
   */
  static int savedMoney() throws java.io.IOException {
    return new java.io.DataInputStream(new java.io.ByteArrayInputStream(GraphicsUtil.loadRecord("hero", 1))).readInt();
  }

  /** Opens the list, picks the slot and confirms its two pages; waits for 购买成功. */
  static void buy(GameCanvas game, int slot) {
    Phone.press(Phone.SOFT_RIGHT);
    pick(game, slot);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertTrue("success", Phone.waitFor(() -> "购买成功".equals(message(game)), 3000));
    // the success box closes by itself, and the list with it
    assertTrue(Phone.waitFor(() -> message(game) == null && !game.battleWon, 3000));
  }

  /** The message box takes keys once it has grown (6 frames). */
  static void confirmMessage(GameCanvas game) {
    // Waits until messageTicks reaches 6 before pressing, since the box ignores FIRE while it is
    // still growing.
    assertTrue(Phone.waitFor(() -> Phone.getInt(game, "messageTicks") >= 6, 2000));
    Phone.press(Phone.FIRE);
  }

  /**
   * Relies on the list wrapping; a slot outside 0 to 5 never matches, and the loop does not end.
   */
  static void pick(GameCanvas game, int slot) {
    assertEquals(1, Phone.getInt(game, "screenKind"));
    while (selection(game) != slot) {
      Phone.press(Phone.DOWN);
    }
  }

  static String[] lines(GameCanvas game) {
    return (String[]) Phone.get(game, "textLines");
  }

  static int selection(GameCanvas game) {
    return Phone.getInt(game, "choiceSelection");
  }

  /** The message box's text (showMessage). */
  static String message(GameCanvas game) {
    // Null while no box is shown.
    String[] lines = (String[]) Phone.get(game, "messageLines");
    return lines == null ? null : String.join("", lines);
  }
}
