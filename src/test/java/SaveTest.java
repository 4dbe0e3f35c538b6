/*
 * Checks saving and loading: walking into the save point writes the "hero", "map" and "task"
 * record stores, quitting and continuing restores them, the system menu saves only once paid and
 * loads only an existing save, and two slots keep separate saves. Name order matters. t1 needs an
 * empty "hero" store, which holds only at the start of this JVM because Phone starts the emulator
 * with in-memory RMS. Later tests reuse the game left on the map, and t2 makes a save if there is
 * none.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
  @Test
  public void t1_saveAtTheSavePointQuitStartAgainAndContinue() {
    GameCanvas game = MainMenuTest.mainMenu();
    assertFalse(GraphicsUtil.hasRecordStore("hero"));
    // continue with no save: the loader starts a new game (the intro)
    MainMenuTest.select(game, 1);
    Phone.press(Phone.FIRE);
    assertTrue("intro", Phone.waitFor(() -> game.currentScreen == 22, 20000));
    SoundTest.settleOnMap(game);
    assertEquals(500, GameCanvas.gameData.stats[0]);

    // play: money, an item, the party, a task, an NPC flag
    GameProgress hero = GameCanvas.gameData;
    hero.stats[0] = 4321;
    hero.addItem(2, 1, 3);
    hero.setHeroActive("道士", 1);
    TaskTable.states[0] = 2;
    Npc.flags[Npc.findIndex("宝箱")] = 2;
    // the save point (存盘点, tile 14,20 of map 2) saves when the hero walks into it
    game.switchMap(2, 7, 10, 14, 23, 0);
    assertTrue(Phone.waitFor(() -> SoundTest.settled(game) && GameCanvas.gameData.getTileY() == 23, 20000));
    assertTrue("saved", Phone.pressUntil(Phone.UP, () -> GraphicsUtil.hasRecordStore("task"), 10000));
    int[] place = savedPlace();
    assertEquals("map 2", 2, place[0]);
    // Accepts a saved y of 20 to 22 in column 14, since the hero may be saved one tile off the
    // save point.
    assertTrue("by the save point", Math.abs(place[4] - 21) <= 1 && place[3] == 14);
    Vector party = roles(hero);
    SoundTest.settleOnMap(game);

    // play on, then leave through the system menu and quit
    hero.stats[0] = 1;
    hero.addItem(2, 2, 5);
    hero.setHeroActive("道士", 0);
    TaskTable.states[0] = 1;
    Npc.flags[Npc.findIndex("宝箱")] = 0;
    game.switchMap(2, 7, 10, 10, 12, 1);
    assertTrue(Phone.waitFor(() -> SoundTest.settled(game) && GameCanvas.gameData.getTileY() == 12, 20000));
    // System menu item 6 goes back to the main menu (screen 2); clipHeight reaching 114 is the
    // wait used before every main menu choice.
    toSystemMenu(game, 6);
    Phone.press(Phone.FIRE);
    assertEquals("main menu", 2, game.currentScreen);
    assertTrue(Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));
    // Main menu item 5 quits; the wait holds until the MIDlet is destroyed.
    MainMenuTest.select(game, 5);
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> MainMenuTest.destroyed((MIDlet) Phone.get(game, "midlet")), 5000));

    // start again and continue
    GameCanvas again = MainMenuTest.restart(game);
    MainMenuTest.select(again, 1);
    Phone.press(Phone.FIRE);
    SoundTest.settleOnMap(again);
    GameProgress loaded = GameCanvas.gameData;
    assertEquals(2, GameCanvas.camera.mapId);
    // savedPlace indices 3, 4 and 5 are the tile x, the tile y and the facing.
    assertEquals(place[3], loaded.getTileX());
    assertEquals(place[4], loaded.getTileY());
    assertEquals(place[5], loaded.moveDir);
    assertEquals(4321, loaded.stats[0]);
    assertEquals(3, loaded.findItemCount(2, 1));
    // The 5 of item (2,2) were added after the save, so none may come back.
    assertEquals(0, loaded.findItemCount(2, 2));
    assertEquals(party, roles(loaded));
    assertEquals(2, TaskTable.states[0]);
    assertEquals(2, Npc.flags[Npc.findIndex("宝箱")]);
  }

  @Test
  public void t2_theSystemMenuSavesOnlyWhenPaidAndLoadsOnlyASave() throws Exception {
    GameCanvas game = SoundTest.onMap();
    // If t2 runs alone, it first walks onto the save point to make a save.
    if (!GraphicsUtil.hasRecordStore("hero")) {
      game.switchMap(2, 7, 10, 14, 21, 0);
      assertTrue(Phone.waitFor(() -> GraphicsUtil.hasRecordStore("task"), 20000));
      SoundTest.settleOnMap(game);
    }
    // 即时存盘 is a paid feature: unpaid, it opens its purchase screen and writes nothing
    byte[] saved = GraphicsUtil.loadRecord("hero", 1);
    int money = new java.io.DataInputStream(new java.io.ByteArrayInputStream(saved)).readInt();
    // One more than the saved money, so any write to "hero" would change the record.
    GameCanvas.gameData.stats[0] = money + 1;
    toSystemMenu(game, 2);
    Phone.press(Phone.FIRE);
    assertTrue(game.battleWon);
    assertEquals(2, Phone.getInt(game, "screenKind"));
    assertEquals("即时存盘", 5, Phone.getInt(game, "choiceSelection"));
    // Two SOFT_RIGHTs close the description and then the list; the third returns to the map, so
    // the next toSystemMenu starts from there.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.press(Phone.SOFT_RIGHT);
    assertFalse(game.battleWon);
    assertArrayEquals(saved, GraphicsUtil.loadRecord("hero", 1));
    Phone.press(Phone.SOFT_RIGHT);

    // 读取进度 without a save is refused; with one it loads it
    String[] stores = RecordStore.listRecordStores();
    RecordStore.deleteRecordStore("hero");
    toSystemMenu(game, 3);
    Phone.press(Phone.FIRE);
    // Item 3 with no save: the box closes by itself and the system menu stays open, so FIRE can
    // load at once once the save is restored.
    assertEquals("没有存档", PurchaseTest.message(game));
    assertEquals(27, game.currentScreen);
    assertTrue(Phone.waitFor(() -> PurchaseTest.message(game) == null, 3000));
    GraphicsUtil.saveRecord(saved, "hero", 1);
    assertEquals(stores.length, RecordStore.listRecordStores().length);
    Phone.press(Phone.FIRE);
    SoundTest.settleOnMap(game);
    // The loaded money is the saved value, not the money + 1 set before.
    assertEquals(money, GameCanvas.gameData.stats[0]);
  }

  @Test
  public void t3_backToTheMainMenuThenANewGameStartsAfresh() {
    GameCanvas game = SoundTest.onMap();
    GameCanvas.gameData.stats[0] = 88;
    toSystemMenu(game, 6);
    Phone.press(Phone.FIRE);
    assertEquals(2, game.currentScreen);
    // Because a save exists, the cursor starts on continue.
    assertEquals("continue offered first", 1, Phone.getInt(game, "mainMenuCursor"));
    assertTrue(Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));
    // A new game resets money to 500 and the map to 2, yet keeps the save.
    MainMenuTest.select(game, 0);
    Phone.press(Phone.FIRE);
    assertTrue("intro", Phone.waitFor(() -> game.currentScreen == 22, 20000));
    SoundTest.settleOnMap(game);
    assertEquals(500, GameCanvas.gameData.stats[0]);
    assertEquals(2, GameCanvas.camera.mapId);
    assertNotNull("the save stays", GraphicsUtil.loadRecord("hero", 1));
  }

  @Test
  public void t4_aSecondSlotKeepsItsOwnSaveFromEmptyStores() throws Exception {
    GameCanvas game = SoundTest.onMap();
    byte[] saved = GraphicsUtil.loadRecord("hero", 1);
    byte[] place = GraphicsUtil.loadRecord("map", 1);
    for (String store : new String[] {"hero", "map"}) {
      if (GraphicsUtil.hasRecordStore(store)) {
        RecordStore.deleteRecordStore(store);
      }
    }
    // Item 0 needs no DOWN; with the menu open, nothing moves the hero between the writes and the
    // reads.
    toSystemMenu(game, 0);   // the map stands still while the slots are written and read
    GameProgress hero = GameCanvas.gameData;
    int money = hero.stats[0];
    int dir = hero.moveDir;
    // slot 2 into the empty stores, then slot 1 with other money and facing
    hero.save(2);
    GameCanvas.camera.saveMap(2);
    hero.stats[0] = money + 7;
    // Flipping the lowest bit makes slot 1's facing differ from slot 2's, e.g. 2 becomes 3.
    hero.moveDir = dir ^ 1;
    hero.save(1);
    GameCanvas.camera.saveMap(1);
    // Loading slot 2 must give its own money, and TileMap.loadState must put slot 2's facing, not
    // slot 1's flipped one, into pendingArgs[5].
    hero.load(2);
    TileMap.loadState(2);
    hero.moveDir = dir;
    assertEquals(money, hero.stats[0]);
    assertEquals(dir, game.pendingArgs[5]);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, game.currentScreen);
    // Slot 1 is restored only if it existed before this test.
    if (saved != null) {   // slot 1 as it was
      GraphicsUtil.saveRecord(saved, "hero", 1);
      GraphicsUtil.saveRecord(place, "map", 1);
    }
  }

  /** Hero status (left soft key), then left to the system menu, down to the item. */
  static void toSystemMenu(GameCanvas game, int item) {
    assertTrue("on the map", SoundTest.settled(game));
    Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.LEFT);
    assertEquals("system menu", 27, game.currentScreen);
    while (Phone.getInt(game, "menuSelection") != item) {
      Phone.press(Phone.DOWN);
    }
  }

  /** The "map" record: map, camera x and y, hero tile x and y, facing. */
  static int[] savedPlace() {
    try {
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GraphicsUtil.loadRecord("map", 1)));
      int[] place = new int[6];
      for (int i = 0; i < place.length; i++) {
        place[i] = in.readInt();
      }
      return place;
    } catch (java.io.IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Role ids in party order; Vector.equals compares them element by element.
   */
  static Vector roles(GameProgress hero) {
    Vector ids = new Vector();
    for (int i = 0; i < hero.characters.size(); i++) {
      ids.addElement(Integer.valueOf(((Role) hero.characters.elementAt(i)).roleId));
    }
    return ids;
  }
}
