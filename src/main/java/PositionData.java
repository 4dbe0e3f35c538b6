/*
 * Builds one position record from /position/<id>.bin in the constructor. The file holds a
 * description, the columns, rows and upgradeId bytes, a count-prefixed list of member entries and
 * a count-prefixed list of skill ids. Each member entry has five single-byte fields followed by a
 * row of stat bonuses. The width of each bonus comes from GameData.getAttrWidth, as in EquipData.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 游戏中的位置数据类
 * 包含位置的属性信息，如名称、描述、等级、配置参数等
 */
public final class PositionData
{
    public short id;
    public String name;
    public String description;
    public byte columns;
    public byte rows;
    public byte upgradeId;
    /** 属性索引数组，决定每个参数的读取类型 */
    private static byte[] statIndexes = new byte[] {0x07, 0x08, 0x09, 0x0a, 0x04, 0x0b, 0x06, 0x0d, 0x0e, 0x0f, 0x10, 0x11};
    public byte[] memberSlots;
    private byte[] ys;
    private byte[] dirs;
    private byte[] speeds;
    private byte[] delays;
    public int[][] statBonuses;
    public short[] skillIds;
    
    /**
     * 构造函数
     * @param which 位置ID
     */
    public PositionData(short which)
      {
        super();
        this.id = which;
        // The name comes from GameData by id, and the file starts with the description.
        this.name = GameData.getPositionName(this.id);
        DataInputStream dataStream = new DataInputStream(PositionData.class.getResourceAsStream("/position/" + this.id + ".bin"));
        try {
            this.description = GraphicsUtil.readUtf(dataStream);
            this.columns = dataStream.readByte();
            this.rows = dataStream.readByte();
            this.upgradeId = dataStream.readByte();
            // The count is a signed byte. It sizes all five per-entry byte arrays and the first
            // dimension of statBonuses.
            int listCount = dataStream.readByte();
            this.memberSlots = new byte[listCount];
            this.ys = new byte[listCount];
            this.dirs = new byte[listCount];
            this.speeds = new byte[listCount];
            this.delays = new byte[listCount];
            // Each entry holds one slot per entry in statIndexes, in the same order as statIndexes.
            this.statBonuses = new int[listCount][PositionData.statIndexes.length];
            for (int loop = 0; loop < listCount; ++loop)
              {
                this.memberSlots[loop] = dataStream.readByte();
                this.ys[loop] = dataStream.readByte();
                this.dirs[loop] = dataStream.readByte();
                this.speeds[loop] = dataStream.readByte();
                this.delays[loop] = dataStream.readByte();
                for (int stat = 0; stat < PositionData.statIndexes.length; ++stat)
                  {
                    // Width codes 0, 1, 2 and -2 read a byte, a short, an int and a short. Any
                    // other code stores -1 without reading, so that slot takes no bytes in the
                    // file.
                    switch (GameData.getAttrWidth(Role.statNames[PositionData.statIndexes[stat]], 1))
                      {
                        case 0:
                            this.statBonuses[loop][stat] = dataStream.readByte();
                            break;
                        case 1:
                            this.statBonuses[loop][stat] = dataStream.readShort();
                            break;
                        case 2:
                            this.statBonuses[loop][stat] = dataStream.readInt();
                            break;
                        case -2:
                            this.statBonuses[loop][stat] = dataStream.readShort();
                            break;
                        default:
                            this.statBonuses[loop][stat] = -1;
                            break;
                    }
                }
            }
            // listCount is reused for the skill list, which is read only after every member entry.
            listCount = dataStream.readByte();
            this.skillIds = new short[listCount];
            for (int loop = 0; loop < listCount; ++loop)
              {
                this.skillIds[loop] = dataStream.readShort();
            }
            dataStream.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // If a read fails, the trace is printed and construction ends early. Later fields stay
            // at their defaults, such as null arrays.
            return;
        }
    }

}
