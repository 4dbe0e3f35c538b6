/*
 * Starts the game, answers the sound prompt (screen 1) with the left soft key, presses FIRE
 * through loading and titles until the main menu (screen 2), then checks DOWN moves the menu
 * cursor by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void soundPromptLoadingAndTitlesLeadToTheMainMenu() {
    GameCanvas game = Phone.startGame();
    assertTrue("sound prompt", Phone.waitFor(() -> game.currentScreen == 1, 15000));
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(1, game.phase);
    assertTrue("main menu", Phone.pressUntil(Phone.FIRE, () -> game.currentScreen == 2, 60000));
    assertTrue(Phone.waitFor(() -> Phone.getInt(game, "clipHeight") == 114, 5000));
    int item = Phone.getInt(game, "mainMenuCursor");
    Phone.press(Phone.DOWN);
    assertEquals(item + 1, Phone.getInt(game, "mainMenuCursor"));
  }
}
