import java.io.DataInputStream;
import java.io.IOException;

public final class CareerData {
    short careerId;
    private short[] requiredIds;
    public byte[] levels;
    public short[] rewards;

    public CareerData(short careerId){
        this.careerId = careerId;
        DataInputStream input = new DataInputStream(CareerData.class.getResourceAsStream("/career/" + this.careerId + ".bin"));
        try {
            // The required-id count is a 2-byte short, while the level count below is a single
            // signed byte.
            this.requiredIds = new short[input.readShort()];
            for(int index = 0; index < this.requiredIds.length; ++index){
                this.requiredIds[index] = input.readShort();
            }
            byte levelCount = input.readByte();
            this.levels = new byte[levelCount];
            this.rewards = new short[levelCount];
            // Levels and rewards are parallel arrays, read as byte-short pairs.
            for(int index = 0; index < levelCount; ++index){
                this.levels[index] = input.readByte();
                this.rewards[index] = input.readShort();
            }

            input.close();
        } catch (IOException exception) {
            IOException error = exception;
            error.printStackTrace();
        }
    }

    /**
     * Linear scan that stops at the first match. If loading failed, requiredIds is null and this
     * throws.
     */
    public final boolean containsId(short targetId) {
        boolean containsTarget = false;
        for(int index = 0; index < this.requiredIds.length; index++){
            if(this.requiredIds[index] == targetId){
                containsTarget = true;
                break;
            }
        }
        return containsTarget;
    }
}
