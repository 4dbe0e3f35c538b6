import java.io.DataInputStream;
import java.io.IOException;

public final class PartRecord
{
    public byte valueMode;
    public byte attribute; 
    public byte count;
    public short value;

    public PartRecord()
      {
        super();
    }
    
    public final void readFrom(DataInputStream dataStream) throws IOException
    {
        try
        {
            this.valueMode = dataStream.readByte();
            this.attribute = dataStream.readByte();
            // 第三、第四个字节未使用
            dataStream.readByte();
            dataStream.readByte();
            this.count = dataStream.readByte();
            this.value = dataStream.readShort(); 
        }
        catch (IOException ex)
        {
            // A failed read leaves the earlier fields set and the rest at their previous values,
            // and the error is passed on to the caller.
            ex.printStackTrace();
            throw ex;
        }
        return;
    }

}
