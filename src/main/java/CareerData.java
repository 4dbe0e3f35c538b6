import java.io.DataInputStream;
import java.io.IOException;

public final class CareerData {
    short careerId;
    private short[] equipIds;
    public byte[] levels;
    public short[] skillIds;

    public CareerData(short careerId){
        this.careerId = careerId;
        DataInputStream input = new DataInputStream(CareerData.class.getResourceAsStream("/career/" + this.careerId + ".bin"));
        try {
            // The equipment-id count is a 2-byte short, while the level count below is a single
            // signed byte.
            this.equipIds = new short[input.readShort()];
            for(int index = 0; index < this.equipIds.length; ++index){
                this.equipIds[index] = input.readShort();
            }
            byte levelCount = input.readByte();
            this.levels = new byte[levelCount];
            this.skillIds = new short[levelCount];
            // Levels and skillIds are parallel arrays, read as byte-short pairs.
            for(int index = 0; index < levelCount; ++index){
                this.levels[index] = input.readByte();
                this.skillIds[index] = input.readShort();
            }

            input.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Linear scan that stops at the first match. If loading failed, equipIds is null and this
     * throws.
     */
    public final boolean containsId(short targetId) {
        boolean containsTarget = false;
        for(int index = 0; index < this.equipIds.length; index++){
            if(this.equipIds[index] == targetId){
                containsTarget = true;
                break;
            }
        }
        return containsTarget;
    }
}
