import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

public class MainMenuTest {
  /** What the host was asked to open (MicroEmulator reports platformRequest as an info message). */
  private static final Vector requests = new Vector();

  @Test
  public void helpPagesThenMoreGamesOpensTheAddressAndQuitsThenExitQuits() {
    Message.addListener((level, title, text, error) -> {
      if (text != null && text.indexOf("URL") >= 0) {
        requests.addElement(text);
      }
    });
    GameCanvas game = mainMenu();
    MIDlet midlet = (MIDlet) Phone.get(game, "midlet");

    // item 3: help.bin in pages of 10 lines
    select(game, 3);
    Phone.press(Phone.FIRE);
    assertEquals(6, game.currentScreen);
    assertEquals("two pages", 1, Phone.getInt(game, "pageCount"));
    assertEquals("方向键行走，5键对话、确认。", ((String[]) Phone.get(game, "pageLines"))[0]);
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.getInt(game, "textPage"));
    Phone.press(Phone.DOWN);
    assertEquals("stays on the last page", 1, Phone.getInt(game, "textPage"));
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    assertEquals(0, Phone.getInt(game, "textPage"));
    Phone.press(Phone.FIRE);
    assertEquals("back to the menu", 2, game.currentScreen);
    assertEquals(3, Phone.getInt(game, "mainMenuCursor"));

    // item 4: more games asks the host to open the address and quits
    select(game, 4);
    Phone.press(Phone.FIRE);
    assertTrue("MIDlet destroyed", Phone.waitFor(() -> destroyed(midlet), 5000));
    assertTrue(Phone.waitFor(() -> requests.size() == 1, 3000));
    assertTrue(requests.elementAt(0).toString(), requests.elementAt(0).toString().endsWith(": http://wap.example.com/"));

    // start again; item 5: exit ends the run loop and the MIDlet, opening nothing
    GameCanvas again = restart(game);
    MIDlet midlet2 = (MIDlet) Phone.get(again, "midlet");
    select(again, 5);
    Phone.press(Phone.FIRE);
    assertTrue("MIDlet destroyed", Phone.waitFor(() -> destroyed(midlet2), 5000));
    assertTrue((Boolean) Phone.get(again, "quitRequested"));
    Phone.sleep(500);
    assertEquals("no request", 1, requests.size());
  }

  @Test
  public void helpReadsTheTextWhereverOpenedAndReturnsThere() {
    GameCanvas game = mainMenu();
    // the system menu's 游戏帮助 shares the pages; they return to the screen named on opening
    game.setTextPages("一|二|三|四|五|六|七|八|九|十", 2, "帮助");
    assertEquals(6, game.currentScreen);
    assertEquals("ten lines are one page", 0, Phone.getInt(game, "pageCount"));
    Phone.press(Phone.DOWN);
    assertEquals(0, Phone.getInt(game, "textPage"));
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(2, game.currentScreen);
    assertEquals("pages dropped", null, Phone.get(game, "pageLines"));
  }

  /** The main menu of a running MIDlet: started, or started again after an exit. */
  static GameCanvas mainMenu() {
    GameCanvas game = Phone.startGame();
    if (destroyed((MIDlet) Phone.get(game, "midlet"))) {
      return restart(game);
    }
    return game.currentScreen == 2 ? game : toMainMenu(game);
  }

  static boolean destroyed(MIDlet midlet) {
    return (Boolean) Phone.get(midlet, "destroyed");
  }

  /** Starts the MIDlet again in the same emulator (as the phone's menu does) and opens its main menu. */
  static GameCanvas restart(GameCanvas old) {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    assertTrue(Phone.waitFor(() -> GameCanvas.instance != old, 10000));
    return toMainMenu(GameCanvas.instance);
  }

  static GameCanvas toMainMenu(GameCanvas game) {
    assertTrue("sound prompt", Phone.waitFor(() -> game.currentScreen == 1, 15000));
    Phone.press(Phone.SOFT_RIGHT);
    assertTrue("main menu", Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 2, 60000));
    assertTrue(Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));
    return game;
  }

  static void select(GameCanvas game, int item) {
    while (Phone.getInt(game, "mainMenuCursor") != item) {
      Phone.press(Phone.DOWN);
    }
    assertFalse(destroyed((MIDlet) Phone.get(game, "midlet")));
  }
}
