/*
 * Builds one status effect from a per-id binary resource under /state/, reading its fields
 * strictly in file order. Each value's byte width comes from GameData.getAttrWidth for the stat
 * name that statIndexes selects, so the file layout must follow that table. If reading throws
 * IOException, the trace is printed and any fields not yet read keep their defaults.
 */
import java.io.DataInputStream;
import java.io.IOException;

/** 从资源文件读取的状态数据。 */
public final class StateData {
  /** 状态 ID。 */
  public short stateId;
  /** 状态种类。 */
  public byte kind;
  /** 状态模式。 */
  public byte mode;
  /** 依次读取的属性在属性名表里的下标。 */
  private static byte statIndexes[] = {
      7, 8, 9, 10, 3, 11, 5, 12, 14, 15, 16, 17
  };
  /** 状态影响角色的数值。 */
  public int[] values;
  /** 文件末尾附带的 short 列表。 */
  private short[] extras;

  /**
   * 读取状态数据。
   * @param stateId 要读取状态的id。
   */
  public StateData(short stateId) {
    this.stateId = stateId;

    DataInputStream dataInputStream = new DataInputStream(StateData.class.getResourceAsStream("/state/" + this.stateId + ".bin"));
    // Allocated before the try, so values is never null even when reading fails early.
    this.values = new int[statIndexes.length];
    try {
      // Layout: a UTF name that is discarded, kind, 1 skipped byte, mode, 2 more skipped bytes,
      // then the values in statIndexes order.
      GraphicsUtil.readUtf(dataInputStream);

      this.kind = dataInputStream.readByte();
      // 跳过一个字节。
      dataInputStream.readByte();
      this.mode = dataInputStream.readByte();

      dataInputStream.readByte();
      dataInputStream.readByte();

      this.values = new int[statIndexes.length];
      for (int i = 0; i < statIndexes.length; i++) {
        // 按属性的数据宽度读取对应的值。
        switch (GameData.getAttrWidth(Role.statNames[statIndexes[i]], 1)) {
          case -2:
            this.values[i] = (int) dataInputStream.readShort();
            break;
          case 0:
            this.values[i] = (int) dataInputStream.readByte();
            break;
          case 1:
            this.values[i] = (int) dataInputStream.readShort();
            break;
          case 2:
            this.values[i] = dataInputStream.readInt();
            break;
          default:
            this.values[i] = -1;
            break;
        }
      }
      // Signed byte, so at most 127 extras can be stored.
      byte count = dataInputStream.readByte();
      this.extras = new short[count];
      for (int i = 0; i < count; i++) {
        this.extras[i] = dataInputStream.readShort();
      }
      dataInputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }
}
