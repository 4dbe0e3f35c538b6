/*
 * Loads a tile map from resources, builds its tile images by splicing each block's image data into
 * a shared PNG template, and renders the map through a scrolling camera. loadMap parses the map
 * file into ground and object layers, collision flags, spawn points and objects, and hands the
 * points to the game's entity lists. It then sizes a wrap-around off-screen buffer and draws the
 * first visible tiles into it. paintMap draws only newly exposed tiles into that buffer and copies
 * the view out in up to four pieces, paintOverlay draws the object layer on top, and followTarget
 * eases the camera toward a walker, all using the same camera clamp. saveMap and loadState keep
 * the map id, camera, player tile and direction in a record. getImage can only build an image
 * while loadMap holds the template halves, and built images stay in a static cache until clearMap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
  /**
   * Shared by every TileMap: maps an image id, as an Integer, to its decoded Image. getImage fills
   * it and clearMap empties it, so each map load decodes its images again.
   */
  private static Hashtable imageCache = new Hashtable();
  public int tileSize;
  public int flagSize;
  /**
   * Tiles per flag cell on each axis, tileSize / flagSize; for example 16-pixel tiles with 8-pixel
   * flags give 2.
   */
  public int tileRatio;

  public int cameraX;
  public int cameraY;

  public int mapPixelWidth;
  public int mapPixelHeight;

  /**
   * These fields and lastVisibleCol/lastVisibleRow hold the inclusive tile range already drawn
   * into mapImage; paintMap compares the new camera range against them to decide what to redraw.
   */
  private int firstVisibleCol;
  private int firstVisibleRow;
  public int tileRows;
  public int tileCols;

  public int flagCols;
  public int flagRows;

  private ImageSprite[][] groundLayer;
  private ImageSprite[][] objectLayer;

  /**
   * Indexed [row][col] in flag cells, flagRows by flagCols, and read from the map file column by
   * column.
   */
  public byte[][] tileFlags;
  /**
   * Camera margins in pixels for followTarget; loadMap sets them to 160, 130 and 135.
   */
  private int upMargin;
  private int downMargin;
  private int sideMargin;

  public int mapId;
  public String mapName = "NoName";

  /**
   * Off-screen buffer that holds ground tiles, plus object tiles when mapMode is non-zero, at
   * positions taken modulo its size, so the camera can scroll without moving pixels already drawn.
   */
  private Image mapImage;
  private Graphics mapGraphics;

  private int viewWidth;
  public int viewHeight;
  /**
   * Template PNG split at its IDAT marker by loadMap; chunkLength and chunkData hold the current
   * block's piece between loadBlock and getImage.
   */
  private byte[] pngHead;
  private byte[] pngTail;
  private byte[] chunkLength;
  private byte[] chunkData;
  private final byte[] chunkType = new byte[]{(byte) 'I', (byte) 'D', (byte) 'A', (byte) 'T'};
  /**
   * Zero means paintOverlay draws the object layer every frame; any other value bakes it into
   * mapImage.
   */
  public byte mapMode;

  private int lastVisibleCol;
  private int lastVisibleRow;

  /**
   * Reads /mapblock/<blockId>, which is an int length followed by that many bytes. The first four
   * bytes become chunkLength and the rest become chunkData, so the length must be at least 4. On
   * IOException the trace is printed and both fields keep their earlier values, which are null
   * after any earlier getImage.
   */
  private void loadBlock(int blockId) {
    try {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/mapblock/").append(blockId).toString()));
      int len = dis.readInt();
      byte[] data = new byte[len];
      // only the first 100 bytes are stored inverted
      for (int i = 0; i < len; i++) {
        // A block shorter than 100 bytes is therefore inverted in full.
        if (i < 100) {
          data[i] = (byte) ~dis.readByte();
        } else {
          data[i] = dis.readByte();
        }
      }
      dis.close();
      chunkLength = new byte[4];
      for (int k = 0; k < chunkLength.length; k++) {
        chunkLength[k] = data[k];
      }
      chunkData = new byte[len - 4];
      for (int k = 0; k < chunkData.length; k++) {
        chunkData[k] = data[k + 4];
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The record holds six ints: map id, camera x and y, player tile x and y, and move direction.
   * loadState reads them back in this same order.
   */
  public final void saveMap(int recId) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    dos.writeInt(mapId);
    dos.writeInt(cameraX);
    dos.writeInt(cameraY);
    dos.writeInt(GameCanvas.gameData.getTileX());
    dos.writeInt(GameCanvas.gameData.getTileY());
    dos.writeInt(GameCanvas.gameData.moveDir);
    // Saved under the record name "map" with id recId; loadState must be given the same id.
    GraphicsUtil.saveRecord(baos.toByteArray(), "map", recId);
  }

  /**
   * Only stages the six values, in save order, in GameCanvas.instance.pendingArgs; it does not
   * move the camera or the player itself.
   */
  public static void loadState(int recId) {
    try {
      // The map state is read from record recId. A missing record raises
      // an error, which is rethrown unchecked. The array order matches what saveMap writes.
      byte[] data = GraphicsUtil.loadRecord("map", recId);
      if (data == null) {
        throw new Exception();
      }
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      int mapId = dis.readInt();
      int cameraX = dis.readInt();
      int cameraY = dis.readInt();
      int tileX = dis.readInt();
      int tileY = dis.readInt();
      int dir = dis.readInt();
      GameCanvas.instance.pendingArgs = new int[]{mapId, cameraX, cameraY, tileX, tileY, dir};
    } catch (Throwable thrown) {
      // The call itself throws, so the outer throw is never reached. A short record, where readInt
      // throws EOFException, leaves as that original exception.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Emptying the shared image cache forces images from the previous map to be decoded again on the
   * next load.
   */
  public final void clearMap() {
    this.groundLayer = null;
    this.objectLayer = null;
    this.tileFlags = null;
    imageCache.clear();
  }

  /**
   * Ids 101 to 105 reuse map files 2, 16, 7, 30 and 31 under fixed names, while mapId keeps the
   * requested id, so saves and the mapId checks below see 101–105.
   */
  protected final void loadMap(int id) {
    mapId = id;
    switch (mapId) {
    case 101:
      id = 2;
      break;
    case 102:
      id = 16;
      break;
    case 103:
      id = 7;
      break;
    case 104:
      id = 30;
      break;
    case 105:
      id = 31;
    }
    clearMap();
    TileMap instance;
    instance = this;
    try {
      // The template /mapblock/000 is inverted in full, unlike block files, where inversion stops
      // at byte 100.
      DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/mapblock/000"));
      int len = dis.readInt();
      byte[] data = new byte[len];
      for (int i = 0; i < len; i++) {
        data[i] = (byte) ~dis.readByte();
      }
      dis.close();
      // split the template PNG around its IDAT chunk
      int chunkOffset = -1;
      // If the IDAT bytes are not found, chunkOffset stays -1 and the pngHead allocation throws
      // NegativeArraySizeException, which the IOException handler does not catch.
      for (int i = 0; i < len - 4; i++) {
        if (data[i] == instance.chunkType[0] && data[i + 1] == instance.chunkType[1]
            && data[i + 2] == instance.chunkType[2] && data[i + 3] == instance.chunkType[3]) {
          chunkOffset = i;
          break;
        }
      }
      instance.pngHead = new byte[chunkOffset];
      for (int k = 0; k < instance.pngHead.length; k++) {
        instance.pngHead[k] = data[k];
      }
      // The tail starts right after the four marker bytes, so getImage can place a new length,
      // marker and data between head and tail.
      instance.pngTail = new byte[len - 4 - chunkOffset];
      for (int k = 0; k < instance.pngTail.length; k++) {
        instance.pngTail[k] = data[k + chunkOffset + 4];
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    // loadPercent rises from 4 to 8 as each loading stage finishes.
    GameCanvas.instance.loadPercent = 4;
    this.upMargin = 160;
    this.sideMargin = 135;
    this.downMargin = upMargin - 30;
    try {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/map/").append(id).append(".map").toString()));
      // Header layout: an unused short, a length-prefixed UTF-8 name, column and row counts as
      // shorts, then byte pairs for tile and flag size, where only the second byte of each pair is
      // kept, then mapMode.
      dis.readShort();
      short nameLen = dis.readShort();
      byte[] nameBytes = new byte[nameLen];
      for (int i = 0; i < nameBytes.length; i++) {
        nameBytes[i] = dis.readByte();
      }
      mapName = new String(nameBytes, "UTF-8");
      switch (mapId) {
      case 101:
        mapName = "\u805a\u8d24\u5e84\u5ba2\u6808";
        break;
      case 102:
        mapName = "\u5ba2\u623f";
        break;
      case 103:
        mapName = "\u6c11\u623f";
        break;
      case 104:
        mapName = "\u68a6\u5883\u7ed3\u754c\u4e00\u5c42";
        break;
      case 105:
        mapName = "\u68a6\u5883\u7ed3\u754c\u4e8c\u5c42";
      }
      tileCols = dis.readShort();
      this.tileRows = dis.readShort();
      tileSize = dis.readByte();
      tileSize = dis.readByte();
      flagSize = dis.readByte();
      flagSize = dis.readByte();
      tileRatio = tileSize / flagSize;
      mapMode = dis.readByte();
      this.groundLayer = new ImageSprite[this.tileRows][tileCols];
      this.objectLayer = new ImageSprite[this.tileRows][tileCols];
      // Cells are stored column by column, eight bytes each: ground image id, flip and a skipped
      // byte, then the same three for the object layer. The arrays themselves are indexed
      // [row][col].
      for (int col = 0; col < tileCols; col++) {
        for (int row = 0; row < this.tileRows; row++) {
          short groundTile = dis.readShort();
          byte groundFlip = dis.readByte();
          dis.readByte();
          groundLayer[row][col] = new ImageSprite(groundTile, groundFlip);
          short objectTile = dis.readShort();
          byte objectFlip = dis.readByte();
          dis.readByte();
          objectLayer[row][col] = new ImageSprite(objectTile, objectFlip);
        }
      }
      GameCanvas.instance.loadPercent = 5;
      // Spawn points are buffered as type, x and y, and acted on only after the stream has been
      // read and closed.
      int pointCount = dis.readShort();
      int[][] points = new int[pointCount][3];
      for (int idx = 0; idx < pointCount; idx++) {
        short pointType = dis.readShort();
        short pointX = dis.readShort();
        short pointY = dis.readShort();
        points[idx][0] = pointType;
        points[idx][1] = pointX;
        points[idx][2] = pointY;
      }
      GameCanvas.instance.loadPercent = 6;
      int objectCount = dis.readShort();
      // Every object record is read in full, even for the types that are skipped, so the stream
      // stays aligned for the records that follow.
      for (int idx = 0; idx < objectCount; idx++) {
        short objType = dis.readShort();
        byte objFlip = dis.readByte();
        byte objLayer = dis.readByte();
        byte objDir = dis.readByte();
        short objX = dis.readShort();
        short objY = dis.readShort();
        short objMinX = dis.readShort();
        short objMaxX = dis.readShort();
        // Types 42, 43, 44, 48, 49 and 51 are not spawned; every other type goes to
        // CellSprite.spawn with its record index as the id.
        switch (objType) {
        case 42:
        case 43:
        case 44:
        case 48:
        case 49:
        case 51:
          break;
        default:
          CellSprite.spawn(objType, objX, objY, objFlip, objLayer, objDir, (short) idx, objMinX, objMaxX);
        }
      }
      GameCanvas.instance.loadPercent = 7;
      // Example: 40 columns of 16-pixel tiles give a map 640 pixels wide, which with 8-pixel flags
      // is 80 flag columns.
      this.mapPixelWidth = tileCols * tileSize;
      this.mapPixelHeight = this.tileRows * tileSize;
      // Collision flags are kept at flagSize resolution, so the flag grid is tileRatio times
      // finer than the tile grid on each axis.
      this.flagCols = mapPixelWidth / flagSize;
      this.flagRows = mapPixelHeight / flagSize;
      this.tileFlags = new byte[this.flagRows][flagCols];
      for (int col = 0; col < this.flagCols; col++) {
        for (int row = 0; row < this.flagRows; row++) {
          tileFlags[row][col] = dis.readByte();
        }
      }
      dis.close();
      for (int i = 0; i < points.length; i++) {
        int type = points[i][0];
        int x = points[i][1];
        int y = points[i][2];
        // Point positions are in pixels; col and row convert them to tile coordinates for map
        // objects, while walkers and sprites keep the pixel values.
        int col = x / tileSize;
        int row = y / tileSize;
        switch (type) {
        case 1:
          Walker2 monster = new Walker2(x, y);
          GameCanvas.entities.addElement(monster);
          break;
        case 4:
          // On map 104, type 4 points below tile row 23 are not created.
          if (mapId == 104 && row > 23) {
            break;
          }
          SpriteObject spr = new SpriteObject(0, x, y);
          GameCanvas.instance.effects.addElement(spr);
          break;
        case 7:
          SpriteObject spr2 = new SpriteObject(1, x, y);
          GameCanvas.instance.effects.addElement(spr2);
          break;
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
          // Types 8 to 47 become entities named by a fixed prefix plus type - 7, so type 8 gets
          // suffix 1 and type 47 gets 40, and only on maps below 100. Types 48 and 50 are added on
          // every map.
          if (mapId < 100) {
            StringBuffer sb = new StringBuffer();
            sb.append("\u6728\u7bb1");
            sb.append(type - 7);
            GameCanvas.instance.addEntity(sb.toString(), col, row, 50, "0");
          }
          break;
        case 6:
        case 49:
          // Types 6 and 49 add the same entity, again only on maps below 100.
          if (mapId < 100) {
            GameCanvas.instance.addEntity("\u5546\u4eba", col, row, 1, "0");
          }
          break;
        case 48:
          GameCanvas.instance.addEntity("\u5b9d\u7bb1", col, row, 40, "0");
          break;
        case 50:
          GameCanvas.instance.addEntity("\u5b58\u76d8\u70b9", col, row, 60, "0");
          break;
        }
      }
    } catch (Exception e) {
      // A failure while parsing is printed, and loading goes on with whatever fields were already
      // set.
      e.printStackTrace();
    }
    // Dropping the template halves here means getImage can build an uncached image only while
    // loadMap is running.
    this.pngHead = null;
    this.pngTail = null;
    this.chunkLength = null;
    this.chunkData = null;
    GameCanvas.instance.loadPercent = 8;
    instance = this;
    this.cameraX = 0;
    this.cameraY = 0;
    // viewWidth and viewHeight round 176 and 208 up to whole tiles. With 24-pixel tiles, 176
    // becomes 7*24+24 = 192 and 208 becomes 216; with 16-pixel tiles both stay unchanged.
    if (176 % tileSize == 0) {
      this.viewWidth = 176;
    } else {
      this.viewWidth = 176 / tileSize * tileSize + tileSize;
    }
    if (208 % tileSize == 0) {
      this.viewHeight = 208;
    } else {
      this.viewHeight = 208 / tileSize * tileSize + tileSize;
    }
    // The buffer is one tile larger than the view on each axis, so the drawn range of at most
    // viewWidth/tileSize+1 tiles fits without overwriting itself. It is created only on the first
    // load and reused afterwards, so it keeps the first map's size.
    if (instance.mapImage == null) {
      instance.mapImage = Image.createImage(instance.viewWidth + instance.tileSize, instance.viewHeight + instance.tileSize);
      instance.mapGraphics = instance.mapImage.getGraphics();
    }
    instance.mapGraphics.setColor(0);
    instance.mapGraphics.fillRect(0, 0, instance.mapImage.getWidth(), instance.mapImage.getHeight());
    // The camera is clamped to 0..mapPixelWidth-176 across. Down, the limit rises by 2*letterbox;
    // for example, letterbox 20 allows cameraY up to mapPixelHeight-168.
    if (instance.cameraX < 0) {
      instance.cameraX = 0;
    }
    if (instance.cameraY < 0) {
      instance.cameraY = 0;
    }
    if (instance.cameraX > instance.mapPixelWidth - 176) {
      instance.cameraX = instance.mapPixelWidth - 176;
    }
    if (GameCanvas.letterbox > 0) {
      if (instance.cameraY > instance.mapPixelHeight - (208 - 2 * GameCanvas.letterbox)) {
        instance.cameraY = instance.mapPixelHeight - (208 - 2 * GameCanvas.letterbox);
      }
    } else if (instance.cameraY > instance.mapPixelHeight - 208) {
      instance.cameraY = instance.mapPixelHeight - 208;
    }
    // Seeding the drawn range and filling it means paintMap afterwards draws only tiles that enter
    // the view.
    instance.firstVisibleCol = instance.cameraX / instance.tileSize;
    instance.firstVisibleRow = instance.cameraY / instance.tileSize;
    instance.lastVisibleCol = (instance.cameraX + instance.viewWidth) / instance.tileSize;
    instance.lastVisibleRow = (instance.cameraY + instance.viewHeight) / instance.tileSize;
    instance.redrawTiles(instance.firstVisibleCol, instance.firstVisibleRow, instance.lastVisibleCol, instance.lastVisibleRow);
  }

  /**
   * Returns null for ids of zero or below. Otherwise it returns the cached image, or loads the
   * block, builds a PNG and caches the result.
   */
  public final Image getImage(int imageId) {
    if (imageId <= 0) {
      return null;
    }
    Integer key = new Integer(imageId);
    Image cached = null;
    if (!imageCache.containsKey(key)) {
      loadBlock(imageId);
      // rebuild a full PNG from the shared header/trailer and this block's IDAT chunk
      byte[] png = new byte[pngHead.length + chunkLength.length + chunkType.length + chunkData.length + pngTail.length];
      int off = 0;
      for (int k = 0; k < pngHead.length; k++) {
        png[k + off] = pngHead[k];
      }
      off += pngHead.length;
      for (int k = 0; k < chunkLength.length; k++) {
        png[k + off] = chunkLength[k];
      }
      off += chunkLength.length;
      for (int k = 0; k < chunkType.length; k++) {
        png[k + off] = chunkType[k];
      }
      off += chunkType.length;
      for (int k = 0; k < chunkData.length; k++) {
        png[k + off] = chunkData[k];
      }
      off += chunkData.length;
      for (int k = 0; k < pngTail.length; k++) {
        png[k + off] = pngTail[k];
      }
      cached = Image.createImage(png, 0, png.length);
      // The block bytes are released once decoded; the next uncached id calls loadBlock again.
      this.chunkLength = null;
      this.chunkData = null;
      imageCache.put(key, cached);
    } else {
      cached = (Image) imageCache.get(key);
    }
    return cached;
  }

  /**
   * Draws the object layer straight to g for the tiles under the camera, shifted down by letterbox
   * and cut off at the map edge, and does nothing while redFlash is set.
   */
  protected final void paintOverlay(Graphics g) {
    if (GameCanvas.instance.redFlash) {
      return;
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    if (cameraX > mapPixelWidth - 176) {
      cameraX = mapPixelWidth - 176;
    }
    if (GameCanvas.letterbox > 0) {
      if (cameraY > mapPixelHeight - (208 - 2 * GameCanvas.letterbox)) {
        cameraY = mapPixelHeight - (208 - 2 * GameCanvas.letterbox);
      }
    } else if (cameraY > mapPixelHeight - 208) {
      cameraY = mapPixelHeight - 208;
    }
    int startCol = cameraX / tileSize;
    int startRow = cameraY / tileSize;
    // The bounds are exclusive: with 16-pixel tiles and viewWidth 176, endCol is startCol+12,
    // which covers 12 columns.
    int endCol = startCol + viewWidth / tileSize + 1;
    int endRow = startRow + viewHeight / tileSize + 1;
    for (int row = startRow; row < endRow && row < tileRows; row++) {
      for (int col = startCol; col < endCol && col < tileCols; col++) {
        int drawX = col * tileSize - cameraX;
        int drawY = row * tileSize - cameraY + GameCanvas.letterbox;
        objectLayer[row][col].draw(g, drawX, drawY);
      }
    }
  }

  /**
   * Clamps the camera, draws newly exposed tiles into mapImage, then copies the view out of the
   * wrap-around buffer.
   */
  public final synchronized void paintMap(Graphics g) {
    if (GameCanvas.instance.redFlash) {
      return;
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    if (cameraX > mapPixelWidth - 176) {
      cameraX = mapPixelWidth - 176;
    }
    if (GameCanvas.letterbox > 0) {
      if (cameraY > mapPixelHeight - (208 - 2 * GameCanvas.letterbox)) {
        cameraY = mapPixelHeight - (208 - 2 * GameCanvas.letterbox);
      }
    } else if (cameraY > mapPixelHeight - 208) {
      cameraY = mapPixelHeight - 208;
    }
    int startCol = cameraX / tileSize;
    int startRow = cameraY / tileSize;
    int endCol = (cameraX + viewWidth) / tileSize;
    int endRow = (cameraY + viewHeight) / tileSize;
    // only tiles that scrolled into view are drawn into the wrap-around buffer
    if (startCol != firstVisibleCol || endCol != lastVisibleCol) {
      if (endCol > lastVisibleCol) {
        redrawTiles(lastVisibleCol + 1, startRow, endCol, endRow);
      } else if (startCol < firstVisibleCol) {
        redrawTiles(startCol, startRow, firstVisibleCol - 1, endRow);
      }
      firstVisibleCol = startCol;
      lastVisibleCol = endCol;
    }
    if (startRow != firstVisibleRow || endRow != lastVisibleRow) {
      if (endRow > lastVisibleRow) {
        redrawTiles(startCol, lastVisibleRow + 1, endCol, endRow);
      } else if (startRow < firstVisibleRow) {
        redrawTiles(startCol, startRow, endCol, firstVisibleRow - 1);
      }
      firstVisibleRow = startRow;
      lastVisibleRow = endRow;
    }
    int imgW = mapImage.getWidth();
    int imgH = mapImage.getHeight();
    // Buffer coordinates are camera pixels modulo the buffer size. With 16-pixel tiles the buffer
    // is 192 wide, so cameraX 100 gives mx1 100 and mx2 276 % 192 = 84. The view wraps and is
    // drawn as a 92-pixel strip from x 100, plus an 84-pixel strip from x 0 placed at screen x 92.
    int mx1 = cameraX % imgW;
    int my1 = cameraY % imgH;
    int mx2 = (cameraX + viewWidth) % imgW;
    int my2 = (cameraY + viewHeight) % imgH;
    boolean xOk = mx1 <= mx2;
    boolean yOk = my1 <= my2;
    if (xOk && yOk) {
      drawRegion(g, mx1, my1, viewWidth, viewHeight, 0, 0);
    } else if (yOk) {
      int w1 = imgW - mx1;
      drawRegion(g, mx1, my1, w1, viewHeight, 0, 0);
      drawRegion(g, 0, my1, mx2, viewHeight, w1, 0);
    } else if (xOk) {
      int h1 = imgH - my1;
      drawRegion(g, mx1, my1, viewWidth, h1, 0, 0);
      drawRegion(g, mx1, 0, viewWidth, my2, 0, h1);
    } else {
      // Both axes wrap, so the view is drawn as four quadrants.
      int w1 = imgW - mx1;
      int h1 = imgH - my1;
      drawRegion(g, mx1, my1, w1, h1, 0, 0);
      drawRegion(g, 0, my1, mx2, h1, w1, 0);
      drawRegion(g, mx1, 0, w1, my2, 0, h1);
      drawRegion(g, 0, 0, mx2, my2, w1, h1);
    }
  }

  /**
   * Clips g to the target rectangle, shifted down by letterbox, and draws the whole buffer offset
   * so that buffer point (imgX, imgY) lands at (dx, dy). The clip is still set when the method
   * returns.
   */
  private void drawRegion(Graphics g, int imgX, int imgY, int w, int h, int dx, int dy) {
    g.setClip(dx, dy + GameCanvas.letterbox, w, h);
    g.drawImage(mapImage, dx - imgX, dy - imgY + GameCanvas.letterbox, 0);
  }

  /**
   * Each call moves the camera a quarter of the remaining gap toward the walker, depending on
   * moveDir. The cross-axis targets 88 and 104 are half of 176 and 208, which keeps the walker
   * centred on that axis.
   */
  protected final void followTarget(Walker walker) {
    switch (walker.moveDir) {
    case 0:
      if (walker.y - cameraY < upMargin) {
        // The camera closes a quarter of the gap each call, giving an eased follow. In the up
        // direction, the player is kept at least upMargin (160) pixels below the top of the view.
        cameraY -= cameraY - (walker.y - upMargin) >> 2;
      }
      if (walker.x - cameraX < 88) {
        // The subtraction binds before >> 2. With cameraX 50 and walker.x 100 the gap is 50 - 12 =
        // 38, so cameraX drops by 9 to 41. A gap below 4 shifts to 0, so the camera can stop up to
        // 3 pixels short.
        cameraX -= cameraX - (walker.x - 88) >> 2;
        break;
      }
      if (walker.x - cameraX > 88) {
        cameraX += walker.x - 88 - cameraX >> 2;
      }
      break;
    case 1:
      // In the down direction, the player is kept at least downMargin (130) pixels above the
      // 208-pixel view bottom, so scrolling starts once the player passes y 78 on screen.
      if (walker.y - cameraY > 208 - downMargin) {
        cameraY += walker.y - 208 + downMargin - cameraY >> 2;
      }
      if (walker.x - cameraX < 88) {
        cameraX -= cameraX - (walker.x - 88) >> 2;
        break;
      }
      if (walker.x - cameraX > 88) {
        cameraX += walker.x - 88 - cameraX >> 2;
      }
      break;
    case 2:
      // Horizontal movement keeps sideMargin (135) pixels ahead of the player and re-centres
      // vertically on 104, which is half of 208.
      if (walker.x - cameraX < sideMargin) {
        cameraX -= cameraX - (walker.x - sideMargin) >> 2;
      }
      if (walker.y - cameraY < 104) {
        cameraY -= cameraY - (walker.y - 104) >> 2;
        break;
      }
      if (walker.y - cameraY > 104) {
        cameraY += walker.y - 104 - cameraY >> 2;
      }
      break;
    case 3:
      // Facing right, the camera scrolls once the walker is more than 176 - 135 = 41 pixels from
      // the left edge of the view.
      if (walker.x - cameraX > 176 - sideMargin) {
        cameraX += walker.x - 176 + sideMargin - cameraX >> 2;
      }
      if (walker.y - cameraY < 104) {
        cameraY -= cameraY - (walker.y - 104) >> 2;
        break;
      }
      if (walker.y - cameraY > 104) {
        cameraY += walker.y - 104 - cameraY >> 2;
      }
      break;
    }
    // The clamp runs after easing, so an eased step cannot carry the view past the map edges.
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    if (cameraX > mapPixelWidth - 176) {
      cameraX = mapPixelWidth - 176;
    }
    if (GameCanvas.letterbox > 0) {
      if (cameraY > mapPixelHeight - (208 - 2 * GameCanvas.letterbox)) {
        cameraY = mapPixelHeight - (208 - 2 * GameCanvas.letterbox);
      }
    } else if (cameraY > mapPixelHeight - 208) {
      cameraY = mapPixelHeight - 208;
    }
  }

  /**
   * Draws the inclusive tile range into mapImage at (col mod buffer columns, row mod buffer rows).
   * For example, with a buffer 12 columns wide, col 13 lands at buffer x 16. Indices past the map
   * edge are skipped by the loop bounds.
   */
  private void redrawTiles(int startCol, int startRow, int endCol, int endRow) {
    int imgCols = mapImage.getWidth() / tileSize;
    int imgRows = mapImage.getHeight() / tileSize;
    int dx = 0;
    int dy = 0;
    for (int row = startRow; row <= endRow && row < tileRows; row++) {
      for (int col = startCol; col <= endCol && col < tileCols; col++) {
        int drawX = (col % imgCols) * tileSize;
        int drawY = (row % imgRows) * tileSize;
        groundLayer[row][col].draw(mapGraphics, drawX, drawY);
        // When mapMode is zero the object layer is not baked into the buffer; paintOverlay
        // draws it directly on top of the sprites instead.
        if (mapMode != 0) {
          objectLayer[row][col].draw(mapGraphics, drawX, drawY);
        }
      }
    }
  }

  // rethrows any throwable, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generics erase T, so the cast checks nothing and the original throwable propagates
    // unchanged.
    throw (T) thrown;
  }
}
