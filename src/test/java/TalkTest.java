/*
 * Plays one shared game, started once before the class, through the farmer's story on map 2: his
 * talk, both choices, the battle, the reward and the task list. The tests then revisit the map and
 * add NPCs. Tests run in name order and share the static game and party, so each one depends on
 * the state the one before it left. For example, the second test expects the task done and the
 * farmer's flag at 2. Helpers read the game's private fields through Phone. scriptDone means the
 * map screen (3) with no script running, no dialog waiting for input and no choice shown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
  /**
   * Set once by newGameOnMap2 and shared by every test.
   */
  static GameCanvas game;
  static GameProgress party;

  /** New game: the intro, then map 2, where the story event gives the task and shows the task list. */
  static GameCanvas newGameOnMap2() {
    game = Phone.startGame();
    assertTrue("sound prompt", Phone.waitFor(() -> game.currentScreen == 1, 15000));
    Phone.press(Phone.SOFT_LEFT);
    assertTrue("main menu", Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 2, 60000));
    assertTrue(Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));
    Phone.press(Phone.FIRE);
    // Screen 23 is the task list. FIRE is pressed through the intro until the story event on map 2
    // shows it.
    assertTrue("task list of the story event",
        Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 23 && GameCanvas.camera.mapId == 2, 90000));
    party = GameCanvas.gameData;
    return game;
  }

  @BeforeClass
  public static void newGame() {
    newGameOnMap2();
  }

  /** Holds a direction key until the condition holds. */
  static void walk(int key, Phone.Condition until) {
    // The key is released before the assert, so a time-out never leaves it held for the next step.
    game.keyPressed(key);
    boolean arrived = Phone.waitFor(until, 5000);
    game.keyReleased(key);
    Phone.sleep(150);
    assertTrue("walked", arrived);
  }

  static boolean talking() {
    return (Boolean) Phone.get(game, "awaitingInput");
  }

  static boolean choosing() {
    return (Boolean) Phone.get(game, "choiceVisible");
  }

  static boolean scriptDone() {
    return game.currentScreen == 3 && !game.controller.running && !talking() && !choosing();
  }

  static Npc npc(String name) {
    for (int i = 0; i < GameCanvas.entities.size(); i++) {
      Object o = GameCanvas.entities.elementAt(i);
      // Matches by the id that Npc.findIndex gives the name. Null when no such NPC is in the
      // entity list.
      if (o instanceof Npc && ((Npc) o).id == Npc.findIndex(name)) {
        return (Npc) o;
      }
    }
    return null;
  }

  /** Down out of the 农民's reach (tile 16,26, facing down), then up to him: facing him starts his talk. */
  static void walkUpToTheFarmer() {
    walk(Phone.DOWN, () -> party.y >= 456);
    // Walking up stops only once facing him opens his talk, so no exact tile has to be reached.
    walk(Phone.UP, TalkTest::talking);
  }

  @Test
  public void talkToTheFarmerPickEachChoiceOpenTheTaskListAndSeeTheReward() {
    int task = TaskTable.findTask("救助农民");
    // State 1 is the open task; the won battle later sets it to 0.
    assertEquals(1, TaskTable.states[task]);
    assertArrayEquals(new String[] {"打败欺负农民的强盗。", "身上有金创药0瓶。"}, (String[]) Phone.get(game, "pageLines"));
    // Closes the event's task list and lets its script finish.
    assertTrue(Phone.pressUntil(Phone.FIRE, TalkTest::scriptDone, 5000));

    // OK with nobody in front: nothing happens
    Phone.press(Phone.FIRE);
    Phone.sleep(300);
    assertTrue(scriptDone());

    int money = party.stats[0];
    short potion = GameData.getGoodsIdByName("金创药");
    short key = GameData.getGoodsIdByName("金钥匙");

    // first talk: the dialog with the 农民's face; up from the first option wraps to "暂且不管"
    walk(Phone.LEFT, () -> party.getTileX() == 16);
    walkUpToTheFarmer();
    assertEquals("农民", Phone.get(game, "speakerName"));
    assertNotNull("face", Phone.get(game, "dialogImage"));
    assertTrue("choice", Phone.pressUntil(Phone.FIRE, TalkTest::choosing, 10000));
    assertArrayEquals(new String[] {"出手相助", "暂且不管"}, (String[]) Phone.get(game, "choiceLines"));
    // UP from the first of the two options wraps to the last, so register 9 holds 2.
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    assertEquals(2, game.controller.registers[9]);
    assertTrue(Phone.pressUntil(Phone.FIRE, TalkTest::scriptDone, 10000));
    // Refusing leaves the task open and the money unchanged.
    assertEquals(1, TaskTable.states[task]);
    assertEquals(money, party.stats[0]);

    // second talk: "出手相助", the battle, the reward and the 农民's emote
    walkUpToTheFarmer();
    assertTrue("choice", Phone.pressUntil(Phone.FIRE, TalkTest::choosing, 10000));
    Phone.press(Phone.FIRE);
    // FIRE without moving picks the first option, so register 9 holds 1.
    assertEquals(1, game.controller.registers[9]);
    assertTrue("battle", Phone.waitFor(() -> game.currentScreen == 17, 5000));
    int[] beforeReward = new int[1];
    // Money is sampled under the controller's lock while pc is at most 10, before the reward op
    // runs. The last sample is the base for the +100 check below.
    Thread watch = new Thread(() -> {   // the party's money until the script's op 10 adds 100
      while (!scriptDone()) {
        synchronized (game.controller) {
          if (Phone.getInt(game.controller, "pc") <= 10) {
            beforeReward[0] = party.stats[0];
          }
        }
        Phone.sleep(5);
      }
    });
    watch.start();
    // FIRE for up to 90 s plays through the battle and the rest of the script.
    assertTrue("won", Phone.pressUntil(Phone.FIRE, TalkTest::scriptDone, 90000));
    assertEquals(0, TaskTable.states[task]);
    // Flag 2 and state 2 mark the farmer as helped with his emote finished. The reward adds 100
    // money, 2 potions and 1 key.
    assertEquals(2, Npc.flags[Npc.findIndex("农民被打")]);
    assertEquals(beforeReward[0] + 100, party.stats[0]);
    assertEquals(2, party.findItemCount(2, potion));
    assertEquals(1, party.findItemCount(2, key));
    assertEquals("the emote is over", 2, npc("农民被打").state);

    // the task list, opened with '*': the task is done
    Phone.press('*');
    assertEquals(23, game.currentScreen);
    assertArrayEquals(new String[] {"没有任务"}, (String[]) Phone.get(game, "pageLines"));
    // FIRE closes the list back to the map screen, 3.
    Phone.press(Phone.FIRE);
    assertEquals(3, game.currentScreen);
  }

  @Test
  public void theStoryEventRunsOnceAndTheHelpedFarmerThanksAndWalksHome() {
    int money = party.stats[0];
    int bag = party.items.size();
    boolean[] taskList = new boolean[1];
    // Puts the hero on tile (16,28) facing up, below the farmer at (16,26).
    game.switchMap(2, 8, 12, 16, 28, 0);   // map 2 again, as an exit back to it does
    assertTrue(Phone.waitFor(() -> game.currentScreen == 8, 3000));
    // Records any moment the task list (23) shows while waiting for the entry script to finish
    // with register 10 at 1.
    assertTrue(Phone.waitFor(() -> {
      taskList[0] |= game.currentScreen == 23;
      return scriptDone() && game.controller.registers[10] == 1;
    }, 10000));
    // A further 500 ms catches a story event that starts late.
    Phone.sleep(500);
    assertFalse("no second story event", taskList[0] || game.currentScreen == 23);
    Npc farmer = npc("农民被打");
    assertEquals("mapinit puts him back", 16, farmer.getTileX());
    assertEquals(26, farmer.getTileY());

    int cameraX = GameCanvas.camera.cameraX;
    walk(Phone.UP, TalkTest::talking);
    // FIRE through the thanks until the script asks for a move. The view then pans as the farmer
    // is walked.
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> Phone.get(game, "moveRequested").equals(true), 5000));
    assertTrue("the view pans", Phone.waitFor(() -> GameCanvas.camera.cameraX != cameraX, 2000));
    assertTrue(Phone.waitFor(TalkTest::scriptDone, 15000));
    // He ends at (20,26) and stands (state 0). Money and bag are unchanged, so no second reward.
    assertEquals("he walked home", 20, farmer.getTileX());
    assertEquals(26, farmer.getTileY());
    assertEquals(0, farmer.state);
    assertEquals(money, party.stats[0]);
    assertEquals(bag, party.items.size());
    assertEquals(2, Npc.flags[farmer.id]);
  }

  /** Script op 34 adds NPCs as addEntity does: type 1 (code 1x) walks its route, a route of one character stands. */
  @Test
  public void typeOneNpcsWithAndWithoutARoute() {
    // Clears any dialog left from the previous test.
    assertTrue(Phone.pressUntil(Phone.FIRE, TalkTest::scriptDone, 5000));
    // Route "2" has one character, so that NPC stands; route "33" should make the other move
    // right.
    game.addEntity("农民", 2, 2, 10, "2");
    game.addEntity("农民", 2, 5, 10, "33");
    // addEntity appends, so the last two entities are these two in call order.
    Npc standing = (Npc) GameCanvas.entities.elementAt(GameCanvas.entities.size() - 2);
    Npc walker = (Npc) GameCanvas.entities.lastElement();
    int x = standing.x;
    int from = walker.x;
    assertTrue("the route is walked", Phone.waitFor(() -> walker.x > from, 5000));
    assertEquals(x, standing.x);
  }
}
