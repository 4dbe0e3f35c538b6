import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas
  extends Canvas
  implements Runnable
{
  public static GameCanvas instance;
  public MIDlet midlet;
  public static Vector entities = new Vector();
  public Vector items = new Vector();
  public Vector effects = new Vector();
  private Vector hints = new Vector();
  public static final Font font = Font.getFont(0, 0, 8);
  public static final int fontHeight = font.getHeight();
  private static int ticks = 0;
  private static int keysPressedMask = 0;
  private Image[] barImages;
  public static GameData gameData;
  protected static Camera camera;
  Controller camera2;

  public boolean battleWon;
  public byte formationLevel;
  public byte mode;
  public byte attackKeyCount;
  public byte mode2;
  public int state;
  public boolean flagX = false;
  private boolean waitingInput = false;
  private String title;
  private int saveSlot;
  public int loadPercent = 0;
  private boolean awaitingInput;
  private boolean loading;
  private boolean failed = false;
  private String[] lines2;
  private boolean dialogVisible;
  private boolean redraw;
  private boolean autoBattle;
  private long pendingMessageId;
  protected int[] pendingArgs;
  public ResourceReader audio;
  private byte[] prices;
  private byte[] counts;
  private int cursor2;
  private int sendTotal;
  private static int gcTimer = 0;

  /**
   * The "sms" record holds one byte per entry of counts, then formationLevel, mode, attackKeyCount
   * and mode2 in that order. With 5 counts those four sit at indices 5 to 8, so the record needs
   * at least counts.length + 4 bytes.
   */
  public final synchronized void loadSettings()
  {
    byte[] price;
    if ((price = TDIO.readRecord("sms", 1)) != null)
    {
      int k = 0;
      while (k < this.counts.length)
      {
        this.counts[k] = price[k];
        k++;
      }
      this.formationLevel = price[this.counts.length];
      this.mode = price[this.counts.length + 1];
      
      k = this.counts.length + 2;
      this.attackKeyCount = price[k];
      this.mode2 = price[(k + 1)];
    }
  }
  
  // Replaces the %1..%5 placeholders and breaks the text into lines no wider than 220 pixels; '|' forces a line break.
  private String[] wrapText(String text, int row, int itemIndex)
  {
    // The second argument to select is true only when the item's count is zero.
    if (this.counts[itemIndex] > 0) {
      this.audio.select(this.prices[itemIndex], false);
    } else {
      this.audio.select(this.prices[itemIndex], true);
    }
    // The cursor is reset so that %2, %4 and %5 all refer to the first entry.
    this.cursor2 = 0;
    this.sendTotal = this.audio.getCount();
    
    Object pending = null;
    Vector lines = new Vector();
    StringBuffer buffer = new StringBuffer();
    String str = text;
    int k;
    // Each pass replaces only the first "%1" and then searches the rebuilt string again, until
    // none is left.
    for (k = text.indexOf("%1"); k != -1; k = str.indexOf("%1"))
    {
      buffer.append(str.substring(0, k));
      // Integer division drops the last digit, so a price of 125 shows as 12.
      buffer.append(this.audio.getPrice(itemIndex) / 10);
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    for (k = str.indexOf("%2"); k != -1; k = str.indexOf("%2"))
    {
      buffer.append(str.substring(0, k));
      // For example, with sendTotal 3, a count of 2 and cursor2 0, this gives 4, or 5 when the
      // type at the cursor is 1.
      if (this.audio.getType(this.cursor2) != 1) {
        buffer.append(this.sendTotal + this.counts[itemIndex] - this.cursor2 - 1);
      } else {
        buffer.append(this.sendTotal + this.counts[itemIndex] - this.cursor2);
      }
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    for (k = str.indexOf("%3"); k != -1; k = str.indexOf("%3"))
    {
      buffer.append(str.substring(0, k));
      buffer.append(this.counts[itemIndex]);
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    for (k = str.indexOf("%4"); k != -1; k = str.indexOf("%4"))
    {
      buffer.append(str.substring(0, k));
      if (this.audio.getType(this.cursor2) == 2) {
        buffer.append(this.audio.getValue(this.cursor2 + 1) / 10);
      } else {
        buffer.append(this.audio.getValue(this.cursor2) / 10);
      }
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    for (k = str.indexOf("%5"); k != -1; k = str.indexOf("%5"))
    {
      buffer.append(str.substring(0, k));
      buffer.append(this.sendTotal - this.cursor2);
      buffer.append(str.substring(k + 2));
      str = buffer.toString();
      buffer.delete(0, buffer.length());
    }
    // The placeholder loops above each clear buffer, so wrapping starts from an empty buffer. A
    // character that would push the line past 220 pixels closes the current line and starts the
    // next one. A '|' closes the line and is dropped, so "a||b" gives "a", "" and "b".
    for (k = 0; k < str.length(); k++) {
      if ((font.stringWidth(new StringBuffer(String.valueOf(buffer.toString())).append(str.charAt(k)).toString()) > 220) || (str.charAt(k) == '|'))
      {
        lines.addElement(buffer.toString());
        buffer.delete(0, buffer.toString().length());
        if (str.charAt(k) != '|') {
          buffer.append(str.charAt(k));
        }
      }
      else
      {
        buffer.append(str.charAt(k));
      }
    }
    // The last line is always added, so an empty text gives one empty string rather than an empty
    // array.
    lines.addElement(buffer.toString());
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    
    return result;
  }
  
  private void reset()
  {
    this.lines2 = null;
    this.dialogVisible = false;
    this.camera2.enabled = false;
    // Resources are released only once per win, because the flag is cleared first.
    if (this.battleWon)
    {
      this.battleWon = false;
      releaseResources();
    }
    gcTimer = 0;
    System.gc();
  }

  /**
   * When autoBattle is set, the saved-game branch is skipped and the scene is placed straight from
   * pendingArgs, which needs at least six values. Otherwise the loading flag starts a new game at
   * scene 22. loadPercent moves from 1 up to 10 as the stages finish.
   */
  static void loadGame(GameCanvas canvas)
  {
    canvas.clearFlash();
    entities.removeAllElements();
    canvas.items.removeAllElements();
    canvas.effects.removeAllElements();
    canvas.hints.removeAllElements();
    ResourceCache.cache.clear();
    canvas.camera2.values[10] = 0;
    canvas.camera2.enabled = true;
    canvas.awaitingInput = false;
    
    System.gc();
    if (camera == null) {
      camera = new Camera();
    }
    canvas.loadPercent = 1;
    if (!canvas.autoBattle)
    {
      if (canvas.loading)
      {
        if (gameData == null) {
          gameData = new GameData();
        }
        gameData.newGame();
        
        canvas.loadPercent = 4;
        canvas.camera2.values[12] = 0;
        canvas.camera2.values[11] = 0;
        canvas.awaitingInput = false;
        
        canvas.camera2.values[10] = 0;
        canvas.camera2.enabled = true;
        
        FaceLoader.reset();
        canvas.loadPercent = 8;
        MenuText.reset();
        canvas.loadPercent = 10;
        
        canvas.setScene(22);
        
        Animation.cache.clear();
        
        return;
      }
      if (gameData == null) {
        gameData = new GameData();
      }
      try
      {
        gameData.load(1);
        
        Camera.prepare(1);
        
        int npcCount = 1;
        byte[] npc = TDIO.readRecord("npc", 1);
        if (npc != null)
        {
          int k = 0;
          // At most flags.length bytes are copied. Extra record bytes are ignored, and a shorter
          // record leaves the remaining flags unchanged.
          while (k < npc.length)
          {
            if (k >= FaceLoader.flags.length) {
              break;
            }
            FaceLoader.flags[k] = npc[k];
            k++;
          }
        }
        else
        {
          FaceLoader.reset();
        }
        int taskDialogCount = 1;
        // Unlike the "npc" record, a missing "task" record leaves MenuText flags as they were.
        byte[] taskDialog = TDIO.readRecord("task", 1);
        if (taskDialog != null)
        {
          int k = 0;
          while (k < taskDialog.length)
          {
            if (k >= MenuText.flags.length) {
              break;
            }
            MenuText.flags[k] = taskDialog[k];
            k++;
          }
        }
      }
      catch (Exception localException)
      {
        entities.removeAllElements();
        canvas.items.removeAllElements();
        canvas.effects.removeAllElements();
        canvas.hints.removeAllElements();
        
        ResourceCache.cache.clear();
        
        canvas.camera2.values[10] = 0;
        canvas.camera2.enabled = true;
        canvas.awaitingInput = false;
        
        canvas.failed = true;
        canvas.loading = true;
        canvas.autoBattle = false;
        gameData.newGame();
        
        canvas.loadPercent = 4;
        canvas.camera2.values[12] = 0;
        canvas.camera2.values[11] = 0;
        canvas.awaitingInput = false;
        
        canvas.camera2.values[10] = 0;
        canvas.camera2.enabled = true;
        
        FaceLoader.reset();
        canvas.loadPercent = 8;
        MenuText.reset();
        canvas.loadPercent = 10;
        
        canvas.setScene(22);
        
        Animation.cache.clear();
        return;
      }
    }
    canvas.loadPercent = 2;
    entities.removeAllElements();
    System.gc();
    
    // The list was just cleared, so gameData becomes its first element.
    entities.addElement(gameData);
    canvas.loadPercent = 3;
    
    camera.load(canvas.pendingArgs[0]);
    canvas.loadPercent = 9;
    
    camera.x = canvas.pendingArgs[1];
    camera.y = canvas.pendingArgs[2];
    gameData.setPosition(canvas.pendingArgs[3], canvas.pendingArgs[4], canvas.pendingArgs[5]);
    gameData.start();
    
    canvas.failed = false;
    canvas.pendingMessageId = System.currentTimeMillis();
    canvas.onLoaded();
    canvas.updateHints();
    Animation.cache.clear();
    canvas.loadPercent = 10;
  }
  
  static void runLoadPrices(GameCanvas canvas)
  {
    canvas.loadPrices();
  }
  
  static String getTitle(GameCanvas canvas)
  {
    return canvas.title;
  }
  
  static byte[] getPrices(GameCanvas canvas)
  {
    return canvas.prices;
  }
  
  static int getCursor(GameCanvas canvas)
  {
    return canvas.cursor2;
  }
  
  static byte[] getCounts(GameCanvas canvas)
  {
    return canvas.counts;
  }
  
  static void setCursor(GameCanvas canvas, int cursor)
  {
    canvas.cursor2 = cursor;
  }
  
  static void savePrices(GameCanvas canvas)
  {
    accessRecordStore(false, canvas.prices, "price");
  }

  static void clearWaitingInput(GameCanvas canvas, boolean value)
  {
    canvas.waitingInput = false;
  }

  static void clearRedraw(GameCanvas canvas, boolean value)
  {
    canvas.redraw = false;
  }
}
