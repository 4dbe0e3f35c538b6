import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
  static GameCanvas game;

  @BeforeClass
  public static void newGame() {
    game = TalkTest.newGameOnMap2();
    assertTrue(Phone.pressUntil(Phone.FIRE, TalkTest::scriptDone, 5000));
  }

  /** The map change the story's scripts make (op 23) to map 103, where checkScripts runs end.scr at story 41. */
  static void toMap103() {
    game.switchMap(103, 0, 0, 15, 15, 1);
    assertTrue(Phone.waitFor(() -> game.currentScreen == 8, 3000));
    assertTrue(Phone.waitFor(() -> game.currentScreen == 3 && GameCanvas.camera.mapId == 103, 10000));
  }

  @Test
  public void endingWaitsForTheStorysLastStep() {
    GameCanvas.gameData.stats[1] = 40;
    toMap103();
    Phone.sleep(1000);
    assertTrue(TalkTest.scriptDone());
    assertEquals(40, GameCanvas.gameData.stats[1]);
  }

  @Test
  public void theEndScriptShowsTheGameEndPictureAndTheEndingThenTheMainMenu() {
    GameCanvas.gameData.stats[1] = 41;
    toMap103();
    assertTrue("慕凝's line", Phone.waitFor(TalkTest::talking, 3000));
    assertEquals(42, GameCanvas.gameData.stats[1]);

    // the typed text (screen 10), read to the end, then the title (screen 11) for 3 s
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 10, 5000));
    assertArrayEquals(new String[] {"数年之后，江湖又起风波……"}, (String[]) Phone.get(game, "pageLines"));
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 11, 5000));
    assertArrayEquals(new String[] {"剧终"}, (String[]) Phone.get(game, "pageLines"));
    Phone.sleep(2000);
    assertEquals(11, game.currentScreen);

    // the game-end picture (screen 18): /endb.png with /gamend.png rising from the top
    assertTrue(Phone.waitFor(() -> game.currentScreen == 18, 3000));
    Phone.sleep(500);
    assertNotNull(Phone.get(game, "bgImage"));
    assertNotNull(Phone.get(game, "overlayImage"));
    int offset = Phone.getInt(game, "scrollOffset");
    assertTrue(offset < 0);
    Phone.sleep(500);
    assertTrue(Phone.getInt(game, "scrollOffset") < offset);

    // the ending (screen 31): 慕凝's wish, the banner, the closing caption, then the main menu
    assertTrue(Phone.waitFor(() -> game.currentScreen == 31, 15000));
    assertTrue(Phone.waitFor(TalkTest::talking, 5000));
    assertEquals("慕凝", Phone.get(game, "speakerName"));
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> Phone.getInt(game, "endingStage") == 2, 20000));
    assertEquals(31, game.currentScreen);
    Phone.press(Phone.FIRE);
    assertEquals(2, game.currentScreen);
  }

  /** Typed text (screen 10, mode 0) taller than the screen scrolls up a line before that line would pass y 320. */
  @Test
  public void longTypedTextScrollsBeforeALineRunsPastTheBottom() {
    assertTrue(Phone.waitFor(TalkTest::scriptDone, 20000));
    int lines = 320 / GameCanvas.fontHeight + 2;
    StringBuilder text = new StringBuilder();
    // the last line one character short of full
    for (int k = lines * (210 / Phone.getInt(GameCanvas.class, "charWidth")) - 1; k > 0; k--) {
      text.append('一');
    }
    game.showText(text.toString(), 3, 0, null);
    assertTrue(Phone.waitFor(() -> game.currentScreen == 10 && Phone.getInt(game, "textOffset") == text.length(), 60000));
    assertEquals(lines, ((String[]) Phone.get(game, "pageLines")).length);
    // the last line is typed whole on the screen
    assertTrue(Phone.getInt(game, "textBase") + lines * GameCanvas.fontHeight <= 320);
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 3, 3000));
  }
}
