import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: the hero walks with the held arrow keys, the view follows, the exits change the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
  // moveDir: 0 up, 1 down, 2 left, 3 right
  private static GameCanvas game;

  private static GameCanvas game() {
    if (game == null) {
      game = NewGameTest.newGameOnMap2();
    }
    return game;
  }

  private static GameProgress hero() {
    return GameCanvas.gameData;
  }

  /** Holds the key until the condition holds (polled finer than the game's 50 ms frame); false on time-out. */
  private static boolean walkUntil(int key, Phone.Condition condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    game.keyPressed(key);
    try {
      while (!condition.holds()) {
        if (System.currentTimeMillis() > end) {
          return false;
        }
        Phone.sleep(5);
      }
      return true;
    } finally {
      game.keyReleased(key);
      Phone.sleep(150);
    }
  }

  /** Holds the key until the hero has not moved for 400 ms, i.e. something stops him. */
  private static void walkToTheEnd(int key) {
    int[] last = {-1, -1};
    long[] since = {0};
    assertTrue("the hero stops", walkUntil(key, () -> {
      if (hero().x != last[0] || hero().y != last[1]) {
        last[0] = hero().x;
        last[1] = hero().y;
        since[0] = System.currentTimeMillis();
      }
      return System.currentTimeMillis() - since[0] > 400;
    }, 15000));
  }

  private static void changeMapAndWait(Runnable change, int mapId) {
    change.run();
    assertTrue("map " + mapId, Phone.waitFor(() -> game.currentScreen == 3 && GameCanvas.camera.mapId == mapId
        && (Boolean) Phone.get(game, "fadeFinished") && game.controller.registers[10] == 1, 15000));
  }

  private static boolean heroInView() {
    TileMap view = GameCanvas.camera;
    return hero().x >= view.cameraX && hero().x < view.cameraX + 176 && hero().y >= view.cameraY
        && hero().y <= view.cameraY + 208;
  }

  private static boolean blocks(int col, int row) {
    return GameCanvas.camera.tileFlags[row * GameCanvas.camera.tileRatio][col * GameCanvas.camera.tileRatio] != 0;
  }

  @Test
  public void a_heroWalksFourWaysThenTakesMap4sExitBackToMap2() {
    game();
    assertEquals(2, GameCanvas.camera.mapId);
    int x = hero().x;
    int y = hero().y;
    assertTrue(walkUntil(Phone.RIGHT, () -> hero().getTileX() == 20, 3000));
    assertEquals(3, hero().moveDir);
    assertEquals(y, hero().y);
    assertTrue(walkUntil(Phone.UP, () -> hero().getTileY() == 25, 3000));
    assertEquals(0, hero().moveDir);
    assertTrue(walkUntil(Phone.LEFT, () -> hero().x <= x, 3000));
    assertEquals(2, hero().moveDir);
    assertTrue(walkUntil(Phone.DOWN, () -> hero().getTileY() == 26, 3000));
    assertEquals(1, hero().moveDir);
    assertEquals(18, hero().getTileX());
    // released, he stands still
    int stoodX = hero().x;
    int stoodY = hero().y;
    Phone.sleep(300);
    assertEquals(stoodX, hero().x);
    assertEquals(stoodY, hero().y);
    assertEquals(0, hero().state);

    // map 2's own exit only runs on a phone: start behind it with the call that exit makes
    Object music = game.scene;
    changeMapAndWait(() -> game.switchMap(4, 2, 20, 6, 28, 3), 4);
    assertEquals(6, hero().getTileX());
    assertEquals(28, hero().getTileY());
    assertEquals(3, hero().moveDir);
    assertNotSame("the old map's music was released", music, game.scene);
    assertEquals(Player.STARTED, ((Player) Phone.get(game.scene, "player")).getState());
    assertTrue(heroInView());
    // map 4's exit at tile 6, rows 27-28, walking left, leads back to map 2 at (7,24) facing up
    game.keyPressed(Phone.LEFT);
    try {
      assertTrue(Phone.waitFor(() -> GameCanvas.camera.mapId == 2, 5000));
    } finally {
      game.keyReleased(Phone.LEFT);
    }
    changeMapAndWait(() -> { }, 2);
    assertEquals(7, hero().getTileX());
    assertEquals(24, hero().getTileY());
    assertEquals(0, hero().moveDir);
    assertTrue(heroInView());
  }

  @Test
  public void b_wallsAndPeopleStopTheHeroAndTheViewKeepsToTheMap() {
    game();
    if (GameCanvas.camera.mapId != 2) {
      changeMapAndWait(() -> game.switchMap(2, 3, 16, 7, 24, 0), 2);
    }
    TileMap view = GameCanvas.camera;
    // the 农民 of the first story stands at (16,26): coming from the right on row 26 he stops at 17
    // the way along row 23 to column 18 is free of people
    assertTrue(walkUntil(Phone.UP, () -> hero().getTileY() == 23 && hero().y % 16 == 12, 3000));
    assertTrue(walkUntil(Phone.RIGHT, () -> hero().getTileX() == 18 && hero().x % 16 == 8, 8000));
    assertTrue(walkUntil(Phone.DOWN, () -> hero().getTileY() == 26 && hero().y % 16 == 12, 5000));
    assertTrue(blocks(16, 26));
    walkToTheEnd(Phone.LEFT);
    assertEquals(17, hero().getTileX());
    assertEquals(26, hero().getTileY());
    assertEquals(2, hero().moveDir);
    // the bottom wall (row 29) stops him on row 28, facing it
    walkToTheEnd(Phone.DOWN);
    assertEquals(28, hero().getTileY());
    assertEquals(1, hero().moveDir);
    assertTrue(heroInView());
    assertEquals(view.mapPixelHeight - 208, view.cameraY);
    // the right wall (column 29), then the top wall (row 0), then the left wall (column 0)
    walkToTheEnd(Phone.RIGHT);
    assertEquals(28, hero().getTileX());
    assertTrue(heroInView());
    assertEquals(view.mapPixelWidth - 176, view.cameraX);
    walkToTheEnd(Phone.UP);
    assertEquals(1, hero().getTileY());
    assertTrue(heroInView());
    assertEquals(0, view.cameraY);
    walkToTheEnd(Phone.LEFT);
    assertEquals(1, hero().getTileX());
    assertTrue(heroInView());
    assertEquals(0, view.cameraX);
    assertFalse(blocks(1, 1));
    assertTrue(blocks(0, 1));
  }

  @Test
  public void c_exitsFireOnlyWalkingOutwardsAndMap2sOnlyOnAPhone() {
    game();
    changeMapAndWait(() -> game.switchMap(4, 2, 20, 6, 28, 3), 4);
    // on the exit tiles but walking up: no map change
    assertTrue(walkUntil(Phone.UP, () -> hero().getTileY() == 27, 3000));
    Phone.sleep(300);
    assertEquals(4, GameCanvas.camera.mapId);
    assertEquals(3, game.currentScreen);
    game.keyPressed(Phone.LEFT);
    try {
      assertTrue(Phone.waitFor(() -> GameCanvas.camera.mapId == 2, 5000));
    } finally {
      game.keyReleased(Phone.LEFT);
    }
    changeMapAndWait(() -> { }, 2);
    // map 2's bottom exit (columns 6-8, below row 23, walking down) refuses off a phone
    assertTrue(walkUntil(Phone.DOWN, () -> hero().getTileY() == 25, 3000));
    assertTrue((Boolean) Phone.get(game, "dialogVisible"));
    assertTrue(String.join("", (String[]) Phone.get(game, "messageLines")).contains("手机"));
    Phone.sleep(500);
    assertEquals(2, GameCanvas.camera.mapId);
    assertEquals(3, game.currentScreen);
    assertEquals("the exit resets moveDir so the message does not repeat", 0, hero().moveDir);
    assertTrue("the message closes by itself", Phone.waitFor(() -> !(Boolean) Phone.get(game, "dialogVisible"), 3000));
  }

  @Test
  public void d_aScriptedWalkGoesStraightToItsTileAndReleasesTheScript() {
    game();
    assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(game, "dialogVisible") && !game.controller.paused, 3000));
    int col = hero().getTileX();
    int row = hero().getTileY();
    // what script op 30 does: pause the script and send the hero to a tile in a straight line
    game.controller.paused = true;
    hero().setTarget(col, row - 3);
    assertTrue(Phone.waitFor(() -> !game.controller.paused, 5000));
    assertEquals(col, hero().getTileX());
    assertEquals(row - 3, hero().getTileY());
    assertEquals(0, hero().state);
    // a target off both axes is refused at once
    game.controller.paused = true;
    hero().setTarget(col + 2, row);
    assertFalse(game.controller.paused);
    assertEquals(row - 3, hero().getTileY());
  }

  @Test
  public void e_aWanderingMonsterOnMap4StartsABattle() {
    game();
    changeMapAndWait(() -> game.switchMap(4, 2, 20, 6, 28, 3), 4);
    assertEquals("map 4's entry brings its monsters", 3, monsters());
    BattleTest.walkIntoMonster(game);
    // the monster removes itself right after it starts the battle, on the game's thread
    assertTrue("the monster met leaves the map", Phone.waitFor(() -> monsters() == 2, 2000));
  }

  private static int monsters() {
    int n = 0;
    for (Object entity : GameCanvas.entities.toArray()) {
      if (entity instanceof Walker2) {
        n++;
      }
    }
    return n;
  }
}
