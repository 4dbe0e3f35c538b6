/*
 * Checks what the game asks of its music players through MicroEmulator's player states: the sound
 * choice, intro, map and battle music, pausing when the canvas is hidden, and the volume levels.
 * Name order makes t1 run first, since it alone starts from the sound prompt and Phone.start
 * starts the emulator only once per JVM. t2 replaces the playing scene's player with proxies that
 * record calls. onMap, settled, settleOnMap and setVolume also serve the other test classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The test machine has no audio device: MicroEmulator's MIDI player then plays nothing but keeps
 * its states (prefetched 300, started 400, closed 0), which is what the program decides.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
  /**
   * The JSR-135 values of Player.PREFETCHED and Player.STARTED.
   */
  private static final int PREFETCHED = 300, STARTED = 400;

  @Test
  public void t1_soundOnPlaysIntroAndMapMusicAndTheVolumeScreenSilencesIt() {
    GameCanvas game = Phone.startGame();
    assertTrue("sound prompt", Phone.waitFor(() -> game.currentScreen == 1, 15000));
    // FIRE at the prompt chooses sound on, which sets phase 1.
    Phone.press(Phone.FIRE);
    assertEquals("sound on", 1, game.phase);
    assertTrue(Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 2, 60000));
    assertTrue(Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));
    assertEquals("the main menu is silent", null, game.scene);

    Phone.press(Phone.FIRE);
    assertTrue("intro", Phone.waitFor(() -> game.currentScreen == 22, 20000));
    SoundPlayer intro = game.scene;
    assertEquals(STARTED, state(intro));
    settleOnMap(game);
    SoundPlayer map = game.scene;
    assertNotSame(intro, map);
    // state also gives 0 when the player field is null, so a cleared player counts as closed too.
    assertEquals("intro music closed", 0, state(intro));
    assertEquals("map music", STARTED, state(map));

    // hidden and shown again (a call, another application): paused and resumed
    game.hideNotify();
    assertEquals(PREFETCHED, state(map));
    assertTrue((Boolean) Phone.get(game, "suspended"));
    game.showNotify();
    assertEquals(STARTED, state(map));

    // system menu, 声音控制: 无 keeps the music from playing again
    setVolume(game, 0);
    assertEquals(0, game.phase);
    game.hideNotify();
    game.showNotify();
    assertEquals("silent", PREFETCHED, state(map));
    setVolume(game, 3);
    assertEquals(3, game.phase);
    assertEquals(PREFETCHED, state(map));
    game.hideNotify();
    game.showNotify();
    assertEquals("plays again", STARTED, state(map));
  }

  @Test
  public void t2_volumeLevelsReachTheVolumeControl() {
    GameCanvas game = onMap();
    Vector calls = new Vector();
    // the playing music's player as the host lends it: records what the program asks
    VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {VolumeControl.class}, (proxy, method, args) -> record(calls, method, args, 0));
    Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
        (proxy, method, args) -> {
          // Only "VolumeControl" gets a control; every other Player method answers through record,
          // so getState reports STARTED.
          if (method.getName().equals("getControl")) {
            calls.addElement("getControl " + args[0]);
            return "VolumeControl".equals(args[0]) ? volume : null;
          }
          return record(calls, method, args, STARTED);
        });
    setField(game.scene, "player", player);
    for (int level = 0; level < 4; level++) {
      setVolume(game, level);
      assertEquals(level, game.phase);
    }
    // Levels 0 to 3 become 0, 30, 70 and 100, each set after its own getControl call.
    assertEquals("[getControl VolumeControl, setLevel 0, getControl VolumeControl, setLevel 30, "
        + "getControl VolumeControl, setLevel 70, getControl VolumeControl, setLevel 100]", calls.toString());
  }

  @Test
  public void t3_battlesPlayTheFightMusic() {
    GameCanvas game = onMap();
    SoundPlayer map = game.scene;
    // a wandering monster of map 4 starts a battle on touch
    game.switchMap(4, 2, 20, 12, 22, 0);
    // Screen 17 with assets and a scene loaded means that the battle has begun.
    assertTrue("battle", Phone.waitFor(() -> game.currentScreen == 17 && game.assets != null && game.scene != null, 20000));
    assertNotSame(map, game.scene);
    assertTrue("fight music", Phone.waitFor(() -> state(game.scene) == STARTED, 3000));
  }

  private static Object record(Vector calls, Method method, Object[] args, int result) {
    if (method.getName().equals("setLevel")) {
      calls.addElement("setLevel " + args[0]);
    }
    // Returns a default of the method's return type, since a proxy that returns null from a method
    // with a primitive return type throws.
    return method.getReturnType() == int.class ? Integer.valueOf(result)
        : method.getReturnType() == boolean.class ? Boolean.FALSE
        : method.getReturnType() == long.class ? Long.valueOf(0) : null;
  }

  /** System menu (hero status, then left), 声音控制, up or down to the level, confirm. */
  static void setVolume(GameCanvas game, int level) {
    Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.LEFT);
    assertEquals("system menu", 27, game.currentScreen);
    while (Phone.getInt(game, "menuSelection") != 4) {
      Phone.press(Phone.DOWN);
    }
    Phone.press(Phone.FIRE);
    assertEquals("volume", 5, game.currentScreen);
    while (game.phase != level) {
      Phone.press(Phone.UP);
    }
    Phone.press(Phone.FIRE);
    assertEquals(27, game.currentScreen);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, game.currentScreen);
  }

  static int state(SoundPlayer sound) {
    Player player = (Player) Phone.get(sound, "player");
    return player == null ? 0 : player.getState();
  }

  /**
   * Looks only in the object's own class, unlike Phone.get, which also searches the superclasses.
   */
  static void setField(Object owner, String name, Object value) {
    try {
      java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner, value);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** The map of a new game with the sound on, starting the game if this test runs alone. */
  static GameCanvas onMap() {
    GameCanvas game = Phone.startGame();
    if (game.currentScreen != 3) {
      if (game.currentScreen != 2) {
        assertTrue(Phone.waitFor(() -> game.currentScreen == 1, 15000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 2, 60000));
      }
      assertTrue(Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));
      Phone.press(Phone.FIRE);
      settleOnMap(game);
    }
    assertNotNull(game.scene);
    return game;
  }

  /**
   * True only on the map (screen 3) with the controller running, register 10 at 1, the fade done,
   * and no input wait, dialog or purchase list.
   */
  static boolean settled(GameCanvas game) {
    return game.currentScreen == 3 && !game.controller.paused && game.controller.registers[10] == 1
        && (Boolean) Phone.get(game, "fadeFinished") && !(Boolean) Phone.get(game, "awaitingInput")
        && !(Boolean) Phone.get(game, "dialogVisible") && !game.battleWon;
  }

  /** Skips the intro and the story's opening dialogs until the hero is under control for 1.5 s. */
  static void settleOnMap(GameCanvas game) {
    long end = System.currentTimeMillis() + 90000;
    long since = -1;
    while (System.currentTimeMillis() < end) {
      if (settled(game)) {
        if (since < 0) {
          since = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - since > 1500) {
          return;
        }
        Phone.sleep(100);
      } else {
        since = -1;
        if (game.currentScreen == 22 || game.currentScreen == 23 || (Boolean) Phone.get(game, "awaitingInput")
            || (Boolean) Phone.get(game, "dialogVisible")) {
          Phone.press(Phone.FIRE);
        } else {
          Phone.sleep(100);
        }
      }
    }
    throw new AssertionError("the hero never came under control");
  }
}
