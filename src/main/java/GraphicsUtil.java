import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** 游戏运行期使用的静态工具类。 */
public final class GraphicsUtil {
  /** 统一的随机数生成器。 */
  private static Random random = new Random();
  /** PNG 文件头。 */
  public static final byte pngHeader[];
  /** PNG 文件结尾。 */
  public static final byte pngTrailer[];
  /** 方向编号对应的 DirectGraphics 变换值。 */
  private static int transformTable[];

  /** 读取前 100 字节取反的图片数据，补上 PNG 头尾后生成图片。 */
  public static Image loadEncryptedImage(String res) {
    try {
      DataInputStream dataInputStream;
      int i;
      // Layout: an int length, then that many bytes, of which the first 100 are bit-inverted. The
      // fixed header and trailer are added around the data before decoding.
      byte imageData[] = new byte[i = (dataInputStream = new DataInputStream(GraphicsUtil.class.getResourceAsStream(res))).readInt()];
      for (int k = 0; k < i; k++) {
        if (k < 100) {
          imageData[k] = (byte) (~dataInputStream.readByte());
        } else {
          imageData[k] = dataInputStream.readByte();
        }
      }

      byte pngData[] = new byte[i = pngHeader.length + imageData.length + pngTrailer.length];
      int offset = 0;
      for (int header = 0; header < pngHeader.length; header++) {
        pngData[header + 0] = pngHeader[header];
      }
      for (int pixel = 0; pixel < imageData.length; pixel++) {
        pngData[offset + pngHeader.length + pixel] = imageData[pixel];
      }
      for (int trailer = 0; trailer < pngTrailer.length; trailer++) {
        pngData[offset + pngHeader.length + imageData.length + trailer] = pngTrailer[trailer];
      }
      return Image.createImage(pngData, 0, pngData.length);
    } catch (Exception exception) {
      exception.printStackTrace();
      // Any read or decode failure gives null.
      return null;
    }
  }

  /**
   * 把长文本按给定宽度切成多行。
   * @param font 参与排版的字体。
   * @param text 带格式控制符的原始文本。
   * @param lineWidth 单行允许的最大宽度。
   * @return 处理后的文本行数组。
   */
  public static String[] wrapText(Font font, String text, int lineWidth) {
    String lines[] = null;
    Vector vector = new Vector();
    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      // '|' forces a break and is dropped. A character that would overflow the width starts the
      // next line, e.g. "ab|c" gives "ab" and "c".
      if (font.stringWidth(new StringBuffer(String.valueOf(stringBuffer.toString())).append(text.charAt(i)).toString()) > lineWidth || text.charAt(i) == '|') {
        vector.addElement(stringBuffer.toString());
        stringBuffer.delete(0, stringBuffer.toString().length());
        if (text.charAt(i) != '|') {
          stringBuffer.append(text.charAt(i));
        }
      } else {
        stringBuffer.append(text.charAt(i));
      }
    }

    // The last line is always added, so empty text gives one empty string.
    vector.addElement(stringBuffer.toString());
    lines = new String[vector.size()];
    vector.copyInto(lines);
    return lines;
  }

  /**
   * 加载 PNG 图片，名字里没有 .png 时自动补上。
   * @param filename 要加载的图片资源名。
   * @return 读到的图片对象，失败时为 null。
   */
  public static Image loadImage(String filename) {
    try {
      // Looks for ".png" anywhere in the name, not only at the end.
      if (filename.indexOf(".png") == -1) {
        filename = new StringBuffer(String.valueOf(filename)).append(".png").toString();
      }
      return Image.createImage(filename);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * 把一条数据保存到 RMS。
   * @param data 要保存的数据。
   * @param filename RMS 存档名。
   * @param slot 目标槽位。
   */
  public static void saveRecord(byte data[], String filename, int slot) {
    try {
      RecordStore store;
      // Record IDs start at 1. If slot is not yet used, addRecord appends under the next free ID,
      // so empty records first fill the IDs below slot and the data lands under slot itself.
      if ((store = RecordStore.openRecordStore(filename, true)).getNextRecordID() <= slot) {
        while (store.getNextRecordID() < slot) {
          store.addRecord(null, 0, 0);
        }
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(slot, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 从 RMS 里取出一条存档数据。
   * @param filename RMS 存档名。
   * @param slot 目标槽位。
   * @return 读到的数据，失败时为 null。
   */
  public static byte[] loadRecord(String filename, int slot) {
    byte data[] = null;
    try {
      RecordStore store;
      // Returns null when the store or the record is missing.
      store = RecordStore.openRecordStore(filename, false);
      try {
        data = store.getRecord(slot);
      } finally {
        store.closeRecordStore();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return data;
  }

  /**
   * 判断某个 RMS 存档是否已经存在。
   * @param filename RMS 存档名。
   */
  public static boolean hasRecordStore(String filename) {
    boolean containsRecord = false;
    String[] listRecordStores;
    // listRecordStores returns null when this suite has no stores.
    if ((listRecordStores = RecordStore.listRecordStores()) == null) {
      return false;
    }
    int length = listRecordStores.length;
    while (--length >= 0) {
      if (listRecordStores[length].equals(filename)) {
        containsRecord = true;
        break;
      }
    }
    return containsRecord;
  }

  /**
   * 绘制带描边的文字。
   * @param g 输出图形上下文。
   * @param text 要绘制的文本。
   * @param x 输出坐标 x。
   * @param y 输出坐标 y。
   * @param anchor 文本的绘制锚点。
   * @param outlineColor 描边颜色。
   * @param fillColor 文字颜色。
   */
  public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
    // The text is drawn four times with one-pixel offsets in the outline colour, then once on top
    // in the fill colour.
    g.setColor(outlineColor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(fillColor);
    g.drawString(text, x, y, anchor);
  }

  /**
   * 生成一个指定范围内的随机整数。
   * @param a 数值边界。
   * @param b 数值边界。
   * @return 处理后的整数结果。
   */
  public static int randomInt(int a, int b) {
    // 先把符号位抹掉，再取模，避免出现负数。
    return ((random.nextInt() << 1) >>> 1) % (b - a + 1) + a;
  }

  /**
   * 按源矩形和方向编号绘制可旋转、可翻转的图片区域。
   * @param g 输出图形上下文。
   * @param image 图源/作用图片对象。
   * @param dstX 输出坐标 x。
   * @param dstY 输出坐标 y。
   * @param srcX 源矩形左上角 x。
   * @param srcY 源矩形左上角 y。
   * @param srcW 源矩形宽度。
   * @param srcH 源矩形高度。
   * @param transform 方向变换编号。
   */
  public static void drawRegion(Graphics g, Image image, int dstX, int dstY, int srcX, int srcY, int srcW, int srcH, int transform) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int mappedSrcX;
    int mappedSrcY;
    // 0~7 都映射到中间换算表，超过范围的无效值统一回到默认变换。
    if (transform > 7) {
      transform = 0;
    }
    mappedSrcX = srcX;
    mappedSrcY = srcY;
    // Clips to the destination rectangle so that only the source region shows from the whole image
    // drawn.
    g.setClip(dstX, dstY, srcW, srcH);

    if (transform == 0) {
      g.drawImage(image, dstX - mappedSrcX, dstY - mappedSrcY, 0);
      g.setClip(clipX, clipY, clipW, clipH);
    } else {
      if (transform == 1) {
        // 翻上下。
        mappedSrcY = image.getHeight() - srcY - srcH;

      } else if (transform == 2) {
        // 翻左右。
        mappedSrcX = image.getWidth() - srcX - srcW;

      } else if (transform == 3) {
        // 上下左右都翻。
        mappedSrcY = image.getHeight() - srcY - srcH;
        mappedSrcX = image.getWidth() - srcX - srcW;

      } else if (transform == 4) {
        // 左右翻转后转 270 度。
        g.setClip(dstX, dstY, srcH, srcW);
        int swap = srcY;
        mappedSrcY = srcX;
        mappedSrcX = swap;

      } else if (transform == 5) {
        // 转 270 度。
        g.setClip(dstX, dstY, srcH, srcW);
        int swap = image.getHeight() - srcY - srcH;
        mappedSrcY = srcX;
        mappedSrcX = swap;

      } else if (transform == 6) {
        // 转 90 度。
        g.setClip(dstX, dstY, srcH, srcW);
        int swap = srcY;
        mappedSrcY = image.getWidth() - srcX - srcW;
        mappedSrcX = swap;

      } else if (transform == 7) {
        // 左右翻转后转 90 度。
        g.setClip(dstX, dstY, srcH, srcW);
        mappedSrcY = image.getWidth() - srcX - srcW;
        mappedSrcX = image.getHeight() - srcY - srcH;
      }
      // 先整体画出来，再由 clip 裁掉多余部分。
      DirectUtils.getDirectGraphics(g).drawImage(image, dstX - mappedSrcX, dstY - mappedSrcY, 0, transformTable[transform]);
      // Restores the caller's clip in both branches.
      g.setClip(clipX, clipY, clipW, clipH);
    }

  }

  /** 从流里按长度读取 Unicode 字符串。 */
  public static String readString(DataInputStream dataInputStream) throws IOException {
    // An unsigned short count of chars follows, each char taking two bytes.
    int length = dataInputStream.readUnsignedShort();
    StringBuffer buffer = new StringBuffer(length);
    for (int i = 0; i < length; i++) {
      buffer.append(dataInputStream.readChar());
    }
    return buffer.toString();
  }

  /** 按 UTF-8 读取带长度前缀的字符串。 */
  public static String readUtf(DataInputStream dataInputStream) {
    String str;
    try {
      // The length is a signed short. On failure the method returns an empty string.
      byte utfBytes[] = new byte[(int) dataInputStream.readShort()];
      for (int i = 0; i < utfBytes.length; i++) {
        utfBytes[i] = dataInputStream.readByte();
      }
      str = new String(utfBytes, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      return new String("");
    }
    return str;
  }

  /**
   * 根据两个矩形中心点距离判断是否碰撞。
   * @param ax 矩形坐标或偏移。
   * @param ay 矩形坐标或偏移。
   * @param aw 矩形宽度或高度。
   * @param ah 矩形宽度或高度。
   * @param bx 矩形坐标或偏移。
   * @param by 矩形坐标或偏移。
   * @param bw 矩形宽度或高度。
   * @param bh 矩形宽度或高度。
   */
  public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
    // Compares centres. Touching edges count as overlap, e.g. (0,0,10,10) and (10,0,10,10) have
    // centres 10 apart with a limit of 10.
    int dx = Math.abs((ax + (aw >> 1)) - (bx + (bw >> 1)));
    int dy = Math.abs((ay + (ah >> 1)) - (by + (bh >> 1)));
    return dx <= (aw + bw) >> 1 && dy <= (ah + bh) >> 1;
  }

  public static void drawColorGradient(Graphics g, int startColor, int endColor, int unused, int y, int currentValue, int maxValue, boolean clearBackground) {
    // 把 RGB 拆开后，逐段线性过渡到目标颜色。
    int startR = startColor / 256 / 256;
    int startG = (startColor / 256) % 256;
    int startB = (startColor & 0xff);

    int endR = endColor / 256 / 256;
    int endG = (endColor / 256) % 256;
    int endB = (endColor & 0xff);

    // 按 103 段计算每段的增量，放大 100 倍保留精度。
    int diffR = ((endR - startR) * 100 / 103);
    int diffG = ((endG - startG) * 100 / 103);
    int diffB = ((endB - startB) * 100 / 103);

    for (int i = 0; i < 103; i++) {
      g.setColor(startR + (i * diffR / 100), startG + (i * diffG / 100), startB + (i * diffB / 100));
      // Each rectangle starts one pixel further right and is one pixel narrower, from x = 56.
      g.drawRect(i + 56, y, 103 - i, 8 + 1);
    }
  }
  static {
    // The loader puts these fixed bytes before and after each stored image.
    byte header[] = new byte[16];
    header[0] = -119;
    header[1] = 80;
    header[2] = 78;
    header[3] = 71;
    header[4] = 13;
    header[5] = 10;
    header[6] = 26;
    header[7] = 10;
    header[11] = 13;
    header[12] = 73;
    header[13] = 72;
    header[14] = 68;
    header[15] = 82;
    pngHeader = header;

    byte trailer[] = new byte[12];
    trailer[4] = 73;
    trailer[5] = 69;
    trailer[6] = 78;
    trailer[7] = 68;
    trailer[8] = -82;
    trailer[9] = 66;
    trailer[10] = 96;
    trailer[11] = -126;
    pngTrailer = trailer;
  }

  static {
    // Indexed by transform numbers 0 to 7. Entry 0 stays 0 and is only used by the plain drawImage
    // path.
    int table[] = new int[8];

    table[1] = 16384;
    table[2] = 8192;
    table[3] = 180;
    table[4] = 8462;
    table[5] = 270;
    table[6] = 90;
    table[7] = 8282;
    transformTable = table;
  }
}
