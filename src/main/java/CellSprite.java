/*
 * Loads cell images from resources and caches them in a static table keyed by file index, so
 * sprites that share an index share one Image. Each image is rebuilt as a PNG from a stored body
 * placed between the shared header and trailer in GraphicsUtil. spawn builds a sprite and adds it
 * to one of two GameCanvas lists. draw maps world coordinates to screen coordinates through the
 * camera and skips sprites that are off screen. releaseGraphics and reloadGraphics drop the image
 * and fetch it again through the cache.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellSprite extends Actor
{
  /**
   * Entries are only added in this class and never removed, so reloading a sprite costs no file
   * read.
   */
  public static Hashtable imageCache = new Hashtable();
  private byte flip;
  private byte layerKind;
  private Image image;
  private int drawX;
  private int drawY;
  private int width;
  private int height;
  public int layer;
  public short depth;

  private Image loadImage(int fileIndex)
  {
    byte[] body = null; byte[] pngData = null;
    Integer cacheKey = new Integer(fileIndex);
    if (!imageCache.containsKey(cacheKey)) {
      try {
        int size = 0;
        int offset = 0;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/cell/").append(fileIndex).toString()));
        try {
          // The resource begins with a 4-byte length, which is the body size.
          body = new byte[size = in.readInt()];
          // the first 100 bytes are stored inverted
          for (int i = 0; i < size; i++) {
            if (i < 100)
              body[i] = ((byte)(in.readByte() ^ 0xFFFFFFFF));
            else {
              body[i] = in.readByte();
            }
          }
        } finally {
          in.close();
        }
        // rebuild the PNG from the shared header and trailer around the stored body
        pngData = new byte[size = GraphicsUtil.pngHeader.length + body.length + GraphicsUtil.pngTrailer.length];
        // offset is the write position, so with a header of length H and a body of length B, the
        // body starts at H and the trailer at H+B.
        for (int i = 0; i < GraphicsUtil.pngHeader.length; i++)
          pngData[(i + offset)] = GraphicsUtil.pngHeader[i];
        offset += GraphicsUtil.pngHeader.length;
        for (int i = 0; i < body.length; i++)
          pngData[(i + offset)] = body[i];
        offset += body.length;
        for (int i = 0; i < GraphicsUtil.pngTrailer.length; i++) {
          pngData[(i + offset)] = GraphicsUtil.pngTrailer[i];
        }
        Image img = Image.createImage(pngData, 0, pngData.length);
        imageCache.put(cacheKey, img);return img;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }
    Image cached = (Image)imageCache.get(cacheKey);
    return cached;
  }

  public static void spawn(int fileIndex, int x, int y, byte flip, byte layerKind, byte unused, short unusedA, short unusedB, short depth)
  {
    CellSprite cs = new CellSprite(fileIndex, x, y, flip, layerKind, unusedA, unusedB, depth);
    // A layerKind of 0 puts the sprite on the ground layer, and any other value puts it on the top
    // layer.
    if (cs.layerKind == 0)
      GameCanvas.instance.effects.addElement(cs);
    else
      GameCanvas.instance.items.addElement(cs);
  }

  private CellSprite(int imageId, int x, int y, byte flip, byte layerKind, short unusedA, short unusedB, short depth)
  {
    // id is kept so that reloadGraphics can fetch the same image.
    id = imageId;
    image = loadImage(imageId);
    width = image.getWidth();
    height = image.getHeight();
    this.x = x;
    // y is stored as the bottom edge, and draw subtracts height again: y=50 and height=20 store
    // 70, and the top is drawn at 70-cameraY-20.
    this.y = (y + height);
    this.flip = flip;
    this.layerKind = layerKind;
    this.depth = depth;
  }

  public final void draw(Graphics g)
  {
    // A released sprite draws nothing until reloadGraphics runs.
    if (image == null) {
      return;
    }
    drawX = (x - GameCanvas.camera.cameraX);
    drawY = (y - GameCanvas.camera.cameraY - height);
    // This culls a sprite that lies wholly outside the 176x208 view; drawX=-30 with width 30 gives
    // 0, so it is skipped.
    if ((drawX + width <= 0) || (drawY + height <= 0) || 
      (drawX >= 176) || (drawY >= 208)) return;
    // The letterbox offset is added after culling, so it moves the drawing without changing what
    // is culled.
    GraphicsUtil.drawRegion(g, image, drawX, drawY + GameCanvas.letterbox, 0, 0, width, height, flip);
  }

  public final void update()
  {
  }

  public final void onTick() {
  }

  protected final void reloadGraphics() {
    // This reloads from the cache, reversing the image being cleared in releaseGraphics.
    image = loadImage(id);
  }

  protected final void releaseGraphics()
  {
    image = null;
  }
}
