import java.io.DataInputStream;
import java.io.IOException;

public final class SkillData {
    public short skillId;
    public String text;
    private byte[] effectKinds;
    private short[] effectValues;
    public byte kind;
    public byte level;
    public byte[] stepTypes;
    public byte[] stepArgs;
    public byte[] stepFlags;
    public short[] stepValues;
    public PartRecord[] effects;
    public short[] targetIds;
    public byte[] targetCounts;
    public byte[] targetFlags;
    public String name;

    /**
     * Reads /skill/<skillId>.bin field by field. The read order must match the file layout
     * exactly, because nothing in the file marks where a field starts.
     */
    public SkillData(short skillId) {
        this.skillId = skillId;
        this.name = GameData.getSkillName(this.skillId);
        DataInputStream input = new DataInputStream(SkillData.class.getResourceAsStream("/skill/" + this.skillId + ".bin"));
        try {
            this.text = GraphicsUtil.readUtf(input);
            // Skips one byte whose value is not kept.
            input.readByte();
            this.kind = input.readByte();
            this.level = input.readByte();
            // Skips a second unkept byte before the effect list.
            input.readByte();
            // Counts are signed bytes. A value above 127 reads as negative, and array creation
            // then throws NegativeArraySizeException, which the IOException handler does not
            // catch.
            byte effectCount = input.readByte();
            this.effectKinds = new byte[effectCount];
            this.effectValues = new short[effectCount];
            for (int index = 0; index < effectCount; index++){
                this.effectKinds[index] = input.readByte();
                this.effectValues[index] = input.readShort();
            }

            // Each step record is 5 bytes: type, arg, flag, then a 2-byte value.
            byte runCount = input.readByte();
            this.stepTypes = new byte[runCount];
            this.stepArgs = new byte[runCount];
            this.stepFlags = new byte[runCount];
            this.stepValues = new short[runCount];
            for (int index = 0; index < runCount; index++){
                this.stepTypes[index] = input.readByte();
                this.stepArgs[index] = input.readByte();
                this.stepFlags[index] = input.readByte();
                this.stepValues[index] = input.readShort();
            }

            byte partCount = input.readByte();
            this.effects = new PartRecord[partCount];
            // Each record reads its own bytes from the shared stream, so the areas that follow
            // start wherever the last record stops.
            for (int index = 0; index < partCount; index++){
                this.effects[index] = new PartRecord();
                this.effects[index].readFrom(input);
            }

            byte areaCount = input.readByte();
            this.targetIds = new short[areaCount];
            this.targetCounts = new byte[areaCount];
            this.targetFlags = new byte[areaCount];
            // Each target record is 4 bytes: a 2-byte id, a count and a flag.
            for (int index = 0; index < areaCount; index++){
                this.targetIds[index] = input.readShort();
                this.targetCounts[index] = input.readByte();
                this.targetFlags[index] = input.readByte();
            }

            input.close();
        } catch (IOException exception) {
            IOException error = exception;
            error.printStackTrace();
        }
    }
}
