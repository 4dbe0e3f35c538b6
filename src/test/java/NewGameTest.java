import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 5: main menu "新的游戏" -> intro (screen 22) -> loader -> map 2 with the hero at tile (18,28). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
  /** Starts the MIDlet once and answers the sound prompt with "yes" (volume 1); ends on the main menu. */
  static GameCanvas toMainMenu() {
    GameCanvas game = Phone.startGame();
    if (game.menuIndex < 2) {
      assertTrue("sound prompt", Phone.waitFor(() -> game.menuIndex == 1, 15000));
      Phone.press(Phone.SOFT_LEFT);
      assertTrue("main menu", Phone.pressUntil(Phone.FIRE, () -> game.menuIndex == 2, 60000));
    }
    assertTrue("menu slid in", Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));
    return game;
  }

  /** From the main menu: item 0, the intro pressed through, until the map screen (3) is up. */
  static void startNewGame(GameCanvas game) {
    while (Phone.getInt(game, "helpIndex") != 0) {
      Phone.press(Phone.UP);
    }
    Phone.press(Phone.FIRE);
    assertTrue("intro", Phone.waitFor(() -> game.menuIndex == 22, 10000));
    // the intro's dialogs are pressed through; it ends in a fade to the loading screen (8)
    assertTrue("loading the map", Phone.pressUntil(Phone.FIRE, () -> game.menuIndex != 22, 60000));
    assertTrue("map screen", Phone.waitFor(() -> game.menuIndex == 3, 10000));
  }

  /** A new game up to the point where the hero may walk (the story's task list dismissed). */
  static GameCanvas newGameOnMap2() {
    GameCanvas game = toMainMenu();
    startNewGame(game);
    assertTrue("task list", Phone.waitFor(() -> game.menuIndex == 23, 20000));
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> game.menuIndex == 3 && !game.controller.paused
        && game.controller.registers[10] == 1, 5000));
    return game;
  }

  static int playerState(GameCanvas game) {
    return ((Player) Phone.get(game.scene, "player")).getState();
  }

  static boolean heroInView() {
    TileMap view = GameCanvas.camera;
    GameProgress hero = GameCanvas.gameData;
    return hero.x >= view.cameraX && hero.x < view.cameraX + 176 && hero.y >= view.cameraY && hero.y <= view.cameraY + 208;
  }

  @Test
  public void a_newGamePlaysTheIntroThenShowsTheHeroOnMap2WithItsMusic() {
    GameCanvas game = toMainMenu();
    startNewGame(game);
    GameProgress hero = GameCanvas.gameData;
    assertTrue("the hero can take exits", hero instanceof PlotTrigger);
    assertSame("the hero is the first entity", hero, GameCanvas.entities.elementAt(0));
    assertEquals(2, GameCanvas.camera.mapId);
    assertEquals(18, hero.getTileX());
    assertEquals(28, hero.getTileY());
    assertEquals(500, hero.stats[0]);
    assertEquals(4, hero.characters.size());
    // the curtain opens, then the map's music starts at the volume chosen at the sound prompt
    assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(game, "fadeFinished"), 5000));
    assertEquals(1, game.phase);
    assertEquals(Player.STARTED, playerState(game));
    // the first story trigger (农民被打) pans the view onto the hero and shows the task list
    assertTrue("task list", Phone.waitFor(() -> game.menuIndex == 23, 20000));
    assertTrue("the hero is seen", heroInView());
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> game.menuIndex == 3, 5000));
    assertTrue("player control", Phone.waitFor(() -> game.controller.registers[10] == 1 && !game.controller.paused, 5000));
    assertEquals(18, hero.getTileX());
    assertEquals(28, hero.getTileY());
  }

  @Test
  public void b_backToTheMainMenuWithTheSoundOffANewGameStartsAfreshAndSilent() {
    GameCanvas game = GameCanvas.gameData == null ? newGameOnMap2() : GameCanvas.instance;
    GameProgress before = GameCanvas.gameData;
    // play on: over to map 4 (the map change the exits make), with the task running
    game.queueEvent(4, 2, 20, 6, 28, 3);
    assertTrue(Phone.waitFor(() -> game.menuIndex == 3 && GameCanvas.camera.mapId == 4
        && game.controller.registers[10] == 1 && (Boolean) Phone.get(game, "fadeFinished"), 10000));
    assertEquals(1, Npc.flags[Npc.findIndex("农民被打")]);
    // SOFT_LEFT: hero status; LEFT: system menu; item 4 声音控制: 无; item 6 返回主菜单
    Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.LEFT);
    assertEquals(27, game.menuIndex);
    for (int k = 0; k < 4; k++) {
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.FIRE);
    assertEquals(5, game.menuIndex);
    Phone.press(Phone.UP);
    assertEquals(0, game.phase);
    Phone.press(Phone.FIRE);
    assertEquals(27, game.menuIndex);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(2, game.menuIndex);
    assertTrue(Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));

    startNewGame(game);
    GameProgress hero = GameCanvas.gameData;
    assertEquals(2, GameCanvas.camera.mapId);
    assertEquals(18, hero.getTileX());
    assertEquals(28, hero.getTileY());
    assertEquals(500, hero.stats[0]);
    assertEquals(0, hero.stats[1]);
    assertEquals(4, hero.characters.size());
    assertSame(before, hero);
    assertSame(hero, GameCanvas.entities.elementAt(0));
    for (int k = 0; k < GameCanvas.entities.size(); k++) {
      assertFalse("map 4's monsters are gone", GameCanvas.entities.elementAt(k) instanceof Walker2);
    }
    assertTrue(Phone.waitFor(() -> (Boolean) Phone.get(game, "fadeFinished"), 5000));
    assertEquals(0, game.phase);
    assertFalse("no music with the sound off", playerState(game) == Player.STARTED);
    // the story flags were reset, so the first story trigger runs again
    assertTrue("task list again", Phone.waitFor(() -> game.menuIndex == 23, 20000));
  }
}
