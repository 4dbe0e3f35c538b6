/*
 * Parses one enemy's record from /enemy/<id>.bin with strictly sequential reads, so every read
 * must match the file layout. The record holds some skipped header fields, the level, three
 * single-byte stats, twelve stats whose byte width comes from GameData attribute definitions, and
 * then counted lists of waypoints, drops and skills. If an IOException occurs, a stack trace is
 * printed and any fields not yet read keep their defaults.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class EnemyData
{
  private short enemyId;
  public String name;
  public byte level;
  public int[] stats;
  /**
   * The array index is the stat slot, and stats gets one slot per name, 18 in all; some names
   * appear twice in adjacent slots.
   */
  private static String[] statNames = { "攻击", "防御", "魔攻", "魔防", "生命", "生命", "声望", "内力", "内力", "怒气", "怒气", "暴击率", "暴击值", "闪避", "魔力", "视野", "权重", "临界血量" };

  /**
   * These are the twelve slots read by width; slots 4, 7 and 10 are copied later, and slots 15 to
   * 17 are read as bytes first.
   */
  private final byte[] statIndexes = { 0, 1, 2, 3, 5, 6, 8, 9, 11, 12, 13, 14 };
  private short[] waypointIds;
  private byte[] waypointA;
  private byte[] waypointB;
  public byte[] dropKind;
  private short[] dropX;
  public short[] dropAmounts;
  private byte[] dropFlag;
  public short[] skillIds;
  public byte[] skillChances;

  public EnemyData(short enemyId)
  {
    this.enemyId = enemyId;
    name = GameData.getEnemyName(this.enemyId);
    stats = new int[statNames.length];

    DataInputStream in = new DataInputStream(EnemyData.class.getResourceAsStream(new StringBuffer().append("/enemy/").append(this.enemyId).append(".bin").toString()));
    try
    {
      // The stored string is skipped because name comes from GameData.
      GraphicsUtil.readUtf(in);
      level = in.readByte();
      in.readByte();
      in.readShort();
      stats[15] = in.readByte();
      stats[16] = in.readByte();
      stats[17] = in.readByte();
      // the stored width of each stat depends on its attribute definition
      for (int i = 0; i < statIndexes.length; i++) {
        // Width code 0 reads a byte, 1 a short and 2 an int; any other code stores -1 and consumes
        // no bytes.
        switch (GameData.getAttrWidth(statNames[statIndexes[i]], 2)) {
        case 0:
          stats[statIndexes[i]] = in.readByte();
          break;
        case 1:
          stats[statIndexes[i]] = in.readShort();
          break;
        case 2:
          stats[statIndexes[i]] = in.readInt();
          break;
        default:
          stats[statIndexes[i]] = -1;
        }
      }
      // Each copied slot takes the value of its neighbour, so slot 10 comes from slot 9 rather
      // than from a later slot.
      stats[4] = stats[5];
      stats[7] = stats[8];
      stats[10] = stats[9];
      int movePaths = in.readByte();
      waypointIds = new short[movePaths];
      waypointA = new byte[movePaths];
      waypointB = new byte[movePaths];
      // Each waypoint record takes 4 bytes: a short id followed by two bytes.
      for (int i = 0; i < movePaths; i++) {
        waypointIds[i] = in.readShort();
        waypointA[i] = in.readByte();
        waypointB[i] = in.readByte();
      }
      int dropCount = in.readByte();
      dropKind = new byte[dropCount];
      dropX = new short[dropCount];
      dropAmounts = new short[dropCount];
      dropFlag = new byte[dropCount];
      // Each drop record takes 6 bytes, and the four drop arrays run in parallel by index.
      for (int i = 0; i < dropCount; i++) {
        dropKind[i] = in.readByte();
        dropX[i] = in.readShort();
        dropAmounts[i] = in.readShort();
        dropFlag[i] = in.readByte();
      }
      int skillCount = in.readByte();
      skillIds = new short[skillCount];
      skillChances = new byte[skillCount];
      // skillIds[i] and skillChances[i] describe the same skill, 3 bytes per record.
      for (int i = 0; i < skillCount; i++) {
        skillIds[i] = in.readShort();
        skillChances[i] = in.readByte();
      }
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
