import java.io.DataInputStream;
import java.io.IOException;

public final class SkillData {
    public short id;
    public String text;
    private byte[] effectKinds;
    private short[] effectValues;
    public byte targetType;
    public byte category;
    public byte[] costTypes;
    public byte[] costStats;
    public byte[] costModes;
    public short[] costValues;
    public PartRecord[] effects;
    public short[] statusIds;
    public byte[] statusChances;
    public byte[] statusTurns;
    public String name;

    /**
     * Reads /skill/<id>.bin field by field. The read order must match the file layout
     * exactly, because nothing in the file marks where a field starts.
     */
    public SkillData(short id) {
        this.id = id;
        this.name = GameData.getSkillName(this.id);
        DataInputStream input = new DataInputStream(SkillData.class.getResourceAsStream("/skill/" + this.id + ".bin"));
        try {
            this.text = GraphicsUtil.readUtf(input);
            // Skips one byte whose value is not kept.
            input.readByte();
            this.targetType = input.readByte();
            this.category = input.readByte();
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

            // Each cost record is 5 bytes: type, stat, mode, then a 2-byte value.
            byte costCount = input.readByte();
            this.costTypes = new byte[costCount];
            this.costStats = new byte[costCount];
            this.costModes = new byte[costCount];
            this.costValues = new short[costCount];
            for (int index = 0; index < costCount; index++){
                this.costTypes[index] = input.readByte();
                this.costStats[index] = input.readByte();
                this.costModes[index] = input.readByte();
                this.costValues[index] = input.readShort();
            }

            byte partCount = input.readByte();
            this.effects = new PartRecord[partCount];
            // Each record reads its own bytes from the shared stream, so the statuses that follow
            // start wherever the last record stops.
            for (int index = 0; index < partCount; index++){
                this.effects[index] = new PartRecord();
                this.effects[index].readFrom(input);
            }

            byte statusCount = input.readByte();
            this.statusIds = new short[statusCount];
            this.statusChances = new byte[statusCount];
            this.statusTurns = new byte[statusCount];
            // Each status record is 4 bytes: a 2-byte id, a chance and a turn count.
            for (int index = 0; index < statusCount; index++){
                this.statusIds[index] = input.readShort();
                this.statusChances[index] = input.readByte();
                this.statusTurns[index] = input.readByte();
            }

            input.close();
        } catch (IOException exception) {
            IOException error = exception;
            error.printStackTrace();
            // The stream is closed on this path too; an error on close is ignored.
            try {
                input.close();
            } catch (IOException closeError) {
            }
        }
    }
}
