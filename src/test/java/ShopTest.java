import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;
import org.junit.Test;

/** The merchant's shop (screen 30) and the bag (screen 12): buy, sell, forge. */
public class ShopTest {
  private static GameCanvas game;
  /** What the game prints on System.err: the emulator prints an exception thrown in paint there. */
  private static final StringBuffer errors = new StringBuffer();

  static {
    PrintStream err = System.err;
    System.setErr(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        err.write(b);
        errors.append((char) b);
      }
    }, true));
  }

  /** Fails if painting the screen shown has thrown since the last call. */
  static void assertPainted() {
    Phone.sleep(200);
    String text = errors.toString();
    errors.setLength(0);
    int at = text.indexOf("GameCanvas.paint(");
    assertTrue("paint threw:\n" + (at < 0 ? "" : text.substring(Math.max(0, at - 400), at)), at < 0);
  }

  /** New game (main menu item 0), then the map once its first story trigger has run. */
  static synchronized GameCanvas onMap() {
    if (game == null) {
      GameCanvas g = Phone.startGame();
      assertTrue("sound prompt", Phone.waitFor(() -> g.currentScreen == 1, 15000));
      Phone.press(Phone.SOFT_LEFT);
      assertTrue("main menu", Phone.pressUntil(Phone.FIRE, () -> g.currentScreen == 2, 60000));
      assertTrue(Phone.waitFor(() -> Phone.getInt(g, "clipHeight") == 114, 5000));
      Phone.press(Phone.FIRE);
      assertTrue("map", Phone.pressUntil(Phone.FIRE, () -> g.currentScreen == 3 && g.controller.registers[10] == 1
          && Npc.flags[Npc.findIndex("农民被打")] > 0 && !g.controller.running
          && !(Boolean) Phone.get(g, "awaitingInput") && !message(g), 60000));
      game = g;
    }
    assertEquals("on the map", 3, game.currentScreen);
    return game;
  }

  static boolean message(GameCanvas g) {
    return (Boolean) Phone.get(g, "dialogVisible");
  }

  /** The message box's text; it is shown until closeMessage. */
  static String messageText(GameCanvas g) {
    String[] lines = (String[]) Phone.get(g, "messageLines");
    return lines == null ? null : String.join("", lines);
  }

  /** Confirms a message box (type 1) once it has opened, or waits for one that closes itself. */
  static void closeMessage(GameCanvas g) {
    if (Phone.getInt(g, "messageType") == 1) {
      assertTrue(Phone.waitFor(() -> Phone.getInt(g, "messageTicks") >= 6, 3000));
      Phone.press(Phone.FIRE);
    }
    assertTrue("message closed", Phone.waitFor(() -> !message(g), 5000));
  }

  static int count(int type, int id) {
    return GameCanvas.gameData.findItemCount(type, id);
  }

  static int money() {
    return GameCanvas.gameData.stats[0];
  }

  /** From the map: hero status (9), equipment list (13), then the bag (12) on its first tab. */
  static void openBag(GameCanvas g) {
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(9, g.currentScreen);
    Phone.press(Phone.RIGHT);
    assertEquals(13, g.currentScreen);
    Phone.press(Phone.RIGHT);
    assertEquals(12, g.currentScreen);
    assertPainted();
  }

  /** Buys the selected entry of the merchant's list and closes the report. */
  private static void buy(GameCanvas g, String expected) {
    Phone.press(Phone.FIRE);
    assertTrue(message(g));
    assertTrue(messageText(g), messageText(g).startsWith(expected));
    closeMessage(g);
  }

  @Test
  public void buyFromTheMerchantSellFromTheBag() {
    GameCanvas g = onMap();
    int startMoney = money();
    short sword = GameData.getEquipIdByName("初级长剑"), potion = GameData.getGoodsIdByName("金创药");
    // the merchant of map 2 stands at tile (12,24) facing down: talk to him from below
    assertTrue(Phone.pressUntil(Phone.UP, () -> GameCanvas.gameData.getTileY() <= 25, 15000));
    assertTrue(Phone.pressUntil(Phone.LEFT, () -> GameCanvas.gameData.getTileX() <= 12, 15000));
    assertTrue("shop", Phone.pressUntil(Phone.UP, () -> g.currentScreen == 30, 15000));
    assertPainted();

    Phone.press(Phone.FIRE);                                   // tab 装备: only the 初级 pieces
    assertPainted();
    Vector list = (Vector) Phone.get(g, "itemList");
    for (int k = 0; k < list.size(); k++) {
      assertTrue(GameData.getEquipName(((Integer) list.elementAt(k)).shortValue()).startsWith("初级"));
    }
    assertTrue(list.contains(Integer.valueOf(GameData.getEquipIdByName("初级布衣"))));
    assertEquals(Integer.valueOf(sword), list.elementAt(0));
    buy(g, "您购买了1个初级长剑");
    assertEquals(startMoney - 100, money());
    assertEquals(1, count(1, sword));

    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);                                   // tab 道具: every goods entry but the last 8
    assertPainted();
    list = (Vector) Phone.get(g, "itemList");
    assertEquals(GameData.goodsIds.length - 8, list.size());
    assertFalse(list.contains(Integer.valueOf(GameData.getGoodsIdByName("金钥匙"))));
    assertEquals(Integer.valueOf(potion), list.elementAt(0));
    buy(g, "您购买了1个金创药");
    assertEquals(startMoney - 130, money());
    assertEquals(1, count(2, potion));

    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    for (int k = 0; k < 3; k++) {
      buy(g, "您购买了1个初级长剑");
    }
    assertEquals(startMoney - 430, money());                  // 70 left: too little for a sword
    Phone.press(Phone.FIRE);
    assertEquals("金币不够", messageText(g));
    closeMessage(g);
    assertEquals(startMoney - 430, money());
    assertEquals(4, count(1, sword));

    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, g.currentScreen);

    // sell a sword back from the bag: equipment grid, its action menu, third entry 出售
    openBag(g);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    assertEquals(2, Phone.getInt(g, "page"));
    assertPainted();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("已卖出", messageText(g));
    assertEquals(startMoney - 430 + new EquipData(sword).sellPrice, money());
    assertEquals(50, new EquipData(sword).sellPrice);               // the sell price, not the price of 100
    assertEquals(3, count(1, sword));
    closeMessage(g);
    assertEquals(3, ((Vector) Phone.get(g, "itemList")).size());   // one grid cell per piece
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, g.currentScreen);

    // goods are sold at their own record's price, a whole stack at a time: the 金创药 bought above,
    // and two 老君丹 (an id that no equipment has)
    short pill = GameData.getGoodsIdByName("老君丹");
    GameCanvas.gameData.addItem(2, pill, 2);
    openBag(g);
    Phone.press(Phone.DOWN);                                   // tab 道具
    Phone.press(Phone.FIRE);
    int before = money();
    String[] goods = {"金创药", "老君丹"};
    for (int k = 0; k < goods.length; k++) {
      BattleTest.pickItem(g, goods[k]);
      Phone.press(Phone.FIRE);                                 // actions: 使用, 卖出
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      assertEquals("已卖出", messageText(g));
      closeMessage(g);                                         // back on the list
      assertEquals(0, count(2, GameData.getGoodsIdByName(goods[k])));
    }
    assertEquals(before + new GoodsItem(potion).price + 2 * new GoodsItem(pill).price, money());
    assertEquals(30 + 200, money() - before);
    assertTrue(Phone.pressUntil(Phone.SOFT_RIGHT, () -> g.currentScreen == 3, 5000));
  }

  @Test
  public void forgingCostsEssenceAndMakesTheNextTier() {
    GameCanvas g = onMap();
    short basic = GameData.getEquipIdByName("初级长剑"), next = GameData.getEquipIdByName("中级长剑");
    GameCanvas.gameData.items.removeAllElements();
    GameCanvas.gameData.addItem(1, basic, 1);
    GameCanvas.gameData.stats[2] = 49;
    openBag(g);
    Phone.press(Phone.FIRE);                                   // equipment grid
    Phone.press(Phone.FIRE);                                   // actions: 锻造 first
    Phone.press(Phone.FIRE);
    assertEquals("forge panel", 5, Phone.getInt(g, "page"));
    assertEquals("中级长剑", ((EquipData) Phone.get(g, "compareEquip")).name);
    assertPainted();

    Phone.press(Phone.FIRE);                                   // 49 of the 50 精元 it costs
    assertEquals("精元不足", messageText(g));
    closeMessage(g);
    assertEquals(49, GameCanvas.gameData.stats[2]);
    assertEquals(1, count(1, basic));
    assertEquals(0, count(1, next));

    GameCanvas.gameData.stats[2] = 50;
    Phone.press(Phone.FIRE);
    assertEquals("锻造成功", messageText(g));
    closeMessage(g);
    assertEquals(0, GameCanvas.gameData.stats[2]);
    assertEquals(0, count(1, basic));
    assertEquals(1, count(1, next));

    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, g.currentScreen);
  }
}
