/*
 * MIDlet entry point: its constructor shows a GameOverScreen built with this MIDlet, and the
 * lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RALMid extends MIDlet
{
    public RALMid()
      {
        Display.getDisplay(this).setCurrent(new GameOverScreen(this));
    }



    protected void destroyApp(boolean unconditional)
    {
    }

    protected void pauseApp()
    {
    }

    protected void startApp()
    {
    }
}
