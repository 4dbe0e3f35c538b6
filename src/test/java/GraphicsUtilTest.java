/*
 * Starts the emulated phone host once, then checks that text wrapping breaks at a width of three
 * characters' pixels and at the bar.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphicsUtilTest {
  @BeforeClass
  public static void startHost() {
    Phone.start(null);
  }

  @Test
  public void wrapTextBreaksAtThePanelWidthAndAtBars() {
    Font font = Font.getDefaultFont();
    int width = font.stringWidth("abc");
    assertArrayEquals(new String[] {"abc", "def", "g", "hi"}, GraphicsUtil.wrapText(font, "abcdefg|hi", width));
  }
}
