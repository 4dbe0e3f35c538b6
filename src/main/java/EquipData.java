/*
 * Builds one piece of equipment from /equip/<id>.bin, reading every field in a fixed order in the
 * constructor. Stat blocks are read once for each entry of valueTypes. The byte width of each
 * value comes from GameData.getAttrWidth for the matching Role.statNames entry, so the file layout
 * depends on that width table. Later sections are count-prefixed lists of modifiers, status
 * effects and costs.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 装备数据类，包含装备的属性信息
 */
public final class EquipData
{
    public short id;
    public byte slotType;
    public String name;
    public int sellPrice;
    public int price;
    private byte slot;
    /**
     * These are indexes into Role.statNames. Their order fixes the order of stats, of
     * requiredStats and of the values in the file, so stats[0] holds the value for
     * Role.statNames[7].
     */
    public static final byte[] valueTypes = new byte[] {
            0x07, 0x08, 0x09, 0x0a, 0x04, 0x0b, 0x06, 0x0d, 0x0e, 0x0f, 0x10, 0x11
    };
    public int[] stats;
    public byte rank;
    public byte grade;
    public int[] requiredStats;
    public PartRecord[] modifiers;
    public short[] statusIds;
    public byte[] statusChances;
    public byte[] statusTurns;
    private byte[] costKeys;
    short[] costAmounts;
    public byte[] costFlags;
    public short upgradeId;
    
    /**
     * 构造函数
     * @param id 装备ID
     */
    public EquipData(short id)
      {
        super();
        this.id = id;
        // The name comes from GameData, not from the file. The UTF string at the start of the file
        // is read and dropped.
        this.name = GameData.getEquipName(this.id);
        DataInputStream dataInput = new DataInputStream(EquipData.class.getResourceAsStream("/equip/" + this.id + ".bin"));
        try
        {
            GraphicsUtil.readUtf(dataInput);
            this.slotType = dataInput.readByte();
            dataInput.readByte();
            dataInput.readByte();
            // Both prices are 4-byte ints, and the sell price is read first.
            this.sellPrice = dataInput.readInt();
            this.price = dataInput.readInt();
            this.slot = dataInput.readByte();
            dataInput.readByte();
            this.stats = new int[valueTypes.length];
            this.requiredStats = new int[valueTypes.length];
            for (int loop = 0; loop < valueTypes.length; ++loop)
            {
                // Width codes 0, 1 and 2 read a byte, a short and an int, and -2 also reads a
                // short. Any other code stores -1 and reads nothing, so that stat takes no space
                // in the file.
                switch (GameData.getAttrWidth(Role.statNames[valueTypes[loop]], 1))
                {
                    case 0:
                        this.stats[loop] = dataInput.readByte();
                        continue;
                    case 1:
                        this.stats[loop] = dataInput.readShort();
                        continue;
                    case 2:
                        this.stats[loop] = dataInput.readInt();
                        continue;
                    case -2:
                        this.stats[loop] = dataInput.readShort();
                        continue;
                    default:
                        this.stats[loop] = -1;
                }
             }
            this.rank = dataInput.readByte();
            this.grade = dataInput.readByte();
            // The required stats use the same order and width rules as the base stats. They are read
            // after the rank and grade bytes.
            for (int loop = 0; loop < valueTypes.length; ++loop)
            {
                switch (GameData.getAttrWidth(Role.statNames[valueTypes[loop]], 1))
                {
                    case 0:
                        this.requiredStats[loop] = dataInput.readByte();
                        continue;
                    case 1:
                        this.requiredStats[loop] = dataInput.readShort();
                        continue;
                    case 2:
                        this.requiredStats[loop] = dataInput.readInt();
                        continue;
                    case -2:
                        this.requiredStats[loop] = dataInput.readShort();
                        continue;
                    default:
                        this.requiredStats[loop] = -1;
                }
            }
            // Each modifier is a PartRecord of 7 bytes: two bytes, two skipped bytes, a count byte
            // and a short value.
            byte count = dataInput.readByte();
            this.modifiers = new PartRecord[count];
            for (int loop = 0; loop < count; ++loop)
            {
                this.modifiers[loop] = new PartRecord();
                this.modifiers[loop].readFrom(dataInput);
            }
            count = dataInput.readByte();
            this.statusIds = new short[count];
            this.statusChances = new byte[count];
            this.statusTurns = new byte[count];
            // Status entries are parallel arrays that share one index. Each entry is 4 bytes: a
            // short id, a chance byte and a turns byte.
            for (int loop = 0; loop < count; ++loop)
            {
                this.statusIds[loop] = dataInput.readShort();
                this.statusChances[loop] = dataInput.readByte();
                this.statusTurns[loop] = dataInput.readByte();
            }
            count = dataInput.readByte();
            this.costKeys = new byte[count];
            this.costAmounts = new short[count];
            this.costFlags = new byte[count];
            // Each cost entry takes 4 bytes: a key byte, a short amount and a flag byte.
            for (int loop = 0; loop < count; ++loop)
            {
                this.costKeys[loop] = dataInput.readByte();
                this.costAmounts[loop] = dataInput.readShort();
                this.costFlags[loop] = dataInput.readByte();
            }
            // The upgradeId sits between a skipped byte and a skipped short, so these reads must stay
            // in place.
            dataInput.readByte();
            this.upgradeId = dataInput.readShort();
            dataInput.readShort();
            dataInput.close();
        }
        catch (IOException ex)
        {
            // If a read fails, the trace is printed and the object is still built. Fields not yet
            // reached keep their defaults, such as null arrays or 0.
            ex.printStackTrace();
        }
    }

}
